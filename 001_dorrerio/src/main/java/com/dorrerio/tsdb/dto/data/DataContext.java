/*
 * Bundles everything one data request carries: the graph array, the derived group, filters, bucket
 * and correlation settings, plus limit and aggregation switches. DataContextRequestDTO holds one
 * instance in its dataCtx field. Nothing here validates or links the fields, so each consumer
 * decides which combination it reads.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.BucketConfig;
import com.dorrerio.tsdb.dto.common.Filter;

import java.util.List;

/**
 * What a data request asks for: graphs, derived group, filters, bucket config.
 */
public class DataContext {
  /**
   * An array rather than a list, so its length is fixed once set; it is null until setgCtx is
   * called.
   */
  private GraphContext[] gCtx;
  private DerivedCtx derivedCtx;
  private Filter ft;
  private List<MetricDataFilter> metricDataFilter;
  private BucketConfig buketConf;
  private CorrelatedContext corellatedCtx;
  /**
   * Being a short, limit tops out at 32767; larger values cannot be stored here.
   */
  private short limit;
  private short derivedFlag;
  /**
   * aggr and aggrVal are set independently, so aggrVal can hold a value while aggr is false.
   */
  private boolean aggr;
  private byte aggrVal;
  private String accountName;

  public GraphContext[] getgCtx() { return gCtx; }
  public void setgCtx(GraphContext[] gCtx) { this.gCtx = gCtx; }
  public DerivedCtx getDerivedCtx() { return derivedCtx; }
  public void setDerivedCtx(DerivedCtx derivedCtx) { this.derivedCtx = derivedCtx; }
  public Filter getFt() { return ft; }
  public void setFt(Filter ft) { this.ft = ft; }
  public List<MetricDataFilter> getMetricDataFilter() { return metricDataFilter; }
  public void setMetricDataFilter(List<MetricDataFilter> metricDataFilter) { this.metricDataFilter = metricDataFilter; }
  public BucketConfig getBuketConf() { return buketConf; }
  public void setBuketConf(BucketConfig buketConf) { this.buketConf = buketConf; }
  public CorrelatedContext getCorellatedCtx() { return corellatedCtx; }
  public void setCorellatedCtx(CorrelatedContext corellatedCtx) { this.corellatedCtx = corellatedCtx; }
  public short getLimit() { return limit; }
  public void setLimit(short limit) { this.limit = limit; }
  public short getDerivedFlag() { return derivedFlag; }
  public void setDerivedFlag(short derivedFlag) { this.derivedFlag = derivedFlag; }
  public boolean isAggr() { return aggr; }
  public void setAggr(boolean aggr) { this.aggr = aggr; }
  public byte getAggrVal() { return aggrVal; }
  public void setAggrVal(byte aggrVal) { this.aggrVal = aggrVal; }
  public String getAccountName() { return accountName; }
  public void setAccountName(String accountName) { this.accountName = accountName; }
}
