package com.dorrerio.tsdb.adapter;

import static com.dorrerio.tsdb.adapter.TSDBAdapterTest.IDS;
import static com.dorrerio.tsdb.adapter.TSDBAdapterTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.tsdb.TsdbTestServer;
import com.dorrerio.tsdb.dto.common.PhaseListReqDTO;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.MonRequestContextDTO;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.deleteDerived.DeleteDerivedReqDTO;
import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionReqDTO;
import com.dorrerio.tsdb.dto.derivedsubject.DerivedSubjectReqDTO;
import com.dorrerio.tsdb.dto.graph.GraphRequestDTO;
import com.dorrerio.tsdb.dto.group.GroupRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalNodeDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.dto.ingestion.TsdbIngestionRequestDto;
import com.dorrerio.tsdb.dto.ingestion.TsdbIngestionResponseDto;
import com.dorrerio.tsdb.dto.metadata.GroupMetaDataRequest;
import com.dorrerio.tsdb.dto.metadata.GroupMetaDataResponse;
import com.dorrerio.tsdb.dto.metadata.MetaDataRequestDTO;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The catalogue calls, on a series stored through the ingestion call. */
class TSDBAdapterCatalogTest {
  static final String MEM = "\"measure\":{\"mgType\":\"System\",\"mgTypeId\":1,\"mg\":\"Memory\",\"mgId\":20,\"metric\":\"used\",\"metricId\":2}";
  static final TSDBAdapter adapter = new TSDBAdapter();
  static TsdbIngestionResponseDto ingested;

  @BeforeAll
  static void ingest() throws Exception {
    TsdbTestServer.start();
    ingested = adapter.getTsdbIngestionData(json("{" + IDS + "\"records\":[{\"subject\":{\"tags\":[{\"key\":\"tier\",\"value\":\"db\"},"
        + "{\"key\":\"host\",\"value\":\"d1\"}]}," + MEM + ",\"nativeFreq\":60,\"timestamps\":[1700000000000,1700000060000,1700000120000],"
        + "\"values\":[1,2,6]}],\"phases\":[{\"id\":7,\"name\":\"steady\",\"st\":1700000500000,\"et\":1700000700000}]}", TsdbIngestionRequestDto.class));
  }

  @Test
  void ingestionStoresSamples() {
    assertEquals(3, ingested.getSampleCount());
    assertEquals(1, ingested.getGlbMetricIds().size());
  }

  @Test
  void metadataGroupGraphAndGroupMetadata() {
    String id = ingested.getGlbMetricIds().get(0);
    ResponseMetricData md = adapter.getMetaDataDTO(json("{" + IDS + "\"glbMetricIds\":[\"" + id + "\"]}", MetaDataRequestDTO.class))
        .getMetrics().get(0);
    assertEquals("d1", md.getSubject().getTags().get(3).getValue());
    assertEquals("used", md.getMeasure().getMetric());
    String dbTier = "\"subject\":{\"tags\":[{\"key\":\"tier\",\"value\":\"db\"}]}";
    assertEquals("Memory", adapter.getGroupDTO(json("{" + IDS + dbTier + "}", GroupRequestDTO.class)).getMeasures().get(0).getMg());
    assertEquals(id, adapter.getGraphDTO(json("{" + IDS + "\"mgId\":20}", GraphRequestDTO.class)).getGraphs().get(0).getGlbMetricId());
    GroupMetaDataResponse group = adapter.getGroupMetaData(json("{" + IDS + "\"mgId\":20}", GroupMetaDataRequest.class));
    assertEquals(1, group.getSeriesCount());
    assertEquals("used", group.getMetrics().get(0).getMetric());
    assertEquals(404, adapter.getGroupMetaData(json("{" + IDS + "\"mgId\":99}", GroupMetaDataRequest.class)).getStatus().getHttpCode());
  }

  @Test
  void hierarchyPhasesAndMonitorCounter() {
    HierarchicalNodeDTO tier = adapter.getHierarchicalDTO(json("{" + IDS + "\"levels\":2,\"mgId\":20}", HierarchicalRequestDTO.class))
        .getHierarchy().get(0);
    assertEquals("tier", tier.getMetadata());
    assertEquals("db>d1", tier.getSubjects().get(0).getVector());
    assertEquals("steady", adapter.getPhaseList(json("{" + IDS + "\"duration\":{\"st\":1700000400000,\"et\":1700000600000}}",
        PhaseListReqDTO.class)).getPhases().get(0).getName());
    ResponseMetricData counter = adapter.getMonCounterDTO(json("{" + IDS + "\"glbMetricIds\":[\"" + ingested.getGlbMetricIds().get(0)
        + "\"]}", MonRequestContextDTO.class)).getCounters().get(0);
    assertEquals(6, counter.getAvg()[0]);
    assertEquals(1700000120000L, counter.getTimestamps()[0]);
  }

  @Test
  void derivedExpressionSubjectsAndDelete() {
    adapter.getDataDTO(json("{\"opType\":19,\"restoreDerived\":true," + IDS + "\"duration\":{\"st\":1700000000000,\"et\":1700000180000,"
        + "\"viewBy\":60,\"preset\":\"CUSTOM\"},\"dataFilter\":[0],\"dataCtx\":{\"derivedFlag\":1,\"derivedCtx\":{\"details\":{\"gName\":\"mem\","
        + "\"desc\":\"\"},\"gdf_mg_id\":600,\"metricExpression\":[{\"derivedMName\":\"usedMB\",\"derivedMDesc\":\"\",\"formula\":\"A*1024\","
        + "\"aggregation\":{\"level\":\"\",\"tags\":\"\"},\"variable\":[{\"varExp\":\"used\",\"name\":\"A\",\"gCtx\":[{\"subject\":{\"tags\":"
        + "[{\"key\":\"tier\",\"value\":\"db\"},{\"key\":\"host\",\"value\":\"d1\"}]}," + MEM + "}]}]}]}}}", DataContextRequestDTO.class));
    assertEquals("A*1024", adapter.getDerivedExp(json("{" + IDS + "\"mgId\":600,\"metricId\":1}", DerivedViewExpressionReqDTO.class))
        .getFormula());
    List<HierarchicalNodeDTO> subjects = adapter.getDerivedSubjectDTO(json("{" + IDS + "\"mgId\":600,\"derivedMetricId\":1}",
        DerivedSubjectReqDTO.class)).getHierarchy();
    assertEquals("db>d1", subjects.get(0).getSubjects().get(0).getVector());
    assertEquals(200, adapter.deleteDerived(json("{" + IDS + "\"mgName\":\"mem\"}", DeleteDerivedReqDTO.class)).getStatus().getHttpCode());
    assertEquals(404, adapter.deleteDerived(json("{" + IDS + "\"mgName\":\"mem\"}", DeleteDerivedReqDTO.class)).getStatus().getHttpCode());
  }
}
