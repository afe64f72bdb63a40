/*
 * Collects the numeric codes, sizes, bit flags, property keys and path strings shared across the
 * time-series database client, all as static fields of a class that cannot be instantiated. The
 * values fall into groups: metric kinds, tree node ids, protocol versions, message header sizes
 * and message types, preset time ranges, interval lengths, aggregate indices, filter codes,
 * configuration keys and file locations, comparison operators, binary layout sizes, derived-metric
 * modes, test state bits, aggregation selectors and subject display modes. Nothing here does any
 * work at run time; other code reads these values.
 */
package com.dorrerio.tsdb.util;

public class TSDBConstant {
  /**
   * The private constructor keeps callers from creating instances, so the fields are read only
   * through the class name.
   */
  private TSDBConstant(){}
  
  /**
   * Byte codes 0 to 3 cover four metric kinds; the string labels below also include RUM and
   * LOADTEST, which have no byte code here.
   */
  public static final byte TSDB_METRIC = 0;
  public static final byte DB_METRIC = 1;
  public static final byte LOG_METRIC = 2;
  public static final byte CLOUD_METRIC = 3;
  
  public static final String TSDB_METRIC_STR = "TSDB";
  public static final String RUM_METRIC_STR = "RUM";
  public static final String LOADTEST_METRIC_STR = "LOADTEST";
  public static final String DB_METRIC_STR = "DATABASE";
  public static final String LOG_METRIC_STR = "LOG";
  public static final String CLOUD_METRIC_STR = "CLOUD_COST";
  
  /**
   * Node id codes run from 0 to 8, plus 10 for tags; 9 is not assigned in this class.
   */
  public final static byte NODE_ID_METRIC_GROUP_TYPE = 0;
  public final static byte NODE_ID_METRIC_GROUP_GLOBAL = 1;
  public final static byte NODE_ID_SUBJECT_VALUE = 2;
  public final static byte NODE_ID_METRIC = 3;
  
  public final static byte NODE_ID_SUBJECT_TYPE = 4;
  public final static byte NODE_ID_METRIC_GROUP_VALUE = 5;
  public final static byte NODE_ID_SUBJECT = 6;
  public final static byte NODE_ID_METRIC_SUPER_GROUP = 7;
  public final static byte NODE_ID_ATTRIBUTE_GROUP = 8;
  
  public final static byte NODE_ID_TAGS = 10;
  
  /**
   * Protocol versions are plain increasing bytes from 1 to 5, so a version can be checked with a
   * numeric comparison.
   */
  public final static byte VERSION = 1;
  public final static byte VERSION_2 = 2;
  public final static byte VERSION_3 = 3;
  public final static byte VERSION_4 = 4;
  public final static byte VERSION_5 = 5;
  
  public final static byte GRAPH_VERSION = 0x02;
  public final static byte MEASURE_LEVEL_COUNT = 3;

  public static final double TSDB_NAN_VAL = -1.23456789E8;
  
  public static final int MSG_HEADER_SIZE =   32; 
  public static final byte MSG_SIZE_IN_MSG_HEADER = 4;
  public static final int MSG_HEADER_RESERVE = 10;
  public static final int MSG_HEADER_INIT_SIZE = 0;
  public final static short BUFFER_START_INDEX = 0;
  public final static int BUFFER_SIZE = 64000;
  
  public static final int DEFAULT_AGG = -1;
  public static final int DATA_STD_DEVIATOIN = 4;// Index of standard
  // deviaion in agg
  public static final int DATA_LAST_SAMPLE = 5;// index of last sample in the
  // inverval
  public final static int TIMEOUT = 5000;
  
  //Messages type are defined here.
  // -----------------------
  public final static short MSGTYPE_TREE_INIT = 0x01;
  public final static short MSGTYPE_TREE_EXPAND = 0x02;
  public final static short MSGTYPE_TREE_SEARCH = 0x03;
  public final static short MSGTYPE_GROUP = 0x04;
  public final static short MSGTYPE_GRAPH = 0x05;
  public final static short MSGTYPE_HIERARCHICAL = 0x09;
  public final static short MSGTYPE_HIERARCHICAL_METADATA = 0x18;
  public final static short MSGTYPE_ID = 0x0A;
  public final static short MSGTYPE_NAME = 0x0B;
  /**
   * The declaration order is not numeric order, so check the whole list for collisions before
   * adding a new code.
   */
  public final static short MSGTYPE_METDATA_OPENMERGED=0x06;
  public final static short MSGTYPE_GROUP_METDATA=0x15;
  public final static short MSGTYPE_METDATA_OPENRELATED=0x07;
  public final static short MSGTYPE_METDATA_PATTERNMATCH=0x08;
  
  public final static short MSGTYPE_CORRELATED_ID = 0x0C;
  public final static short MSGTYPE_CORRELATED_NAME = 0x0D;
  public final static short MSGTYPE_CATEGORY_ID = 0x0E;
  public final static short MSGTYPE_CATEGORY_NAME = 0x0F;
  
  public final static short MSGTYPE_DERIVED = 0x13;
  public final static short MSGTYPE_DERIVED_SUB = 0x12;
  public final static short MSGTYPE_FULL_HIERARCHICAL = 0x14;
  
  public final static short MSGTYPE_DERIVED_GROUP = 0x10; // derived metrics group search
  public final static short MSGTYPE_DERIVED_GRAPH= 0x11; // derived metrics graph search 

  
  public final static short MSGTYPE_TAG_KEYS = 0x28;
  public final static short MSGTYPE_TAG_VALUES = 0x29;
  public final static short MSGTYPE_SLO_SUMMARY = 0x2A;
  public final static short MSGTYPE_MON_COUNTER = 0x2B;
  public final static short MSGTYPE_DERIVED_VIEW_EXP = 0x2C;
  
  //below messge type are used in data insertion
  public final static short MSGTYPE_PHASE_LIST = 0x12D;
  public final static short TSDB_INGESTION = 0x1F5;
  // ------------------------------------------------------

  public final static byte CUSTOM_TIME = 0;
  public static final byte LAST_10_MINUTES = 1;
  public static final byte LAST_30_MINUTES = 2;
  public static final byte LAST_1_HOUR = 3;
  public static final byte LAST_2_HOURS = 4;
  public static final byte LAST_4_HOURS = 5;
  public static final byte LAST_6_HOURS = 6;
  public static final byte LAST_8_HOURS = 7;
  public static final byte LAST_12_HOURS = 8;
  public static final byte LAST_24_HOURS = 9;
  public static final byte TODAY = 10;
  public static final byte YESTERDAY = 11;
  public static final byte LAST_7_DAYS = 12;
  public static final byte LAST_30_DAYS = 13;
  public static final byte LAST_90_DAYS = 14;
  public static final byte THIS_WEEK = 15;
  public static final byte LAST_WEEK = 16;
  public static final byte LAST_2_WEEKS = 17;
  public static final byte LAST_3_WEEKS = 18;
  public static final byte LAST_4_WEEKS = 19;
  public static final byte THIS_MONTH = 20;
  public static final byte LAST_MONTH = 21;
  public static final byte LAST_2_MONTHS = 22;
  public static final byte LAST_3_MONTHS = 23;
  public static final byte LAST_6_MONTHS = 24;
  public static final byte THIS_YEAR = 25;
  public static final byte LAST_YEAR = 26;
  public static final byte CYBER_MONDAY = 29;
  public static final byte CHRISTMAS_DAY = 28;
  public static final byte NEW_YEARS_DAY = 31;
  public static final byte THANKS_GIVING = 35;
  public static final byte BLACK_FRIDAY = 27;
  public static final byte GOOD_FRIDAY = 30;
  public static final byte PRESIDENTS_DAY = 32;
  public static final byte THANKS_GIVING_DAY = 33;
  public static final byte VALENTINES_DAY = 34;  
  /**
   * WHOLE_SCENARIO and PHASE_WISE use the values 28 and 29, which CHRISTMAS_DAY and CYBER_MONDAY
   * also use, so a bare byte cannot tell them apart without knowing where it was read.
   */
  public static final byte WHOLE_SCENARIO = 28;
  public static final byte PHASE_WISE = 29;
  
  /**
   * Interval lengths are in seconds: MIN_1 is 60, MIN_15 is 900, HOUR_1 is 3600 and HOUR_2 is
   * 7200.
   */
  public final static int MIN_1 = 1 * 60;
  public final static int MIN_2 = 2 * 60;
  public final static int MIN_4 = 4 * 60;
  public final static int MIN_5 = 5 * 60;
  public final static int MIN_10 = 10 * 60;
  public final static int MIN_15 = 15 * 60;
  public final static int MIN_30 = 30 * 60;
  public final static int HOUR_1 = 60 * 60;
  public final static int HOUR_2 = 60 * 60 * 2;


  /**
   * Indices 0 to 5 select aggregate slots; 6, 7 and 8 are byte-typed codes for summary, percentile
   * and slab count, declared in reverse order.
   */
  public final static int DATA_AVG = 0;
  public final static int DATA_MIN = 1;
  public final static int DATA_MAX = 2;
  public final static int DATA_COUNT = 3;
  public final static int DATA_SUM_COUNT = 4;
  public final static int DATA_SUM_SQUARE = 5;
  public final static byte DATA_SLAB_COUNT = 8;
  public final static byte DATA_PERCENTILE = 7;
  public final static byte DATA_SUMMARY = 6;
  
  public final static byte DATA_METRIC_FILTER = 11;
  public final static byte DATA_SAMPLE_FILTER = 12;
  public final static byte PARTIAL_FILTER = 13;
  public final static byte BUCKET_CONFIG_FILTER = 15;
  
  /**
   * These strings are configuration keys, not values; all of them except
   * TSDB_SUBJECT_FIELD_2_BYTES share the "tsdb." prefix, so look each key up exactly as written.
   */
  public final static String TSDB_SERVER_HOST = "tsdb.server.host";
  public final static String TSDB_SERVER_PORT = "tsdb.server.port";
  public final static String TSDB_SERVER_MAXCON = "tsdb.server.maxcon";
  public final static String TSDB_EXECUTOR_MAXTHREADS = "tsdb.executor.maxthreads";
  public final static String TSDB_SERVER_TIMEOUT_IN_MS = "tsdb.server.timeoutinms";
  public final static String TSDB_SERVER_CON_MAX_RETRY = "tsdb.server.con.maxconn.retry";
  public final static String TSDB_SUBJECT_FIELD_2_BYTES = "SUBJECT_FIELD_2_BYTES";
  public final static String TSDB_SERVER_REQUEST_DUMP_ON_ERROR = "tsdb.server.dumpReqOnError";
  public final static String TSDB_SERVER_CON_SLEEP_MS = "tsdb.server.con.sleep_ms";
  public final static String TSDB_SERVER_BUFFER_SIZE = "tsdb.server.buffersize";
  
  /**
   * The directory constants end with "/" so a file name can be appended directly, while
   * SERVER_DERIVED_METRIC_PATH has no trailing slash.
   */
  public final static String SERVER_PROPERIES_PATH = "webapps/sys/";
  public final static String TSDB_PORT_FILE_PATH = "logs/";
  public final static String TSDB_PORT_FILE_NAME = "TSDBQueryPort";
  public final static String TSDB_PORT_DIR_NAME = ".ports";
  public final static String PROPERIES_FILE = "application";
  public final static String SERVER_DERIVED_METRIC_PATH = "tsdb/derived_metrics";

  public final static String TSDB_QUERY_HEAD_PATH = "QueryHead/";
  public final static String TSDB_QUERY_HEAD_PORT_FILE_NAME = ".port";
  public final static String BUFFER_SIZE_DIVIDER = "bufferSizeDivider";
  /**
   * Unlike its neighbours this field is not final, so any code can change the default at run time
   * and every later reader will see the new value.
   */
  public static int BUFFER_SIZE_DIVIDER_DEFAULT_VALUE = 150;
  
  public static final String DEFAULT_GLB_MT_ID = "000000000000000000000000000000000000000000000000"; 

  //OPERATIONS
  public final static byte EQUAL = 1;
  public final static byte GREATER_THAN = 2;
  public final static byte GREATER_THAN_EQUAL_TO = 3;
  public final static byte LESS_THAN = 4;
  public final static byte LESS_THAN_EQUAL_TO = 5;
  public final static byte IN_BETWEEN = 6;
  public final static byte TOP = 7;
  public final static byte BOTTOM = 8;
  public final static byte DEFAULT_OP = -1;


  public final static byte METRICFILTER_SIZE = 24;
  public final static byte GLOBALMETRICID_SIZE = 24;
  /**
   * These sizes are compile-time byte constants: 24+24+8 gives 56 bytes, adding another 24 gives
   * 80, and the sample filter size is 24+24, or 48. Any change that pushes a sum past 127 will not
   * compile as a byte.
   */
  public final static byte DATA_OFFSET_WITHOUT_FILTERS = METRICFILTER_SIZE +  GLOBALMETRICID_SIZE + 8;
  public final static byte DATA_OFFSET_WITH_METRICFILTER = METRICFILTER_SIZE +  GLOBALMETRICID_SIZE + 8 + METRICFILTER_SIZE;
  public final static byte DATA_SAMPLE_METRICFILTER_SIZE = METRICFILTER_SIZE +  GLOBALMETRICID_SIZE;
  public final static short DATA_BUCKET_CONFIG_NUM_SIZE = 8;
  
  //derived
  public final static int DERIVED_ADD_ONLY = 0x01;
  public final static int DERIVED_DATA = 0x02;
  public final static int DERIVED_ADD_WITH_DATA = 0x03;
  public final static int DERIVED_MEMBERS_DATA = 0x04;
  public final static int DERIVED_DATA_WITH_MEMBERS = 0x06;
  
  public static final String  DERIVED_RELOAD_ERROR = "Subject/Measure does not exist" ;
   public final static String NULL_CHAR  = "\0" ;
  /**
   * The long literal 1000l makes the product 300000 milliseconds a long.
   */
  public final static long SLEEP_5_MIN = 5 * 60 * 1000l;
  /**
   * 0xA is 10.
   */
  public final static short MAX_RELOAD_COUNT = 0xA;
  
  /**
   * This value, 0x15, is the same as MSGTYPE_GROUP_METDATA, so which one applies depends on the
   * context where the code is read.
   */
  public final static short MSGTYPE_DERIVED_DELETE = 0x15;
  
  /**
   * Maps a 4-bit value to its uppercase hex digit by index; for example, nibble 10 gives 'A' and
   * 15 gives 'F'. The array itself can be modified, so writing to it changes the digits for every
   * user.
   */
  public final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
  
  /**
   * Each test state is a distinct single bit (0x01, 0x02, 0x04, 0x10), so states can be combined
   * with OR and tested with AND.
   */
  public static final int TEST_STATE_COMPLETED = 0x0010; // test completed
  public static final int TEST_STATE_PAUSED = 0x0001;
  public static final int TEST_STATUS_PASS = 0x0002;
  public static final int TEST_STATUS_FAIL = 0x0004;
  
  /**
   * The selectors are separate bits from 0x0100 up to 0x1000, so several can be ORed into one
   * short; NOT_MERGED_DATA (0x20) sits below them and does not overlap.
   */
  public static final short AGGR_VAL_AUTO = 0x0100;//to get min, max,avg based on aggregation (that can run be run time or default i.e. auto)
  public static final short AGGR_VAL_MIN  = 0x0200;
  public static final short AGGR_VAL_MAX  = 0x0400;
  public static final short AGGR_VAL_AVG  = 0x0800;
  public static final short AGGR_VAL_SUM  = 0x1000;

  public static final short NOT_MERGED_DATA = 0x20;  
  
  /**
   * Aggregation function codes are consecutive values from 0 (auto) to 4, to be compared for
   * equality rather than combined as bits.
   */
  public static final byte AGGR_FUN_AUTO = 0x00;
  public static final byte AGGR_FUN_AVG = 0x01;
  public static final byte AGGR_FUN_MIN = 0x02;
  public static final byte AGGR_FUN_MAX = 0x03;
  public static final byte AGGR_FUN_SUM = 0x04;
  
  public static final byte TREE_SEARCH_LEVEL = 5;

  //mode type 
  public static final short SUBJECT_MODE_TYPE_NONE = 0;
  public static final short SUBJECT_MODE_TYPE_SAME = 1;
  public static final short SUBJECT_MODE_TYPE_ALL = 2;
  public static final short SUBJECT_MODE_TYPE_MATCHED_WITH_ALL = 3;
  public static final short SUBJECT_MODE_TYPE_PATTERN = 4;
  public static final short SUBJECT_MODE_TYPE_ONLY_SHOW_TOGETHER = 127;
  public static final short SUBJECT_MODE_TYPE_SHOW_TOGETHER = 128;
  public static final short SUBJECT_MODE_TYPE_SAME_SHOW_TOGETHER = 129;
  public static final short SUBJECT_MODE_TYPE_ALL_SHOW_TOGETHER = 130;
  public static final short SUBJECT_MODE_TYPE_PATTERN_SHOW_TOGETHER = 132;
}
