/*
 * Catches any exception that leaves a controller handler. It logs the request URI, HTTP method and
 * parameters with the stack trace at warn level, then answers with a failure Result that carries
 * code 500 and the exception message. Handlers that catch their own exceptions never reach it.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Api 接口错误统一返回处理
 *
 */
@ControllerAdvice
public class SdsControllerAdvice {

    private static final Logger LOGGER = LoggerFactory.getLogger(SdsControllerAdvice.class);

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public Result<?> exceptionHandler(HttpServletRequest request, Exception e) {
        // 处理异常 500
        LOGGER.warn("http request uri:{}, method:{}, parameterMap:{}", request.getRequestURI(), request.getMethod(), JSON.toJSON(request.getParameterMap()), e);
        return Result.newFaild(500,e.getMessage());
    }
}
