package com.valdanix.sds.tdengine.constants;

/**
 * The read repository treats an SQLException message containing either code as a missing table.
 * The driver writes a code as "(0x" + hex + ")": the whole code on the native connection
 * (0x80002662), its last four digits on the RESTful one (0x2662), so the tail is matched.
 */
public interface Constants {
    /**
     * 当查询的表不存在（记录不存在），在不同的版本，错误码不一样。
     * 较早版本的错误码
     */
    String SQL_ERR_CODE_TABLE_NOT_EXIST_V321 = "2662)";

    /**
     * 当查询的表不存在（记录不存在），在不同的版本，错误码不一样。
     * 较新版本的错误码
     */
    String SQL_ERR_CODE_TABLE_NOT_EXIST_V335 = "2603)";
}
