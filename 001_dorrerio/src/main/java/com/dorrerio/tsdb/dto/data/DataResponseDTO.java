/*
 * Reply to a data request that carries a status set at construction, the request attributes, a
 * list of per-graph errors, the grouped sample data in grpData, and a few flags about a test run.
 * The reply's serialized bytes can be parked in responseJson.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.common.RequestAttribute;
import com.dorrerio.tsdb.dto.common.Status;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Data reply.
 */
public class DataResponseDTO extends BaseResponse {
  private RequestAttribute requestAttribute;
  /**
   * Has no initializer, so it stays null until set; readers must handle null as well as an empty
   * list.
   */
  private List<ErrorStatus> errorStatus;
  private ResponseData grpData;
  private byte flag;
  private boolean pauseTest;
  private int testStatus;

  private transient ByteBuffer responseJson;

  /** The status exists from construction, so callers may fill it in place. */
  public DataResponseDTO() {
    setStatus(new Status());
  }

  public RequestAttribute getRequestAttribute() { return requestAttribute; }
  public void setRequestAttribute(RequestAttribute requestAttribute) { this.requestAttribute = requestAttribute; }
  public List<ErrorStatus> getErrorStatus() { return errorStatus; }
  public void setErrorStatus(List<ErrorStatus> errorStatus) { this.errorStatus = errorStatus; }
  public ResponseData getGrpData() { return grpData; }
  public void setGrpData(ResponseData grpData) { this.grpData = grpData; }
  public byte getFlag() { return flag; }
  public void setFlag(byte flag) { this.flag = flag; }
  public boolean isPauseTest() { return pauseTest; }
  public void setPauseTest(boolean pauseTest) { this.pauseTest = pauseTest; }
  public int getTestStatus() { return testStatus; }
  public void setTestStatus(int testStatus) { this.testStatus = testStatus; }
  public ByteBuffer getResponseJson() { return responseJson; }
  public void setResponseJson(ByteBuffer responseJson) { this.responseJson = responseJson; }
}
