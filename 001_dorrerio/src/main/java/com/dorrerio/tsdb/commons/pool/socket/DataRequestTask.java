/*
 * Sends one pre-framed request to the TSDB over a pooled socket and returns the reply as a
 * little-endian ByteBuffer. readData borrows a socket, writes the request and reads the reply
 * header. It retries when the pool gives no socket, when the server answers opcode 999 with a
 * recovery code, or on socket error code 111. All three causes add to one elapsed_msec, which is
 * compared with recovery_timeout_msec, and a retry sleeps and rewinds the request buffer first.
 * Replies flagged as compressed are LZ4-expanded behind their 32-byte header before being
 * returned.
 */
package com.dorrerio.tsdb.commons.pool.socket;

import com.dorrerio.tsdb.dto.common.BaseRequest;
import com.dorrerio.tsdb.exception.SocketClientException;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("rawtypes")
public class DataRequestTask implements Callable<ByteBuffer> {

	private static final Logger log = LogManager.getLogger(DataRequestTask.class);

	/**
	 * Request frame whose first int is the length of the rest; every retry path rewinds it to 0 so
	 * the next attempt reads that length again.
	 */
	ByteBuffer byteBuffer;
	int maxRetry = TSDBSocketConfiguration.getMaxConnRetry();
	/**
	 * Default time budget is maxRetry sleep intervals; for example 5 retries at 2000 ms give 10000
	 * ms. The field initializers run before any constructor body, so the constructors that take
	 * both values replace this.
	 */
	long recovery_timeout_msec = maxRetry * TSDBSocketConfiguration.getConnMaxthreadSleepMs();
	/**
	 * Stays null unless the dump-on-error setting is positive, in which case the request is
	 * serialized once here and appended to every error log.
	 */
	String reqDtoStr = null;
	
	public DataRequestTask(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}
	
	public DataRequestTask(ByteBuffer byteBuffer, BaseRequest req) {
		this.byteBuffer = byteBuffer;
		int dumpReqOnError = TSDBSocketConfiguration.getDumpReqOnError();
		if(req != null && dumpReqOnError > 0) //because reqDtoStr is used only in exception
			reqDtoStr = new Gson().toJson(req);
	}
	
	/**
	 * The two values are taken as given; recovery_timeout is not derived from max_retry here.
	 */
	public DataRequestTask(ByteBuffer byteBuffer, int max_retry, long recovery_timeout) {
		this.byteBuffer = byteBuffer;
		this.maxRetry = max_retry;
		this.recovery_timeout_msec = recovery_timeout;
	}
	
	public DataRequestTask(ByteBuffer byteBuffer, int max_retry, long recovery_timeout, BaseRequest req) {
		this.byteBuffer = byteBuffer;
		this.maxRetry = max_retry;
		this.recovery_timeout_msec = recovery_timeout;
		int dumpReqOnError = TSDBSocketConfiguration.getDumpReqOnError();
		if(req != null && dumpReqOnError > 0) //because reqDtoStr is used only in exception
			reqDtoStr = new Gson().toJson(req);
	}
	
	/**
	 * Any SocketClientException raised by readData reaches whoever waits on this task.
	 */
	@Override
	public ByteBuffer call() throws Exception {
		return readData();
	}

	private ByteBuffer readData() {
		byte[] result = null;
		SocketHelper socketHelper = null;
		SocketClient clientSock = null;
		ByteBuffer repBuffer = null;
		boolean reTry = false;
		int intialCount = 0;
		long elapsed_msec = 0;
		try {
		do
		{
		  if(log.isDebugEnabled()) log.debug("readData method called...");
			try {
				reTry = false;
				// A helper is fetched on each pass because the opcode-999 path sets it to null
				// after handing its socket back.
				socketHelper = TSDBUtils.getSocketHelper();
				clientSock = socketHelper.getSocket();
				
				//no connection available: wait and retry until the recovery timeout is exceeded
				if(clientSock == null) {
				  if(log.isDebugEnabled()) log.debug("TSDB Connection not created.");
				  // The interval is counted before checkRetry sleeps; with 2000 ms and a 10000 ms
				  // budget, empty pools at elapsed 2000 to 10000 retry, and the sixth fails at
				  // 12000.
				  elapsed_msec = elapsed_msec + TSDBSocketConfiguration.getConnMaxthreadSleepMs();
				  log.error("Error Occured Client connection not establish for code ,110 and httpCode 500 sleep time " + TSDBSocketConfiguration.getConnMaxthreadSleepMs() + " recovery_timeout_msec = " + recovery_timeout_msec + " elapsed_msec = " + elapsed_msec + " intialCount = " + intialCount + " maxRetry = " + maxRetry + " for the request = " + reqDtoStr , "");
				  reTry = this.checkRetry(intialCount, elapsed_msec, 110, reqDtoStr);
				  if (!reTry)
				  {
					// Caught by the SocketClientException handler below; since its code is 110 and
					// not 111, it is rethrown there without another try.
					throw new SocketClientException(500, 110, "Connection with TSDB could not be established.", "Client connection not created.");
				  }
				}
				else {
				  // The length field excludes its own four bytes, so a stored 100 sends 104 bytes;
				  // getInt moved the position by 4, which is why the copy rewinds first.
				  int dataMessageSize = byteBuffer.getInt() + 4; // for size of the array int
	                if(log.isDebugEnabled()) log.debug("Connection created with Request message data Size: {}..",dataMessageSize);
					byte bytes[] = new byte[dataMessageSize];
					byteBuffer.position(0); //moving it to position of 0 to copy the all data

					byteBuffer.get(bytes, 0, bytes.length);
					if(log.isDebugEnabled()) log.debug("Bytebuffer Position after reading data from ByteBuffer before sending it to TSDB, position :{}",byteBuffer.position());
					
					result = clientSock.execute(bytes);

					repBuffer = ByteBuffer.wrap(result);
					if(log.isDebugEnabled()) log.debug("ByteBuffer Size recieved Before Decompressiion: {}",repBuffer.limit());
					// Reply header layout read here: int size at offset 0, short opcode at 4, and
					// the flag byte at 7, read by absolute index without moving the position.
					repBuffer.order(ByteOrder.LITTLE_ENDIAN);
					
					int respMessageSize = repBuffer.getInt();
					//Checking opCode=999 for connection Recovery
					short opCode = repBuffer.getShort();

					byte respCompressFlag = repBuffer.get(7);
					// Rewinds after the relative reads of size and opcode so later parsing starts
					// from the header again.
					repBuffer.position(0);
					if(log.isDebugEnabled()) log.debug("respMessageSize: {}, respCompressFlag : {} , opCode:{}", respMessageSize, respCompressFlag,opCode);
					
					//Code added for identification of connection recovery from TSDB
					if( opCode == 999 )
					{
	                //Start - Code added for extracting the error code and httpcode.
					 try
					 {
	                     // The error code is an int at offset 40 and the HTTP code a short at 44;
	                     // a 999 reply with any other pair leaves reTry false and goes on like a
	                     // normal reply.
	                     repBuffer.position(repBuffer.position()+40);
						 int code = repBuffer.getInt();
	                     short httpCode = repBuffer.getShort();
						 repBuffer.position(0);
	                     
	                     //identify whether TSDB reports that connection recovery is in progress
					 if(code == 5004 && httpCode == 503 || code == 9002 && httpCode == 500){
	                       elapsed_msec = elapsed_msec + TSDBSocketConfiguration.getConnMaxthreadSleepMs();
	                       log.error("Error Occured from TSDB related to recovery mode  ," + opCode + " opcode sent by TSDB  and httpCode " + httpCode + " sleep time " + TSDBSocketConfiguration.getConnMaxthreadSleepMs() + " recovery_timeout_msec = " + recovery_timeout_msec + " elapsed_msec = " + elapsed_msec + " intialCount = " + intialCount + " maxRetry = " + maxRetry + " for the request = " + reqDtoStr , "");
	                       reTry = this.checkRetry(intialCount, elapsed_msec, code, reqDtoStr);
					   }
					   }catch(Exception e)
					   {
	                     log.error("Error Occured from TSDB related to recovery mode  ," + opCode + " sleep time " + TSDBSocketConfiguration.getConnMaxthreadSleepMs() + " recovery_timeout_msec = " + recovery_timeout_msec + " elapsed_msec = " + elapsed_msec + " intialCount = " + intialCount + " maxRetry = " + maxRetry + " for the request = " + reqDtoStr , "");
	                     log.error("Exception occured during checking for Recovery progress  ", e);
					   } 
					   finally
					   {
						 // Hands the socket back as soon as a 999 reply is read; nulling
						 // socketHelper stops the outer finally and the error handlers from
						 // returning or invalidating it again.
						 if(socketHelper != null){
							socketHelper.logStatus();
							try{
								socketHelper.returnSocket(clientSock);
							} catch(Exception e){
								//close socket, Intentionally kept this blank
							}
							socketHelper.logStatus();
							socketHelper = null;
						} 
					   }
					}
	                //End - Code added for extracting the error code and httpcode.
					
					if(respCompressFlag > 0 && (respCompressFlag & 0x08) == 0x08)
					{

						// For a stored size of 1000, 1004 bytes are in the reply: 32 header bytes
						// and 972 compressed bytes, which are decompressed.
						int responseMsgSize = (repBuffer.getInt()) + 4;
						repBuffer.position(0);
						byte[] messageHeader = new byte[32];
						repBuffer.get(messageHeader,0,messageHeader.length);
						byte[] compressedArray = new byte[responseMsgSize - 32];
						if(log.isDebugEnabled()) log.debug("compressedArray:{}", compressedArray.length);
						repBuffer.get(compressedArray,0,compressedArray.length);

						byte[] uncomressedLZ4ByteBuffer = TSDBUtils.uncomressedLZ4ByteBuffer(compressedArray);
						if(log.isDebugEnabled()) log.debug("uncomressedLZ4ByteBuffer: {}", uncomressedLZ4ByteBuffer);

						byte[] finalArray = new byte[messageHeader.length + uncomressedLZ4ByteBuffer.length];
						System.arraycopy(messageHeader, 0, finalArray, 0, messageHeader.length);
						// The header is kept as received and the decompressed body starts right
						// after it at offset 32.
						System.arraycopy(uncomressedLZ4ByteBuffer, 0, finalArray, 32, uncomressedLZ4ByteBuffer.length);

						repBuffer = ByteBuffer.wrap(finalArray);
						repBuffer.order(ByteOrder.LITTLE_ENDIAN);
								
					}
				 }
		    }
			 catch (SocketClientException ioe)
			 {
				log.error("Socket Error Occured for the request = " + reqDtoStr , ioe);
				// On a socket error the connection is invalidated in the pool rather than
				// returned.
				if(socketHelper != null) socketHelper.invalidateObject(clientSock);
				log.error("SocketClientException occured with Error code= " + ioe.getCode() + " , for the request = " + reqDtoStr , ioe);
				// Here elapsed is checked before this sleep is added, so at exactly 10000 of a
				// 10000 ms budget one more attempt still runs.
				if(ioe.getCode() == 111 && elapsed_msec <= recovery_timeout_msec)
	            {
	              try
	              {
	                log.error("Either connection broken error occuered or Recovery in progress with code= " + ioe.getCode() + "  elapsed_msec=" + elapsed_msec + " recovery_timeout_msec=" + recovery_timeout_msec + " , for the request = " + reqDtoStr , "");
					        Thread.sleep(TSDBSocketConfiguration.getConnMaxthreadSleepMs());
	              }
	              catch(InterruptedException ie)
	              {
	                // Restores the interrupt flag and gives up with the original socket error
	                // instead of retrying.
	                Thread.currentThread().interrupt();
	                throw ioe;
	              }
				elapsed_msec = elapsed_msec + TSDBSocketConfiguration.getConnMaxthreadSleepMs();
				reTry = true;
				//re-try to read data
				byteBuffer.position(0);
	            }
	            else
	            {
	              log.error("Either Max Limit has been reached or no error related to connection broken and recovery with code= " + ioe.getCode() + "  elapsed_msec=" + elapsed_msec + " recovery_timeout_msec=" + recovery_timeout_msec  + " , for the request = " + reqDtoStr , "");
	              reTry = false;
	              throw ioe;
	            }
			}
	    	catch (RuntimeException rte)
			{
				log.error("RuntimeException Error Occured for the request = " + reqDtoStr , rte);
				// Unchecked failures during an attempt surface as HTTP 500 with code 110, so they
				// are never retried.
				throw new SocketClientException(500, 110, "Connection with TSDB could not be established.", "Test was not running.", rte);
			}
			catch (TSDBException ioe)
			{
				log.error("TSDBException Error Occured for the request = " + reqDtoStr , ioe);
				// Keeps the TSDB error's HTTP code, code and both messages in the wrapper.
				throw new SocketClientException(ioe.getHttpCode(), ioe.getCode(), ioe.getMessage(), ioe.getDetailedMessage(), ioe);
			}
			catch (Exception e)
			{
			    log.error("Exception Occured ... for the request = " + reqDtoStr , e);
			    if(socketHelper != null) socketHelper.invalidateObject(clientSock);
			    // Any other checked failure becomes HTTP 500 with code 113 after invalidating the
			    // socket.
			    throw new SocketClientException(500, 113, "TSDB response parse error", "error whlie reading data in thread: " + e.getMessage(), e);
	        }
		} while (reTry);
		}
		finally {
			// Runs once, after the loop ends by success or by a throw, and returns the socket of
			// the last attempt unless the opcode-999 path already did.
			if(socketHelper != null){
				socketHelper.logStatus();
				try{
					socketHelper.returnSocket(clientSock);
				} catch(Exception e){
					//close socket, Intentionally kept this blank
				}
				socketHelper.logStatus();
			}
		}
		return repBuffer;
	}
	/**
	 * Decides one retry for the no-socket and recovery cases. The caller has already added this
	 * sleep to elapsed_msec, so the budget check includes the wait about to happen. An interrupt
	 * during the sleep restores the flag and ends retrying. Otherwise the request buffer is
	 * rewound so the next pass re-reads its length from offset 0.
	 */
	private boolean checkRetry(int intialCount, long elapsed_msec, int code, String reqDto) {
		boolean reTry;
		if(elapsed_msec <= recovery_timeout_msec) //retry while still within the recovery timeout
		{
			try
			{
				Thread.sleep(TSDBSocketConfiguration.getConnMaxthreadSleepMs());
			}catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}catch(Exception e)
			{}
			reTry = true;
			byteBuffer.position(0);
		}
		else
		{
			reTry = false;
			log.error("Either Max Limit has been reached or no error related to Recovery progress with  code= " + code + "  elapsed_msec=" + elapsed_msec + " recovery_timeout_msec=" + recovery_timeout_msec + " , for the request = " + reqDto, "");
		}
		return reTry;
	}
}
