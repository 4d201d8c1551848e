/*
 * STAND-IN for the real Qstore backend, which this project does not have: a small Spring Boot
 * server answering the REST and STOMP calls that the program's services make (auth, products,
 * stock, sales, orders, deliveries, messages, shop settings) from an in-memory store seeded from
 * stub-seed.json. It prints the one-time password codes that the real backend sends by SMS.
 * Started on its own by `mvn -q test-compile exec:java` (port 18080, or the first argument), and
 * in-process by the tests.
 */
package sn.quincaillerie.stub;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class StubServer {

    private static ConfigurableApplicationContext context;

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    /** Starts the server on 127.0.0.1:port once per JVM; later calls only put the seed back. */
    public static synchronized void start(int port) {
        if (context == null) {
            SpringApplication application = new SpringApplication(StubServer.class);
            application.setDefaultProperties(Map.of("server.port", String.valueOf(port),
                    "server.address", "127.0.0.1", "spring.main.banner-mode", "off"));
            context = application.run();
        } else {
            reset();
        }
    }

    /** Puts the seed data back and forgets every token. */
    public static void reset() {
        context.getBean(StubApi.class).reset();
    }

    public static StubApi api() {
        return context.getBean(StubApi.class);
    }
}
