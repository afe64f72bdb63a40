/*
 * Turns one data request DTO into a little-endian binary message for the TSDB socket.
 * createByteBuffer first calls init, which sizes the buffer from the count of graph contexts and
 * stores per-request state in fields: opcode, filter bitmask, metric count, metadata offset,
 * filter flags, view-by and preset. writeDataBuffer then reads those fields to write the header, a
 * fixed 24-byte op spec, optional filter and bucket blocks, and a variable section chosen by
 * opcode. Finally the total length is patched into the first four bytes and the buffer is flipped.
 * Each call overwrites the fields, so one instance holds the state of only one request at a time.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.commons.pool.socket.TSDBSocketConfiguration;
import com.dorrerio.tsdb.dto.common.BucketConfig;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.Filter;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.CorrelatedContext;
import com.dorrerio.tsdb.dto.data.DataContext;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DerivedCtx;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.MetricDataFilter;
import com.dorrerio.tsdb.dto.data.MetricExpression;
import com.dorrerio.tsdb.dto.data.MetricOpSepc;
import com.dorrerio.tsdb.dto.data.Variable;
import com.dorrerio.tsdb.dto.db.DBSourceCtxTSDB;
import com.dorrerio.tsdb.dto.logs.LogSourceCtx;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataRequestHandler 
{
	/**
	 * The fields below are filled by init and read by the writers, so init must run before
	 * writeDataBuffer.
	 */
	private static final Logger log = LogManager.getLogger(DataRequestHandler.class);
	/**
	 * dataFilter is the 16-bit mask from getDataFilterBitMask. mtCount is the graph-context count,
	 * or 0 for opcode 19. mtOffset is the size sum computed by setMetadataOffset.
	 */
	private short dataFilter, mtCount , mtOffset ;
	/**
	 * Set as a side effect of setMetadataOffset when filter codes 11 and 12 are present.
	 * writeDataBuffer reads them to decide which filter blocks to write.
	 */
	private boolean metricFilter , sampleFilter ;
	/**
	 * Buffer position after writing, so it includes the 4-byte length prefix.
	 */
	private int msgSize;
	private short opcode;
	private DataContextRequestDTO reqDTO;
	private ByteBuffer bb;
	private int viewBy;
	private byte preset;
	/**
	 * Written as the last byte of the op spec. No code shown here changes it from 1.
	 */
	private byte presetEventDay = 1;
	public static int BUFFER_SIZE_DIVIDER = 250;
	/**
	 * True when bit 0x8000, which is filter code 15, is set in the data filter mask.
	 */
	public boolean bucketConfEnable;
	
	
	/**
	 * Most helpers read this stored DTO rather than the argument of createByteBuffer, so both must
	 * describe the same request.
	 */
	public DataRequestHandler(DataContextRequestDTO reqDTO)
	{
		this.reqDTO = reqDTO;
	}
	
	
	
	/**
	 * Returns a flipped buffer whose readable bytes are exactly the message. Any exception,
	 * including runtime ones from the writers, is logged with the DTO as JSON and rethrown as
	 * TSDBException 500/114.
	 */
	public ByteBuffer createByteBuffer(DataContextRequestDTO reqDTO) throws TSDBException
	{
	try
	{
		if (log.isDebugEnabled()) log.debug("Data Request DTO: {}", reqDTO);
		
		init(reqDTO);
		
		// writeDataBuffer returns the final position, which is the whole message length.
		setMsgSize(writeDataBuffer(bb));
		// An absolute put that leaves the position unchanged. The length excludes its own 4 bytes,
		// so a 300-byte message stores 296.
		bb.putInt(0, msgSize - 4);
		// Sets the limit to the written length and the position to 0, so the caller reads from the
		// start.
		bb.flip();
		
		
		if (log.isDebugEnabled()) log.debug("under createByteBuffer: messageSize: {}, msgType: {}", getMsgSize(), getOpcode());
	
	} catch (Exception e)
	{
		log.error(" load call request dto {} ",new Gson().toJson(reqDTO)) ;
		throw new TSDBException(500, 114 ,"Request parsing error/validation error" ,
				"Exception has occured in createByteBuffer method"+ e.getMessage() , e );
	}
	return bb;
	}

	
	
	private void init(DataContextRequestDTO reqDTO) 
	{
	try {
		    // Non-zero only for opcodes 11 and 19. Every other opcode, and any failure, gets the
		    // 64000-byte default.
		    int size = getGctxLength(reqDTO.getDataCtx(),reqDTO.getOpType());
			if( size==0 )
			{
				bb = ByteBuffer.allocate(64000);
			}
			else
			{
			int bufferSizeDivider = TSDBSocketConfiguration.getBufferSizeDivider();
			
			if ( size > bufferSizeDivider )
				{
					// Scales the configured buffer by whole steps of the divider. With a divider
					// of 250 and 600 contexts, 600/250+1 = 3, so the buffer is three times the
					// configured size.
					int buffMultipier = (size/(bufferSizeDivider))+1;
					bb = ByteBuffer.allocate(TSDBSocketConfiguration.getBufferSize()*buffMultipier);
				}
			else
			  {
					bb= ByteBuffer.allocate(TSDBSocketConfiguration.getBufferSize());
			  }
			  }
	} catch (Exception e)
	{  log.error("Exception has occured in init method , this is just for the debugging purpose , this will not not stop the code flow , default buffer size(64K) has been allocated ");
	   log.error(" load call request dto {} ", new Gson().toJson(reqDTO));
		// The fallback size keeps the request going even when sizing fails.
		bb = ByteBuffer.allocate(64000);		
	}
	
	if(log.isDebugEnabled()) log.debug("Buffer Size is : {}",bb.capacity());
	
	// Every multi-byte put from here on, including the length patch, is little-endian.
	bb.order(ByteOrder.LITTLE_ENDIAN);
	
	setOpcode(reqDTO.getOpType());
	setDataFilter(getDataFilterBitMask(reqDTO.getDataFilter()));
	short dataFilterValue = getDataFilterBitMask(reqDTO.getDataFilter());
	
	setDataFilter(dataFilterValue);
	// The flag is read from the bitmask, so it matches filter code 15 in the request.
	setBucketConfEnable(getBucketConfEnableBitMask(dataFilterValue));
	
	// Opcode 19 carries its contexts inside the derived expressions, so the top-level count is
	// sent as 0.
	if(reqDTO.getOpType() == 19)
	{
	  setMtCount((short) 0);
	}
	else
	{
	setMtCount(getMetricCount());
	}
	// This call also sets metricFilter and sampleFilter. It reads the DTO's graph contexts and,
	// for opcode 11, writes duration and test run into them.
	setMtOffset(setMetadataOffset(reqDTO.getDataFilter()));
	setViewBy(reqDTO.getDuration().getViewBy());
	setPreset(TSDBUtils.findPreset(reqDTO.getDuration()));	
	}



	/**
	 * For opcode 11 this is the top-level gCtx length. For opcode 19 it is the sum of gCtx lengths
	 * over every variable of every expression, with null entries skipped. Two expressions whose
	 * variables hold 2 and 3 contexts give 5. Other opcodes give 0. Any exception, such as a null
	 * gCtx under opcode 11, also returns 0.
	 */
	private int getGctxLength(DataContext dataCtx,short opType)
	{
		
	int size=0;	
	try
	{
	if(opType == 11)
	{
		size=dataCtx.getgCtx().length; 
		return size;
	}
	else if(opType == 19 && dataCtx!= null && dataCtx.getDerivedCtx()!=null && dataCtx.getDerivedCtx().getMetricExpression() != null)
	{
		List<MetricExpression> metricExpList = dataCtx.getDerivedCtx().getMetricExpression();
		
		for(int i=0;i<metricExpList.size();i++)
		{
			MetricExpression metricExpObj = metricExpList.get(i);
			
			if(metricExpObj!=null)
			{
				List<Variable> variableList = metricExpObj.getVariable();
				if(variableList!=null && variableList.size()>0)
				{ 
					for(int j=0;j<variableList.size();j++)
					{
						Variable variable = variableList.get(j);
						
						if(variable != null && variable.getgCtx()!=null)
						{
							size+=variable.getgCtx().length;
						}
					}
				}
			}
			
		}
	}
	}
	catch(Exception e)
	{
		log.error("Exception has occured in getGctxLength method",e);
		return 0;
	}
	if(log.isDebugEnabled()) log.debug("gCtx Size is : {}",size);
	
	return size;
	}



	/**
	 * Each code n in the array sets bit 1<<n. For example {0,3,15} gives 0x8009, which becomes
	 * -32759 as a short. An empty array gives 0, duplicates change nothing, and a code outside
	 * 0-15 throws ArrayIndexOutOfBoundsException.
	 */
	public static  short getDataFilterBitMask(int[] dataFilter ) 
	{
		int[] bitMask = {0x0001,0x0002,0x0004,0x0008,0x0010,0x0020,0x0040,0x0080 ,0x0100 ,0x0200 ,0x0400 ,0x0800, 0x1000,0x2000 , 0x4000 ,0x8000 };
	int bitValue = 0 ;
	for (int i = 0; i < dataFilter.length; i++) 
	{
		bitValue = bitValue | (bitMask[dataFilter[i]]) ;
    } 
	return (short) bitValue;
	}

	public static boolean getBucketConfEnableBitMask(short dataFilterValue)
	{
		int bitMask = 0x8000;
		// The short is sign-extended to int, which keeps bit 15 set, so a negative mask such as
		// 0x8009 still tests true.
		boolean isBitSet = ( ( dataFilterValue &  bitMask)  !=0);
		return isBitSet;
		
	}
	
	/**
	 * Same scheme on one byte for types 0-7. For example {1,2} gives 0x06, and type 7 gives 0x80,
	 * which is -128 as a byte.
	 */
	public static  byte getFilterTypeBitMask(List<Byte> filterType ) 
	{
	int[] bitMask = {0x0001,0x0002,0x0004,0x0008,0x0010,0x0020,0x0040,0x0080 };
	int bitValue = 0 ;
	for (int i = 0; i < filterType.size(); i++) 
	{
		bitValue = bitValue | (bitMask[filterType.get(i).byteValue()]) ;
    } 
	return (byte)bitValue;
	}
		
	
	public short getMetricCount() 
	{
		// Throws if dataCtx or gCtx is null. init calls this for every opcode except 19.
		GraphContext[] gctx = reqDTO.getDataCtx().getgCtx();
		return (short)gctx.length;
	}
	
	
	/**
	 * Sums the byte sizes of the optional blocks. The base is 56 with neither code 11 nor 12, 80
	 * with 11, and 80 plus the sample size with both. With only 12 the base is 0. The 24-byte gap
	 * between 80 and 56 equals one metric filter block. For example, codes {11,12} with two metric
	 * data filters give 80 + 97 = 177. The sum is kept in a short.
	 */
	private short setMetadataOffset(int[] dataFilter)
	{
		boolean mfFlag = IntStream.of(dataFilter).anyMatch(x -> x == 11);
		boolean sfFlag =  IntStream.of(dataFilter).anyMatch(x -> x == 12);
		boolean bktFlag =  IntStream.of(dataFilter).anyMatch(x -> x == 15);
		short mtOffsetCount = 0;
		setMetricFilter(mfFlag);
		setSampleFilter(sfFlag);
		
		if (!mfFlag && !sfFlag) mtOffsetCount = 56 ; 
		if (mfFlag && sfFlag) mtOffsetCount = (short) (80 + getSampleFilterSize());
		else if (mfFlag) mtOffsetCount = 80 ;
		
		if(reqDTO.getOpType()== 11) 
		{  
			// Adds the op spec and external source bytes that writeVarDataForSubMeasure writes for
			// opcode 11.
			mtOffsetCount += getMetricOpSpecSize();
		}
		
		if (bktFlag) 
		{
			mtOffsetCount += getbktConfFilterSize();
		}
		return mtOffsetCount;
	}

	/**
	 * An 8-byte count area (a 2-byte count plus 6 skipped bytes) and 16 bytes per time range. This
	 * matches writeBufferConfNonBusineesHours, so 3 ranges give 8 + 48 = 56.
	 */
	private short getbktConfFilterSize() 
	{
		BucketConfig bucketDto = reqDTO.getDataCtx().getBuketConf();
		short num_count =(short) bucketDto.getSt().length;
		short bucketCount = (short)(8+ 16*num_count);
		
		return bucketCount;
	}



	/**
	 * Sizes the op spec from the first graph context only. It counts 32 fixed bytes, 24 if a
	 * filter is set, 2 plus key and value lengths per group-by tag, 1 plus the name length per
	 * group-by subject, 2 plus the transformation length, the formula length, and the stringified
	 * db or log source. For example, one tag ("host","a"), an empty transformation and formula "A"
	 * give 32+2+4+1+2+1 = 42. Lengths are String.length() character counts.
	 */
	private short getMetricOpSpecSize() 
	{ 
		
		short metricOpSpecSize = 0;
		if(reqDTO.getDataCtx().getgCtx() != null) {
		MetricOpSepc metricOpSpecObj = reqDTO.getDataCtx().getgCtx()[0].getmOpSpec();
		for (GraphContext list : reqDTO.getDataCtx().getgCtx()) {
			if (list.getDbSourceCtx() != null) {
				// Copies the request's duration and test run into each context's source before the
				// first context's source is stringified below, so its counted length includes
				// them.
				list.getDbSourceCtx().setDuration(reqDTO.getDuration());
				list.getDbSourceCtx().setTr(reqDTO.getTr());
			}
			if(list.getLogSourceCtx() != null) {
				list.getLogSourceCtx().setDuration(reqDTO.getDuration());
			}
		}
		
		DBSourceCtxTSDB dbsource = reqDTO.getDataCtx().getgCtx()[0].getDbSourceCtx();
		LogSourceCtx logsource = reqDTO.getDataCtx().getgCtx()[0].getLogSourceCtx();
		
		if(metricOpSpecObj == null) {
			// The default is used only for sizing and is not stored back into the context. The
			// formula "A", however, is set on whichever object is in use, including the context's
			// own op spec.
			metricOpSpecObj = TSDBUtils.setDefaultValueForMetricOpSpec();
		}
		if(metricOpSpecObj.getFormula() == null) {
			metricOpSpecObj.setFormula("A");
		}
		if(metricOpSpecObj != null) {
			metricOpSpecSize += 32;
			//for sendFt
			if(metricOpSpecObj.getFt() != null) {
				metricOpSpecSize += 24;
			}
			//for grpByTagCount 
			if (metricOpSpecObj.getGrpByTagCount() != null) {
				int groupByTagsCount = metricOpSpecObj.getGrpByTagCount().size();
				if (groupByTagsCount != 0) {		
					for (int i = 0; i < groupByTagsCount; i++) {
						metricOpSpecSize+=2;
						String tagName = metricOpSpecObj.getGrpByTagCount().get(i).getKey();
						String tagValue = metricOpSpecObj.getGrpByTagCount().get(i).getValue();
						int tagNameLength = tagName.length();
						int tagValueLength = tagValue.length();
						if (tagNameLength != 0)
							metricOpSpecSize += tagNameLength;
						if (tagValueLength != 0)
							metricOpSpecSize+=tagValueLength;
					}
				}
			}
			//for grpBySubCount 
			if (metricOpSpecObj.getGrpBySubCount() != null) {
				int groupBySubjectsCount = metricOpSpecObj.getGrpBySubCount().size();
				if (groupBySubjectsCount != 0) {		
					for (int i = 0; i < groupBySubjectsCount; i++) {
						metricOpSpecSize+=1;
						String subjectName  = metricOpSpecObj.getGrpBySubCount().get(i).getKey();
						int subNameLength   = subjectName.length();
						if (subNameLength != 0)
							metricOpSpecSize += subNameLength;
					}
				}
			}
			//for transformation
			int transform = metricOpSpecObj.getTransformation().length ;
			if (transform != 0)
				metricOpSpecSize += transform;
			// to store byte of Trnsformation size
			metricOpSpecSize += 2 ;
			
			//formula
			if (metricOpSpecObj.getFormula() != null) {
				String formulaName = metricOpSpecObj.getFormula();
				metricOpSpecSize += formulaName.length();
			}
		}
		if(dbsource != null)
		{
			System.out.println("Before = "+metricOpSpecSize);
			// The stringified length of each external source, db and log, is added when it is
			// present.
			String dbCtxStr = TSDBUtils.getExternalCtxStringify(dbsource);
			
			if(dbCtxStr != null)
				metricOpSpecSize += dbCtxStr.length();
		}
		if(logsource != null)
		{
			String logCtxStr = TSDBUtils.getExternalCtxStringify(logsource);
			if(logCtxStr != null)
				metricOpSpecSize += logCtxStr.length();
		}
		}
		
		return metricOpSpecSize;
	}


	private short getSampleFilterSize()
	{
		List<MetricDataFilter> gctx = reqDTO.getDataCtx().getMetricDataFilter();
		// One count byte written in writeDataBuffer plus 48 bytes per filter, so two filters give
		// 97.
		return (short) (48 * gctx.size() + 1) ;
		
	}
	
	/**
	 * The block is 8 + 16·n bytes for n ranges, which matches getbktConfFilterSize. A start of
	 * 3,600,000 ms is sent as 3600.
	 */
	private ByteBuffer writeBufferConfNonBusineesHours (ByteBuffer bb,long[] st, long[] et) 
	{
		if(log.isDebugEnabled()) log.debug("writing writeBufferConfNonBusineesHours request buffer");
		bb.putShort((short)st.length);
		// Skips 6 bytes so the long pairs start 8 bytes after the count. Times are sent in
		// seconds, and et needs at least as many entries as st.
		bb.position(bb.position()+6);
		for(int i=0;i<st.length;i++)
		{
		bb.putLong(st[i]/1000);
		bb.putLong(et[i]/1000);
		}
		return bb;
	}
	
	/**
	 * Writes each global metric id, decoded from hex, into its own 24-byte slot. The correlated
	 * block is written first only when the opcode is 12 and a correlated context exists.
	 */
	private ByteBuffer writeVarDataForID(ByteBuffer bb, GraphContext[] graphCtx) throws TSDBException 
	{
		//opcode for correlated data Type
		if(getOpcode() == 12 && reqDTO.getDataCtx().getCorellatedCtx() != null)
		{
			writeCorrelatedCtxVarData(bb);
		}

			for (int j = 0; j < graphCtx.length; j++) {
				byte[] byteArray = TSDBUtils.hexStringToByteArray(graphCtx[j].getGlbMetricId());
				bb.put(byteArray);
				// The size check runs after the put, so an oversized id is already in the buffer
				// when the exception aborts the request.
				if (byteArray.length > 24)
					throw new com.dorrerio.tsdb.exception.TSDBException(400, 114, "Request parsing error/validation error",
							"Size of Global Metric Id Byte Array for TSDB is larger than 24");
				// Skips the rest of the slot, so a 20-byte id is followed by 4 unwritten bytes,
				// which are zero in a freshly allocated buffer.
				bb.position(bb.position() + (24 - (byteArray.length)));
			}

			return bb;
		}
	
	
	
	
	/**
	 * Writes one record per graph context: an op spec (opcode 11 only), the subject tags, the
	 * measure triple and the graph tags. It is called for the top-level contexts of opcode 11 and
	 * again for each variable's contexts under opcode 19.
	 */
	private ByteBuffer writeVarDataForSubMeasure(ByteBuffer bb , GraphContext[] gctxList , boolean isSubjects2Bytes) throws TSDBException
	{
		 if(getOpcode()==13 && reqDTO.getDataCtx().getCorellatedCtx() != null) 
			{
			 writeCorrelatedCtxVarData(bb);
			}
		 
		// A null or empty array writes nothing at all, not even a count.
		byte subMetricCount =(byte) (gctxList!= null && gctxList.length > 0 ? gctxList.length :0);  
		
	  if(subMetricCount == 0) return bb;
	  
	  String mgtString = "mgType";
	  String mgString = "mg";
	  String metricString = "metric";
	  log.info("total graph size in request is: {}",gctxList.length);
	  // Starts at -1 so the first context is passed to writeMetricOpSpec as index 0.
	  int count = -1;
	  
		for(GraphContext list : gctxList)
		{
			MetricOpSepc metricOpSpecObj = list.getmOpSpec();
			SubjectContext subObj  = list.getSubject();
			List<SubjectTags> subTags = subObj.getTags();
			Object externalSourceCtx = null;
			DBSourceCtxTSDB dbSourceCtx = list.getDbSourceCtx(); 
			if(dbSourceCtx != null) {
				externalSourceCtx = dbSourceCtx;
			}
			LogSourceCtx logSourceCtx = list.getLogSourceCtx();
			if(logSourceCtx != null) {
				// When both sources are set, the log source wins because it is assigned last.
				externalSourceCtx = logSourceCtx;
			}
			
			count++;
			
			if(reqDTO.getOpType() == 11)
			{
				TSDBUtils.writeMetricOpSpec(bb, metricOpSpecObj, count, externalSourceCtx,reqDTO.getDuration());
			}			
			
			//adding customer and application
			if(getOpcode() != 19)
			{		
			        // Inserts default tags into the DTO's own list, so that list must be mutable.
			        // [host=h1] becomes [customer=Default, application=Default, host=h1].
			        // [customer=c, env=e] becomes [customer=c, application=Default, env=e]. A list
			        // that already starts with customer and application is left unchanged, so a
			        // second call adds nothing.
			        SubjectTags subTagLevel0 = null;
			        SubjectTags subTagLevel1 = null;
			        
			        if (subTags.size() >= 2)
			        {
			            subTagLevel0 = subTags.get(0);
			            subTagLevel1 = subTags.get(1);
			        }

			        // Both checks use the tags captured before any insert, so adding customer at
			        // index 0 does not change the application test.
			        if (subTagLevel0 == null || !subTagLevel0.getKey().equals("customer"))
			        {
			        	subTags.add(0, new SubjectTags("customer", "Default", (short) 0, null, null, null));
			        }

			        if (subTagLevel1 == null || !subTagLevel1.getKey().equals("application"))
			        {
			        	subTags.add(1, new SubjectTags("application", "Default", (short) 0, null, null, null));
			        }
			}
			    
			//common for metric name and derive metric case
			
			byte subLevelCount=(byte) subTags.size() ;
					// A count byte, then for each tag its key, its value (encoded according to the
					// 2-byte subject setting) and a mode byte.
					bb.put(subLevelCount);
			
						for (int i = 0; i < subTags.size(); i++) 
						{
							SubjectTags keyVal = subTags.get(i);
			                TSDBUtils.encodeNullTerminatedString(bb, keyVal.getKey());
			                TSDBUtils.encodeNullTerminatedString(bb, keyVal.getValue(), isSubjects2Bytes );
			                bb.put((byte)keyVal.getMode());
						}
			
						if(log.isTraceEnabled()) log.trace(" measure position: {}", bb.position());
		
						MeasureCtx measureObj = list.getMeasure();
						// The measure is always three name/value/id entries: mgType, mg and
						// metric, each followed by a 4-byte id.
						bb.put((byte)3);//len of measure
						TSDBUtils.encodeNullTerminatedString(bb, mgtString);
						TSDBUtils.encodeNullTerminatedString(bb, measureObj.getMgType());
						bb.putInt(measureObj.getMgTypeId());
						TSDBUtils.encodeNullTerminatedString(bb, mgString);
						TSDBUtils.encodeNullTerminatedString(bb, measureObj.getMg());
						bb.putInt(measureObj.getMgId());
						TSDBUtils.encodeNullTerminatedString(bb, metricString);
						TSDBUtils.encodeNullTerminatedString(bb, measureObj.getMetric());
						bb.putInt(measureObj.getMetricId());

						if(log.isTraceEnabled()) log.trace("in subMetric final pos is : {}" , bb.position());
						
						TSDBUtils.writeVarDataForTags(bb, (list.getgTags()));
		}
		
		return bb;
	} 


	/**
	 * Writes the message in a fixed order: header, op spec, metric filter, sample filters and
	 * bucket ranges (the last four skipped for opcode 21), then the opcode-specific data. Returns
	 * the end position as the length.
	 */
	private int writeDataBuffer(ByteBuffer bb) throws TSDBException
	{
        short msgTypeTemp = getOpcode(); 
        Duration duration = reqDTO.getDuration();
        Filter filterObj = reqDTO.getDataCtx().getFt();
        final boolean isSubjects2Bytes = TSDBSocketConfiguration.SUBJECT_FIELD_2_BYTES;
        
        int version = 2;
        
       // The version is 2 by default and 4 with 2-byte subjects. Opcode 11 sets 5 regardless of
       // that setting.
       if(isSubjects2Bytes)
            version = 4;
        
        if(reqDTO.getOpType() == 11)
        {
            version = 5;
        }
        
      	if(reqDTO.isNotMergedData())
    	{
    		// Assigns a new request id to the DTO before the header, which receives the DTO, is
    		// written.
    		reqDTO.setRequestId(Long.toString(TSDBUtils.getCorelationID(null)));
    		log.info("correlation id = : {}", reqDTO.getRequestId());
    	}


        // createByteBuffer later overwrites the first 4 bytes of what is written here with the
        // length.
        TSDBUtils.writeMsgHeader(bb, 0, (byte) version, (byte) 0, (short) 0,  10, reqDTO);
		if(log.isTraceEnabled()) log.trace("writeMsgHeader: {}",bb.position());
		
		log.info("startTime: {}, endTime: {}, viewBy: {}, testRun: {}, metricCount: {}, metricOffset: {}, preset: {}",
				duration.getSt(), duration.getEt(), getViewBy(), reqDTO.getTr(), getMtCount(), getMtOffset(), getPreset());
		
		// Opcode 21 sends only the header and the delete data.
		if(getOpcode() != 21)
		{
			
		writeDataOpSpecT(bb,duration.getSt(),duration.getEt(),getViewBy(), reqDTO.getTr(),
					 getDataFilter(),getMtCount(),getMtOffset(),getPreset(),getPresetEventDay(),reqDTO.getDataCtx().getLimit(),duration.getPreset());
		
		if(log.isTraceEnabled()) log.trace("writeDataOpSpecT: {}",bb.position());
		
		// Needs both filter code 11 and a non-null ft. The block is 1+1+6+8+8 = 24 bytes.
		if (isMetricFilter() && filterObj != null)
		{
			if(log.isDebugEnabled()) log.debug("inside mt filter");
			
			writeMetricFilter(bb, getFilterTypeBitMask(filterObj.getTyp()), TSDBUtils.findMtOperatorType(filterObj.getOpt()), 6,filterObj.getVal1(),filterObj.getVal2());
		}
		
		List<MetricDataFilter> metricFilters = reqDTO.getDataCtx().getMetricDataFilter();
		
		if (isSampleFilter() && metricFilters != null) 
		{
			if(log.isDebugEnabled()) log.debug("inside smpl filter");
			
			// A count byte, then per filter the raw id bytes and a 24-byte filter block. Every
			// block reuses the top-level ft's type, operator and values, so ft must be set when
			// code 12 is used.
			bb.put((byte) metricFilters.size());
			metricFilters.forEach(mFilter -> writeSampleFilter(bb, mFilter.getGlbMetricId(), getFilterTypeBitMask(filterObj.getTyp()), TSDBUtils.findMtOperatorType(filterObj.getOpt()), 6,filterObj.getVal1(),filterObj.getVal2()));
		}
		
		BucketConfig bucketConf = reqDTO.getDataCtx().getBuketConf();
		
		// Needs bit 15 in the mask and a bucket config. Its size was already added to mtOffset.
		if( isBucketConfEnable() && bucketConf!= null)
		{
			writeBufferConfNonBusineesHours(bb,bucketConf.getSt(),bucketConf.getEt());
		}
		}
		
		// Unlisted opcodes write no variable section, and the message ends after the filter
		// blocks.
		switch (msgTypeTemp) {
	        case 10:
	        	writeVarDataForID(bb,reqDTO.getDataCtx().getgCtx());
	            break;
	        case 11:
	        	writeVarDataForSubMeasure(bb,reqDTO.getDataCtx().getgCtx(),isSubjects2Bytes);
	        	break;
	        case 19:
	        	writeVarDataForDerivedCtx(bb,reqDTO,isSubjects2Bytes);
	            break;
	         case 21:
	         	writeDataForDeleteDerived(bb,reqDTO);
	            break;
	         default:
	           if(log.isDebugEnabled()) log.debug("Invalid message Type");
	        }
			//returns msg length
		return bb.position();
				
	}


	/**
	 * Layout: a 4-byte mg id, then 1-byte lengths (each including its null terminator) for client
	 * and app, a 2-byte metric id, a flag byte, a 1-byte rollup length and 2 reserved bytes. The
	 * three null-terminated strings follow in the same order. Lengths are character counts while
	 * the bytes come from getBytes, so the two agree only for single-byte characters.
	 */
	private void writeDataForDeleteDerived(ByteBuffer bb, DataContextRequestDTO reqDTO)
	{
		bb.putInt(reqDTO.getDataCtx().getDerivedCtx().getDerivedMgId());
		bb.put((byte)(reqDTO.getClientId().length()+1));
		bb.put((byte)(reqDTO.getAppId().length()+1));
		bb.putShort(reqDTO.getDataCtx().getDerivedCtx().getDerivedMetricId());
		bb.put((byte)reqDTO.getDataCtx().getDerivedFlag());
		bb.put((byte)(reqDTO.getDataCtx().getDerivedCtx().getRollupLevel().length()+1));
		bb.position(bb.position()+2);//reserved
		bb.put((reqDTO.getClientId() + "\0").getBytes());
		bb.put((reqDTO.getAppId() + "\0").getBytes());
		bb.put((reqDTO.getDataCtx().getDerivedCtx().getRollupLevel() + "\0").getBytes());

	}


	/**
	 * Layout: the client and app lengths, a flag byte and one padding byte, then client and app as
	 * null-terminated strings. Next come the expression count, group name, mg id and a
	 * length-prefixed description, then one record per expression with its variables.
	 */
	private void writeVarDataForDerivedCtx(ByteBuffer bb, DataContextRequestDTO reqDTO, boolean isSubjects2Bytes) throws TSDBException
	{
		if(log.isDebugEnabled()) log.debug("inside writeVarDataForDerivedCtx");
		DerivedCtx dCtx = reqDTO.getDataCtx().getDerivedCtx();
		bb.put((byte)(reqDTO.getClientId().length()+1));
		bb.put((byte)(reqDTO.getAppId().length()+1));
		bb.put((byte)reqDTO.getDataCtx().getDerivedFlag());
		bb.position(bb.position()+1);
		bb.put((reqDTO.getClientId() + "\0").getBytes());
		bb.put((reqDTO.getAppId() + "\0").getBytes());
		bb.put((byte)dCtx.getMetricExpression().size());
		TSDBUtils.encodeNullTerminatedString(bb, dCtx.getDetails().getgName());
		bb.putInt(dCtx.getGdf_mg_id());
		bb.putShort((short)(dCtx.getDetails().getDesc().length() + 1));
		bb.put((dCtx.getDetails().getDesc() + "\0").getBytes());    
		
		for(MetricExpression mExp : dCtx.getMetricExpression())
		{
			// The variable count is written before the 128 limit is checked, so a failing
			// expression aborts the request partway through writing.
			bb.put((byte)mExp.getVariable().size());
			TSDBUtils.encodeNullTerminatedString(bb, mExp.getDerivedMName());
			bb.putShort((short)(mExp.getDerivedMDesc().length() + 1));
			bb.put((mExp.getDerivedMDesc() + "\0" ).getBytes());
			
			if ( mExp.getVariable().size() >128)  
				throw new com.dorrerio.tsdb.exception.TSDBException(400,114,"Request parsing error/validation error" ,
						"Variable components size should not be more than 128.");
						
			bb.putShort((short)(mExp.getFormula().length() + 1));
			bb.put((mExp.getFormula() + "\0").getBytes());
			
		
			bb.put((byte)mExp.getAggregation().getType());
			bb.put((byte)mExp.getAggregation().getBy());
			
			bb.putShort((short)(mExp.getAggregation().getLevel().length() + 1));
			bb.put((mExp.getAggregation().getLevel() + "\0" ).getBytes());
			
			
			bb.putShort((short)(mExp.getAggregation().getTags().length() + 1));
			bb.put((mExp.getAggregation().getTags() + "\0" ).getBytes());
			// Each variable writes its expression, aggregation function, an operator count with
			// the operators (or 0 when null), its name and a context count. Its contexts are then
			// written by writeVarDataForSubMeasure. Because the opcode there is 19, that call
			// writes no op spec and inserts no default tags.
			for (Variable var : mExp.getVariable()) 
			{
				bb.putShort((short)(var.getVarExp().length()+1));
				bb.put((var.getVarExp() + "\0").getBytes());
				bb.put((byte)var.getAggFn());
				
				if(var.getOperators()!= null)
				{
					bb.put((byte)var.getOperators().length);
			
				for(int i=0;i<var.getOperators().length;i++)
				{
				 bb.put((byte)var.getOperators()[i]);
				}}
				else
				{
					bb.put((byte)0);
				}
				
				TSDBUtils.encodeNullTerminatedString(bb, var.getName());
				
				// var.getgCtx() must not be null. An empty array writes a 0 count and no records.
				bb.put((byte)var.getgCtx().length);
				writeVarDataForSubMeasure(bb, var.getgCtx(),isSubjects2Bytes);
			}
				
		}
			
	}


	/**
	 * Writes 24 bytes: start and end seconds, view-by, a 2-byte phase id, 2 skipped bytes, the
	 * filter mask, metric count, metric offset, preset and event day. The tr and limit arguments
	 * are not written here.
	 */
	private ByteBuffer writeDataOpSpecT(ByteBuffer bb, long startTime, long endTime, int viewBy, int tr, short dataFilter, short mtCount,
			short mtOffset, byte preset, byte presetEventDay,short limit,String presetName) {
		
		
		// Converts milliseconds to whole seconds in an int, so 90,000 ms becomes 90.
		int sTime = (int) (startTime/1000);
		int eTime = (int) (endTime/1000);
		if(log.isDebugEnabled()) log.debug("sTime after dividing by 1000: {}, eTime after dividing by 1000: {}",sTime,eTime);
		
		if(log.isTraceEnabled()) log.trace("before sTime position: {}",bb.position());
		bb.putInt( sTime);
		
		if(log.isTraceEnabled()) log.trace("before eTime position: {}",bb.position());
		bb.putInt(eTime);
		if(log.isTraceEnabled()) log.trace("after eTime position: {}",bb.position());
		
		//write ViewBy
		bb.putInt(viewBy);
		
		
		// For a name such as "PHASE_A_7" the last part, 7, is written as the phase id, and a
		// non-numeric last part throws NumberFormatException. A PHASE name with fewer than three
		// parts writes neither the id nor the 2 skipped bytes, so every following field shifts 4
		// bytes earlier.
		if(presetName.startsWith("PHASE"))
		{
			String[] presetArr = presetName.split("_");
			
			if(presetArr != null && presetArr.length >=3)
			{
				short phaseID = Short.parseShort(presetArr[presetArr.length-1]);
				
				if(log.isDebugEnabled()) log.debug("Phase Id: {}",phaseID);
				
				bb.putShort(phaseID);
				bb.position(bb.position() + 2);
			}
		}
		else
		{
			bb.putShort((short)0);
			bb.position(bb.position() + 2);
		}
		
		
		//write Bit masked data filter
		if(log.isDebugEnabled()) log.debug("Bit masked Data filter: {}",dataFilter);
		// The mask can be negative as a short, and it is written bit for bit.
		bb.putShort(dataFilter);
		//write Metric count for sample data
		bb.putShort(mtCount);
		//Metric offset in variable section
		bb.putShort(mtOffset);
		if(log.isTraceEnabled()) log.trace("before preset: {}",bb.position());
		//write preset
		if(log.isDebugEnabled()) log.debug("preset: {}",preset);
		bb.put(preset);
		if(log.isTraceEnabled()) log.trace("after preset: {}",bb.position());
		//write presetEventDay
		bb.put(presetEventDay);
		
		return bb;

	}
	
	

		/**
		 * Writes the type and operator bytes, skips the reserve bytes, then writes two doubles.
		 * With a reserve of 6 the block is 24 bytes. Null values throw when unboxed.
		 */
		private ByteBuffer writeMetricFilter(ByteBuffer bb, byte typ, byte opt, int reserve,Double val1,Double val2  ) {
			if(log.isDebugEnabled()) log.debug("writing filetr type");
			bb.put(typ);
			bb.put(opt);
			bb.position(bb.position() + reserve);
			
			bb.putDouble(val1);
			bb.putDouble(val2);
			return bb;
		}
		
		
		
                                                                         

		/**
		 * Writes 24 bytes: min and max doubles, a bucket count int, the baseline index as a short
		 * and 2 padding bytes.
		 */
		private void writeCorrelatedCtxVarData(ByteBuffer bb) throws TSDBException 
		{
			CorrelatedContext corellatedCtx = reqDTO.getDataCtx().getCorellatedCtx();
			// write minimum value
			bb.putDouble(corellatedCtx.getMinValue());
			// write maximum value
			bb.putDouble(corellatedCtx.getMaxValue());
			// The bucket count may not exceed max minus min. With min 0 and max 10, 5 buckets pass
			// but 20 are rejected.
			int totalBuckets = (corellatedCtx.getTotalBucket()<= (corellatedCtx.getMaxValue() - corellatedCtx.getMinValue())? corellatedCtx.getTotalBucket() : -1); 
			if(log.isDebugEnabled()) log.debug("Total Bucket Size in Correlated Data Type is: {}",totalBuckets);
			// write totalbucktes -1 means bucket size is greater then(max - min) value
			if (totalBuckets == -1) throw new TSDBException(400,114, "Request parsing error/validation error","Bucket Size is too Large");	
			
			bb.putInt(totalBuckets);
			bb.putShort((short)corellatedCtx.getBaseLineGraphIndex());
			bb.position(bb.position()+2);
			if(log.isTraceEnabled()) log.trace("Position after writing var Data for correlated is {}",bb.position());
			
			
			
		}
		
		
		
		
		private ByteBuffer writeSampleFilter(ByteBuffer bb, String glbMetricId, byte typ, byte opt, int reserve,Double val1,Double val2) {
			// The id goes out in the platform default charset with no length prefix or terminator.
			bb.put(glbMetricId.getBytes());
			return writeMetricFilter(bb, typ, opt, reserve, val1, val2);
			}
		

		public int getMsgSize() {
			return msgSize;
		}

		public void setMsgSize(int msgSize) {
			this.msgSize = msgSize;
		}




		/**
		 * Set from the DTO's opType in init. The writers compare it against opcodes 12, 13, 19 and
		 * 21.
		 */
		public short getOpcode() {
			return opcode;
		}
		
		public void setOpcode(short opcode) {
			this.opcode = opcode;
		}
        
		
		public int getViewBy() {
			return viewBy;
		}
        
		public void setViewBy(int viewBy) {
			this.viewBy = viewBy;
		}
		
		
		public short getDataFilter() {
			return dataFilter;
		}
		public void setDataFilter(short dataFilter) {
			this.dataFilter = dataFilter;
		}
		public short getMtCount() {
			return mtCount;
		}
		public void setMtCount(short mtCount) {
			this.mtCount = mtCount;
		}
		public short getMtOffset() {
			return mtOffset;
		}
		public void setMtOffset(short mtOffset) {
			this.mtOffset = mtOffset;
		}
		public byte getPreset() {
			return preset;
		}
		public void setPreset(byte preset) {
			this.preset = preset;
		}
		public byte getPresetEventDay() {
			return presetEventDay;
		}
		public void setPresetEventDay(byte presetEventDay) {
			this.presetEventDay = presetEventDay;
		}
		
		public boolean isMetricFilter() {
			return metricFilter;
		}
		public void setMetricFilter(boolean metricFilter) {
			this.metricFilter = metricFilter;
		}
		public boolean isSampleFilter() {
			return sampleFilter;
		}
		public void setSampleFilter(boolean sampleFilter) {
			this.sampleFilter = sampleFilter;
		}

		public boolean isBucketConfEnable() {
			return bucketConfEnable;
		}

		public void setBucketConfEnable(boolean bucketConfEnable) {
			this.bucketConfEnable = bucketConfEnable;
		} 
}
