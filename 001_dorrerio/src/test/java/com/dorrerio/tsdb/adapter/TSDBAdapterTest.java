/*
 * Exercises TSDBAdapter against a TsdbTestServer started once before all tests, building each
 * request from JSON text parsed by Gson into a DTO. The tests cover data fetched by tag subject
 * and measure and then by the returned glbMetricId, the mapping of errors to Status codes, tree
 * root, expand and search, tag keys and values, and an SLO summary. IDS, RANGE and CPU are JSON
 * fragments spliced into those requests.
 */
package com.dorrerio.tsdb.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.tsdb.TsdbTestServer;
import com.dorrerio.tsdb.dto.SLO.SLOSummary;
import com.dorrerio.tsdb.dto.SLO.SLOSummaryRequestDTO;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.tags.TagKeysReqDTO;
import com.dorrerio.tsdb.dto.tags.TagValuesReqDTO;
import com.dorrerio.tsdb.dto.tree.TreeNodeStructure;
import com.dorrerio.tsdb.dto.tree.TreeRequestDTO;
import com.dorrerio.tsdb.dto.tree.TreeResponseDTO;
import com.google.gson.Gson;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TSDBAdapterTest {
  static final String IDS = "\"clientId\":\"Default\",\"appId\":\"Default\",";
  /**
   * Spans 600000 ms (600 s); with viewBy 300 each asserted series has two points. It ends with a
   * comma because it is spliced before the next field.
   */
  static final String RANGE = "\"duration\":{\"st\":1700000000000,\"et\":1700000600000,\"viewBy\":300,\"preset\":\"CUSTOM\"},";
  static final String CPU = "\"measure\":{\"mgType\":\"System\",\"mgTypeId\":1,\"mg\":\"CPU\",\"mgId\":10,\"metric\":\"utilization\",\"metricId\":1}";
  static final Gson GSON = new Gson();
  final TSDBAdapter adapter = new TSDBAdapter();

  @BeforeAll
  static void server() throws Exception {
    TsdbTestServer.start();
  }

  static <T> T json(String json, Class<T> type) {
    return GSON.fromJson(json, type);
  }

  /**
   * Any range passed in must also end with a comma. The subject carries two tags, tier=web and
   * host, plus the CPU measure.
   */
  static DataContextRequestDTO byName(String host, String range) {
    return json("{\"opType\":11," + IDS + range + "\"dataFilter\":[0,1,2,3,6],\"dataCtx\":{\"gCtx\":[{\"subject\":{\"tags\":"
        + "[{\"key\":\"tier\",\"value\":\"web\"},{\"key\":\"host\",\"value\":\"" + host + "\"}]}," + CPU + "}]}}", DataContextRequestDTO.class);
  }

  @Test
  void dataByNameThenById() {
    DataResponseDTO res = adapter.getDataDTO(byName("h1", RANGE));
    ResponseMetricData md = res.getGrpData().getMFrequency().get(0).getData().get(0);
    assertArrayEquals(new double[] {30, 80}, md.getAvg());
    assertArrayEquals(new double[] {10, 60}, md.getMin());
    assertArrayEquals(new double[] {5, 5}, md.getCount());
    // (30 + 80) / 2 = 55. Both buckets have a count of 5, so a count-weighted mean gives the same
    // value.
    assertEquals(55, md.getSummary().getAvg());
    // The assertion expects the tag values joined by '>' in their order in the request.
    assertEquals("web>h1", md.getSubject().getTags().get(0).getsName());
    assertEquals("CPU", md.getMeasure().getMg());

    // The second request names the series only by the glbMetricId from the first response, so it
    // passes only if that id resolves back to the same series.
    DataContextRequestDTO byId = json("{\"opType\":10," + IDS + RANGE + "\"dataFilter\":[2],\"dataCtx\":{\"gCtx\":[{\"glbMetricId\":\""
        + md.getGlbMetricId() + "\"}]}}", DataContextRequestDTO.class);
    assertArrayEquals(new double[] {50, 100}, adapter.getDataDTO(byId).getGrpData().getMFrequency().get(0).getData().get(0).getMax());
  }

  @Test
  void dataErrorsBecomeStatus() {
    Status unknown = adapter.getDataDTO(byName("nohost", RANGE)).getStatus();
    assertEquals(404, unknown.getHttpCode());
    assertEquals("Subject/Measure does not exist", unknown.getMsg());

    // st is later than et, which must give HTTP 400 with code 115.
    Status reversed = adapter.getDataDTO(byName("h1",
        "\"duration\":{\"st\":1700000600000,\"et\":1700000000000,\"viewBy\":300,\"preset\":\"CUSTOM\"},")).getStatus();
    assertEquals(400, reversed.getHttpCode());
    assertEquals(115, reversed.getCode());

    String port = System.getProperty("tsdb.server.port");
    // Port 1 makes the server unreachable, and the adapter must report that as 500 with code 110
    // rather than throw. The finally block restores the old value so later tests reach the server.
    System.setProperty("tsdb.server.port", "1");
    try {
      Status down = adapter.getDataDTO(byName("h1", RANGE)).getStatus();
      assertEquals(500, down.getHttpCode());
      assertEquals(110, down.getCode());
    } finally {
      System.setProperty("tsdb.server.port", port);
    }
  }

  @Test
  void treeRootExpandAndSearch() {
    TreeResponseDTO root = adapter.getTreeDTO(json("{\"opType\":1," + IDS + RANGE + "\"tr\":1}", TreeRequestDTO.class));
    TreeNodeStructure web = root.getTree().get(0);
    assertEquals("web", web.getName());
    TreeNodeStructure h1 = web.getChildren().get(0);
    assertEquals("h1", h1.getName());
    TreeNodeStructure metric = h1.getChildren().get(0).getChildren().get(0);
    assertEquals("utilization", metric.getName());
    assertEquals("prod", metric.getChildren().get(0).getTagsList().get(0).get(0).getValue());

    // Expanding h1 by its id one level returns its CPU child with no children loaded.
    TreeResponseDTO expanded = adapter.getTreeDTO(json("{\"opType\":2," + IDS + RANGE + "\"expandLevel\":1,\"id\":\""
        + h1.getId() + "\"}", TreeRequestDTO.class));
    assertEquals("CPU", expanded.getTreeFullData().get(0).getName());
    assertTrue(expanded.getTreeFullData().get(0).getChildren().isEmpty());

    // A search for "h2" at level 1 must keep only the matching host under web and flag it as
    // matched.
    TreeResponseDTO found = adapter.getTreeDTO(json("{\"opType\":3," + IDS + RANGE + "\"searchLevel\":1,\"searchPattern\":\"h2\"}",
        TreeRequestDTO.class));
    List<TreeNodeStructure> hosts = found.getTree().get(0).getChildren();
    assertEquals(1, hosts.size());
    assertTrue(hosts.get(0).isMatched());
  }

  @Test
  void tagKeysAndValues() {
    assertEquals(List.of("env"), adapter.getTagKeysDTO(json("{" + IDS + "\"tr\":1}", TagKeysReqDTO.class)).getKeysList());
    assertEquals(List.of("dev", "prod"),
        adapter.getTagValuesDTO(json("{" + IDS + "\"tagKey\":\"env\"}", TagValuesReqDTO.class)).getValuesList());
  }

  @Test
  void sloSummary() throws Exception {
    String id = adapter.getDataDTO(byName("h1", RANGE)).getGrpData().getMFrequency().get(0).getData().get(0).getGlbMetricId();
    // With viewBy 60 the 600 s window gives 10 points. The SLO counts 5 of them as good (value <=
    // 50), so compliance is 5 / 10 = 50.0. The config is a JSON string inside the JSON, hence the
    // escaped quotes.
    SLOSummaryRequestDTO req = json("{" + IDS + "\"duration\":{\"st\":1700000000000,\"et\":1700000600000,\"viewBy\":60,\"preset\":\"CUSTOM\"},"
        + "\"custom_duration\":true,\"slos\":[{\"id\":\"cpu-low\",\"config\":\"{\\\"glbMetricId\\\":\\\"" + id
        + "\\\",\\\"op\\\":\\\"<=\\\",\\\"threshold\\\":50,\\\"target\\\":90}\",\"corrections\":[]}]}", SLOSummaryRequestDTO.class);
    SLOSummary summary = adapter.getSLOSummary(req).getSummaries().get(0);
    assertEquals(5, summary.getGoodCount());
    assertEquals(10, summary.getTotalCount());
    assertEquals(50.0, summary.getCompliance());
  }
}
