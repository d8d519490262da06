// Stand-in for the past-data system's Dubbo service IPastDataApiService: logs each call.
package standin;

import com.alibaba.fastjson.JSON;
import com.valdanix.past.data.api.dto.BusinessData;
import com.valdanix.past.data.api.service.IPastDataApiService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each data time SDS hands to the past-data system.
 */
public class PastDataApiStandIn implements IPastDataApiService {

    private static final Logger logger = LoggerFactory.getLogger(PastDataApiStandIn.class);

    @Override
    public void process(BusinessData data) {
        logger.info("IPastDataApiService.process {}", JSON.toJSONString(data));
    }
}
