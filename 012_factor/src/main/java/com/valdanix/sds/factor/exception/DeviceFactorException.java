/*
 * Unchecked exception for device factor errors.
 */
package com.valdanix.sds.factor.exception;

public class DeviceFactorException extends RuntimeException {

	private String errCode;
	private String errMsg;
	

	public DeviceFactorException(String errCode, String errMsg) {
		// With a code, the message is the code, "||", then the text; the other constructors leave
		// both fields null.
		super(errCode + "||" +errMsg);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
	
	public DeviceFactorException(String msg) {
		super(msg);
	}
	
	public DeviceFactorException(String msg,  Throwable t) {
		super(msg, t);
	}
}
