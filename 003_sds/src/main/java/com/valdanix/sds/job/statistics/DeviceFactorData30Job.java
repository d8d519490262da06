/*
 * Half-hour form of the statistics job: the window is a half hour aligned on :00 or :30, and each
 * aggregated value becomes a half-hour record stamped with the window start. The no-argument doJob
 * runs getDeviceFactors and then the inherited doJob with a null date, which selects the last
 * completed half hour.
 */
package com.valdanix.sds.job.statistics;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.model.sharding.DeviceData30Model;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * @Description 每半小时统计终端参数Job
 */
@Deprecated
public class DeviceFactorData30Job extends AbstractDeviceFactorDataJob {
	@Override
	protected StatisticsDimensionEnum getStatisticsDimension() {
		return StatisticsDimensionEnum.MINUTE_30;
	}

	@Override
	protected DateTimeRange dealDateTimeRange(Date datetime) {
		DateTime endTime = getEndDateTime(new DateTime(datetime == null ? new Date() : datetime));
		DateTime startTime = endTime.minusMinutes(30);
		if (datetime == null) {
			startTime = startTime.minusMinutes(30);
			endTime = endTime.minusMinutes(30);
		}
		return new DateTimeRange(startTime, endTime);
	}

	/**
	 * Minutes 0 to 29 round to HH:30 and minutes 30 to 59 to the next full hour, with seconds
	 * dropped.
	 */
	private DateTime getEndDateTime(DateTime dateTime) {
		DateTime tempDateTime = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), dateTime.getHourOfDay(), 30, 0);
		if (dateTime.getMinuteOfHour() >= 30) {
			// Adding minutes to HH:30 carries into the next hour or day, so 23:45 ends at 00:00 of
			// the next day.
			tempDateTime = tempDateTime.plusMinutes(30);
		}
		return tempDateTime;
	}

	@Override
	public DeviceData30Model dto2Model(DeviceFactorData deviceFactorData, int statisticsType, DateTimeRange dateTimeRange) {
		final DeviceData30Model deviceData30Model = new DeviceData30Model();
		deviceData30Model.setCreateDatetime(dateTimeRange.getStartDatetime().toDate());
		deviceData30Model.setFactorType(statisticsType);
		deviceData30Model.setFactorCode(deviceFactorData.getDeviceFactorCode());
		deviceData30Model.setDeviceId(deviceFactorData.getDeviceId());
		deviceData30Model.setDeviceType(deviceFactorData.getDeviceType());
		// Correct and original values start equal, both as the Double text of the aggregated
		// value.
		deviceData30Model.setCorrectValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		deviceData30Model.setOriginalValue(String.valueOf(Double.valueOf(String.valueOf(deviceFactorData.getDeviceFactorValue()))));
		return deviceData30Model;
	}

	public void doJob() {
		getDeviceFactors();
		doJob(null);
	}
}
