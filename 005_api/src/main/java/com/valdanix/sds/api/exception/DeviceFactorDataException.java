/*
 * Unchecked error for invalid device factor data; the code-and-message constructor joins both with
 * "||" as the exception message and also keeps them in fields, which the other constructors leave
 * null.
 */
package com.valdanix.sds.api.exception;

/**
 * 设备性能动态数据异常类
 */
public class DeviceFactorDataException  extends RuntimeException {

    private String errCode;

    private String errMsg;

    public DeviceFactorDataException(String errCode, String errMsg){
        super(errCode+"||"+errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public DeviceFactorDataException(String msg){
        super(msg);
    }

    public DeviceFactorDataException(String msg, Throwable e){
        super(msg, e);
    }

}
