package com.valdanix.sds.factor.enumeration;

/**
 * 设备因子校验结果: the code goes into DeviceFactorException, the message is the text shown.
 */
public enum ResultCodeEnum {
    SUCCESS("0", "成功"),
    PARAM_FAILURE("1", "参数错误"),
    FACTOR_REPEAT("2", "设备因子已存在"),
    FACTOR_NONEXIST("3", "设备因子不存在");

    private final String code;

    private final String message;

    ResultCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
