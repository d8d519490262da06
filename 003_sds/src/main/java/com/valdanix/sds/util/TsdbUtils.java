/*
 * TSDB helpers held as static members of an enum with no constants, so it has no instances.
 * exceptionAnalyze passes a write-failure message to a single background daemon thread, which
 * finds each field-type conflict the message reports and logs the matching datapoint value and
 * factor. tryConvertToDouble coerces a raw factor value to a double. insertSqlToUpdateSql turns
 * the INSERT rows of a classpath script into UPDATE statements printed to standard out.
 */
package com.valdanix.sds.util;

import com.alibaba.fastjson.JSON;
import com.baidubce.services.tsdb.model.Datapoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Splitter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.util.number.NumberUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

public enum TsdbUtils {
    ;

    private ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("TsdbUtils-pool-%d").build();
    /**
     * One daemon thread runs the analysis tasks; it does not keep the JVM alive, so tasks still
     * queued at exit are lost.
     */
    private static final ExecutorService EXECUTOR
            = new ScheduledThreadPoolExecutor(1,
            new BasicThreadFactory.Builder().namingPattern("TsdbUtils-schedule-pool-%d").daemon(true).build());
    private static final Logger logger = LoggerFactory.getLogger(TsdbUtils.class);
    /**
     * Matches one conflict entry such as "datapoints[3].values[0][1] field type conflict with
     * previous field type FLOAT in the request ", with groups for the datapoint, row and column
     * indexes and a type of 2 to 8 capital letters; the trailing whitespace is required.
     */
    static final Pattern PATTERN = Pattern.compile("datapoints\\[(\\d+)]\\.values\\[(\\d+)]\\[(\\d+)] field type conflict with previous field type ([A-Z]{2,8}) in the request\\s");

    /**
     * Returns at once, and the lists are read later on the background thread, so they must not
     * change after the call. The datapoint index also picks the factor, so the two lists must be
     * parallel. An out-of-range index ends the task, and its exception stays in the discarded
     * Future.
     */
    public static void exceptionAnalyze(Exception e, final List<DeviceFactorData> factors, final List<Datapoint> datapoints) {
        logger.info("Exception: " + e.getClass().getName());
        final String message = e.getMessage();
        if (message != null) {
            EXECUTOR.submit(() -> {
                Matcher matcher = PATTERN.matcher(message);
                while (matcher.find()) {
                    MatchResult matchResult = matcher.toMatchResult();
                    String group1 = matchResult.group(1);
                    int datapointsIndex = NumberUtils.toInt(group1, 0);
                    String group2 = matchResult.group(2);
                    int valuesMatrixIndex0 = NumberUtils.toInt(group2, 0);
                    String group3 = matchResult.group(3);
                    int valuesMatrixIndex1 = NumberUtils.toInt(group3, 0);
                    String type = matchResult.group(4);

                    Datapoint datapoint = datapoints.get(datapointsIndex);
                    List<List<JsonNode>> values = datapoint.getValues();
                    JsonNode jsonNode = values.get(valuesMatrixIndex0).get(valuesMatrixIndex1);
                    DeviceFactorData data = factors.get(datapointsIndex);
                    logger.warn("Metric field type {}, datapoint value {}, factor value {}", type, jsonNode.toString(), JSON.toJSONString(data));
                }
            });
        }
    }

    /**
     * Tries a double conversion, then a long conversion widened to double. Only if both give null
     * for a String is the text cleaned and tried once more. Strings starting "00" give null. For
     * the two listed factor codes a trailing "ug" is cut, so "35ug" becomes "35".
     */
    public static Double tryConvertToDouble(String factorCode, Object source) {
        Double value = NumberUtil.doubleConvert(source);
        if (value == null) {
            Long longValue = NumberUtil.longConvert(source);
            if (longValue != null) {
                value = longValue.doubleValue();
            }
            if (value == null && source instanceof String) {
                String str = (String) source;
                if (str.startsWith("00")) {
                    return null;
                }
                if ((Objects.equals("KMWHPM2_5Women", factorCode) || Objects.equals("KMWHPM2_5Man", factorCode))
                        && str.endsWith("ug")) {
                    str = str.substring(0, str.length() - 2);
                }
                value = NumberUtil.convertDouble(str);
            }

        }
        return value;
    }
    
    /**
     * Only statements containing exactly "values(" are used, and their first six values are read
     * as id, device type, factor code, sample value, value type and value object id. The resource
     * must be a plain file, since getFile cannot resolve one packed inside a jar.
     */
    public static void insertSqlToUpdateSql() throws IOException {
        File file = new ClassPathResource("device_type_store.sql").getFile();
        String script = FileUtils.readFileToString(file,StandardCharsets.UTF_8);
        LinkedList<String> statements = new LinkedList<>();
        ScriptUtils.splitSqlScript(script, ";", statements);
        String startIndexStr = "values(";
        int startIndexLen = startIndexStr.length();
        for (String statement : statements) {
            int vi = statement.indexOf(startIndexStr);
            if (vi < 0) {
                continue;
            }
            // The last ")" closes the value list, so parentheses inside the values are kept.
            int lastIndex = statement.lastIndexOf(")");
            String valueString = statement.substring(vi+startIndexLen,lastIndex);
            // 按逗号拆分取值，并把被拆开的带引号字符串重新拼接
            List<String> params = new LinkedList<>();
            List<String> stringValues = Splitter.on(",").splitToList(valueString);
            String temp="";
            for (String value : stringValues) {
                if (Objects.equals("NULL",value)) {
                    params.add(value);
                    continue;
                }
                // A piece with no quote is a value by itself when no string is open; otherwise it is
                // buffered, with its comma, into the open string.
                int pre = value.indexOf("'");
                int last = value.lastIndexOf("'");
                if (pre < 0) {
                    if (temp.isEmpty()) {
                        params.add(value);
                        continue;
                    }
                    temp=temp.concat(value+",");
                    continue;
                }
                // Example: 'a,b',NULL splits into "'a", "b'" and "NULL". "'a" has its one quote
                // first, so it opens a string buffered as "'a,". "b'" has its one quote later, so
                // it closes the string and "'a,b'" is added, then NULL. A piece quoted at both
                // ends, such as "'x'", is added directly.
                if (pre == last) {
                    temp=temp.concat(value);
                    if (pre != 0) {
                        params.add(temp);
                        temp="";
                        continue;
                    }
                    temp=temp.concat(",");
                } else if (pre != last){
                    params.add(value);
                }
            }
            Iterator<String> iterator = params.iterator();
            // Fewer than six values make next() throw NoSuchElementException; values keep their
            // quotes in the output.
            String id = iterator.next();
            String deviceType = iterator.next();
            String factorCode = iterator.next();
            String sampleValue = iterator.next();
            String valueType = iterator.next();
            String valueObjectId = iterator.next();
            String updateSql=String.format("update device_factor set sample_value=%s, value_type=%s, value_object_id=%s where id=%s and device_type=%s and factor_code=%s;\n",sampleValue,valueType,valueObjectId,id,deviceType,factorCode);
            System.out.print(updateSql);
        }
    }
}
