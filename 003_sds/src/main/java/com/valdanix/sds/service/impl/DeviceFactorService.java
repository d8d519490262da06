/*
 * Manages device factor records keyed by factor code plus device type. It validates and saves or
 * updates them singly or in batches, deletes by id, reads them by id, code, type or page, and
 * serves code lookups through a short-lived cache. Every write first passes checkAddDeviceFactor
 * or checkUpdateDeviceFactor, then dto2Model, which builds a new entity or loads and overwrites
 * the stored one. Failures mostly surface as DeviceFactorException, while batch calls with
 * isContinueIfFailure set skip items whose record check fails and save the rest. The cache loader
 * falls back from a suffixed code such as "ph-2" to its base "ph" when the exact code has no
 * record.
 */
package com.valdanix.sds.service.impl;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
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

/**
 * <b>description</b>：设备因子service层<br>
 */
@Service
public class DeviceFactorService implements IDeviceFactorService {
	
	private Logger logger = LoggerFactory.getLogger(DeviceFactorService.class);
	
	/**
	 * Matches a code ending in a dash and digits and captures what comes before that last suffix:
	 * "ph-2" yields "ph", "a-1-2" yields "a-1" because the greedy group takes as much as it can,
	 * and "ph" does not match. The character class also admits "|" as a literal character.
	 */
	private final static Pattern DYNAMIC_PATTERN = Pattern.compile("^([\\w|-]+)-\\d+$");
	/**
	 * Separator for cache keys and for the duplicate keys in the batch methods; the loader splits
	 * at its last occurrence, so a factor code may contain it but a device type must not.
	 */
	private final static String SPLIT = ":";
	/**
	 * Keyed by "factorCode:deviceType". Values are never null because a Guava loader may not
	 * return null, so misses are cached as emptyDeviceFactorModel.
	 */
	private LoadingCache<String, DeviceFactorModel> cache;
	
	/**
	 * Shared marker for a failed lookup, cached like a real hit for up to 30 seconds;
	 * getCachedDeviceFactor recognises it by its blank factor code and returns null.
	 */
	private DeviceFactorModel emptyDeviceFactorModel = new DeviceFactorModel();
	
	@Autowired
	private IDeviceFactorRepository deviceFactorRepository;
	
	/**
	 * Used only by the single-item save, so that its existence check and insert run as one step
	 * per key.
	 */
	@Autowired
	private RedisLock lock;

	//初始化缓存
	@PostConstruct
	private void init(){
		// Entries expire 30 seconds after loading, so a record added or changed in the store shows
		// up in getCachedDeviceFactor within that time; at most 100000 keys are held before
		// eviction.
		cache = CacheBuilder.newBuilder()
				.expireAfterWrite(30, TimeUnit.SECONDS)
				// 设置并发级别为16
				.concurrencyLevel(16)
				// 设置缓存容器的最大容量
				.maximumSize(100000)
				.build(new CacheLoader<String, DeviceFactorModel>() {
					@Override
					public DeviceFactorModel load(String key) throws Exception {
						// Key "ph-2:pump" splits at the last ":" into factorCode "ph-2" and deviceType "pump".
						int splitIndex = key.lastIndexOf(SPLIT);
						String factorCode = key.substring(0, splitIndex);
						String deviceType = key.substring(splitIndex + SPLIT.length());
						// The exact code is tried first, and a trailing "-digits" suffix is
						// stripped only when it is absent, so a stored "ph-2" wins over a stored
						// "ph".
						DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
						if (deviceFactorModel == null) {
							logger.warn("No device factor model found for factorCode: {}, deviceType: {}, try dynamic", factorCode, deviceType);
							factorCode = getFactorCode(factorCode);
							deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
						}
						if (deviceFactorModel == null) {
							logger.warn("No device factor model found with dynamic factor code, factorCode: {}, deviceType: {}, leave null", factorCode, deviceType);
							deviceFactorModel = emptyDeviceFactorModel;
						}
						return deviceFactorModel;
					}
				});
	}
	
	/**
	 * 先查找设备因子是否已经存在，再决定要不要保存
	 * 加锁保证先检查后插入的原子性
	 * 有可能在分布式环境下获取锁失败，采用非锁试方式
	 *
	 * @param deviceFactor
	 * @return
	 */
	@Override
	public Result<?> saveDeviceFactor(DeviceFactor deviceFactor) {
		// Stays false when the lock cannot be taken, and the finally block releases only a lock
		// that was acquired.
		boolean locked = false;
		if (deviceFactor == null) {
			logger.info("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}

		String factorCode = deviceFactor.getFactorCode();
		String deviceType = deviceFactor.getDeviceType();
		// Device type and code are joined with no separator, so "pump" and "ph" give the key
		// "pumpph".
		String lockKey = deviceType + factorCode;
		try {
			locked = lock.lock(lockKey);
			// Called with isContinueIfFailure false, so a blank field, an unknown type or an
			// existing record throws here and nothing is saved; both save branches below run only
			// after a passing check.
			checkAddDeviceFactor(deviceFactor, false);
			if (locked) {
				deviceFactorRepository.save(dto2Model(deviceFactor));
			}

			// Without the lock the same check and save still happen, but two concurrent calls for
			// one key can both pass the check.
			if (!locked) {
				logger.warn("Cannot lock key: {}, using unlock mode to store data", lockKey);
				deviceFactorRepository.save(dto2Model(deviceFactor));
			}
		} finally {
			if (locked) {
				lock.release(lockKey);
			}
		}
		return Result.newSuccess();
	}
	
	@Override
	public Result<?> updateDeviceFactor(DeviceFactor deviceFactor) {
		if (deviceFactor == null) {
			logger.info("deviceFactor is null cannot save");
			throw new DeviceFactorException("设备因子为空。");
		}
		
		//检测数据的正确性，因子是否重复
		checkUpdateDeviceFactor(deviceFactor, false);
		// Reached only after a passing check, since checkUpdateDeviceFactor called with false
		// throws on every failure.
		deviceFactorRepository.save(dto2Model(deviceFactor));
		return Result.newSuccess();
	}
	
	/**
	 * A null id builds a fresh entity with a creation time. An id loads the stored entity and
	 * overwrites its fields and modification time, so fields not set here, such as the deleted
	 * flag and creation time, keep their stored values.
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
		}else {
			// Relies on the caller's check, which accepts an id only after seeing a stored record
			// with it.
			deviceFactorModel = deviceFactorRepository.findById(deviceFactor.getId()).orElse(null);
			deviceFactorModel.setFactorCode(deviceFactor.getFactorCode());
			deviceFactorModel.setLastModifyDatetime(new Date());
			deviceFactorModel.setId(deviceFactor.getId());
			deviceFactorModel.setName(deviceFactor.getName());
			deviceFactorModel.setFactorType(deviceFactor.getFactorType());
			deviceFactorModel.setDeviceType(deviceFactor.getDeviceType());
			deviceFactorModel.setFormula(deviceFactor.getFormula());
		}
		return deviceFactorModel;
	}
	
	@Override
	public Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		List<String> factorCodeList = Lists.newArrayList();
		// saveAll runs only after the loop. A repeated code in the list, or a thrown check, saves
		// nothing from the batch. The repeat test compares deviceType and factorCode together.
		for (DeviceFactor deviceFactor : deviceFactorList) {
			//去重
			if(factorCodeList.contains(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode())){
				return Result.newFaild("因子["+ deviceFactor.getFactorCode() +"]重复");
			}
			if (checkAddDeviceFactor(deviceFactor, isContinueIfFailure).equals(ResultCodeEnum.SUCCESS)) {
				deviceFactorModelList.add(dto2Model(deviceFactor));
				factorCodeList.add(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode());
			}
		}
		deviceFactorRepository.saveAll(deviceFactorModelList);
		return Result.newSuccess();
	}
	
	@Override
	public Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
		List<String> factorCodeList = Lists.newArrayList();
		for (DeviceFactor deviceFactor : deviceFactorList) {
			//去重
			if(factorCodeList.contains(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode())){
				return Result.newFaild("因子["+ deviceFactor.getFactorCode() +"]重复");
			}
			if (checkUpdateDeviceFactor(deviceFactor, isContinueIfFailure).equals(ResultCodeEnum.SUCCESS)) {
				deviceFactorModelList.add(dto2Model(deviceFactor));
				factorCodeList.add(deviceFactor.getDeviceType() + SPLIT + deviceFactor.getFactorCode());
			}
		}
		deviceFactorRepository.saveAll(deviceFactorModelList);
		return Result.newSuccess();
	}
	
	/**
	 * Returns SUCCESS, or FACTOR_REPEAT only when isContinueIfFailure is true; every other failure
	 * throws regardless of the flag.
	 */
	private ResultCodeEnum checkAddDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure) {
		if(StringUtils.isBlank(deviceFactor.getDeviceType()) || StringUtils.isBlank(deviceFactor.getName())||
				StringUtils.isBlank(deviceFactor.getFactorCode()) || deviceFactor.getFactorType() == null){
			logger.info("parameters is error, deviceType or factorName or factorCode or factorType is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(), "设备类型|设备因子|因子名称|统计类型 不能为空");
		}
		
		//校验因子类型是否合法
		FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());
		// A null from getFactorTypeEnum marks a type value it does not know, and that value is
		// rejected.
		if(factorTypeEnum == null){
			logger.info("factor type is illegal");
			throw new DeviceFactorException("因子统计类型不合法");
		}
		
		//对因子code进行去重
		DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getFactorCode(), deviceFactor.getDeviceType(), false);
		// Existence is checked by code and device type together, so the same code under another
		// device type is accepted.
		if(value!=null){
			//已经存在
			logger.info("the factor ["+deviceFactor.getName()+"] is already exists ,please check!");
			if (!isContinueIfFailure) {
				throw new DeviceFactorException(ResultCodeEnum.FACTOR_REPEAT.getCode(), ResultCodeEnum.FACTOR_REPEAT.getMessage());
			}
			return ResultCodeEnum.FACTOR_REPEAT;
		}
		
		return ResultCodeEnum.SUCCESS;
	}
	
	/**
	 * A record with this code and deviceType, if any, must carry the same id; a code held by
	 * another id yields FACTOR_NONEXIST. An unused code is accepted when the id names a stored,
	 * undeleted factor, otherwise FACTOR_NONEXIST.
	 */
	private ResultCodeEnum checkUpdateDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure) {
		// Same field checks as for add, plus a required id, since an update targets an existing
		// record.
		if(StringUtils.isBlank(deviceFactor.getDeviceType()) || StringUtils.isBlank(deviceFactor.getName())||
				StringUtils.isBlank(deviceFactor.getFactorCode()) || deviceFactor.getFactorType()== null || deviceFactor.getId() == null){
			logger.info("parameters is error, deviceType or factorName or factorCode or factorType or id is empty. please check!");
			throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(), "设备类型|因子名称|因子code|因子类型 不能为空");
		}
		//校验因子类型是否合法
		FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());
		if(factorTypeEnum == null){
			logger.info("factor type is illegal");
			throw new DeviceFactorException("因子统计类型不合法");
		}
		//按因子code查找已有因子
		DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getFactorCode(), deviceFactor.getDeviceType(),false);
		// A hit with the caller's id means the record keeps its own code and passes. A hit with
		// another id means the code is taken: updating id 5 to code "ph" while id 7 holds "ph"
		// yields FACTOR_NONEXIST.
		if(value != null){
			//如果存在不同因子 code相同的问题
			if (!deviceFactor.getId().equals(value.getId()) && value.getFactorCode().equals(deviceFactor.getFactorCode())) {
				logger.info("the factor ["+deviceFactor.getName()+"] is not exists ,please check!");
				if (!isContinueIfFailure) {
					throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(), ResultCodeEnum.FACTOR_NONEXIST.getMessage());
				}
				return ResultCodeEnum.FACTOR_NONEXIST;
			}
			return ResultCodeEnum.SUCCESS;
		}
		
		//code未被使用，按id存在且未删除时允许修改code
		if (deviceFactorRepository.findById(deviceFactor.getId()).filter(m -> !Boolean.TRUE.equals(m.getDeleted())).isPresent()) {
			return ResultCodeEnum.SUCCESS;
		}
		//值为空，不存在
		logger.info("the factor ["+deviceFactor.getName()+"] is not exists ,please check!");
		if (!isContinueIfFailure) {
			throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(), ResultCodeEnum.FACTOR_NONEXIST.getMessage());
		}
		return ResultCodeEnum.FACTOR_NONEXIST;
	}
	
	@Override
	public Result<?> deleteDeviceFactor(Long id) {
		// Reuses getDeviceFactor as the existence check and turns its exception into a failure
		// result, so a missing or already deleted id returns a failure instead of throwing.
		try {
			getDeviceFactor(id);
		} catch (DeviceFactorException ee) {
			return Result.newFaild(ee.getMessage());
		}

		//逻辑删除
		deviceFactorRepository.deleteDeviceFactor(id);
		return Result.newSuccess("删除成功");
	}

	@Override
	public DeviceFactor getDeviceFactor(Long id) {
		// Missing and deleted records both throw and are told apart only by their messages.
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findById(id).orElse(null);
		if(deviceFactorModel == null){
			logger.info("device factor is not exist");
			throw new DeviceFactorException("设备因子不存在。");
		}
		if(deviceFactorModel.getDeleted()){
			logger.info("device factor is deleted");
			throw new DeviceFactorException("设备因子已经被删除。");
		}
		
		return model2Dto(deviceFactorModel);
	}
	
	/**
	 * Copies every stored field, including the deleted flag and both timestamps, which dto2Model
	 * never takes from the DTO.
	 */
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

	@Override
	public List<DeviceFactorModel> getByDeviceType(String deviceType) {
		// A blank type lists all records through findAll(false) instead of filtering by type.
		if (StringUtils.isNotBlank(deviceType)) {
			return deviceFactorRepository.findByDeviceType(deviceType);
		}else {
			return deviceFactorRepository.findAll(false);
		}
	}
	
	@Override
	public QueryResult<DeviceFactor> getByPage(String deviceType, String factorCode, Integer pageNo, Integer pageSize) {
		// Only null is rejected here. PageRequest.of rejects a page index below 0 or a size below
		// 1, so pageNo must be at least 1.
		checkPage(pageNo, pageSize);
		
		Specification<DeviceFactorModel> specification = new Specification<DeviceFactorModel>() {
			@Override
			public Predicate toPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {
				List<Predicate> predicateList = Lists.newArrayList();
				if (!StringUtils.isEmpty(deviceType)) {
					predicateList.add(cb.equal(root.get("deviceType"), deviceType));
				}
				if (!StringUtils.isEmpty(factorCode)) {
					// Prefix match on the code: "ph" matches both "ph" and "ph-2".
					predicateList.add(cb.like(root.get("factorCode"), factorCode + "%"));
				}
				// Deleted records are always excluded, and rows come newest first by creation
				// time.
				predicateList.add(cb.equal(root.get("deleted"), false));
				query.orderBy(cb.desc(root.get("createDatetime")));
				return cb.and(predicateList.toArray(new Predicate[predicateList.size()]));
			}
		};
		// pageNo counts from 1: pageNo 1 asks Spring for page index 0.
		Page<DeviceFactorModel> page = deviceFactorRepository.findAll(specification, PageRequest.of(pageNo-1, pageSize));
		long count = page.getTotalElements();
		List<DeviceFactorModel> list = page.getContent();
		List<DeviceFactor> list1 = new ArrayList<>();
		for(int i=0;i<list.size();i++){
			DeviceFactor d = new DeviceFactor();
			// Types 0 to 3 get a display name; case 3 runs on into default, which only breaks, and
			// any other type leaves the name null.
			int type = list.get(i).getFactorType();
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
			default:
				break;
			}
			// Only these fields are copied, so timestamps and the deleted flag stay unset in page
			// rows.
			d.setName(list.get(i).getName());
			d.setDeviceType(list.get(i).getDeviceType());
			d.setFormula(list.get(i).getFormula());
			d.setFactorType(list.get(i).getFactorType());
			d.setId(list.get(i).getId());
			d.setFactorCode(list.get(i).getFactorCode());
			list1.add(d);
		}
		QueryResult<DeviceFactor> result = new QueryResult<DeviceFactor>(list1,count);
		return result;
	}
	
	@Override
	public DeviceFactor getDeviceFactorByFactorCode(String factorCode, String deviceType) {
		// Bypasses the cache, so it sees a record as soon as it is stored, and tries only the
		// exact code with no suffix fallback.
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
		if(deviceFactorModel == null) {
			logger.info("device factor don't exist");
			throw new DeviceFactorException("设备因子不存在。");
		}
		return model2Dto(deviceFactorModel);
	}

	@Override
	public DeviceFactor getCachedDeviceFactor(String factorCode, String deviceType) {
		try {
			// Joiner throws on a null code or type. The key built here, such as "ph-2:pump", is
			// split back apart by the loader.
			DeviceFactorModel model = cache.get(Joiner.on(SPLIT).join(factorCode, deviceType));
			// A blank factor code identifies the cached empty model, so both a miss and a record
			// stored with a blank code return null.
			if (model == null || StringUtils.isBlank(model.getFactorCode())) {
				return null;
			}
			return model2Dto(model);
		} catch (ExecutionException e) {
			logger.error("获取factorCode失败", e);
			return null;
		}
	}

	@Override
	public boolean isExistDeviceFactor(String factorCode, String deviceType) {
		// Uncached lookup that tries only the exact code.
		DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
		return deviceFactorModel != null;
	}

	@Override
	public String getDeviceTypeByDeviceId(String deviceId) {
		return deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
	}
	
	//获取动态因子code
	private String getFactorCode(String deviceFactorCode){
		// Returns the base code for a suffixed code and the input unchanged otherwise.
		Matcher matcher = DYNAMIC_PATTERN.matcher(deviceFactorCode);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return deviceFactorCode;
	}
	
	//分页的检查
	private boolean checkPage(Integer pageNo, Integer pageSize){
		// Throws on a null page number or size and otherwise returns true; range checks are left
		// to PageRequest.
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
