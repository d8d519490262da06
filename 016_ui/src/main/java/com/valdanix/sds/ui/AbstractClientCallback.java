/*
 * Supplies one static Result, created once through Result.newFaild, for subclasses to return.
 */
package com.valdanix.sds.ui;

import com.valdanix.dto.Result;

public abstract class AbstractClientCallback {

    public static final  Result callbackResult =  Result.newFaild("接口调用失败，触发熔断");
}
