/*
 * Carries the samples of one series for ingestion, identified by subject, measure and tags.
 */
package com.dorrerio.tsdb.dto.ingestion;

import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

/**
 * Samples of one series: its subject, measure and tags, native frequency (s), timestamps (epoch ms) and values.
 */
public class IngestionRecord {
  private SubjectContext subject;
  private MeasureCtx measure;
  private GTagsContext gTags;
  /**
   * nativeFreq is an int that defaults to 0 when unset.
   */
  private int nativeFreq;
  /**
   * timestamps and values are separate arrays set independently, and nothing here keeps them the
   * same length, so a reader pairing timestamps[i] with values[i] must check both lengths.
   */
  private long[] timestamps;
  private double[] values;

  public SubjectContext getSubject() { return subject; }
  public void setSubject(SubjectContext subject) { this.subject = subject; }
  public MeasureCtx getMeasure() { return measure; }
  public void setMeasure(MeasureCtx measure) { this.measure = measure; }
  public GTagsContext getgTags() { return gTags; }
  public void setgTags(GTagsContext gTags) { this.gTags = gTags; }
  public int getNativeFreq() { return nativeFreq; }
  public void setNativeFreq(int nativeFreq) { this.nativeFreq = nativeFreq; }
  public long[] getTimestamps() { return timestamps; }
  public void setTimestamps(long[] timestamps) { this.timestamps = timestamps; }
  public double[] getValues() { return values; }
  public void setValues(double[] values) { this.values = values; }
}
