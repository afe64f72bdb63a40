/*
 * Saves each derived-metric request as JSON in a directory taken from the NS_WDIR environment
 * variable or the common work path, and can later read those files back and resend them to TSDB
 * through TSDBAdapter. persistDerivedMetric makes sure the directory exists and writes one file
 * per metric expression. reloadDerivedMetrics lists the directory, orders the files by name and
 * passes them to sendReloadRequestToTSDB. That method resends each request and retries, after a
 * pause, the ones whose reply says the subject or measure is missing. deleteDerivedMetrics removes
 * files by the group and metric part of their names, and the JSON mapper and retry counter belong
 * to the instance.
 */
package com.dorrerio.tsdb.derived;

import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.tsdb.adapter.TSDBAdapter;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.MetricExpression;
import com.dorrerio.tsdb.exception.TSDBException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class TSDBRestoreDerivedMetric
{
  private static final Logger  log                 = LogManager.getLogger(TSDBRestoreDerivedMetric.class);
  ObjectMapper mapper     = new ObjectMapper();
  /**
   * Computed once when the class loads; NS_WDIR wins when set, but getOrDefault still calls
   * CommonUtil.getWorkPath() to build the default argument.
   */
  static String derivedMetricDirPath  = System.getenv().getOrDefault("NS_WDIR", CommonUtil.getWorkPath()) + "/" + "tsdb/derived_metrics";
  private TSDBAdapter tsdbAdapter  = new TSDBAdapter();
  /**
   * Counts reload passes for the life of the object; since it is incremented before the check
   * below, at most 10 passes run in total, the first one included.
   */
  private int reloadAttampts = 0;
  
  public void persistDerivedMetric(DataContextRequestDTO reqDTO) throws TSDBException
  {
    try
    {
    
      /* Create File on given path */
      if(log.isInfoEnabled())
        log.info("file path: {} ", derivedMetricDirPath);
      File newDirectory = new File(derivedMetricDirPath);
      // mkdirs returns false both when the directory already exists and when creation fails, so
      // the exists check below tells the two apart.
      boolean isCreated = newDirectory.mkdirs();
      if (isCreated) 
      {
        log.info("Successfully created directories, path: {}", newDirectory.getCanonicalPath());
      }
      else 
      {
        if(!newDirectory.exists())
        {
          throw new TSDBException(400, 119, "TSDB Tomcat general error", "Unable to create directory at" + derivedMetricDirPath);
        }
        else
        {
          log.info("Directory path already exist, path: {}", newDirectory.getCanonicalPath());
        }
      }
      String groupName  =  reqDTO.getDataCtx().getDerivedCtx().getDetails().getgName() ;
      
      /* One file will be created per expression basis */
      for(MetricExpression metricExcpression: reqDTO.getDataCtx().getDerivedCtx().getMetricExpression())
      {
        // The file name is yyyyMMddHHmmss_<group>_<metric>. deleteDerivedMetrics matches on the
        // text after the timestamp, whole or up to an underscore, and reload order follows this name.
        File derivedFile = new File(derivedMetricDirPath + File.separator + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + groupName + "_" + metricExcpression.getDerivedMName());
        // Comparing canonical parents rejects a group or metric name whose separators or ".."
        // segments would put the file anywhere but directly in the derived-metric directory.
        if(!isInsideDirectory(newDirectory, derivedFile))
        {
          throw new TSDBException(400, 119, "TSDB Tomcat general error", "Invalid derived metric file name for group " + groupName);
        }
        // Each expression's file holds the whole request, not only that expression, so a request
        // with three expressions writes three copies of the same JSON under different names.
        mapper.writeValue(derivedFile, reqDTO);
      }
    }catch(Exception e)
    {
      // Every failure, including the TSDBException thrown above, is wrapped again in a new
      // TSDBException with the same codes.
      throw new TSDBException(400, 119, "TSDB Tomcat general error", "Exception has occured during restoring derived metric data from file" + e.getMessage(), e);
    }
  }

  /**
   * Returns false when the canonical file has no parent; canonical forms resolve links and
   * relative segments before the equality check.
   */
  private static boolean isInsideDirectory(File directory, File file) throws java.io.IOException
  {
    File parent = file.getCanonicalFile().getParentFile();
    return parent != null && parent.equals(directory.getCanonicalFile());
  }

  void reloadDerivedMetrics() throws TSDBException
  {
    try
    { 
      if(log.isDebugEnabled())
        log.debug("file path = {}:", derivedMetricDirPath);
      File   folder  =  new File(derivedMetricDirPath);
      if(folder != null && folder.exists())
      {
      File[] listOfFiles = folder.listFiles();
      if (listOfFiles != null && listOfFiles.length > 0) 
      {
        // The TreeMap orders entries by file name, and because every name starts with a
        // fixed-width yyyyMMddHHmmss stamp, name order is also oldest-first order.
        Map<String, File> derivedFileMap = new TreeMap<>();
        for (File file : listOfFiles)
        {
          // Subdirectories are added too; sendReloadRequestToTSDB skips them through its isFile
          // check.
          derivedFileMap.put(file.getName(), file);
        }
        sendReloadRequestToTSDB(derivedFileMap);
      } 
      else 
      {
        log.info("no file to restore at path {}:", derivedMetricDirPath);
      }
    }
      else
      {
        log.info("dir not found for reload metric at path {}:", derivedMetricDirPath);
      }
      
    } catch (Exception e) {
      throw new TSDBException(400, 119, "TSDB Tomcat general error", "Exception has occured during restoring derived metric data from file" + e.getMessage(), e);
    }
  }
  
  /**
   * Each pass parses every file into a request, marks it as a restore and sends it; only files
   * whose status reports a missing subject or measure go into the map for the next pass, which
   * reuses this method recursively.
   */
  private void sendReloadRequestToTSDB(Map<String, File> derivedFileMap) throws TSDBException
   {
      Map<String, File>  roloadErrorDerivedMap  =  new TreeMap<>();
    for (Map.Entry<String, File> fileEntry : derivedFileMap.entrySet()) 
    {
      if (fileEntry.getValue().isFile()) 
      {
        try
        {
          DataContextRequestDTO  reqDTO     = mapper.readValue(fileEntry.getValue(), DataContextRequestDTO.class);
          reqDTO.setRestoreDerived(true);
          DataResponseDTO dataResDTO =  tsdbAdapter.getDataDTO(reqDTO);
          // A reply with no status counts as an empty message, so that file is treated as done and
          // not retried.
          String  msg =  dataResDTO.getStatus() == null ? "" : dataResDTO.getStatus().getMsg();
          String  detailedMsg = dataResDTO.getStatus() == null ? "" : dataResDTO.getStatus().getDetailedMsg();
          if("Subject/Measure does not exist".equals(msg) || "Subject/Measure does not exist".equals(detailedMsg))
          {
            roloadErrorDerivedMap.put(fileEntry.getValue().getName(), fileEntry.getValue());
          }
        }catch(Exception e)
        {
          // One unreadable file or failed send stops the whole pass, including files later in name
          // order.
          throw new TSDBException(400, 119, "TSDB Tomcat general error", "Exception has occured in sendReloadRequestToTSDB method" + e.getMessage(), e);
}
      }
    }
    reloadAttampts ++;
    if(reloadAttampts < 10  && roloadErrorDerivedMap.size()  > 0)
    {
      log.info(": {} derived metrics still need to reload in attampt {} ", roloadErrorDerivedMap.size() , reloadAttampts);
      try
      {
        // Blocks the calling thread for 300000 ms (5 minutes) before each retry, so nine retries
        // hold it for about 45 minutes.
        Thread.sleep(300000);
        sendReloadRequestToTSDB(roloadErrorDerivedMap);
      }catch(InterruptedException e)
      {
        throw new TSDBException(400, 119, "TSDB Tomcat general error",  e.getMessage(), e);

      }
    }
   }

  /**
   * Deletes every file whose name after the timestamp equals name or starts with name and "_". For
   * example, "grp_m1" matches <ts>_grp_m1 and "grp" every metric of group grp. A null name deletes nothing.
   */
  public void deleteDerivedMetrics(String name) throws TSDBException
  {
    try
    { 
      File   folder  =  new File(derivedMetricDirPath);
      if(folder != null && folder.exists())
      {
      File[] listOfFiles = folder.listFiles();
      if (listOfFiles != null && listOfFiles.length > 0) 
      {
        for (File file : listOfFiles)
        {
          // arr.length > 2 requires at least two underscores, and rest drops only the timestamp;
          // for "<ts>_grp_m1", rest is "grp_m1", so "gr" matches nothing, since neither "gr"
          // equals it nor "gr_" begins it.
          String[] arr = file.getName().split("_");
          String rest = file.getName().substring(file.getName().indexOf('_') + 1);
          if(name != null && arr.length > 2 && (name.equals(rest) || rest.startsWith(name + "_")))
          {
            Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
          }
        }
   } 
      else 
      {
        log.info("no file to delete at path {}:", derivedMetricDirPath);
      }
    }
      else
      {
        log.info("dir not found to delete metric at path {}:", derivedMetricDirPath);
      }
      
    } catch (Exception e) {
      throw new TSDBException(400, 119, "TSDB Tomcat general error", "Exception has occured during delete derived metric data from file" + e.getMessage(), e);
    }
  }
  
  
  /**
   * Runs one reload with a fresh instance and prints any failure's stack trace.
   */
  public static void main(String[] args)
  {
    try
    {
      (new TSDBRestoreDerivedMetric()).reloadDerivedMetrics();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
