/*
 * Builds a small workday calendar file in a temporary folder, points workday_config_path at it and
 * checks the WorkdayUtils singleton and RulesWorkdayUtil against it. setDay's test writes a second
 * calendar and re-reads it with a fresh WorkdayService. That shows how rmOrup decides whether
 * marked days are stored or removed. The local config is reset after the class, since ConfigUtil
 * is shared.
 */
package com.norvevo.workday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.DateUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkdayJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Jan 1 and 2 are days off; Jan 3 and 4 are workdays.
	 */
	private static final String DAYS = "[{\"dateStr\":\"20190101\",\"isWorkday\":\"F\"},{\"dateStr\":\"20190102\",\"isWorkday\":\"F\"},"
			+ "{\"dateStr\":\"20190103\",\"isWorkday\":\"T\"},{\"dateStr\":\"20190104\",\"isWorkday\":\"T\"}]";

	private static File write(String folder) throws Exception {
		File dir = tmp.newFolder(folder);
		Files.write(new File(dir, "workday_config.json").toPath(), DAYS.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	private static void config(String path, String rmOrup) {
		Map<String, String> config = new HashMap<String, String>();
		config.put("workday_config_path", path);
		config.put("rmOrup", rmOrup);
		ConfigUtil.getInstance().setLocalConfig("config.properties", config);
	}

	@BeforeClass
	public static void calendar() throws Exception {
		// The singleton is created once here on the default folder, and later config changes do
		// not rebuild it.
		config(write("default").getPath(), "0");
		WorkdayUtils.getInstance();
	}

	@AfterClass
	public static void reset() {
		ConfigUtil.getInstance().setLocalConfig("config.properties", new HashMap<String, String>());
	}

	@Test
	public void calendarAnswersWorkdaysAndCountsForward() throws Exception {
		WorkdayUtils utils = WorkdayUtils.getInstance();
		assertFalse(utils.isWorkday("20190101"));
		assertTrue(utils.isWorkday("20190103"));
		// A date missing from the file counts as a workday.
		assertTrue(utils.isWorkday("20190120"));
		// From Jan 1 with n=2: Jan 2 is off, Jan 3 is the first workday and Jan 4 the second.
		// Dashed input still gives the compact form.
		assertEquals("20190104", utils.afterWorkday("2019-01-01", 2));
		assertEquals("20190104", DateUtils.format(utils.afterWorkday(DateUtils.parse("20190101", "yyyyMMdd"), 2), "yyyyMMdd"));
		// The third workday would lie past the last listed day, and the answer is an empty string,
		// though unlisted dates count as workdays for isWorkday.
		assertEquals("", utils.afterWorkday("2019-01-01", 3));
		// With n=0 the start day comes back even though it is not a workday.
		assertEquals("20190101", utils.afterWorkday("2019-01-01", 0));
	}

	@Test
	public void setDayRewritesTheFileSortedByStoreRule() throws Exception {
		File dir = write("store");
		config(dir.getPath(), "0");
		WorkdayUtils utils = WorkdayUtils.getInstance();
		utils.setWorkday("store", new WorkdayService(dir.getPath()));
		// With rmOrup 0 a new day is added and sorted to the front, and an existing one is
		// overwritten. So 4 days become 5, of which 4 fall in 2019.
		utils.setDay("store", "20181231", false);
		utils.setDay("store", "20190103", false);
		WorkdayService reread = new WorkdayService(dir.getPath());
		assertEquals("20181231", reread.getDayList().get(0).getDateStr());
		assertEquals(5, reread.getDayList().size());
		assertEquals("F", reread.getDay("20190103").getIsWorkday());
		assertEquals(4, reread.getDayListOfYear("2019").size());

		// The changed rmOrup is seen by the same utils object without rebuilding it.
		config(dir.getPath(), "1");
		// With rmOrup 1, marking a day as a workday removes it from the file, and marking a day
		// off adds it once, even when repeated. 5 - 1 + 1 leaves 5.
		utils.setDay("store", "20190104", true);
		utils.setDay("store", "20190201", false);
		utils.setDay("store", "20190201", false);
		reread = new WorkdayService(dir.getPath());
		assertNull(reread.getDay("20190104"));
		assertEquals("F", reread.getDay("20190201").getIsWorkday());
		assertEquals(5, reread.getDayList().size());
		// The removed day reads as a workday, because unlisted dates default to workdays.
		assertTrue(utils.isWorkday("store", "20190104"));
		assertFalse(utils.isWorkday("store", "20190201"));
	}

	@Test
	public void rulesAnswerByMethodType() {
		// "current" gives true or false, "after" gives the date n workdays on, and "both" joins
		// the two with a comma. Both date forms are accepted, and a blank type or an unparseable
		// date gives "false".
		assertEquals("false", RulesWorkdayUtil.rulesWorkdays("current", "2019-01-02", ""));
		assertEquals("true", RulesWorkdayUtil.rulesWorkdays("current", "20190103", ""));
		assertEquals("20190104", RulesWorkdayUtil.rulesWorkdays("after", "2019-01-01", "2"));
		assertEquals("false,20190103", RulesWorkdayUtil.rulesWorkdays("both", "2019-01-02", "1"));
		assertEquals("false", RulesWorkdayUtil.rulesWorkdays(" ", "2019-01-02", "1"));
		assertEquals("false", RulesWorkdayUtil.rulesWorkdays("after", "not a date", "1"));
	}
}
