/*
 * Manages device factor records keyed by device type and factor code, through one JPA repository:
 * single and batch create and update, lookups, paged search and deletion. Create and update paths
 * first validate the DTO in the check methods, which throw DeviceFactorException for bad input.
 * For duplicates or missing rows they either throw or return a non-SUCCESS code, depending on a
 * continue flag, and only then are DTOs copied into models and saved. Reads copy models back into
 * DTOs through model2Dto. A separate upsert and delete pair works from DeviceFactorBase, and one
 * lookup reads the shared factor cache instead of the repository.
 */
package com.valdanix.sds.factor.service.impl;

import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorBase;
import com.valdanix.sds.factor.cache.FactorsCache;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.enumeration.FactorTypeEnum;
import com.valdanix.sds.factor.enumeration.ResultCodeEnum;
import com.valdanix.sds.factor.exception.DeviceFactorException;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.factor.service.IDeviceFactorService;
import com.valdanix.sds.lock.RedisLock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceFactorServiceImpl implements IDeviceFactorService  {
    private Logger logger = LoggerFactory.getLogger(DeviceFactorServiceImpl.class);
    @Autowired
    private IDeviceFactorRepository deviceFactorRepository;
    @Autowired
    private FactorsCache factorsCache;
    /**
     * Lock taken only by the single-item create, keyed by device type plus factor code.
     */
    @Autowired
    private RedisLock lock;	

	/**
	 * Validates, then saves one new factor while holding the lock for its key. Validation runs
	 * with the continue flag off, so a blank field, an unknown type or an existing pair throws
	 * before any save. When the lock cannot be taken the row is still saved, with a warning. The
	 * finally block releases only a lock that was acquired.
	 */
	@Override
	public Result<?> saveDeviceFactor(DeviceFactor deviceFactor) {
		if(deviceFactor==null){
			logger.info("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}
		String factorCode = deviceFactor.getFactorCode();
		String deviceType = deviceFactor.getDeviceType();
		String lockKey = deviceType + factorCode;
		boolean locked = false;
		try {
			locked = lock.lock(lockKey);
			checkAddDeviceFactor(deviceFactor, false);
			if (locked) {
				deviceFactorRepository.save(dto2ModelForAdd(deviceFactor));
			}
			if (!locked) {
				logger.warn("Cannot lock key: {}, using unlock mode to store data", lockKey);
				deviceFactorRepository.save(dto2ModelForAdd(deviceFactor));
			}
		} finally {
			if (locked) {
				lock.release(lockKey);
			}
		}
		
		return Result.newSuccess();
	}
	
	/**
	 * Validation throws for blank fields, an unknown factor type or an id with no stored row. On
	 * success the stored row is reloaded in dto2ModelForUpdate and overwritten.
	 */
	@Override
	public Result<?> updateDeviceFactor(DeviceFactor deviceFactor) {
		if(deviceFactor==null){
			logger.info("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}
		checkUpdateDeviceFactor(deviceFactor,false);
		deviceFactorRepository.save(dto2ModelForUpdate(deviceFactor));
		return Result.newSuccess();
	}
	
	/**
	 * Builds a new entity with no id set, stamping only the creation time; last-modify time stays
	 * unset.
	 */
	private DeviceFactorModel dto2ModelForAdd(DeviceFactor deviceFactor) {
		DeviceFactorModel model = new DeviceFactorModel();
		model.setCreateDatetime(new Date());
		model.setFactorCode(deviceFactor.getFactorCode());
		model.setName(deviceFactor.getName());
		model.setFactorType(deviceFactor.getFactorType());
		model.setDeviceType(deviceFactor.getDeviceType());
		model.setFormula(deviceFactor.getFormula());
		model.setEnableStatistics(deviceFactor.getEnableStatistics());
		return model;
	}
	
	/**
	 * Loads the existing row by id and copies the editable fields over it, stamping the modify
	 * time. Create time and fields not copied here, such as access path and value type, keep their
	 * stored values.
	 */
	private DeviceFactorModel dto2ModelForUpdate(DeviceFactor deviceFactor) {
		DeviceFactorModel model = deviceFactorRepository.findById(deviceFactor.getId()).orElse(null);
		model.setFactorCode(deviceFactor.getFactorCode());
		model.setLastModifyDatetime(new Date());
		model.setId(deviceFactor.getId());
		model.setName(deviceFactor.getName());
		model.setFactorType(deviceFactor.getFactorType());
		model.setDeviceType(deviceFactor.getDeviceType());
		model.setFormula(deviceFactor.getFormula());
		model.setEnableStatistics(deviceFactor.getEnableStatistics());
		return model;
	}

	/**
	 * Validates every entry before one saveAll. With isContinueIfFailure true, pairs already
	 * stored are skipped and the rest saved. With it false, the first stored duplicate throws and
	 * nothing is saved. Blank fields or an unknown type throw in either mode.
	 */
	@Override
	public Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		List<String> factorCodeList = Lists.newArrayList();
		for (DeviceFactor deviceFactor : deviceFactorList) {
			// Codes are recorded only for entries that passed the check. A code repeated within
			// the list returns a failure before saveAll, so nothing from the list is stored. The
			// comparison uses the device type and the factor code together.
			if (factorCodeList.contains(deviceFactor.getDeviceType() + ":" + deviceFactor.getFactorCode())) {
				return Result.newFaild("因子[" + deviceFactor.getFactorCode() + "]重复");
			}

			if (checkAddDeviceFactor(deviceFactor, isContinueIfFailure).equals(ResultCodeEnum.SUCCESS)) {
				deviceFactorModelList.add(dto2ModelForAdd(deviceFactor));
				// Keys join type and code with a colon, e.g. type "pump" and code "t1" give
				// "pump:t1".
				factorCodeList.add(deviceFactor.getDeviceType() + ":" + deviceFactor.getFactorCode());
			}
		}
		deviceFactorRepository.saveAll(deviceFactorModelList);
		return Result.newSuccess();
	}
	
	/**
	 * Same flow as the batch save, but entries whose id has no stored row are skipped when
	 * isContinueIfFailure is true. A type and code pair repeated in the list returns a failure
	 * before saveAll, so nothing is updated.
	 */
	@Override
	public Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactorList,boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		List<String> factorCodeList = Lists.newArrayList();
		for(DeviceFactor deviceFactor:deviceFactorList){
			if (factorCodeList.contains(deviceFactor.getDeviceType() + ":" + deviceFactor.getFactorCode())) {
				return Result.newFaild("因子[" + deviceFactor.getFactorCode() + "]重复");
			}
			if(checkUpdateDeviceFactor(deviceFactor, isContinueIfFailure).equals(ResultCodeEnum.SUCCESS)){
				deviceFactorModelList.add(dto2ModelForUpdate(deviceFactor));
				factorCodeList.add(deviceFactor.getDeviceType() + ":" + deviceFactor.getFactorCode());
			}
		}
		deviceFactorRepository.saveAll(deviceFactorModelList);
		return	Result.newSuccess();
	}
	
	/**
	 * Returns SUCCESS, or FACTOR_REPEAT only when the pair already exists and isContinueIfFailure
	 * is true. Blank device type, name or code, a null or unrecognised factor type, and a
	 * duplicate with the flag false all throw.
	 */
	private ResultCodeEnum checkAddDeviceFactor(DeviceFactor deviceFactor,boolean isContinueIfFailure) {
		if(StringUtils.isBlank(deviceFactor.getDeviceType())||StringUtils.isBlank(deviceFactor.getName())
				||StringUtils.isBlank(deviceFactor.getFactorCode()) || deviceFactor.getFactorType() == null ){
			logger.info("parameters is error, deviceType or factorName or factorCode or factorType is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(), "设备类型|设备因子|因子名称|统计类型 不能为空");
		}
		FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());
		if(factorTypeEnum == null){
			logger.info("factor type is illegal");
			throw new DeviceFactorException("因子统计类型不合法");
		}
		//如果已存在此因子，不保存
		DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getDeviceType(), deviceFactor.getFactorCode());
		if(value != null){
			logger.info("the factor ["+deviceFactor.getName()+"] is already exists ,please check!");
			if(!isContinueIfFailure){
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_REPEAT.getCode(), ResultCodeEnum.FACTOR_REPEAT.getMessage());
			}
			return ResultCodeEnum.FACTOR_REPEAT;
		}
		
		return ResultCodeEnum.SUCCESS;
	}

	/**
	 * Mirrors checkAddDeviceFactor but also requires an id and checks that a row with that id
	 * exists. It returns FACTOR_NONEXIST instead of throwing only when isContinueIfFailure is
	 * true.
	 */
	private ResultCodeEnum checkUpdateDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure) {
		if (StringUtils.isBlank(deviceFactor.getDeviceType()) || StringUtils.isBlank(deviceFactor.getName())
				|| StringUtils.isBlank(deviceFactor.getFactorCode()) || deviceFactor.getFactorType() == null
				|| deviceFactor.getId() == null) {
			logger.info("parameters is error, deviceType or factorName or factorCode or factorType or id is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(), "设备类型|因子名称|因子code|因子类型 不能为空");
		}
		FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());
		if (factorTypeEnum == null) {
			logger.info("factor type is illegal");
			throw new DeviceFactorException("因子统计类型不合法");
		}
		DeviceFactorModel value = deviceFactorRepository.findById(deviceFactor.getId()).orElse(null);
		if (value == null) {
			logger.info("the factor [" + deviceFactor.getName() + "] is not exists ,please check!");
			if (!isContinueIfFailure) {
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(),
						ResultCodeEnum.FACTOR_NONEXIST.getMessage());
			}
			return ResultCodeEnum.FACTOR_NONEXIST;
		}
		return ResultCodeEnum.SUCCESS;
	}
	
	/**
	 * Existence is checked through getDeviceFactor; its not-found exception becomes a failed
	 * Result carrying the exception message instead of propagating.
	 */
	@Override
	@Transactional
	public Result<?> deleteDeviceFactor(Long id) {
		try{
			getDeviceFactor(id);
		}catch(DeviceFactorException ee){
			return Result.newFaild(ee.getMessage());
		}
		deviceFactorRepository.deleteById(id);
		return Result.newSuccess("删除成功");
	}

	/**
	 * Throws DeviceFactorException when no row has this id, so callers never receive null.
	 */
	@Override
	public DeviceFactor getDeviceFactor(Long id) {
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findById(id).orElse(null);
		if(deviceFactorModel == null){
			logger.info("device factor is not exist" );
			throw new DeviceFactorException("设备因子不存在。");
		}
		return model2Dto(deviceFactorModel);
	}

	/**
	 * Copies every mapped field, including both timestamps. factorTypeName is not set here; only
	 * getByPage fills it.
	 */
	private DeviceFactor model2Dto(DeviceFactorModel model) {
		DeviceFactor deviceFactor = new DeviceFactor();
		deviceFactor.setFactorCode(model.getFactorCode());
		deviceFactor.setId(model.getId());
		deviceFactor.setName(model.getName());
		deviceFactor.setFactorType(model.getFactorType());
		deviceFactor.setDeviceType(model.getDeviceType());
		deviceFactor.setFormula(model.getFormula());
		deviceFactor.setCreateDatetime(model.getCreateDatetime());
		deviceFactor.setLastModifyDatetime(model.getLastModifyDatetime());
		deviceFactor.setEnableStatistics(model.getEnableStatistics());
		return deviceFactor;
	}

	/**
	 * A null or blank device type returns every stored factor rather than an empty list.
	 */
	@Override
	public List<DeviceFactorModel> getByDeviceType(String deviceType) {
		if(StringUtils.isNotBlank(deviceType)){
			return deviceFactorRepository.findByDeviceType(deviceType);
		}
		return deviceFactorRepository.findAll();
	}

	@Override
	public QueryResult<DeviceFactor> getByPage(final String deviceType,final String factorCode, Integer pageNo, Integer pageSize) {
		// pageNo is 1-based, so pageNo 1 requests page 0. Both values must be non-null, and
		// PageRequest.of rejects a page below 0 or a size below 1, so pageNo 0 fails there.
		checkPage(pageNo, pageSize);
		Specification<DeviceFactorModel> specification = new Specification<DeviceFactorModel>(

        ) {

		    // Device type must match exactly and factor code matches as a prefix, e.g. "temp"
		    // becomes LIKE "temp%". An empty filter is left out, and with no filters cb.and of
		    // nothing matches all rows. Results are ordered newest first by creation time.
		    @Override
		    public Predicate toPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {
			List<Predicate> predicateList = Lists.newArrayList();
			    if(!StringUtils.isEmpty(deviceType)){
					predicateList.add(cb.equal(root.get("deviceType"), deviceType));
			    }
			    if(!StringUtils.isEmpty(factorCode)){
					predicateList.add(cb.like(root.get("factorCode"), factorCode + "%"));
			    }
				
				query.orderBy(cb.desc(root.get("createDatetime")));
				
				return cb.and(predicateList.toArray(new Predicate[predicateList.size()]));
		    }
		};


		Page<DeviceFactorModel> page = deviceFactorRepository.findAll(specification, PageRequest.of(pageNo - 1, pageSize));
		List<DeviceFactorModel> pageList = page.getContent();
		
		List<DeviceFactor> resultList = new ArrayList<DeviceFactor>();
		
		for (DeviceFactorModel item : pageList) {
			DeviceFactor factor = model2Dto(item);
			// Labels factor types 0 to 3 as non-statistical, mean, difference and sum; any other
			// value leaves the name unset.
			switch (item.getFactorType()) {
			case 0:
				factor.setFactorTypeName("非统计类型");
				break;
			case 1:
				factor.setFactorTypeName("均值");
				break;
			case 2:
				factor.setFactorTypeName("差值");
				break;
			case 3:
				factor.setFactorTypeName("总和");
				break;
			default:
				break;
			}
			resultList.add(factor);
		}
		
		// The total is the count across all pages, not the size of this page.
		return new QueryResult<>(resultList, page.getTotalElements());
	}

	/**
	 * Returns null when the pair is absent, unlike getDeviceFactor, which throws.
	 */
	@Override
	public DeviceFactor getDeviceFactorByFactorCode(String deviceType,String factorCode) {
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(deviceType,factorCode);
		if(deviceFactorModel == null){
			logger.info("device factor don't exist" );
			return null;
		}
		return model2Dto(deviceFactorModel);
	}
	
	/**
	 * Reads the cache instead of the database. A null entry, a blank factor code, or any exception
	 * from the cache all come back as null, and only the exception is logged.
	 */
	@Override
	public DeviceFactor getCachedDeviceFactor(String deviceType, String factorCode) {
		try{
			DeviceFactorModel model =  factorsCache.get(deviceType, factorCode);
			if(model==null || StringUtils.isBlank(model.getFactorCode())){
				return null;
			}
			return model2Dto(model);
		}catch(Exception e){
			logger.error("获取factorCode失败",e);
			return null;
		}
		
	}

	@Override
	public boolean isExistDeviceFactor(String deviceType,String factorCode) {
		return (deviceFactorRepository.findByFactorCode(deviceType,factorCode) != null);
	}

	@Override
	public String getDeviceTypeByDeviceId(String deviceId) {
		return deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
	}

	/**
	 * Upsert by device type and code: an existing row keeps its id and create time, and a new row
	 * gets create time now. Factor type is always reset to 0, and formula is not touched.
	 */
	@Override
	public Result<?> saveDeviceFactor(DeviceFactorBase deviceFactorBase) {
		DeviceFactorModel model = deviceFactorRepository.findByFactorCode(deviceFactorBase.getDeviceType(), deviceFactorBase.getCode());
		if(model == null){
			model =  new DeviceFactorModel();
			model.setCreateDatetime(new Date());
		}
		model.setLastModifyDatetime(new Date());
		model.setFactorCode(deviceFactorBase.getCode());
		model.setName(deviceFactorBase.getName());
		model.setFactorType(0);
		model.setDeviceType(deviceFactorBase.getDeviceType());
		model.setAccessPath(deviceFactorBase.getAccessPath());
		model.setValueType(deviceFactorBase.getValueType());
		model.setEnableStatistics(deviceFactorBase.getEnableStatistics());
		deviceFactorRepository.save(model);
		return Result.newSuccess();
	}

	/**
	 * Removes the row matching device type and code if one exists; a missing row still returns
	 * success.
	 */
	@Override
	public Result<?> deleteDeviceFactor(DeviceFactorBase deviceFactorBase) {
		DeviceFactorModel factorModel = deviceFactorRepository.findByFactorCode(deviceFactorBase.getDeviceType(), deviceFactorBase.getCode());
		if(factorModel != null){
			deviceFactorRepository.deleteById(factorModel.getId());
		}
		return Result.newSuccess();
		
	}
	
	/**
	 * Rejects only null values and leaves range checks to PageRequest.of. It returns true whenever
	 * it returns at all.
	 */
	private boolean checkPage(Integer pageNo, Integer pageSize){
		if(pageNo == null){
			logger.info("page no is empty" );
			throw new DeviceFactorException("页码不能为空");
		}
		if(pageSize == null){
			logger.info("page size is empty" );
			throw new DeviceFactorException("每页条数不能为空");
		}
		return true;
	}
	
}
