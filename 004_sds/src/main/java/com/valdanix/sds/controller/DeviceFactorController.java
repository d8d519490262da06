/*
 * Exposes HTTP endpoints under /sds/deviceFactor that read, add, update, delete and check device
 * factors, each delegating to the injected IDeviceFactorService. Every handler logs its input,
 * checks the parameters it requires itself, then calls the service. In all handlers but the
 * id-based delete, a DeviceFactorException is caught and returned as a failed Result carrying its
 * message, so callers see errors in the response body. Batch endpoints and the id-based delete
 * return the service's own Result unchanged. Single add, update, save and body-based delete return
 * an empty success Result once the service call completes.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorBase;
import com.valdanix.sds.factor.dto.DeviceFactors;
import com.valdanix.sds.factor.exception.DeviceFactorException;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.factor.service.IDeviceFactorService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 因子映射管理接口
 *
 */
@Controller
@RequestMapping("/sds/deviceFactor")
public class DeviceFactorController {

	private static final Logger logger = LoggerFactory.getLogger(DeviceFactorController.class);

	/**
	 * Injected by Spring; every endpoint below reads or writes through this service.
	 */
	@Autowired
	private IDeviceFactorService deviceFactorService;

	/**
	 * 根据ID查询设备因子
	 * 
	 @param id
	 * @return
	 */
	@RequestMapping(value = "/getDeviceFactor", method = RequestMethod.GET)
	@ResponseBody
	public Result<DeviceFactor> getDeviceFactor(Long id) {
		logger.info("getDeviceFactor, receive the parameter id[{}]", id);

		try {
			// A missing id is rejected here with a failed Result before the service is ever
			// called.
			if (id == null) {
				return Result.newFaild("id不能为空");
			}
			// Whatever the service returns is wrapped as the success payload.
			return Result.newSuccess(deviceFactorService.getDeviceFactor(id));
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
	}

	/**
	 * 根据设备类型查询因子
	 * 
	 @param deviceType
	 * @return
	 */
	@RequestMapping(value = "/getByDeviceType", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> getByDeviceType(String deviceType) {
		logger.info("getByDeviceType, deviceType[{}]", deviceType);
		try {
			// Unlike the other lookups, deviceType is not checked here; a blank or null value goes
			// straight to the service.
			List<DeviceFactorModel> deviceFactorModelList = deviceFactorService.getByDeviceType(deviceType);
			List<Map<String, Object>> resultList = Lists.newArrayList();
			// Each model is flattened into a map with fixed keys: the model's name is exposed
			// under "factor" and its factor type under "type", so clients read those keys rather
			// than the model's field names.
			deviceFactorModelList.forEach(deviceFactorModel ->  {
				Map<String, Object> resultMap = Maps.newHashMap();
				resultMap.put("id", deviceFactorModel.getId());
				resultMap.put("factorCode", deviceFactorModel.getFactorCode());
				resultMap.put("deviceType", deviceFactorModel.getDeviceType());
				resultMap.put("factor", deviceFactorModel.getName());
				resultMap.put("type", deviceFactorModel.getFactorType());
				resultList.add(resultMap);
			});
			// The list is set as the payload of an empty success Result through setRet; an empty
			// model list gives the client an empty list, not a failure.
			Result result = Result.newSuccess();
			result.setRet(resultList);
			return result;
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
	}

	/**
	 * 根据因子编码和设备类型查询因子
	 * 
	 @param factorCode
	 @param deviceType
	 * @return
	 */
	@RequestMapping(value = "/getByFactorCode", method = RequestMethod.GET)
	@ResponseBody
	public Result<DeviceFactor> getByFactorCode(String factorCode, String deviceType) {
		logger.info("getByFactorCode, factorCode[{}] deviceType[{}]", factorCode, deviceType);
		try {
			// Both parameters are required and factorCode is tested first, so when both are blank
			// only the factorCode message comes back.
			if (StringUtils.isBlank(factorCode)) {
				return Result.newFaild("factorCode不能为空");
			}
			if (StringUtils.isBlank(deviceType)) {
				return Result.newFaild("deviceType不能为空");
			}
			// The service takes deviceType first, the reverse of this endpoint's parameter order.
			DeviceFactor factor = deviceFactorService.getDeviceFactorByFactorCode(deviceType, factorCode);
			// A null from the service becomes a failed Result with a fixed message rather than a
			// success with no payload.
			if (factor == null) {
				return Result.newFaild("device factor don't exist");
			}
			return Result.newSuccess(factor);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
	}

	/**
	 * 根据查询条件分页查询设备因子
	 * 
	 @param deviceType
	 @param factorCode
	 @param pageNo
	 @param pageSize
	 * @return
	 */
	@RequestMapping(value = "/getByPage", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> getByPage(String deviceType, String factorCode, Integer pageNo, Integer pageSize) {
		logger.info("getByPage, deviceType[{}] factorCode[{}] pageNo[{}] pageSize[{}]", deviceType, factorCode, pageNo, pageSize);
		try {
			// Nothing is checked here; null filters, pageNo or pageSize are passed to the service
			// as given, and the paged QueryResult becomes the payload.
			QueryResult<DeviceFactor> deviceFactorModelList = deviceFactorService.getByPage(deviceType, factorCode, pageNo, pageSize);
			return Result.newSuccess(deviceFactorModelList);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
	}

	/**
	 * 添加设备因子
	 * 
	 @param deviceFactor
	 * @return
	 */
	@RequestMapping(value = "/add", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> add(@RequestBody DeviceFactor deviceFactor) {
		logger.info("add, {}", JSON.toJSONString(deviceFactor));
		try {
			// This method checks nothing in the body itself; success is returned only if the
			// service call finishes without a DeviceFactorException.
			deviceFactorService.saveDeviceFactor(deviceFactor);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
		return Result.newSuccess();
	}

	/**
	 * 批量添加设备因子
	 * 
	 @param deviceFactors
	 * @return
	 */
	@RequestMapping(value = "/addBatch", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> add(@RequestBody DeviceFactors deviceFactors) {
		// Overloads add; Spring tells the two apart by path, /add taking one factor and /addBatch
		// a DeviceFactors wrapper.
		logger.info("addBatch, {}", JSON.toJSONString(deviceFactors));
		try {
			// Checks run in order (body, list, then flag) and the first failure is returned; for
			// example, an empty list with a null flag yields only the list message.
			if (deviceFactors == null) {
				return Result.newFaild("参数不能为空。");
			}
			List<DeviceFactor> deviceFactorList = deviceFactors.getDeviceFactorList();
			if (deviceFactorList == null || deviceFactorList.size() == 0) {
				return Result.newFaild("设备因子列表不能为空。");
			}
			Boolean isContinueIfFailure = deviceFactors.getIsContinueIfFailure();
			if (isContinueIfFailure == null) {
				return Result.newFaild("isContinueIfFailure不能为空");
			}

			// The service's Result is returned as is, so how partial failures are reported depends
			// on the service and on isContinueIfFailure.
			return deviceFactorService.saveDeviceFactor(deviceFactorList, isContinueIfFailure);
		} catch (DeviceFactorException e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 更新设备因子
	 * 
	 @param deviceFactor
	 * @return
	 */
	@RequestMapping(value = "/update", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> update(@RequestBody DeviceFactor deviceFactor) {
		logger.info("update, {}", JSON.toJSONString(deviceFactor));
		try {
			deviceFactorService.updateDeviceFactor(deviceFactor);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
		return Result.newSuccess();
	}

	/**
	 * 批量更新设备因子
	 * 
	 @param deviceFactors
	 * @return
	 */
	@RequestMapping(value = "/updateBatch", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> update(@RequestBody DeviceFactors deviceFactors) {
		// Mirrors addBatch: the same three checks in the same order, then the service's Result is
		// returned unchanged.
		logger.info("updateBatch, {}", JSON.toJSONString(deviceFactors));
		try {
			if (deviceFactors == null) {
				return Result.newFaild("参数不能为空。");
			}
			List<DeviceFactor> deviceFactorList = deviceFactors.getDeviceFactorList();
			if (deviceFactorList == null || deviceFactorList.size() == 0) {
				return Result.newFaild("设备因子列表不能为空。");
			}
			Boolean isContinueIfFailure = deviceFactors.getIsContinueIfFailure();
			if (isContinueIfFailure == null) {
				return Result.newFaild("isContinueIfFailure不能为空");
			}

			return deviceFactorService.updateDeviceFactor(deviceFactorList, isContinueIfFailure);
		} catch (DeviceFactorException e) {
			return Result.newFaild(e.getMessage());
		}
	}

	@RequestMapping(value = "/delete/{id}", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> delete(@PathVariable("id") Long id) {
		logger.info("delete, {}", id);
		// The id is not checked and no try/catch surrounds this call, so the service's Result is
		// returned directly and any exception it throws leaves this method.
		return deviceFactorService.deleteDeviceFactor(id);
	}

	@RequestMapping(value = "/isExistDeviceFactor", method = RequestMethod.GET)
	@ResponseBody
	public Result<Boolean> isExistDeviceFactor(String factorCode, String deviceType) {
		logger.info("isExistDeviceFactor, factorCode[{}] deviceType[{}]", factorCode, deviceType);
		try {
			// Both codes are required before the existence check, with factorCode tested first.
			if (StringUtils.isBlank(factorCode)) {
				return Result.newFaild("因子编码不能为空");
			}
			if (StringUtils.isBlank(deviceType)) {
				return Result.newFaild("设备类型不能为空");
			}
			// As in getByFactorCode, the service takes deviceType before factorCode.
			return Result.newSuccess(deviceFactorService.isExistDeviceFactor(deviceType, factorCode));
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
	}

	/**
	 * 添加因子和设备类型以及它们间的关系
	 * @param deviceFactorBase
	 * @return
	 */
	@RequestMapping(value = "/save", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> save(@RequestBody DeviceFactorBase deviceFactorBase) {
		logger.info("save deviceFactorBase, {}", JSON.toJSONString(deviceFactorBase));
		try {
			// The body goes to the service unchecked; success follows only when no
			// DeviceFactorException is thrown.
			deviceFactorService.saveDeviceFactor(deviceFactorBase);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
		return Result.newSuccess();
	}

	/**
	 * 删除因子和设备类型以及它们间的关系
	 * @param deviceFactorBase
	 * @return
	 */
	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> delete(@RequestBody DeviceFactorBase deviceFactorBase) {
		logger.info("delete deviceFactorBase, {}", JSON.toJSONString(deviceFactorBase));
		try {
			// Shares the /delete prefix with the id-based delete; this one matches the exact path
			// and reads the body, while the other needs an id segment.
			deviceFactorService.deleteDeviceFactor(deviceFactorBase);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}
		return Result.newSuccess();
	}
}
