/*
 * Empty class with no fields or methods, so it holds no data.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.model;

public class CloudDataSourceDoc {
}
