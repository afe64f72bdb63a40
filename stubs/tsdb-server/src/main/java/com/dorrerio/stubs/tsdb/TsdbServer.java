/*
 * Stand-in for the time-series database server of the tsdb client (com.dorrerio.tsdb), which can't
 * be had. Own code written from the client's encoders and decoders: it listens on a loopback port,
 * keeps series in memory (fed by the ingestion request or a seed file) and answers every request
 * whose client code exists from what it holds. The byte layouts are listed in the README.
 */
package com.dorrerio.stubs.tsdb;

import com.dorrerio.stubs.tsdb.Store.Derived;
import com.dorrerio.stubs.tsdb.Store.Measure;
import com.dorrerio.stubs.tsdb.Store.Phase;
import com.dorrerio.stubs.tsdb.Store.Series;
import com.dorrerio.stubs.tsdb.Store.Stats;
import com.dorrerio.stubs.tsdb.Store.Tag;
import com.dorrerio.stubs.tsdb.Wire.In;
import com.dorrerio.stubs.tsdb.Wire.Out;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

/** The replacement TSDB server. Start: {@code java ... TsdbServer [port] [seed.json]}. */
public final class TsdbServer implements Closeable {

  static final String NOT_FOUND = "Subject/Measure does not exist";
  static final int SLABS = 10;
  static final int[] VALUE_CODES = {0, 1, 2, 3, 4, 5, 7, 8};

  final Store store = new Store();
  private final ServerSocket server;
  private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "tsdb-server");
    t.setDaemon(true);
    return t;
  });
  /** Replies longer than this are sent LZ4-compressed (flag 0x08). */
  private final int compressAbove = Integer.getInteger("tsdb.server.compressAbove", 16384);
  /** How subject values of a version 5 data request and of a graph request are sent (the client's SUBJECT_FIELD_2_BYTES). */
  private final boolean subject2Bytes = Boolean.getBoolean("SUBJECT_FIELD_2_BYTES");

  /** Failure answered with an opcode 999 reply. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int http;
    final int code;
    final String detail;

    Fail(int http, int code, String msg, String detail) {
      super(msg);
      this.http = http;
      this.code = code;
      this.detail = detail;
    }
  }

  static Fail notFound(String what) {
    return new Fail(404, 1404, NOT_FOUND, what);
  }

  public TsdbServer(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("tsdb.server.host", "localhost")));
    threads.submit(this::accept);
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("tsdb.server.port", 7940);
    TsdbServer s = new TsdbServer(port);
    if (args.length > 1)
      System.out.println("seeded " + s.loadSeed(Path.of(args[1])) + " samples");
    System.out.println("TSDB stand-in listening on " + s.server.getInetAddress().getHostAddress() + ":" + s.getPort());
    Thread.currentThread().join();
  }

  @Override
  public void close() throws IOException {
    server.close();
    threads.shutdownNow();
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        threads.submit(() -> serve(socket));
      } catch (IOException e) {
        return;
      }
    }
  }

  /** Many requests per connection, one at a time. */
  private void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while (true) {
        byte[] len = new byte[4];
        in.readFully(len);
        int size = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] frame = Arrays.copyOf(len, size + 4);
        in.readFully(frame, 4, size);
        out.write(handle(frame));
        out.flush();
      }
    } catch (IOException e) {
      // client gone
    }
  }

  /** The request header (32 bytes) as read. */
  static final class Header {
    short opcode;
    int version;
    long requestId;
  }

  byte[] handle(byte[] frame) {
    long start = System.nanoTime();
    In in = new In(frame);
    Header h = new Header();
    in.i32();
    h.opcode = in.i16();
    h.version = in.u8();
    in.u8();
    in.u16();
    h.requestId = in.i64();
    in.i32();
    in.skip(10);
    Out body = new Out();
    boolean dataByName = h.opcode == 11;
    try {
      int gctxCount = dispatch(h, in, body);
      if (dataByName) {
        Out withCounts = new Out().u8(0).i16(gctxCount);
        body = withCounts.bytes(body.toArray());
      }
      return frame(h.opcode, h.requestId, body, start);
    } catch (Fail f) {
      return error(h, f, start);
    } catch (RuntimeException e) {
      return error(h, new Fail(400, 1400, "Bad request", e.toString()), start);
    }
  }

  private byte[] error(Header h, Fail f, long start) {
    Out body = new Out().i32(f.code).i16(f.http).str16(f.getMessage()).str16(f.detail);
    return frame((short) 999, h.requestId, body, start);
  }

  /** Header, response-time section (TSDB time in microseconds, 0 nodes), body; LZ4 when long. */
  private byte[] frame(short opcode, long requestId, Out body, long start) {
    Out rest = new Out().i32((int) ((System.nanoTime() - start) / 1000)).i16(0).i16(0).bytes(body.toArray());
    byte[] tail = rest.toArray();
    int flags = 0;
    if (tail.length > compressAbove) {
      LZ4Compressor lz4 = LZ4Factory.fastestInstance().fastCompressor();
      byte[] packed = lz4.compress(tail);
      tail = new Out().i32(tail.length).bytes(packed).toArray();
      flags = 0x08;
    }
    Out o = new Out().i32(28 + tail.length).i16(opcode).u8(1).u8(flags).i16(0).i64(requestId).i32(0).pad(10);
    return o.bytes(tail).toArray();
  }

  /** Answers one request into body; returns the graph count a data-by-name reply states. */
  private int dispatch(Header h, In in, Out body) {
    switch (h.opcode) {
      case 1: case 2: case 3: tree(h, in, body); return 0;
      case 4: group(h, in, body); return 0;
      case 5: graph(in, body); return 0;
      case 6: case 7: case 8: metaData(h, in, body); return 0;
      case 9: case 0x14: case 0x18: hierarchical(h, in, body); return 0;
      case 10: case 11: case 19: return data(h, in, body);
      case 0x12: derivedSubject(in, body); return 0;
      case 0x15:
        if (h.version == 1)
          deleteDerivedByName(in, body);
        else if (h.version == 3)
          groupMetaData(in, body);
        else
          deleteDerivedById(in, body);
        return 0;
      case 0x28: tagKeys(in, body); return 0;
      case 0x29: tagValues(in, body); return 0;
      case 0x2A: slo(in, body); return 0;
      case 0x2B: monCounter(in, body); return 0;
      case 0x2C: derivedExpression(in, body); return 0;
      case 0x12D: phases(in, body); return 0;
      case 0x1F5: ingest(h, in, body); return 0;
      default: throw new Fail(400, 1401, "Unsupported opcode", "Opcode " + h.opcode + " is not served");
    }
  }

  // ---------------------------------------------------------------- shared request parts

  private static String[] clientApp(In in) {
    int c = in.u8();
    int a = in.u8();
    in.skip(2);
    return new String[] {in.nul(c), in.nul(a)};
  }

  private static List<Tag> subject(In in, boolean twoBytes) {
    List<Tag> tags = new ArrayList<>();
    for (int n = in.u8(); n > 0; n--) {
      String key = in.str8();
      String value = twoBytes ? in.str16() : in.str8();
      tags.add(new Tag(key, value, in.u8()));
    }
    return tags;
  }

  /** Measure members; ids[i] gets the id of member i. */
  private static List<Tag> measure(In in, int[] ids) {
    List<Tag> m = new ArrayList<>();
    for (int i = 0, n = in.u8(); i < n; i++) {
      m.add(new Tag(in.str8(), in.str8(), 0));
      int id = in.i32();
      if (ids != null && i < ids.length)
        ids[i] = id;
    }
    return m;
  }

  private static List<List<Tag>> tags(In in) {
    List<List<Tag>> seqs = new ArrayList<>();
    for (int s = in.u8(); s > 0; s--) {
      List<Tag> seq = new ArrayList<>();
      for (int n = in.u8(); n > 0; n--)
        seq.add(new Tag(in.str8(), in.str8(), in.u8()));
      seqs.add(seq);
    }
    return seqs;
  }

  private static byte[] id(In in) {
    return in.bytes(24);
  }

  private List<Series> byIds(In in) {
    List<Series> found = new ArrayList<>();
    for (int n = in.u8(); n > 0; n--) {
      Series s = store.byId(id(in));
      if (s != null)
        found.add(s);
    }
    return found;
  }

  /** Series whose subject starts with the given levels (customer and application added). */
  private List<Series> under(List<Tag> prefix, int mgId) {
    List<Tag> p = Store.normalize(prefix);
    return store.all().stream().filter(s -> (mgId <= 0 || s.measure.mgId == mgId) && s.subject.size() >= p.size()
        && java.util.stream.IntStream.range(0, p.size()).allMatch(i -> p.get(i).key.equals(s.subject.get(i).key)
            && p.get(i).accepts(s.subject.get(i).value))).collect(Collectors.toList());
  }

  // ---------------------------------------------------------------- shared reply parts

  private static void tagBlock(Out o, List<List<Tag>> seqs) {
    o.u8(seqs.size());
    for (List<Tag> seq : seqs) {
      o.u8(seq.size());
      for (Tag t : seq)
        o.str8(t.key).str8(t.value).u8(t.mode);
    }
  }

  private static void measureTuple(Out o, Measure m) {
    o.str8(m.mgType).i32(m.mgTypeId).str8(m.mg).i32(m.mgId).str8(m.metric).i32(m.metricId);
  }

  private static void metricRecord(Out o, Series s) {
    o.bytes(s.id).str16(Store.join(s.subject, true)).str16(Store.join(s.subject, false));
    measureTuple(o, s.measure);
    tagBlock(o, s.tags);
    o.i32(s.nativeFreq);
  }

  private static void metricRecords(Out o, List<Series> list) {
    o.i16(list.size());
    list.forEach(s -> metricRecord(o, s));
  }

  // ---------------------------------------------------------------- data (10, 11, 19)

  /** Time range, bucket and filters of an op spec. */
  static final class Query {
    long st;
    long et;
    int viewBy;
    int mask;
    int mtCount;
    double[] metricFilter;
    final Map<String, double[]> sampleFilters = new LinkedHashMap<>();
    long[][] ranges;

    boolean has(int code) {
      return (mask & (1 << code)) != 0;
    }
  }

  /** 24-byte filter: type mask, operator, 6 reserved, val1, val2. */
  private static double[] filter(In in) {
    double typ = in.u8();
    double op = (byte) in.u8();
    in.skip(6);
    return new double[] {typ, op, in.f64(), in.f64()};
  }

  private Query opSpec(In in) {
    Query q = new Query();
    q.st = in.i32() & 0xFFFFFFFFL;
    q.et = in.i32() & 0xFFFFFFFFL;
    q.viewBy = in.i32();
    int phase = in.i16();
    in.skip(2);
    q.mask = in.u16();
    q.mtCount = in.i16();
    in.skip(4);
    Phase p = store.phases.get(phase);
    if (phase != 0 && p != null) {
      q.st = p.st;
      q.et = p.et;
    }
    if (q.has(11))
      q.metricFilter = filter(in);
    if (q.has(12))
      for (int n = in.u8(); n > 0; n--)
        q.sampleFilters.put(new String(in.bytes(48)).toUpperCase(), filter(in));
    if (q.has(15)) {
      q.ranges = new long[in.i16()][];
      in.skip(6);
      for (int i = 0; i < q.ranges.length; i++)
        q.ranges[i] = new long[] {in.i64(), in.i64()};
    }
    return q;
  }

  /** Skips the metric op spec of a data-by-name graph. */
  private static void skipMetricOpSpec(In in) {
    in.skip(3);
    boolean ft = in.u8() == 1;
    int tagCount = in.u8();
    int subCount = in.u8();
    in.skip(2);
    int formula = in.u16();
    int ext = in.u16();
    in.skip(20);
    if (ft)
      in.skip(24);
    for (int i = 0; i < tagCount; i++) {
      in.skip(in.u8());
      in.skip(in.u8());
    }
    for (int i = 0; i < subCount; i++)
      in.skip(in.u8());
    in.skip(in.u16());
    in.skip(formula + ext);
  }

  /** One metric of a data reply. */
  static final class Rec {
    final Series series;
    final int gctxIndex;

    Rec(Series series, int gctxIndex) {
      this.series = series;
      this.gctxIndex = gctxIndex;
    }
  }

  private List<Series> select(In in, boolean twoBytes) {
    List<Tag> subj = subject(in, twoBytes);
    List<Tag> meas = measure(in, null);
    List<List<Tag>> tags = tags(in);
    return store.all().stream().filter(s -> s.matches(subj, meas, tags))
        .collect(Collectors.toList());
  }

  private int data(Header h, In in, Out body) {
    Query q = opSpec(in);
    boolean twoBytes = h.version == 4 || h.version == 5 && subject2Bytes;
    int mtCount = q.mtCount;
    List<Rec> recs = new ArrayList<>();
    if (h.opcode == 10) {
      for (int i = 0; i < mtCount; i++) {
        Series s = store.byId(id(in));
        if (s != null)
          recs.add(new Rec(s, i));
      }
    } else if (h.opcode == 11) {
      for (int i = 0; i < mtCount; i++) {
        skipMetricOpSpec(in);
        for (Series s : select(in, twoBytes))
          recs.add(new Rec(s, i));
      }
    } else {
      return derived(h, q, in, body, twoBytes);
    }
    if (recs.isEmpty())
      throw notFound("No series for the " + mtCount + " graphs asked for");
    writeData(body, q, recs, false);
    return mtCount;
  }

  /** Creates (or replaces) a derived group and answers its spec and/or data. */
  private int derived(Header h, Query q, In in, Out body, boolean twoBytes) {
    int clen = in.u8();
    int alen = in.u8();
    int flag = in.u8();
    in.skip(1);
    in.nul(clen);
    in.nul(alen);
    int exprCount = in.u8();
    String group = in.str8();
    int mgId = in.i32();
    in.str16();
    if (mgId <= 0)
      mgId = 1000 + store.all().size();
    List<Derived> made = new ArrayList<>();
    for (int e = 0; e < exprCount; e++) {
      int varCount = in.u8();
      String metric = in.str8();
      in.str16();
      String formula = in.str16();
      int aggType = in.u8();
      in.u8();
      in.str16();
      in.str16();
      Derived d = new Derived(group, mgId, metric, e + 1, formula, aggType);
      for (int v = 0; v < varCount; v++) {
        String varExp = in.str16();
        int aggFn = in.u8();
        in.skip(in.u8());
        String name = in.str8();
        List<Series> selected = new ArrayList<>();
        for (int g = in.u8(); g > 0; g--)
          selected.addAll(select(in, twoBytes));
        if (selected.isEmpty())
          throw notFound("Variable " + name + " of " + group + ">" + metric + " selects no series");
        d.vars.put(name, selected);
        d.varExps.put(name, varExp);
        d.aggFns.put(name, aggFn);
      }
      made.add(d);
    }
    store.remove(store.derived(group, -1));
    made.forEach(store::add);
    if (flag == 1 || flag == 3) {
      derivedSpec(body, made.get(0));
      if (flag == 1)
        return 0;
    }
    List<Rec> recs = new ArrayList<>();
    for (int i = 0; i < made.size(); i++)
      recs.add(new Rec(made.get(i), i));
    writeData(body, q, recs, true);
    return 0;
  }

  /** Derived spec: i32 group id, i16 metric id, u8 type, 1 pad, group, metric and path names. */
  private static void derivedSpec(Out body, Derived d) {
    body.i32(d.measure.mgId).i16(d.measure.metricId).u8(d.aggType).u8(0).str8(d.group).str8(d.measure.metric)
        .str8("Derived>" + d.group + ">" + d.measure.metric);
  }

  private Derived derivedMetric(int mgId, int metricId) {
    return store.derived("\0", mgId).stream().filter(x -> x.measure.metricId == metricId).findFirst()
        .orElseThrow(() -> notFound("No derived metric " + mgId + "/" + metricId));
  }

  private Stats stats(Series s, Query q, long from, long to) {
    Stats st = new Stats();
    for (Map.Entry<Long, Double> e : s.samples().subMap(from, true, to, false).entrySet()) {
      long t = e.getKey();
      if (q.ranges == null || Arrays.stream(q.ranges).anyMatch(r -> t >= r[0] && t < r[1]))
        st.add(e.getValue());
    }
    return st;
  }

  /** The value a filter compares: its lowest data type (0 avg .. 7 percentile). */
  private static boolean passes(double[] f, Stats st) {
    int typ = (int) f[0];
    double v = st.of(typ == 0 ? 0 : Integer.numberOfTrailingZeros(typ));
    switch ((int) f[1]) {
      case 1: return v == f[2];
      case 2: return v > f[2];
      case 3: return v >= f[2];
      case 4: return v < f[2];
      case 5: return v <= f[2];
      case 6: return v >= f[2] && v <= f[3];
      default: return true;
    }
  }

  private List<Rec> applyMetricFilter(Query q, List<Rec> recs) {
    if (q.metricFilter == null)
      return recs;
    double[] f = q.metricFilter;
    int typ = (int) f[0];
    java.util.function.ToDoubleFunction<Rec> value =
        r -> stats(r.series, q, q.st, q.et).of(typ == 0 ? 0 : Integer.numberOfTrailingZeros(typ));
    if (f[1] == 7 || f[1] == 8) {
      java.util.Comparator<Rec> order = java.util.Comparator.comparingDouble(value);
      return recs.stream().sorted(f[1] == 7 ? order.reversed() : order).limit((long) f[2]).collect(Collectors.toList());
    }
    return recs.stream().filter(r -> passes(f, stats(r.series, q, q.st, q.et))).collect(Collectors.toList());
  }

  /** u8 frequency count; per bucket size its header and metric records. */
  private void writeData(Out o, Query q, List<Rec> all, boolean components) {
    Map<Integer, List<Rec>> byFreq = new LinkedHashMap<>();
    for (Rec r : applyMetricFilter(q, all))
      byFreq.computeIfAbsent(q.viewBy > 0 ? q.viewBy : r.series.nativeFreq, k -> new ArrayList<>()).add(r);
    o.u8(byFreq.size());
    for (Map.Entry<Integer, List<Rec>> e : byFreq.entrySet()) {
      int freq = e.getKey();
      int n = q.has(8) ? SLABS : (int) Math.max(1, (q.et - q.st + freq - 1) / freq);
      boolean partial = q.st + (long) n * freq > q.et;
      o.i32((int) q.st).i32(freq).i16(e.getValue().size()).i16(n).u8(partial ? 1 : 0).pad(3);
      for (Rec r : e.getValue())
        writeRecord(o, q, r, freq, n, components);
    }
  }

  private void writeRecord(Out o, Query q, Rec r, int freq, int n, boolean components) {
    Series s = r.series;
    if (components)
      o.str8(s.measure.metric);
    o.bytes(s.id).u8(0).u8(s instanceof Derived ? 1 : 0).i32(s.nativeFreq);
    o.str8(s.appName()).str16(Store.join(s.subject, true)).str16(Store.join(s.subject, false));
    tagBlock(o, s.tags);
    o.u8(3).str8("mgType").str8(s.measure.mgType).i32(s.measure.mgTypeId).str8("MGroup").str8(s.measure.mg)
        .i32(s.measure.mgId).str8("metric").str8(s.measure.metric).i32(s.measure.metricId);
    o.u8(r.gctxIndex).i16(0);
    Stats whole = stats(s, q, q.st, q.et);
    if (q.has(8)) {
      double lo = whole.count == 0 ? 0 : whole.min;
      double width = whole.count == 0 ? 0 : (whole.max - whole.min) / SLABS;
      o.u8(SLABS);
      int[] counts = new int[SLABS];
      for (double v : whole.values)
        counts[width == 0 ? 0 : (int) Math.min(SLABS - 1, (v - lo) / width)]++;
      for (int i = 0; i < SLABS; i++)
        o.f64(lo + i * width).f64(lo + (i + 1) * width);
      for (int i = 0; i < SLABS; i++)
        o.f64(counts[i]);
    } else {
      double[] sampleFilter = q.sampleFilters.get(hex(s.id));
      for (int i = 0; i < n; i++) {
        Stats b = stats(s, q, q.st + (long) i * freq, q.st + (long) (i + 1) * freq);
        boolean keep = sampleFilter == null || passes(sampleFilter, b);
        for (int code : VALUE_CODES)
          if (q.has(code))
            o.f64(keep ? b.of(code == 8 ? 3 : code) : Double.NaN);
      }
    }
    if (q.has(6))
      o.f64(whole.min).f64(whole.max).f64(whole.avg()).f64(whole.count).f64(whole.stdDev()).f64(whole.last)
          .f64(whole.last - whole.first).f64(whole.sum).i16(1).i16(0).i32(0);
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b)
      sb.append(String.format("%02X", x));
    return sb.toString();
  }

  // ---------------------------------------------------------------- delete derived (21)

  private void deleteDerivedById(In in, Out body) {
    int mgId = in.i32();
    in.u8();
    in.u8();
    int metricId = in.i16();
    List<Derived> gone = store.derived("\0", mgId).stream().filter(d -> metricId <= 0 || d.measure.metricId == metricId)
        .collect(Collectors.toList());
    if (store.remove(gone) == 0)
      throw notFound("No derived group " + mgId + " metric " + metricId);
    body.u8(0);
  }

  private void deleteDerivedByName(In in, Out body) {
    clientApp(in);
    String group = in.str8();
    int n = store.remove(store.derived(group, Integer.MIN_VALUE));
    if (n == 0)
      throw notFound("No derived group " + group);
    body.i16(n);
  }

  // ---------------------------------------------------------------- tree (1, 2, 3)

  /** A tree node: subject value (2), metric group (5), metric (3) or tags (10). */
  static final class Node {
    final int type;
    final String name;
    final long gdfId;
    final String path;
    final List<List<Tag>> tags;
    final Map<String, Node> kids = new LinkedHashMap<>();
    boolean matched;

    Node(int type, String name, long gdfId, String path, List<List<Tag>> tags) {
      this.type = type;
      this.name = name;
      this.gdfId = gdfId;
      this.path = path;
      this.tags = tags;
    }

    byte[] id() {
      return Arrays.copyOf(Store.sha256(path), 8);
    }

    Node kid(int type, String name, long gdfId, List<List<Tag>> tags) {
      return kids.computeIfAbsent(type + ":" + name, k -> new Node(type, name, gdfId, path + "/" + k, tags));
    }
  }

  /** The tree of all series; metric nodes of selected series are marked matched. */
  private Node buildTree(java.util.function.Predicate<Series> selected) {
    Node root = new Node(-1, "", 0, "", null);
    for (Series s : store.all()) {
      Node n = root;
      for (Tag t : s.subject.subList(2, s.subject.size()))
        n = n.kid(2, t.value, 0, null);
      n = n.kid(5, s.measure.mg, s.measure.mgId, null).kid(3, s.measure.metric, s.measure.metricId, null);
      n.matched |= selected.test(s);
      if (!s.tags.isEmpty())
        n.kid(10, "Tags", 0, s.tags).matched |= selected.test(s);
    }
    return root;
  }

  private void tree(Header h, In in, Out body) {
    in.skip(12);
    int clen = in.u8();
    int alen = in.u8();
    in.u8();
    int expand = 0;
    int limit = 0;
    int searchLevel = 0;
    if (h.opcode == 1)
      in.skip(1);
    if (h.opcode == 2)
      expand = in.u8();
    if (h.opcode == 3) {
      searchLevel = in.u8();
      limit = in.i16();
      in.skip(6);
    }
    in.nul(clen);
    in.nul(alen);
    List<Node> top;
    if (h.opcode == 2) {
      byte[] id = in.bytes(in.remaining());
      Node found = find(buildTree(s -> false), id);
      if (found == null)
        throw notFound("No tree node " + hex(id));
      top = new ArrayList<>(found.kids.values());
    } else if (h.opcode == 3) {
      java.util.function.Predicate<Series> sel;
      if (searchLevel == 5) {
        List<Tag> subj = subject(in, h.version == 3);
        List<Tag> meas = measure(in, null);
        List<List<Tag>> tags = tags(in);
        sel = s -> s.matches(subj, meas, tags);
        top = prune(buildTree(sel), Integer.MAX_VALUE);
      } else {
        String pattern = in.cstr();
        Node root = buildTree(s -> false);
        markNames(root, pattern);
        top = prune(root, limit > 0 ? limit : Integer.MAX_VALUE);
      }
    } else {
      top = new ArrayList<>(buildTree(s -> false).kids.values());
    }
    body.i16(top.size()).u8(0).pad(5);
    for (Node n : top)
      writeNode(body, n, expand <= 0 ? Integer.MAX_VALUE : expand);
  }

  private static Node find(Node n, byte[] id) {
    if (Arrays.equals(n.id(), id))
      return n;
    for (Node k : n.kids.values()) {
      Node f = find(k, id);
      if (f != null)
        return f;
    }
    return null;
  }

  private static void markNames(Node n, String pattern) {
    for (Node k : n.kids.values()) {
      k.matched = Store.glob(pattern.contains("*") ? pattern : "*" + pattern + "*", k.name);
      markNames(k, pattern);
    }
  }

  /** Keeps only the paths to matched nodes, at most limit of them. */
  private static List<Node> prune(Node root, int limit) {
    int[] left = {limit};
    return keep(root, left).kids.values().stream().collect(Collectors.toList());
  }

  private static Node keep(Node n, int[] left) {
    Node copy = new Node(n.type, n.name, n.gdfId, n.path, n.tags);
    copy.matched = n.matched && left[0]-- > 0;
    for (Map.Entry<String, Node> k : n.kids.entrySet()) {
      Node kept = keep(k.getValue(), left);
      if (kept.matched || !kept.kids.isEmpty())
        copy.kids.put(k.getKey(), kept);
    }
    return copy;
  }

  private static void writeNode(Out o, Node n, int depth) {
    List<Node> kids = depth > 1 ? new ArrayList<>(n.kids.values()) : new ArrayList<>();
    o.u8(n.type);
    if (n.type != 10)
      o.u8(8).bytes(n.id());
    o.i64(n.gdfId).str8(n.name).u8(n.matched ? 1 : 0).i16(kids.size());
    if (n.type == 10) {
      tagBlock(o, n.tags);
      return;
    }
    for (Node k : kids)
      writeNode(o, k, depth - 1);
  }

  // ---------------------------------------------------------------- tags (40, 41)

  private void tagKeys(In in, Out body) {
    clientApp(in);
    TreeSet<String> keys = new TreeSet<>();
    store.all().forEach(s -> s.tags.forEach(seq -> seq.forEach(t -> keys.add(t.key))));
    body.i16(keys.size());
    keys.forEach(body::str8);
  }

  private void tagValues(In in, Out body) {
    clientApp(in);
    int len = in.u8();
    String key = len == 0xFF ? null : in.nul(len);
    TreeSet<String> values = new TreeSet<>();
    store.all().forEach(s -> s.tags.forEach(seq -> seq.forEach(t -> {
      if (key == null || key.equals(t.key))
        values.add(t.value);
    })));
    body.i16(values.size());
    values.forEach(body::str8);
  }

  // ---------------------------------------------------------------- SLO summary (0x2A)

  /**
   * Per SLO, the share of buckets whose value (avg, or min/max by aggregation mode) meets the
   * config's threshold, over the op spec's range (custom duration) or the last time_window days.
   * Config: {"glbMetricId": hex, "op": "<=", "threshold": n, "target": percent}.
   */
  private void slo(In in, Out body) {
    Query q = opSpec(in);
    int days = in.u8();
    int flags = in.u8();
    int code = (flags & 2) != 0 ? 1 : (flags & 4) != 0 ? 2 : 0;
    if ((flags & 8) == 0 && days > 0)
      q.st = q.et - days * 86400L;
    int count = in.i16();
    body.i16(count);
    for (int i = 0; i < count; i++) {
      int idLen = in.u8();
      String id = in.nul(idLen);
      JsonObject config = JsonParser.parseString(new String(in.bytes(in.i32()))).getAsJsonObject();
      List<long[]> corrections = new ArrayList<>();
      for (int c = in.i16(); c > 0; c--) {
        long st = (long) in.f64();
        corrections.add(new long[] {st, st + in.i32()});
      }
      Series s = store.byId(hexBytes(config.get("glbMetricId").getAsString()));
      if (s == null)
        throw notFound("SLO " + id + ": no series " + config.get("glbMetricId").getAsString());
      double[] f = {1 << code, operator(config.get("op").getAsString()), config.get("threshold").getAsDouble(), 0};
      double target = config.get("target").getAsDouble();
      int freq = q.viewBy > 0 ? q.viewBy : s.nativeFreq;
      int good = 0;
      int total = 0;
      for (long t = q.st; t < q.et; t += freq) {
        long b = t;
        Stats st = stats(s, q, t, t + freq);
        if (st.count == 0 || corrections.stream().anyMatch(c -> b < c[1] && b + freq > c[0]))
          continue;
        total++;
        good += passes(f, st) ? 1 : 0;
      }
      double compliance = total == 0 ? 100 : 100.0 * good / total;
      double allowed = (100 - target) / 100 * total;
      double budget = allowed <= 0 ? (good == total ? 100 : 0) : 100 * (allowed - (total - good)) / allowed;
      body.str8(id).f64(compliance).f64(target).f64(budget).i32(good).i32(total);
    }
  }

  static int operator(String op) {
    switch (op) {
      case "=": case "==": return 1;
      case ">": return 2;
      case ">=": return 3;
      case "<": return 4;
      case "<=": return 5;
      default: return 0;
    }
  }

  static byte[] hexBytes(String hex) {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  // ---------------------------------------------------------------- metadata, group, graph

  private void metaData(Header h, In in, Out body) {
    clientApp(in);
    List<Series> found;
    if (h.opcode == 8) {
      String pattern = in.str8();
      found = store.all().stream().filter(s -> Store.glob(pattern, s.measure.metric)
          || Store.glob(pattern, s.measure.mg + ">" + s.measure.metric)).collect(Collectors.toList());
    } else {
      found = byIds(in);
      if (h.opcode == 7) {
        List<String> subjects = found.stream().map(s -> Store.join(s.subject, false)).collect(Collectors.toList());
        found = store.all().stream().filter(s -> subjects.contains(Store.join(s.subject, false))).collect(Collectors.toList());
      }
    }
    metricRecords(body, found);
  }

  private void group(Header h, In in, Out body) {
    clientApp(in);
    Map<String, Measure> measures = new LinkedHashMap<>();
    for (Series s : under(subject(in, h.version == 3), 0))
      measures.putIfAbsent(s.measure.mgType + ">" + s.measure.mg + ">" + s.measure.metric, s.measure);
    body.i16(measures.size());
    measures.values().forEach(m -> measureTuple(body, m));
  }

  private void graph(In in, Out body) {
    int mgId = in.i32();
    clientApp(in);
    metricRecords(body, under(subject(in, subject2Bytes), mgId));
  }

  private void groupMetaData(In in, Out body) {
    int mgId = in.i32();
    clientApp(in);
    List<Series> members = under(List.of(), mgId).stream().filter(s -> s.measure.mgId == mgId).collect(Collectors.toList());
    if (members.isEmpty())
      throw notFound("No metric group " + mgId);
    Map<String, Measure> metrics = new LinkedHashMap<>();
    members.forEach(s -> metrics.putIfAbsent(s.measure.metric, s.measure));
    body.i16(metrics.size());
    metrics.values().forEach(m -> measureTuple(body, m));
    body.i32(members.size());
  }

  // ---------------------------------------------------------------- hierarchy (9, 0x14, 0x18, 0x12)

  private void hierarchical(Header h, In in, Out body) {
    int levels = in.u8();
    in.skip(1);
    int mgId = in.i32();
    clientApp(in);
    List<Tag> prefix = subject(in, h.version == 3);
    List<Series> found = under(prefix, mgId);
    hierarchy(body, found, Store.normalize(prefix).size(), h.opcode == 0x14 ? Integer.MAX_VALUE : levels);
  }

  private void derivedSubject(In in, Out body) {
    int mgId = in.i32();
    int metricId = in.i32();
    clientApp(in);
    Derived d = derivedMetric(mgId, metricId);
    List<Series> feeding = d.vars.values().stream().flatMap(List::stream).distinct().collect(Collectors.toList());
    hierarchy(body, feeding, 2, 2);
  }

  /** Subject levels from index from on, levels deep (0: all), as nested nodes. */
  private static void hierarchy(Out body, List<Series> series, int from, int levels) {
    int depth = levels <= 0 ? Integer.MAX_VALUE : levels;
    Node root = new Node(-1, "", 0, "", null);
    for (Series s : series) {
      Node n = root;
      for (int i = from; i < s.subject.size() && i - from < depth; i++) {
        Tag t = s.subject.get(i);
        n = n.kid(0, t.key + "\0" + Store.join(s.subject.subList(2, i + 1), false), 0, null);
      }
    }
    body.i16(root.kids.size());
    root.kids.values().forEach(n -> hierarchyNode(body, n));
  }

  private static void hierarchyNode(Out o, Node n) {
    String[] keyAndVector = n.name.split("\0", 2);
    o.str8(keyAndVector[0]).str16(keyAndVector[1]).i16(n.kids.size());
    n.kids.values().forEach(k -> hierarchyNode(o, k));
  }

  private void derivedExpression(In in, Out body) {
    int mgId = in.i32();
    int metricId = in.i16();
    clientApp(in);
    Derived d = derivedMetric(mgId, metricId);
    derivedSpec(body, d);
    body.str16(d.formula).u8(d.varExps.size());
    d.varExps.forEach((name, exp) -> body.str8(name).str16(exp));
  }

  // ---------------------------------------------------------------- phases, monitor counters

  private void phases(In in, Out body) {
    long st = in.i32() & 0xFFFFFFFFL;
    long et = in.i32() & 0xFFFFFFFFL;
    in.skip(4);
    clientApp(in);
    List<Phase> list = store.phases.values().stream().filter(p -> et == 0 || p.st < et && p.et > st)
        .collect(Collectors.toList());
    body.i16(list.size());
    list.forEach(p -> body.i16(p.id).str8(p.name).i32((int) p.st).i32((int) p.et));
  }

  private void monCounter(In in, Out body) {
    clientApp(in);
    List<Series> found = byIds(in).stream().filter(s -> !s.samples().isEmpty()).collect(Collectors.toList());
    body.i16(found.size());
    for (Series s : found) {
      Map.Entry<Long, Double> last = s.samples().lastEntry();
      metricRecord(body, s);
      body.i32(last.getKey().intValue()).f64(last.getValue());
    }
  }

  // ---------------------------------------------------------------- ingestion (0x1F5) and seed

  private void ingest(Header h, In in, Out body) {
    clientApp(in);
    int samples = 0;
    List<Series> stored = new ArrayList<>();
    for (int n = in.i16(); n > 0; n--) {
      List<Tag> subj = subject(in, h.version == 3);
      int[] ids = new int[3];
      List<Tag> m = measure(in, ids);
      Series s = store.add(new Series(subj, measure(m, ids), tags(in), in.i32()));
      for (int c = in.i32(); c > 0; c--, samples++)
        s.samples.put((long) in.i32(), in.f64());
      stored.add(s);
    }
    for (int n = in.i16(); n > 0; n--) {
      int id = in.i16();
      store.phases.put(id, new Phase(id, in.str8(), in.i32() & 0xFFFFFFFFL, in.i32() & 0xFFFFFFFFL));
    }
    body.i32(samples).i16(stored.size());
    stored.forEach(s -> body.bytes(s.id));
  }

  private static Measure measure(List<Tag> members, int[] ids) {
    Measure m = new Measure();
    m.mgType = members.size() > 0 ? members.get(0).value : "";
    m.mgTypeId = ids[0];
    m.mg = members.size() > 1 ? members.get(1).value : "";
    m.mgId = ids[1];
    m.metric = members.size() > 2 ? members.get(2).value : "";
    m.metricId = ids[2];
    return m;
  }

  /**
   * Loads a seed file: the JSON of an ingestion request ({"records": [{"subject": {"tags": [...]},
   * "measure": {...}, "gTags": {"gTag": [[...]]}, "nativeFreq": 60, "timestamps": [epoch ms],
   * "values": [...]}], "phases": [{"id", "name", "st", "et"}]}). Returns the samples stored.
   */
  public int loadSeed(Path file) throws IOException {
    try (Reader r = Files.newBufferedReader(file)) {
      JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
      int samples = 0;
      for (JsonElement e : root.has("records") ? root.getAsJsonArray("records") : new com.google.gson.JsonArray()) {
        JsonObject rec = e.getAsJsonObject();
        List<Tag> subj = new ArrayList<>();
        for (JsonElement t : rec.getAsJsonObject("subject").getAsJsonArray("tags"))
          subj.add(jsonTag(t.getAsJsonObject()));
        JsonObject mo = rec.getAsJsonObject("measure");
        Measure m = new Measure();
        m.mgType = mo.get("mgType").getAsString();
        m.mgTypeId = mo.has("mgTypeId") ? mo.get("mgTypeId").getAsInt() : 0;
        m.mg = mo.get("mg").getAsString();
        m.mgId = mo.has("mgId") ? mo.get("mgId").getAsInt() : 0;
        m.metric = mo.get("metric").getAsString();
        m.metricId = mo.has("metricId") ? mo.get("metricId").getAsInt() : 0;
        List<List<Tag>> tags = new ArrayList<>();
        if (rec.has("gTags"))
          for (JsonElement seq : rec.getAsJsonObject("gTags").getAsJsonArray("gTag")) {
            List<Tag> list = new ArrayList<>();
            seq.getAsJsonArray().forEach(t -> list.add(jsonTag(t.getAsJsonObject())));
            tags.add(list);
          }
        Series s = store.add(new Series(subj, m, tags, rec.has("nativeFreq") ? rec.get("nativeFreq").getAsInt() : 60));
        for (int i = 0; i < rec.getAsJsonArray("timestamps").size(); i++, samples++)
          s.samples.put(rec.getAsJsonArray("timestamps").get(i).getAsLong() / 1000, rec.getAsJsonArray("values").get(i).getAsDouble());
      }
      if (root.has("phases"))
        for (JsonElement e : root.getAsJsonArray("phases")) {
          JsonObject p = e.getAsJsonObject();
          int id = p.get("id").getAsInt();
          store.phases.put(id, new Phase(id, p.get("name").getAsString(), p.get("st").getAsLong() / 1000, p.get("et").getAsLong() / 1000));
        }
      return samples;
    }
  }

  private static Tag jsonTag(JsonObject t) {
    return new Tag(t.get("key").getAsString(), t.get("value").getAsString(), t.has("mode") ? t.get("mode").getAsInt() : 0);
  }
}
