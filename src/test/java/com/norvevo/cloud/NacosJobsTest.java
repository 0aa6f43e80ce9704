/*
 * Runs the Nacos side against NacosServerStub, which requires a username and password. The static
 * setup writes the Spring Cloud Nacos settings into PropertiesConfig, and that is where
 * RegistryFactory, NaocsService and RegisterCenterClient read them. A ConfigService publisher
 * pushes config content that the loading tests then read back or wait for. The PropertiesConfig
 * values, ConfigUtil's config.properties, the NaocsService singleton and the server-down cache are
 * shared across tests; stop() and the finally blocks reset the first three.
 */
package com.norvevo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.stubs.NacosServerStub;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.OsUtils;
import com.norvevo.tools.PropertiesConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

public class NacosJobsTest {

	private static NacosServerStub nacos;

	private static ConfigService publisher;

	@BeforeClass
	public static void start() throws Exception {
		// The stub requires the credentials given here, so the discovery username and password
		// below must match them.
		nacos = new NacosServerStub("nacos", "secret");
		Properties settings = new Properties();
		settings.setProperty("spring.application.name", "demo-app");
		// The application name and port set here are what the self instance registers with, which
		// is why the test expects the local IP with port 18080.
		settings.setProperty("server.port", "18080");
		settings.setProperty("spring.cloud.nacos.config.server-addr", nacos.serverAddr());
		settings.setProperty("spring.cloud.nacos.discovery.username", "nacos");
		settings.setProperty("spring.cloud.nacos.discovery.password", "secret");
		// This key selects Nacos as the registry; stop() blanks it again.
		settings.setProperty("nacos.server.enable", "nacos");
		PropertiesConfig.setPropertiesConfig(settings);
		publisher = NacosFactory.createConfigService(nacos.serverAddr());
	}

	@AfterClass
	public static void stop() throws Exception {
		// The anonymous Properties subclass uses an instance initializer to hold a single key.
		PropertiesConfig.setPropertiesConfig(new Properties() {{ setProperty("nacos.server.enable", ""); }});
		// This clears the values that setNacosLocalConfig copied into ConfigUtil.
		ConfigUtil.getInstance().setLocalConfig("config.properties", new HashMap<String, String>());
		publisher.shutDown();
		nacos.stop();
	}

	/**
	 * This waits about ten seconds at most (100 polls of 100 ms), and the final check fails the
	 * test on timeout.
	 */
	private static void eventually(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 100 && !check.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(check.call());
	}

	private static Instance instance(String ip, int port, boolean enabled, String contextPath) {
		Instance instance = new Instance();
		instance.setIp(ip);
		instance.setPort(port);
		instance.setEnabled(enabled);
		// context_path metadata is appended to the instance address when URLs are built, as the
		// order service test shows.
		instance.addMetadata("context_path", contextPath);
		return instance;
	}

	@Test
	public void instanceGoesOnlineOfflineAndBack() throws Exception {
		RegistrySuper registry = new RegistryFactory().getRegistrySuper("nacos");
		MyNacosNamingService naming = NaocsService.getInstance().getMyNamingService();
		assertEquals("上线成功", registry.online());
		Instance self = naming.getAllInstances("demo-app", null, false).get(0);
		assertEquals(OsUtils.getLocalIp() + ":18080", self.toInetAddr());
		// The self registration is expected to carry the SPRING_CLOUD register source in its
		// metadata.
		assertEquals("SPRING_CLOUD", self.getMetadata().get("preserved.register.source"));
		// Re-registering with context_path "api" lets the later online() check that metadata
		// survives an offline/online cycle.
		naming.registerInstance("demo-app", null, instance(self.getIp(), 18080, true, "api"));

		// Going offline keeps the instance listed but sets its weight to 0 and disables it, which
		// is why get(0) still finds it.
		assertEquals("下线成功", registry.offLine());
		self = naming.getAllInstances("demo-app", null, false).get(0);
		assertEquals(0.0, self.getWeight(), 0);
		assertEquals(false, self.isEnabled());

		assertEquals("上线成功", registry.online());
		self = naming.getAllInstances("demo-app", null, false).get(0);
		assertEquals(1.0, self.getWeight(), 0);
		assertEquals(true, self.isEnabled());
		assertEquals("api", self.getMetadata().get("context_path"));
		assertEquals("服务处于发布状态不需上线操作", registry.online());
		// After all the online calls only one instance exists, so online updates the same
		// registration rather than adding a new one.
		assertEquals(1, naming.getAllInstances("demo-app", null, false).size());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		MyNacosNamingService naming = NaocsService.getInstance().getMyNamingService();
		PropertiesConfig.setPropertiesConfig(new Properties() {{ setProperty("spring.cloud.nacos.discovery.password", "wrong"); }});
		// Clearing the cached naming service makes the next call build a new one, and that one
		// uses the wrong password.
		ReflectionTestUtils.setField(NaocsService.getInstance(), "myNamingService", null);
		try {
			assertEquals("上线失败", NaocsService.getInstance().online());
			assertEquals("服务下线失败", NaocsService.getInstance().offLine());
		} finally {
			// Putting back the previous naming service and password keeps the other tests working.
			ReflectionTestUtils.setField(NaocsService.getInstance(), "myNamingService", naming);
			PropertiesConfig.setPropertiesConfig(new Properties() {{ setProperty("spring.cloud.nacos.discovery.password", "secret"); }});
		}
	}

	@Test
	public void configLoadsFromEnvironmentKeepingTheAuthorizationCodeApart() throws Exception {
		// With the dev profile active, common-dev.properties is read. The
		// spring.authorization.code key in it is expected to be kept out of the application
		// config.
		publisher.publishConfig("common-dev.properties", "DEFAULT_GROUP", "env.key=1\nspring.authorization.code=xyz");
		publisher.publishConfig("shop.properties", "DEFAULT_GROUP", "env.shop=2");
		MockEnvironment env = new MockEnvironment().withProperty("spring.cloud.nacos.config.server-addr", nacos.serverAddr())
				.withProperty("spring.profiles.active", "dev");
		RegistryFactory factory = new RegistryFactory();
		assertTrue(factory.setNacosConfig(env, null).contains("env.key=1"));
		assertEquals("1", PropertiesConfig.getApplicatinConfig("env.key"));
		assertNull(PropertiesConfig.getApplicatinConfig("spring.authorization.code"));
		// Passing "shop" loads shop.properties and returns its raw content.
		assertEquals("env.shop=2", factory.setNacosConfig(env, "shop"));
		assertEquals("2", PropertiesConfig.getApplicatinConfig("env.shop"));
		// An environment without a server address gives an empty string.
		assertEquals("", new RegistryFactory().setNacosConfig(new MockEnvironment(), null));
	}

	@Test
	public void listenedConfigIsReplacedByALaterPublish() throws Exception {
		publisher.publishConfig("listened.properties", "DEFAULT_GROUP", "listen.key=old");
		// The true flag attaches a listener. The loaded key is then read back through
		// getLocalBykey under "none.properties".
		assertEquals("listen.key=old", new RegistryFactory().setNacosConfig("listened", true));
		assertEquals("old", PropertiesConfig.getLocalBykey("none.properties", "listen.key"));
		publisher.publishConfig("listened.properties", "DEFAULT_GROUP", "listen.key=new");
		// The listener applies the republished value some time after the publish, so the check is
		// polled.
		eventually(() -> "new".equals(PropertiesConfig.getLocalBykey("none.properties", "listen.key")));
	}

	@Test
	public void localConfigReachesConfigUtilAndFollowsPublishes() throws Exception {
		publisher.publishConfig("app-config.properties", "DEFAULT_GROUP", "rmOrup=1");
		// setNacosLocalConfig copies the loaded keys into ConfigUtil, and the polled check below
		// shows it keeps following later publishes.
		assertEquals("rmOrup=1", new RegistryFactory().setNacosLocalConfig("app-config"));
		assertEquals("1", ConfigUtil.getInstance().findValueByKey("rmOrup"));
		publisher.publishConfig("app-config.properties", "DEFAULT_GROUP", "rmOrup=0");
		eventually(() -> "0".equals(ConfigUtil.getInstance().findValueByKey("rmOrup")));
	}

	@Test
	public void requestUrlPicksARegisteredInstanceOrTheDefault() throws Exception {
		NaocsService.getInstance().getMyNamingService().registerInstance("pay", null, instance("10.0.0.5", 8081, true, ""));
		RegisterCenterClient client = new RegisterCenterClient();
		// The lookup uses "PAY" but the service was registered as "pay", and it is still expected
		// to resolve to that instance plus the given context path.
		assertEquals("http://10.0.0.5:8081/api/", client.getRequestUrl("PAY", "http://default:80", "api"));
		assertEquals("http://default:80/api/", client.getRequestUrl("nothing", "http://default:80", "api"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serviceListCountsUpAndDownWithCachedOfflineUrls() throws Exception {
		MyNacosNamingService naming = NaocsService.getInstance().getMyNamingService();
		naming.registerInstance("order", null, instance("10.0.0.1", 80, true, "order"));
		naming.registerInstance("order", null, instance("10.0.0.2", 80, true, ""));
		naming.registerInstance("order", null, instance("10.0.0.3", 80, false, ""));
		naming.registerInstance("back", null, instance("10.0.0.4", 80, true, ""));
		Map<String, List<String>> down = new HashMap<String, List<String>>();
		// The cached offline URL is in the form the client builds, ip:port followed directly by
		// the context path and a slash.
		down.put("order", new ArrayList<String>(Arrays.asList("http://10.0.0.1:80order/")));
		// back has an empty cached list; gone is cached but never registered.
		down.put("back", new ArrayList<String>());
		down.put("gone", new ArrayList<String>(Arrays.asList("http://10.0.0.9:80")));
		LoadCacheFactory.getInstance().getCacheManager("server_down_cache").createCacheObject("server_down_cache", down, 300);

		Map<String, Object> all = new RegisterCenterClient().getAllServers();
		Map<String, Map<String, Object>> rows = new HashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : (List<Map<String, Object>>) all.get("rows")) {
			rows.put((String) row.get("serverName"), row);
		}
		assertEquals(all.get("total"), rows.size());
		Map<String, Object> order = rows.get("order");
		assertEquals(3, order.get("serverNum"));
		assertEquals(1, order.get("statusUp"));
		assertEquals(2, order.get("statusDown"));
		assertEquals("http://10.0.0.2:80/info", ((List<Map<String, Object>>) order.get("up")).get(0).get("statusPageUrl"));
		assertEquals(1, rows.get("back").get("statusUp"));
		// A cached-only service is expected to report statusUp as the string "0" and statusDown as
		// 1.
		assertEquals("0", rows.get("gone").get("statusUp"));
		assertEquals(1, rows.get("gone").get("statusDown"));

		Map<String, List<String>> cached = (Map<String, List<String>>) LoadCacheFactory.getInstance()
				.getCacheManager("server_down_cache").getCacheObjectByKey("server_down_cache");
		// After the listing, the cache is expected to keep only gone and order; back, whose list
		// was empty, is dropped.
		assertEquals(new TreeSet<String>(Arrays.asList("gone", "order")), new TreeSet<String>(cached.keySet()));
	}
}
