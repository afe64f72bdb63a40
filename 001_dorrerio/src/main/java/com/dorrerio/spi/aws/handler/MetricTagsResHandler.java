/*
 * Declares an empty handler class with no fields or methods.
 */
package com.dorrerio.spi.aws.handler;

public class MetricTagsResHandler {
}
