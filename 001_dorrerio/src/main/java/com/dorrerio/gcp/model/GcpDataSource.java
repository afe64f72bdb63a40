package com.dorrerio.gcp.model;

import com.dorrerio.DataSource;
import com.dorrerio.common.constant.DataSourceType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A GCP data source: the project, its regions and the service-account key fields.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class GcpDataSource extends DataSource {
  private String projectId;
  private List<String> regions = new ArrayList<>();
  private String clientEmail;
  private String clientId;
  @ToString.Exclude
  private String privateKey;
  private String tokenUri;

  /**
   * Always GCP; not stored.
   */
  @Override
  public DataSourceType getDataSourceType() {
    return DataSourceType.GCP;
  }
}
