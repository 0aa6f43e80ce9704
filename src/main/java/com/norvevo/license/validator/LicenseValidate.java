/*
 * Holds license data parsed from a TEA-decrypted XML document and answers questions about it. Each
 * validate overload decrypts a license and passes the text to initLicense, which fills the shared
 * msg and begintime and sets initMark; the file and resource overloads first load a public key and
 * then run a DSA check. The question methods (isip, ismac, islasttime, isTimeByDay, isEffective)
 * only read msg, so they give meaningful answers only after some validate call has parsed a
 * license. One process-wide instance is handed out by getInstance.
 */
package com.norvevo.license.validator;

import com.norvevo.license.model.LecenceMsg;
import com.norvevo.tools.OsUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p><b>系统license文件校验</b></p>
 * <p>使用 org.dom4j方式解析xml</p>
 */
public class LicenseValidate 
{
	/**
	 * Public, so callers can also read it directly; getInstance creates it on first use.
	 */
	public static LicenseValidate instance;

	private String begintime;
	/**
	 * Filled in place by initLicense; setMsg replaces it outright.
	 */
	private LecenceMsg msg = new LecenceMsg();

	/**
	 * Becomes true only after initLicense has parsed every field without throwing.
	 */
	private boolean initMark = false;

	private LicenseValidate()
	{

	}

	/**
	 * Synchronized so two threads calling at the same moment get the same instance.
	 */
	public synchronized static LicenseValidate getInstance() {
		if (null == instance) {
			instance = new LicenseValidate();
		}
		return instance;
	}

	/**
	 * 验证
	 * @param publicpath 匹配文件路径
	 * @param lecencpath 许可证路径
	 * @return 
	 */
	public boolean validate(String publicpath, String lecencpath) throws Exception {
		boolean b = false;
		ObjectInputStream in = null;
		//从公钥文件中读取公钥
		PublicKey publickey = null;
		
		String info = null;
		byte[] sign = null;
		try {
			in = new ObjectInputStream(new FileInputStream(publicpath));
			// The public key file must hold a serialized PublicKey as its first object, or the
			// cast throws.
			publickey = (PublicKey) in.readObject();
			in.close();
			//从许可证证书文件中读取数据
			in = new ObjectInputStream(new FileInputStream(lecencpath));
			//读取明文本
			info = String.valueOf(in.readObject());
			// The license file holds two objects in order: the TEA-encrypted text, then the
			// signature bytes over the decrypted text.
			info = TeaUtil.decryptByTea(info);

			// msg and begintime are overwritten here, before the signature is read or checked.
			initLicense(info);

			//读取已签名的的数据
			sign = (byte[]) in.readObject();
		} finally {
			IOUtils.closeQuietly(in);
		}

		//建立签名，比较签名处否一致
		Signature signcheck = Signature.getInstance("DSA");
		signcheck.initVerify(publickey);
		// info.getBytes() uses the platform default charset, so signer and verifier must encode
		// the text the same way.
		signcheck.update(info.getBytes());

		if (signcheck.verify(sign))
			b = false;
		else
			b = true;

		return b;
	}

	/**
	 * Parses an encrypted license string with no signature check; false means initLicense threw,
	 * for example on a missing element or a non-numeric time-leng.
	 */
	public boolean validate(String value) {
		boolean b = true;

		String info = TeaUtil.decryptByTea(value);

		try {
			initLicense(info);
		} catch (Exception e) {
			b = false;
		}

		return b;
	}

	/**
	 * 验证
	 * @param jarPath 项目根路径
	 * @param publicpath 匹配文件路径
	 * @param lecencpath 许可证路径
	 * @return 
	 */
	public boolean validate(String jarPath, String publicpath, String lecencpath) throws Exception {
		boolean b = false;
		ObjectInputStream in = null;
		//从公钥文件中读取公钥
		PublicKey publickey = null;
		String info = null;
		try {
			in = new ObjectInputStream(this.getClass().getResourceAsStream(publicpath));
			publickey = (PublicKey) in.readObject();
			in.close();
			//从许可证证书文件中读取数据
			in = new ObjectInputStream(this.getClass().getResourceAsStream(lecencpath));
			//读取明文本
			info = (String) in.readObject();
			info = TeaUtil.decryptByTea(info);

			initLicense(info);

			//读取已签名的的数据
			byte[] sign = (byte[]) in.readObject();
			//建立签名，比较签名处否一致
			Signature signcheck = Signature.getInstance("DSA");
			signcheck.initVerify(publickey);
			signcheck.update(info.getBytes());

			if (signcheck.verify(sign))
				b = false;
			else
				b = true;
		} finally {
			IOUtils.closeQuietly(in);
		}

		return b;
	}

	private void initLicense(String info) throws Exception {
		ByteArrayInputStream inx = null;
		try {
			inx = new ByteArrayInputStream(info.getBytes("UTF-8"));
			SAXReader reader = new SAXReader();

			Document document = reader.read(inx);
			Element root = document.getRootElement();
			// The company text is turned back into bytes as ISO-8859-1 and decoded again as UTF-8.
			String company = new String(root.elementText("company").getBytes("iso8859-1"), "UTF-8");
			String server_ip = root.elementText("server-ip");
			String server_mac = root.elementText("server-mac");
			String begin_time = root.elementText("begin-time");
			String timeleng = root.elementText("time-leng");
			String usernumber = root.elementText("user-number");
			String isformal = root.elementText("license-formal");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			//注册
			msg.setCompany(company);
			// begin-time must be yyyy-MM-dd or parse throws; a failure on this or a later line
			// leaves earlier fields set and initMark unchanged.
			msg.setBegintime(df.parse(begin_time));

			begintime = begin_time;

			msg.setServerip(server_ip);
			msg.setServermac(server_mac);
			// time-leng and user-number must be integers; Integer.valueOf throws on null or
			// non-numeric text.
			msg.setTimeleng(Integer.valueOf(timeleng));
			msg.setUsernumber(Integer.valueOf(usernumber));

			msg.setIsformal(isformal);
			initMark = true;
		} finally {
			IOUtils.closeQuietly(inx);
		}
	}

	/**
	 * 验证 IP
	 * @param ip
	 * @return
	 */
	public boolean isip(String ip) {
		if (isNull(msg.getServerip()))
			return false;

		if (msg.getServerip().indexOf(",") != -1) {
			return msg.getServerip().indexOf(ip) == -1 ? false : true;
		} else if (msg.getServerip().indexOf('~') != -1) {
			String ss = ip.substring(0, ip.lastIndexOf('.'));
			return msg.getServerip().indexOf(ss) == -1 ? false : true;
		}
		return msg.getServerip().equals(ip);
	}

	/**
	 * 验证 mac合法性
	 * @param mac
	 * @return
	 */
	public boolean ismac(String mac) {
		// Exact, case-sensitive comparison with server-mac; null, empty or "null" never matches.
		if (isNull(msg.getServermac()))
			return false;

		return msg.getServermac().equals(mac);

	}

	/**
	 * 验证 日期合法性 是否过期
	 * @return
	 */
	public boolean islasttime() {
		//如果是测试则直接校验通过
		if ("9".equals(msg.getIsformal()))
			return true;

		// After the "9" (test) shortcut above, a license without a begin time counts as expired.
		if (null == msg.getBegintime())
			return false;

		long time = new Date().getTime();

		//验证 日期类型
		long last = msg.getBegintime().getTime() + Long.valueOf("" + msg.getTimeleng()) * 30 * 24 * 60 * 60 * 1000;
		// Expiry is begin time plus time-leng months of 30 days each, computed in long
		// milliseconds; time-leng 12 gives 360 days. Only a moment strictly after expiry fails.
		if ((time - last) > 0) {
			return false;
		}

		return true;
	}

	/**
	 * 验证日期剩余
	 * @param dayNum
	 * @return -1：过期 其他：日期剩余天数
	 */
	public long isTimeByDay(int dayNum) {
		// Unlike islasttime, there is no "9" or null begin-time shortcut here.
		long time = new Date().getTime();

		//验证 日期类型
		long last = msg.getBegintime().getTime() + Long.valueOf("" + msg.getTimeleng()) * 30 * 24 * 60 * 60 * 1000;
		long count = time - last;

		if (count > 0) {
			return -1L;
		}

		// Whole days left, truncated; with dayNum 30, 45 days left returns 15 and 20 days left
		// returns 20.
		long day = Math.abs(count) / 1000 / 60 / 60 / 24;

		if (day > dayNum) {
			return day - dayNum;
		}

		return day;
	}

	public LecenceMsg getMsg() {
		return msg;
	}

	public void setMsg(LecenceMsg msg) {
		this.msg = msg;
	}

	public boolean isFormal() {
		// Only "1" counts as formal; "9" and any other value take the non-formal path in
		// isEffective.
		if ("1".equals(msg.getIsformal()))
			return true;
		else
			return false;
	}

	/**
	 * 验证是否有效
	 * @return
	 */
	public boolean isEffective() {
		// Formal licenses need a non-empty local MAC, an unexpired date, and the MAC as a
		// substring of server-mac; others need only the date.
		if (isFormal()) {
			String mac = OsUtils.getMacAddress();
			if (isNull(mac) || !islasttime() || msg.getServermac().indexOf(mac) == -1)
				return false;
		} else {
			return islasttime();
		}
		return true;
	}

	private boolean isNull(String text) {
		// null, the empty string and the literal text "null" in any case all count as empty.
		if ("".equals(text) || "null".equalsIgnoreCase(text) || null == text)
			return true;

		return false;
	}

	/**
	 * The raw yyyy-MM-dd text from the last parsed license.
	 */
	public String getBegintime() {
		return begintime;
	}

	public boolean isInitMark() {
		return initMark;
	}

}
