/*
 * Hourly form of the statistics job: the window is one clock hour, and each aggregated value
 * becomes an hourly record stamped with the window start. The no-argument doJob runs
 * getDeviceFactors and then the inherited doJob with a null date, which selects the previous full
 * hour.
 */
package com.valdanix.sds.job.statistics;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.model.sharding.DeviceData60Model;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * @Description 每小时统计终端参数Job
 */
@Deprecated
public class DeviceFactorData60Job extends AbstractDeviceFactorDataJob {
	@Override
	protected StatisticsDimensionEnum getStatisticsDimension() {
		return StatisticsDimensionEnum.MINUTE_60;
	}

	@Override
	protected DateTimeRange dealDateTimeRange(Date datetime) {
		final DateTime dateTime = new DateTime(datetime == null ? new Date() : datetime);
		DateTime startTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), dateTime.getHourOfDay(), 0, 0);
		DateTime endTime = startTime.plusHours(1);
		if (datetime == null) {
			startTime = startTime.minusHours(1);
			endTime = endTime.minusHours(1);
		}
		return new DateTimeRange(startTime, endTime);
	}

	@Override
	public DeviceData60Model dto2Model(DeviceFactorData deviceFactorData, int statisticsType, DateTimeRange dateTimeRange) {
		final DeviceData60Model deviceData60Model = new DeviceData60Model();
		deviceData60Model.setCreateDatetime(dateTimeRange.getStartDatetime().toDate());
		deviceData60Model.setFactorType(statisticsType);
		deviceData60Model.setFactorCode(deviceFactorData.getDeviceFactorCode());
		deviceData60Model.setDeviceId(deviceFactorData.getDeviceId());
		deviceData60Model.setDeviceType(deviceFactorData.getDeviceType());
		// Both values are the Double text of the aggregated value; text that does not parse as a
		// number throws NumberFormatException.
		deviceData60Model.setCorrectValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		deviceData60Model.setOriginalValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		return deviceData60Model;
	}

	public void doJob() {
		getDeviceFactors();
		doJob(null);
	}
}
