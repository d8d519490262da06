/*
 * Spring service that exists only when the full-dump property is set and not false. Once the
 * application context is refreshed, it starts one FullMongoDataToTsdbAction on a background pool.
 * The action gets the configured start and end times and the factor codes to dump again. destroy
 * shuts the pool down when the bean is disposed.
 */
package com.valdanix.sds.job.transfer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.valdanix.sds.tsdb.config.TsdbProperties;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;

import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.mongodb.core.convert.MongoConverter;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty({"sds.bce.tsdb.full-dump.enabled"})
public class FullDataDeviceFactorDataDump implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {
  private static final Logger log = LoggerFactory.getLogger(FullDataDeviceFactorDataDump.class);

  private MongoToTsdbTransformer mongoToTsdbTransformer;
  private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;
  private IDeviceFactorDataRepository mongoDataRepository;
  private TsdbProperties.FullDump fullDump;
  private MongoConverter mongoConverter;

  private static ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
    .setNameFormat("FullDataDeviceFactorDataDump-pool-%d").build();
  // Four core threads take tasks first. Extra threads, up to 40, start only once 1024 tasks are
  // queued, and beyond that execute throws RejectedExecutionException under the default policy.
  private final ExecutorService executorService =
    new ThreadPoolExecutor(4, 40, 0L, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue(1024), namedThreadFactory);

  public FullDataDeviceFactorDataDump(MongoToTsdbTransformer mongoToTsdbTransformer,
                                      TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
                                      IDeviceFactorDataRepository mongoDataRepository, MongoConverter mongoConverter,
                                      TsdbProperties tsdbProperties) {
    this.mongoToTsdbTransformer = mongoToTsdbTransformer;
    this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
    this.mongoDataRepository = mongoDataRepository;
    this.mongoConverter = mongoConverter;
    this.fullDump = tsdbProperties.getFullDump();
  }

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {

    // Both dates use ISO-8601 local date-time text such as yyyy-MM-ddTHH:mm:ss. A missing or
    // malformed start date makes this listener throw.
    LocalDateTime startDate = LocalDateTime.parse(fullDump.getStartDate());
    String endDateStr = fullDump.getEndDate();
    // With no end date configured, the dump runs up to the moment of the refresh.
    LocalDateTime endDate = endDateStr == null ? LocalDateTime.now() : LocalDateTime.parse(endDateStr);

    FullMongoDataToTsdbAction action = new FullMongoDataToTsdbAction(mongoToTsdbTransformer, tsdbDeviceFactorDataRepository, mongoDataRepository,
      mongoConverter, startDate, endDate, fullDump.getReDumpFactorCodes());

    // Each ContextRefreshedEvent submits another action, so a context refreshed twice starts two
    // dumps.
    executorService.execute(action);

    log.info("Mongo导入TSDB数据开始启动，从{}到{}", startDate, endDate);
  }

  @Override
  public void destroy() throws Exception {
    // shutdown rejects new tasks but lets a running dump finish, and it does not wait for that
    // dump to end.
    executorService.shutdown();
  }
}
