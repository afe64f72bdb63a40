/*
 * Describes one graph of a data request. It is selected either by glbMetricId or by subject,
 * measure and tags, and carries a per-graph op spec plus an optional database or log source. It
 * appears in DataContext.gCtx and in each derived Variable, and every field is null until set.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MAttrCtx;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.db.DBSourceCtxTSDB;
import com.dorrerio.tsdb.dto.logs.LogSourceCtx;

import java.util.List;

/**
 * One graph of a data request: a metric id or a subject/measure/tags selection.
 */
public class GraphContext {
  private String glbMetricId;
  /**
   * The getter getmOpSpec and setter setmOpSpec give bean introspection the property name mOpSpec,
   * and getgTags likewise yields gTags; renaming either pair changes that property name.
   */
  private MetricOpSepc mOpSpec;
  private SubjectContext subject;
  private MeasureCtx measure;
  private GTagsContext gTags;
  private DBSourceCtxTSDB dbSourceCtx;
  private LogSourceCtx logSourceCtx;
  /**
   * namespace and mAttr are lists that stay null until set; HierarchicalRequestDTO carries the
   * same pair.
   */
  private List<String> namespace;
  private List<MAttrCtx> mAttr;

  public String getGlbMetricId() { return glbMetricId; }
  public void setGlbMetricId(String glbMetricId) { this.glbMetricId = glbMetricId; }
  public MetricOpSepc getmOpSpec() { return mOpSpec; }
  public void setmOpSpec(MetricOpSepc mOpSpec) { this.mOpSpec = mOpSpec; }
  public SubjectContext getSubject() { return subject; }
  public void setSubject(SubjectContext subject) { this.subject = subject; }
  public MeasureCtx getMeasure() { return measure; }
  public void setMeasure(MeasureCtx measure) { this.measure = measure; }
  public GTagsContext getgTags() { return gTags; }
  public void setgTags(GTagsContext gTags) { this.gTags = gTags; }
  public DBSourceCtxTSDB getDbSourceCtx() { return dbSourceCtx; }
  public void setDbSourceCtx(DBSourceCtxTSDB dbSourceCtx) { this.dbSourceCtx = dbSourceCtx; }
  public LogSourceCtx getLogSourceCtx() { return logSourceCtx; }
  public void setLogSourceCtx(LogSourceCtx logSourceCtx) { this.logSourceCtx = logSourceCtx; }
  public List<String> getNamespace() { return namespace; }
  public void setNamespace(List<String> namespace) { this.namespace = namespace; }
  public List<MAttrCtx> getmAttr() { return mAttr; }
  public void setmAttr(List<MAttrCtx> mAttr) { this.mAttr = mAttr; }
}
