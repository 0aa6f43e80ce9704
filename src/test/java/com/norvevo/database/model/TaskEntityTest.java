/*
 * Checks TaskEntity's map constructor. It copies values by key and converts numeric keys from
 * Integer or numeric String, so "20" becomes 20. Absent numeric keys default to zero and absent
 * text keys become the string "null". Non-numeric text under a numeric key throws
 * NumberFormatException.
 */
package com.norvevo.database.model;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TaskEntityTest {

	@Test
	public void fieldsComeFromTheRowAndAbsentKeysGiveZeroOrNullText() {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("taskKey", "k1");
		row.put("hour", 3);
		row.put("startTime", "20");
		row.put("serverIp", "10.0.0.1");
		TaskEntity task = new TaskEntity(row);
		assertEquals("k1", task.getTaskKey());
		assertEquals(Long.valueOf(3), task.getHour());
		assertEquals(Integer.valueOf(20), task.getStartTime());
		assertEquals("10.0.0.1", task.getServerIp());
		assertEquals(Long.valueOf(0), task.getMinute());
		assertEquals(Integer.valueOf(0), task.getTaskStatus());
		assertEquals("null", task.getClassName());
		assertEquals("null", task.getSysName());
	}

	@Test(expected = NumberFormatException.class)
	public void aNumericKeyThatIsNoNumberThrows() {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("second", "soon");
		new TaskEntity(row);
	}
}
