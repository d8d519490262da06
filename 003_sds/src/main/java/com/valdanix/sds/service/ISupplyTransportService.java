package com.valdanix.sds.service;

import com.valdanix.sds.model.SupplementaryTransmission;

/**
 * Persists supplementary transmission records.
 */
public interface ISupplyTransportService{


    /**
     * 保存
     * @param obj
     * @return
     */
    public SupplementaryTransmission saveModel(SupplementaryTransmission obj);

    /**
     * 更新
     * @param obj
     * @return
     */
    public SupplementaryTransmission updateModel(SupplementaryTransmission obj);

    /**
     * 根据状态查询
     * @param status
     * @return
     */
    public SupplementaryTransmission getByStatus(Integer status);

    /**
     * 查询未完成的任务
     * @return
     */
    public SupplementaryTransmission getUnfinished();

    /**
     * 删除
     * @param obj
     */
    public void deletedModel(SupplementaryTransmission obj);

}
