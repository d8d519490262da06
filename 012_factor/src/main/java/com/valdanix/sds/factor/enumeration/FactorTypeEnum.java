/*
 * Factor types carrying integer codes 0 to 3, with lookup of a type from its code.
 */
package com.valdanix.sds.factor.enumeration;

/**
 * 根据实时数据计算指标时的指标类型枚举
 */
public enum FactorTypeEnum {
    INVERSE(0), AVERAGE(1), MINUS(2), SUM(3);

    private Integer code;

    FactorTypeEnum(Integer code) {
        this.code = code;
    }

    /**
     * Scans the constants in declaration order and returns the one whose code equals the argument,
     * so 2 gives MINUS; an unknown or null code gives null.
     */
    public static FactorTypeEnum getFactorTypeEnum(Integer code) {
        FactorTypeEnum[] factorTypeEnums = FactorTypeEnum.values();
        for (FactorTypeEnum factorTypeEnum : factorTypeEnums) {
            if (factorTypeEnum.getCode().equals(code)) {
                return factorTypeEnum;
            }
        }
        return null;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

}
