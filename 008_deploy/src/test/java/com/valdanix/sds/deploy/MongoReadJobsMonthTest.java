package com.valdanix.sds.deploy;

import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

/**
 * The read and maintenance jobs of MongoReadJobsTestBase on monthly collections (sds.split.month).
 */
@TestPropertySource(properties = {"sds.split.month=true", "dubbo.protocol.port=20894",
        "sds.kafka.consumer.groupId=hm-month"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class MongoReadJobsMonthTest extends MongoReadJobsTestBase {
}
