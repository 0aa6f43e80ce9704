package com.norvevo.eurekaserver;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The real Spring Cloud Eureka server, started by the tests on 127.0.0.1 and a free port, as its
 * own only peer (so it replicates nowhere); no component scan, so none of the tests' classes is
 * picked up.
 */
@EnableAutoConfiguration
@EnableEurekaServer
public class EurekaTestServer {

	public static ConfigurableApplicationContext start() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		return new SpringApplicationBuilder(EurekaTestServer.class).properties(
				"server.address=127.0.0.1",
				"server.port=" + port,
				"eureka.instance.hostname=127.0.0.1",
				"eureka.client.service-url.defaultZone=http://127.0.0.1:" + port + "/eureka/",
				"eureka.client.register-with-eureka=false",
				"eureka.client.fetch-registry=false",
				"eureka.server.enable-self-preservation=false",
				"eureka.server.use-read-only-response-cache=false",
				"eureka.server.registry-sync-retries=0",
				"spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.gson.GsonAutoConfiguration").run();
	}
}
