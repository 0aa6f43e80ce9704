/*
 * Base servlet filter that checks the product license once, before subclasses do their work.
 * initLincense skips everything if LicenseValidate is already initialised. Otherwise it locates
 * the key certificate files under the class path root and validates them, retrying with paths
 * inside the jar if that throws. A license that is invalid or past its term, or certificates that
 * cannot be read either way, end the JVM through System.exit(0). A valid license logs its details
 * and prints a banner.
 */
package com.norvevo.license.filter;

import com.norvevo.license.validator.LicenseValidate;
import com.norvevo.tools.StrUtil;

import java.text.SimpleDateFormat;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

public abstract class AbstractFilter implements Filter {

	// License 是否有效
	private boolean isUseLicense = false;
	private Logger log = LoggerFactory.getLogger("License Log");

	protected void initLincense() throws ServletException {
		String path = "";
		// 是否已经做完 签证
		if(LicenseValidate.getInstance().isInitMark()){
			return ;
		}
		try {
			// getResource may return null; the resulting NullPointerException switches to Spring's
			// default class loader with an empty resource name.
			path = Thread.currentThread().getContextClassLoader().getResource("/").getPath();
		} catch (NullPointerException e) {
			path = ClassUtils.getDefaultClassLoader().getResource("").getPath();
		}
		// Drops the first character of the URL path, for example /C:/app/classes/ becomes
		// C:/app/classes/.
		path = path.substring(1);

		// 公共密匙证书路径
		String publicpath = path + "/config/keyPair_public.cer";
		// 私有密匙证书路径
		String privatepath = path + "/config/keyPair.cer";

		// initLicense exits on its own for a bad license, so the jar fallback runs only when this
		// first attempt throws, for instance when the files cannot be read.
		try {
			// 一般应用服务器启动
			this.initLicense("", publicpath, privatepath);
		} catch (Exception e1) {
			// 读取不到文件时，切换到jar包内的目录
			try {
				this.initLicense("jar", "/config/keyPair_public.cer", "/config/keyPair.cer");
			} catch (Exception e3) {
				log.debug("产品还没有被授权或License 超过有效期！");
				System.exit(0);
			}
		}
	}

	private void initLicense(String path, String publicpath,
			String privatepath) throws Exception {
		// Once a validation has succeeded in this instance, later calls do nothing.
		if (!isUseLicense) {
			if ("".equals(path)) {
				isUseLicense = LicenseValidate.getInstance().validate(
						publicpath, privatepath);
			} else {
				isUseLicense = LicenseValidate.getInstance().validate(path,
						publicpath, privatepath);
			}
			if (isUseLicense == false) {
				log.debug("无效的产品License！");
				System.exit(0);
			} else {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// An isformal of "9" prints the banner and skips the date check; any other value
				// lets islasttime decide between logging the terms and exiting.
				if("9".equals(LicenseValidate.getInstance().getMsg().getIsformal())){
					printPlateFormIco();
					System.out.println("  ( SourceForge ) \n");	
				}else if(LicenseValidate.getInstance().islasttime()){
					log.debug("您的License起始日期为："
							+ format.format(LicenseValidate.getInstance()
									.getMsg().getBegintime()));
					log.debug("有效期为："
							+ LicenseValidate.getInstance().getMsg()
									.getTimeleng() + "个月");
					log.debug("授权公司："
									+ LicenseValidate.getInstance().getMsg()
											.getCompany());
					printPlateFormIco();
				}else{
					log.info("您的License起始日期为："
							+ format.format(LicenseValidate.getInstance()
									.getMsg().getBegintime()));
					log.info("有效期为："
							+ LicenseValidate.getInstance().getMsg()
									.getTimeleng() + "个月");
					log.info("License已超过有效期！");
					System.exit(0);
				}
			}
		}
	}

	
	private void printPlateFormIco() {

		Package packageObj = this.getClass().getPackage();
		String versionStr = "";
		String version_implement = packageObj.getImplementationVersion();
		String version_specificat = packageObj.getSpecificationVersion();

		versionStr = StrUtil.doNull(version_implement, StrUtil.doNull(version_specificat, "Development Alpha"));

		System.out.println("    _    _    _    ______");
		System.out.println("   (*)  | |  | |  |  ____|");
		System.out.println("   | |  | |  | |  | |____");
		System.out.println("   | |  | |  | |  |____  |");
		System.out.println("   | |  | |__| |   ____| |");
		System.out.println("   |_|  \\______/  |______|");
		System.out.println("");
		System.out.println("  :: www.vendor.example :: ( v-"+versionStr+" )");
		System.out.println("");
	}
}
