/*
 * Computes device-factor statistics over a time window chosen by a subclass and writes them
 * through the sharded statistics repository. Either public entry point first reloads the factor
 * configuration from deviceFactorRepository into three multimaps keyed by device type, one per
 * statistics type (1 average, 3 sum, 2 difference), and then asks dealDateTimeRange for the
 * window. doJob walks every configured device type for each statistics type, replacing earlier
 * results and saving in batches. excuteJob does this for one device and one factor code.
 * Subclasses supply the dimension, the window and the object built from each result row.
 */
package com.valdanix.sds.job.statistics;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dao.sharding.IDeviceFactorStatRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.factor.model.DeviceFactorModel;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDeviceFactorDataJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDeviceFactorDataJob.class);

    /**
     * Flush threshold, checked only after a whole device type's rows have been added, so one batch
     * can exceed it: with 250 rows pending and a device type adding 120, all 370 are saved
     * together.
     */
    private static final int BATCH_ROW_COUNT = 300;

    /**
     * Device type to factor codes for one statistics type, cleared and refilled by
     * getDeviceFactors at the start of every run. ArrayListMultimap keeps duplicates, so a factor
     * configured twice for a device type is passed twice to the query.
     */
    Multimap<String, String> avgDeviceFactors = ArrayListMultimap.create();
    Multimap<String, String> sumDeviceFactors = ArrayListMultimap.create();
    Multimap<String, String> difDeviceFactors = ArrayListMultimap.create();

    @Autowired
    private IDeviceFactorRepository deviceFactorRepository;

    @Autowired
    private IDeviceFactorStatRepository deviceFactorStatRepository;

    /**
     * Passed to every query and delete, so a subclass reads and replaces only rows of its own
     * dimension.
     */
    protected abstract StatisticsDimensionEnum getStatisticsDimension();

    //处理时间范围
    protected abstract DateTimeRange dealDateTimeRange(Date dateTimeEnd);


    /**
     * Recomputes one factor of one device over the window built from date, querying all three
     * statistics types for it whatever type it is configured with.
     */
    public void excuteJob(String deviceCode, String deviceType, String factorCode, Date date) {
        //获取设备因子配置
        getDeviceFactors();

        execConditionJob(deviceCode, deviceType, factorCode, dealDateTimeRange(date));
    }

    // 统计类型：1 平均值，3 求和，2 差值
    private void execConditionJob(String deviceCode, String deviceType, String factorCode, DateTimeRange dateTimeRange) {


        //单项平均值统计
        List<DeviceFactorData> deviceFactorDataAvgList = Lists.newArrayList();
        // All three queries finish before the delete below, so stored statistics are removed only
        // after the new values are in memory. That single delete takes no statistics type and is
        // keyed by device, factor, window start and dimension.
        deviceFactorDataAvgList.addAll(deviceFactorStatRepository.statisticsDeviceFactorData(deviceCode, deviceType,
                Lists.newArrayList(factorCode), dateTimeRange.getStartDatetime().getMillis(),
                dateTimeRange.getEndDatetime().getMillis(), 1,getStatisticsDimension()));

        //单项求和
        List<DeviceFactorData> deviceFactorDataSumList = Lists.newArrayList();
        deviceFactorDataSumList.addAll(deviceFactorStatRepository.statisticsDeviceFactorData(deviceCode, deviceType,
                Lists.newArrayList(factorCode), dateTimeRange.getStartDatetime().getMillis(),
                dateTimeRange.getEndDatetime().getMillis(), 3,getStatisticsDimension()));

        //单项差值
        List<DeviceFactorData> deviceFactorDataDifList = Lists.newArrayList();
        deviceFactorDataDifList.addAll(deviceFactorStatRepository.statisticsDeviceFactorData(deviceCode, deviceType,
                Lists.newArrayList(factorCode), dateTimeRange.getStartDatetime().getMillis(),
                dateTimeRange.getEndDatetime().getMillis(), 2,getStatisticsDimension()));


        //删除已经存在的统计数据， 防止重复执行
        deviceFactorStatRepository.deleteStatisticsDeviceFactorData(deviceCode, factorCode,
                dateTimeRange.getStartDatetime().getMillis(), getStatisticsDimension());

        //统计数据保存到数据库
        saveDeviceDataModelBatch(deviceFactorDataAvgList, 1, dateTimeRange);
        saveDeviceDataModelBatch(deviceFactorDataSumList, 3, dateTimeRange);
        saveDeviceDataModelBatch(deviceFactorDataDifList, 2, dateTimeRange);

    }

    /**
     * Periodic entry point: reloads the configuration, then runs the average, sum and difference
     * passes over the window built from dateTimeEnd.
     */
    public void doJob(Date dateTimeEnd) {
        //获取设备因子配置
        getDeviceFactors();

        execJob(dealDateTimeRange(dateTimeEnd));
    }

    /**
     * Null is passed as the device code, so each pass queries by device type and factor codes
     * alone.
     */
    private void execJob(DateTimeRange dateTimeRange) {


        //处理统计平均值对应的因子值
        dealStatisticsAvg(null, dateTimeRange);

        // 处理统计求和对应的因子值
        dealStatisticsSum(null, dateTimeRange);

        // 处理统计差值对应的因子值
        dealStatisticsDifference(null, dateTimeRange);
    }


    /**
     * One delete per result row, keyed by its device id, factor code, window start and dimension.
     * Only device-factor pairs that produced new results lose their earlier statistics.
     */
    private void deleteStatistics(List<DeviceFactorData> deviceFactorDataList, DateTimeRange dateTimeRange) {
        for (DeviceFactorData deviceFactorData : deviceFactorDataList) {
            deviceFactorStatRepository.deleteStatisticsDeviceFactorData(deviceFactorData.getDeviceId(),
                    deviceFactorData.getDeviceFactorCode(), dateTimeRange.getStartDatetime().getMillis(), getStatisticsDimension());
        }
    }

    /**
     * 处理统计平均值对应的因子值
     *
     * @param deviceCode
     */
    private void dealStatisticsAvg(String deviceCode, DateTimeRange dateTimeRange) {
        // Rows gather across device types until a flush; saveDeviceDataModelBatch empties this
        // list, so the check after the loop saves only the remainder.
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

        for (String deviceType : avgDeviceFactors.keySet()) {
            Collection<String> deviceFactorCollection = avgDeviceFactors.get(deviceType);

            List<DeviceFactorData> statisticsList = deviceFactorStatRepository.statisticsDeviceFactorData(deviceCode, deviceType, Lists.newArrayList(deviceFactorCollection), dateTimeRange.getStartDatetime().getMillis(), dateTimeRange.getEndDatetime().getMillis(), 1,getStatisticsDimension());
            // Earlier statistics of these rows are deleted once read, so a rerun replaces them.
            deleteStatistics(statisticsList, dateTimeRange);
            deviceFactorDataList.addAll(statisticsList);
            if (deviceFactorDataList.size() >= BATCH_ROW_COUNT) {
                //统计的因子数据达到一次最大入库的数量，入库
                saveDeviceDataModelBatch(deviceFactorDataList, 1, dateTimeRange);
            }
        }

        //统计的因子数据不足一次最大入库的数量，最后进行入库
        if (!deviceFactorDataList.isEmpty()) {
            saveDeviceDataModelBatch(deviceFactorDataList, 1, dateTimeRange);
        }
    }

    /**
     * Converts each pending row with dto2Model, stores all of them in one repository call, then
     * clears the caller's list in place. The batching loops rely on that clearing so that no row
     * is saved twice. excuteJob can pass an empty list, which still reaches the repository as an
     * empty save.
     */
    private void saveDeviceDataModelBatch(List<DeviceFactorData> deviceFactorDataList, int statisticsType, DateTimeRange dateTimeRange) {
        List<Object> deviceDataModelList = Lists.newArrayList();
        deviceFactorDataList.forEach(deviceFactorData -> deviceDataModelList.add(dto2Model(deviceFactorData, statisticsType, dateTimeRange)));

        deviceFactorStatRepository.saveStatisticsDeviceFactorData(deviceDataModelList);
        deviceFactorDataList.clear();
    }

    /**
     * Subclass builds the object to persist from one result row, given the statistics type code
     * (1, 3 or 2) and the window.
     */
    public abstract Object dto2Model(DeviceFactorData deviceFactorData, int statisticsType, DateTimeRange dateTimeRange);

    /**
     * 处理统计求和对应的因子值
     *
     * @param deviceCode
     */
    private void dealStatisticsSum(String deviceCode, DateTimeRange dateTimeRange) {
        // Same flow as the average pass, using statistics type 3 and the sum factors.
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

        for (String deviceType : sumDeviceFactors.keySet()) {
            Collection<String> deviceFactorCollection = sumDeviceFactors.get(deviceType);

            List<DeviceFactorData> statisticsList = deviceFactorStatRepository.statisticsDeviceFactorData(deviceCode, deviceType, Lists.newArrayList(deviceFactorCollection), dateTimeRange.getStartDatetime().getMillis(), dateTimeRange.getEndDatetime().getMillis(), 3,getStatisticsDimension());
            // Earlier statistics of these rows are deleted once read, so a rerun replaces them.
            deleteStatistics(statisticsList, dateTimeRange);
            deviceFactorDataList.addAll(statisticsList);
            if (deviceFactorDataList.size() >= BATCH_ROW_COUNT) {
                //统计的因子数据达到一次最大入库的数量，入库
                saveDeviceDataModelBatch(deviceFactorDataList, 3, dateTimeRange);
            }
        }

        //统计的因子数据不足一次最大入库的数量，最后进行入库
        if (!deviceFactorDataList.isEmpty()) {
            saveDeviceDataModelBatch(deviceFactorDataList, 3, dateTimeRange);
        }
    }

    /**
     * 处理统计差值对应的因子值
     *
     * @param deviceCode
     */
    private void dealStatisticsDifference(String deviceCode, DateTimeRange dateTimeRange) {
        // Same flow as the average pass, using statistics type 2 and the difference factors.
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

        for (String deviceType : difDeviceFactors.keySet()) {
            Collection<String> deviceFactorCollection = difDeviceFactors.get(deviceType);

            List<DeviceFactorData> statisticsList = deviceFactorStatRepository.statisticsDeviceFactorData(deviceCode, deviceType, Lists.newArrayList(deviceFactorCollection), dateTimeRange.getStartDatetime().getMillis(), dateTimeRange.getEndDatetime().getMillis(), 2,getStatisticsDimension());
            // Earlier statistics of these rows are deleted once read, so a rerun replaces them.
            deleteStatistics(statisticsList, dateTimeRange);
            deviceFactorDataList.addAll(statisticsList);
            if (deviceFactorDataList.size() >= BATCH_ROW_COUNT) {
                //统计的因子数据达到一次最大入库的数量，入库
                saveDeviceDataModelBatch(deviceFactorDataList, 2, dateTimeRange);
            }
        }

        //统计的因子数据不足一次最大入库的数量，最后进行入库
        if (!deviceFactorDataList.isEmpty()) {
            saveDeviceDataModelBatch(deviceFactorDataList, 2, dateTimeRange);
        }
    }

    /**
     * 获取设备因子配置
     *
     */
    protected void getDeviceFactors() {
        // Clearing first stops codes loaded by a previous run from being queried again.
        avgDeviceFactors.clear();
        sumDeviceFactors.clear();
        difDeviceFactors.clear();

        List<DeviceFactorModel> deviceFactorModelList = deviceFactorRepository.findAll();

        // 因子类型：1 平均值，3 求和，2 差值
        deviceFactorModelList.forEach(deviceFactorModel -> {
            // A factor whose type is not 1, 2 or 3 lands in no map, so doJob never computes it.
            if (deviceFactorModel.getFactorType() == 1) {
                avgDeviceFactors.put(deviceFactorModel.getDeviceType(), deviceFactorModel.getFactorCode());
            } else if (deviceFactorModel.getFactorType() == 3) {
                sumDeviceFactors.put(deviceFactorModel.getDeviceType(), deviceFactorModel.getFactorCode());
            } else if (deviceFactorModel.getFactorType() == 2) {
                difDeviceFactors.put(deviceFactorModel.getDeviceType(), deviceFactorModel.getFactorCode());
            }
        });
    }

    /**
     * Window passed to queries as start and end epoch milliseconds; its start also keys the
     * deletion of earlier statistics. It is an inner class, so instances are created from a job
     * instance.
     */
    protected class DateTimeRange {
        private DateTime startDatetime;
        private DateTime endDatetime;

        public DateTimeRange(DateTime startDatetime, DateTime endDatetime) {
            this.startDatetime = startDatetime;
            this.endDatetime = endDatetime;
        }


        public DateTime getStartDatetime() {
            return startDatetime;
        }

        public void setStartDatetime(DateTime startDatetime) {
            this.startDatetime = startDatetime;
        }

        public DateTime getEndDatetime() {
            return endDatetime;
        }

        public void setEndDatetime(DateTime endDatetime) {
            this.endDatetime = endDatetime;
        }
    }

}
