/*
 * A plain holder. config travels as an opaque string, and corrections has no default list, so it
 * is null until setCorrections is called.
 */
package com.dorrerio.tsdb.dto.SLO;

import java.util.List;

/**
 * One SLO: id, config and correction windows.
 */
public class SLOConfigurationDTO {
  private String id;
  private String config;
  private List<SLOCorrection> corrections;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getConfig() { return config; }
  public void setConfig(String config) { this.config = config; }
  public List<SLOCorrection> getCorrections() { return corrections; }
  public void setCorrections(List<SLOCorrection> corrections) { this.corrections = corrections; }
}
