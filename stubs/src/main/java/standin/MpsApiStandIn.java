// Stand-in for the MPS system's Dubbo service IMpsApiService: logs each call.
package standin;

import com.alibaba.fastjson.JSON;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.api.service.IMpsApiService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each message SDS puts on the MPS queue.
 */
public class MpsApiStandIn implements IMpsApiService {

    private static final Logger logger = LoggerFactory.getLogger(MpsApiStandIn.class);

    @Override
    public void putToQueue(MyMsg msg) {
        logger.info("IMpsApiService.putToQueue {}", JSON.toJSONString(msg));
    }
}
