/*
 * Unchecked exception for device factor errors. The code-and-message constructor stores both
 * fields and builds a message such as "E1||bad". The other constructors leave both fields null.
 */
package com.valdanix.sds.exception;

public class DeviceFactorException extends RuntimeException {
    private String errCode;

    private String errMsg;

    public DeviceFactorException(String errCode, String errMsg){
        super(errCode + "||" + errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public DeviceFactorException(String msg){
        super(msg);
    }

    public DeviceFactorException(String msg, Throwable throwable){
        super(msg, throwable);
    }
}
