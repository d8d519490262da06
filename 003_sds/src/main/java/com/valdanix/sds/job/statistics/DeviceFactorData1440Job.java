/*
 * Daily form of the statistics job: the time window is one calendar day, and each aggregated
 * factor value becomes a daily record stamped with the window start. The no-argument doJob runs
 * getDeviceFactors and then the inherited doJob with a null date, which selects the previous full
 * day.
 */
package com.valdanix.sds.job.statistics;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.model.sharding.DeviceData1440Model;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * @Description 每天统计终端参数Job
 */
@Deprecated
public class DeviceFactorData1440Job extends AbstractDeviceFactorDataJob {
	@Override
	protected StatisticsDimensionEnum getStatisticsDimension() {
		return StatisticsDimensionEnum.MINUTE_1440;
	}

	@Override
	protected DateTimeRange dealDateTimeRange(Date datetime) {
		final DateTime dateTime = new DateTime(datetime == null ? new Date() : datetime);
		DateTime startTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, 0);
		DateTime endTime = startTime.plusDays(1);
		if (datetime == null) {
			startTime = startTime.minusDays(1);
			endTime = endTime.minusDays(1);
		}
		return new DateTimeRange(startTime, endTime);
	}

	@Override
	public DeviceData1440Model dto2Model(DeviceFactorData deviceFactorData, int statisticsType, DateTimeRange dateTimeRange) {
		final DeviceData1440Model deviceData1440Model = new DeviceData1440Model();
		deviceData1440Model.setCreateDatetime(dateTimeRange.getStartDatetime().toDate());
		deviceData1440Model.setFactorType(statisticsType);
		deviceData1440Model.setFactorCode(deviceFactorData.getDeviceFactorCode());
		deviceData1440Model.setDeviceId(deviceFactorData.getDeviceId());
		deviceData1440Model.setDeviceType(deviceFactorData.getDeviceType());
		// The value is parsed as a Double and written back as text, so "12" is stored as "12.0";
		// text that is not a number makes Double.valueOf throw.
		deviceData1440Model.setCorrectValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		deviceData1440Model.setOriginalValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		return deviceData1440Model;
	}

	public void doJob() {
		getDeviceFactors();
		doJob(null);
	}
}
