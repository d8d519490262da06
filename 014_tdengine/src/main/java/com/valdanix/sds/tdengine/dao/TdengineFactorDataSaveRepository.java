/*
 * Converts batches of corrected device factor readings into row models and writes them to
 * TDengine, one sub table per device and factor code under a fixed super table. The constructor
 * creates the super table and picks one of two write modes from the properties. When automatic
 * table creation is off, it also preloads every existing sub table name into the shared table
 * cache. save drops records whose time falls outside the retention window and flattens each
 * record's value list into models. It then optionally splits the models into chunks of a
 * configured size, groups each chunk by table name and issues one batch insert per chunk.
 */
package com.valdanix.sds.tdengine.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.tdengine.cache.TableCache;
import com.valdanix.sds.tdengine.config.TdengineSaveProperties;
import com.valdanix.sds.tdengine.dto.SubTableDto;
import com.valdanix.sds.tdengine.model.FactorDataModel;
import com.valdanix.sds.tdengine.util.TdengineUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 真实写TDengine
 */
public class TdengineFactorDataSaveRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(TdengineFactorDataSaveRepository.class);
    private TdengineFactorDataMapper mapper;
    /**
     * Decided once in init and never changed; true means inserts go through the mapper's
     * auto-create insert and the table cache is not consulted.
     */
    private boolean saveOnAutoCreateTable;
    private TdengineSaveProperties saveProperties;
    private TableCache tableCache;

    public TdengineFactorDataSaveRepository(TdengineFactorDataMapper mapper, TdengineSaveProperties saveProperties, TableCache tableCache) {
        this.mapper = mapper;
        this.saveProperties = saveProperties;
        this.tableCache = tableCache;
        // init runs inside the constructor, so the super table exists before any save call.
        init();
    }

    private void init() {
        long currTime = System.currentTimeMillis();
        String superTableName = TdengineUtils.SUPER_TABLE_NAME;

        //创建超级表（如不存在）
        mapper.createSuperTable(superTableName);
        LOGGER.info(">>>>> init - super table created if not exist. cost:{}", System.currentTimeMillis() - currTime);

        //查询所有子表名称
        saveOnAutoCreateTable = saveProperties.getSaveOnAutoCreateTable() == null || saveProperties.getSaveOnAutoCreateTable();
        // Only the existing-table mode needs the cache, because it decides per table whether a
        // create must be issued before inserting.
        if (!saveOnAutoCreateTable) {
            Set<String> subTableList = mapper.findAllSubTable(superTableName);
            tableCache.put(subTableList);
            LOGGER.info(">>>>> init - total cost:{}, sub tables count:{}", System.currentTimeMillis() - currTime, subTableList.size());
        }
    }

    public void save(List<CorrectDeviceFactorDatasDto> dtoList) {
        // Records with a null, non-positive or too old time are logged and dropped before any
        // model is built; if none remain, nothing is written.
        dtoList = TdengineUtils.getListOfValidTime(saveProperties.getDbKeepMinutes(), dtoList, CorrectDeviceFactorDatasDto::getTime);
        if (CollectionUtils.isEmpty(dtoList)) {
            return;
        }
        List<FactorDataModel> modelList = Lists.newArrayList();
        for (CorrectDeviceFactorDatasDto dto : dtoList) {
            for (CorrectFactorValueDto cfv : dto.getDataList()) {
                // Each factor value in a record becomes one row sharing the record's device id,
                // time and occur time, so a record with three values yields three models.
                FactorDataModel model = getModel(dto.getOccurTime(), dto.getDeviceId(), dto.getTime(), cfv);
                modelList.add(model);
            }
        }
        saveModel(modelList);
    }

    private FactorDataModel getModel(Long occurTime, String deviceId, long time, CorrectFactorValueDto cfv) {
        // Create and update time take the same wall-clock instant, read once per model.
        long currentTimeMillis = System.currentTimeMillis();
        FactorDataModel model = new FactorDataModel();
        model.setOccurTime(occurTime);
        model.setCreateTime(currentTimeMillis);
        model.setUpdateTime(currentTimeMillis);
        model.setDeviceId(deviceId);
        model.setTime(time);
        model.setCode(cfv.getCode());
        model.setName(cfv.getName());
        //根据value类型，写数据库number or varchar
        model.setOriginalValueStr(TdengineUtils.getValueStr(cfv.getValue()));
        model.setCorrectValueStr(TdengineUtils.getValueStr(cfv.getCorrectValue()));
        //number 默认填充
        model.setOriginalValue(TdengineUtils.getValueDouble(cfv.getValue()));
        model.setCorrectValue(TdengineUtils.getValueDouble(cfv.getCorrectValue()));
        return model;
    }

    private void saveModel(List<FactorDataModel> list) {
        if (saveProperties.getMaxRecordsOnceTime() == null) {
            saveModel0(list);
        } else {
            // Lists.partition yields consecutive sublists of the configured size with a shorter
            // last one, e.g. 2500 models with a limit of 1000 give chunks of 1000, 1000 and 500,
            // each written by its own insert call.
            List<List<FactorDataModel>> listList = Lists.partition(list, saveProperties.getMaxRecordsOnceTime());
            for (List<FactorDataModel> modelList : listList) {
                saveModel0(modelList);
            }
        }
    }

    private void saveModel0(List<FactorDataModel> list) {
        if (saveOnAutoCreateTable) {
            saveModelOnTableAutoCreate(list);
        } else {
            saveModelOnTableExisted(list);
        }
    }

    //方式1：先创建不存在的子表，再insert
    private void saveModelOnTableExisted(List<FactorDataModel> list) {
        Map<String, List<FactorDataModel>> groupByTableMap = Maps.newHashMap();
        Map<String, SubTableDto> notExistedTableMap = Maps.newHashMap();
        String tableName = null;
        for (FactorDataModel model : list) {
            tableName = model.getTableName();
            add(groupByTableMap, tableName, model);

            // A table is queued for creation only when the cache lacks it, and the map check keeps
            // one create per table even when the chunk holds many rows for it; the descriptor
            // comes from the first model seen for that table.
            if (!tableCache.existed(tableName) && !notExistedTableMap.containsKey(tableName)) {
                notExistedTableMap.put(tableName, new SubTableDto(model.getDeviceId(), model.getCode()));
            }
        }

        //创建sub table
        long currTime = System.currentTimeMillis();
        if (MapUtils.isNotEmpty(notExistedTableMap)) {
            for (SubTableDto dto : notExistedTableMap.values()) {
                mapper.createSubTable(dto);
            }

            //创建表后，缓存table name
            tableCache.put(notExistedTableMap.keySet());
            LOGGER.info("saveModelOnTableExisted - createSubTable tdengine cost:{} tables:{}", System.currentTimeMillis() - currTime, notExistedTableMap.size());
        }

        //insert
        currTime = System.currentTimeMillis();
        // The insert runs after the creates, so every table named in the map has been created or
        // was already cached.
        mapper.insertBatch(groupByTableMap);
        LOGGER.info("saveModelOnTableExisted - insert tdengine cost:{} modelList:{}", System.currentTimeMillis() - currTime, list.size());
    }

    //方式2：单次insert
    private void saveModelOnTableAutoCreate(List<FactorDataModel> list) {
        Map<String, List<FactorDataModel>> groupByTableMap = Maps.newHashMap();
        String tableName = null;
        for (FactorDataModel model : list) {
            tableName = model.getTableName();
            add(groupByTableMap, tableName, model);
        }
        long currTime = System.currentTimeMillis();
        Map<SubTableDto, List<FactorDataModel>> toSaveMap = Maps.newHashMap();
        for (Map.Entry<String, List<FactorDataModel>> entry : groupByTableMap.entrySet()) {
            // The first model of each group supplies device id and code for the sub table
            // descriptor, since all models in a group share one table name.
            FactorDataModel model0 = entry.getValue().get(0);
            toSaveMap.put(new SubTableDto(model0.getDeviceId(), model0.getCode()), entry.getValue());
        }

        LOGGER.info("saveModelOnTableAutoCreate - insert tdengine begin");
        mapper.insertBatchOnTableAutoCreate(toSaveMap);
        LOGGER.info("saveModelOnTableAutoCreate - insert tdengine cost:{} modelList:{}", System.currentTimeMillis() - currTime, list.size());
    }

    /**
     * Groups models under their table name, keeping the order in which they arrive.
     */
    private void add(Map<String, List<FactorDataModel>> tableMap, String tableName, FactorDataModel model) {
        if (!tableMap.containsKey(tableName)) {
            tableMap.put(tableName, Lists.newArrayList());
        }
        tableMap.get(tableName).add(model);
    }

    public void delete(String id) {
    }

    public void deleteBatch(List<String> idList) {
    }

    public void deleteByTime(String deviceId, Long startTime, Long endTime) {
    }

    private String getOrder(String order) {
        if ("desc".equalsIgnoreCase(order)) {
            return "desc";
        }
        return "asc";
    }

    public void dropTable(String table) {
        mapper.dropTable(table);
    }
}
