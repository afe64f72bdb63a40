package com.dorrerio.tsdb.util;

import com.dorrerio.tsdb.bufferresponse.dto.common.MessageHeader;
import com.dorrerio.tsdb.bufferresponse.dto.common.ResponseTimeHeader;
import com.dorrerio.tsdb.commons.pool.socket.SocketHelper;
import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.dto.common.BaseResponse;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.Filter;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.GroupByTagsDTO;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.MetricOpSepc;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.db.DBSourceCtxTSDB;
import com.dorrerio.tsdb.dto.logs.LogSourceCtx;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.handler.DataRequestHandler;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.jpountz.lz4.LZ4Factory;

/**
 * Codec and transport helpers shared by the TSDB handlers. All multi-byte values are
 * little-endian. The layouts fixed here are listed in the README, "TSDB wire protocol".
 */
public class TSDBUtils {

  private static final AtomicLong CORRELATION_ID = new AtomicLong(System.currentTimeMillis() * 1000);
  private static SocketHelper socketHelper;

  private TSDBUtils() {}

  // ---- message header: i32 size, i16 opcode, i8 version, i8 flags, i16 flags2, i64 request id,
  // ---- i32 tx name offset, reserved up to 32 bytes

  public static void writeMsgHeader(ByteBuffer bb, int size, byte version, byte flags, short flags2, int reserve,
      BaseRequest req) {
    bb.putInt(size);
    bb.putShort(req.getOpType());
    bb.put(version);
    bb.put(flags);
    bb.putShort((short) (flags2 | aggregationFlags(req)));
    bb.putLong(parseRequestId(req.getRequestId()));
    bb.putInt(0);
    bb.position(bb.position() + reserve);
  }

  /** The aggregation bits (AGGR_VAL_*) of an aggregated request and the not-merged bit. */
  private static short aggregationFlags(BaseRequest req) {
    int bits = req.isNotMergedData() ? TSDBConstant.NOT_MERGED_DATA : 0;
    if (req.isAggr()) {
      switch (req.getAggrVal()) {
        case TSDBConstant.AGGR_FUN_AVG: bits |= TSDBConstant.AGGR_VAL_AVG; break;
        case TSDBConstant.AGGR_FUN_MIN: bits |= TSDBConstant.AGGR_VAL_MIN; break;
        case TSDBConstant.AGGR_FUN_MAX: bits |= TSDBConstant.AGGR_VAL_MAX; break;
        case TSDBConstant.AGGR_FUN_SUM: bits |= TSDBConstant.AGGR_VAL_SUM; break;
        default: bits |= TSDBConstant.AGGR_VAL_AUTO;
      }
    }
    return (short) bits;
  }

  private static long parseRequestId(String requestId) {
    try {
      return requestId == null ? 0 : Long.parseLong(requestId);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The fields the decoders read (opcode @4, flags @7, flags2 @8, tx name offset @18); skips the header. */
  public static MessageHeader parseMsgHeader(ByteBuffer bb) {
    int start = bb.position();
    MessageHeader hdr = new MessageHeader();
    hdr.setOpcode(bb.getShort(start + 4));
    hdr.setFlags(bb.get(start + 7));
    hdr.setFlags2(bb.getShort(start + 8));
    hdr.setTxNameOffset(bb.getInt(start + 18));
    bb.position(start + TSDBConstant.MSG_HEADER_SIZE);
    return hdr;
  }

  /**
   * Encodes a request into a new little-endian buffer: header, then body; then patches the size
   * field (bytes after it) and flips the buffer for sending. Any failure is a 500/114 TSDBException.
   */
  public static ByteBuffer encode(BaseRequest req, byte version, Consumer<ByteBuffer> body) throws TSDBException {
    try {
      ByteBuffer bb = ByteBuffer.allocate(TSDBConstant.BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
      writeMsgHeader(bb, TSDBConstant.MSG_HEADER_INIT_SIZE, version, (byte) 0, (short) 0,
          TSDBConstant.MSG_HEADER_RESERVE, req);
      body.accept(bb);
      bb.putInt(0, bb.position() - 4);
      bb.flip();
      return bb;
    } catch (Exception e) {
      throw new TSDBException(500, 114, "Request parsing error/validation error",
          "Exception has occured in createByteBuffer method " + e, e);
    }
  }

  /**
   * Decodes a reply into res: head as in {@link #parseReplyHead}, then body for the expected
   * opcode; any failure is a 500/113 TSDBException.
   */
  public static <T extends BaseResponse> T decode(ByteBuffer bb, T res, short expectedOpcode, String api,
      Consumer<ByteBuffer> body) throws TSDBException {
    try {
      if (bb != null && parseReplyHead(bb, res, expectedOpcode, api))
        body.accept(bb);
      return res;
    } catch (Exception e) {
      throw new TSDBException(500, 113, "TSDB response parse error",
          "Exception has occured in " + api + " response parsing " + e, e);
    }
  }

  // ---- response-time section: i32 TSDB time (us), i16 node count, i16 reserved; then per node
  // ---- i16 node id and i32 time (us)

  public static ResponseTimeHeader parseRtHeader(ByteBuffer bb) {
    ResponseTimeHeader rt = new ResponseTimeHeader();
    rt.setTsdbRespTime(bb.getInt());
    rt.setTsdbNodes(bb.getShort());
    bb.getShort();
    rt.getRespTime().put(-1, rt.getTsdbRespTime());
    return rt;
  }

  public static ResponseTimeHeader parseRtHeaderForDataCall(ByteBuffer bb) {
    return parseRtHeader(bb);
  }

  public static void parseTsdbResponseTime(ByteBuffer bb, int nodes, Map<Integer, Long> respTime) {
    for (int i = 0; i < nodes; i++) {
      short node = bb.getShort();
      respTime.put((int) node, (long) bb.getInt());
    }
  }

  /**
   * Reads the body of an opcode 999 reply, which starts at offset 40: i32 code, i16 HTTP code,
   * u16-length message, u16-length detailed message.
   */
  public static Status parseTSDBErrorMessage(ByteBuffer bb, int nodes, Map<Integer, Long> respTime) {
    bb.position(TSDBConstant.MSG_HEADER_SIZE + 8);
    int code = bb.getInt();
    int httpCode = bb.getShort();
    String msg = readString(bb, bb.getShort() & 0xFFFF);
    String detailed = readString(bb, bb.getShort() & 0xFFFF);
    return new Status(httpCode, code, msg, detailed);
  }

  public static Status parseTSDBErrorMessage(ByteBuffer bb, int nodes, long tsdbRespTime) {
    return parseTSDBErrorMessage(bb, nodes, new HashMap<>());
  }

  /** The transaction name at the given absolute offset (u16 length, bytes), or null for 0. */
  public static String parseTxName(ByteBuffer bb, int txNameOffset) {
    if (txNameOffset <= 0 || txNameOffset + 2 > bb.limit())
      return null;
    int len = bb.getShort(txNameOffset) & 0xFFFF;
    byte[] name = new byte[len];
    for (int i = 0; i < len; i++)
      name[i] = bb.get(txNameOffset + 2 + i);
    return new String(name);
  }

  /**
   * Reads the header and response-time section of a reply into res. Returns false, with the
   * Status set, for an error reply (999) or an opcode other than expected (400/123).
   */
  public static boolean parseReplyHead(ByteBuffer bb, BaseResponse res, short expectedOpcode, String api) {
    MessageHeader hdr = parseMsgHeader(bb);
    ResponseTimeHeader rt = parseRtHeader(bb);
    res.setRsTime(rt.getRespTime());
    res.setTxName(parseTxName(bb, hdr.getTxNameOffset()));
    if (hdr.getOpcode() == 999) {
      res.setStatus(parseTSDBErrorMessage(bb, rt.getTsdbNodes(), rt.getRespTime()));
      return false;
    }
    if (hdr.getOpcode() != expectedOpcode) {
      res.setStatus(new Status(400, 123, "Invalid OpCode", "Invalid OpCode (" + hdr.getOpcode()
          + ") sent from TSDB in Response of " + api + " API against request opcode " + expectedOpcode));
      return false;
    }
    parseTsdbResponseTime(bb, rt.getTsdbNodes(), rt.getRespTime());
    return true;
  }

  // ---- strings

  /** u8 length (bytes + 1) or, with twoBytesLength, u16; then the bytes and a NUL. Null is "". */
  public static void encodeNullTerminatedString(ByteBuffer bb, String s, boolean twoBytesLength) {
    byte[] bytes = (s == null ? "" : s).getBytes();
    if (twoBytesLength)
      bb.putShort((short) (bytes.length + 1));
    else
      bb.put((byte) (bytes.length + 1));
    bb.put(bytes);
    bb.put((byte) 0);
  }

  public static void encodeNullTerminatedString(ByteBuffer bb, String s) {
    encodeNullTerminatedString(bb, s, false);
  }

  /** Reply strings: a u8 length and the bytes. */
  public static String readString(ByteBuffer bb) {
    return readString(bb, bb.get() & 0xFF);
  }

  public static String readString(ByteBuffer bb, int len) {
    byte[] bytes = new byte[len];
    bb.get(bytes);
    return new String(bytes);
  }

  /** Client and app id lengths, 2 reserved bytes, then both ids NUL-terminated. */
  public static void writeClientAndAppId(ByteBuffer bb, BaseRequest req) {
    writeClientAppIdLength(bb, req.getClientId(), req.getAppId());
    bb.position(bb.position() + 2);
    writeVarDataForClientAndAppId(bb, req.getClientId(), req.getAppId());
  }

  /** u8 level count; per level the key, the value (2-byte length with twoBytes) and u8 mode. */
  public static void writeSubject(ByteBuffer bb, SubjectContext subject, boolean twoBytes) {
    List<SubjectTags> tags = subject == null ? new ArrayList<>() : subject.getTags();
    bb.put((byte) tags.size());
    for (SubjectTags tag : tags) {
      encodeNullTerminatedString(bb, tag.getKey());
      encodeNullTerminatedString(bb, tag.getValue(), twoBytes);
      bb.put((byte) tag.getMode());
    }
  }

  /** u8 3; then "mgType", "mg" and "metric", each with its value and i32 id. */
  public static void writeMeasure(ByteBuffer bb, MeasureCtx m) {
    bb.put(TSDBConstant.MEASURE_LEVEL_COUNT);
    encodeNullTerminatedString(bb, "mgType");
    encodeNullTerminatedString(bb, m.getMgType());
    bb.putInt(m.getMgTypeId());
    encodeNullTerminatedString(bb, "mg");
    encodeNullTerminatedString(bb, m.getMg());
    bb.putInt(m.getMgId());
    encodeNullTerminatedString(bb, "metric");
    encodeNullTerminatedString(bb, m.getMetric());
    bb.putInt(m.getMetricId());
  }

  /** Reply measure: u8-length group type, i32 id, group, i32 id, metric, i32 id. */
  public static MeasureCtx readMeasure(ByteBuffer bb) {
    MeasureCtx m = new MeasureCtx();
    m.setMgType(readString(bb));
    m.setMgTypeId(bb.getInt());
    m.setMg(readString(bb));
    m.setMgId(bb.getInt());
    m.setMetric(readString(bb));
    m.setMetricId(bb.getInt());
    return m;
  }

  /**
   * Reply metric record: 24-byte id, u16-length subject keys and values (each joined by ">"), the
   * measure, the tags and i32 native frequency.
   */
  public static ResponseMetricData readMetricRecord(ByteBuffer bb) {
    ResponseMetricData md = new ResponseMetricData();
    byte[] id = new byte[TSDBConstant.GLOBALMETRICID_SIZE];
    bb.get(id);
    md.setGlbMetricId(byteArrayToHexString(id));
    String[] keys = readString(bb, bb.getShort() & 0xFFFF).split(">");
    String[] values = readString(bb, bb.getShort() & 0xFFFF).split(">");
    SubjectContext subject = new SubjectContext();
    for (int i = 0; i < keys.length && i < values.length; i++)
      subject.getTags().add(new SubjectTags(keys[i], values[i], (short) 0, null, null, null));
    md.setSubject(subject);
    md.setMeasure(readMeasure(bb));
    md.setgTags(parseGTags(bb));
    md.setNativeFreq(bb.getInt());
    return md;
  }

  /** u8 count, then each hex id as 24 bytes. */
  public static void writeMetricIds(ByteBuffer bb, List<String> ids) {
    bb.put((byte) (ids == null ? 0 : ids.size()));
    if (ids != null)
      for (String id : ids) {
        int start = bb.position();
        bb.put(hexStringToByteArray(id));
        bb.position(start + TSDBConstant.GLOBALMETRICID_SIZE);
      }
  }

  public static List<ResponseMetricData> readMetricRecords(ByteBuffer bb) {
    List<ResponseMetricData> list = new ArrayList<>();
    for (int i = bb.getShort(); i > 0; i--)
      list.add(readMetricRecord(bb));
    return list;
  }

  public static void writeClientAppIdLength(ByteBuffer bb, String clientId, String appId) {
    bb.put((byte) (clientId.getBytes().length + 1));
    bb.put((byte) (appId.getBytes().length + 1));
  }

  public static void writeVarDataForClientAndAppId(ByteBuffer bb, String clientId, String appId) {
    bb.put((clientId + "\0").getBytes());
    bb.put((appId + "\0").getBytes());
  }

  // ---- tags: u8 sequence count; per sequence u8 member count; per member key, value, u8 mode
  // ---- (request: NUL-terminated strings; reply: u8-length strings)

  public static void writeVarDataForTags(ByteBuffer bb, GTagsContext gTags) {
    List<List<GTag>> seqs = gTags == null || gTags.getgTag() == null ? new ArrayList<>() : gTags.getgTag();
    bb.put((byte) seqs.size());
    for (List<GTag> seq : seqs) {
      bb.put((byte) seq.size());
      for (GTag tag : seq) {
        encodeNullTerminatedString(bb, tag.getKey());
        encodeNullTerminatedString(bb, tag.getValue());
        bb.put((byte) tag.getMode());
      }
    }
  }

  public static GTagsContext parseGTags(ByteBuffer bb) {
    GTagsContext ctx = new GTagsContext();
    List<List<GTag>> seqs = new ArrayList<>();
    int seqCount = bb.get() & 0xFF;
    for (int i = 0; i < seqCount; i++) {
      List<GTag> seq = new ArrayList<>();
      int members = bb.get() & 0xFF;
      for (int j = 0; j < members; j++) {
        GTag tag = new GTag();
        tag.setKey(readString(bb));
        tag.setValue(readString(bb));
        tag.setMode((short) (bb.get() & 0xFF));
        seq.add(tag);
      }
      seqs.add(seq);
    }
    ctx.setgTag(seqs);
    return ctx;
  }

  // ---- metric op spec: 32 fixed bytes (i16 graph index, u8 aggrType, u8 filter present, u8 group-by
  // ---- tag count, u8 group-by subject count, u8 source (0 none, 1 db, 2 log), 1 pad, u16 formula
  // ---- length, u16 source length, i32 st, i32 et, i32 viewBy (s), 8 reserved); the 24-byte filter;
  // ---- group-by tags (u8-len key, u8-len value); group-by subjects (u8-len name); u16 transformation
  // ---- length and codes; formula; source JSON

  public static void writeMetricOpSpec(ByteBuffer bb, MetricOpSepc spec, int idx, Object externalCtx, Duration duration) {
    if (spec == null)
      spec = setDefaultValueForMetricOpSpec();
    List<GroupByTagsDTO> tags = spec.getGrpByTagCount() == null ? new ArrayList<>() : spec.getGrpByTagCount();
    List<GroupByTagsDTO> subs = spec.getGrpBySubCount() == null ? new ArrayList<>() : spec.getGrpBySubCount();
    byte[] formula = (spec.getFormula() == null ? "A" : spec.getFormula()).getBytes();
    String ext = externalCtx == null ? null : getExternalCtxStringify(externalCtx);
    byte[] extBytes = ext == null ? new byte[0] : ext.getBytes();
    byte[] transformation = spec.getTransformation() == null ? new byte[0] : spec.getTransformation();
    int start = bb.position();
    bb.putShort((short) idx);
    bb.put(spec.getAggrType());
    bb.put((byte) (spec.getFt() != null ? 1 : 0));
    bb.put((byte) tags.size());
    bb.put((byte) subs.size());
    bb.put((byte) (externalCtx instanceof DBSourceCtxTSDB ? 1 : externalCtx instanceof LogSourceCtx ? 2 : 0));
    bb.put((byte) 0);
    bb.putShort((short) formula.length);
    bb.putShort((short) extBytes.length);
    bb.putInt((int) (duration.getSt() / 1000));
    bb.putInt((int) (duration.getEt() / 1000));
    bb.putInt(duration.getViewBy());
    bb.position(start + 32);
    if (spec.getFt() != null)
      writeFilter(bb, spec.getFt());
    for (GroupByTagsDTO tag : tags) {
      writeShortString(bb, tag.getKey());
      writeShortString(bb, tag.getValue());
    }
    for (GroupByTagsDTO sub : subs)
      writeShortString(bb, sub.getKey());
    bb.putShort((short) transformation.length);
    bb.put(transformation);
    bb.put(formula);
    bb.put(extBytes);
  }

  private static void writeShortString(ByteBuffer bb, String s) {
    byte[] bytes = (s == null ? "" : s).getBytes();
    bb.put((byte) bytes.length);
    bb.put(bytes);
  }

  /** The 24-byte filter: u8 data-type mask, u8 operator, 6 reserved, f64 val1, f64 val2. */
  private static void writeFilter(ByteBuffer bb, Filter ft) {
    bb.put(ft.getTyp() == null ? 0 : DataRequestHandler.getFilterTypeBitMask(ft.getTyp()));
    bb.put(findMtOperatorType(ft.getOpt()));
    bb.position(bb.position() + 6);
    bb.putDouble(ft.getVal1() == null ? 0 : ft.getVal1());
    bb.putDouble(ft.getVal2() == null ? 0 : ft.getVal2());
  }

  public static MetricOpSepc setDefaultValueForMetricOpSpec() {
    MetricOpSepc spec = new MetricOpSepc();
    spec.setGrpByTagCount(new ArrayList<>());
    spec.setGrpBySubCount(new ArrayList<>());
    spec.setTransformation(new byte[0]);
    spec.setFormula("A");
    return spec;
  }

  public static String getExternalCtxStringify(Object externalCtx) {
    return externalCtx == null ? null : new Gson().toJson(externalCtx);
  }

  /** Tree node ids: none for tag nodes (type 10), else a u8 length and the id bytes, as hex. */
  public static String getIdByType(byte typeId, ByteBuffer bb) {
    if (typeId == TSDBConstant.NODE_ID_TAGS)
      return "";
    byte[] id = new byte[bb.get() & 0xFF];
    bb.get(id);
    return byteArrayToHexString(id);
  }

  // ---- conversions and lookups

  public static byte[] hexStringToByteArray(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }

  public static String byteArrayToHexString(byte[] bytes) {
    char[] hex = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      hex[2 * i] = TSDBConstant.HEX_ARRAY[(bytes[i] & 0xFF) >>> 4];
      hex[2 * i + 1] = TSDBConstant.HEX_ARRAY[bytes[i] & 0x0F];
    }
    return new String(hex);
  }

  public static int convertShortToInt(short value) {
    return value & 0xFFFF;
  }

  /**
   * The preset code of a duration: the TSDBConstant of that name (e.g. "LAST_1_HOUR"), PHASE_WISE
   * for a "PHASE_..." preset, else CUSTOM_TIME.
   */
  public static byte findPreset(Duration duration) {
    String preset = duration == null ? null : duration.getPreset();
    if (preset == null)
      return TSDBConstant.CUSTOM_TIME;
    if (preset.startsWith("PHASE"))
      return TSDBConstant.PHASE_WISE;
    try {
      java.lang.reflect.Field f = TSDBConstant.class.getField(preset.trim().toUpperCase());
      return f.getType() == byte.class ? f.getByte(null) : TSDBConstant.CUSTOM_TIME;
    } catch (ReflectiveOperationException e) {
      return TSDBConstant.CUSTOM_TIME;
    }
  }

  /** Operator code of a filter: "=", ">", ">=", "<", "<=", "between", "top", "bottom". */
  public static byte findMtOperatorType(String opt) {
    switch (opt == null ? "" : opt.trim().toLowerCase()) {
      case "=": case "==": case "eq": return TSDBConstant.EQUAL;
      case ">": case "gt": return TSDBConstant.GREATER_THAN;
      case ">=": case "ge": return TSDBConstant.GREATER_THAN_EQUAL_TO;
      case "<": case "lt": return TSDBConstant.LESS_THAN;
      case "<=": case "le": return TSDBConstant.LESS_THAN_EQUAL_TO;
      case "between": return TSDBConstant.IN_BETWEEN;
      case "top": return TSDBConstant.TOP;
      case "bottom": return TSDBConstant.BOTTOM;
      default: return TSDBConstant.DEFAULT_OP;
    }
  }

  /** A new request id, unique within this process. */
  public static long getCorelationID(String prefix) {
    return CORRELATION_ID.incrementAndGet();
  }

  // ---- transport and timing

  /** The socket pool of the configured server; a changed host or port gets a new pool. */
  public static synchronized SocketHelper getSocketHelper() {
    String host = TSDBSocketConfiguration.getHost();
    int port = TSDBSocketConfiguration.getPort();
    if (socketHelper == null || !socketHelper.serves(host, port)) {
      if (socketHelper != null)
        socketHelper.close();
      socketHelper = new SocketHelper(host, port);
    }
    return socketHelper;
  }

  /** An LZ4 body: i32 uncompressed length, then one LZ4 block. */
  public static byte[] uncomressedLZ4ByteBuffer(byte[] compressed) throws TSDBException {
    try {
      int length = ByteBuffer.wrap(compressed).order(ByteOrder.LITTLE_ENDIAN).getInt();
      byte[] out = new byte[length];
      LZ4Factory.fastestInstance().fastDecompressor().decompress(compressed, 4, out, 0, length);
      return out;
    } catch (RuntimeException e) {
      throw new TSDBException(500, 113, "TSDB response parse error", "LZ4 body could not be read: " + e, e);
    }
  }

  public static void setTomcatMethodRsTime(BaseResponse res, int key, long micros) {
    if (res.getRsTime() == null)
      res.setRsTime(new HashMap<>());
    res.getRsTime().put(key, micros);
  }
}
