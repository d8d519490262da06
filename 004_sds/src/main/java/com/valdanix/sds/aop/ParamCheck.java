package com.valdanix.sds.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查询时间参数校验: the method's arguments named by startTimeStr and endTimeStr must be a valid
 * time range (see ParamCheckAspect).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ParamCheck {

    /** 开始时间的参数名 */
    String startTimeStr() default "startTime";

    /** 结束时间的参数名 */
    String endTimeStr() default "endTime";
}
