/*
 * Monthly form of the statistics job: the window is one calendar month of whatever length, and
 * each aggregated value becomes a monthly record stamped with the first instant of that month. The
 * no-argument doJob runs getDeviceFactors and then the inherited doJob with null, which selects
 * the previous month.
 */
package com.valdanix.sds.job.statistics;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.model.sharding.DeviceData43200Model;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * @Description 每月统计终端参数Job
 */
@Deprecated
public class DeviceFactorData43200Job extends AbstractDeviceFactorDataJob {
	@Override
	protected StatisticsDimensionEnum getStatisticsDimension() {
		return StatisticsDimensionEnum.MINUTE_43200;
	}

	@Override
	protected DateTimeRange dealDateTimeRange(Date datetime) {
		// Joda reads a null instant as the current time, so null needs no explicit fallback here.
		// With null the current month's window is then moved back one month, and a run in the
		// middle of a month covers the whole month before it.
		final DateTime dateTime = new DateTime(datetime);
		DateTime startTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), 1, 0, 0, 0);
		// plusMonths follows the calendar, so the window spans 28 to 31 days depending on the
		// month.
		DateTime endTime = startTime.plusMonths(1);
		if (datetime == null) {
			startTime = startTime.minusMonths(1);
			endTime = endTime.minusMonths(1);
		}
		return new DateTimeRange(startTime, endTime);
	}

	@Override
	public DeviceData43200Model dto2Model(DeviceFactorData deviceFactorData, int statisticsType, DateTimeRange dateTimeRange) {
		final DeviceData43200Model deviceData43200Model = new DeviceData43200Model();
		deviceData43200Model.setCreateDatetime(dateTimeRange.getStartDatetime().toDate());
		deviceData43200Model.setFactorType(statisticsType);
		deviceData43200Model.setFactorCode(deviceFactorData.getDeviceFactorCode());
		deviceData43200Model.setDeviceId(deviceFactorData.getDeviceId());
		deviceData43200Model.setDeviceType(deviceFactorData.getDeviceType());
		deviceData43200Model.setCorrectValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		deviceData43200Model.setOriginalValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		return deviceData43200Model;
	}

	public void doJob() {
		getDeviceFactors();
		doJob(null);
	}
}
