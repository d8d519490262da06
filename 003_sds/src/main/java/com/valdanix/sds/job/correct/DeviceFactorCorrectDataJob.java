/*
 * Loads the correction records whose processed flag is false and, for each one, builds a chain of
 * handlers in which each handler holds one statistics job and a link to the next coarser one. The
 * record's device id, device type, factor code and modify time then go to the chain's first
 * handler. That first handler is chosen by the record's statistics dimension. Job beans are looked
 * up in the Spring context every time a chain is built.
 */
package com.valdanix.sds.job.correct;

import com.valdanix.sds.dao.normal.IDeviceFactorDataCorrectRepository;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.job.correct.handler.DeviceFactorCorrectDataHandler;
import com.valdanix.sds.job.correct.handler.Handler;
import com.valdanix.sds.job.statistics.DeviceFactorData1440Job;
import com.valdanix.sds.job.statistics.DeviceFactorData30Job;
import com.valdanix.sds.job.statistics.DeviceFactorData43200Job;
import com.valdanix.sds.job.statistics.DeviceFactorData60Job;
import com.valdanix.sds.model.normal.DeviceFactorDataCorrectModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * @Description （过时）处理终端参数数据矫正类
 */
@Deprecated
public class DeviceFactorCorrectDataJob {
	/**
	 * Source of the statistics job beans, fetched by type while each handler chain is built.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private IDeviceFactorDataCorrectRepository deviceFactorDataCorrectRepository;

	/**
	 * Records are handled one at a time in list order, and each gets its own freshly built chain.
	 */
	public void doJob() {
		List<DeviceFactorDataCorrectModel> deviceFactorDataCorrectModelList = deviceFactorDataCorrectRepository.findDeviceFactorDataCorrectProcessed(false);
		deviceFactorDataCorrectModelList.forEach(deviceFactorDataCorrectModel -> dealDeviceFactorCorrectData(deviceFactorDataCorrectModel));
	}

	/**
	 * Returns the handler for the period just above the given dimension: RAW starts at the
	 * 30-minute job, 30 at the hourly, 60 at the daily and 1440 at the monthly. Following the next
	 * links from any start reaches the monthly handler last. Any other code, the monthly one
	 * included, gives null.
	 */
	private Handler getStartHandler(int statisticsDimension) {
		final DeviceFactorCorrectDataHandler minute43200Handler = new DeviceFactorCorrectDataHandler();
		minute43200Handler.setDeviceFactorDataJob(applicationContext.getBean(DeviceFactorData43200Job.class));
		if (statisticsDimension == StatisticsDimensionEnum.MINUTE_1440.getCode()) {
			return minute43200Handler;
		}
		final DeviceFactorCorrectDataHandler minute1440Handler = new DeviceFactorCorrectDataHandler();
		minute1440Handler.setDeviceFactorDataJob(applicationContext.getBean(DeviceFactorData1440Job.class));
		// Each new handler links to the one built before it, so construction has to run from the
		// coarsest period down for the links to point upward.
		minute1440Handler.setNextHandler(minute43200Handler);
		if (statisticsDimension == StatisticsDimensionEnum.MINUTE_60.getCode()) {
			return minute1440Handler;
		}
		final DeviceFactorCorrectDataHandler minute60Handler = new DeviceFactorCorrectDataHandler();
		minute60Handler.setDeviceFactorDataJob(applicationContext.getBean(DeviceFactorData60Job.class));
		minute60Handler.setNextHandler(minute1440Handler);
		if (statisticsDimension == StatisticsDimensionEnum.MINUTE_30.getCode()) {
			return minute60Handler;
		}
		final DeviceFactorCorrectDataHandler minute30Handler = new DeviceFactorCorrectDataHandler();
		minute30Handler.setDeviceFactorDataJob(applicationContext.getBean(DeviceFactorData30Job.class));
		minute30Handler.setNextHandler(minute60Handler);
		if (statisticsDimension == StatisticsDimensionEnum.RAW.getCode()) {
			return minute30Handler;
		}

		return null;
	}

	private void dealDeviceFactorCorrectData(DeviceFactorDataCorrectModel deviceFactorDataCorrectModel) {
		final Handler handler = getStartHandler(deviceFactorDataCorrectModel.getStatisticsDimension());
		// A null start handler comes from a dimension with no coarser level or an unhandled code,
		// and the record is then skipped.
		if (handler != null) {
			handler.dealDeviceFactorCorrectData(deviceFactorDataCorrectModel.getDeviceId(), deviceFactorDataCorrectModel.getDeviceType(), 
					String.valueOf(deviceFactorDataCorrectModel.getFactorCode()), deviceFactorDataCorrectModel.getModifyDatetime());
		}
	}
}
