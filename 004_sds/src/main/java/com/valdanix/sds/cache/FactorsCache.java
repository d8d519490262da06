/*
 * Looks up a device factor model by factor code and device type. Each answer is cached for 30
 * seconds in a Guava loading cache of up to 100000 entries, and misses are cached too. Both get
 * methods reach the loader with a "code:type" key. The loader queries the repository, retries once
 * with a trailing "-digits" suffix removed, and otherwise falls back to one shared empty model.
 */
package com.valdanix.sds.cache;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.factor.model.DeviceFactorModel;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description
 * 
 *              动态的因子（如NL1-12），找不到时使用正则表达式去掉末尾的“-数字”后缀后再查找。
 */
@Component("sdsFactorsCache")
public class FactorsCache {
	private Logger logger = LoggerFactory.getLogger(FactorsCache.class);
	
	/**
	 * The greedy group 1 stops before the last "-digits" run, so "NL1-12" gives "NL1" and "A-1-2"
	 * gives "A-1".
	 */
	private static final Pattern DYNAMIC_PATTERN = Pattern.compile("^([\\w|-]+)-\\d+$");
	private static final String SPLIT = ":";
	
	/**
	 * A Guava loader may not return null, so this model is returned for misses instead; every miss
	 * gets this same instance.
	 */
	private DeviceFactorModel emptyDeviceFactorModel = new DeviceFactorModel();
	
	@Autowired
	private IDeviceFactorRepository deviceFactorRepository;
	
	private LoadingCache<String, DeviceFactorModel> cache = CacheBuilder.newBuilder()
			.expireAfterWrite(30, TimeUnit.SECONDS)
			.concurrencyLevel(16)
			.maximumSize(100000)
			.build(new CacheLoader<String, DeviceFactorModel>() {
				@Override
				public DeviceFactorModel load(String key) throws Exception {
					// A key with no ':' fails at keys[1], and any text after a second ':' is
					// ignored.
					String[] keys = key.split(SPLIT);
					String factorCode = keys[0];
					String deviceType = keys[1];
					
					DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType);
					
					if(deviceFactorModel == null) {
						logger.warn("No device factor model found for factorCode: {}, deviceType: {}, try dynamic", factorCode, deviceType);
						factorCode = getFactorCode(factorCode);
						deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType);
					}
					if(deviceFactorModel == null) {
						logger.warn("No device factor model found with dynamic factor code, factorCode: {}, deviceType: {}, leave null", factorCode, deviceType);
						deviceFactorModel = emptyDeviceFactorModel;
					}
					
					return deviceFactorModel;
				}
			});
	
	private String getFactorCode(String deviceFactorCode) {
		Matcher matcher = DYNAMIC_PATTERN.matcher(deviceFactorCode);
		
		if(matcher.matches()) {
			return matcher.group(1);
		}
		return deviceFactorCode;
	}
	
	@SneakyThrows
	public DeviceFactorModel get(String key) {
		// @SneakyThrows lets Guava's checked ExecutionException escape without a throws clause.
		return cache.get(key);
	}
	
	@SneakyThrows
	public DeviceFactorModel get(String factorCode, String deviceType) {
		return cache.get(Joiner.on(SPLIT).join(factorCode, deviceType));
	}
}
