/*
 * Tests that a derived metric group survives a restore. Creating the group through the adapter
 * writes one file into derivedMetricDirPath. Dropping it with an opType 21 request makes queries
 * answer 404, and TSDBRestoreDerivedMetric.main then reloads it from that file. Deleting it by
 * name with deleteDerived removes the file as well, so a restore leaves it deleted.
 */
package com.dorrerio.tsdb.derived;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.tsdb.TsdbTestServer;
import com.dorrerio.tsdb.adapter.TSDBAdapter;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.deleteDerived.DeleteDerivedReqDTO;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TSDBRestoreDerivedMetricTest {
  /**
   * Shared request prefix: a window from st to et with viewBy 300. It ends with a comma, so
   * callers append the opType in front and the dataCtx after it.
   */
  static final String HEAD = "\"clientId\":\"Default\",\"appId\":\"Default\",\"duration\":{\"st\":1700000000000,"
      + "\"et\":1700000600000,\"viewBy\":300,\"preset\":\"CUSTOM\"},\"dataFilter\":[0],";
  /**
   * Measure fragment reused by both variables of the derived group.
   */
  static final String CPU = "\"measure\":{\"mgType\":\"System\",\"mg\":\"CPU\",\"metric\":\"utilization\"}";

  /**
   * Each call parses with a fresh Gson into the request DTO.
   */
  static DataContextRequestDTO request(String json) {
    return new Gson().fromJson(json, DataContextRequestDTO.class);
  }

  /** Derived group "web" with metric "total" = A + B, A over host h1 and B over host h2. */
  static DataContextRequestDTO derived(int flag) {
    // Template for one variable, filled in order with varExp, name and host. It is used twice: A
    // over h1 and B over h2.
    String var = "{\"varExp\":\"%s\",\"aggFn\":1,\"name\":\"%s\",\"gCtx\":[{\"subject\":{\"tags\":[{\"key\":\"tier\",\"value\":\"web\"},"
        + "{\"key\":\"host\",\"value\":\"%s\"}]}," + CPU + "}]}";
    // gdf_mg_id 500 is the id that the drop request in persistReloadAndDelete names as
    // derivedMgId.
    return request("{\"opType\":19," + HEAD + "\"dataCtx\":{\"derivedFlag\":" + flag + ",\"derivedCtx\":{\"details\":{\"gName\":\"web\","
        + "\"desc\":\"web tier\"},\"gdf_mg_id\":500,\"metricExpression\":[{\"derivedMName\":\"total\",\"derivedMDesc\":\"sum\","
        + "\"formula\":\"A+B\",\"aggregation\":{\"type\":0,\"by\":0,\"level\":\"\",\"tags\":\"\"},\"variable\":["
        + String.format(var, "h1 cpu", "A", "h1") + "," + String.format(var, "h2 cpu", "B", "h2") + "]}]}}}");
  }

  /**
   * Asks for Derived group "web", metric "total", with an empty tag list. This is how the tests
   * see whether the group exists.
   */
  static DataResponseDTO totals(TSDBAdapter adapter) {
    return adapter.getDataDTO(request("{\"opType\":11," + HEAD + "\"dataCtx\":{\"gCtx\":[{\"subject\":{\"tags\":[]},"
        + "\"measure\":{\"mgType\":\"Derived\",\"mg\":\"web\",\"metric\":\"total\"}}]}}"));
  }

  @Test
  void persistReloadAndDelete(@TempDir Path dir) throws Exception {
    TsdbTestServer.start();
    // Each test gets its own temp directory, so the file counts below see only that test's files.
    TSDBRestoreDerivedMetric.derivedMetricDirPath = dir.toString();
    TSDBAdapter adapter = new TSDBAdapter();

    DataResponseDTO created = adapter.getDataDTO(derived(3));
    assertEquals("total", created.getGrpData().getDerivedResCtx().getMetricName());
    // Both buckets of the answer carry the values of A+B: 90 and 240.
    assertArrayEquals(new double[] {90, 240}, created.getGrpData().getMFrequency().get(0).getData().get(0).getAvg());
    File[] saved = dir.toFile().listFiles();
    // One group yields exactly one saved file.
    assertEquals(1, saved.length);

    DataContextRequestDTO drop = request("{\"opType\":21," + HEAD + "\"dataCtx\":{\"gCtx\":[],\"derivedCtx\":{\"derivedMgId\":500,"
        + "\"derivedMetricId\":-1,\"rollupLevel\":\"\"}}}");
    // The drop answers with no frequency entries. The group query after it fails with 404.
    assertEquals(0, adapter.getDataDTO(drop).getGrpData().getMFrequency().size());
    assertEquals(404, totals(adapter).getStatus().getHttpCode());

    // Run with no arguments, main reloads every group from the directory, giving the same averages
    // as at creation.
    TSDBRestoreDerivedMetric.main(new String[0]);
    assertArrayEquals(new double[] {90, 240}, totals(adapter).getGrpData().getMFrequency().get(0).getData().get(0).getAvg());
  }

  @Test
  void aGroupDeletedByNameStaysDeletedAfterARestore(@TempDir Path dir) throws Exception {
    TsdbTestServer.start();
    TSDBRestoreDerivedMetric.derivedMetricDirPath = dir.toString();
    TSDBAdapter adapter = new TSDBAdapter();
    adapter.getDataDTO(derived(3));
    assertEquals(1, dir.toFile().listFiles().length);

    DeleteDerivedReqDTO delete = new Gson().fromJson("{\"clientId\":\"Default\",\"appId\":\"Default\",\"mgName\":\"web\"}",
        DeleteDerivedReqDTO.class);
    assertEquals(200, adapter.deleteDerived(delete).getStatus().getHttpCode());
    // Deleting by name also removes the persisted file, which leaves nothing for main to restore.
    assertEquals(0, dir.toFile().listFiles().length);
    TSDBRestoreDerivedMetric.main(new String[0]);
    assertEquals(404, totals(adapter).getStatus().getHttpCode());
  }
}
