// Replacement of the maker's shared library aspect behind @InvokeLog, written from its callers in SDS.
package com.valdanix.lib.http.aspect;

import com.valdanix.lib.http.annotation.InvokeLog;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Logs every call of a method annotated with {@link InvokeLog}. The call's result and exception
 * pass through unchanged.
 */
@Aspect
@Component
public class InvokeLogAspect {

    private static final Logger logger = LoggerFactory.getLogger(InvokeLogAspect.class);

    @Around("@annotation(invokeLog)")
    public Object log(ProceedingJoinPoint joinPoint, InvokeLog invokeLog) throws Throwable {
        long begin = System.currentTimeMillis();
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String method = signature.getDeclaringType().getSimpleName() + "." + signature.getName();
        Object[] args = joinPoint.getArgs();
        String[] names = signature.getParameterNames();
        Object startTime = argument(names, args, invokeLog.startTimeStr());
        Object endTime = argument(names, args, invokeLog.endTimeStr());
        Object span = startTime instanceof Long && endTime instanceof Long
                ? (Long) endTime - (Long) startTime : null;
        String uri = requestUri();
        boolean ok = false;
        try {
            Object result = joinPoint.proceed();
            ok = true;
            return result;
        } finally {
            logger.info("invoke - uri:{} method:{} args:{} startTime:{} endTime:{} span(ms):{} ok:{} cost(ms):{}",
                    uri, method, Arrays.deepToString(args), startTime, endTime, span, ok,
                    System.currentTimeMillis() - begin);
        }
    }

    private static Object argument(String[] names, Object[] args, String name) {
        if (names == null || name == null) {
            return null;
        }
        for (int i = 0; i < names.length && i < args.length; i++) {
            if (name.equals(names[i])) {
                return args[i];
            }
        }
        return null;
    }

    private static String requestUri() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
            return request.getRequestURI();
        }
        return null;
    }
}
