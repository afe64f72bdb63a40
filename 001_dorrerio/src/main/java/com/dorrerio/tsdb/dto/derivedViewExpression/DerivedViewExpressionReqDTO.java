package com.dorrerio.tsdb.dto.derivedViewExpression;

import com.dorrerio.tsdb.dto.common.BaseRequest;

/**
 * Expression of a derived metric.
 */
public class DerivedViewExpressionReqDTO extends BaseRequest {
}
