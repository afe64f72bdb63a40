/*
 * Turns a CloudWatch GetMetricData response into the application's response DTOs, reading routing
 * data from each result id. Its underscore-separated fields give the graph context or tag group in
 * field 1 and the statistic in field 3. The series index sits in field 4 for ids starting with mt,
 * or in the last field for ids starting with grpExpId. The flat createResponse copies each result
 * into a MetricDataResultDTO with its tag group. The graph createResponse groups results by graph
 * context, derives timing details from the SampleCount series, then builds one ResponseMetricData
 * per series index from parseVariable, parseSubject and parseGTags.
 */
package com.dorrerio.spi.aws.handler;

import com.dorrerio.spi.dto.GetMetricDataResponseDTO;
import com.dorrerio.spi.dto.MetricDataResultDTO;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTag;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.GroupByTagsDTO;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.data.DataContext;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.GraphContext;
import com.dorrerio.tsdb.dto.data.ResponseData;
import com.dorrerio.tsdb.dto.data.ResponseGraphData;
import com.dorrerio.tsdb.dto.data.ResponseMetricData;
import com.dorrerio.tsdb.dto.data.TimeStampDetails;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataResponse;
import software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;

public class MetricDataResHandler {
    private static Logger logger = LogManager.getLogger(MetricDataResHandler.class);

    /**
     * A null response yields a DTO with no group data; any exception during parsing is rethrown as
     * a RuntimeException.
     */
    public DataResponseDTO createResponse(GetMetricDataResponse awsResponse, DataContextRequestDTO dataCtxReq) {
        DataResponseDTO awsDataResponse = new DataResponseDTO();
        try {
            if (awsResponse != null) {
                ResponseData responseData = new ResponseData();
                responseData = parseDataFrequncySpec(awsResponse, dataCtxReq);
                awsDataResponse.setGrpData(responseData);
            }
            return awsDataResponse;
        } catch (Exception e) {        
            throw new RuntimeException("Error parsing AWS response: " + e.getMessage(), e);
        }
    }

    /**
     * Requires a non-null response; results keep the response's order and every DTO carries the
     * same metric, account, region and namespace list.
     */
    public GetMetricDataResponseDTO createResponse(GetMetricDataResponse awsResponse, String cpmName, List<List<SubjectTags>> tags, List<String> nameSpaceList, String accountName, String region) {
        List<MetricDataResultDTO> metricDataResults = new ArrayList<MetricDataResultDTO>();

        List<MetricDataResult> metricDataResList = awsResponse.metricDataResults();

        for (int i = 0; i < metricDataResList.size(); i++) {
            MetricDataResult metricDataRes = metricDataResList.get(i);
            MetricDataResultDTO metricDataResDTO = new MetricDataResultDTO();
            metricDataResDTO.setId(metricDataRes.id());
            metricDataResDTO.setLabel(metricDataRes.label());
            metricDataResDTO.setMetric(cpmName);
            // The flat request asks every series for its Average.
            metricDataResDTO.setAggregation("Average");
            metricDataResDTO.setDataSourceName(accountName);
            metricDataResDTO.setRegion(region);
            metricDataResDTO.setNamespace(nameSpaceList);
            // Tags are matched to results by the tag-group index the id carries ("mt_<group>_..."),
            // and a result whose group is past the end of tags gets an empty tag list.
            int tagGroup = Integer.parseInt(metricDataRes.id().split("_")[1]);
            // Ids must have a numeric second field; a negative one makes tags.get throw.
            if(tagGroup < tags.size()){
                List<List<SubjectTags>> subTags = new ArrayList<>();
                // The group's tag list is wrapped in a one-element outer list: id mt_2_... with
                // three groups gets [tags[2]].
                subTags.add(tags.get(tagGroup));
                metricDataResDTO.setTags(subTags);
            }else{
                metricDataResDTO.setTags(new ArrayList<>());
            }
            metricDataResDTO.setTimestamps(metricDataRes.timestamps());
            metricDataResDTO.setValues(metricDataRes.values());
            metricDataResults.add(metricDataResDTO);
        }

        GetMetricDataResponseDTO responseDTO = new GetMetricDataResponseDTO();
        responseDTO.setMetricDataResults(metricDataResults);
        return responseDTO;
    }

    /**
     * Builds one ResponseGraphData per graph context in the request, in index order, and returns
     * them as the frequency list; any exception is rethrown as a RuntimeException.
     */
    private ResponseData parseDataFrequncySpec(GetMetricDataResponse awsResponse, DataContextRequestDTO dataCtxReq) {
        ResponseData responseData = new ResponseData();

        try {
            List<ResponseGraphData> mFrequncyList = new ArrayList<>();
            DataContext dataCtx = dataCtxReq.getDataCtx();
            GraphContext[] gCtxList = dataCtx.getgCtx();
            Duration duration = dataCtxReq.getDuration();
            logger.info("duration in MetricDataResHandler: {}", duration);

            // A start of 125000 ms gives (125000 - 9000) / 1000 = 116 s; integer division drops
            // any remaining milliseconds.
            long st = (duration.getSt() - 9000)/1000; //subtracting 9000 ms and converting to seconds
            // Any end below 1000 ms divides to 0, which switches on the start-time filtering
            // below.
            long et = (duration.getEt())/1000; //converting to seconds
            logger.info("st in MetricDataResHandler    "+st);

            for (int i = 0; i < gCtxList.length; i++) {
                ResponseGraphData responseGraphData = new ResponseGraphData();
                List<MetricDataResult> mtdataGctxIdBasedList = new ArrayList<>();
                int sampleCount = 0, mtCount = 0, grpBymtCount = 0;
                long lastSampleTimestamp = 0;

                // Every result is scanned once per graph context, so the filtering below is
                // repeated for each context.
                for (MetricDataResult mtDataResult: awsResponse.metricDataResults()) {
                    //filter on start time when no end time is given
                    if (et == 0) {
                        MetricDataResult finalMtDataResult = mtDataResult;
                        logger.debug("finalMtDataResult: {}", finalMtDataResult.toString());
                        // Only points strictly after st are kept, and values are picked by the
                        // same indices so they stay paired: st 116 with timestamps 100, 116, 120 s
                        // keeps only index 2.
                        List<Instant> filteredTimestamps = finalMtDataResult.timestamps().stream()
                                .filter(timestamp ->  timestamp.getEpochSecond() > st)
                                .collect(Collectors.toList());
                        System.out.println("filteredTimestamps    "+filteredTimestamps);

                        // Find indices of timestamps that fall within the range
                        List<Integer> indices = IntStream.range(0, finalMtDataResult.timestamps().size())
                                .filter(index -> finalMtDataResult.timestamps().get(index).getEpochSecond() > st)
                                .boxed()
                                .collect(Collectors.toList());
                        System.out.println("indices    "+indices);

                        // Use the indices to get the corresponding values
                        List<Double> filteredValues = indices.stream()
                                .map(finalMtDataResult.values()::get)
                                .collect(Collectors.toList());
                        System.out.println("filteredValues    "+filteredValues);

                        // The rebuilt result replaces the loop variable, so the id checks and
                        // counts below see only the kept points.
                        mtDataResult = finalMtDataResult.toBuilder().timestamps(filteredTimestamps).values(filteredValues).build();
                        System.out.println("mtDataResult    "+mtDataResult);
                    }

                    // Compared as text, so the id's second field must be written exactly as the
                    // index, such as 3 and not 03.
                    String gctxId = mtDataResult.id().split("_")[1];
                    if (gctxId.equals(Integer.toString(i))) {
                        mtdataGctxIdBasedList.add(mtDataResult);

                        // Ids need at least four underscore-separated fields, or this index throws
                        // and the whole parse fails.
                        String stats = mtDataResult.id().split("_")[3];
                        if (stats.equals("SampleCount")) {
                            // mtCount counts every SampleCount result for this context, including
                            // group-by ones.
                            mtCount+=1;
                            //for group by case mtCount will be increased as per grpBy key values
                            if (mtDataResult.id().startsWith("grpExpId")) {
                                grpBymtCount += 1;
                            }
                            // sampleCount and lastSampleTimestamp are overwritten by each
                            // SampleCount result, so the last one for this graph context wins.
                            // Index 0 holds the oldest point: the request handler sorts each series by time.
                            // With no points, the adjusted start is used instead: st 116 gives
                            // 116000 ms.
                            sampleCount = (int) mtDataResult.timestamps().stream().count();
                            if(sampleCount != 0)
                                lastSampleTimestamp = mtDataResult.timestamps().get(0).getEpochSecond() * 1000;
                            else
                                lastSampleTimestamp = st*1000;
                        }
                    }
                }

                //for group by case mtCount will be no. of grpBy keys
                if (grpBymtCount != 0) {
                    // Group-by results take over the count entirely: two mt and three grpExpId
                    // SampleCount results give 3, not 5.
                    mtCount = grpBymtCount;
                }
                // With no SampleCount result for this context, count, mtCount and st all stay 0,
                // so no series are built below.
                TimeStampDetails timeStampDetails = getTSDetails(sampleCount, mtCount, lastSampleTimestamp, duration);
                responseGraphData.setTsDetail(timeStampDetails);
                // The graph entry is listed before its data is filled; the data list is attached
                // by reference, so later additions in parseMetricData show up in it.
                mFrequncyList.add(responseGraphData);

                List<ResponseMetricData> responseMetricDataList = new ArrayList<>();
                responseGraphData.setData(responseMetricDataList);

                // j runs over series indices 0 to mtCount - 1, each matched to the series field of
                // the ids.
                for(int j = 0; j < responseGraphData.getTsDetail().getMtCount(); j++) {
                    parseMetricData(mtdataGctxIdBasedList, responseGraphData, gCtxList[i], i, j);
                }
            }

            responseData.setMFrequency(mFrequncyList);
            return responseData;
        } catch (Exception e) {
            throw new RuntimeException("Error parsing AWS response: " + e.getMessage(), e);
        }
    }

    /**
     * partial is always false, and frequency falls back to 60 when the request's viewBy is 0.
     */
    private TimeStampDetails getTSDetails(int sampleCount, int mtCount, long lastSampleTimestamp, Duration duration) {
        TimeStampDetails timeStampDetails = new TimeStampDetails();

        timeStampDetails.setCount(sampleCount);
        timeStampDetails.setMtCount(mtCount);
        timeStampDetails.setSt(lastSampleTimestamp);
        timeStampDetails.setPartial(false);

        int viewBy = duration.getViewBy();
        if (viewBy != 0) {
            timeStampDetails.setFrequency(viewBy);
        } else {
            timeStampDetails.setFrequency(60);
        }

        return timeStampDetails;
    }

    /**
     * Collects the results of series j within graph context i: mt ids match on field 4 and
     * grpExpId ids on their last field; ids with other prefixes are ignored. Group-by results are
     * used in preference when any match, and the series is added to the graph only if a non-empty
     * SampleCount result set its count.
     */
    private void parseMetricData(List<MetricDataResult> awsMetricDataGctxIdBasedList, ResponseGraphData responseGraphData, GraphContext gCtx, int i, int j) {
        ResponseMetricData responseMetricData = new ResponseMetricData();
        List<MetricDataResult> mtDatadimCountBasedList = new ArrayList<>();
        List<MetricDataResult> grpByMtDatadimCountBasedList = new ArrayList<>();

        for (MetricDataResult mtData : awsMetricDataGctxIdBasedList) {
            if (mtData.id().startsWith("mt")) {
                String dimCount = mtData.id().split("_")[4];
                if (dimCount.equals(Integer.toString(j))) {
                    mtDatadimCountBasedList.add(mtData);
                }
            } else if (mtData.id().startsWith("grpExpId")) {
                String grpByCount = mtData.id().split("_")[mtData.id().split("_").length - 1];
                if (grpByCount.equals(Integer.toString(j))) {
                    grpByMtDatadimCountBasedList.add(mtData);
                }
            }
        }

        if ((mtDatadimCountBasedList != null && !mtDatadimCountBasedList.isEmpty()) || (grpByMtDatadimCountBasedList != null && !grpByMtDatadimCountBasedList.isEmpty())) {
            if (!grpByMtDatadimCountBasedList.isEmpty()) {
                parseVariable(grpByMtDatadimCountBasedList, responseMetricData);
            } else {
                parseVariable(mtDatadimCountBasedList, responseMetricData);
            }

            // parseVariable skips empty results, so a series whose SampleCount has no points never
            // gets a count and is dropped here.
            if (responseMetricData.getCount() != null && responseMetricData.getCount().length != 0) {
                SubjectContext subCtx = new SubjectContext();
                if (!grpByMtDatadimCountBasedList.isEmpty()) {
                    subCtx = parseSubject(gCtx, grpByMtDatadimCountBasedList);
                } else {
                    subCtx = parseSubject(gCtx, mtDatadimCountBasedList);
                }
                responseMetricData.setSubject(subCtx);

                GTagsContext gTagsCtx = parseGTags(gCtx, responseMetricData);
                responseMetricData.setgTags(gTagsCtx);

                MeasureCtx measureCtx = gCtx.getMeasure();
                responseMetricData.setMeasure(measureCtx);
                // The context index is stored as a byte, so only indices 0 to 127 keep their
                // value.
                responseMetricData.setGctxIndex((byte) i);

                (responseGraphData.getData()).add(responseMetricData);
            }
        }
    }

    /**
     * Builds a one-tag subject named by the first result's label under the app name Default, with
     * metadata of joined keys: for mt ids the request subject's tag keys, otherwise group-by
     * subject keys then group-by tag keys. Example: subject keys region and tag keys env, team
     * give region>env>team.
     */
    private SubjectContext parseSubject(GraphContext gCtx, List<MetricDataResult> mtDataList) {
        SubjectContext subCtx = new SubjectContext();
        // The list must be non-empty, since get(0) runs before the checks below; both callers pass
        // a list already found non-empty.
        String sNameVal = mtDataList.get(0).label();
        String appName = "Default";
        String sMetaVal = null;

        if (mtDataList != null && !mtDataList.isEmpty() && mtDataList.get(0).id() != null && mtDataList.get(0).id().startsWith("mt")) {
            if (gCtx.getSubject() != null && gCtx.getSubject().getTags() != null) {
                sMetaVal = gCtx.getSubject().getTags().stream()
                .map(SubjectTags::getKey)
                .collect(Collectors.joining(">"));
            }
        } else {
            String sMetaValForSubCount = null;
            String sMetaValForTagCount = null;

            if (gCtx.getmOpSpec() != null) {
                if (gCtx.getmOpSpec().getGrpBySubCount() != null && !gCtx.getmOpSpec().getGrpBySubCount().isEmpty()) {
                    sMetaValForSubCount = gCtx.getmOpSpec().getGrpBySubCount().stream()
                    .map(GroupByTagsDTO::getKey)
                    .collect(Collectors.joining(">"));
                }

                if (gCtx.getmOpSpec().getGrpByTagCount() != null && !gCtx.getmOpSpec().getGrpByTagCount().isEmpty()) {
                    sMetaValForTagCount = gCtx.getmOpSpec().getGrpByTagCount().stream()
                    .map(GroupByTagsDTO::getKey)
                    .collect(Collectors.joining(">"));
                }
            }

            if (sMetaValForTagCount != null && !sMetaValForTagCount.isEmpty()) {
                // With no group-by tag keys, metadata is the subject keys alone, or null when
                // there are none of either.
                sMetaVal = (sMetaValForSubCount != null && !sMetaValForSubCount.isEmpty()) ? sMetaValForSubCount + ">" + sMetaValForTagCount : sMetaValForTagCount;
            } else {
                sMetaVal = sMetaValForSubCount;
            }
        }

        subCtx.getTags().add(new SubjectTags(null, null, (short) 0, sMetaVal, sNameVal, appName));
        return subCtx;
    }

    /**
     * Always returns a context holding an empty list of tag groups.
     */
    private GTagsContext parseGTags(GraphContext gCtx, ResponseMetricData responseMetricData) {
        GTagsContext gTagsCtx = new GTagsContext();
        List<List<GTag>> tagsList = new ArrayList<>();
        gTagsCtx.setgTag(tagsList);
        return gTagsCtx;
    }

    /**
     * Each non-empty result of the series is copied into the field its statistic names, with
     * timestamps turned to milliseconds. Timestamps are overwritten by each result, so the last
     * one wins, and Average, Sum, Last and unknown statistics all land in avg, so a later one of
     * these replaces an earlier one.
     */
    private void parseVariable(List<MetricDataResult> awsMetricDataGctxIdBasedList, ResponseMetricData metricDataSpect) {
        for (MetricDataResult awsMetricData : awsMetricDataGctxIdBasedList) {
            int size = awsMetricData.values().size();
            if(size == 0)
                continue;

            double[] avg = new double[size], min = new double[size], max = new double[size], count = new double[size], sumCount = new double[size];
            long[] timestamps = new long[size];
            // Field 3 of the id names the statistic; matching is exact and case-sensitive.
            String stats = awsMetricData.id().split("_")[3];
            List<Double> series = new ArrayList<>();
            List<Long> timeseries = new ArrayList<>();

            // the request handler has already sorted each series oldest to latest, so the order is kept
            for (int i = 0; i < size; i++) {
                // Timestamps are converted from seconds to milliseconds.
                series.add(awsMetricData.values().get(i));
                timeseries.add(awsMetricData.timestamps().get(i).getEpochSecond()*1000);
            }
            timestamps = timeseries.stream().mapToLong(Long::longValue).toArray();
            metricDataSpect.setTimestamps(timestamps);

            // The switch only chooses the target field; every case copies the series unchanged.
            switch (stats) {
                case "Average":
                    avg = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setAvg(avg);
                    break;
                case "Sum":
                    avg = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setAvg(avg);
                    break;
                case "SampleCount":
                    count = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setCount(count);
                    break;
                case "Last":
                    avg = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setAvg(avg);
                    break;
                case "Minimum":
                    min = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setMin(min);
                    break;
                case "Maximum":
                    max = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setMax(max);
                    break;
                case "SumCount":
                    sumCount = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setSumCount(sumCount);
                    break;
                default:
                    avg = series.stream().mapToDouble(Double::doubleValue).toArray();
                    metricDataSpect.setAvg(avg);
                    break;
            }
        }

    }
}
