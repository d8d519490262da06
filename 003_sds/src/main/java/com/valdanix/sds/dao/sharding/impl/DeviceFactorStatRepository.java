/*
 * Reads and writes factor statistics through JPA, using getStatisticsTableName to choose the
 * entity class, and so the table, for each StatisticsDimensionEnum. Queries filter on device,
 * factor codes and a half-open [start, end) creation-time window given in epoch milliseconds. The
 * two row queries pass Object[] rows to toDeviceFactorData; the aggregate query builds
 * DeviceFactorData directly and sends the 30-minute dimension to IDeviceFactorDataRepository.
 * getByCodeAndFactorType runs native SQL on device_data, and save, delete and update run in
 * transactions on the named transaction manager.
 */
package com.valdanix.sds.dao.sharding.impl;

import com.google.common.collect.Lists;
import org.apache.commons.lang3.StringUtils;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.sharding.IDeviceFactorStatRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.model.sharding.DeviceDataModel;
import com.valdanix.sds.model.sharding.DeviceData1440Model;
import com.valdanix.sds.model.sharding.DeviceData30Model;
import com.valdanix.sds.model.sharding.DeviceData43200Model;
import com.valdanix.sds.model.sharding.DeviceData60Model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 设备因子统计数据访问接口实现
 * 
 */
@Repository
public class DeviceFactorStatRepository implements IDeviceFactorStatRepository {

    /**
     * Bound to a named persistence unit; every query, persist and bulk statement in this class
     * goes through it.
     */
    @PersistenceContext(unitName = "myCatPersistenceUnit")
    private EntityManager entityManager;

    /**
     * Used only by statisticsDeviceFactorData, and only for the 30-minute dimension.
     */
    @Autowired
    private IDeviceFactorDataRepository deviceFactorDataRepository;

    /**
     * 当因子code在表中尚无数据时，查询该设备类型下公式因子的原始数据
     * @param factorCode
     * @param formulaCodes
     * @param factorType
     * @return
     */
    @Override
    public List<DeviceFactorData> getByCodeAndFactorType(String factorCode, List<String> formulaCodes, String factorType) {
        // Native SQL lets the query test the whole device_data table with subqueries. It returns
        // rows only when factorCode occurs in no row of any device type, and every formula code
        // occurs somewhere in the table.
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT");
        sb.append(" d.create_datetime createDate,");
        sb.append(" d.device_id deviceId,");
        sb.append(" d.original_value deviceFactorValue,");
        sb.append(" d.factor_code deviceFactorCode");
        sb.append(" FROM device_data d");
        sb.append(" WHERE");

        //这个子查询的意思是：如果全表都没有factorCode,则为true
        sb.append(" :factorCode NOT IN ( SELECT DISTINCT t.factor_code FROM device_data t)");

        // factorType is matched against the device_type column.
        sb.append(" AND d.device_type = :factorType ");
        sb.append(" AND d.factor_code IN (:formulaCodes)");

        //表中必须出现全部公式因子编码
        sb.append(" AND :formulaCodesLength = ( SELECT COUNT(*) FROM ( SELECT DISTINCT t.factor_code  FROM device_data t  WHERE t.factor_code IN (:formulaCodes) ) codes )");
        //注意先后顺序
        sb.append(" ORDER BY d.device_id, d.create_datetime");

        Query query = entityManager.createNativeQuery(sb.toString());

        query.setParameter("factorType", factorType);
        query.setParameter("factorCode", factorCode);
        query.setParameter("formulaCodes", formulaCodes);

        // Compared with the number of distinct formula codes found in the table, so the list must
        // hold distinct codes. With ["A","B"] the size 2 matches only if both A and B occur; if
        // only A occurs the count is 1 and no rows return, and ["A","A"] never matches.
        query.setParameter("formulaCodesLength", formulaCodes.size());

        // Configures the Hibernate query behind this JPA query: each scalar fixes an alias's Java
        // type, reading create_datetime as a long and original_value as a string. aliasToBean then
        // sets the DeviceFactorData property named like each alias, so aliases and bean properties
        // must stay in step.
        query.unwrap(SQLQuery.class)
                .addScalar("createDate", StandardBasicTypes.LONG)
                .addScalar("deviceId", StandardBasicTypes.STRING)
                .addScalar("deviceFactorValue", StandardBasicTypes.STRING)
                .addScalar("deviceFactorCode", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(DeviceFactorData.class));
        return query.getResultList();
    }

    /**
     * 统计实时数据的按设备笛卡尔积结果
     * @param deviceId
     * @param startDatetime
     * @param endDatetime
     * @param factorCodeList
     * @param statisticsDimension
     * @param isRaw
     * @return
     */
    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorData(
            String deviceId,
            long startDatetime,
            long endDatetime,
            List<String> factorCodeList,
            StatisticsDimensionEnum statisticsDimension,
            boolean isRaw) {
        // Each row is an Object[] because the multiselect below lists several columns rather than
        // one entity.
        Class dataModel = this.getStatisticsTableName(statisticsDimension);
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(Object[].class);
        Root root = criteriaQuery.from(dataModel);
        List<Predicate> predicateList = Lists.newArrayList();
        predicateList.add(criteriaBuilder.equal(root.get("deviceId"), deviceId));
        predicateList.add(criteriaBuilder.and(root.get("factorCode").in(factorCodeList)));
        // Half-open window: a row created exactly at startDatetime is included and one at
        // endDatetime is not, so adjacent windows such as [0, 1800000) and [1800000, 3600000)
        // never share a row.
        predicateList.add(criteriaBuilder.greaterThanOrEqualTo(root.get("createDatetime"), new Date(startDatetime)));
        predicateList.add(criteriaBuilder.lessThan(root.get("createDatetime"), new Date(endDatetime)));
        criteriaQuery = criteriaQuery.where(predicateList.toArray(new Predicate[predicateList.size()]));//设置过滤条件
        //用返回原始还是计算后数据
        Selection selection = null;
        // isRaw reads originalValue; otherwise correctValue, the column that
        // updateStatisticsDeviceFactorData rewrites.
        if (isRaw) {
            selection = root.get("originalValue");
        } else {
            selection = root.get("correctValue");
        }
        // Each row is value, deviceType, deviceId, factorCode, createDatetime (toDeviceFactorData).
        criteriaQuery = criteriaQuery
                .multiselect(selection,
                        root.get("deviceType"),
                        root.get("deviceId"),
                        root.get("factorCode"),
                        root.get("createDatetime"));
        return toDeviceFactorData(entityManager.createQuery(criteriaQuery).getResultList());
    }

    /**
     * 查询多设备的数据
     * @param deviceId
     * @param startDatetime
     * @param endDatetime
     * @param factorCodeList
     * @param statisticsDimension
     * @param isRaw
     * @return
     */
    @Override
    public List<DeviceFactorData> getAllStatisticsDeviceFactorData(List<String> deviceId, long startDatetime, long endDatetime, List<String> factorCodeList, StatisticsDimensionEnum statisticsDimension, boolean isRaw) {
        Class dataModel = this.getStatisticsTableName(statisticsDimension);
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(Object[].class);
        Root root = criteriaQuery.from(dataModel);
        List<Predicate> predicateList = Lists.newArrayList();
        // Matches any device in the list; no grouping or ordering is set, so rows of different
        // devices may come back interleaved.
        predicateList.add(criteriaBuilder.and(root.get("deviceId").in(deviceId)));
        predicateList.add(criteriaBuilder.and(root.get("factorCode").in(factorCodeList)));
        predicateList.add(criteriaBuilder.greaterThanOrEqualTo(root.get("createDatetime"), new Date(startDatetime)));
        predicateList.add(criteriaBuilder.lessThan(root.get("createDatetime"), new Date(endDatetime)));
        criteriaQuery = criteriaQuery.where(predicateList.toArray(new Predicate[predicateList.size()]));//设置过滤条件
        //用返回原始还是计算后数据
        Selection selection = null;
        if (isRaw) {
            selection = root.get("originalValue");
        } else {
            selection = root.get("correctValue");
        }
        // The same row order as the single-device query, without createDatetime.
        criteriaQuery = criteriaQuery
                .multiselect(selection,
                        root.get("deviceType"),
                        root.get("deviceId"),
                        root.get("factorCode"));
        // Rows have four columns here, so toDeviceFactorData gives every result a null acquisition
        // time.
        return toDeviceFactorData(entityManager.createQuery(criteriaQuery).getResultList());
    }

    /**
     * Rows of (value, deviceType, deviceId, factorCode[, createDatetime]) as DeviceFactorData, the
     * create time as acquisition time.
     */
    private List<DeviceFactorData> toDeviceFactorData(List<Object[]> rows) {
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
        for (Object[] row : rows) {
            // Example: [12.5, "T1", "D1", "F1", Date(1000)] gives device D1, factor F1, value 12.5
            // and time 1000L; a four-column row gives time null.
            DeviceFactorData deviceFactorData = new DeviceFactorData((String) row[2], (String) row[3], row[0],
                    row.length > 4 ? ((Date) row[4]).getTime() : null);
            // The device type is not a constructor argument, so it is set after construction.
            deviceFactorData.setDeviceType((String) row[1]);
            deviceFactorDataList.add(deviceFactorData);
        }
        return deviceFactorDataList;
    }

    /**
     * 获取统计后的数据的实体类
     *
     * @param statisticsDimension
     * @return
     */
    private Class getStatisticsTableName(StatisticsDimensionEnum statisticsDimension) {
        // RAW maps to the sharding DeviceDataModel, not the model of the same name in the mongo
        // package; a dimension without a case yields null.
        switch (statisticsDimension) {
            case RAW:
                return DeviceDataModel.class;
            case MINUTE_30:
                return DeviceData30Model.class;
            case MINUTE_60:
                return DeviceData60Model.class;
            case MINUTE_1440:
                return DeviceData1440Model.class;
            case MINUTE_43200:
                return DeviceData43200Model.class;
            default:
                return null;
        }
    }

    /**
     * 1,平均数
     * 2,求和（30分钟维度取差值）
     * 3,求和
     * 其它类型抛出异常
     */
    @Override
    public List<DeviceFactorData> statisticsDeviceFactorData(String deviceId, String deviceType, List<String> deviceFactorList, long startDatetime, long endDatetime, int statisticsType, StatisticsDimensionEnum statisticsDimension) {
        //30分钟的数据从mongo取
        if (StatisticsDimensionEnum.MINUTE_30.equals(statisticsDimension)) {
            // For the 30-minute dimension the type is not checked here: 2 goes to the difference
            // query, and any other value, including one the later branch would reject, is passed
            // on unchanged.
            if(statisticsType == 2) {
                return deviceFactorDataRepository.getStatisticsDeviceFactorDifData(deviceId, deviceType, deviceFactorList, startDatetime, endDatetime, statisticsType);
            }
            return deviceFactorDataRepository.getStatisticsDeviceFactorData(deviceId, deviceType, deviceFactorList, startDatetime, endDatetime, statisticsType);
        }
        // From here the dimension is anything but 30 minutes, and types 2 and 3 behave alike, both
        // summing correctValue.
        Class dataModel = this.getStatisticsTableName(statisticsDimension);
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(DeviceFactorData.class);
        Root root = criteriaQuery.from(dataModel);
        List<Predicate> predicateList = Lists.newArrayList();
        // A blank or null deviceId drops the device filter, so every device of deviceType is
        // aggregated, still one result per device because of the grouping below.
        if (StringUtils.isNotBlank(deviceId)) {
            predicateList.add(criteriaBuilder.equal(root.get("deviceId"), deviceId));
        }
        predicateList.add(criteriaBuilder.equal(root.get("deviceType"), deviceType));
        predicateList.add(criteriaBuilder.and(root.get("factorCode").in(deviceFactorList)));
        predicateList.add(criteriaBuilder.greaterThanOrEqualTo(root.get("createDatetime"), new Date(startDatetime)));
        predicateList.add(criteriaBuilder.lessThan(root.get("createDatetime"), new Date(endDatetime)));
        criteriaQuery = criteriaQuery.where(predicateList.toArray(new Predicate[predicateList.size()]));//设置过滤条件

        //分组
        List<Expression> expressionList = Lists.newArrayList();
        // Grouping by device, device type and factor code yields one aggregate row per device and
        // factor code within the window.
        expressionList.add(root.get("deviceId"));
        expressionList.add(root.get("deviceType"));
        expressionList.add(root.get("factorCode"));
        criteriaQuery = criteriaQuery.groupBy(expressionList);
        //统计
        Expression expression;
        // Aggregates always read correctValue, never originalValue, whatever the dimension.
        if (1 == statisticsType) {//平均数
            expression = criteriaBuilder.avg(root.get("correctValue"));
        } else if (3 == statisticsType) {//求和
            expression = criteriaBuilder.sum(root.get("correctValue"));
        } else if (2 == statisticsType) {//求和
            expression = criteriaBuilder.sum(root.get("correctValue"));
        } else {
            throw new DeviceFactorDataException("统计类型不正确");
        }
        // multiselect into DeviceFactorData.class is a constructor expression, so DeviceFactorData
        // needs a constructor taking the aggregate, device type, device id and factor code in this
        // order.
        criteriaQuery = criteriaQuery
                .multiselect(expression,
                        root.get("deviceType"),
                        root.get("deviceId"),
                        root.get("factorCode"));
        return entityManager.createQuery(criteriaQuery).getResultList();
    }

    /** 保存设备因子点统计数据*/
    @Override
    @Transactional("myCatTransactionManager")
    public void saveStatisticsDeviceFactorData(List<Object> deviceFactorDataList) {
        // Each element is persisted on its own, so each must be an entity instance such as one of
        // the dimension model classes. A runtime failure on any element rolls back the whole
        // batch.
        deviceFactorDataList.forEach(deviceFactorData -> {
            entityManager.persist(deviceFactorData);
        });
    }

    /** 删除设备因子点统计数据*/
    @Override
    @Transactional("myCatTransactionManager")
    public int deleteStatisticsDeviceFactorData(String deviceId, String factorCode, long createDatetime, StatisticsDimensionEnum statisticsDimension) {
        // Bulk delete of rows whose device id, factor code and creation time all match exactly. It
        // bypasses the persistence context, so entities already loaded are not refreshed.
        Class dataModel = this.getStatisticsTableName(statisticsDimension);
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaDelete criteriaDelete = criteriaBuilder.createCriteriaDelete(dataModel);
        Root root = criteriaDelete.from(dataModel);
        criteriaDelete.where(
                criteriaBuilder.equal(root.get("deviceId"), deviceId)
                , criteriaBuilder.equal(root.get("factorCode"), factorCode)
                , criteriaBuilder.equal(root.get("createDatetime"), new Date(createDatetime))
        );
        Query query = entityManager.createQuery(criteriaDelete);
        // Returns the number of rows removed, 0 if none matched; executeUpdate needs the active
        // transaction the annotation supplies.
        return query.executeUpdate();
    }

    /** 修改设备因子点统计数据*/
    @Override
    @Transactional("myCatTransactionManager")
    public int updateStatisticsDeviceFactorData(String deviceId, String deviceType, String factorCode, long createDatetime, Object correctValue, StatisticsDimensionEnum statisticsDimension) {
        Class dataModel = this.getStatisticsTableName(statisticsDimension);
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaUpdate criteriaUpdate = criteriaBuilder.createCriteriaUpdate(dataModel);
        Root root = criteriaUpdate.from(dataModel);
        // correctValue goes through String.valueOf and BigDecimal, so a Number or numeric string
        // works: "12.30" and 12.3 both store 12.3. null or non-numeric text throws
        // NumberFormatException before any row changes.
        criteriaUpdate.set(root.get("correctValue"), new BigDecimal(String.valueOf(correctValue)).doubleValue());
        // Device type must also match here, unlike the delete, which keys only on device, factor
        // code and creation time.
        criteriaUpdate.where(
                criteriaBuilder.equal(root.get("deviceId"), deviceId)
                , criteriaBuilder.equal(root.get("deviceType"), deviceType)
                , criteriaBuilder.equal(root.get("factorCode"), factorCode)
                , criteriaBuilder.equal(root.get("createDatetime"), new Date(createDatetime))
        );
        Query query = entityManager.createQuery(criteriaUpdate);
        // Returns the count of updated rows; 0 means no row had that exact device, type, factor
        // code and time.
        return query.executeUpdate();
    }

}
