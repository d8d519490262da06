/*
 * Manages device factor definitions held by the repository. Single and batch writes first pass
 * checkAddDeviceFactor or checkUpdateDeviceFactor, and then dto2Model builds a new entity or loads
 * the stored one. Rejections surface as DeviceFactorException, or as a failure Result for batch
 * duplicates. Reads check existence and the deleted flag, and paging returns undeleted factors.
 * Lookups identify a factor by factor code plus device type; the cache joins the two with a colon
 * into one key, and on a miss its loader retries with a trailing dash-number suffix removed from
 * the code.
 */
package com.valdanix.sds.service.impl;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import org.apache.commons.lang3.StringUtils;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.factor.enumeration.FactorTypeEnum;
import com.valdanix.sds.factor.enumeration.ResultCodeEnum;
import com.valdanix.sds.exception.DeviceFactorException;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.service.IDeviceFactorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceFactorService implements IDeviceFactorService {

	private Logger logger = LoggerFactory.getLogger(DeviceFactorService.class);

	/**
	 * Matches codes that end in a dash and digits. Group 1 is everything before the last such
	 * suffix, because the leading class is greedy. For "temp-3" group 1 is "temp", and for
	 * "a-b-12" it is "a-b"; "temp" does not match.
	 */
	private static final Pattern DYNAMIC_PATTERN = Pattern.compile("^([\\w|-]+)-\\d+$");
	private static final String SPLIT = ":";
	/**
	 * Keys have the form "factorCode:deviceType". Nothing here invalidates entries, so a factor
	 * saved or changed through this service reaches cached reads only after its entry expires.
	 */
	private LoadingCache<String, DeviceFactorModel> cache;
	/**
	 * Shared empty model that the loader returns when no factor is found, because a Guava loader
	 * may not return null. Its factor code is never set here, and getCachedDeviceFactor treats a
	 * blank code as a miss.
	 */
	private DeviceFactorModel emptyDeviceFactorModel = new DeviceFactorModel();


	@PostConstruct
	private void init() {
		// Misses are cached as well: the empty model stays for the same 30 seconds, so a factor
		// added in the meantime is not found until expiry. At most 100000 keys are kept.
		this.cache = CacheBuilder.newBuilder().expireAfterWrite(30L, TimeUnit.SECONDS)
				.concurrencyLevel(16).maximumSize(100000).build(new CacheLoader<String, DeviceFactorModel>() {
					@Override
					public DeviceFactorModel load(String key) throws Exception {
						// Splits at the last colon, so a factor code may contain colons but a
						// device type may not. For example, "temp-3:meter" gives code "temp-3" and
						// type "meter".
						int splitIndex = key.lastIndexOf(SPLIT);
						String factorCode = key.substring(0, splitIndex);
						String deviceType = key.substring(splitIndex + SPLIT.length());
						DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode,
								deviceType, false);
						if (deviceFactorModel == null) {
							logger.warn("No device factor model found for factorCode: {}, deviceType: {}, try dynamic", factorCode, deviceType);
							// Retries with the suffix removed, so "temp-3" falls back to the
							// definition stored as "temp". A code without the suffix is queried a
							// second time unchanged.
							factorCode = getFactorCode(factorCode);
							deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode,
									deviceType, false);
						}
						if (deviceFactorModel == null) {
							logger.warn("No device factor model found with dynamic factor code, factorCode: {}, deviceType: {}, leave null",
									factorCode, deviceType);
							deviceFactorModel = emptyDeviceFactorModel;
						}
						return deviceFactorModel;
					}
				});
	}

	/**
	 * Returns the code before a trailing dash-digits suffix, or the input unchanged when there is
	 * no such suffix.
	 */
	private String getFactorCode(String deviceFactorCode) {
		Matcher matcher = DYNAMIC_PATTERN.matcher(deviceFactorCode);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return deviceFactorCode;
	}
	@Autowired
	private IDeviceFactorRepository deviceFactorRepository;

	/**
	 * The check runs with isContinueIfFailure false, so every rejection throws instead of
	 * returning a failure Result; an existing code raises FACTOR_REPEAT.
	 */
	@Override
	@Transactional(value = "mySqlTransactionManager")
	public Result<?> saveDeviceFactor(DeviceFactor deviceFactor) {
		if (deviceFactor == null) {
			logger.error("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}
		checkAddDeviceFactor(deviceFactor, false);
		deviceFactorRepository.save(dto2Model(deviceFactor));
		return Result.newSuccess();
	}

	/**
	 * Same flow as the single save, but the check requires an id, so dto2Model overwrites the
	 * stored row instead of creating a new one.
	 */
	@Override
	@Transactional(value = "mySqlTransactionManager")
	public Result<?> updateDeviceFactor(DeviceFactor deviceFactor) {
		if (deviceFactor == null) {
			logger.error("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}
		checkUpdateDeviceFactor(deviceFactor, false);
		deviceFactorRepository.save(dto2Model(deviceFactor));

		return Result.newSuccess();
	}
	/**
	 * With no id, it builds a new entity stamped with a creation time. With an id, it loads the
	 * stored entity, overwrites code, name, type and device type, and stamps a modify time, so on
	 * update the formula and creation time keep their stored values.
	 */
	private DeviceFactorModel dto2Model(DeviceFactor deviceFactor) {
		DeviceFactorModel deviceFactorModel = new DeviceFactorModel();
		if (deviceFactor.getId() == null) {
			deviceFactorModel.setCreateDatetime(new Date());
			deviceFactorModel.setFactorCode(deviceFactor.getFactorCode());
			deviceFactorModel.setName(deviceFactor.getName());
			deviceFactorModel.setFactorType(deviceFactor.getFactorType());
			deviceFactorModel.setDeviceType(deviceFactor.getDeviceType());
			deviceFactorModel.setFormula(deviceFactor.getFormula());
		} else {
			deviceFactorModel = deviceFactorRepository.findOne(deviceFactor.getId());
			deviceFactorModel.setFactorCode(deviceFactor.getFactorCode());
			deviceFactorModel.setLastModifyDatetime(new Date());
			deviceFactorModel.setId(deviceFactor.getId());
			deviceFactorModel.setName(deviceFactor.getName());
			deviceFactorModel.setFactorType(deviceFactor.getFactorType());
			deviceFactorModel.setDeviceType(deviceFactor.getDeviceType());
		}
		return deviceFactorModel;
	}

	/**
	 * Checks each entry in order and saves only the accepted ones in one call at the end. A
	 * repeated key returns a failure before anything is saved; for example, two entries with code
	 * "A" and type "meter" stop at the second. With isContinueIfFailure true, codes already stored
	 * are skipped; with false, the first such code throws. Blank fields or an unknown type always
	 * throw.
	 */
	@Override
	@Transactional(value = "mySqlTransactionManager")
	public Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		//判断重复的因子code
		List<String> factorCodeList = Lists.newArrayList();
		for (DeviceFactor deviceFactor : deviceFactorList) {
			// Duplicates are judged by device type and factor code together, against entries
			// accepted earlier in this list.
			if (factorCodeList.contains(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode())) {
				return Result.newFaild("因子[" + deviceFactor.getFactorCode() + "]重复");
			}
			if (checkAddDeviceFactor(deviceFactor, isContinueIfFailure).equals(ResultCodeEnum.SUCCESS)) {
				deviceFactorModelList.add(dto2Model(deviceFactor));
				// Only accepted entries are recorded. A later entry that repeats a skipped one is
				// therefore checked against the store again, not rejected as a duplicate.
				factorCodeList.add(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode());
			}
		}
		deviceFactorRepository.save(deviceFactorModelList);
		return Result.newSuccess();
	}

	/**
	 * Mirrors the batch save but uses the update checks. An entry is skipped (flag true) or throws
	 * (flag false) in two cases: its code is unused and its id names no stored, undeleted factor,
	 * or its code belongs to a different id.
	 */
	@Override
	@Transactional(value = "mySqlTransactionManager")
	public Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		//判断重复的因子code
		List<String> factorCodeList = Lists.newArrayList();
		for (DeviceFactor deviceFactor : deviceFactorList) {
			if (factorCodeList.contains(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode())) {
				return Result.newFaild("因子[" + deviceFactor.getFactorCode() + "]重复");
			}
			if (checkUpdateDeviceFactor(deviceFactor, isContinueIfFailure).equals(ResultCodeEnum.SUCCESS)) {
				deviceFactorModelList.add(dto2Model(deviceFactor));
				factorCodeList.add(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode());
			}
		}
		deviceFactorRepository.save(deviceFactorModelList);
		return Result.newSuccess();
	}

	/**
	 * Returns SUCCESS or FACTOR_REPEAT. The flag governs only the repeat case; missing fields and
	 * a factor type that FactorTypeEnum does not recognise always throw.
	 */
	private ResultCodeEnum checkAddDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure) {
		if (StringUtils.isBlank(deviceFactor.getDeviceType()) || StringUtils.isBlank(deviceFactor.getName())
				|| StringUtils.isBlank(deviceFactor.getFactorCode()) || deviceFactor.getFactorType() == null) {
			logger.error("parameters is error, deviceType or factorName or factorCode or factorType is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(),ResultCodeEnum.PARAM_FAILURE.getMessage());
		}
		//判断是否合法统计类型
		FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());
		if (factorTypeEnum == null) {
			logger.error("factor type is illegal");
			throw new DeviceFactorException("因子统计类型不合法");
		}
		DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getFactorCode(), deviceFactor.getDeviceType(), false);

		if (value != null) {
			logger.error("the factor [" + deviceFactor.getName() + "] is already exists ,please check!");
			if (!isContinueIfFailure) {
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_REPEAT.getCode(), ResultCodeEnum.FACTOR_REPEAT.getMessage());
			}
			return ResultCodeEnum.FACTOR_REPEAT;
		}
		return ResultCodeEnum.SUCCESS;
	}

	/**
	 * Accepts an entry in two cases: its code is unused and its id is live, or the factor holding
	 * the code has the same id. A code held by another id is reported as FACTOR_NONEXIST, the same
	 * as an unknown id.
	 */
	private ResultCodeEnum checkUpdateDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure) {
		if (StringUtils.isBlank(deviceFactor.getDeviceType()) || StringUtils.isBlank(deviceFactor.getName())
				|| StringUtils.isBlank(deviceFactor.getFactorCode()) || deviceFactor.getFactorType() == null
				|| deviceFactor.getId() == null) {
			logger.error("parameters is error, deviceType or factorName or factorCode or factorType or id is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(),ResultCodeEnum.PARAM_FAILURE.getMessage());
		}
		//判断是否合法统计类型
		FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());
		if (factorTypeEnum == null) {
			logger.error("factor type is illegal");
			throw new DeviceFactorException("因子统计类型不合法");
		}
		DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getFactorCode(), deviceFactor.getDeviceType(), false);
		if (value == null) {
			// An unused code is accepted when the id names a stored, undeleted factor.
			DeviceFactorModel byId = deviceFactorRepository.findOne(deviceFactor.getId());
			if (byId != null && !Boolean.TRUE.equals(byId.getDeleted())) {
				return ResultCodeEnum.SUCCESS;
			}
			logger.error("the factor [" + deviceFactor.getName() + "] is not exists ,please check!");
			if (!isContinueIfFailure) {
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(),ResultCodeEnum.FACTOR_NONEXIST.getMessage());
			}
			return ResultCodeEnum.FACTOR_NONEXIST;
		}
		// Example: updating id 5 to code "A" is rejected when id 7 already holds "A" for that
		// device type. Updating id 5 while it keeps its own code passes.
		if (!deviceFactor.getId().equals(value.getId()) &&
				value.getFactorCode().equals(deviceFactor.getFactorCode())) {
			logger.error("the factor [" + deviceFactor.getName() + "] is not exists ,please check!");
			if (!isContinueIfFailure) {
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(), ResultCodeEnum.FACTOR_NONEXIST.getMessage());
			}
			return ResultCodeEnum.FACTOR_NONEXIST;
		}
		return ResultCodeEnum.SUCCESS;
	}


	/**
	 * Calls getDeviceFactor only to confirm the row exists and is not already deleted, and turns
	 * its exception into a failure Result instead of a throw. After that it delegates to the
	 * repository's deleteDeviceFactor.
	 */
	@Override
	@Transactional(value = "mySqlTransactionManager")
	public Result<?> deleteDeviceFactor(Long id) {
		try {
			this.getDeviceFactor(id);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}

		deviceFactorRepository.deleteDeviceFactor(id);

		return Result.newSuccess("删除成功");
	}

	/**
	 * Throws instead of returning null, both for an unknown id and for a row whose deleted flag is
	 * set.
	 */
	@Override
	public DeviceFactor getDeviceFactor(Long id) {
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findOne(id);
		if (deviceFactorModel == null) {
			logger.error("device factor is not exist");
			throw new DeviceFactorException("设备因子不存在。");
		}
		if (deviceFactorModel.getDeleted()) {
			logger.error("device factor is deleted");
			throw new DeviceFactorException("设备因子已经被删除。");
		}
		return model2Dto(deviceFactorModel);
	}

	private DeviceFactor model2Dto(DeviceFactorModel deviceFactorModel) {
		DeviceFactor deviceFactor = new DeviceFactor();
		deviceFactor.setFactorCode(deviceFactorModel.getFactorCode());
		deviceFactor.setId(deviceFactorModel.getId());
		deviceFactor.setName(deviceFactorModel.getName());
		deviceFactor.setFactorType(deviceFactorModel.getFactorType());
		deviceFactor.setDeviceType(deviceFactorModel.getDeviceType());
		deviceFactor.setFormula(deviceFactorModel.getFormula());
		deviceFactor.setDeleted(deviceFactorModel.getDeleted());
		deviceFactor.setCreateDatetime(deviceFactorModel.getCreateDatetime());
		deviceFactor.setLastModifyDatetime(deviceFactorModel.getLastModifyDatetime());
		return deviceFactor;
	}

	/**
	 * A blank device type returns the result of findAll(false) instead of filtering by type.
	 */
	@Override
	public List<DeviceFactorModel> getByDeviceType(String deviceType) {
		if (StringUtils.isNotBlank(deviceType)) {
			return deviceFactorRepository.findByDeviceType(deviceType);
		}
		return deviceFactorRepository.findAll(false);

	}

	/**
	 * pageNo counts from 1. The specification keeps undeleted rows, optionally of one device type,
	 * newest creation first. For example, pageNo 2 with pageSize 10 asks for page index 1, which
	 * is rows 11 to 20. The count is the total number of matching rows, not the page length.
	 */
	@Override
	public QueryResult<DeviceFactor> getByPage(final String deviceType, Integer pageNo, Integer pageSize) {

		checkPage(pageNo, pageSize);

		Specification specification = new Specification<DeviceFactorModel>() {
			@Override
			public Predicate toPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {
				List<Predicate> predicateList = Lists.newArrayList();

				if (!org.springframework.util.StringUtils.isEmpty(deviceType)) {
					predicateList.add(cb.equal(root.get("deviceType"), deviceType));
				}
				predicateList.add(cb.equal(root.get("deleted"), false));
				query.orderBy(cb.desc(root.get("createDatetime")));
				return cb.and(predicateList.toArray(new Predicate[predicateList.size()]));

			}
		};
		//分页页码从0开始,和Integer pageNo 差一个，所以pageNO需要减一
		Page<DeviceFactorModel> page = deviceFactorRepository.findAll(specification,
				new PageRequest(pageNo - 1, pageSize));
		long count = page.getTotalElements();
		List<DeviceFactorModel> list = page.getContent();
		List<DeviceFactor> list1 = new ArrayList<DeviceFactor>();
		for (int i = 0; i < list.size(); i++) {
			DeviceFactor d = new DeviceFactor();

			int type = list.get(i).getFactorType();

			// Labels factor types 0 to 3 (non-statistical, mean, difference, sum); any other value
			// leaves the label unset. The returned objects carry no deleted flag or timestamps.
			switch (type) {
			case 0:
				d.setFactorTypeName("非统计类型");
				break;
			case 1:
				d.setFactorTypeName("均值");
				break;
			case 2:
				d.setFactorTypeName("差值");
				break;
			case 3:
				d.setFactorTypeName("总和");
				break;
			default:
				break;
			}

			d.setName(list.get(i).getName());
			d.setDeviceType(list.get(i).getDeviceType());
			d.setFormula(list.get(i).getFormula());
			d.setId(list.get(i).getId());
			d.setFactorCode(list.get(i).getFactorCode());
			list1.add(d);
		}
		QueryResult<DeviceFactor> result = new QueryResult(list1, count);
		return result;
	}

	@Override
	public DeviceFactor getDeviceFactorByFactorCode(String factorCode, String deviceType) {
		// Uncached lookup that throws when the code and type pair is not found.
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
		if (deviceFactorModel == null) {
			logger.error("device factor don't exist");
			throw new DeviceFactorException("设备因子不存在。");
		}
		return model2Dto(deviceFactorModel);
	}


	/**
	 * Reads through the cache, so a result may be up to 30 seconds old. The empty model, a blank
	 * code, or a loader failure wrapped in ExecutionException all yield null instead of an
	 * exception. Joiner throws NullPointerException for a null part, and this method does not
	 * catch it.
	 */
	@Override
	public DeviceFactor getCachedDeviceFactor(String factorCode, String deviceType) {
		try {
			DeviceFactorModel model = cache.get(Joiner.on(SPLIT).join(factorCode, deviceType));
			if (model == null || StringUtils.isBlank(model.getFactorCode())) {
				return null;
			}
			return model2Dto(model);
		} catch (ExecutionException e) {
			logger.error("获取factorCode失败", e);
		}
		return null;
	}

	/**
	 * Queries the repository directly and bypasses the cache, so it sees changes immediately.
	 */
	@Override
	public boolean isExistDeviceFactor(String factorCode, String deviceType) {
		return deviceFactorRepository.findByFactorCode(factorCode, deviceType, false) != null;
	}

	/**
	 * Rejects only nulls. A pageNo below 1 is not caught here and becomes a negative page index.
	 */
	private boolean checkPage(Integer pageNo, Integer pageSize) {
		if (pageNo == null) {
			logger.error("page no is empty");
			throw new DeviceFactorException("页码不能为空");
		}
		if (pageSize == null) {
			logger.error("page size is empty");
			throw new DeviceFactorException("每页条数不能为空");
		}
		return true;
	}

}
