/*
 * Validates, stores and looks up device factors, each identified by a factor code together with a
 * device type. Writes go through check methods that either throw DeviceFactorException or return a
 * ResultCodeEnum. They then pass through dto2Model, which builds a new row or overlays the request
 * on the stored one, before the repository saves them. Reads convert stored rows back with
 * model2Dto, except the paged query, which builds its own DTOs with a type label. A Guava cache
 * keyed "factorCode:deviceType" serves getCachedDeviceFactor, falling back from a code ending in
 * "-<digits>" to its base code.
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

@Service
public class DeviceFactorServiceImpl implements IDeviceFactorService{
    private Logger logger = LoggerFactory.getLogger(DeviceFactorServiceImpl.class);
    /**
     * Group 1 is everything before a final hyphen and digits. The class also accepts '|' and '-',
     * and the greedy match keeps earlier hyphens, so "a-b-12" gives "a-b", while "temp" does not
     * match at all.
     */
    private static final Pattern DYNAMIC_PATTERN = Pattern.compile("^([\\w|-]+)-\\d+$");
    /**
     * Separator for both the cache key and the in-batch duplicate key built by the list save and
     * update methods.
     */
    private static final String SPLIT = ":";
    private LoadingCache<String, DeviceFactorModel> cache;
    /**
     * One shared model is cached for every key with no stored factor, because a Guava CacheLoader
     * may not return null; getCachedDeviceFactor treats a model with a blank factor code as this
     * miss.
     */
    private DeviceFactorModel emptyDeviceFactorModel = new DeviceFactorModel();

    @Autowired
    private IDeviceFactorRepository deviceFactorRepository;

    @Autowired
    private RedisLock lock;

	@PostConstruct
	private void init() {
		// Built after injection, so the loader can reach the repository. Entries expire 30 seconds
		// after loading, and at most 100000 are held. Nothing in this class invalidates entries,
		// so saves, updates and deletes reach getCachedDeviceFactor only after expiry.
		this.cache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).concurrencyLevel(16).maximumSize(100000).build(new CacheLoader<String, DeviceFactorModel>() {
			@Override
            public DeviceFactorModel load(String key) throws Exception {
				// The key is "factorCode:deviceType", as built in getCachedDeviceFactor. The split
				// is taken at the last ":", so the factor code may itself contain one.
				int splitIndex = key.lastIndexOf(SPLIT);
				String factorCode = key.substring(0, splitIndex);
				String deviceType = key.substring(splitIndex + SPLIT.length());
				DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
				if(deviceFactorModel == null) {
				    logger.warn("No device factor model found for factorCode: {}, deviceType: {}, try dynamic", factorCode, deviceType);
				    // A miss retries with the base code, e.g. "temp-3" becomes "temp". A code
				    // without a numeric suffix comes back unchanged, so the second lookup repeats
				    // the first.
				    factorCode = getFactorCode(factorCode);
				    deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
                }

				if(deviceFactorModel == null){
				    logger.warn("No device factor model found with dynamic factor code, factorCode: {}, deviceType: {}, leave null", factorCode, deviceType);
				    // Caching the miss keeps it for 30 seconds, so a factor added in that time is
				    // not seen by cached reads until the entry expires.
				    deviceFactorModel = emptyDeviceFactorModel;
                }

				return deviceFactorModel;
			}
		});
    }

    @Override
    public Result<?> saveDeviceFactor(DeviceFactor deviceFactor) {
        if(deviceFactor==null){
            logger.info("deviceFactor is null cannot save");
            throw new DeviceFactorException("设备因子为空。");
        }

        String factorCode = deviceFactor.getFactorCode();
        String deviceType = deviceFactor.getDeviceType();
        // Device type and factor code are concatenated with no separator between them.
        String lockKey = deviceType + factorCode;
        boolean locked = false;

        try {
            // The lock is taken before validation, so the existence check and the save both happen
            // while it is held. The finally block releases it even when validation throws.
            locked = lock.lock(lockKey);

            this.checkAddDeviceFactor(deviceFactor,false);
            if (locked) {
                deviceFactorRepository.save(this.dto2Model(deviceFactor));
            }

            // If the lock could not be taken, the same save still runs, only without the lock
            // held.
            if (!locked) {
                logger.warn("Cannot lock key: {}, using unlock mode to store data", lockKey);
                deviceFactorRepository.save(this.dto2Model(deviceFactor));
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

        if(deviceFactor==null){
            logger.info("deviceFactor is null cannot save");
            throw new DeviceFactorException("设备因子为空。");
        }
        // Because isContinueIfFailure is false, every validation failure throws here, so save runs
        // only for an accepted update.
        this.checkUpdateDeviceFactor(deviceFactor,false);
        deviceFactorRepository.save(this.dto2Model(deviceFactor));
        return Result.newSuccess();

    }

    /**
     * 将dto对象转为model对象
     */
    private DeviceFactorModel dto2Model(DeviceFactor deviceFactor){
        DeviceFactorModel deviceFactorModel = new DeviceFactorModel();
        // A null id means a new factor: a fresh model stamped with a creation time. Otherwise the
        // stored row is loaded and overwritten, so fields not copied here, such as the deleted
        // flag and creation time, keep their stored values.
        if(deviceFactor.getId()==null){
            deviceFactorModel.setCreateDatetime(new Date());
            deviceFactorModel.setFactorCode(deviceFactor.getFactorCode());
            deviceFactorModel.setName(deviceFactor.getName());
            deviceFactorModel.setFactorType(deviceFactor.getFactorType());
            deviceFactorModel.setDeviceType(deviceFactor.getDeviceType());
            deviceFactorModel.setFormula(deviceFactor.getFormula());
        }else{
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


    /**
     * With isContinueIfFailure true, factors already stored come back as FACTOR_REPEAT and are
     * left out silently, while blank fields or an unknown type still throw for the whole call.
     * Success is returned even when every item was skipped, and saveAll then receives an empty
     * list.
     */
    @Override
    public Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
        List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
        List<String>  factorCodeList = Lists.newArrayList();
        // Duplicates within the batch are detected by factor code and device type together. The
        // first duplicate aborts the whole batch before any save.
        for(DeviceFactor deviceFactor : deviceFactorList){
            //编号重复
            if( factorCodeList.contains(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType())){
                return Result.newFaild("因子["  + deviceFactor.getFactorCode() + "]重复");

            }
            //检查合法性
           ResultCodeEnum code = this.checkAddDeviceFactor(deviceFactor, isContinueIfFailure);
           if(code.equals(ResultCodeEnum.SUCCESS)){
               deviceFactorModelList.add(this.dto2Model(deviceFactor));
               factorCodeList.add(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType());

           }
        }
        deviceFactorRepository.saveAll(deviceFactorModelList);
         return Result.newSuccess();
    }

    /**
     * Mirrors the batch save but uses checkUpdateDeviceFactor. With isContinueIfFailure true,
     * factors failing the existence or ownership check return FACTOR_NONEXIST and are left out,
     * and missing fields or an unknown type still throw. A repeated code and device type pair ends
     * the call with a failed Result before anything is saved.
     */
    @Override
    public Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
        List<DeviceFactorModel> deviceFactorModelList = Lists.newArrayList();
        List<String>  factorCodeList = Lists.newArrayList();
        for(DeviceFactor deviceFactor : deviceFactorList){
            //编号重复
            if( factorCodeList.contains(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType())){
                return Result.newFaild("因子["  + deviceFactor.getFactorCode() + "]重复");

            }
            //检查合法性
            ResultCodeEnum code = this.checkUpdateDeviceFactor(deviceFactor, isContinueIfFailure);
            if(code.equals(ResultCodeEnum.SUCCESS)){
                deviceFactorModelList.add(this.dto2Model(deviceFactor));
                factorCodeList.add(deviceFactor.getFactorCode() + SPLIT + deviceFactor.getDeviceType());
            }
        }
         deviceFactorRepository.saveAll(deviceFactorModelList);
        return Result.newSuccess();
    }

    /**
     * Missing fields and a type with no enum match always throw. Only an already stored code and
     * device type pair honours isContinueIfFailure, returning FACTOR_REPEAT instead of throwing.
     */
    private ResultCodeEnum checkAddDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure){
        //参数为空
        if((StringUtils.isBlank(deviceFactor.getDeviceType())) ||(StringUtils.isBlank(deviceFactor.getName())) || (StringUtils.isBlank(deviceFactor.getFactorCode())) || deviceFactor.getFactorType() == null){
            logger.info("parameters is error, deviceType or factorName or factorCode or factorType is empty. please check!");
            throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(),"设备类型|设备因子|因子名称|统计类型 不能为空");
        }
        //因子类型非法
        FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());

        // A null lookup result marks the factor type as not accepted.
        if(factorTypeEnum == null){
            logger.info("factor type is illegal");
            throw new DeviceFactorException("因子统计类型不合法");
        }

        DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getFactorCode(), deviceFactor.getDeviceType(), false);
        //因子重复
        if(value !=null){
            logger.info("the factor ["+ deviceFactor.getName() + "] is already exists ,please check!");
            if(!isContinueIfFailure){
                throw new DeviceFactorException(ResultCodeEnum.FACTOR_REPEAT.getCode(),ResultCodeEnum.FACTOR_REPEAT.getMessage());
            }else{
                return ResultCodeEnum.FACTOR_REPEAT;
            }
        }
        return ResultCodeEnum.SUCCESS;
    }

    /**
     * Accepts an update in two cases. The first is that the new code and device type are unused
     * and the id names a stored row not flagged deleted. The second is that the stored factor with
     * that code and type has the same id. Example: a request with id 7 and code "co2" is refused
     * while row 9 holds "co2" for that type, and a request with id 9 passes.
     */
    private ResultCodeEnum checkUpdateDeviceFactor(DeviceFactor deviceFactor, boolean isContinueIfFailure){

        //参数为空
        if((StringUtils.isBlank(deviceFactor.getDeviceType())) ||(StringUtils.isBlank(deviceFactor.getName())) || (StringUtils.isBlank(deviceFactor.getFactorCode()))  || (deviceFactor.getFactorType()==null) || deviceFactor.getId() == null){
            logger.info("parameters is error, deviceType or factorName or factorCode or factorType or id is empty. please check!");
            throw new DeviceFactorException(ResultCodeEnum.PARAM_FAILURE.getCode(),"设备类型|因子名称|因子code|因子类型 不能为空");
        }
        //因子类型非法
        FactorTypeEnum factorTypeEnum = FactorTypeEnum.getFactorTypeEnum(deviceFactor.getFactorType());

        if(factorTypeEnum == null){
            logger.info("factor type is illegal");
            throw new DeviceFactorException("因子统计类型不合法");
        }

        DeviceFactorModel value = deviceFactorRepository.findByFactorCode(deviceFactor.getFactorCode(), deviceFactor.getDeviceType(), false);
        // An unused code is accepted when the id names a stored, undeleted factor.
        if(value==null && deviceFactorRepository.findById(deviceFactor.getId()).filter(m -> !Boolean.TRUE.equals(m.getDeleted())).isPresent()){
            return ResultCodeEnum.SUCCESS;
        }
        // Reached when the code is unused but the id is absent from the store or its row is
        // flagged deleted.
        if(value==null){
            logger.info("the factor ["+ deviceFactor.getName() + "] is not exists ,please check!");
            if(!isContinueIfFailure){
                throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(),ResultCodeEnum.FACTOR_NONEXIST.getMessage());
            }else{
                return ResultCodeEnum.FACTOR_NONEXIST;
            }
        }

        // Another factor already holds this code for the device type, so the update is refused
        // with the same FACTOR_NONEXIST result.
        if((!deviceFactor.getId().equals(value.getId())) && value.getFactorCode().equals(deviceFactor.getFactorCode())){
            logger.info("the factor ["+ deviceFactor.getName() + "] is not exists ,please check!");
            if(!isContinueIfFailure){
                throw new DeviceFactorException(ResultCodeEnum.FACTOR_NONEXIST.getCode(),ResultCodeEnum.FACTOR_NONEXIST.getMessage());
            }else{
                return ResultCodeEnum.FACTOR_NONEXIST;
            }

        }

        return ResultCodeEnum.SUCCESS;

    }

    @Override
    public Result<?> deleteDeviceFactor(Long id) {

        // getDeviceFactor is called only for its checks. A missing or already deleted id becomes a
        // failed Result carrying the exception message instead of propagating.
        try{
            this.getDeviceFactor(id);

        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
        deviceFactorRepository.deleteDeviceFactor(id);

        return Result.newSuccess("删除成功");
    }

    @Override
    public DeviceFactor getDeviceFactor(Long id) {
        // Throws instead of returning null, with separate messages for an unknown id and a row
        // flagged deleted.
        DeviceFactorModel deviceFactorModel =  deviceFactorRepository.findById(id).orElse(null);
        if( deviceFactorModel == null){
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
     * Copies every field, including the deleted flag and both timestamps; the paged query builds
     * its DTOs separately and leaves those out.
     */
    private DeviceFactor model2Dto(DeviceFactorModel deviceFactorModel){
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
    public List<DeviceFactorModel> getByDeviceType(String deviceType){
        // A blank device type widens the result to findAll with the false flag, rather than giving
        // an empty list.
        if(StringUtils.isNotBlank(deviceType))
            return deviceFactorRepository.findByDeviceType(deviceType);
        return deviceFactorRepository.findAll(false);

    }


    @Override
    public QueryResult<DeviceFactor> getByPage(final String deviceType, final String factorCode, Integer pageNo, Integer pageSize) {
        // pageNo is 1-based: it is only checked for null here, then shifted down by one for
        // PageRequest, so pageNo 1 reads the first page. PageRequest.of rejects a resulting
        // negative page or a size below 1.
        checkPage(pageNo,pageSize);
        Specification specification = new Specification<DeviceFactorModel>() {
            @Override
            public Predicate toPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {
                List<Predicate> predicateList = Lists.newArrayList();
                // Empty filters are left out, so with both blank only the not-deleted condition
                // applies.
                if (!StringUtils.isEmpty(deviceType)) {
                    predicateList.add(cb.equal(root.get("deviceType"), deviceType));
                }
                if (!StringUtils.isEmpty(factorCode)){
                    // Factor code is a prefix match: "co" finds both "co" and "co2".
                    predicateList.add(cb.like(root.get("factorCode"), factorCode+"%"));
                }
                predicateList.add(cb.equal(root.get("deleted"), false));
                // Results come newest first by creation time; the ordering is set on the query
                // from inside the predicate.
                query.orderBy(cb.desc(root.get("createDatetime")));

                return cb.and(predicateList.toArray(new Predicate[predicateList.size()]));
            }
        };

        Page<DeviceFactorModel> page = deviceFactorRepository.findAll(specification, PageRequest.of(pageNo - 1, pageSize));

        // Total across all pages, not the size of this page.
        long count = page.getTotalElements();
        List<DeviceFactorModel> list = page.getContent();

        List<DeviceFactor> list1 = new ArrayList<DeviceFactor>();
        for (int i = 0; i < list.size(); i++) {
            DeviceFactor d = new DeviceFactor();
            int type = list.get(i).getFactorType();

            // Types 0 to 3 get a display label. Any other value leaves the label unset, but the
            // numeric type is still copied.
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
                default:break;
            }

            d.setName(list.get(i).getName());
            d.setDeviceType(list.get(i).getDeviceType());
            d.setFormula(list.get(i).getFormula());
            d.setFactorType(list.get(i).getFactorType());
            d.setId(list.get(i).getId());
            d.setFactorCode(list.get(i).getFactorCode());
            list1.add(d);
        }
        QueryResult<DeviceFactor> result = new QueryResult<DeviceFactor>(list1, count);

        return result;
    }

    @Override
    public DeviceFactor getDeviceFactorByFactorCode(String factorCode, String deviceType) {
        // Reads the repository directly, with no dynamic-code fallback and no caching, and throws
        // when nothing is found.
        DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
        if(deviceFactorModel == null ){
            logger.info("device factor don't exist");
            throw new DeviceFactorException("设备因子不存在。");
        }
        return model2Dto(deviceFactorModel);
    }

    @Override
    public DeviceFactor getCachedDeviceFactor(String factorCode, String deviceType) {
        try{
            // Guava's Joiner throws on a null part, so both arguments must be non-null. Because
            // the loader may resolve a dynamic code, asking for "temp-3" can yield a DTO whose
            // code is "temp".
            DeviceFactorModel model = this.cache.get(Joiner.on(SPLIT).join(factorCode, deviceType));
            // A blank factor code marks the shared miss model stored by the loader.
            if(model == null || StringUtils.isBlank(model.getFactorCode())){
                return null;
            }
            return model2Dto(model);
        }catch(ExecutionException e){
            logger.error("获取factorCode失败", e);
            return null;
        }
    }

    @Override
    public boolean isExistDeviceFactor(String factorCode, String deviceType){
        DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
        return deviceFactorModel != null;
    }

    @Override
    public String getDeviceTypeByDeviceId(String deviceId){
        return deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
    }

    private String getFactorCode(String deviceFactorCode){
        Matcher matcher = DYNAMIC_PATTERN.matcher(deviceFactorCode);
        if(matcher.matches()){
            return matcher.group(1);
        }

        return deviceFactorCode;
    }

    /**
     * 验证参数合法性
     */
    private boolean checkPage(Integer pageNo, Integer pageSize) {
        // Only nulls are rejected; the method returns true whenever it does not throw, and
        // getByPage ignores the value.
        if(pageNo == null ){
            logger.info("page no is empty");
            throw new DeviceFactorException("页码不能为空");
        }
        if(pageSize == null ){
            logger.info("page size is empty");
            throw new DeviceFactorException("每页条数不能为空");
        }
        return true;
    }

}
