/*
 * Holds four strings for a billing dataset, table, export bucket and prefix; Lombok generates
 * accessors and constructors.
 */
package com.dorrerio.gcp.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GcpCloudCostManagemetConfiguration {
  private String billingDataSetName;
  private String billingTableName;
  private String exportBucketName;
  private String exportBucketPrefix;
  
}
