/*
 * Decodes a binary data-API reply held in a ByteBuffer into a DataResponseDTO. createResponseDTO
 * delegates to parseResponseToBufferresponse, which reads the message header, the response-time
 * header and an optional per-node error section. It then either returns early with a status or
 * reads an optional derived spec followed by the frequency blocks. Each frequency block goes
 * through parseDataFrequncySpec, which calls parseMetricData once per metric; that reads ids,
 * subject, global tags and measure, then the per-sample series through parseVariable and
 * readDataPacket. Every method advances the same buffer position, so reads must follow exact wire
 * order, and one extra or missing read shifts every later field.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.bufferresponse.dto.common.MessageHeader;
import com.dorrerio.tsdb.bufferresponse.dto.common.ResponseTimeHeader;
import com.dorrerio.tsdb.bufferresponse.dto.data.SummaryData;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.Status;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.DerivedResponseCtx;
import com.dorrerio.tsdb.dto.data.ErrorStatus;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.ResponseData;
import com.dorrerio.tsdb.dto.data.ResponseGraphData;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.data.TimeStampDetails;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class will handle response of Data API.
 */

public class DataResponseHandler {

    /**
     * parseSubject uses this only for its length: any sMeta at least this long loses that many
     * leading characters, without the content being compared.
     */
    private static final String SMETA_PART_TO_REMOVE = "customer>application>";
    /**
     * Removed from sName by length alone, like the sMeta prefix. For example,
     * "Default>Default>Default>Default" loses 16 characters, becomes "Default>Default", and then
     * matches DEFAULT_SNAME.
     */
    private static final String SNAME_PART_TO_REMOVE = "Default>Default>";
    private static final String DEFAULT_SNAME = "Default>Default";
    private final static Logger log = LogManager.getLogger(DataResponseHandler.class);
    
    /**
     * Reads one metric record at the buffer's current position and appends it to
     * responseGraphData's list. When the block frequency is -1, the record ends after the delay
     * field: the metric is still added, but without sample arrays, slab names or tr. Otherwise
     * dataFilter decides which value series follow.
     */
    private void parseMetricData(DataContextRequestDTO reqDTO, ByteBuffer bb, ResponseGraphData responseGraphData, int[] dataFilter) throws TSDBException 
    {

      // Logging only. For requests other than opType 19 it shows the first graph context; nothing
      // is read from bb here.
      if(reqDTO.getOpType() != 19)
      {
        GraphContext[] gCtx  = reqDTO.getDataCtx().getgCtx();
        // Checking the length first avoids an index error when the request has no graph contexts.
        if(gCtx.length > 0)
        {
          if (log.isDebugEnabled())
            log.debug("reqDTO sub: {} , mes: {}", gCtx[0].getSubject(),gCtx[0].getMeasure());
        }
      }

      int componentLen;  //variable holds length of component
      byte[] component;  //array to store component value

      byte[] metric;
    
      //parse data response and set metric data in object
       ResponseMetricData responseMetricData = new ResponseMetricData();

       //add component as metric key for group data
       if (reqDTO.getOpType() == 19) 
       {
          // Masking with 0xff makes the length byte unsigned, so component names can be 0 to 255
          // bytes.
          componentLen = (bb.get() & 0xff);
          component = new byte[componentLen];
          bb.get(component, 0, componentLen);
          responseMetricData.setComponentName(new String(component));
       }

       // The metric id is always exactly 24 raw bytes, stored as a hex string.
       metric =new byte[24];
       bb.get(metric, 0, 24);
       responseMetricData.setGlbMetricId(TSDBUtils.byteArrayToHexString(metric));

       if (log.isDebugEnabled())
         log.debug("MetricId: {}", responseMetricData.getGlbMetricId());

      //data Format
      responseMetricData.setDataType(bb.get() & 0xff);

      // Here bitflag is being used to encode multiple metric attribute flags in a single byte.
      // Bit 0: cumulative/derived flag.
      // Bit 1: dynamic compare enabled.
      byte derivedAndDynamicCompareFlag = bb.get();
      if ((derivedAndDynamicCompareFlag & (1)) != 0)  {
        responseMetricData.setCummulativeDerivedFlag( true);
      }
        
      if ((derivedAndDynamicCompareFlag & (1 << 1)) != 0)  {
        responseMetricData.setDynamicComparisionEnabled( true);
      }

      // Native Frequency
      responseMetricData.setNativeFreq(bb.getInt());
      // SubjectContext
      SubjectContext subCtx = parseSubject(bb, responseMetricData,reqDTO.getOpType());
      responseMetricData.setSubject(subCtx);
      // Global Tags
      GTagsContext gTagsCtx = TSDBUtils.parseGTags(bb);
      responseMetricData.setgTags(gTagsCtx);
      //measure details
      MeasureCtx measureCtx = parseMeasure(bb, responseMetricData);
      responseMetricData.setMeasure(measureCtx);

      // A one-byte graph-context index is followed by a two-byte delay. Both must be read before
      // the early return so the next metric starts at the right offset.
      responseMetricData.setGctxIndex(bb.get());

      responseMetricData.setDelay(bb.getShort());
      // A block with frequency -1 carries no value data. Returning here keeps the buffer aligned
      // on the next metric.
      if(responseGraphData.getTsDetail().getFrequency() == -1)
      {
        responseGraphData.getData().add(responseMetricData);
        return;
      }
      
      // The check uses the request's own filter list. The only caller shown passes that same array
      // as dataFilter, so slab names and slab counts stay consistent.
      if(Arrays.stream(reqDTO.getDataFilter()).anyMatch(v -> v == 8))
        parseSlabName(reqDTO, bb, responseMetricData);
      
      //parse all filter data
      parseVariable(bb,responseMetricData,dataFilter,responseGraphData);
      // The time range is copied from the request, not read from the buffer.
      responseMetricData.setTr(reqDTO.getTr());
              
      //add metric data object to the response list.
      responseGraphData.getData().add(responseMetricData);
    
    }

    /**
     * Reads a signed count byte, then a start and an end double for each slab. Each double passes
     * through the sentinel replacement, is rounded, and is joined with "-". A count byte above 127
     * reads as negative, so no names are set and no doubles are consumed.
     */
    private void parseSlabName(DataContextRequestDTO reqDTO, ByteBuffer bb, ResponseMetricData responseMetricData)
    {
      int l ;
      byte numSlabsOrSamples = bb.get();
      if (log.isDebugEnabled())
        log.debug("SlabCount Parsing numSlabsOrSamples:{}, DataFilterArray Length: {}, DataFiler Value: {}", numSlabsOrSamples, reqDTO.getDataFilter().length, reqDTO.getDataFilter()[0]);
      if(numSlabsOrSamples > 0)
      {
        String[] slabNameArray = new String[numSlabsOrSamples];
        for (l = 0; l < numSlabsOrSamples; l++)
        { 
          double startNumber = getDoubleValueFromByteBuffer(bb);
          double endNUmber =  getDoubleValueFromByteBuffer(bb);

          // Narrow slab: 1.23456 and 1.2351 differ by 0.00054, so four decimals give
          // "1.2346-1.2351". Wide slab: 10.12345 and 20.5 give "10.123-20.5". Concatenation uses
          // Double.toString, so 5 prints as "5.0".
          double slabDiff = endNUmber - startNumber;
          // narrow slabs keep one more decimal place
          if(slabDiff <= 0.001)
          {
            startNumber = Double.parseDouble(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(startNumber));
            endNUmber = Double.parseDouble(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(endNUmber));
          }else
          {
            startNumber = Double.parseDouble(new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(startNumber));
            endNUmber = Double.parseDouble(new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(endNUmber));
          }
                
          slabNameArray[l] = startNumber+"-"+endNUmber;
        }
        responseMetricData.setSlabName(slabNameArray);
      }
    }

    /**
     * Reads a signed member count, then for each member a length-prefixed key, a length-prefixed
     * value and a 4-byte id. mgType and metric match case-insensitively, while MGroup must match
     * exactly. Unmatched members are consumed and dropped, and a repeated key overwrites the
     * earlier value. A count above 127 is negative, so the loop does not run.
     */
    private MeasureCtx parseMeasure(ByteBuffer bb, ResponseMetricData metricDataSpect) throws TSDBException{
      int j;

      byte measureMemberCount; //measuremember count
      int tagLen; //variable holds tag length
      byte[] tag; //array to store tag value
      int valLen; //variable holds tag value length
      byte[] val; //array to store tag value
      //define measure object to store mType , mg , metric
      String key;
      MeasureCtx measureCtx = new MeasureCtx();
      //metric group type key (come from response)
      String mgtString ="mgType";
      //metric group key (come from response)
      String mgString ="MGroup";
      //metric key (come from response)
      String metricString ="metric";

      key = null ;
      String measureValue  = null;
      measureMemberCount = bb.get();
      //iterate till measuredMemberCount
      for (j = 0; j < measureMemberCount; j++)
      {
        tagLen =bb.get() & 0xff;
        if (log.isTraceEnabled())
          log.trace("tagLen: {}", tagLen);
        if(tagLen < 0){
          throw new TSDBException(500, 113, "TSDB response parse error", "metric tag Length Cannot be less than zero for metricID " + metricDataSpect.getGlbMetricId());
        }
        tag =new byte[tagLen];//allocate tag length byte array
        bb.get(tag, 0, tagLen);
        // new String(byte[]) decodes with the platform default charset.
        key = new String(tag);
        if (log.isDebugEnabled())
          log.debug("key: {}", key);

        valLen =  bb.get() & 0xff;
        if (log.isTraceEnabled())
          log.trace("valLen: {}", valLen);
        if(valLen < 0){
          throw new TSDBException(500, 113, "TSDB response parse error", "metric tag value length Cannot be less than zero for metricID " + metricDataSpect.getGlbMetricId());
        }
        val = new byte[valLen];//allocate value length byte array
        bb.get(val, 0, valLen);
        measureValue= new String(val);
        if (log.isDebugEnabled())
          log.debug("measureValue: {}", measureValue);
        // The id is read for every member, matched or not, because it is part of each member's
        // bytes on the wire.
        int id = bb.getInt();

        //set metricGroup type key value into measure object
        if(mgtString.equalsIgnoreCase(key)){
          measureCtx.setMgType(measureValue);
          measureCtx.setMgTypeId(id);
          if (log.isDebugEnabled())
            log.debug("{}, {} , {} ",mgtString, key, measureValue);
        }
        
        //set metricGroup key value into measure object
        if(mgString.equals(key))
        {
          measureCtx.setMg(measureValue);
          measureCtx.setMgId(id);
          if (log.isDebugEnabled())
            log.debug("{}, {} , {} ",mgString, key, measureValue);
        }

        //set metric key value into measure object
        if(metricString.equalsIgnoreCase(key))
        {
          measureCtx.setMetric(measureValue);
          measureCtx.setMetricId(id);
          if (log.isDebugEnabled())
            log.debug("{}, {} , {} ",metricString, key, measureValue);
        } 
      }
      return measureCtx;
    }


    /**
     * Reads the app name with a one-byte length, then sMeta and sName with unsigned two-byte
     * lengths (0 to 65535). The three strings go into a single SubjectTags entry whose first two
     * arguments are null and whose fixed value is 1.
     */
    private SubjectContext parseSubject(ByteBuffer bb, ResponseMetricData metricDataSpect, short opType) throws TSDBException 
    {
      int appNameLen; //variable holds length of app name
      byte[] appName; //array to store app name value

      int sMetaLen; //variable holds smeta type length
      byte[] sMeta; //array to store smeta type value

      int sNameLen; //variable holds sname type length
      byte[] sName; //array to store sName type value
      SubjectContext subCtx = new SubjectContext(); //object having subject details
      String sNameVal = null;
      String appNameVal = null;
      String sMetaVal = null;

      appNameLen = bb.get() & 0xff;
      if (log.isTraceEnabled())
        log.trace("appNameLen: {}", appNameLen);
      if(appNameLen < 0){
        throw new TSDBException(500, 113, "TSDB response parse error", "appName length Cannot be less than zero for metricID " + metricDataSpect.getGlbMetricId());
      }
      appName = new byte[appNameLen];
      bb.get(appName, 0, appNameLen);
      appNameVal = new String(appName);
      if (log.isDebugEnabled())
        log.debug("appNameVal: {}", appNameVal);
      
      sMetaLen = 0;
      sMetaLen = bb.getShort() & 0xFFFF;
      if (log.isTraceEnabled())
        log.trace("sMetaLen: {}", sMetaLen);
      if(sMetaLen < 0){
        throw new TSDBException(500, 113, "TSDB response parse error", "sMeta length Cannot be less than zero for metricID " + metricDataSpect.getGlbMetricId());
      }
      sMeta = new byte[sMetaLen];
      bb.get(sMeta, 0, sMetaLen);
      sMetaVal = new String(sMeta);
      if (log.isDebugEnabled())
        log.debug("sMetaVal: {}", sMetaVal);

      // Stripping depends only on length, so an sMeta exactly as long as the prefix becomes the
      // empty string.
      if(sMetaVal.length() >= SMETA_PART_TO_REMOVE.length())
        sMetaVal = sMetaVal.substring(SMETA_PART_TO_REMOVE.length());

      sNameLen = 0;
      sNameLen = bb.getShort() & 0xFFFF;
      if (log.isTraceEnabled())
        log.trace("sNameLen: {}", sNameLen);
      if(sNameLen < 0){
        throw new TSDBException(500, 113, "TSDB response parse error", "sName length Cannot be less than zero for metricID " + metricDataSpect.getGlbMetricId());
      }
      sName = new byte[sNameLen];
      bb.get(sName, 0, sNameLen);
      sNameVal = new String(sName);
      if (log.isDebugEnabled())
        log.debug("sNameVal: {}", sNameVal);

      if(sNameVal.length() >= SNAME_PART_TO_REMOVE.length())
        sNameVal = sNameVal.substring(SNAME_PART_TO_REMOVE.length());
      // After the prefix is stripped, a trimmed remainder equal to DEFAULT_SNAME is replaced by
      // "NA".
      if(sNameVal !=null && sNameVal.trim().equals(DEFAULT_SNAME))
          sNameVal = "NA";
          
      if (log.isDebugEnabled())
        log.debug("sName: {}, sMeta: {}", sNameVal, sMetaVal);
      // The argument order is sMeta, sName, app name, after the null placeholders and the fixed 1.
      subCtx.getTags().add(new SubjectTags(null , null, (short) 1 , sMetaVal, sNameVal, appNameVal));    
      return subCtx;
    }

  /**
   * Reads freqCount frequency blocks. Each block header is a 4-byte start, 4-byte frequency,
   * 2-byte metric count, 2-byte sample count, and one flag byte whose bit 0 marks partial data,
   * followed by 3 padding bytes. mtCount metric records follow the header. A freqCount above 127
   * is negative, which leaves an empty list. Any failure, including a TSDBException from inside,
   * is rewrapped as 500/113, and then setMFrequency is never reached.
   */
  public void parseDataFrequncySpec(DataContextRequestDTO reqDTO, int[] dataFilter, ByteBuffer bb, ResponseData responseData, byte freqCount) throws TSDBException
  {

    try{

      //list to store the metric data object (parsed from data response)
      List<ResponseGraphData> mFrequncyList = new ArrayList<>();

      for (int i = 0; i < freqCount; i++) 
      {  
        ResponseGraphData responseGraphData = new ResponseGraphData();
        TimeStampDetails timeStampDetails = new TimeStampDetails();
      
        // The int is widened to long before the multiplication by 1000, so 3,000,000 becomes
        // 3,000,000,000 without overflowing an int.
        long stInMs = bb.getInt();
        int freq = bb.getInt(); //frequency
        short mtCount = bb.getShort(); //metric count
        short sampleCount = bb.getShort(); //number of samples

        boolean partialFlag = false;
        //Get frequency flags
        if ((1 & bb.get()) == 1)
          partialFlag = true;
        // Skips the three bytes after the flag byte so the first metric record starts where
        // expected.
        bb.position(bb.position()+3);
        timeStampDetails.setSt(stInMs * 1000);
        timeStampDetails.setCount(sampleCount);
        timeStampDetails.setFrequency(freq);
        timeStampDetails.setMtCount(TSDBUtils.convertShortToInt(mtCount));
        timeStampDetails.setPartial(partialFlag);
        responseGraphData.setTsDetail(timeStampDetails);  

        // The block is listed before its metrics are parsed. On a parse failure, the list is
        // dropped because responseData never receives it.
        mFrequncyList.add(responseGraphData);
        List<ResponseMetricData> responseMetricDataList = new ArrayList<>();
        responseGraphData.setData(responseMetricDataList);
        //iterate metric count
        for (int j = 0; j < responseGraphData.getTsDetail().getMtCount(); j++)
          parseMetricData(reqDTO, bb, responseGraphData,dataFilter );
      }
      responseData.setMFrequency(mFrequncyList);
    }catch(Exception e)
    {
      throw new TSDBException(500, 113, "TSDB response parse error", "Exception while parsing data response " + e.getMessage(), e) ;
    }
  }
 
  /**
   * Allocates one array, sized to the sample count, for each filter code present: 0 avg, 1 min, 2
   * max, 3 count, 4 sumCount, 5 sumSquare, 7 percentile, 8 slabCount. Absent codes leave null.
   * Example: dataFilter {0,2,6} with 3 samples reads 3 × 2 doubles (48 bytes) and then one
   * summary.
   */
  public void parseVariable(ByteBuffer bb, ResponseMetricData metricDataSpect, int[] dataFilter, ResponseGraphData responseGraphData) throws TSDBException 
  {
    double avg [] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  0);
    double min [] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  1);
    double max [] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  2);
    double count [] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  3);
    double sumCount [] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  4);
    double sumSqure [] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  5);
    double percentile[] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  7);
    double slabCount[] = initializeArray(dataFilter, responseGraphData.getTsDetail(),  8);

    metricDataSpect.setAvg(avg);
    metricDataSpect.setMin(min);
    metricDataSpect.setMax(max);
    metricDataSpect.setCount(count);
    metricDataSpect.setSumCount(sumCount);
    metricDataSpect.setSumSquare(sumSqure);
    metricDataSpect.setPercentile(percentile);
    metricDataSpect.setSlabCount(slabCount);

    // Values are interleaved sample by sample: all requested series for sample 0 come first, then
    // all for sample 1, and so on.
    for (int i = 0; i < responseGraphData.getTsDetail().getCount(); i++)
      readDataPacket(i,bb, dataFilter, metricDataSpect);
     
    // summary filter
    for (int i = 0; i < dataFilter.length; i++) {
      if (6 == dataFilter[i])
        metricDataSpect.setSummary(parseSummary(bb));
    }
  }

  /**
   * Reads one 8-byte double per dataFilter entry for sample i. Code 6 and unknown codes read
   * nothing here. A repeated code reads twice, and the second value wins. The arrays were
   * allocated by parseVariable for exactly the codes present.
   */
  private void readDataPacket(int i,ByteBuffer bb, int[] dataFilter, ResponseMetricData metricDataSpect)
  {
    for (int j = 0; j < dataFilter.length; j++) 
    {
      switch (dataFilter[j]) 
      {
        case 0:
          metricDataSpect.getAvg()[i] = getDoubleValueFromByteBuffer(bb);
          break;
        case 1:
          metricDataSpect.getMin()[i] = getDoubleValueFromByteBuffer(bb);
          break;
        case 2:
          metricDataSpect.getMax()[i] = getDoubleValueFromByteBuffer(bb);
          break;
        case 3:
          metricDataSpect.getCount()[i] =  getDoubleValueFromByteBuffer(bb);
          break;
        case 4:
          metricDataSpect.getSumCount()[i] =  getDoubleValueFromByteBuffer(bb);
          break;
        case 5:
          metricDataSpect.getSumSquare()[i] = getDoubleValueFromByteBuffer(bb);
          break;
        case 7:
          metricDataSpect.getPercentile()[i] = getDoubleValueFromByteBuffer(bb);
          // Real percentiles are rounded to three decimals (12.34567 becomes 12.346). The sentinel
          // is left unchanged.
          if(metricDataSpect.getPercentile()[i] != -1.23456789E08)
            metricDataSpect.getPercentile()[i] = Double.parseDouble(new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(metricDataSpect.getPercentile()[i]));
          break;
        case 8:
          metricDataSpect.getSlabCount()[i] = getDoubleValueFromByteBuffer(bb);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Every double read in this class goes through here, so the sentinel substitution applies to
   * samples, slabs and summaries alike.
   */
  private double getDoubleValueFromByteBuffer(ByteBuffer bb)
  {
    double value = bb.getDouble();
    // NaN and infinite values are replaced by the "data not available" marker
    if(Double.isNaN(value) || Double.isInfinite(value) || Double.isNaN(-1 * value))
      value = -1.23456789E08;
    return value;
  }
  
  /**
   * Reads eight doubles in fixed order, a 2-byte aggregated metric count, then a 2-byte and a
   * 4-byte field that are discarded: 72 bytes in total. On an exception it logs and returns null,
   * and any bytes already read stay consumed.
   */
  public SummaryData parseSummary(ByteBuffer bb) 
  {
    try {
      double min = getDoubleValueFromByteBuffer(bb);
      double max = getDoubleValueFromByteBuffer(bb);
      double avg = getDoubleValueFromByteBuffer(bb);
      double count = getDoubleValueFromByteBuffer(bb);
      double stdDev = getDoubleValueFromByteBuffer(bb);
      double lastSample = getDoubleValueFromByteBuffer(bb);
      double diff = getDoubleValueFromByteBuffer(bb);
      double sum = getDoubleValueFromByteBuffer(bb);
      short aggregated_metric_count = bb.getShort();
      // remaining summary fields are read but not used
      bb.getShort();
      bb.getInt();
      return new SummaryData (min, max, avg, count, stdDev, lastSample, diff, sum, aggregated_metric_count);
    } catch (Exception e) {
      log.error("Exception while parsing Summary Data",e);
      return null;
    }
  }
    /**
     * A TSDBException passes through unchanged; any other exception becomes 500/113. With a null
     * buffer, the result is an empty DTO.
     */
    public DataResponseDTO createResponseDTO(DataContextRequestDTO reqDTO,  ByteBuffer repBuffer, int[] dataFilter) throws TSDBException {
      DataResponseDTO tsdbDataResponse = new DataResponseDTO();
        
        try {
            tsdbDataResponse = parseResponseToBufferresponse(reqDTO,repBuffer,dataFilter);
        } catch (TSDBException e) {
            throw e;
        } catch (Exception e) {
            throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured in createByteBuffer method" + e.getMessage(), e);
        }
        if (log.isDebugEnabled())
          log.debug("TSDB RES: {}", tsdbDataResponse);
        return tsdbDataResponse;
    }
      
    /**
     * Returns an array of length count when filter appears in dataFilter, otherwise null. Example:
     * count 4 with filter 1 present gives new double[4].
     */
    private double[] initializeArray(int[] dataFilter, TimeStampDetails timeStampDetails, int filter) throws TSDBException{

      double data[] = null;
      
      boolean filterPresent = Arrays.stream(dataFilter).anyMatch(v -> v == filter);
      if(filterPresent == true)
        data = new double [timeStampDetails.getCount()];
      return data;   
    }
    
    /**
     * Steps follow wire order: message header, time header (plus the error section for opType 11),
     * opcode checks, optional derived spec, frequency blocks, flags, and finally the tx name taken
     * from the header offset.
     */
    public DataResponseDTO parseResponseToBufferresponse(DataContextRequestDTO reqDTO, ByteBuffer repBuffer, int[] dataFilter) throws TSDBException {
        DataResponseDTO dataResponseDTO = new DataResponseDTO();
        try {
            if (repBuffer != null) 
            {
              //get message header
              MessageHeader messageHeader = TSDBUtils.parseMsgHeader(repBuffer); 
              if (log.isDebugEnabled())
                log.debug("Message Header:{}", messageHeader); 

              ResponseTimeHeader responseTimeHeader =null;
            
              int gctxCount=0; 
              byte errFlag = 0;
          
              //parse header
              
              if(reqDTO.getOpType() == 11)
              {
                // For opType 11 the response-time header is followed by an error flag byte, an
                // unsigned gctx count and the node timing statistics.
                responseTimeHeader = TSDBUtils.parseRtHeaderForDataCall(repBuffer);
                
                errFlag = repBuffer.get();
                gctxCount = repBuffer.getShort() & 0xffff;
                //for statistics parsing
                TSDBUtils.parseTsdbResponseTime(repBuffer, responseTimeHeader.getTsdbNodes(), responseTimeHeader.getRespTime());
                ArrayList<ErrorStatus> errorStatus = new ArrayList<>();
                
                // Per node there is a 2-byte node id, then per gctx a 2-byte index and a 4-byte
                // offset. Only a positive offset has a code, a length and a message after it. With
                // 2 nodes and 3 gctx entries, six index/offset pairs are read.
                if(errFlag != 0 && responseTimeHeader.getTsdbNodes()>0)
                {
                  for(int i=0; i< responseTimeHeader.getTsdbNodes();i++)
                  {
                    short nodeId = repBuffer.getShort();
                    for(int j = 0; j< gctxCount; j++)
                    {
                      // getShort is sign-extended, so an index above 32767 becomes negative.
                      int gctxIndex = repBuffer.getShort();
                      int errorMsgOffSet =  repBuffer.getInt();
                      if(errorMsgOffSet > 0)
                      {
                        int errCode = repBuffer.getInt();
                        int errorMsgLength  = repBuffer.getShort() & 0xffff;
                        String errMsgVal = null;
                        if(errorMsgLength > 0)  
                        {
                          byte[] errMsg = new byte[errorMsgLength];
                          repBuffer.get(errMsg, 0, errorMsgLength);
                          errMsgVal = new String(errMsg);
                          ErrorStatus errStatus  = new ErrorStatus();
                          errStatus.setErrCode(errCode);
                          errStatus.setErrMsg(errMsgVal);                        
                          errStatus.setNodeId(nodeId);
                          errStatus.setGctxIndex(gctxIndex);                        
                          errorStatus.add(errStatus);
                        }else
                          log.error("error message length is coming 0 for nodeId:{}, gtcxIndex:{}", nodeId, gctxIndex);  
                      }else
                          log.error("error message offset is 0 for nodeId:{}, gtcxIndex:{}", nodeId, gctxIndex);                        
                      }
                  }
                  // Entries with a zero offset or a zero length are logged and left out of the
                  // list.
                  dataResponseDTO.setErrorStatus(errorStatus);
                }
              }else
              {
                // Other opTypes have no error section, only the plain response-time header.
                responseTimeHeader = TSDBUtils.parseRtHeader(repBuffer);
                //for statistics parsing
                TSDBUtils.parseTsdbResponseTime(repBuffer, responseTimeHeader.getTsdbNodes(), responseTimeHeader.getRespTime());
              }
                
              //check opCode 999 from TSDB 
              if(messageHeader.getOpcode() == 999)
              {
                dataResponseDTO.setStatus(TSDBUtils.parseTSDBErrorMessage(repBuffer, responseTimeHeader.getTsdbNodes(), responseTimeHeader.getRespTime()));
                dataResponseDTO.setRsTime(responseTimeHeader.getRespTime());
                dataResponseDTO.setTxName(TSDBUtils.parseTxName(repBuffer, messageHeader.getTxNameOffset()));
                return (dataResponseDTO);
              }
              //returned opCode should be same as we send in request call.
              if(messageHeader.getOpcode() != reqDTO.getOpType())
              {
                // An opcode that differs from the request is reported as a 400/123 status rather
                // than thrown.
                dataResponseDTO.setStatus(new Status(400, 123, "Invalid OpCode", "Invalid OpCode ("+messageHeader.getOpcode()+") sent from TSDB in Response of Data API against request opcode " + reqDTO.getOpType()));
                dataResponseDTO.setRsTime(responseTimeHeader.getRespTime());
                dataResponseDTO.setTxName(TSDBUtils.parseTxName(repBuffer, messageHeader.getTxNameOffset()));
                return(dataResponseDTO);
              }
            ResponseData responseData = new ResponseData();
            //parse Derived Spec
            short derivedFlag = reqDTO.getDataCtx().getDerivedFlag();
            // Derived data is read only for opcode 19. derivedFlag 1 stops after the derived spec,
            // while flag 3 continues on into the frequency blocks, and both results land in the
            // same ResponseData.
            if(messageHeader.getOpcode() == 19 && (derivedFlag == 1 || derivedFlag==3))
            {
              parseDerivedSpecT( responseData, repBuffer, derivedFlag);
              if(derivedFlag == 1)
              {
                dataResponseDTO.setGrpData(responseData);;
                dataResponseDTO.setRsTime(responseTimeHeader.getRespTime());
                dataResponseDTO.setTxName(TSDBUtils.parseTxName(repBuffer, messageHeader.getTxNameOffset()));
                return(dataResponseDTO);
              }
            }
             
            //get frequency count
            byte freqCount = repBuffer.get();
            //parse Data Frequency Spec.
            parseDataFrequncySpec(reqDTO,reqDTO.getDataFilter(), repBuffer ,responseData, freqCount);
            dataResponseDTO.setGrpData(responseData);;
            dataResponseDTO.setRsTime(responseTimeHeader.getRespTime());
            dataResponseDTO.setFlag(messageHeader.getFlags());
            short trFlag = messageHeader.getFlags2();
          
            // flags2 bit 0 sets pause. Bit 1 sets test status 1 and bit 2 sets 0, so if both are
            // set, bit 2 wins because it is checked last. If neither is set, test status is not
            // set here.
            if ((trFlag & (1)) != 0)
              dataResponseDTO.setPauseTest(true);
            else
              dataResponseDTO.setPauseTest(false);
                     
            if ((trFlag & (1 << 1)) != 0)
              dataResponseDTO.setTestStatus(1); //Test status should be running
              
            if ((trFlag & (1 << 2)) != 0)     
              dataResponseDTO.setTestStatus(0); //Test status should be completed

            dataResponseDTO.setTxName(TSDBUtils.parseTxName(repBuffer, messageHeader.getTxNameOffset()));
          }
        } 
        catch (TSDBException te) {
            // TSDBExceptions are rethrown so their own codes reach the caller. Only other
            // exceptions are rewrapped.
            throw te;
        } catch (Exception e) {
            throw new TSDBException(500, 113, "TSDB response parse error", "Exception has occured in getDataDTO method" + e.getMessage(), e);
        }
        return dataResponseDTO;
        
    }

    /**
     * Reads a 4-byte group id, a 2-byte metric id, a 1-byte type and one skipped byte. Three
     * strings with one-byte lengths follow: group name, metric name and derived path.
     */
    void parseDerivedSpecT(ResponseData responseData, ByteBuffer repBuffer, short derivedFlag) 
    {
      DerivedResponseCtx derivedResCtx = new DerivedResponseCtx();
      derivedResCtx.setMgId(repBuffer.getInt());
      derivedResCtx.setMetric_id(repBuffer.getShort());
      derivedResCtx.setType(repBuffer.get());
      repBuffer.position(repBuffer.position()+1);

      int mgNameLen = repBuffer.get() & 0xff;
      byte [] mgName = new byte[mgNameLen];
      repBuffer.get(mgName, 0, mgNameLen);
      derivedResCtx.setMetricGName(new String(mgName));


      int metricNameLen = repBuffer.get() & 0xff;
      byte [] metricName = new byte[metricNameLen];
      repBuffer.get(metricName, 0, metricNameLen);
      derivedResCtx.setMetricName(new String(metricName));

      int derivedPathLen = repBuffer.get() & 0xff;
      byte [] derivedPath = new byte[derivedPathLen];
      repBuffer.get(derivedPath, 0, derivedPathLen);
      derivedResCtx.setDerivedMtricPath(new String(derivedPath));
      responseData.setDerivedResCtx(derivedResCtx);
    }

  	/**
  	 * Starts with st, then keeps adding freq while the current value is at most et, appending each
  	 * new value. With st=0, et=10 and freq=5 the list is 0, 5, 10, 15: the last element is the
  	 * first value past et.
  	 */
  	public List<Object> getTsArray(Long st, Long et, int freq) {
  		List<Object> tsArrayList = new ArrayList<Object>();
  		tsArrayList.add(st);
  		while(st <= et)
  		{
  			st = st + freq;
  			tsArrayList.add(st);
  		}
  		return tsArrayList;
  	}
}
