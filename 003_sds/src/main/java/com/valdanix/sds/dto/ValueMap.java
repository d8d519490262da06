/*
 * Pairs an untyped map used as an identifier with one statistics value, matching the nested id and
 * value shape in the class comment; toString prints both parts.
 */
package com.valdanix.sds.dto;

import java.util.Map;

/**
 * @Description: 自定义一个类,为了构造属氢结构数据
 * | "value" :{
 *|    |        "id": {"id_factorCode": 1479522000000},
 *|    |        "value": 999
 *|
 */
public class ValueMap {

    /**
     * A raw Map, so its key and value types are not checked at compile time.
     */
    private Map id;

    private FactorBaseStatisticsData value;

    public Map getId() {
        return id;
    }

    public void setId(Map id) {
        this.id = id;
    }

    public FactorBaseStatisticsData getValue() {
        return value;
    }

    public void setValue(FactorBaseStatisticsData value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ValueMap{" +
                "id=" + id +
                ", value=" + value +
                '}';
    }
}
