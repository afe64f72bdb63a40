package com.dorrerio.tsdb.dto.derivedViewExpression;

import com.dorrerio.tsdb.dto.common.BaseResponse;

/**
 * Expression of a derived metric, as held by TSDB.
 */
public class DerivedViewExpressionResDTO extends BaseResponse {
}
