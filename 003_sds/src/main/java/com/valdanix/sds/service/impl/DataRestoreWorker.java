/*
 * Replays device data from Kafka topics matching dms.* for one stored supplementary-transmission
 * task at a time, resending each parameter of records whose timestamp lies between the task's
 * start and end times. start() must be called first: it builds and subscribes the consumer,
 * creates the thread pool and launches a thread that executes run(). run() fetches an unfinished
 * task, seeks every assigned partition to the start time, pauses partitions with no matching
 * offset and calls handle(). handle() polls until every assigned partition is paused or six polls
 * in a row come back empty, then marks the task finished. recordHandle() filters records and hands
 * each device message to the pool, which sends one DeviceFactorsData per known factor to
 * sdsApiService.addData.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.das.msg.DeviceDataMsg;
import com.valdanix.das.msg.MsgType;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.api.service.ISdsApiService;
import com.valdanix.sds.constant.StatusType;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.model.SupplementaryTransmission;
import com.valdanix.sds.service.ISupplyTransportService;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;

/**
 * 数据补传
 */
public class DataRestoreWorker implements Runnable
{

	private final Logger log = LoggerFactory.getLogger(DataRestoreWorker.class);


	private KafkaProperties kafkaProperties;

	/**
	 * Kafka matches the whole topic name against this pattern, so every topic whose name begins
	 * with "dms" is subscribed.
	 */
	private final Pattern topic = Pattern.compile("dms.*");

	/**
	 * handle() tolerates this many empty polls in a row; with 5, the sixth consecutive empty poll
	 * ends the task.
	 */
	private final int emptyPullCount = 5;

	/**
	 * The 10 s sleep used between task lookups and between assignment retries.
	 */
	private final int pauseTimeMs = 10000;

	@Autowired
	private ISdsApiService sdsApiService;

	@Autowired
	private ISupplyTransportService supplyTransportService;

	@Autowired
	private DeviceFactorServiceImpl deviceFactorService;

	/**
	 * Sizes the pool: with 4 processors there are 4 core threads and at most 8.
	 */
	private final int cpuSize = Runtime.getRuntime().availableProcessors();

	public DataRestoreWorker(KafkaProperties kafkaProperties)
	{
		this.kafkaProperties = kafkaProperties;
	}

	/**
	 * Used only from the thread running run(), except wakeup() in shutdown(), the one
	 * KafkaConsumer method meant for calls from another thread.
	 */
	private KafkaConsumer<String, String> consumer;

	private ExecutorService worker;

	/**
	 * Volatile so the run thread sees the false written by shutdown().
	 */
	private volatile boolean running = true;

	public void start()
	{
		Map<String, Object> consumerProperties = this.kafkaProperties.buildConsumerProperties();
		this.consumer = new KafkaConsumer<>(consumerProperties);

		this.consumer.subscribe(this.topic);

		// A SynchronousQueue holds no tasks, so once all cpuSize * 2 threads are busy execute() is
		// rejected; the handler then blocks on put() until an idle thread takes the task, which
		// slows the polling thread instead of dropping records.
		this.worker = new ThreadPoolExecutor(
				cpuSize, cpuSize * 2, 120L, TimeUnit.SECONDS, new SynchronousQueue<>(),
				new NamedThreadFactory("dataRestoreWorker"),
				new RejectedExecutionHandler()
				{
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
					{
						//如果是拒绝执行的任务，将任务put回工作队列,阻塞直到有线程取走
						try
						{
							executor.getQueue().put(r);
						}
						catch (InterruptedException e)
						{
							// After an interrupt the task is only logged and never runs, though
							// recordHandle has already counted it.
							log.error("put back to queue error", e);
						}
					}
				});

		(new NamedThreadFactory("dataRestoreThread")).newThread(this).start();
	}

	/**
	 * wakeup() makes a blocked or next poll throw WakeupException, which run() catches; the loop
	 * then sees running false, closes the consumer and shuts the pool down.
	 */
	@PreDestroy
	private void shutdown()
	{
		this.running = false;

		if (this.consumer != null)
		{
			this.consumer.wakeup();
		}
	}

	/**
	 * Sets the status code on the model and persists it through the supply transport service.
	 */
	private void updateStatus(SupplementaryTransmission st, StatusType status)
	{
		st.setStatus(status.getStatus());

		this.supplyTransportService.updateModel(st);
	}

	/**
	 * An interrupt is swallowed: the sleep just ends early and the caller carries on.
	 */
	private void pause()
	{
		try
		{
			Thread.sleep(pauseTimeMs);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * The assignment stays empty until the group join finishes inside poll(), so this loops
	 * forever with a poll and a 10 s pause until partitions arrive; records returned by that poll
	 * are not used.
	 */
	private Set<TopicPartition> acquireAssignment()
	{
		while (true)
		{
			Set<TopicPartition> assignment = this.consumer.assignment();
			if (assignment != null && assignment.size() != 0)
			{
				return assignment;
			}
			else
			{
				log.info("not acquire the kafka assignment,will continue acquire");

				//尝试获取partition,如果不poll无法获取到
				this.consumer.poll(Duration.ofMillis(500));

				pause();
			}
		}
	}

	/**
	 * Loops until shutdown: fetch one unfinished task, seek every assigned dms.* partition to its start
	 * time, replay records until done, then resume any paused partitions.
	 */
	@Override
	public void run()
	{
		List<TopicPartition> notFoundPartitions = null;
		while (this.running)
		{
			// A new list each pass, holding the partitions without a start offset for this task.
			notFoundPartitions = Lists.newArrayList();

			try
			{
				// Returns null when no task is pending; the pause below then spaces out the next
				// lookup.
				SupplementaryTransmission st = this.supplyTransportService.getUnfinished();

				// The pause runs for every pass, also when a task was found, so each task starts
				// at least 10 s after it was fetched.
				pause();

				if (st == null)
				{
					continue;
				}
				else
				{
					Map<TopicPartition, Long> searchMap = Maps.newHashMap();

					//查找所有partition,然后寻找到时间点开始消费
					for (TopicPartition partition : acquireAssignment())
					{
						// Each partition gets the same start time; offsetsForTimes answers with
						// the earliest offset whose timestamp is at or after it, or null if there
						// is none.
						searchMap.put(partition, st.getStartTime());
					}

					//查找包含起始时间条件的offset
					Map<TopicPartition, OffsetAndTimestamp> map = consumer.offsetsForTimes(searchMap);

					//加速:若partition中找不到起始时间对应的offset,则将partition排除在外
					for (Map.Entry<TopicPartition, OffsetAndTimestamp> entry : map.entrySet())
					{
						OffsetAndTimestamp oat = entry.getValue();
						TopicPartition tp = entry.getKey();
						if (oat == null)
						{
							// No record in this partition is at or after the start time, so there
							// is nothing to replay from it.
							notFoundPartitions.add(tp);
						}
						else
						{
							// Positions the partition so the next poll starts at the first record
							// of the time window.
							consumer.seek(tp, oat.offset());
						}
					}

					log.info("not found partitions size:{}", notFoundPartitions.size());

					//不能拉去的partition暂时停止
					consumer.pause(notFoundPartitions);

					//记录补传数据点
					handle(st);
				}
			}
			catch (Exception exception)
			{
				log.error("修补数据出错", exception);
			}
			finally
			{
				try
				{
					// Resumes every paused partition, including those paused inside handle(), so
					// the next task starts with all partitions active.
					if (notFoundPartitions != null)
					{
						consumer.resume(consumer.paused());
					}
				}
				catch (Exception exception)
				{
					log.error("修补数据出错", exception);
				}
			}
		}

		// Reached only after shutdown() has set running to false.
		this.consumer.close();
		this.worker.shutdown();
	}

	/**
	 * 处理
	 *
	 * @param st
	 */
	private void handle(SupplementaryTransmission st)
	{
		// Counts device-data records sent to the pool; read for the progress and summary logs.
		AtomicLong count = new AtomicLong(0); //补传数据量
		Long current = System.currentTimeMillis();
		int emptyCount = 0;

		ConsumerRecords<String, String> records = null;
		Boolean hasFinish = true;
		while (true)
		{
			// Paused partitions return nothing here, so only partitions still in play produce
			// records.
			records = consumer.poll(Duration.ofMillis(500));

			if (this.log.isDebugEnabled())
			{
				log.debug("pull from kafka,pull count:{}", records.count());
			}

			if (records.count() == 0)
			{
				//当连续拉去数据量为0的次数超过emptyPullCount,则认为补传完毕.注意: Duration为拉去时的等待时间,当低于该值时,不一定会直接返回数据,所以有emptyCount可设置
				emptyCount++;

				// Example: empty polls 1 to 5 continue; the sixth in a row finishes the task, and
				// any non-empty poll resets the run to 0.
				if (emptyCount <= emptyPullCount)
				{
					continue;
				}

				updateStatus(st, StatusType.FINISH);

				this.log.info("消息补传完成，总共补传消息数量:{},总耗时:{}", count.get(), (System.currentTimeMillis() - current));

				break;
			}

			emptyCount = 0;

			// Each partition is checked on its own so that only partitions already past the end
			// time get paused.
			for (TopicPartition tp : records.partitions())
			{
				// A partition whose batch is entirely past the end time is paused until all are.
				if (recordHandle(new ConsumerRecords<>(Collections.singletonMap(tp, records.records(tp))), st, count, current))
				{
					consumer.pause(Collections.singleton(tp));
				}
			}

			// Partitions paused in run() for lacking a start offset count too, so the task ends
			// once the remaining ones have all passed the end time.
			hasFinish = consumer.paused().containsAll(consumer.assignment());

			/**
			 * 当拉取的消息都晚于补传结束时间,则认为完毕.
			 */
			if (hasFinish)
			{
				updateStatus(st, StatusType.FINISH);

				this.log.info("消息补传完成，总共补传消息数量:{},总耗时:{}", count.get(), (System.currentTimeMillis() - current));

				break;
			}
		}
	}

	/**
	 * 处理拉去的消息
	 *
	 * @param records
	 * @param st
	 * @param count
	 */
	private Boolean recordHandle(ConsumerRecords<String, String> records, SupplementaryTransmission st, AtomicLong count, Long current)
	{
		// Stays true only if every record in the batch is later than the end. Any other record
		// clears it.
		Boolean hasFinish = true;
		for (ConsumerRecord<String, String> record : records)
		{
			/**
			 * 拉去的消息比结束时间还晚,则认为补传已经完成
			 */
			if (record.timestamp() > st.getEndTime())
			{
				// Skipping leaves hasFinish unchanged, so a batch made only of late records
				// returns true.
				continue;
			}

			String value = record.value();

			CacheMsgWrap wrap;
			try
			{
				wrap = JSON.parseObject(value, CacheMsgWrap.class);
			}
			catch (JSONException e)
			{
				// An unparsable record is skipped like any other message that is no device data.
				wrap = null;
			}
			// Any record in the window, even one that is not device data, means the partition is
			// not yet past the end time.
			if (wrap == null || !MsgType.DeviceData.equals(wrap.getMsgType()))
			{
				hasFinish = false;
				continue;
			}

			DeviceDataMsg msg = (DeviceDataMsg) wrap.getMsg();

			/**
			 * 拉去的数据如果比起始时间早,则继续拉去
			 */
			if (record.timestamp() < st.getStartTime())
			{
				// Records earlier than the start can still appear because partitions without a
				// start offset resume in the finally block of run().
				hasFinish = false;
				continue;
			}

			hasFinish = false;
			// Counted before the task runs, so the count includes messages the task later skips
			// for an empty device id or parameters.
			count.incrementAndGet();

			// May block in the rejection handler until a pool thread is free.
			this.worker.execute(new Runnable()
			{
				@Override
				public void run()
				{
					String deviceCode = msg.getSourceDeviceId();
					if (Strings.isNullOrEmpty(deviceCode))
					{
						log.debug("设备id为空，重新存储失败");
						return;
					}

					Map<String, Object> map = msg.getParams();
					if (map == null || map.isEmpty())
					{
						log.debug("设备id:{},参数为空,重新存储失败", deviceCode);
						return;
					}

					String deviceType = msg.getSourceDeviceType();
					// The device key is type then code, e.g. type "T" and code "01" give "T01".
					String deviceId = deviceType + deviceCode;

					for (Map.Entry<String, Object> entry : map.entrySet())
					{
						if (Strings.isNullOrEmpty(entry.getKey()) || entry.getValue() == null)
						{
							continue;
						}

						String factorCode = entry.getKey();

						// Looked up by factor code and device type; unknown codes are logged and
						// skipped.
						DeviceFactor deviceFactor = deviceFactorService.getCachedDeviceFactor(factorCode, deviceType);
						if (deviceFactor == null)
						{
							log.info("因子CODE=[{}]不存在。", factorCode);
							continue;
						}

						// Uses the message's own timestamp as acquisition time, not the Kafka
						// record timestamp.
						DeviceFactorsData data = getFactorData(deviceId, deviceType, msg.getTimestamp(), factorCode, String.valueOf(entry.getValue()));

						DataRestoreWorker.this.sdsApiService.addData(data);
					}
				}
			});

			long currentCount = count.get();
			// Only this thread increments count, and by one at a time, so each multiple of 1000 is
			// logged once.
			if (currentCount > 0 && ((currentCount % 1000) == 0))
			{
				log.info("当前补传数据量:{},耗时:{}", currentCount, (System.currentTimeMillis() - current));
			}
		}

		return hasFinish;
	}

	/**
	 * Wraps a single factor value; the combined device key serves as both the device code and the
	 * device id.
	 */
	private DeviceFactorsData getFactorData(String deviceId, String deviceType, long time, String code, String value)
	{
		DeviceFactorsData factorsData = new DeviceFactorsData();
		factorsData.setDeviceCode(deviceId);

		DeviceFactorData factorData = new DeviceFactorData();
		factorData.setDeviceType(deviceType);
		factorData.setDeviceId(deviceId);
		factorData.setAcquisitionDatetime(time);
		factorData.setDeviceFactorCode(code);
		factorData.setDeviceFactorValue(value);

		factorsData.getDeviceFactorDataList().add(factorData);

		return factorsData;
	}


}
