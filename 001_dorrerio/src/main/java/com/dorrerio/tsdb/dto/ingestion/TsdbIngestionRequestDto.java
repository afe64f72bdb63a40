/*
 * Carries an ingestion request: the records to store, one list per series, and a list of phases.
 * The constructor sets the opType to the ingestion constant, so a new instance is already tagged.
 */
package com.dorrerio.tsdb.dto.ingestion;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.dto.common.Phase;
import com.dorrerio.tsdb.util.TSDBConstant;

import java.util.List;

/**
 * Samples to store, per series, and phases.
 */
public class TsdbIngestionRequestDto extends BaseRequest {
  private List<IngestionRecord> records;
  private List<Phase> phases;

  /**
   * Later calls to setOpType on the base request would replace the ingestion type set here.
   */
  public TsdbIngestionRequestDto() {
    setOpType(TSDBConstant.TSDB_INGESTION);
  }

  public List<IngestionRecord> getRecords() { return records; }
  public void setRecords(List<IngestionRecord> records) { this.records = records; }
  public List<Phase> getPhases() { return phases; }
  public void setPhases(List<Phase> phases) { this.phases = phases; }
}
