package com.dorrerio.tsdb.dto.common;

/**
 * Phase list reply.
 */
public class GlobalTimeperiodItem extends BaseResponse {
}
