/*
 * Re-pushes stored data over a time range through RePushService, either for one device (GET) or
 * for a list of devices (POST). Both endpoints share one lock key. While any re-push holds it,
 * another request is not made to wait; it gets a failure Result saying a task is running. The lock
 * is released in finally only when this request acquired it, so a refused request never frees a
 * lock held by another request.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.sds.service.impl.RePushService;
import com.valdanix.sds.lock.RedisLock;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sds/repush")
public class RepushController {
    private static final Logger logger = LoggerFactory.getLogger(RepushController.class);

    /**
     * This single key is shared by both endpoints, so a re-push from either one blocks new
     * re-pushes from both.
     */
    private static final String lockKey="repush_key";

    @Autowired
    private RePushService rePushService;
    @Autowired
    private RedisLock lock;

    /**
     * rePush
     * @param deviceId deviceId
     * @param startTime startTime
     * @param endTime   endTime
     */
    @RequestMapping(value = "/rePushByDeviceId", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> rePushByDeviceId(String deviceId, Long startTime, Long endTime) {
        logger.info("rePushByDeviceId,receive the parameter deviceId[{}] startTime[{}] endTime[{}]", deviceId, startTime, endTime);
        // Starts false so the finally block skips release when tryLock throws or returns false.
        boolean flag = false;
        try {
            flag = lock.tryLock(lockKey);
            if (flag) {
                rePushService.rePushData(deviceId, startTime, endTime);
                return Result.newSuccess("rePush success!");
            } else {
                return Result.newFaild("rePush have task running !");
            }
        } catch (Exception e) {
            return Result.newFaild(e.getMessage());
        } finally {
            if (flag) {
                lock.release(lockKey);
                logger.info("rePush, lock released");
            }
        }

    }

    @PostMapping("publishDataBatch")
    public Result<?> publishDataBatch(@RequestBody Map<String, Object> params){
        logger.info("publishDataBatch - {}", JSON.toJSONString(params));
        boolean flag = false;
        try {
            flag = lock.tryLock(lockKey);
            if (flag) {
                // The body must carry deviceIdList, startTime and endTime; each value is cast
                // directly from the parsed JSON map.
                List<String> deviceIds = (List<String>) params.get("deviceIdList");
                Long startTime = (Long) params.get("startTime");
                Long endTime = (Long) params.get("endTime");
                // Devices are re-pushed one after another under the single lock. An exception from
                // any device stops the remaining ones and is returned as a failure Result.
                deviceIds.stream().forEach(deviceId -> rePushService.rePushData(deviceId, startTime, endTime));
                return Result.newSuccess();
            }else {
                return Result.newFaild("rePush have task running !");
            }
        } catch (Exception e) {
            logger.error("publishDataBatch - exception", e);
            return Result.newFaild(e.getMessage());
        }finally {
            if (flag) {
                lock.release(lockKey);
                logger.info("rePush, lock released");
            }
        }


    }
}
