/*
 * Per-graph operation spec held in GraphContext.mOpSpec: a filter, two group-by lists,
 * transformation codes as bytes, a formula and a byte aggregation type. Every field is null or
 * zero until set, and nothing validates them.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.Filter;
import com.dorrerio.tsdb.dto.common.GroupByTagsDTO;

import java.util.List;

/**
 * Per-graph operation spec: filter, group-by keys, transformation codes, formula, aggregation type.
 */
public class MetricOpSepc {
  private Filter ft;
  /**
   * Both group-by lists use GroupByTagsDTO and are stored separately; nothing merges them.
   */
  private List<GroupByTagsDTO> grpByTagCount;
  private List<GroupByTagsDTO> grpBySubCount;
  /**
   * Jackson writes a byte[] as a base64 string by default, so in JSON these codes appear encoded
   * that way unless a custom serializer is configured.
   */
  private byte[] transformation;
  private String formula;
  private byte aggrType;

  public Filter getFt() { return ft; }
  public void setFt(Filter ft) { this.ft = ft; }
  public List<GroupByTagsDTO> getGrpByTagCount() { return grpByTagCount; }
  public void setGrpByTagCount(List<GroupByTagsDTO> grpByTagCount) { this.grpByTagCount = grpByTagCount; }
  public List<GroupByTagsDTO> getGrpBySubCount() { return grpBySubCount; }
  public void setGrpBySubCount(List<GroupByTagsDTO> grpBySubCount) { this.grpBySubCount = grpBySubCount; }
  public byte[] getTransformation() { return transformation; }
  public void setTransformation(byte[] transformation) { this.transformation = transformation; }
  public String getFormula() { return formula; }
  public void setFormula(String formula) { this.formula = formula; }
  public byte getAggrType() { return aggrType; }
  public void setAggrType(byte aggrType) { this.aggrType = aggrType; }
}
