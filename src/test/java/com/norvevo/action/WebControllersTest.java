/*
 * Drives four controller base classes through standalone MockMvc: the .action-style ActionSupport
 * and PlatFromAction, the path-style RestfullSupport, and the ServiceActionSuper gateway. Each
 * CRUD controller is backed by UserManager, which holds no state and whose success or failure
 * depends only on the submitted name or id. The shared crudByActions helper checks view names,
 * model attributes and the JSON flag for each outcome. The service controller swaps in a lambda
 * ApiService and a JSON-based parser. The password test changes ConfigUtil's shared
 * config.properties values and resets them in finally, so that later tests need no password.
 */
package com.norvevo.action;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.entity.BaseEntity;
import com.norvevo.api.manager.BaseManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;
import com.norvevo.tools.ConfigUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class WebControllersTest {

	/**
	 * The entity carries only a name, because UserManager decides every save and edit outcome from
	 * that one field.
	 */
	public static class User extends BaseEntity {
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/** 内存中的Manager：名称为"bad"的保存、编辑失败，id为"0"的删除失败 */
	static class UserManager implements BaseManager<User> {
		/**
		 * An empty id returned for the name "bad" is the case the save tests expect to come back
		 * as flag F; any other name yields id "1".
		 */
		public String saveInfo(ParamsVo<User> vo) { return "bad".equals(vo.getObj().getName()) ? "" : "1"; }
		public boolean editInfo(ParamsVo<User> vo) { return !"bad".equals(vo.getObj().getName()); }
		/**
		 * Deleting id "0" fails, so del.action with id=0 is expected to answer F, while id=7
		 * answers T.
		 */
		public boolean deleteInfo(ParamsVo<User> vo) { return !"0".equals(vo.getInfoId()); }
		public Object execute(ParamsVo<User> vo) { return null; }
		/**
		 * Echoing the id with a "user-" prefix lets the edit and view tests check that the model
		 * attribute item is exactly "user-7".
		 */
		public Object getInfoById(ParamsVo<User> vo) { return "user-" + vo.getInfoId(); }
		public List<User> getList(ParamsVo<User> vo) { return Collections.emptyList(); }
		public long countInfo(ParamsVo<User> vo) { return 0; }
	}

	@Controller
	@RequestMapping("/user/")
	public static class UserAction extends ActionSupport<User> {
		/**
		 * Returning a fresh manager on each call is harmless because UserManager keeps no fields.
		 */
		protected BaseManager<User> getBaseManager() { return new UserManager(); }
		/**
		 * The prefix is put in front of the view names, so list.action under this controller is
		 * expected to render view "user/list".
		 */
		protected String getPrefix() { return "user/"; }
		protected Object data(HttpServletRequest request, String page, String rows) { return null; }
	}

	@Controller
	@RequestMapping("/plat/")
	public static class PlatAction extends PlatFromAction<User> {
		protected BaseManager<User> getBaseManager() { return new UserManager(); }
		protected String getPrefix() { return "plat/"; }
		/**
		 * This controller maps data.action itself so that a test can read the client IP that
		 * getParamsVo takes from the request.
		 */
		@RequestMapping("data.action")
		@ResponseBody
		protected Object data(HttpServletRequest request, String page, String rows) {
			// The IP tests below expect the first entry of an x-forwarded-for chain, or the
			// socket's remote address when that header is absent.
			return Collections.singletonMap("ip", getParamsVo(request).getLogIp());
		}
	}

	@Controller
	@RequestMapping("/rest/")
	public static class RestAction extends RestfullSupport<User> {
		protected BaseManager<User> getBaseManager() { return new UserManager(); }
		protected String getPrefix() { return "rest/"; }
		protected Object data(HttpServletRequest request, String page, String rows) { return null; }
	}

	/** 客户端要 JSON（类路径上也有 XML 转换器） */
	private static MockMvc mvc(Object controller) {
		// standaloneSetup wraps only the given controller instance, with no application context.
		// The default request's Accept header is merged into every request that is performed
		// later.
		return MockMvcBuilders.standaloneSetup(controller).defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
	}

	private static void flag(ResultActions result, String flag) throws Exception {
		// T, F and H are the outcome codes these controllers put in the top-level flag field.
		result.andExpect(jsonPath("$.flag").value(flag));
	}

	/**
	 * prefix serves as both the URL segment and the view prefix: "user/" means /user/list.action
	 * must render "user/list".
	 */
	private static void crudByActions(String prefix, Object controller) throws Exception {
		MockMvc mvc = mvc(controller);
		mvc.perform(get("/" + prefix + "list.action")).andExpect(view().name(prefix + "list"));
		// For edit, the item comes from getInfoById and isAdd is expected as the string "false",
		// not a Boolean.
		mvc.perform(get("/" + prefix + "edit.action").param("id", "7")).andExpect(view().name(prefix + "save"))
				.andExpect(model().attribute("item", "user-7")).andExpect(model().attribute("isAdd", "false"));
		mvc.perform(get("/" + prefix + "view.action").param("id", "7")).andExpect(view().name(prefix + "view"))
				.andExpect(model().attribute("item", "user-7"));
		// Saves are tried without isAdd and with isAdd=false. UserManager fails both saveInfo and
		// editInfo for "bad", so "ann" expects T and "bad" expects F.
		flag(mvc.perform(post("/" + prefix + "save.action").param("name", "ann")), "T");
		flag(mvc.perform(post("/" + prefix + "save.action").param("name", "bad")), "F");
		flag(mvc.perform(post("/" + prefix + "save.action").param("name", "ann").param("isAdd", "false")), "T");
		flag(mvc.perform(post("/" + prefix + "save.action").param("name", "bad").param("isAdd", "false")), "F");
		flag(mvc.perform(get("/" + prefix + "del.action").param("id", "7")), "T");
		flag(mvc.perform(get("/" + prefix + "del.action").param("id", "0")), "F");
		// A delete with no id at all answers H, which is distinct from the F of a failed delete.
		flag(mvc.perform(get("/" + prefix + "del.action")), "H");
	}

	@Test
	public void actionSupportCrud() throws Exception {
		crudByActions("user/", new UserAction());
	}

	@Test
	public void platFromActionCrudAndClientIp() throws Exception {
		PlatAction action = new PlatAction();
		// One action instance serves both the CRUD sequence and the IP checks that follow.
		crudByActions("plat/", action);
		MockMvc mvc = mvc(action);
		mvc.perform(get("/plat/data.action").header("x-forwarded-for", "10.1.1.1, 10.2.2.2")).andExpect(jsonPath("$.ip").value("10.1.1.1"));
		// The request post-processor sets the remote address directly, because no forwarding
		// header is sent.
		mvc.perform(get("/plat/data.action").with(r -> { r.setRemoteAddr("10.9.9.9"); return r; }))
				.andExpect(jsonPath("$.ip").value("10.9.9.9"));
	}

	@Test
	public void restfullSupportCrud() throws Exception {
		// Ids go in the path and the HTTP verb selects the operation, so no .action suffix or id
		// parameter is used.
		MockMvc mvc = mvc(new RestAction());
		mvc.perform(get("/rest/list")).andExpect(view().name("rest/list"));
		mvc.perform(get("/rest/7/edit")).andExpect(view().name("rest/save")).andExpect(model().attribute("item", "user-7"));
		mvc.perform(get("/rest/7/view")).andExpect(view().name("rest/view")).andExpect(model().attribute("item", "user-7"));
		flag(mvc.perform(post("/rest/save/").param("name", "ann")), "T");
		flag(mvc.perform(post("/rest/save/").param("name", "bad")), "F");
		// PUT to save/7 is the edit of record 7; POST to save/ without an id is the add.
		flag(mvc.perform(put("/rest/save/7").param("name", "ann")), "T");
		flag(mvc.perform(put("/rest/save/7").param("name", "bad")), "F");
		flag(mvc.perform(delete("/rest/7/del")), "T");
		flag(mvc.perform(delete("/rest/0/del")), "F");
	}

	@Controller
	public static class ServiceAction extends ServiceActionSuper {
		/** 回显方法标识和参数，MethodCode 为 none 时返回空结果，为 boom 时出错 */
		protected ApiService getApiService(String beanId) {
			// The message joins bean id and method key, for example "b1:m1", and the entity echoes
			// parameter x. Together they show which source, plain parameters or a parsed document,
			// reached the service.
			return vo -> {
				if ("none".equals(vo.getMethodKey()))
					return null;
				if ("boom".equals(vo.getMethodKey()))
					throw new IllegalStateException("boom");
				ResultEntity entity = new ResultEntity();
				entity.setResult("true");
				entity.setMessage(beanId + ":" + vo.getMethodKey());
				entity.setEntity(Collections.singletonMap("x", vo.getParams("x")));
				return entity;
			};
		}

		/**
		 * json-lib serialises the whole ResultEntity, so its message and entity fields are what
		 * the jsonPath checks read.
		 */
		protected String getResultEntityMsg(ResultEntity vo, String paramStr) {
			return JSONObject.fromObject(vo).toString();
		}

		/** {"head":{"MethodCode":..,"BeanId":..},"body":{..}} */
		protected ParamsVo getXMLMapParse(String head, Map<String, Object> headMap) {
			JSONObject json = JSONObject.fromObject(head);
			// The POST test expects "b2:m2", so the caller must take MethodCode and BeanId from
			// headMap, not from request parameters.
			headMap.putAll(json.getJSONObject("head"));
			ParamsVo vo = new ParamsVo();
			// The body JSONObject is copied into a plain HashMap before it becomes the service
			// parameters.
			vo.setParams(new HashMap<String, Object>(json.getJSONObject("body")));
			return vo;
		}
	}

	@Test
	public void serviceEndpointHandsParamsToTheApiService() throws Exception {
		MockMvc mvc = mvc(new ServiceAction());
		String msg = "{\"head\":{\"MethodCode\":\"m2\",\"BeanId\":\"b2\"},\"body\":{\"x\":\"2\"}}";
		// Plain GET parameters: MethodCode and BeanId choose the service and method, and x is
		// passed through, giving message "b1:m1" and entity.x "1".
		mvc.perform(get("/doService").param("MethodCode", "m1").param("BeanId", "b1").param("x", "1"))
				.andExpect(jsonPath("$.message").value("b1:m1")).andExpect(jsonPath("$.entity.x").value("1"));
		// A POST body in the head/body document goes through getXMLMapParse, so head and body
		// values replace the request parameters.
		mvc.perform(post("/doService").content(msg)).andExpect(jsonPath("$.message").value("b2:m2"))
				.andExpect(jsonPath("$.entity.x").value("2"));
		// The same document can also arrive as the params parameter of doService.action.
		mvc.perform(get("/doService.action").param("params", msg)).andExpect(jsonPath("$.message").value("b2:m2"));
		// A null service result becomes a ResultEntity whose message is the fixed failure text.
		mvc.perform(get("/doService").param("MethodCode", "none")).andExpect(jsonPath("$.message").value("接口调用失败！"));
		// An exception thrown by the service is not converted into a message; it surfaces as HTTP
		// 500.
		mvc.perform(get("/doService").param("MethodCode", "boom")).andExpect(status().isInternalServerError());
		// The callback "cb<b>();" is expected to come out as "cbb", so angle brackets, parentheses
		// and the semicolon are dropped before the JSONP wrapper is written.
		mvc.perform(get("/doService").param("MethodCode", "m1").param("x", "3").param("callback", "cb<b>();"))
				.andExpect(content().string(containsString("cbb({\"entity\":{\"x\":\"3\"}")));
		// With a callback, a failed call answers a JSONP body with flag F and msg, not the
		// ResultEntity JSON.
		mvc.perform(get("/doService").param("MethodCode", "none").param("callback", "cb"))
				.andExpect(content().string("cb({\"flag\":\"F\",\"msg\":\"操作失败\"})"));
	}

	@Test
	public void serviceEndpointChecksTheInterfacePassword() throws Exception {
		// Setting interface_pass in the shared config.properties makes doService compare it with
		// the sysPass parameter.
		ConfigUtil.getInstance().setLocalConfig("config.properties", Collections.singletonMap("interface_pass", "secret"));
		try {
			MockMvc mvc = mvc(new ServiceAction());
			mvc.perform(get("/doService").param("MethodCode", "m1").param("sysPass", "wrong"))
					.andExpect(jsonPath("$.message").value("没有访问权限"));
			// With the right password the call passes, and the absent BeanId shows up as "null" in
			// the echoed message.
			mvc.perform(get("/doService").param("MethodCode", "m1").param("sysPass", "secret"))
					.andExpect(jsonPath("$.message").value("null:m1"));
		} finally {
			ConfigUtil.getInstance().setLocalConfig("config.properties", new HashMap<String, String>());
		}
	}
}
