package com.valdanix.sds.aop;

import com.valdanix.dto.Result;
import com.valdanix.sds.api.util.ParamUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Checks the time range of a {@link ParamCheck} method before it runs, with ParamUtils.checkTime
 * (both present, not negative, start not after end). A bad range gives a failed Result, as the
 * handlers do for an IllegalArgumentException of their own.
 */
@Aspect
@Component
public class ParamCheckAspect {
    private static final Logger logger = LoggerFactory.getLogger(ParamCheckAspect.class);

    @Around("@annotation(paramCheck)")
    public Object check(ProceedingJoinPoint joinPoint, ParamCheck paramCheck) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String[] names = signature.getParameterNames();
        Object[] args = joinPoint.getArgs();
        Long startTime = null;
        Long endTime = null;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(paramCheck.startTimeStr())) {
                startTime = (Long) args[i];
            } else if (names[i].equals(paramCheck.endTimeStr())) {
                endTime = (Long) args[i];
            }
        }
        try {
            ParamUtils.checkTime(startTime, endTime);
        } catch (IllegalArgumentException e) {
            logger.warn("{} - IllegalArgumentException. {}", signature.getName(), e.getMessage());
            if (Result.class.isAssignableFrom(signature.getReturnType())) {
                return Result.newFaild(e.getMessage());
            }
            throw e;
        }
        return joinPoint.proceed();
    }
}
