/*
 * Exercises the Excel import and export paths, plus Word export, against workbooks built in memory
 * or in a TemporaryFolder. Imports by named model (person, stamp, personMap) go through
 * LoadManager with a value map. Free-form imports go through ImportExcelComply, template exports
 * through LoadManager and ExcelExpUtil, and template generation through ExcelExpTemplateUtil. The
 * rows helper writes typed cells so that date and number formatting can be checked on import. Some
 * tests change the default TimeZone, the PropertiesConfig local properties or a template under the
 * class-loader path; the first two are restored in finally.
 */
package com.norvevo.excp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvevo.excp.core.impl.LoadManager;
import com.norvevo.excp.core.impl.exp.utils.ExcelExpTemplateUtil;
import com.norvevo.excp.core.model.ExportVo;
import com.norvevo.excp.core.model.ImportVo;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.PropertiesConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The flag and message properties receive each row's validation outcome from the person import
	 * model.
	 */
	public static class Person {
		private String name, age, birthday, sex, org, flag, message;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getAge() { return age; }
		public void setAge(String age) { this.age = age; }
		public String getBirthday() { return birthday; }
		public void setBirthday(String birthday) { this.birthday = birthday; }
		public String getSex() { return sex; }
		public void setSex(String sex) { this.sex = sex; }
		public String getOrg() { return org; }
		public void setOrg(String org) { this.org = org; }
		public String getFlag() { return flag; }
		public void setFlag(String flag) { this.flag = flag; }
		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }
	}

	/** 在每行写入单元格，null 行不建，Calendar 写成日期格式的单元格，Double 写成 0.00 格式的数值 */
	private static void rows(Workbook wb, Sheet sheet, Object[]... rows) {
		CellStyle date = wb.createCellStyle();
		date.setDataFormat((short) 14);
		CellStyle money = wb.createCellStyle();
		money.setDataFormat(wb.createDataFormat().getFormat("0.00"));
		for (int i = 0; i < rows.length; i++) {
			// A null entry leaves that row index uncreated, which gives a gap that the free-form
			// import must skip.
			if (rows[i] == null)
				continue;
			Row row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++) {
				Object v = rows[i][j];
				if (v instanceof Calendar) {
					row.createCell(j).setCellValue((Calendar) v);
					row.getCell(j).setCellStyle(date);
				} else if (v instanceof Double) {
					row.createCell(j).setCellValue((Double) v);
					row.getCell(j).setCellStyle(money);
				} else {
					// Every other value is written as text, so an empty string becomes an empty
					// text cell and a null element becomes the text "null".
					row.createCell(j).setCellValue(String.valueOf(v));
				}
			}
		}
	}

	private File xls(String name, Object[]... data) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		rows(wb, wb.createSheet("s1"), data);
		File file = tmp.newFile(name);
		try (OutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
		return file;
	}

	/**
	 * clear() zeroes the time fields, and the month argument is 1-based, so day(1990, 5, 6) is 6
	 * May 1990 at midnight in the default zone.
	 */
	private static Calendar day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d);
		return c;
	}

	private static List importData(File file, String model) {
		ImportVo vo = new ImportVo();
		vo.setFilePath(file.getPath());
		vo.setModelName(model);
		// sexM maps the code "M" to 男, and org is the value the person import puts into an empty
		// 单位 cell.
		Map<String, String> valueMap = new HashMap<String, String>();
		valueMap.put("sexM", "男");
		valueMap.put("org", "研发部");
		vo.setParams("valueMap", valueMap);
		return (List) LoadManager.getInstance().getImp().importData(vo);
	}

	@Test
	public void importByModelGivesOneCheckedBeanPerRow() throws Exception {
		File file = xls("person.xls",
				new Object[] { "姓名", "年龄", "生日", "性别", "单位" },
				new Object[] { "张三丰大侠", "30", day(1990, 5, 6), "M", "" },
				new Object[] { "", "abc", "1990-13-01", "F", "" },
				new Object[] { "赵六", "", "", "M", "" });
		List list = importData(file, "person");
		assertEquals(3, list.size());
		Person ok = (Person) list.get(0);
		// "张三丰大侠" comes back as "张三丰大", so the model cuts the name to four characters.
		assertEquals("张三丰大", ok.getName());
		assertEquals("30", ok.getAge());
		assertEquals("1990-05-06", ok.getBirthday());
		assertEquals("男", ok.getSex());
		assertEquals("研发部", ok.getOrg());
		// Flag "0" with an empty message marks a row that passed every check.
		assertEquals("0", ok.getFlag());
		assertEquals("", ok.getMessage());
		Person bad = (Person) list.get(1);
		// Flag "1" marks a failed row. Its message gathers one entry per failing field: empty
		// name, non-numeric age and bad date.
		assertEquals("1", bad.getFlag());
		assertTrue(bad.getMessage(), bad.getMessage().contains("姓名-为空"));
		assertTrue(bad.getMessage(), bad.getMessage().contains("年龄-不是数字"));
		assertTrue(bad.getMessage(), bad.getMessage().contains("生日-日期格式不正确"));
		// A sex code with no entry in the value map becomes 未知, and an invalid birthday is left
		// null.
		assertEquals("未知", bad.getSex());
		assertNull(bad.getBirthday());
		Person empty = (Person) list.get(2);
		assertEquals("0", empty.getFlag());
		// Blank age and birthday cells receive the model defaults 18 and 2000-01-01, and the row
		// still passes.
		assertEquals("18", empty.getAge());
		assertEquals("2000-01-01", empty.getBirthday());
	}

	@Test
	public void cellDateTimeKeepsItsValueInEveryTimeZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (String id : new String[] { "Asia/Shanghai", "America/New_York" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// The timestamp is built in each zone in turn and must read back as the same
				// 2019-01-09/09:30 in both.
				Calendar at = day(2019, 1, 9);
				at.set(Calendar.HOUR_OF_DAY, 9);
				at.set(Calendar.MINUTE, 30);
				// Replacing '/' turns the zone id into a valid file name.
				Map row = (Map) importData(xls(id.replace('/', '_') + ".xls", new Object[] { "时间" }, new Object[] { at }), "stamp").get(0);
				assertEquals(id, "2019-01-09/09:30", row.get("at"));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void importIntoMapsAndRefusesSheetMissingATitle() throws Exception {
		File file = xls("map.xls", new Object[] { "姓名", "单位" }, new Object[] { "李四", "" });
		// personMap yields maps keyed by field name, and the empty 单位 cell is again filled from
		// the value map.
		Map row = (Map) importData(file, "personMap").get(0);
		assertEquals("李四", row.get("name"));
		assertEquals("研发部", row.get("org"));

		File missing = xls("missing.xls", new Object[] { "姓名", "年龄" }, new Object[] { "李四", "1" });
		// A sheet missing the 单位 title, or an unknown model name, makes the import return null
		// instead of a list.
		assertNull(importData(missing, "person"));
		assertNull(importData(file, "broken"));
	}

	private static void writeTemplate() throws Exception {
		// Export templates are looked up under the class-loader path's templates folder, so the
		// template is written there.
		File templates = new File(ConfigUtil.getClassLoaderPath() + "templates");
		templates.mkdirs();
		HSSFWorkbook template = new HSSFWorkbook();
		// ${title} fills a single cell, and ${rows.name} is expected to expand into one row per
		// list element (甲, then 乙).
		rows(template, template.createSheet("s1"), new Object[] { "${title}" }, new Object[] { "${rows.name}" });
		try (OutputStream out = new FileOutputStream(new File(templates, "export.xls"))) {
			template.write(out);
		}
	}

	@Test
	public void exportByTemplateFillsTheClassPathTemplate() throws Exception {
		writeTemplate();
		ExportVo vo = new ExportVo();
		vo.setFilePath(tmp.getRoot().getPath() + "/");
		vo.setNewFileName("out.xls");
		vo.setTemplateName("export.xls");
		vo.getParams().put("title", "名单");
		List<Map<String, String>> people = new ArrayList<Map<String, String>>();
		people.add(Collections.singletonMap("name", "甲"));
		people.add(Collections.singletonMap("name", "乙"));
		vo.getParams().put("rows", people);
		// On success the exporter returns the output path, which is filePath joined with
		// newFileName.
		assertEquals(tmp.getRoot().getPath() + "/out.xls", LoadManager.getInstance().getExp().exportData(vo));
		vo.setTemplateName("none.xls");
		vo.setNewFileName("none.xls");
		// A template name that does not exist makes exportData return null.
		assertNull(LoadManager.getInstance().getExp().exportData(vo));

		Sheet sheet = WorkbookFactory.create(new File(tmp.getRoot(), "out.xls")).getSheetAt(0);
		assertEquals("名单", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("甲", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("乙", sheet.getRow(2).getCell(0).getStringCellValue());
	}

	@Test
	public void wordExportWritesTheFreeMarkerTemplateAsUtf8() throws Exception {
		ExportVo vo = new ExportVo();
		vo.setFilePath(tmp.getRoot().getPath() + "/");
		vo.setNewFileName("out.doc");
		// report.ftl is a FreeMarker template found by the Word exporter. Its output for name and
		// items must equal the given text exactly, read as UTF-8.
		vo.setTemplateName("report.ftl");
		vo.getParams().put("name", "王五");
		vo.getParams().put("items", Arrays.asList("一", "二"));
		assertEquals(tmp.getRoot().getPath() + "/out.doc", LoadManager.getInstance().getExpWord().exportData(vo));
		String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "out.doc").toPath()), StandardCharsets.UTF_8);
		assertEquals("姓名：王五\n一\n二\n", text);
		// Without name the template fails. The exporter then returns null and leaves no broken.doc
		// behind.
		vo.getParams().remove("name");
		vo.setNewFileName("broken.doc");
		assertNull(LoadManager.getInstance().getExpWord().exportData(vo));
		assertTrue(!new File(tmp.getRoot(), "broken.doc").exists());
	}

	private static Map<String, Object> map(Object... kv) {
		// LinkedHashMap keeps insertion order, so in the plain sheet the name column comes first.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	@Test
	public void sheetsFromRowsForBothWorkbookKinds() throws Exception {
		List<Map> rows = new ArrayList<Map>();
		rows.add(map("name", "甲", "score", 90, "user", map("sex", "1")));
		rows.add(map("name", "乙", "score", 80.5, "user", map("sex", "2")));
		List<Map> cells = new ArrayList<Map>();
		cells.add(map("title", "姓名", "attrName", map("tableName", "", "attrName", "name")));
		cells.add(map("title", "分数", "attrName", map("tableName", "", "attrName", "score")));
		cells.add(map("title", "性别", "attrName", map("tableName", "user", "attrName", "sex"), "data_dict", map("1", "男")));

		HSSFWorkbook xls = ExcelExpUtil.getHSSFWorkbook();
		// With no cell config, the sheet titles are the map keys and the values are written as
		// text, so 80.5 reads back as "80.5".
		ExcelExpUtil.doInvoke(xls, "plain", null, rows, 0);
		// Each config cell names its title and attribute; a non-empty tableName reads the
		// attribute from the nested map under that key. data_dict turns "1" into 男 and leaves the
		// unmapped "2" as it is.
		ExcelExpUtil.doInvoke(xls, "config", cells, rows, 0);
		ExcelExpUtil.writeXls(xls, tmp.getRoot().getPath(), "rows.xls");
		// The streaming workbook keeps a window of 100 rows in memory.
		SXSSFWorkbook xlsx = ExcelExpUtil.getSXSSFWorkbook(100);
		ExcelExpUtil.doInvoke(xlsx, "plain", null, rows, 0);
		ExcelExpUtil.doInvoke(xlsx, "config", cells, rows, 0);
		ExcelExpUtil.writeXlsx(xlsx, tmp.getRoot().getPath(), "rows.xlsx");

		for (String name : new String[] { "rows.xls", "rows.xlsx" }) {
			Workbook wb = WorkbookFactory.create(new File(tmp.getRoot(), name));
			Sheet plain = wb.getSheet("plain");
			assertEquals("name", plain.getRow(0).getCell(0).getStringCellValue());
			assertEquals("80.5", plain.getRow(2).getCell(1).getStringCellValue());
			Sheet config = wb.getSheet("config");
			assertEquals("性别", config.getRow(0).getCell(2).getStringCellValue());
			// In the configured sheet a number stays numeric (90.0), unlike the text cells of the
			// plain sheet.
			assertEquals(90.0, config.getRow(1).getCell(1).getNumericCellValue(), 0);
			assertEquals("男", config.getRow(1).getCell(2).getStringCellValue());
			assertEquals("2", config.getRow(2).getCell(2).getStringCellValue());
		}
	}

	@Test
	public void exportFromClassPathTemplateDefaultsToTheUploadFolder() throws Exception {
		writeTemplate();
		Properties local = new Properties();
		local.setProperty("UPLOAD_DIRECTORY", tmp.getRoot().getPath());
		// With a null folder, downLoadExcel writes to the export subfolder of UPLOAD_DIRECTORY, as
		// the expected path shows.
		PropertiesConfig.setLocalProperties(local);
		try {
			// The export subfolder is created beforehand.
			tmp.newFolder("export");
			Map<String, Object> beans = map("title", "默认", "rows", new ArrayList<Object>());
			String path = ExcelExpUtil.downLoadExcel(null, "d.xls", "export.xls", beans);
			assertEquals(tmp.getRoot().getPath() + "/export/d.xls", path);
			assertEquals("默认", WorkbookFactory.create(new File(path)).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		} finally {
			PropertiesConfig.setLocalProperties(new Properties());
		}
	}

	@Test
	public void templateGeneratorLaysOutHeaderListTagsAndCells() throws Exception {
		List<JSONObject> columns = new ArrayList<JSONObject>();
		columns.add(JSONObject.fromObject("{\"key\":\"code\",\"value\":\"编号\"}"));
		columns.add(JSONObject.fromObject("{\"key\":\"label\",\"value\":\"名称\"}"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The expected layout is: row 0 holds 序号 and the column titles, row 1 opens the FreeMarker
		// list, row 2 holds the index and ${obj.key!''} cells, and row 3 closes the list. There
		// are two merged regions, and the first ends at column 2, the last of the three columns.
		new ExcelExpTemplateUtil().exportExcel("part", columns, out);

		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("part");
		assertEquals("序号", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("名称", sheet.getRow(0).getCell(2).getStringCellValue());
		assertEquals("<#list part as obj>", sheet.getRow(1).getCell(0).getStringCellValue());
		assertEquals("${obj_index+1}", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals("${obj.code!''}", sheet.getRow(2).getCell(1).getStringCellValue());
		assertEquals("</#list>", sheet.getRow(3).getCell(0).getStringCellValue());
		assertEquals(2, sheet.getNumMergedRegions());
		assertEquals(2, sheet.getMergedRegion(0).getLastColumn());
	}

	/**
	 * The first doInvoke returns null. The second counts rows in the shared values map, and the
	 * import with this class is expected to give only that count, with no 编号 entry.
	 */
	public static class SumExpand implements ExcelImportExpand {
		public Map<String, Object> doInvoke(Row row, List<String> titles, int startCell) {
			return null;
		}

		public void doInvoke(Row row, List<String> titles, Map<String, String> values, int startCell) {
			// getOrDefault starts the count at "0", so two data rows leave "2".
			values.put("rows", String.valueOf(Integer.parseInt(values.getOrDefault("rows", "0")) + 1));
		}
	}

	/**
	 * Each array becomes its own sheet, named s0, s1 and so on, in the order given.
	 */
	private static ByteArrayInputStream xlsx(Object[][]... sheets) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		for (int i = 0; i < sheets.length; i++) {
			rows(wb, wb.createSheet("s" + i), sheets[i]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	public void freeFormImportMapsTitlesAndKeepsFormattedNumbers() throws Exception {
		// The null entry leaves row 2 empty, and only the two data rows come back.
		Object[][] data = { { "编号", "金额", "日期" }, { "A1", 12.5, day(2019, 1, 9) }, null, { "A2", 3.0, day(2019, 1, 10) } };
		Map<String, String> titles = Collections.singletonMap("金额", "amount");
		List<Map<String, String>> rows = new ImportExcelComply().customAnalyzeByExcel(xlsx(data), "a.xlsx", titles);
		assertEquals(2, rows.size());
		// 12.5 stored with format 0.00 reads back as "12.50". Titles not in the map keep their own
		// header text, and a format-14 date reads as 2019/01/09.
		assertEquals("12.50", rows.get(0).get("amount"));
		assertEquals("A1", rows.get(0).get("编号"));
		assertEquals("2019/01/09", rows.get(0).get("日期"));

		// Two identical sheets with two data rows each give four rows.
		List<Map<String, String>> all = new ImportExcelComply().getBankListByExcel(xlsx(data, data), "b.xlsx", 2, titles);
		assertEquals(4, all.size());

		// This overload returns one map for the whole sheet, joining each column's values with
		// "-#-".
		Map<String, String> joined = new ImportExcelComply().customAnalyzeByExcel(xlsx(data), "c.xlsx", titles, "");
		assertEquals("A1-#-A2", joined.get("编号"));
		assertEquals("12.50-#-3.00", joined.get("amount"));

		Map<String, String> expanded = new ImportExcelComply().customAnalyzeByExcel(xlsx(data), "d.xlsx", titles,
				SumExpand.class.getName());
		assertEquals("2", expanded.get("rows"));
		assertEquals(null, expanded.get("编号"));

		ImportExcelComply wrongType = new ImportExcelComply();
		// A non-Excel file name gives an empty result and sets the error message.
		assertTrue(wrongType.customAnalyzeByExcel(xlsx(data), "e.txt", titles).isEmpty());
		assertEquals("解析的文件格式有误！", wrongType.getErrorMessage());
		ImportExcelComply noExpand = new ImportExcelComply();
		// An expand class that cannot be found gives an empty result, and the error message names
		// that class.
		assertTrue(noExpand.customAnalyzeByExcel(xlsx(data), "f.xlsx", titles, "no.Such").isEmpty());
		assertTrue(noExpand.getErrorMessage(), noExpand.getErrorMessage().contains("no.Such"));
	}

	@Test
	public void freeFormImportAlignsShiftedTitlesAndReadsCustomDatesAndFormulas() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet("s0");
		// Titles start at column 1. The untitled cell at column 4 is not expected among the
		// imported keys.
		Row title = sheet.createRow(0);
		title.createCell(1).setCellValue("编号");
		title.createCell(2).setCellValue("日期");
		title.createCell(3).setCellValue("合计");
		Row row = sheet.createRow(1);
		row.createCell(1).setCellValue("A1");
		CellStyle ymd = wb.createCellStyle();
		ymd.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		row.createCell(2).setCellValue(day(2019, 1, 9));
		row.getCell(2).setCellStyle(ymd);
		// The formula cell is expected to read back as its evaluated value, "3", and the custom
		// yyyy-mm-dd date keeps that pattern.
		row.createCell(3).setCellFormula("1+2");
		row.createCell(4).setCellValue("extra");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		List<Map<String, String>> rows = new ImportExcelComply().customAnalyzeByExcel(new ByteArrayInputStream(out.toByteArray()),
				"g.xlsx", new HashMap<String, String>());
		assertEquals(1, rows.size());
		assertEquals("A1", rows.get(0).get("编号"));
		assertEquals("2019-01-09", rows.get(0).get("日期"));
		assertEquals("3", rows.get(0).get("合计"));
	}
}
