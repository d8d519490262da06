/*
 * Logs an exception that escaped an asynchronous method: first the method name and the exception
 * at error level, then each argument at info level.
 */
package com.valdanix.sds.config;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;

class MyAsyncExceptionHandler implements AsyncUncaughtExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(MyAsyncExceptionHandler.class);

    @Override
    public void handleUncaughtException(Throwable throwable, Method method, Object... objects) {
        // The trailing throwable has no placeholder left, so SLF4J treats it as the exception and
        // prints its stack trace.
        logger.error("method:{}, throwable:{}", method.getName(), throwable.toString(), throwable);
        // A call with no arguments logs only the error line.
        for (Object param : objects) {
            logger.info("Parameter value - " + param);
        }
    }
}
