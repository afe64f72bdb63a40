/*
 * Request envelope for data operations that adds a DataContext, an int filter array, an untyped
 * cctx object and two switches to the BaseRequest fields. The raw request bytes can also ride
 * along in requesJson.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import org.codehaus.jackson.annotate.JsonIgnore;

import java.nio.ByteBuffer;

/**
 * Data request: opType 10 (by metric id), 11 (by subject/measure), 19 (derived), 21 (delete derived).
 */
public class DataContextRequestDTO extends BaseRequest {
  private DataContext dataCtx;
  private int[] dataFilter;
  private Object cctx;
  private boolean restoreDerived;
  /**
   * A string rather than a boolean, defaulting to the text "false", so readers compare text, not a
   * flag.
   */
  private String debugDump = "false";

  public DataContext getDataCtx() { return dataCtx; }
  public void setDataCtx(DataContext dataCtx) { this.dataCtx = dataCtx; }
  public int[] getDataFilter() { return dataFilter; }
  public void setDataFilter(int[] dataFilter) { this.dataFilter = dataFilter; }
  public Object getCctx() { return cctx; }
  public void setCctx(Object cctx) { this.cctx = cctx; }
  public boolean isRestoreDerived() { return restoreDerived; }
  public void setRestoreDerived(boolean restoreDerived) { this.restoreDerived = restoreDerived; }
  public String getDebugDump() { return debugDump; }
  public void setDebugDump(String debugDump) { this.debugDump = debugDump; }
  private transient ByteBuffer requesJson;

  @JsonIgnore
  public ByteBuffer getRequesJson() { return requesJson; }
  public void setRequesJson(ByteBuffer requesJson) { this.requesJson = requesJson; }
}
