/*
 * Declares the MyBatis operations on TDengine, whose SQL lives in the XML files that the DAO
 * configuration loads: creating super and sub tables, dropping a table, listing sub tables,
 * inserting single rows or batches, and reading. Reads go either through a super table filtered by
 * device id and codes, or through an explicit list of sub-table names. Paging works in steps:
 * count, fetch one page of timestamps or rows, then, when paging by timestamp, fetch the rows at
 * those timestamps.
 */
package com.valdanix.sds.tdengine.dao;

import com.valdanix.sds.dto.DownSamplingFactorStatistics;
import com.valdanix.sds.tdengine.dto.SubTableDto;
import com.valdanix.sds.tdengine.model.FactorDataModel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface TdengineFactorDataMapper {

    /**
     * 创建超级表
     * @param superTable
     */
    void createSuperTable(@Param("superTable") String superTable);

    void createSubTables(List<SubTableDto> subTables);

    void createSubTable(SubTableDto subTable);

    /**
     * Returns the sub-table names of the given super table as a Set, so duplicate names collapse.
     */
    Set<String> findAllSubTable(@Param("superTable") String superTable);

    /**
     * 保存数据
     *
     * @param model
     */
    void insert(FactorDataModel model);

    /**
     * 批量保存数据
     *
     * @param map
     */
    void insertBatch(@Param("map") Map<String, List<FactorDataModel>> map);

    /**
     * 自动建表后再保存
     * @param map
     */
    void insertBatchOnTableAutoCreate(@Param("map") Map<SubTableDto, List<FactorDataModel>> map);

    /**
     * 查询总条数
     * @param deviceId
     * @param startTime
     * @param endTime
     * @param codeList
     * @return
     */
    Long countDistinctTimeByStable(
            @Param("deviceId") String deviceId,
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("codeList") List<String> codeList);

    /**
     * Like countDistinctTimeByStable but over the named sub tables; the read repository compares
     * the result with pageIndex * pageSize to detect a page past the end.
     */
    Long countDistinctTimeByTable(
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("tableList") List<String> tableList);

    /**
     * Counts rows rather than distinct timestamps, matching findPageByTable, which pages rows
     * directly.
     */
    Long countByTable(@Param("startTime") Long startTime,
                      @Param("endTime") Long endTime,
                      @Param("tableList") List<String> tableList);

    /**
     * offset and limit count timestamps and are computed by the caller as pageIndex * pageSize and
     * pageSize; direction passes straight through from the caller's sort argument.
     */
    List<Long> findPageOfTimeByStable(
            @Param("deviceId") String deviceId,
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("codeList") List<String> codeList,
            @Param("direction") String direction,
            @Param("offset") int offset,
            @Param("limit") int limit);

    List<Long> findPageOfTimeByTable(
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("tableList") List<String> tableList,
            @Param("direction") String direction,
            @Param("offset") int offset,
            @Param("limit") int limit);

    List<FactorDataModel> findDataByStable(
            @Param("deviceId") String deviceId,
            @Param("codeList") List<String> codeList,
            @Param("timeList") List<Long> timeList
    );

    List<FactorDataModel> findDataByTable(
            @Param("tableList") List<String> tableList,
            @Param("timeList") List<Long> timeList
    );

    List<FactorDataModel> findPageByTable(
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("tableList") List<String> tableList,
            @Param("direction") String direction,
            @Param("offset") int offset,
            @Param("limit") int limit);


    /**
     * 删除子表
     * @param table
     */
    void dropTable(@Param("table") String table);

    Long countBySubTable(
            @Param("table") String table,
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime);

    List<FactorDataModel> findBySubTable(
            @Param("table") String table,
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("direction") String direction,
            @Param("offset") int offset,
            @Param("limit") int limit);

    /**
     * Aggregates one table between the two times; lowValue, highValue and intervalVal reach the
     * XML statement unchanged.
     */
    List<DownSamplingFactorStatistics> aggregation(
            @Param("table") String table,
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("lowValue") Double lowValue,
            @Param("highValue") Double highValue,
            @Param("intervalVal") String intervalVal);

}
