/*
 * REST endpoints that read, create, update and delete device factor definitions, each delegating
 * to IDeviceFactorService. Handlers log their input and check required parameters. Most of them
 * wrap the service's answer in a Result and turn a DeviceFactorException into a failed Result that
 * carries its message. The batch add and update require a non-empty list and an explicit
 * isContinueIfFailure flag, and return the service's Result unchanged. delete has no catch and
 * also returns the service's Result directly.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactors;
import com.valdanix.sds.exception.DeviceFactorException;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.service.IDeviceFactorService;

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

@Controller
@RequestMapping("/sds/deviceFactor")
public class DeviceFactorController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorController.class);

    @Autowired
    private IDeviceFactorService deviceFactorService;

    /**
     *
     * 根据id获取设备因子
     * @param id 设备因子id
     * @return
     */
    @RequestMapping(value = "/getDeviceFactor", method = RequestMethod.GET)
    @ResponseBody
    public Result<DeviceFactor> getDeviceFactor(Long id){
        logger.info("getDeviceFactor, receive the parameter id[{}]", id);
        try{
            // A missing id is rejected before the service is called.
            if(id == null){
                return Result.newFaild("id不能为空");
            }
            return Result.newSuccess(deviceFactorService.getDeviceFactor(id));
        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据设备类型获取设备因子
     * @param deviceType 设备类型
     * @return
     */
    @RequestMapping(value = "/getByDeviceType", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getByDeviceType(String deviceType){
        logger.info("getByDeviceType, deviceType[{}]", deviceType);
        try{
            // deviceType is not checked here, so a blank or null value goes straight to the
            // service.
            List<DeviceFactorModel> deviceFactorModelList = deviceFactorService.getByDeviceType(deviceType);
            List<Map<String, Object>> resultList = Lists.newArrayList();
            // Each model becomes a flat map in which name is renamed "factor" and factorType is
            // renamed "type", so the JSON keys differ from the model's field names.
            deviceFactorModelList.forEach(deviceFactorModel -> {
                Map<String, Object> resultMap = Maps.newHashMap();
                resultMap.put("id", deviceFactorModel.getId());
                resultMap.put("factorCode", deviceFactorModel.getFactorCode());
                resultMap.put("deviceType", deviceFactorModel.getDeviceType());
                resultMap.put("factor", deviceFactorModel.getName());
                resultMap.put("type", deviceFactorModel.getFactorType());
                resultList.add(resultMap);
            });
            // An empty success Result is built, and then the list is set as its payload.
            Result result = Result.newSuccess();
            result.setRet(resultList);
            return result;
        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据因子编码和设备类型获取设备因子信息
     * @param factorCode 因子编码
     * @param deviceType 设备类型
     * @return
     */
    @RequestMapping(value = "/getByFactorCode", method = RequestMethod.GET)
    @ResponseBody
    public Result<DeviceFactor> getByFactorCode(String factorCode, String deviceType){
        logger.info("getByFactorCode, factorCode[{}] deviceType[{}]", factorCode, deviceType);
        try{
            // Whitespace-only text counts as blank. factorCode is checked first, so when both
            // values are missing only the factorCode error is returned.
            if(StringUtils.isBlank(factorCode)){
                return Result.newFaild("factorCode不能为空");
            }
            if(StringUtils.isBlank(deviceType)){
                return Result.newFaild("deviceType不能为空");
            }
            return Result.newSuccess(deviceFactorService.getDeviceFactorByFactorCode(factorCode, deviceType));
        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据设备类型分页获取因子信息列表
     * @param deviceType 设备类型
     * @param factorCode 因子编码
     * @param pageNo 页码
     * @param pageSize 页的大小
     * @return
     */
    @RequestMapping(value = "/getByPage", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getByPage(String deviceType, String factorCode, Integer pageNo, Integer pageSize){
        logger.info("getByPage, deviceType[{}] factorCode[{}] pageNo[{}] pageSize[{}]", deviceType, factorCode, pageNo, pageSize);
        try{
            // pageNo and pageSize pass through unchecked, so null paging values reach the service.
            QueryResult<DeviceFactor> deviceFactorModelList = deviceFactorService.getByPage(deviceType, factorCode, pageNo, pageSize);
            return Result.newSuccess(deviceFactorModelList);
        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 添加设备因子信息
     * @param deviceFactor 设备因子信息
     * @return
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> add(@RequestBody DeviceFactor deviceFactor){
        logger.info("add, {}", JSON.toJSONString(deviceFactor));
        try{
            // Success is returned only if the save does not throw. Any value the service returns
            // is not used.
            deviceFactorService.saveDeviceFactor(deviceFactor);
        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
        return Result.newSuccess();
    }

    /**
     * 批量添加设备因子信息
     * @param deviceFactors 设备因子列表
     * @return
     */
    @RequestMapping(value = "/addBatch", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> add(@RequestBody DeviceFactors deviceFactors){
        // This overloads add. The two handlers are told apart by their /add and /addBatch
        // mappings.
        logger.info("addBatch, {}", JSON.toJSONString(deviceFactors));
        try{
            // Checks run in this order: the body, then the list, then the flag. The first failure
            // is returned.
            if(deviceFactors == null){
                return Result.newFaild("参数不能为空。");
            }
            List<DeviceFactor> deviceFactorList = deviceFactors.getDeviceFactorList();
            if(deviceFactorList == null || deviceFactorList.size() == 0){
                return Result.newFaild("设备因子列表不能为空。");
            }
            // The flag is a Boolean object rather than boolean, so an absent flag is seen as null
            // and rejected instead of defaulting to false.
            Boolean isContinueIfFailure = deviceFactors.getIsContinueIfFailure();
            if(isContinueIfFailure == null){
                return Result.newFaild("isContinueIfFailure不能为空");
            }
            // The service's Result is returned as is, so how per-item failures are reported
            // depends on the service.
            return deviceFactorService.saveDeviceFactor(deviceFactorList, isContinueIfFailure);
        }catch (DeviceFactorException e){
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 更新设备因子信息
     * @param deviceFactor 设备因子信息
     * @return
     */
    @RequestMapping(value = "/update", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> update(@RequestBody DeviceFactor deviceFactor){
        logger.info("update, {}", JSON.toJSONString(deviceFactor));
        try{
            // Success is returned only if the update does not throw.
            deviceFactorService.updateDeviceFactor(deviceFactor);
        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
        return Result.newSuccess();
    }

    /**
     * 更新设备因子信息
     * @param deviceFactors 设备因子列表
     * @return
     */
    @RequestMapping(value = "/updateBatch", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> update(@RequestBody DeviceFactors deviceFactors){
        logger.info("updateBatch, {}", JSON.toJSONString(deviceFactors));
        try{
            // The same three checks and order as addBatch, but here they lead to a batch update.
            if(deviceFactors == null){
                return Result.newFaild("参数不能为空。");
            }
            List<DeviceFactor> deviceFactorList = deviceFactors.getDeviceFactorList();
            if(deviceFactorList == null || deviceFactorList.size() == 0){
                return Result.newFaild("设备因子列表不能为空。");
            }
            Boolean isContinueIfFailure = deviceFactors.getIsContinueIfFailure();
            if(isContinueIfFailure == null){
                return Result.newFaild("isContinueIfFailure不能为空");
            }
            return deviceFactorService.updateDeviceFactor(deviceFactorList, isContinueIfFailure);
        }catch (DeviceFactorException e){
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 根据因子id删除因子
     * @param id 因子id
     * @return
     */
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> delete(@PathVariable("id") Long id){
        logger.info("delete, {}", id);
        // This handler has no catch, unlike the others, so any exception from deleteDeviceFactor
        // passes out of this method.
        return deviceFactorService.deleteDeviceFactor(id);
    }

    /**
     * Answers whether a factor exists for a code and device type pair. Both values must be
     * non-blank, and factorCode is checked first.
     */
    @RequestMapping(value = "/isExistDeviceFactor", method = RequestMethod.GET)
    @ResponseBody
    public Result<Boolean> isExistDeviceFactor(String factorCode, String deviceType){
        logger.info("isExistDeviceFactor, factorCode[{}] deviceType[{}]", factorCode, deviceType);
        try{
            if(StringUtils.isBlank(factorCode)){
                return Result.newFaild("因子编码不能为空");
            }
            if(StringUtils.isBlank(deviceType)){
                return Result.newFaild("设备类型不能为空");
            }
            return Result.newSuccess(deviceFactorService.isExistDeviceFactor(factorCode, deviceType));
        }catch (DeviceFactorException ee){
            return Result.newFaild(ee.getMessage());
        }
    }
}
