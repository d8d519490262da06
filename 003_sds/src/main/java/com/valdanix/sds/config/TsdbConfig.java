/*
 * Creates the BCE TSDB client and the TSDB-backed device-factor repository from TsdbProperties,
 * and optionally the Mongo-to-TSDB job. The class is only processed when bce.tsdb.enabled is
 * present and not "false". The job also requires bce.tsdb.job-enable in the same way.
 */
package com.valdanix.sds.config;

import com.baidubce.BceClientConfiguration;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.tsdb.TsdbClient;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.job.transfer.MongoToTsdbJob;
import com.valdanix.sds.service.IDeviceFilteringConfigService;
import com.valdanix.sds.service.impl.DeviceFactorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(TsdbProperties.class)
@ConditionalOnProperty("bce.tsdb.enabled")
public class TsdbConfig {
	@Autowired
	private TsdbProperties tsdbProperties;

	@Bean
	@ConditionalOnProperty("bce.tsdb.enabled")
	public TsdbClient tsdbClient(){
		// The client signs requests with the access key and secret from TsdbProperties and sends
		// them to the configured endpoint; nothing here checks that these are set.
		final BceClientConfiguration config = new BceClientConfiguration()
				.withCredentials(new DefaultBceCredentials(tsdbProperties.getAccessKey(), tsdbProperties.getAccessSecret()))
				.withEndpoint(tsdbProperties.getEndpoint());
		return new TsdbClient(config);
	}

	@Bean
	@ConditionalOnProperty("bce.tsdb.enabled")
	@Autowired
	public TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository(
			final TsdbClient tsdbClient,
			final IDeviceFactorRepository deviceFactorRepository,
			final IDeviceFilteringConfigService deviceFilteringConfigService,
			final DeviceFactorService deviceFactorService
	) {
		// The write-rate limit from TsdbProperties goes to the repository; when this bean is
		// absent, KafkaConfig hands null to DeviceFactorsListener in its place.
		return new TsdbDeviceFactorDataRepository(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, this.tsdbProperties.getLimitedWriteRate());
	}

	@Bean
	@ConditionalOnProperty("bce.tsdb.job-enable")
	public MongoToTsdbJob mongoToTsdbJob() {
		return new MongoToTsdbJob();
	}
}
