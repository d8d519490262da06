package com.valdanix.sds.util;

import org.springframework.util.StopWatch;

/**
 * One-line StopWatch summaries for the logs.
 */
public class StopWatchUtils {

    /**
     * e.g. "read: total 35ms; count 12ms; page 23ms".
     */
    public static String prettyPrint(StopWatch stopWatch) {
        StringBuilder sb = new StringBuilder(stopWatch.getId())
                .append(": total ").append(stopWatch.getTotalTimeMillis()).append("ms");
        for (StopWatch.TaskInfo task : stopWatch.getTaskInfo()) {
            sb.append("; ").append(task.getTaskName()).append(' ').append(task.getTimeMillis()).append("ms");
        }
        return sb.toString();
    }
}
