/*
 * Stand-in for the time-series database server of the tsdb client (com.dorrerio.tsdb): the
 * in-memory series, derived groups and phases it answers from.
 */
package com.dorrerio.stubs.tsdb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

/** Series (samples per second of epoch time), derived groups and phases, held in memory. */
final class Store {

  /** A subject level, measure member or tag: key, value, match mode. */
  static final class Tag {
    final String key;
    final String value;
    final int mode;

    Tag(String key, String value, int mode) {
      this.key = key;
      this.value = value;
      this.mode = mode;
    }

    /** Request side: mode 2 (all) or the value "*" match any value; mode 4 a "*" pattern. */
    boolean accepts(String actual) {
      if (mode == 2 || "*".equals(value) || value == null || value.isEmpty())
        return true;
      if (mode == 4 || value.contains("*"))
        return glob(value, actual);
      return value.equals(actual);
    }
  }

  static boolean glob(String pattern, String text) {
    String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
    return text != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).matches();
  }

  /** Group type, group and metric with their ids. */
  static final class Measure {
    String mgType = "";
    int mgTypeId;
    String mg = "";
    int mgId;
    String metric = "";
    int metricId;
  }

  /** One time series; a derived one computes its samples from its variables. */
  static class Series {
    final List<Tag> subject;
    final Measure measure;
    final List<List<Tag>> tags;
    final int nativeFreq;
    final byte[] id;
    final NavigableMap<Long, Double> samples = new ConcurrentSkipListMap<>();

    Series(List<Tag> subject, Measure measure, List<List<Tag>> tags, int nativeFreq) {
      this.subject = normalize(subject);
      this.measure = measure;
      this.tags = tags == null ? new ArrayList<>() : tags;
      this.nativeFreq = nativeFreq > 0 ? nativeFreq : 60;
      this.id = Arrays.copyOf(sha256(key()), 24);
    }

    String key() {
      return join(subject, true) + "|" + join(subject, false) + "|" + measure.mgType + ">" + measure.mg + ">"
          + measure.metric + "|" + tags.stream().map(s -> join(s, true) + "=" + join(s, false)).reduce("", String::concat);
    }

    NavigableMap<Long, Double> samples() {
      return samples;
    }

    String appName() {
      return subject.get(1).value;
    }

    /** Does a request's subject, measure and tags select this series? */
    boolean matches(List<Tag> reqSubject, List<Tag> reqMeasure, List<List<Tag>> reqTags) {
      List<Tag> subj = normalize(reqSubject);
      if (subj.size() != subject.size())
        return false;
      for (int i = 0; i < subj.size(); i++)
        if (!subj.get(i).key.equals(subject.get(i).key) || !subj.get(i).accepts(subject.get(i).value))
          return false;
      String[] names = {measure.mgType, measure.mg, measure.metric};
      for (int i = 0; reqMeasure != null && i < reqMeasure.size() && i < 3; i++)
        if (!reqMeasure.get(i).accepts(names[i]))
          return false;
      for (List<Tag> seq : reqTags == null ? new ArrayList<List<Tag>>() : reqTags)
        for (Tag want : seq)
          if (tags.stream().flatMap(List::stream).noneMatch(t -> t.key.equals(want.key) && want.accepts(t.value)))
            return false;
      return true;
    }
  }

  /** A derived metric: a formula over variables, each an aggregate of the series it selects. */
  static final class Derived extends Series {
    final String group;
    final String formula;
    final int aggType;
    final Map<String, String> varExps = new LinkedHashMap<>();
    final Map<String, List<Series>> vars = new LinkedHashMap<>();
    final Map<String, Integer> aggFns = new LinkedHashMap<>();

    Derived(String group, int mgId, String metric, int metricId, String formula, int aggType) {
      super(List.of(), derivedMeasure(group, mgId, metric, metricId), null, 60);
      this.group = group;
      this.formula = formula;
      this.aggType = aggType;
    }

    private static Measure derivedMeasure(String group, int mgId, String metric, int metricId) {
      Measure m = new Measure();
      m.mgType = "Derived";
      m.mg = group;
      m.mgId = mgId;
      m.metric = metric;
      m.metricId = metricId;
      return m;
    }

    /** The formula at every time where each variable has a sample. */
    @Override
    NavigableMap<Long, Double> samples() {
      Map<String, NavigableMap<Long, Double>> values = new LinkedHashMap<>();
      for (Map.Entry<String, List<Series>> var : vars.entrySet())
        values.put(var.getKey(), combine(var.getValue(), aggFns.get(var.getKey())));
      NavigableMap<Long, Double> out = new TreeMap<>();
      if (values.isEmpty())
        return out;
      for (Long t : values.values().iterator().next().keySet()) {
        Map<String, Double> env = new LinkedHashMap<>();
        values.forEach((name, m) -> { if (m.containsKey(t)) env.put(name, m.get(t)); });
        if (env.size() == values.size())
          out.put(t, Formula.eval(formula, env));
      }
      return out;
    }

    /** Per time: 2 min, 3 max, 4 sum, else the mean of the series' samples. */
    private static NavigableMap<Long, Double> combine(List<Series> series, int fn) {
      Map<Long, List<Double>> at = new TreeMap<>();
      for (Series s : series)
        s.samples().forEach((t, v) -> at.computeIfAbsent(t, k -> new ArrayList<>()).add(v));
      NavigableMap<Long, Double> out = new TreeMap<>();
      at.forEach((t, vs) -> out.put(t, fn == 2 ? vs.stream().mapToDouble(d -> d).min().getAsDouble()
          : fn == 3 ? vs.stream().mapToDouble(d -> d).max().getAsDouble()
          : fn == 4 ? vs.stream().mapToDouble(d -> d).sum() : vs.stream().mapToDouble(d -> d).average().getAsDouble()));
      return out;
    }
  }

  /** A named time period (epoch s). */
  static final class Phase {
    final int id;
    final String name;
    final long st;
    final long et;

    Phase(int id, String name, long st, long et) {
      this.id = id;
      this.name = name;
      this.st = st;
      this.et = et;
    }
  }

  final Map<String, Series> series = new LinkedHashMap<>();
  final Map<Integer, Phase> phases = new TreeMap<>();

  /** Adds a series, or returns the one already held under the same subject, measure and tags. */
  synchronized Series add(Series s) {
    return series.computeIfAbsent(s.key(), k -> s);
  }

  synchronized List<Series> all() {
    return new ArrayList<>(series.values());
  }

  synchronized Series byId(byte[] id) {
    return series.values().stream().filter(s -> Arrays.equals(s.id, id)).findFirst().orElse(null);
  }

  synchronized List<Derived> derived(String group, int mgId) {
    List<Derived> out = new ArrayList<>();
    for (Series s : series.values())
      if (s instanceof Derived && (((Derived) s).group.equals(group) || s.measure.mgId == mgId))
        out.add((Derived) s);
    return out;
  }

  synchronized int remove(List<? extends Series> gone) {
    int n = 0;
    for (Series s : gone)
      if (series.remove(s.key()) != null)
        n++;
    return n;
  }

  /** Levels start with customer and application; "Default" stands in for missing ones. */
  static List<Tag> normalize(List<Tag> subject) {
    List<Tag> out = new ArrayList<>(subject == null ? List.of() : subject);
    if (out.isEmpty() || !"customer".equals(out.get(0).key))
      out.add(0, new Tag("customer", "Default", 0));
    if (out.size() < 2 || !"application".equals(out.get(1).key))
      out.add(1, new Tag("application", "Default", 0));
    return out;
  }

  static String join(List<Tag> tags, boolean keys) {
    StringBuilder sb = new StringBuilder();
    for (Tag t : tags)
      sb.append(sb.length() == 0 ? "" : ">").append(keys ? t.key : t.value);
    return sb.toString();
  }

  static byte[] sha256(String s) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Statistics of the samples in one bucket, or of a whole range. */
  static final class Stats {
    int count;
    double sum;
    double sumSq;
    double min = Double.NaN;
    double max = Double.NaN;
    double first = Double.NaN;
    double last = Double.NaN;
    final List<Double> values = new ArrayList<>();

    void add(double v) {
      if (count == 0)
        first = v;
      count++;
      sum += v;
      sumSq += v * v;
      min = Double.isNaN(min) ? v : Math.min(min, v);
      max = Double.isNaN(max) ? v : Math.max(max, v);
      last = v;
      values.add(v);
    }

    double avg() { return count == 0 ? Double.NaN : sum / count; }

    double stdDev() {
      return count == 0 ? Double.NaN : Math.sqrt(Math.max(0, sumSq / count - avg() * avg()));
    }

    /** Nearest-rank 95th percentile. */
    double p95() {
      if (count == 0)
        return Double.NaN;
      List<Double> sorted = new ArrayList<>(values);
      sorted.sort(null);
      return sorted.get((int) Math.ceil(0.95 * count) - 1);
    }

    /** The value of data type code 0 avg, 1 min, 2 max, 3 count, 4 sum, 5 sum of squares, 7 p95. */
    double of(int code) {
      switch (code) {
        case 1: return min;
        case 2: return max;
        case 3: return count;
        case 4: return sum;
        case 5: return sumSq;
        case 7: return p95();
        default: return avg();
      }
    }
  }
}
