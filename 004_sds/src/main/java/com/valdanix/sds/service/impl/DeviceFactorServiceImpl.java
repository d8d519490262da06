/*
 * Manages device factor records: it validates incoming DeviceFactor DTOs, turns them into
 * DeviceFactorModel entities and stores them through IDeviceFactorRepository, then maps entities
 * back to DTOs on reads. Single saves take a RedisLock named after the device type and factor code
 * around validation and storage. Batch methods validate each item, collect the accepted models and
 * store them in one saveAll call. Reads go either to the repository or to FactorsCache. Validation
 * problems surface as DeviceFactorException, except where the batch flag turns a duplicate or
 * missing record into a skipped item.
 */
package com.valdanix.sds.service.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.cache.FactorsCache;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.factor.enumeration.FactorTypeEnum;
import com.valdanix.sds.factor.enumeration.ResultCodeEnum;
import com.valdanix.sds.exception.DeviceFactorException;
import com.valdanix.sds.lock.RedisLock;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.service.IDeviceFactorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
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

@Service("sdsDeviceFactorServiceImpl")
public class DeviceFactorServiceImpl implements IDeviceFactorService { 

	private Logger logger = LoggerFactory.getLogger(DeviceFactorServiceImpl.class);
    /**
     * Joins a factor code and a device type into one key, for example "F1" and "pump" become
     * "F1:pump"; used for in-batch duplicate checks and as the FactorsCache key.
     */
    private static final String SPLIT = ":";

    @Autowired
    private IDeviceFactorRepository deviceFactorRepository;
    @Autowired
    private FactorsCache factorsCache;
    @Autowired
    private RedisLock lock;

	@Override
	public Result<?> saveDeviceFactor(DeviceFactor deviceFactor) {
		//检查参数的有效性
		if (deviceFactor == null) {
			logger.info("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}

        String factorCode = deviceFactor.getFactorCode();
        String deviceType = deviceFactor.getDeviceType();
        // The lock key joins the two values with no separator, so "pump" and "F1" give "pumpF1".
        String lockKey = deviceType + factorCode;
        boolean locked = false;
		try {
            // The lock result only decides whether a release is needed; the record is saved in
            // both branches below, and a warning is logged when the lock was not taken.
            locked = lock.lock(lockKey);
            //检查插入的参数是否符合要求，条件有: 参数不能为空，因子统计类型合法，存储的因子不能重复（设备类型和因子编码作为唯一标识）
			checkAddDeviceFactor(deviceFactor,false);
            if (locked){
                deviceFactorRepository.save(dto2ModelForAdd(deviceFactor));
            }
            if (!locked){
                logger.warn("Cannot lock key: {}, using unlock mode to store data",lockKey);
                deviceFactorRepository.save(dto2ModelForAdd(deviceFactor));
            }
		}
		finally {
            // Releasing in finally frees the key even when the check or the save throws; an
            // untaken lock is not released.
            if (locked){
                lock.release(lockKey);
            }
		}

		return Result.newSuccess();
	}

	/**
	 * Takes no lock; the check requires an id and an existing record, and any failure propagates
	 * as DeviceFactorException.
	 */
	@Override
	public Result<?> updateDeviceFactor(DeviceFactor deviceFactor) {
		//检查参数的有效性
		if (deviceFactor == null) {
			logger.info("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}

		//检查更新的参数是否符合要求，条件有: 参数不能为空，因子统计类型合法，要更新的记录必须存在
		checkUpdateDeviceFactor(deviceFactor,false);

		deviceFactorRepository.save(dto2ModelForUpdate(deviceFactor));
		return  Result.newSuccess();
	}

	/**
	 * Copies the five business fields and stamps the creation time; the DTO's id and modify time
	 * are not copied.
	 */
	private DeviceFactorModel dto2ModelForAdd(DeviceFactor deviceFactor) {
		DeviceFactorModel model = new DeviceFactorModel();
		model.setCreateDatetime(new Date());
		model.setFactorCode(deviceFactor.getFactorCode());
		model.setName(deviceFactor.getName());
		model.setFactorType(deviceFactor.getFactorType());
		model.setDeviceType(deviceFactor.getDeviceType());
		model.setFormula(deviceFactor.getFormula());

		return model;
	}

	/**
	 * Starts from the stored entity so fields not copied here, such as the creation time, keep
	 * their stored values; callers run checkUpdateDeviceFactor first, which confirms the id
	 * exists.
	 */
	private DeviceFactorModel dto2ModelForUpdate(DeviceFactor deviceFactor) {
		//查询已有的记录
		DeviceFactorModel model = deviceFactorRepository.findById(deviceFactor.getId()).orElse(null);
		//更新相关参数
		model.setFactorCode(deviceFactor.getFactorCode());
		model.setLastModifyDatetime(new Date());	//更新日期修改
		model.setId(deviceFactor.getId());
		model.setName(deviceFactor.getName());
		model.setFactorType(deviceFactor.getFactorType());
		model.setDeviceType(deviceFactor.getDeviceType());
		model.setFormula(deviceFactor.getFormula());

		return model;
	}

	/**
	 * With isContinueIfFailure true, items already stored come back as FACTOR_REPEAT and are
	 * skipped. For example, new A plus stored B saves only A and reports success. With false, B
	 * throws and nothing is saved. Blank fields or an illegal type throw either way.
	 */
	@Override
	public Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		List<String> factorCodeList = Lists.newArrayList();
		for (DeviceFactor deviceFactor : deviceFactorList) {//遍历检查插入的数据是否合法
			// A factor code and device type pair repeated within the list fails the whole batch
			// before saveAll, so nothing is stored.
			if (factorCodeList.contains(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType())) {
				return Result.newFaild("因子["+deviceFactor.getFactorCode()+"]重复");
			}
			// Only accepted items enter factorCodeList, so a pair that was skipped as already
			// stored can appear again in the list and is skipped again instead of failing the
			// batch.
			ResultCodeEnum result = checkAddDeviceFactor(deviceFactor, isContinueIfFailure);
			if (result.equals(ResultCodeEnum.SUCCESS)) {
				deviceFactorModelList.add(dto2ModelForAdd(deviceFactor));
				factorCodeList.add(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType());
			}
		}
		deviceFactorRepository.saveAll(deviceFactorModelList);
		return Result.newSuccess();
	}

	/**
	 * Mirrors the batch save: with the flag true, items whose id is not found are skipped;
	 * repeated code and type pairs among accepted items fail the batch before saveAll.
	 */
	@Override
	public Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		List<String> factorCodeList = Lists.newArrayList();
		for (DeviceFactor deviceFactor : deviceFactorList) {
			if (factorCodeList.contains(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType())) {
				return Result.newFaild("因子["+deviceFactor.getFactorCode()+"]重复");
			}
			ResultCodeEnum result = checkUpdateDeviceFactor(deviceFactor, isContinueIfFailure);
			if (result.equals(ResultCodeEnum.SUCCESS)) {
				deviceFactorModelList.add(dto2ModelForUpdate(deviceFactor));
				factorCodeList.add(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType());
			}
		}
		deviceFactorRepository.saveAll(deviceFactorModelList);
		return Result.newSuccess();
	}

	/**
	 * Checks run in order: required fields, then a legal type via FactorTypeEnum, then uniqueness
	 * of the factor code and device type pair. Only the uniqueness failure honours
	 * isContinueIfFailure; the earlier ones always throw.
	 */
	private ResultCodeEnum checkAddDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure) {
		if  (StringUtils.isBlank(deviceFactor.getDeviceType())
				|| StringUtils.isBlank(deviceFactor.getName()) ||
				StringUtils.isBlank(deviceFactor.getFactorCode())
				|| (deviceFactor.getFactorType() == null)) {
			logger.info("parameters is error, deviceType or factorName or factorCode or factorType is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(),"设备类型|设备因子|因子名称|统计类型 不能为空");
		}
		FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());
		if (factorTypeEnum == null) {
			logger.info("factor type is illegal");
			throw new DeviceFactorException("因子统计类型不合法");
		}

		DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getFactorCode(), deviceFactor.getDeviceType());
		if (value != null) {
			logger.info("the factor [" + deviceFactor.getName() + "] is already exists ,please check!");
			if (!isContinueIfFailure) {
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_REPEAT.getCode(),ResultCodeEnum.FACTOR_REPEAT.getMessage());
			}
			else {
				return ResultCodeEnum.FACTOR_REPEAT;
			}
		}
		return ResultCodeEnum.SUCCESS;
	}

	/**
	 * Same order as the add check, but id is also required, and the last step tests that the id
	 * exists rather than that the pair is unused.
	 */
	private ResultCodeEnum checkUpdateDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure) {
		if  (StringUtils.isBlank(deviceFactor.getDeviceType())
				|| StringUtils.isBlank(deviceFactor.getName())
				|| StringUtils.isBlank(deviceFactor.getFactorCode())
				|| (deviceFactor.getFactorType() == null
				|| deviceFactor.getId() == null)) {
			logger.info("parameters is error, deviceType or factorName or factorCode or factorType or id is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(),"设备类型|因子名称|因子code|因子类型 不能为空");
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
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(),ResultCodeEnum.FACTOR_NONEXIST.getMessage());
			} else {
				return ResultCodeEnum.FACTOR_NONEXIST;
			}
		}
		return ResultCodeEnum.SUCCESS;
	}

	/**
	 * getDeviceFactor serves as the existence check; its exception becomes a failed Result
	 * carrying its message instead of propagating.
	 */
	@Override
	@Transactional
	public Result<?> deleteDeviceFactor(Long id) {
		try {
			getDeviceFactor(id);
		} catch (DeviceFactorException ee) {
			return Result.newFaild (ee.getMessage());
		}
		deviceFactorRepository.deleteById(id);	   //删除
		return Result.newSuccess ("删除成功");
	}

	/**
	 * Throws DeviceFactorException when no row has this id, so callers never receive null.
	 */
	@Override
	public DeviceFactor getDeviceFactor(Long id) {
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findById(id).orElse(null);
		if (deviceFactorModel == null) {
			logger.info("device factor is not exist");
			throw new DeviceFactorException("设备因子不存在。");
		}

		return model2Dto(deviceFactorModel);
	}

	/**
	 * Copies both timestamps and the id; factorTypeName is left unset here and only getByPage
	 * fills it.
	 */
	private DeviceFactor  model2Dto(DeviceFactorModel model) {
		DeviceFactor deviceFactor = new DeviceFactor();
		deviceFactor.setFactorCode(model.getFactorCode());
		deviceFactor.setId(model.getId());
		deviceFactor.setName(model.getName());
		deviceFactor.setFactorType(model.getFactorType());
		deviceFactor.setDeviceType(model.getDeviceType());
		deviceFactor.setFormula(model.getFormula());
		deviceFactor.setCreateDatetime(model.getCreateDatetime());
		deviceFactor.setLastModifyDatetime(model.getLastModifyDatetime());
		return deviceFactor;
	}

	/**
	 * A null or blank device type returns every stored factor.
	 */
	@Override
	public List<DeviceFactorModel> getByDeviceType(String deviceType) {
		if (StringUtils.isNotBlank(deviceType)) {
			return deviceFactorRepository.findByDeviceType(deviceType);
		} else {
			return deviceFactorRepository.findAll();
		}
	}

	/**
	 * pageNo is 1-based. Blank filters are skipped, deviceType must match exactly, and factorCode
	 * matches as a prefix: "F1" becomes "F1%". Rows are ordered newest creation time first.
	 */
	@Override
	public QueryResult<DeviceFactor> getByPage(String deviceType, String factorCode, Integer pageNo, Integer pageSize) {
		checkPage(pageNo, pageSize);
		Specification specification = new Specification<DeviceFactorModel>() {
			@Override
			public Predicate toPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {
				List<Predicate> predicateList = Lists.newArrayList();
				//处理条件
				if (!org.springframework.util.StringUtils.isEmpty(deviceType)){
					predicateList.add(cb.equal(root.get("deviceType"), deviceType));
				}
				if (!org.springframework.util.StringUtils.isEmpty(factorCode)) {
					predicateList.add(cb.like(root.get("factorCode"), factorCode+'%'));
				}

				// The ordering is set on the query inside toPredicate, so every page request built
				// from this specification carries it.
				query.orderBy(new Order[]{cb.desc(root.get("createDatetime"))});
				// With no filters this is an empty conjunction, which JPA treats as true, so all
				// rows match.
				return cb.and(predicateList.toArray(new Predicate[predicateList.size()]));
			}
		};

		// Converts to Spring's 0-based page index: pageNo 2 with pageSize 10 asks for index 1,
		// rows 11 to 20.
		Page<DeviceFactorModel> page = deviceFactorRepository.findAll(specification, PageRequest.of(pageNo - 1,
				pageSize));
		List<DeviceFactorModel> pageList = page.getContent();
		List<DeviceFactor> resultList = new ArrayList<>();
		for (DeviceFactorModel item : pageList) {
			DeviceFactor factor = model2Dto(item);
			// Type codes 0 to 3 get a display name; any other value leaves factorTypeName unset.
			switch (item.getFactorType()){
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

		// The total is the count of all matching rows across pages, not the size of this page.
		return new QueryResult(resultList, page.getTotalElements());
	}

	@Override
	public DeviceFactor getDeviceFactorByFactorCode(String factorCode, String deviceType) {
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType);
		if (deviceFactorModel == null) {
			logger.info("device factor don't exist");
			throw new DeviceFactorException("设备因子不存在。");
		}

		return model2Dto(deviceFactorModel);
	}

	/**
	 * Looks up by "factorCode:deviceType". A null entry or one with a blank factor code counts as
	 * absent, and any exception is logged, so callers get null for both a missing factor and a
	 * failed lookup.
	 */
	@Override
	public DeviceFactor getCachedDeviceFactor(String factorCode, String deviceType) {
		try {
			DeviceFactorModel model = factorsCache.get(Joiner.on(SPLIT).join(factorCode, deviceType));
            if (model == null ||StringUtils.isBlank(model.getFactorCode())) {
                return null;
            }
            return model2Dto(model);
		}catch (Exception e) {
			logger.error("获取factorCode失败",e);
		}
		return null;

	}

	@Override
	public boolean isExistDeviceFactor(String factorCode, String deviceType) {
		// Uses the same code and type lookup as getDeviceFactorByFactorCode, but reports absence
		// as false instead of throwing.
		return deviceFactorRepository.findByFactorCode(factorCode, deviceType) != null;
	}

	@Override
	public String getDeviceTypeByDeviceId(String deviceId) {
		// Delegates directly to the repository; the result is returned as the repository gives it.
		return deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
	}

	/**
	 * 检查分页参数是否正常
	 */
	private boolean checkPage(Integer pageNo, Integer pageSize) {
		if (pageNo == null) {
			logger.info("page no is empty");
			throw new DeviceFactorException("页码不能为空");
		}
		if (pageSize == null) {
			logger.info("page size is empty");
			throw new DeviceFactorException("每页条数不能为空");
		}
		return true;
	}



}
