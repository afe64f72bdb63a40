/*
 * Describes one metric in a reply. It holds the metric's identity (component, metric id, subject,
 * tags, measure), flags, native frequency and graph index, followed by the sample arrays and an
 * optional summary. Data, monitor counter and graph replies share it through ResponseGraphData,
 * MonResponseContextDTO and GraphResponseDTO. Every array getter returns the stored array itself,
 * not a copy, so writes through it change this object.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.bufferresponse.dto.data.SummaryData;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

/**
 * One metric of a reply with its identity and sample arrays.
 */
public class ResponseMetricData {
  private String componentName;
  private String glbMetricId;
  private int dataType;
  /**
   * Both flags default to false until set.
   */
  private boolean cummulativeDerivedFlag;
  private boolean dynamicComparisionEnabled;
  /**
   * An int with no unit enforced here; IngestionRecord documents nativeFreq in seconds.
   */
  private int nativeFreq;
  private SubjectContext subject;
  private GTagsContext gTags;
  private MeasureCtx measure;
  /**
   * A byte, so indexes above 127 cannot be held; ErrorStatus keeps its gctxIndex as an int.
   */
  private byte gctxIndex;
  /**
   * A short, so delay is capped at 32767.
   */
  private short delay;
  /**
   * slabName and slabCount are separate arrays, and nothing here checks that they have equal
   * length.
   */
  private String[] slabName;
  /**
   * tr is a plain int, as on DBSourceCtxTSDB; no relation between the two is enforced.
   */
  private int tr;
  /**
   * timestamps and the value arrays below are set one by one, so nothing keeps them the same
   * length. A reader indexing them together must check lengths or risk
   * ArrayIndexOutOfBoundsException.
   */
  private long[] timestamps;
  private double[] avg;
  private double[] min;
  private double[] max;
  /**
   * count is a double array like the other statistics, so whole-number counts travel as floating
   * point.
   */
  private double[] count;
  private double[] sumCount;
  private double[] sumSquare;
  private double[] percentile;
  private double[] slabCount;
  /**
   * SummaryData comes from the bufferresponse package and stays null unless set.
   */
  private SummaryData summary;

  public String getComponentName() { return componentName; }
  public void setComponentName(String componentName) { this.componentName = componentName; }
  public String getGlbMetricId() { return glbMetricId; }
  public void setGlbMetricId(String glbMetricId) { this.glbMetricId = glbMetricId; }
  public int getDataType() { return dataType; }
  public void setDataType(int dataType) { this.dataType = dataType; }
  public boolean isCummulativeDerivedFlag() { return cummulativeDerivedFlag; }
  public void setCummulativeDerivedFlag(boolean cummulativeDerivedFlag) { this.cummulativeDerivedFlag = cummulativeDerivedFlag; }
  public boolean isDynamicComparisionEnabled() { return dynamicComparisionEnabled; }
  public void setDynamicComparisionEnabled(boolean dynamicComparisionEnabled) { this.dynamicComparisionEnabled = dynamicComparisionEnabled; }
  public int getNativeFreq() { return nativeFreq; }
  public void setNativeFreq(int nativeFreq) { this.nativeFreq = nativeFreq; }
  public SubjectContext getSubject() { return subject; }
  public void setSubject(SubjectContext subject) { this.subject = subject; }
  public GTagsContext getgTags() { return gTags; }
  public void setgTags(GTagsContext gTags) { this.gTags = gTags; }
  public MeasureCtx getMeasure() { return measure; }
  public void setMeasure(MeasureCtx measure) { this.measure = measure; }
  public byte getGctxIndex() { return gctxIndex; }
  public void setGctxIndex(byte gctxIndex) { this.gctxIndex = gctxIndex; }
  public short getDelay() { return delay; }
  public void setDelay(short delay) { this.delay = delay; }
  public String[] getSlabName() { return slabName; }
  public void setSlabName(String[] slabName) { this.slabName = slabName; }
  public int getTr() { return tr; }
  public void setTr(int tr) { this.tr = tr; }
  public long[] getTimestamps() { return timestamps; }
  public void setTimestamps(long[] timestamps) { this.timestamps = timestamps; }
  public double[] getAvg() { return avg; }
  public void setAvg(double[] avg) { this.avg = avg; }
  public double[] getMin() { return min; }
  public void setMin(double[] min) { this.min = min; }
  public double[] getMax() { return max; }
  public void setMax(double[] max) { this.max = max; }
  public double[] getCount() { return count; }
  public void setCount(double[] count) { this.count = count; }
  public double[] getSumCount() { return sumCount; }
  public void setSumCount(double[] sumCount) { this.sumCount = sumCount; }
  public double[] getSumSquare() { return sumSquare; }
  public void setSumSquare(double[] sumSquare) { this.sumSquare = sumSquare; }
  public double[] getPercentile() { return percentile; }
  public void setPercentile(double[] percentile) { this.percentile = percentile; }
  public double[] getSlabCount() { return slabCount; }
  public void setSlabCount(double[] slabCount) { this.slabCount = slabCount; }
  public SummaryData getSummary() { return summary; }
  public void setSummary(SummaryData summary) { this.summary = summary; }
}
