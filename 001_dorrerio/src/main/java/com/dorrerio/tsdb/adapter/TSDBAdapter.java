/*
 * Turns request DTOs into binary requests for a remote time-series service, sends them through the
 * client held in tsdbtcpCleint, and decodes the binary replies back into response DTOs. Each
 * public method follows the same path: a request handler serializes the DTO into a ByteBuffer,
 * executeQueryAsync sends it, and a matching response handler decodes the returned buffer into the
 * DTO handed back to the caller. Many methods also time those three stages and record the
 * durations on the response through TSDBUtils under the keys -2, -3 and -4. Failures raised while
 * handling a request are caught inside each public method and copied into a Status on the
 * response, so callers must inspect getStatus() rather than expect an exception.
 */
package com.dorrerio.tsdb.adapter;

import com.dorrerio.tsdb.commons.pool.socket.TSDBTCPCleint;
import com.dorrerio.tsdb.derived.TSDBRestoreDerivedMetric;
import com.dorrerio.tsdb.dto.SLO.SLOSummaryRequestDTO;
import com.dorrerio.tsdb.dto.SLO.SLOSummaryResponseDTO;
import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.common.GlobalTimeperiodItem;
import com.dorrerio.tsdb.dto.common.PhaseListReqDTO;
import com.dorrerio.tsdb.dto.common.RequestAttribute;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.data.DataContext;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.MonRequestContextDTO;
import com.dorrerio.tsdb.dto.data.MonResponseContextDTO;
import com.dorrerio.tsdb.dto.deleteDerived.DeleteDerivedReqDTO;
import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionReqDTO;
import com.dorrerio.tsdb.dto.derivedViewExpression.DerivedViewExpressionResDTO;
import com.dorrerio.tsdb.dto.derivedsubject.DerivedSubjectReqDTO;
import com.dorrerio.tsdb.dto.graph.GraphRequestDTO;
import com.dorrerio.tsdb.dto.graph.GraphResponseDTO;
import com.dorrerio.tsdb.dto.group.GroupRequestDTO;
import com.dorrerio.tsdb.dto.group.GroupResponseDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalRequestDTO;
import com.dorrerio.tsdb.dto.hierarchical.HierarchicalResponseDTO;
import com.dorrerio.tsdb.dto.ingestion.TsdbIngestionRequestDto;
import com.dorrerio.tsdb.dto.ingestion.TsdbIngestionResponseDto;
import com.dorrerio.tsdb.dto.metadata.GroupMetaDataRequest;
import com.dorrerio.tsdb.dto.metadata.GroupMetaDataResponse;
import com.dorrerio.tsdb.dto.metadata.MetaDataRequestDTO;
import com.dorrerio.tsdb.dto.metadata.MetaDataResponseDTO;
import com.dorrerio.tsdb.dto.tags.TagKeysReqDTO;
import com.dorrerio.tsdb.dto.tags.TagKeysResDTO;
import com.dorrerio.tsdb.dto.tags.TagValuesReqDTO;
import com.dorrerio.tsdb.dto.tags.TagValuesResDTO;
import com.dorrerio.tsdb.dto.tree.TreeRequestDTO;
import com.dorrerio.tsdb.dto.tree.TreeResponseDTO;
import com.dorrerio.tsdb.exception.TCPClientException;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.handler.DataRequestHandler;
import com.dorrerio.tsdb.handler.DataResponseHandler;
import com.dorrerio.tsdb.handler.DeleteDerivedRequestHandler;
import com.dorrerio.tsdb.handler.DeleteDerivedResponseHandler;
import com.dorrerio.tsdb.handler.DerivedSubjectRequestHandler;
import com.dorrerio.tsdb.handler.DerivedViewExpRequestHandler;
import com.dorrerio.tsdb.handler.DerivedViewExpResponseHandler;
import com.dorrerio.tsdb.handler.GraphRequestHandler;
import com.dorrerio.tsdb.handler.GraphResponseHandler;
import com.dorrerio.tsdb.handler.GroupMetaDataReqHandler;
import com.dorrerio.tsdb.handler.GroupMetaDataResponseHandler;
import com.dorrerio.tsdb.handler.GroupRequestHandler;
import com.dorrerio.tsdb.handler.GroupResponseHandler;
import com.dorrerio.tsdb.handler.HierarchicalRequestHandler;
import com.dorrerio.tsdb.handler.HierarchicalResponseHandler;
import com.dorrerio.tsdb.handler.MetaDataRequestHandler;
import com.dorrerio.tsdb.handler.MetaDataResponseHandler;
import com.dorrerio.tsdb.handler.MonDataReqRespHandler;
import com.dorrerio.tsdb.handler.PhaseListRequestHandler;
import com.dorrerio.tsdb.handler.PhaseListResponseHandler;
import com.dorrerio.tsdb.handler.SLOSummaryRequestHandler;
import com.dorrerio.tsdb.handler.SLOSummaryResponseHandler;
import com.dorrerio.tsdb.handler.TagKeysRequestHandler;
import com.dorrerio.tsdb.handler.TagKeysResponseHandler;
import com.dorrerio.tsdb.handler.TagValuesRequestHandler;
import com.dorrerio.tsdb.handler.TagValuesResponseHandler;
import com.dorrerio.tsdb.handler.TreeRequestHandler;
import com.dorrerio.tsdb.handler.TreeResponseHandler;
import com.dorrerio.tsdb.handler.TsdbIngestionRequestHandler;
import com.dorrerio.tsdb.handler.TsdbIngestionResponseHandler;
import com.dorrerio.tsdb.util.TSDBUtils;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-request state: every method creates fresh handlers and DTOs, and the only instance
 * field shared between calls is the client, so concurrent use of one adapter depends on how that
 * client behaves.
 */
public class TSDBAdapter {

  private static final Logger log = LogManager.getLogger(TSDBAdapter.class);
  /**
   * One client per adapter instance, created with the adapter and used by every query method; it
   * has package-private access, so code in the same package can reassign it.
   */
  TSDBTCPCleint tsdbtcpCleint = new TSDBTCPCleint();

  /**
   * Unlike the other methods, the handler receives the empty response DTO up front and also
   * decodes the reply, and the DTO returned by createResponseDTO replaces the initial one. No
   * stage timings are recorded, and there is no separate TCPClientException branch, so a client
   * failure is handled by whichever of the two catches matches its type.
   */
  public MonResponseContextDTO getMonCounterDTO(MonRequestContextDTO reqDTO) {
    MonResponseContextDTO responseContextDTO = new MonResponseContextDTO();
    try {
      MonDataReqRespHandler reqRespHandler = new MonDataReqRespHandler(reqDTO, responseContextDTO);
      ByteBuffer bb = reqRespHandler.createByteBuffer();
      // The request DTO goes to the client alongside the buffer, as in every method of this class.
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      responseContextDTO = reqRespHandler.createResponseDTO(resBuffer);
    } catch (TSDBException e) {
      // A TSDBException carries its own HTTP code, error code, message and detail, and these pass
      // into the Status unchanged, so the caller sees the codes chosen where the failure arose.
      log.error("Exception has occured in getMonCounterDTO method" + e.getDetailedMessage(), e);
      responseContextDTO
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getMonCounterDTO method", e);
      // Any other exception becomes HTTP 500 with error code 119; the original message is appended
      // to the detail text with no separator.
      responseContextDTO.setStatus(new Status(500, 119,
          "TSDB Tomcat general error", "Exception has occured in getMonCounterDTO method" + e.getMessage()));
    }
    return responseContextDTO;
  }

  /**
   * Delegates with -1 for both retry arguments, which selects the client's default
   * executeQueryAsync overload in the method below.
   */
  public DataResponseDTO getDataDTO(DataContextRequestDTO reqDTO) {
    return getDataDTO(reqDTO, -1, -1);
  }

  /**
   * Runs a data query in a fixed order: validate, copy aggregation settings, serialize, execute,
   * decode, then attach request attributes, stage timings and optional debug dumps. A max_retry of
   * -1 is the sentinel for the default client call; any other value, including 0, goes to the
   * overload that also takes recovery_timeout. recovery_timeout is only passed through and is not
   * read anywhere in this class.
   */
  public DataResponseDTO getDataDTO(DataContextRequestDTO reqDTO, int max_retry, long recovery_timeout) {
    DataResponseDTO tsdbDataResponse = new DataResponseDTO();
    try {
      // Runs before anything is serialized, so an invalid time range or filter combination fails
      // with a 400 status before any network call. The request's duration and data filter must be
      // non-null because validation dereferences both; a null there surfaces as the general 500
      // status from the last catch.
      validateDataRequest(reqDTO);
      log.debug("request from LRM:");
      log.debug("DataCtx: {}, \nreqDTO: {}", reqDTO.getDataCtx(), reqDTO);
      // Copies aggr and aggrVal from the data context onto the request before the request is
      // handed to the handler; with a null context the request keeps whatever values it already
      // had.
      settingAggrationValue(reqDTO.getDataCtx(), reqDTO);
      // Times are taken in microseconds derived from millisecond wall-clock readings, so each
      // stage duration is a multiple of 1000: a stage finishing within the same millisecond
      // reports 0, and one spanning 3 ms reports 3000.
      long cbbStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      DataRequestHandler req = new DataRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer(reqDTO);
      long cbbEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long cbbRsTime = cbbEndTime - cbbStartTime;
      long executeQueryStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer;
      // Only the exact value -1 picks the default overload; for example getDataDTO(req, 3, 5000)
      // sends 3 and 5000 to the retry overload.
      if (max_retry == -1)
        resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      else
        resBuffer = tsdbtcpCleint.executeQueryAsync(bb, max_retry, recovery_timeout, reqDTO);
      long executeQueryEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryRsTime = executeQueryEndTime - executeQueryStartTime;
      long dataResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      DataResponseHandler res = new DataResponseHandler();
      // The decoder receives the same data filter codes that validateDataRequest checked, along
      // with the request and the reply buffer.
      tsdbDataResponse = res.createResponseDTO(reqDTO, resBuffer, reqDTO.getDataFilter());
      long dataResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long dataResTime = dataResEndTime - dataResStartTime;
      // Echoes request fields back on the response: duration and cctx only when non-null, op type
      // only when it is not -1, and tr always, so an absent field stays unset on the attribute
      // instead of being copied as null or -1.
      RequestAttribute reqAttr = new RequestAttribute();
      if (reqDTO.getDuration() != null)
        reqAttr.setDuration(reqDTO.getDuration());
      if (reqDTO.getOpType() != -1)
        reqAttr.setOpType(reqDTO.getOpType());
      if (reqDTO.getCctx() != null)
        reqAttr.setCctx(reqDTO.getCctx());
      reqAttr.setTr(reqDTO.getTr());

      tsdbDataResponse.setRequestAttribute(reqAttr);
      // Stage timings go under fixed keys: -2 for building the request buffer, -3 for the query
      // round trip and -4 for decoding; the other timed methods in this class use the same keys
      // for the same stages.
      TSDBUtils.setTomcatMethodRsTime(tsdbDataResponse, -2, cbbRsTime);
      TSDBUtils.setTomcatMethodRsTime(tsdbDataResponse, -3,
          executeQueryRsTime);
      TSDBUtils.setTomcatMethodRsTime(tsdbDataResponse, -4,
          dataResTime);
      // Response validation runs only when the decoder left the status unset and a data context
      // exists, and it receives the context's derived flag.
      if (tsdbDataResponse.getStatus() == null && reqDTO.getDataCtx() != null) {
        validateDataResponse(tsdbDataResponse, reqDTO.getDataCtx().getDerivedFlag());
      }
      // Op type 19 requests are handed to TSDBRestoreDerivedMetric for persistence after decoding,
      // unless isRestoreDerived() is true, so a request marked as a restore is not stored again.
      // Nothing here checks the decoded status, so only an exception earlier in the block prevents
      // this step.
      if (!reqDTO.isRestoreDerived() && reqDTO.getOpType() == 19) {
        new TSDBRestoreDerivedMetric().persistDerivedMetric(reqDTO);
      }
      // Debug dumps are switched on only by the exact, case-sensitive string "true"; the raw
      // request and response buffers are then attached to the request and response objects.
      // getDebugDump() must not return null here, because equals is called on it.
      if (reqDTO.getDebugDump().equals("true")) {
        reqDTO.setRequesJson(bb);
        tsdbDataResponse.setResponseJson(resBuffer);
      }
    } catch (TCPClientException e) {
      // Client failures are matched before TSDBException; both branches copy the exception's own
      // codes into the status and differ only in the Java type they match.
      log.error("Exception has occured in getDataDTO method" + e.getDetailedMessage(), e);
      tsdbDataResponse
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getDataDTO method" + e.getDetailedMessage(), e);
      tsdbDataResponse
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getDataDTO method", e);
      // Only the general branch serializes the whole request with Gson into the error log, which
      // puts the full request content next to the stack trace.
      log.error(" load call request dto {} ", new Gson().toJson(reqDTO));
      tsdbDataResponse.setStatus(new Status(500, 119,
          "TSDB Tomcat general error", "Exception has occured in getDataDTO method" + e.getMessage()));
    }
    return tsdbDataResponse;
  }

  /**
   * A null context leaves the request unchanged; otherwise both fields are overwritten, so a
   * context with aggr false clears any aggregation previously set on the request.
   */
  private void settingAggrationValue(DataContext dataCtx, BaseRequest reqDTO) {
    if (dataCtx != null) {
      boolean aggr = dataCtx.isAggr();
      byte aggrVal = dataCtx.getAggrVal();
      reqDTO.setAggr(aggr);
      reqDTO.setAggrVal(aggrVal);
    }
  }

  /**
   * Metadata query with no stage timings; the decoder is constructed with the request and also
   * receives the request's op type together with the reply buffer.
   */
  public MetaDataResponseDTO getMetaDataDTO(MetaDataRequestDTO reqDTO) {
    MetaDataResponseDTO tsdbMetaDataResponse = new MetaDataResponseDTO();
    try {
      if (log.isDebugEnabled())
        log.debug("Request DTO:{}", reqDTO);
      MetaDataRequestHandler req = new MetaDataRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer(reqDTO);
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      MetaDataResponseHandler res = new MetaDataResponseHandler(reqDTO);
      tsdbMetaDataResponse = res.createResponseDTO(resBuffer, reqDTO.getOpType());
    } catch (TCPClientException e) {
      log.error("Exception has occured in getMetaData method" + e.getDetailedMessage(), e);
      tsdbMetaDataResponse
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getMetaData method" + e.getDetailedMessage(), e);
      tsdbMetaDataResponse
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getMetaData method", e);
      log.error(" metadata call request dto {} ", new Gson().toJson(reqDTO));
      tsdbMetaDataResponse.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in getMetaData method" + e.getMessage()));
    }
    return tsdbMetaDataResponse;
  }

  /**
   * Builds, sends and decodes through three private helpers, each of which turns its own failures
   * into a TSDBException with stage-specific codes: 400/114 for request building, the client's
   * codes or 500/119 for the round trip, and 500/113 for decoding. Because the helpers already
   * convert client exceptions, this method needs only TSDBException and Exception branches.
   */
  public TreeResponseDTO getTreeDTO(TreeRequestDTO reqDTO) {
    if (log.isDebugEnabled())
      log.debug("Tree Request DTO: {}", reqDTO);
    TreeResponseDTO treeResponseDTO = new TreeResponseDTO();

    try {
      long treeReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer bb = createByteBufferFromRequest(reqDTO);
      long treeReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long treeReqRsTime = treeReqEndTime - treeReqStartTime;

      long executeQueryTreeStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      // Goes through the helper, so a client failure arrives here as a TSDBException carrying the
      // client's codes rather than as a TCPClientException.
      ByteBuffer resBuffer = getTreeResponseFromTSDB(bb, reqDTO);
      long executeQueryTreeEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryTreeRsTime = executeQueryTreeEndTime - executeQueryTreeStartTime;

      long treeResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());

      // The request buffer is passed along with the reply only so the parser can rewind it after a
      // successful decode.
      treeResponseDTO = parseTreeResponseFromBuffer(bb, resBuffer, reqDTO);
      // A null decoded response is returned at once with a 500/119 status, so the timing calls
      // below are skipped in that case.
      if (treeResponseDTO == null) {
        log.error("Recieved Response null in Tree Call from TSDB");
        treeResponseDTO = new TreeResponseDTO();
        treeResponseDTO.setStatus(new Status(500, 119,
            "Recieved Response null in Tree Call from TSDB", "Recieved Response null in Tree Call from TSDB"));
        return treeResponseDTO;
      }

      long treeResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long treeResRsTime = treeResEndTime - treeResStartTime;
      TSDBUtils.setTomcatMethodRsTime(treeResponseDTO, -2, treeReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(treeResponseDTO, -3,
          executeQueryTreeRsTime);
      TSDBUtils.setTomcatMethodRsTime(treeResponseDTO, -4,
          treeResRsTime);
    } catch (TSDBException e) {
      log.error("Exception has occured in getTreeDTO method", e);
      treeResponseDTO
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getTreeDTO method", e);
      log.error(" tree request dto {} ", new Gson().toJson(reqDTO));
      treeResponseDTO.setStatus(new Status(500, 119,
          "TSDB Tomcat general error", "Exception has occured in getTreeDTO method" + e.getMessage()));
    }
    return treeResponseDTO;
  }

  /**
   * The decoder receives the whole tree request. bb is the request buffer, not the reply: it is
   * rewound to position 0 only after a successful decode, so on failure its position stays
   * wherever the client left it.
   */
  private TreeResponseDTO parseTreeResponseFromBuffer(ByteBuffer bb, ByteBuffer resBuffer, TreeRequestDTO treeReqDTO)
      throws TSDBException {
    TreeResponseDTO treeResponseDTO = new TreeResponseDTO();
    try {
      TreeResponseHandler res = new TreeResponseHandler();
      treeResponseDTO = res.createResponseDTO(resBuffer, treeReqDTO);
      bb.position(0);
      return treeResponseDTO;
    } catch (TSDBException e) {
      log.error("Exception has occured in parseTreeResponseFromBuffer method" + e.getDetailedMessage(), e);
      // A TSDBException is rethrown as it is so codes set by the decoder survive; anything else is
      // wrapped as 500/113 with the cause chained.
      throw e;
    } catch (Exception e) {
      log.error("Exception has occured in parseTreeResponseFromBuffer method", e);
      throw new TSDBException(500, 113,
          "TSDB response parse error",
          "Exception has occured in parsing parseTreeResponseFromBuffer method" + e.getMessage(), e);
    }
  }

  /**
   * Converts a client failure into a TSDBException with the same HTTP code, error code, message
   * and detail but without the original exception as cause; other failures become 500/119 with the
   * cause chained.
   */
  private ByteBuffer getTreeResponseFromTSDB(ByteBuffer bb, BaseRequest reqDTO) throws TSDBException {
    try {
      return tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getTreeResponseFromTSDB method" + e.getDetailedMessage(), e);
      throw new TSDBException(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage());
    } catch (Exception e) {
      log.error("Exception has occured in getTreeResponseFromTSDB method", e);
      throw new TSDBException(500, 119,
          "TSDB Tomcat general error", "Exception has occured in getTreeResponseFromTSDB method" + e.getMessage(),
          e);
    }
  }

  /**
   * Every failure while serializing a tree request, whatever its type, is reported as a
   * client-side 400/114 error with the cause chained, and the request is logged as JSON first.
   */
  private ByteBuffer createByteBufferFromRequest(TreeRequestDTO reqDTO) throws TSDBException {
    try {
      TreeRequestHandler req = new TreeRequestHandler(reqDTO);
      return req.createByteBuffer();
    } catch (Exception e) {
      log.error("Exception has occured in createByteBufferFromRequest method", e);
      log.error(" tag values request dto {} ", new Gson().toJson(reqDTO));
      throw new TSDBException(400, 114,
          "Request parsing error/validation error",
          "Exception has occured in createByteBufferFromRequest method" + e.getMessage(), e);
    }
  }

  /**
   * Same -1 sentinel as getDataDTO: both retry arguments are -1, so the default client overload is
   * used.
   */
  public GroupResponseDTO getGroupDTO(GroupRequestDTO reqDTO) {
    return getGroupDTO(reqDTO, -1, -1);
  }

  /**
   * Group query with the same optional retry path as getDataDTO and full stage timings; unlike
   * getDataDTO, no validation runs before the request is serialized.
   */
  public GroupResponseDTO getGroupDTO(GroupRequestDTO reqDTO, int max_retry, long recovery_timeout) {
    GroupResponseDTO groupResponseDTO = new GroupResponseDTO();
    try {
      if (log.isDebugEnabled())
        log.debug("Group Request DTO: {}", reqDTO);
      long groupReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      GroupRequestHandler req = new GroupRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer();
      long groupReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long groupReqRsTime = groupReqEndTime - groupReqStartTime;
      long executeQueryGroupStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer;
      // As in getDataDTO, -1 means the default overload and any other value sends both retry
      // values to the retry overload.
      if (max_retry == -1)
        resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      else
        resBuffer = tsdbtcpCleint.executeQueryAsync(bb, max_retry, recovery_timeout, reqDTO);
      long executeQueryGroupEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryGroupRsTime = executeQueryGroupEndTime - executeQueryGroupStartTime;
      long groupResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      GroupResponseHandler res = new GroupResponseHandler();
      // The decoder receives the request along with the reply buffer.
      groupResponseDTO = res.createResponseDTO(resBuffer, reqDTO);
      long groupResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long groupResRsTime = groupResEndTime - groupResStartTime;
      TSDBUtils.setTomcatMethodRsTime(groupResponseDTO, -2,
          groupReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(groupResponseDTO, -3,
          executeQueryGroupRsTime);
      TSDBUtils.setTomcatMethodRsTime(groupResponseDTO, -4,
          groupResRsTime);
      // Reached only when every earlier step succeeded; an exception anywhere above skips this
      // rewind of the request buffer.
      bb.position(0);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getGroupDTO method" + e.getDetailedMessage(), e);
      groupResponseDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));

    } catch (TSDBException e) {
      log.error("Exception has occured in getGroupDTO method" + e.getDetailedMessage(), e);
      groupResponseDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getGroupDTO method", e);
      log.error(" group req dto {} ", new Gson().toJson(reqDTO));
      groupResponseDTO.setStatus(new Status(500, 119,
          "TSDB Tomcat general error", "Exception has occured in getGroupDTO method" + e.getMessage()));
    }
    return groupResponseDTO;
  }



  /**
   * Graph query built from the same three-helper pattern as getTreeDTO, but the decoder receives
   * only the op type, and there is no null check on the decoded response before timings are
   * recorded.
   */
  public GraphResponseDTO getGraphDTO(GraphRequestDTO reqDTO) {
    GraphResponseDTO graphResponseDTO = new GraphResponseDTO();
    try {
      if (log.isDebugEnabled())
        log.debug("Graph Request DTO: {}", reqDTO);
      long graphReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      // Resolves to the GraphRequestDTO overload by the argument's static type; unlike the tree
      // overload, it reports build failures as 500/113 rather than 400/114.
      ByteBuffer bb = createByteBufferFromRequest(reqDTO);
      long graphReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long graphReqRsTime = graphReqEndTime - graphReqStartTime;

      long executeQueryGraphStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      // Applies the same conversion rules as getTreeResponseFromTSDB; since it accepts any
      // BaseRequest, it is not tied to graph requests.
      ByteBuffer resBuffer = getResponseFromTSDB(bb, reqDTO);
      long executeQueryGraphEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryGraphRsTime = executeQueryGraphEndTime - executeQueryGraphStartTime;

      long graphResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      int opType = reqDTO.getOpType();
      graphResponseDTO = parseResponseFromBuffer(bb, resBuffer, opType);
      long graphResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long graphResRsTime = graphResEndTime - graphResStartTime;
      TSDBUtils.setTomcatMethodRsTime(graphResponseDTO, -2,
          graphReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(graphResponseDTO, -3,
          executeQueryGraphRsTime);
      TSDBUtils.setTomcatMethodRsTime(graphResponseDTO, -4,
          graphResRsTime);

    } catch (TSDBException e) {
      log.error("Exception has occured in getGraphDTO method" + e.getDetailedMessage(), e);
      graphResponseDTO
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getGraphDTO method", e);
      log.error(" graph request dto {} ", new Gson().toJson(reqDTO));
      graphResponseDTO.setStatus(new Status(500, 119,
          "TSDB Tomcat general error", "Exception has occured in getGraphDTO method" + e.getMessage()));
    }
    return graphResponseDTO;
  }

  /**
   * Decodes with the op type only. As in the tree variant, the request buffer is rewound only
   * after a successful decode, and failures other than TSDBException become 500/113 with the cause
   * chained; nothing is logged here, so the caller's catch does the logging.
   */
  private GraphResponseDTO parseResponseFromBuffer(ByteBuffer bb, ByteBuffer resBuffer, int opType)
      throws TSDBException {
    try {
      GraphResponseHandler res = new GraphResponseHandler();
      GraphResponseDTO graphResponseDTO = res.createResponseDTO(resBuffer, opType);
      bb.position(0);
      return graphResponseDTO;
    } catch (TSDBException e) {
      throw e;
    } catch (Exception e) {
      throw new TSDBException(500, 113,
          "TSDB response parse error",
          "Exception has occured in parsing parseResponseFromBuffer method" + e.getMessage(), e);
    }
  }

  /**
   * Client failures keep their codes but lose the original exception as cause; other failures
   * become 500/119 with the cause chained and the message appended to the detail text.
   */
  private ByteBuffer getResponseFromTSDB(ByteBuffer bb, BaseRequest req) throws TSDBException {
    try {
      return tsdbtcpCleint.executeQueryAsync(bb, req);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getResponseFromTSDB method" + e.getDetailedMessage(), e);
      throw new TSDBException(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage());
    } catch (Exception e) {
      log.error("Exception has occured in getResponseFromTSDB method", e);
      throw new TSDBException(500, 119,
          "TSDB Tomcat general error",
          "Exception has occured in getResponseFromTSDB method" + e.getMessage(), e);
    }
  }

  /**
   * Any serialization failure becomes 500/113 with a fixed detail text; the cause is neither
   * chained nor appended, so its stack trace appears only in the error log line written before the
   * throw.
   */
  private ByteBuffer createByteBufferFromRequest(GraphRequestDTO reqDTO) throws TSDBException {
    try {
      GraphRequestHandler req = new GraphRequestHandler(reqDTO);
      return req.createByteBuffer();
    } catch (Exception e) {
      log.error("Exception has occured in createByteBufferFromRequest method", e);
      log.error(" tag values request dto {} ", new Gson().toJson(reqDTO));
      throw new TSDBException(500, 113,
          "TSDB response parse error",
          "Exception has occured in createByteBufferFromRequest method");
    }
  }

  /**
   * Hierarchical query without timings; the decoder receives the requested levels, the group id
   * and the op type, and the request buffer is rewound after a successful decode.
   */
  public HierarchicalResponseDTO getHierarchicalDTO(HierarchicalRequestDTO reqDTO) {
    HierarchicalResponseDTO hierarchicalDataDTO = new HierarchicalResponseDTO();
    try {

      if (log.isDebugEnabled())
        log.debug("hierarchical Request DTO: {}", reqDTO);
      HierarchicalRequestHandler req = new HierarchicalRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer();
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      HierarchicalResponseHandler res = new HierarchicalResponseHandler();
      hierarchicalDataDTO =
          res.createResponseDTO(resBuffer, reqDTO.getLevels(), reqDTO.getMgId(), reqDTO.getOpType());
      bb.position(0);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getHierarchicalDTO method" + e.getDetailedMessage(), e);
      hierarchicalDataDTO
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getHierarchicalDTO method" + e.getDetailedMessage(), e);
      hierarchicalDataDTO
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getHierarchicalDTO method", e);
      log.error(" hierarchical request dto {} ", new Gson().toJson(reqDTO));
      hierarchicalDataDTO.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in getHierarchicalDTO method" + e.getMessage()));
    }
    return hierarchicalDataDTO;
  }

  /**
   * Checks the time range and the combination of data filter codes; it returns normally for any
   * request whose filter lacks code 8, whatever else that filter holds.
   */
  private void validateDataRequest(DataContextRequestDTO reqDTO) throws TSDBException {

    // An end time of 0 or less skips the range check entirely: for example st=500 with et=0
    // passes, while st=500 with et=400 fails with 400/115.
    if (reqDTO.getDuration().getEt() > 0 && reqDTO.getDuration().getSt() > reqDTO.getDuration().getEt()) {
      throw new TSDBException(400, 115,
          "Start time greater end time", "Start time can not be greater then end time");
    }

    boolean slabCountFlag = false, metricFilterFlag = false, partialFlag = false,
        bucketFilterFlag = false;
    // Only the codes 8, 11, 13 and 15 set flags; other codes are ignored by the switch but still
    // count toward the array length checked below.
    for (int dType : (reqDTO.getDataFilter())) {
      switch (dType) {
        case 11:
          metricFilterFlag = true;
          break;
        case 13:
          partialFlag = true;
          break;
        case 15:
          bucketFilterFlag = true;
          break;
        case 8:
          slabCountFlag = true;
          break;
      }
    }

    // A slab count request may only be combined with metric, partial or bucket filters (at most 3 in total)
    if (slabCountFlag) {
      // Worked cases: {8} passes on length alone; {8, 13} and {8, 11, 15} pass because a companion
      // flag is set; {8, 4} fails because none is set; {8, 11, 13, 15} fails on length 4.
      // Duplicates count toward the length, so {8, 8} fails while {8, 8, 11} passes.
      if (((reqDTO.getDataFilter().length == 1))
          || (((reqDTO.getDataFilter().length == 2) || (reqDTO.getDataFilter().length == 3))
              && ((metricFilterFlag || partialFlag || bucketFilterFlag))))
        return;
      else
        throw new TSDBException(400, 114,
            "Request parsing error/validation error", "SlabCount Request contains invalid Metric Filters");
    }

  }

  private void validateDataResponse(DataResponseDTO tsdbDataResponse, short derivedFlag) throws TSDBException {
  }

  /**
   * Deletes a derived group by name. The name is validated first, so a null or empty name fails
   * with 400/114 before any network call.
   */
  public BaseResponse deleteDerived(DeleteDerivedReqDTO reqDTO) {
    BaseResponse baseDataDTO = new BaseResponse();
    try {
      if (log.isDebugEnabled())
        log.debug("deleteDerived Request DTO: {}", reqDTO);
      validateDeleteDerivedSubjectRequest(reqDTO);
      DeleteDerivedRequestHandler req = new DeleteDerivedRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer(reqDTO);
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      DeleteDerivedResponseHandler res = new DeleteDerivedResponseHandler();
      // Local cleanup depends on the decoded status: only an explicit HTTP 200 removes the stored
      // derived metrics for the group name, while a null status or any other code leaves them in
      // place. An exception thrown by that cleanup is caught below and replaces the decoded
      // status.
      baseDataDTO = res.createResponseDTO(reqDTO, resBuffer);
      // The group's saved requests go too, so a restore does not bring it back.
      if (baseDataDTO.getStatus() != null && baseDataDTO.getStatus().getHttpCode() == 200)
        new TSDBRestoreDerivedMetric().deleteDerivedMetrics(reqDTO.getMgName());
    } catch (TCPClientException e) {
      log.error("Exception has occured in deleteDerived method" + e.getDetailedMessage(), e);
      baseDataDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in deleteDerived method" + e.getDetailedMessage(), e);
      baseDataDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in deleteDerived method", e);
      baseDataDTO.setStatus(new Status(500, 119,
          "TSDB Tomcat general error", "Exception has occured in deleteDerived method" + e.getMessage()));
    }
    return baseDataDTO;
  }


  /**
   * Derived view expression query with full stage timings. The handler is constructed before the
   * build timer starts, so its construction time is not counted under -2, unlike getDataDTO, where
   * construction falls inside the timed span.
   */
  public DerivedViewExpressionResDTO getDerivedExp(DerivedViewExpressionReqDTO reqDTO) {
    DerivedViewExpressionResDTO derivedViewExpRes = new DerivedViewExpressionResDTO();
    try {
      if (log.isDebugEnabled())
        log.debug("derivedViewExpRes Request DTO: {}", reqDTO);
      DerivedViewExpRequestHandler req = new DerivedViewExpRequestHandler(reqDTO);
      long cbbStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer bb = req.createByteBuffer(reqDTO);
      long cbbEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long cbbRsTime = cbbEndTime - cbbStartTime;
      long executeQueryStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      long executeQueryEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryRsTime = executeQueryEndTime - executeQueryStartTime;
      long dataResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      DerivedViewExpResponseHandler res = new DerivedViewExpResponseHandler();
      derivedViewExpRes = res.createResponseDTO(reqDTO, resBuffer);
      long dataResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long dataResTime = dataResEndTime - dataResStartTime;
      TSDBUtils.setTomcatMethodRsTime(derivedViewExpRes, -2, cbbRsTime);
      TSDBUtils.setTomcatMethodRsTime(derivedViewExpRes, -3,
          executeQueryRsTime);
      TSDBUtils.setTomcatMethodRsTime(derivedViewExpRes, -4,
          dataResTime);
    } catch (TCPClientException e) {
      log.error("Exception has occured in derivedViewExpRes method" + e.getDetailedMessage(), e);
      derivedViewExpRes
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in derivedViewExpRes method" + e.getDetailedMessage(), e);
      derivedViewExpRes
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in derivedViewExpRes method", e);
      derivedViewExpRes.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in derivedViewExpRes method" + e.getMessage()));
    }
    return derivedViewExpRes;
  }

  /**
   * Derived subject query that reuses the hierarchical response decoder. It validates the metric
   * id first and passes the constant (byte) 2 where getHierarchicalDTO passes the request's
   * levels.
   */
  public HierarchicalResponseDTO getDerivedSubjectDTO(DerivedSubjectReqDTO reqDTO) {
    HierarchicalResponseDTO hierarchicalDataDTO = new HierarchicalResponseDTO();
    try {
      if (log.isDebugEnabled())
        log.debug("derived subject Request DTO: {}", reqDTO);
      validateDerivedSubjectRequest(reqDTO);
      DerivedSubjectRequestHandler req = new DerivedSubjectRequestHandler(reqDTO);
      long derivedReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer bb = req.createByteBuffer(reqDTO);
      long derivedReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long derivedReqRsTime = derivedReqEndTime - derivedReqStartTime;
      long executeQueryDerivedStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      long executeQueryDerivedEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryDerivedRsTime = executeQueryDerivedEndTime - executeQueryDerivedStartTime;
      long derivedResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      HierarchicalResponseHandler res = new HierarchicalResponseHandler();
      hierarchicalDataDTO = res.createResponseDTO(resBuffer, (byte) 2,
          reqDTO.getMgId(), reqDTO.getOpType());
      long derivedResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long derivedResRsTime = derivedResEndTime - derivedResStartTime;
      TSDBUtils.setTomcatMethodRsTime(hierarchicalDataDTO, -2,
          derivedReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(hierarchicalDataDTO, -3,
          executeQueryDerivedRsTime);
      TSDBUtils.setTomcatMethodRsTime(hierarchicalDataDTO, -4,
          derivedResRsTime);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getDerivedSubjectDTO method" + e.getDetailedMessage(), e);
      hierarchicalDataDTO
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getDerivedSubjectDTO method" + e.getDetailedMessage(), e);
      hierarchicalDataDTO
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getDerivedSubjectDTO method", e);
      hierarchicalDataDTO.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in getDerivedSubjectDTO method" + e.getMessage()));
    }
    return hierarchicalDataDTO;
  }

  /**
   * Rejects a null or empty group name with 400/114; a name made only of spaces passes, because
   * equals("") compares exactly.
   */
  private void validateDeleteDerivedSubjectRequest(DeleteDerivedReqDTO reqDTO) throws TSDBException {
    if (reqDTO.getMgName() == null || reqDTO.getMgName().equals(""))
      throw new TSDBException(400, 114,
          "TSDB response parse error", "Derived group is null or blank.");

  }

  /**
   * Only negative ids are rejected with 400/114: -1 fails while 0 is accepted.
   */
  private void validateDerivedSubjectRequest(DerivedSubjectReqDTO reqDTO) throws TSDBException {
    if (reqDTO.getDerivedMetricId() < 0)
      throw new TSDBException(400, 114,
          "TSDB response parse error", "Derived Metric id is null.");
  }


  /**
   * Group metadata query without timings, using the handler's createByteBufferForGroupMetaData
   * builder; the decoder receives the request, the reply and the op type. The debug call has no
   * isDebugEnabled guard, but the placeholder form leaves the request unformatted unless debug
   * logging is on.
   */
  public GroupMetaDataResponse getGroupMetaData(GroupMetaDataRequest reqDTO) {
    GroupMetaDataResponse groupMetaDataResponse = new GroupMetaDataResponse();
    try {
      log.debug("Request DTO:{}", reqDTO);
      GroupMetaDataReqHandler req = new GroupMetaDataReqHandler(reqDTO);
      ByteBuffer bb = req.createByteBufferForGroupMetaData(reqDTO);
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      groupMetaDataResponse = new GroupMetaDataResponseHandler()
          .createGroupMetaDataResponse(reqDTO, resBuffer, reqDTO.getOpType());
    } catch (TCPClientException e) {
      log.error("Exception has occurred in getMetaData method" + e.getDetailedMessage(), e);
      groupMetaDataResponse
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occurred in getMetaData method" + e.getDetailedMessage(), e);
      groupMetaDataResponse
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occurred in getMetaData method", e);
      groupMetaDataResponse.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occurred in getMetaData method" + e.getMessage()));
    }
    return groupMetaDataResponse;
  }


  /**
   * Tag keys query with full stage timings; the decoder sees only the reply buffer, so everything
   * in the returned DTO comes from the reply. The request buffer is rewound after the timings are
   * recorded.
   */
  public TagKeysResDTO getTagKeysDTO(TagKeysReqDTO reqDTO) {
    TagKeysResDTO tagKeysResDTO = new TagKeysResDTO();
    try {
      if (log.isDebugEnabled())
        log.debug("TagKeys Request DTO: {}", reqDTO);
      long tagKeysReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      TagKeysRequestHandler req = new TagKeysRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer();
      long tagKeysReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long tagKeysReqRsTime = tagKeysReqEndTime - tagKeysReqStartTime;
      long executeQueryTagKeysStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      long executeQueryTagKeysEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryTagKeysRsTime = executeQueryTagKeysEndTime - executeQueryTagKeysStartTime;
      long tagKeysResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      TagKeysResponseHandler res = new TagKeysResponseHandler();
      tagKeysResDTO = res.createResponseDTO(resBuffer);
      long tagKeysResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long tagKeysResRsTime = tagKeysResEndTime - tagKeysResStartTime;
      TSDBUtils.setTomcatMethodRsTime(tagKeysResDTO, -2,
          tagKeysReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(tagKeysResDTO, -3,
          executeQueryTagKeysRsTime);
      TSDBUtils.setTomcatMethodRsTime(tagKeysResDTO, -4,
          tagKeysResRsTime);
      bb.position(0);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getTagKeysDTO method" + e.getDetailedMessage(), e);
      tagKeysResDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getTagKeysDTO method" + e.getDetailedMessage(), e);
      tagKeysResDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getTagKeysDTO method", e);
      log.error(" tag key req dto : {} ", new Gson().toJson(reqDTO));
      tagKeysResDTO.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in getTagKeysDTO method" + e.getMessage()));
    }
    return tagKeysResDTO;
  }



  /**
   * Tag values query with the same shape as getTagKeysDTO: decode from the reply alone, record
   * three stage timings, then rewind the request buffer.
   */
  public TagValuesResDTO getTagValuesDTO(TagValuesReqDTO reqDTO) {
    TagValuesResDTO tagValuesResDTO = new TagValuesResDTO();
    try {
      if (log.isDebugEnabled())
        log.debug("TagValues Request DTO: {}", reqDTO);
      long tagValuesReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      TagValuesRequestHandler req = new TagValuesRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer();
      long tagValuesReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long tagValuesReqRsTime = tagValuesReqEndTime - tagValuesReqStartTime;
      long executeQueryTagValuesStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      long executeQueryTagValuesEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryTagValuesRsTime = executeQueryTagValuesEndTime - executeQueryTagValuesStartTime;
      long tagValuesResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      TagValuesResponseHandler res = new TagValuesResponseHandler();
      tagValuesResDTO = res.createResponseDTO(resBuffer);
      long tagValuesResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long tagValuesResRsTime = tagValuesResEndTime - tagValuesResStartTime;
      TSDBUtils.setTomcatMethodRsTime(tagValuesResDTO, -2,
          tagValuesReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(tagValuesResDTO, -3,
          executeQueryTagValuesRsTime);
      TSDBUtils.setTomcatMethodRsTime(tagValuesResDTO, -4,
          tagValuesResRsTime);
      bb.position(0);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getTagValuesDTO method" + e.getDetailedMessage(), e);
      tagValuesResDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));

    } catch (TSDBException e) {
      log.error("Exception has occured in getTagValuesDTO method" + e.getDetailedMessage(), e);
      tagValuesResDTO.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getTagValuesDTO method", e);
      log.error(" tag values request dto {} ", new Gson().toJson(reqDTO));
      tagValuesResDTO.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in getTagValuesDTO method" + e.getMessage()));
    }
    return tagValuesResDTO;
  }


  /**
   * Phase list query returning a GlobalTimeperiodItem; unlike the tag queries, its decoder is
   * constructed with the request, and the request buffer is not rewound afterwards.
   */
  public GlobalTimeperiodItem getPhaseList(PhaseListReqDTO reqDTO) {
    GlobalTimeperiodItem globalTimePeriodItem = new GlobalTimeperiodItem();
    try {
      if (log.isDebugEnabled())
        log.debug("Phase list Request DTO:{}", reqDTO);
      long phaseListReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      PhaseListRequestHandler req = new PhaseListRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer(reqDTO);
      long phaseListReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long phaseListReqRsTime = phaseListReqEndTime - phaseListReqStartTime;
      long executeQueryPhaseListStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      long executeQueryPhaseListEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryPhaseListRsTime = executeQueryPhaseListEndTime - executeQueryPhaseListStartTime;
      long phaseListResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      PhaseListResponseHandler res = new PhaseListResponseHandler(reqDTO);
      globalTimePeriodItem = res.createResponseDTO(resBuffer);
      long phaseListResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long phaseListResRsTime = phaseListResEndTime - phaseListResStartTime;
      TSDBUtils.setTomcatMethodRsTime(globalTimePeriodItem, -2,
          phaseListReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(globalTimePeriodItem, -3,
          executeQueryPhaseListRsTime);
      TSDBUtils.setTomcatMethodRsTime(globalTimePeriodItem, -4,
          phaseListResRsTime);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getPhaseList method" + e.getDetailedMessage(), e);
      globalTimePeriodItem
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getPhaseList method" + e.getDetailedMessage(), e);
      globalTimePeriodItem
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getPhaseList method", e);
      globalTimePeriodItem.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in getPhaseList method" + e.getMessage()));
    }
    return globalTimePeriodItem;
  }


  /**
   * Ingestion request with full stage timings; the decoder receives the reply and the request, and
   * the request buffer is rewound at the end of the success path.
   */
  public TsdbIngestionResponseDto getTsdbIngestionData(TsdbIngestionRequestDto reqDTO) {
    TsdbIngestionResponseDto ingestionResponseDto = new TsdbIngestionResponseDto();
    try {
      if (log.isDebugEnabled())
        log.debug("Ingestion Request DTO: {}", reqDTO);
      long ingestionReqStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      TsdbIngestionRequestHandler req = new TsdbIngestionRequestHandler(reqDTO);
      ByteBuffer bb = req.createByteBuffer();
      long ingestionReqEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long ingestionReqRsTime = ingestionReqEndTime - ingestionReqStartTime;
      long executeQueryIngestionStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      long executeQueryIngestionEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryIngestionRsTime = executeQueryIngestionEndTime - executeQueryIngestionStartTime;
      long ingestionResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      TsdbIngestionResponseHandler res = new TsdbIngestionResponseHandler();
      ingestionResponseDto = res.createResponseDTO(resBuffer, reqDTO);
      long ingestionResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long ingestionResRsTime = ingestionResEndTime - ingestionResStartTime;
      TSDBUtils.setTomcatMethodRsTime(ingestionResponseDto, -2,
          ingestionReqRsTime);
      TSDBUtils.setTomcatMethodRsTime(ingestionResponseDto, -3,
          executeQueryIngestionRsTime);
      TSDBUtils.setTomcatMethodRsTime(ingestionResponseDto, -4,
          ingestionResRsTime);
      bb.position(0);
    } catch (TCPClientException e) {
      log.error("Exception has occured in getIngestion method" + e.getDetailedMessage(), e);
      ingestionResponseDto
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getIngestion method" + e.getDetailedMessage(), e);
      ingestionResponseDto
          .setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
      log.error("Exception has occured in getIngestion method", e);
      ingestionResponseDto.setStatus(new Status(500,
          119, "TSDB Tomcat general error",
          "Exception has occured in getGroupDTO method" + e.getMessage()));
    }
    return ingestionResponseDto;
  }
  
  /**
   * SLO summary query with full stage timings. When the decoder leaves the status unset, a 200
   * "OK" status is filled in, so a successful call carries a status. Although the method declares
   * TSDBException, every Exception raised inside the try is turned into a status by the catch
   * branches.
   */
  public SLOSummaryResponseDTO getSLOSummary(SLOSummaryRequestDTO reqDTO) throws TSDBException {
    SLOSummaryResponseDTO resSLOSummary = new SLOSummaryResponseDTO();
    try {
      SLOSummaryRequestHandler req = new SLOSummaryRequestHandler(reqDTO);
      long cbbStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer bb = req.createByteBuffer(reqDTO);
      long cbbEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long cbbRsTime = cbbEndTime - cbbStartTime;
      long executeQueryStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      ByteBuffer resBuffer = tsdbtcpCleint.executeQueryAsync(bb, reqDTO);
      long executeQueryEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long executeQueryRsTime = executeQueryEndTime - executeQueryStartTime;
      long dataResStartTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      SLOSummaryResponseHandler res = new SLOSummaryResponseHandler();
      resSLOSummary = res.createResponseDTO(reqDTO, resBuffer);
      long dataResEndTime = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
      long dataResTime = dataResEndTime - dataResStartTime;
      TSDBUtils.setTomcatMethodRsTime(resSLOSummary, -2, cbbRsTime);
      TSDBUtils.setTomcatMethodRsTime(resSLOSummary, -3, executeQueryRsTime);
      TSDBUtils.setTomcatMethodRsTime(resSLOSummary, -4, dataResTime);
      // A status already set by the decoder, including an error status, is kept as it is.
      if(resSLOSummary.getStatus() == null) {
        resSLOSummary.setStatus(new Status(200, "OK"));
      }
	} catch (TCPClientException e) {
	      log.error("Exception has occured in getSLOSummary method" + e.getDetailedMessage(), e);
	      resSLOSummary.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (TSDBException e) {
      log.error("Exception has occured in getSLOSummary method" + e.getDetailedMessage(), e);
      resSLOSummary.setStatus(new Status(e.getHttpCode(), e.getCode(), e.getMessage(), e.getDetailedMessage()));
    } catch (Exception e) {
		log.error("Exception has occured in getSLOSummary method", e);
		log.error(" getSLOSummary call request dto {} ", new Gson().toJson(reqDTO));
		resSLOSummary.setStatus(new Status(500, 119,
				"TSDB Tomcat general error", "Exception has occured in getDataDTO method" + e.getMessage()));
	}
    
    return resSLOSummary;

  }
}
