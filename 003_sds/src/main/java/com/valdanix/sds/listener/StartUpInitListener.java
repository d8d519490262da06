/*
 * Spring component that listens for ContextRefreshedEvent and has the transfer job and the central
 * cache service injected; its init hook and its event handler have empty bodies, so as shown it
 * does no work at startup.
 */
package com.valdanix.sds.listener;

import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.sds.job.transfer.DeviceDataMysql2MongoJob;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * 启动前初始化
 */
@Component
public class StartUpInitListener implements ApplicationListener<ContextRefreshedEvent> {

	@Autowired
	private DeviceDataMysql2MongoJob deviceDataMysql2MongoJob;
	@Autowired
	private ICentralCacheService centralCacheService;

	@PostConstruct
	public void init() {
	}

 
	@Override
	public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
	}
}
