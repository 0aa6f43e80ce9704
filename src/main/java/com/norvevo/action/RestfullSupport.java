/*
 * REST-style base controller for entity type T: list, edit and view pages take GET, adding takes
 * POST, updating takes PUT, and deleting takes DELETE, with the id read from the path. Page
 * handlers return view names made from getPrefix(). The write handlers return a ResultMsg flagged
 * "T", "F" or "H". The Token(save = true) edit page pairs with the Token(remove = true) save and
 * update handlers. getResultMsg can put the form token back into the session after a rejected
 * submit.
 */
package com.norvevo.action;

import com.norvevo.api.entity.BaseEntity;
import com.norvevo.api.manager.BaseManager;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultMsg;
import com.norvevo.api.vo.Token;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * controller 基类 定义一些公用的方法
 * 
 * @param <T>
 */
public abstract class RestfullSupport<T extends BaseEntity> {


	/**
	 * 日志对象
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());


	/**
	 * Evaluated in the base constructor through the abstract getPrefix(), before subclass fields
	 * are initialized, so the override must return a prefix without reading them; "user/" gives
	 * "user/save".
	 */
	protected final String ADD = this.getPrefix() + "save";

	protected final String EDIT = this.getPrefix() + "save";

	protected final String VIEW = this.getPrefix() + "view";

	protected final String LIST = this.getPrefix() + "list";

	/**
	 * 获取服务对象
	 * 
	 * @return
	 */
	protected abstract BaseManager<T> getBaseManager();

	/**
	 * 获取对应的path路径
	 * 
	 * @return
	 */
	protected abstract String getPrefix();

	/**
	 * 获取list数据
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param page
	 *            起始页
	 * @param rows
	 *            每页记录数
	 * @return 列表数据
	 */
	protected abstract Object data(HttpServletRequest request,
			@RequestParam(value = "page", required = false) String page,
			@RequestParam(value = "rows", required = false) String rows);

	/* WEB页面相关操作
	 * */

	/**
	 * 分页显示界面
	 * 
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(value = "/list", method = { RequestMethod.GET })
	public ModelAndView list(HttpServletRequest request) {
		return new ModelAndView(this.LIST);
	}

	/**
	 * 进入编辑界面
	 * 
	 * @param request
	 * @param id
	 * @return
	 */
	@Token(save = true)
	@RequestMapping(value = "{id}/edit", method = RequestMethod.GET)
	protected ModelAndView editInfo(HttpServletRequest request,@PathVariable String id) {
		// ADD and EDIT hold the same string, so the edit page is the same "save" view used for
		// adding.
		ModelAndView view = new ModelAndView(this.ADD);
		ParamsVo<T> vo = new ParamsVo<T>();
		vo.setInfoId(id);
		Object obj = getBaseManager().getInfoById(vo);
		view.addObject("item", obj);
		// isAdd "false" tells the shared view it is showing an existing item.
		view.addObject("isAdd", "false");
		return view;
	}

	/**
	 * 详情查询
	 * 
	 * @param model
	 * @param id
	 * @return
	 */
	@RequestMapping(value = "/{id}/view", method = RequestMethod.GET)
	public ModelAndView view(Model model,@PathVariable String id) {
		ModelAndView view = new ModelAndView(this.VIEW);
		ParamsVo<T> vo = new ParamsVo<T>();
		vo.setInfoId(id);
		Object obj = getBaseManager().getInfoById(vo);
		view.addObject("item", obj);
		return view;
	}

	/**
	 * 添加内容保存
	 * 
	 * @param request
	 * @param item
	 *            实体对象
	 * @return ResultMsg 返回结果ajax 信息
	 */
	@Token(remove = true)
	@RequestMapping(value = "/save/", method = { RequestMethod.POST })
	@ResponseBody
	public ResultMsg save(HttpServletRequest request, HttpServletResponse response, @ModelAttribute T item) {
		ResultMsg rmsg = new ResultMsg("T", "操作成功！");
		ParamsVo<T> vo = new ParamsVo<T>();
		vo.setObj(item);
		// Every POST here creates a record; a blank or "null" returned id marks the result "F".
		String id = getBaseManager().saveInfo(vo);
		if (this.isNull(id)) {
			rmsg.setFlag("F");
			rmsg.setMsg("操作失败！");
		}
		return rmsg;
	}

	/**
	 * 更新内容
	 * 
	 * @param request
	 * @param response
	 * @param item
	 * @param id
	 * @return
	 */
	@Token(remove = true)
	@RequestMapping(value = "/save/{id}", method = { RequestMethod.PUT })
	@ResponseBody
	public ResultMsg edit(HttpServletRequest request, HttpServletResponse response,@ModelAttribute T item, @PathVariable String id) {
		ResultMsg rmsg = new ResultMsg("T", "操作成功！");
		ParamsVo<T> vo = new ParamsVo<T>();
		vo.setObj(item);
		boolean mark = false;
		// The path id only decides whether editInfo runs; the vo carries just the bound item, not
		// the path id.
		if (!this.isNull(id) && item != null) {
			mark = getBaseManager().editInfo(vo);
		}
		// mark stays false when the id is blank, when the item is null or when editInfo fails, and
		// all three give "F".
		if (!mark) {
			rmsg.setFlag("F");
			rmsg.setMsg("操作失败！");
		}
		return rmsg;
	}

	/**
	 * 删除对象
	 * 
	 * @param request
	 * @param id
	 * @return ResultMsg 返回结果ajax 信息
	 */
	@RequestMapping(value = "{id}/del", method = { RequestMethod.DELETE })
	@ResponseBody
	public ResultMsg delete(HttpServletRequest request,@PathVariable  String id) {
		ResultMsg rmsg = new ResultMsg("T", "删除成功！");
		ParamsVo<T> vo = new ParamsVo<T>();
		// A blank path id returns "H" without calling deleteInfo.
		if (this.isNotNull(id)) {
			vo.setInfoId(id);
			boolean mark = getBaseManager().deleteInfo(vo);
			if (!mark) {
				rmsg.setFlag("F");
				rmsg.setMsg("删除失败！");
			}
		} else {
			rmsg.setFlag("H");
			rmsg.setMsg("请不要恶意操作！");
		}
		return rmsg;
	}

	/**
	 * token验证失败，页面重新装载token,防止重复提交
	 * 
	 * @param request
	 * @param msg
	 */
	protected ResultMsg getResultMsg(HttpServletRequest request, String msg) {
		// Moves the request's formToken into the session so the page holds a usable token again
		// after a failed check, and returns an "F" result with msg.
		request.getSession().setAttribute("formToken", request.getAttribute("formToken"));
		return new ResultMsg("F", msg);
	}
	
	/** 
	 * 获取登录用户IP地址
	 * @param request
	 * @return
	 */
	protected String getUserIp(HttpServletRequest request) {
		String ip = "";
		try {
			// The headers are checked in order x-forwarded-for, Proxy-Client-IP,
			// WL-Proxy-Client-IP, then the remote address. A blank or "unknown" value falls
			// through to the next.
			ip = request.getHeader("x-forwarded-for");
			if (this.isNull(ip) || "unknown".equalsIgnoreCase(ip)) {
				ip = request.getHeader("Proxy-Client-IP"); 
			}
			if(this.isNull(ip) || "unknown".equalsIgnoreCase(ip)) {
				ip= request.getHeader("WL-Proxy-Client-IP");   
			}
			if(this.isNull(ip) || "unknown".equalsIgnoreCase(ip)) {
				ip = request.getRemoteAddr();   
			}
			// The truncation runs before the split, so only the first 32 characters of a long
			// forwarded list are considered.
			if(this.isNotNull(ip) && ip.length() > 32) {
				ip = ip.substring(0,32);
			}
			// For "first, second" the method returns "first" as is, without trimming.
			if (this.isNotNull(ip) && ip.indexOf(",") >= 0) {
				String [] str = ip.split(",");
				return str[0];
			}
		}catch (Exception e) {
			// On an exception the method logs it and returns whatever ip held at that point.
			logger.error("异常", e);
		}
		return ip;
	}
	
	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	protected boolean isNull(String str) {
		if (str == null)
			return true;

		str = str.trim();

		// Whitespace-only strings and the literal "null" both count as empty, so a form field
		// posted as "null" is treated as absent.
		if (str.equals("null") || str.equals(""))
			return true;
		else
			return false;
	}

	/**
	 * 判断字符串是否非空
	 * 
	 * @param str
	 * @return
	 */
	protected boolean isNotNull(String str) {
		return !this.isNull(str);
	}

	/**
	 * 判断文字是否为空，为空时返回默认文字
	 * 
	 * @param text
	 * @param defaultStr
	 * @return
	 */
	protected String getDefaultStr(String text, String defaultStr) {
		if (isNull(text)) {
			return defaultStr;
		}
		return text;
	}

	/**
	 * 获取对应泛型
	 * 
	 * @return
	 */
	protected String getGenType() {
		Type genType = getClass().getGenericSuperclass();
		// The concrete controller must extend RestfullSupport directly with a type argument; any
		// other superclass shape makes this cast throw ClassCastException.
		Type[] typeArgs = ((ParameterizedType) genType).getActualTypeArguments();
		// For "class com.a.B" the result is " com.a.B", leading space included.
		String className = typeArgs[0].toString().replaceAll("class", "");
		return className;
	}

}
