/*
 * Starts a real Eureka server on a free port, then points the legacy Netflix DiscoveryManager at
 * it through Archaius properties so that this JVM registers as demo-eureka. The tests then run
 * RegisterCenterClient and the eureka RegistrySuper against it. The server and its
 * PeerAwareInstanceRegistry live in static fields for the whole class. That registry shows
 * server-side state directly, while the client view comes from DiscoveryManager and
 * ApplicationInfoManager.
 */
package com.norvevo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.config.ConfigurationManager;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.eurekaserver.EurekaTestServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Methods run in name order because c_ takes the instance offline and back, and a_ and b_ need it
 * registered and UP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EurekaJobsTest {

	private static ConfigurableApplicationContext server;

	private static PeerAwareInstanceRegistry registry;

	/** 宿主应用的部分：指向本机的 Eureka 服务，间隔调短 */
	@BeforeClass
	public static void start() throws Exception {
		server = EurekaTestServer.start();
		registry = server.getBean(PeerAwareInstanceRegistry.class);
		// local.server.port holds the port the test server actually bound, which was picked free
		// at start-up.
		String port = server.getEnvironment().getProperty("local.server.port");
		// Flat key/value pairs for Archaius. The one-second refresh, replicate and renewal
		// intervals let registration and status changes reach the server within the polling
		// window.
		String[] settings = { "eureka.serviceUrl.default", "http://127.0.0.1:" + port + "/eureka/", "eureka.name", "demo-eureka",
				"eureka.port", "18082", "eureka.vipAddress", "demo-eureka", "eureka.traffic.enabled", "true",
				"eureka.client.refresh.interval", "1", "eureka.appinfo.initial.replicate.time", "0",
				"eureka.appinfo.replicate.interval", "1", "eureka.lease.renewalInterval", "1" };
		// The loop steps by two, so each key at i is set to the value at i+1.
		for (int i = 0; i < settings.length; i += 2) {
			ConfigurationManager.getConfigInstance().setProperty(settings[i], settings[i + 1]);
		}
		MyDataCenterInstanceConfig instanceConfig = new MyDataCenterInstanceConfig();
		// the server's own Spring Cloud client took the legacy ApplicationInfoManager singleton: hand it back to this host
		new ApplicationInfoManager(instanceConfig, (InstanceInfo) null);
		// initComponent creates the client and registers this instance with the server named in
		// eureka.serviceUrl.default.
		DiscoveryManager.getInstance().initComponent(instanceConfig, new DefaultEurekaClientConfig());
		// The wait asks for "DEMO-EUREKA" in upper case, the form the expectations here look
		// applications up by.
		eventually(() -> DiscoveryManager.getInstance().getEurekaClient().getApplication("DEMO-EUREKA") != null);
	}

	@AfterClass
	public static void stop() {
		DiscoveryManager.getInstance().shutdownComponent();
		server.close();
	}

	/**
	 * The check is polled up to 300 times at 100 ms, about 30 seconds in all, then called once
	 * more inside assertTrue, so a timeout fails the test.
	 */
	private static void eventually(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 300 && !check.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(check.call());
	}

	private static InstanceInfo self() {
		return ApplicationInfoManager.getInstance().getInfo();
	}

	@Test
	public void a_requestUrlIsTheInstanceHomePageByIp() {
		RegisterCenterClient client = new RegisterCenterClient();
		// A registered app resolves to http, this instance's IP, port 18082 from eureka.port, then
		// the context path and a slash. An unknown app falls back to the default base plus the
		// context path.
		assertEquals("http://" + self().getIPAddr() + ":18082/shop/", client.getRequestUrl("demo-eureka", "http://default:80", "shop"));
		assertEquals("http://default:80/shop/", client.getRequestUrl("unknown", "http://default:80", "shop"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void b_serviceListShowsCachedOfflineUrlsAsDown() {
		// The home page URL is rewritten with the IP in place of the host name, so that it matches
		// the form compared against the offline cache.
		String home = self().getHomePageUrl().replace(self().getHostName(), self().getIPAddr());
		Map<String, List<String>> down = new HashMap<String, List<String>>();
		down.put("DEMO-EUREKA", Arrays.asList(home));
		down.put("GONE", Arrays.asList("http://10.0.0.9:80/"));
		// The down cache lists this instance's URL under DEMO-EUREKA and an unregistered GONE, and
		// stays for 300 seconds.
		LoadCacheFactory.getInstance().getCacheManager("server_down_cache").createCacheObject("server_down_cache", down, 300);
		try {
			Map<String, Object> all = new RegisterCenterClient().getAllServers();
			Map<String, Map<String, Object>> rows = new HashMap<String, Map<String, Object>>();
			for (Map<String, Object> row : (List<Map<String, Object>>) all.get("rows")) {
				rows.put((String) row.get("serverName"), row);
			}
			// Two rows are expected: the registered app, and GONE, which exists only in the cache.
			assertEquals(2, all.get("total"));
			assertEquals(1, rows.get("DEMO-EUREKA").get("serverNum"));
			assertEquals(0, rows.get("DEMO-EUREKA").get("statusUp"));
			assertEquals(1, rows.get("DEMO-EUREKA").get("statusDown"));
			// For a cached-only service, statusUp is expected as the string "0", not the Integer
			// the other rows carry.
			assertEquals("0", rows.get("GONE").get("statusUp"));
		} finally {
			// Removing the cache in finally lets the following call count the instance as UP.
			LoadCacheFactory.getInstance().getCacheManager("server_down_cache").removeCacheObject("server_down_cache");
		}
		Map<String, Object> row = ((List<Map<String, Object>>) new RegisterCenterClient().getAllServers().get("rows")).get(0);
		assertEquals(1, row.get("statusUp"));
		// The up entry's statusPageUrl is expected to be the home page URL followed by "info".
		assertEquals(self().getHomePageUrl() + "info", ((List<Map<String, Object>>) row.get("up")).get(0).get("statusPageUrl"));
	}

	@Test
	public void c_instanceGoesOfflineAndBackOnline() throws Exception {
		// The factory key "eureka" selects the RegistrySuper that works on this JVM's Eureka
		// registration.
		RegistrySuper eureka = new RegistryFactory().getRegistrySuper("eureka");
		assertEquals("下线成功", eureka.offLine());
		// Going offline is only confirmed once the server registry has no DEMO-EUREKA instance
		// left.
		eventually(() -> registry.getApplication("DEMO-EUREKA") == null || registry.getApplication("DEMO-EUREKA").getInstances().isEmpty());
		assertEquals("上线成功", eureka.online());
		eventually(() -> registry.getApplication("DEMO-EUREKA") != null && registry.getApplication("DEMO-EUREKA").getInstances().size() == 1);
		assertEquals(InstanceInfo.InstanceStatus.UP, registry.getApplication("DEMO-EUREKA").getInstances().get(0).getStatus());
		// A second online() while the instance is UP is expected to return the already-published
		// message instead of the success one.
		assertEquals("服务处于发布状态不需上线操作", eureka.online());
	}
}
