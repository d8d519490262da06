// Starts the stand-in servers SDS talks to on this machine (Kafka, MongoDB, the MPS and past-data Dubbo services,
// Baidu TSDB, TDengine's RESTful endpoint).
package standin;

import ch.qos.logback.classic.Level;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.valdanix.mps.api.service.IMpsApiService;
import com.valdanix.past.data.api.service.IPastDataApiService;
import de.bwaldvogel.mongo.MongoServer;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Starts every stand-in, prints "stand-ins ready" and runs until killed. Start with
 * {@code mvn -q -pl stubs compile exec:java} from the repository root (README).
 */
public class StandInLauncher {

    private static boolean started;

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("stand-ins ready");
        Thread.currentThread().join();
    }

    /** Starts every stand-in once in this JVM (the tests call it too). */
    public static synchronized void startAll() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Only warnings from the servers themselves; the stand-ins' own lines stay at info.
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("standin")).setLevel(Level.INFO);

        // Kafka on 127.0.0.1:9092 (one broker with its own zookeeper), topics created on first use.
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, 1)
                .kafkaPorts(9092)
                .brokerProperty("listeners", "PLAINTEXT://127.0.0.1:9092")
                .brokerProperty("auto.create.topics.enable", "true");
        kafka.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(kafka::destroy));

        // MongoDB on 127.0.0.1:27017, in memory, with mapReduce.
        new MongoServer(new MapReduceMemoryBackend()).bind("127.0.0.1", 27017);

        // The MPS and past-data services as Dubbo providers on port 20881, no registry.
        ApplicationConfig application = new ApplicationConfig("standin");
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", 20881);
        export(application, protocol, IMpsApiService.class, new MpsApiStandIn());
        export(application, protocol, IPastDataApiService.class, new PastDataApiStandIn());

        TsdbStandIn.start(8086);
        TdengineStandIn.start(6041);
    }

    private static <T> void export(ApplicationConfig application, ProtocolConfig protocol, Class<T> type, T impl) {
        ServiceConfig<T> service = new ServiceConfig<>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(type);
        service.setRef(impl);
        service.export();
    }
}
