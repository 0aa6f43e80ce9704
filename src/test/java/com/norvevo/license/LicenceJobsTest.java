/*
 * Checks two licence paths. LicenseValidate must throw, and stay unset, when neither the key files
 * nor the jar resources exist. The runnable MethodPool hands out for a "request" argument must
 * post to the monitor named by license_monitor_url and write the answer to license.dll, which the
 * test reads back through TeaUtil as JSON. The monitor is LicenseMonitorStub, which always
 * refuses. The mark file and the local config are shared with other tests, so both are reset in
 * finally.
 */
package com.norvevo.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.norvevo.license.validator.LicenseValidate;
import com.norvevo.license.validator.TeaUtil;
import com.norvevo.method.MethodPool;
import com.norvevo.method.SystemRunnable;
import com.norvevo.stubs.LicenseMonitorStub;
import com.norvevo.tools.ConfigUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Test;

public class LicenceJobsTest {

	@Test
	public void validationRefusesWithoutLicenceFiles() {
		LicenseValidate validate = LicenseValidate.getInstance();
		try {
			validate.validate("/no/such/keyPair_public.cer", "/no/such/keyPair.cer");
			// AssertionError is an Error, not an Exception, so the catch below lets it through and
			// the test fails if validate returns normally.
			throw new AssertionError("validated without files");
		} catch (Exception expected) {
		}
		try {
			validate.validate("jar", "/config/keyPair_public.cer", "/config/keyPair.cer");
			throw new AssertionError("validated without resources");
		} catch (Exception expected) {
		}
		assertFalse(validate.isInitMark());
		assertFalse(validate.isEffective());
		assertFalse(validate.islasttime());
		assertEquals(-1L, validate.isTimeByDay(30));
	}

	@Test
	public void allowMarkRefreshAsksTheMonitorAndAppliesItsRefusal() throws Exception {
		File mark = new File(ConfigUtil.getClassLoaderPath() + "license.dll");
		// Deleting first means the later read sees only what this refresh wrote.
		mark.delete();
		LicenseMonitorStub monitor = new LicenseMonitorStub();
		Map<String, String> config = new HashMap<String, String>();
		config.put("license_monitor_url", monitor.url());
		ConfigUtil.getInstance().setLocalConfig("config.properties", config);
		try {
			Object[] args = { "request" };
			SystemRunnable refresh = MethodPool.getMp().getRunnable(null, args, null);
			assertNotNull(refresh);
			refresh.run();

			JSONObject json = JSONObject.fromObject(TeaUtil.decryptByTea(new String(Files.readAllBytes(mark.toPath()), StandardCharsets.UTF_8)));
			assertEquals("F", json.getString("allow_mark"));
			assertEquals("0", json.getString("timeLeng"));
			assertNotNull(json.get("open_time"));

			// Once the refusal is stored, the same call gives no runnable and sets the caller's
			// args[0] to null in place.
			assertNull(MethodPool.getMp().getRunnable(null, args, null));
			assertNull(args[0]);
		} finally {
			monitor.stop();
			mark.delete();
			ConfigUtil.getInstance().setLocalConfig("config.properties", new HashMap<String, String>());
		}
	}
}
