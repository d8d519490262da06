// Replacement of the maker's shared library annotation com.valdanix.lib.http.annotation.InvokeLog, written from its callers in SDS.
package com.valdanix.lib.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logs each call of the annotated handler: request, arguments, elapsed time, and the queried time
 * span taken from the parameters named by {@link #startTimeStr()} and {@link #endTimeStr()}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InvokeLog {

    /** Name of the parameter holding the start of the queried span (epoch milliseconds). */
    String startTimeStr() default "startTime";

    /** Name of the parameter holding the end of the queried span (epoch milliseconds). */
    String endTimeStr() default "endTime";
}
