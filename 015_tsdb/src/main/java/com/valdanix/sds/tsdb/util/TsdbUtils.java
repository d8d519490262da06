/*
 * Helpers for TSDB writes and values. log reports a failed write by source: type conflicts are
 * logged as warnings and other service errors as errors. For service exceptions it also hands the
 * message and the sent datapoints to a background analysis. That analysis runs on one daemon
 * thread and scans the message with two patterns; the captured indices locate the offending value
 * in the datapoints, which is then logged. tryConvertToDouble turns a raw factor value into a
 * Double through several conversion attempts.
 */
package com.valdanix.sds.tsdb.util;

import com.baidubce.BceServiceException;
import com.baidubce.services.tsdb.model.Datapoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdanix.util.number.NumberUtil;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsdbUtils {
    private static final Logger logger = LoggerFactory.getLogger(TsdbUtils.class);

    /**
     * A single daemon thread, so analyses run one at a time in submit order and never keep the JVM
     * alive; its threads are named after this class.
     */
    private static final ExecutorService EXECUTOR = new ScheduledThreadPoolExecutor(1,
            new BasicThreadFactory.Builder()
                    .namingPattern(TsdbUtils.class.getSimpleName() + "-schedule-pool-%d")
                    .daemon(true)
                    .build());

    /**
     * Captures the datapoint index, the row and column in that datapoint's values matrix, and the
     * earlier field type of 2 to 8 capital letters; a match needs a whitespace character after
     * "request".
     */
    public static final Pattern PATTERN = Pattern.compile("datapoints\\[(\\d+)]\\.values\\[(\\d+)]\\[(\\d+)] field type conflict with previous field type ([A-Z]{2,8}) in the request\\s");
    /**
     * Captures the same three indices, e.g. "datapoints[2].values[0][1] field type conflict with
     * metric field type STRING" points at datapoint 2, row 0, column 1.
     */
    public static final Pattern PATTERN2 = Pattern.compile("datapoints\\[(\\d+)]\\.values\\[(\\d+)]\\[(\\d+)] field type conflict with metric field type STRING");

    public static void log(String source, List<Datapoint> pointList, Exception e){
        String message = e.getMessage();
        // Without a message nothing is logged at all, not even the exception class.
        if (message == null) {
            return;
        }

        if (e instanceof BceServiceException) {
            BceServiceException bse = (BceServiceException) e;
            // A message containing "field type conflict with" is logged as a warning, and any
            // other service error as an error.
            boolean warnBceServiceException = warnBceServiceException(message);
            if (warnBceServiceException) {
                logger.warn("source:{} - BceServiceException, errorCode:{} message:{}",
                        source, bse.getErrorCode(), message);
            }else {
                logger.error("source:{} - BceServiceException, errorCode:{} message:{}",
                        source, bse.getErrorCode(), message);
            }
            // Only service exceptions go on to the analysis; other exceptions are just logged.
            exceptionAnalyze(e, pointList);
        } else {
            logger.error("source:{} - Exception, class:{} message:{}",
                    source, e.getClass().getName(), message);
        }
    }


    private static boolean warnBceServiceException(String message) {
        return message.contains("field type conflict with");
    }

    public static void exceptionAnalyze(Exception e, List<Datapoint> datapoints) {
        String message = e.getMessage();
        if (message == null) {
            return;
        }
        // The task runs later on EXECUTOR, so the datapoints list is read from another thread
        // after this method returns and must not change in the meantime; an exception thrown
        // inside the task stays in the discarded Future.
        EXECUTOR.submit(() -> {
            // Both patterns are tried on every message, and each one may match several times.
            match1(message, datapoints);
            match2(message, datapoints);
        });
    }

    private static void match1(String message, List<Datapoint> datapoints) {
        Matcher matcher = PATTERN.matcher(message);
        while (matcher.find()) {
            MatchResult matchResult = matcher.toMatchResult();
            String group1 = matchResult.group(1);
            // Index text that cannot be parsed falls back to 0; the indices must be valid for the
            // list passed to log, or the lookups below throw.
            int datapointsIndex = NumberUtils.toInt(group1, 0);

            String group2 = matchResult.group(2);
            int valuesMatrixIndex0 = NumberUtils.toInt(group2, 0);

            String group3 = matchResult.group(3);
            int valuesMatrixIndex1 = NumberUtils.toInt(group3, 0);

            String group4 = matchResult.group(4);
            String type = group4;

            // The datapoint, the row and the column are resolved in that order to reach the single
            // conflicting JSON value.
            Datapoint datapoint = datapoints.get(datapointsIndex);
            List<List<JsonNode>> values = datapoint.getValues();
            JsonNode jsonNode = values.get(valuesMatrixIndex0).get(valuesMatrixIndex1);

            logger.warn("match1 - conflict previous. tags:{} metric:{} field:{} previous field type:{} value:{}",
                    datapoint.getTags().get("deviceId"), datapoint.getMetric(), datapoint.getField(), type, jsonNode.toString());
        }
    }

    private static void match2(String message, List<Datapoint> datapoints) {
        Matcher matcher = PATTERN2.matcher(message);
        while (matcher.find()) {
            MatchResult matchResult = matcher.toMatchResult();
            String group1 = matchResult.group(1);
            // Same index parsing and lookup as match1; this pattern captures no earlier type.
            int datapointsIndex = NumberUtils.toInt(group1, 0);

            String group2 = matchResult.group(2);
            int valuesMatrixIndex0 = NumberUtils.toInt(group2, 0);

            String group3 = matchResult.group(3);
            int valuesMatrixIndex1 = NumberUtils.toInt(group3, 0);

            Datapoint datapoint = datapoints.get(datapointsIndex);
            List<List<JsonNode>> values = datapoint.getValues();
            JsonNode jsonNode = values.get(valuesMatrixIndex0).get(valuesMatrixIndex1);

            logger.warn("match2 - conflict metric STRING. tags:{} metric:{} field:{} value:{}",
                    datapoint.getTags().get("deviceId"), datapoint.getMetric(), datapoint.getField(), jsonNode.toString());
        }
    }

    public static Double tryConvertToDouble(String factorCode, Object source) {

        //多尝试一下，字符串拿不到double值会有可能
        Double value = NumberUtil.doubleConvert(source);
        // doubleConvert is tried first, then longConvert, and only a String source that both
        // reject goes on to the text cleanup.
        if (value == null) {
            Long longValue = NumberUtil.longConvert(source);
            if (longValue != null) {
                value = longValue.doubleValue();
            }
            // Text starting with "00" gives null at once; for the two listed factor codes a
            // trailing "ug" is cut before convertDouble, e.g. "35ug" becomes "35".
            if (value == null && source instanceof String) {
                String str = (String) source;
                //防止值可能是 009900 这种形式
                if (str.startsWith("00")) {
                    return null;
                }
                //去掉这两个因子值末尾的单位 ug
                if ((Objects.equals("KMWHPM2_5Women", factorCode)
                        || Objects.equals("KMWHPM2_5Man", factorCode)) && str.endsWith("ug")) {
                    str = str.substring(0, str.length() - 2);
                }
                value = NumberUtil.convertDouble(str);
            }

        }

        return value;
        
    }
}
