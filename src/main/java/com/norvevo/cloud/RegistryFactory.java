/*
 * A Spring component that lazily creates and keeps one registry service per kind and one
 * NacosConfig. It forwards the three Nacos config-loading calls, logging any exception and
 * returning an empty string instead.
 */
package com.norvevo.cloud;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class RegistryFactory {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private NaocsService naocsService;
    private EurekaService eurekaService;
    private NacosConfig nacosConfig;

    /**
     * 加载注册中心服务
     *
     * @param type
     * @return
     */
    public RegistrySuper getRegistrySuper(String type) {
        // A null type throws NullPointerException from the String switch; every value other than
        // "eureka" gets the Nacos service.
        switch (type) {
            case "eureka":
                if (eurekaService == null) {
                    // Eureka gets a new EurekaService kept in this factory, while Nacos reuses
                    // NaocsService's shared instance.
                    eurekaService = new EurekaService();
                }
                return eurekaService;
            case "nacos":
            default:
                if (naocsService == null) {
                    naocsService = NaocsService.getInstance();
                }
                return naocsService;
        }
    }

    /**
     * 设置nacos,启动时按prefix加载nacos配置
     *
     * @param env
     * @param prefix
     */
    public String setNacosConfig(Environment env, String prefix) {
        try {
            // One NacosConfig is created on first use and shared by all three setNacosConfig and
            // setNacosLocalConfig calls.
            if (nacosConfig == null) {
                nacosConfig = new NacosConfig();
            }
            return nacosConfig.setNacosConfig(env, prefix);
        } catch (Exception e) {
            logger.error("执行方法setNacosConfig出错：", e);
            // An empty string marks failure to the caller, since the exception itself is only
            // logged.
            return "";
        }
    }

    /**
     * 加载nacos配置
     *
     * @param prefix
     * @param addListener
     * @return
     */
    public String setNacosConfig(String prefix, boolean addListener) {
        try {
            if (nacosConfig == null) {
                nacosConfig = new NacosConfig();
            }
            // addListener is passed through unchanged to NacosConfig.
            return nacosConfig.setNacosConfig(prefix, addListener);
        } catch (Exception e) {
            logger.error("执行方法setNacosConfig出错：", e);
            return "";
        }
    }

    /**
     * 加载本地nacos配置
     *
     * @param prefix
     * @return
     */
    public String setNacosLocalConfig(String prefix) {
        try {
            if (nacosConfig == null) {
                nacosConfig = new NacosConfig();
            }
            return nacosConfig.setNacosLocalConfig(prefix);
        } catch (Exception e) {
            logger.error("执行方法setNacosConfig出错：", e);
            return "";
        }
    }
}
