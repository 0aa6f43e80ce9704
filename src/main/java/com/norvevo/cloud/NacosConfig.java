/*
 * Loads a Nacos properties file into the application's property stores, and keeps it in step with
 * later pushes from Nacos. The three methods share one lazily created ConfigService, so the first
 * call that creates it fixes the server, namespace and credentials for the others. The first
 * method reads its settings from a Spring Environment and picks a profile-based file. The other
 * two read settings from PropertiesConfig and pick a file named after the application. They also
 * differ in which stores receive the values and whether a Nacos listener is registered. Each
 * returns the raw content fetched, or "" when no server address is configured.
 */
package com.norvevo.cloud;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.norvevo.tools.ConfigUtil;
import com.norvevo.tools.PropertiesConfig;
import com.norvevo.tools.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class NacosConfig {
    /**
     * Created on the first call of any method and reused afterwards, even if later calls carry
     * other connection settings.
     */
    private ConfigService configService;
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Takes its connection settings from the Spring Environment and writes the fetched values to
     * PropertiesConfig.setPropertiesConfig. It registers no listener, so later changes in Nacos
     * are not picked up.
     */
    public String setNacosConfig(Environment env, String prefix) throws Exception {
        String result = "";
        if(StrUtil.isNotNull(env.getProperty("spring.cloud.nacos.config.server-addr"))){
            // This object first carries the client settings and then receives the fetched content.
            // On the call that creates the client, the connection keys stay in it and are handed
            // on together with the loaded values.
            Properties properties = new Properties();
            if(configService == null){
                properties.put("serverAddr", env.getProperty("spring.cloud.nacos.config.server-addr"));
                if(StrUtil.isNotNull(env.getProperty("spring.cloud.nacos.config.namespace"))){
                    properties.put("namespace", env.getProperty("spring.cloud.nacos.config.namespace"));
                }
                if(StrUtil.isNotNull(env.getProperty("spring.cloud.nacos.config.username"))){
                    properties.put("username", env.getProperty("spring.cloud.nacos.config.username"));
                    properties.put("password", env.getProperty("spring.cloud.nacos.config.password"));
                }
                configService = NacosFactory.createConfigService(properties);
            }

            // The data id is the given prefix or, through StrUtil.doNull, "common-" plus the
            // active profile, then ".properties". For example, with no prefix and profile "dev" it
            // becomes "common-dev.properties", and prefix "abc" gives "abc.properties".
            String dataId = StrUtil.doNull(prefix,"common-" + env.getProperty("spring.profiles.active")) + ".properties";
            // The last argument is the read timeout in milliseconds.
            String content = configService.getConfig(dataId, env.getProperty("spring.cloud.nacos.config.group"), 5000);
            if(StrUtil.isNotNull(content)){
                properties.load(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
                // The authorization code is passed to its own setter and removed, so it is not
                // stored with the other properties.
                if(properties.containsKey("spring.authorization.code")){
                    PropertiesConfig.setAuthorizationCode("spring.authorization.code", properties.getProperty("spring.authorization.code"));
                    properties.remove("spring.authorization.code");
                }
                PropertiesConfig.setPropertiesConfig(properties);
            }
            // Whatever getConfig returned is passed back as is, empty or not.
            result = content;
        }
        return result;
    }

    /**
     * Uses the connection settings from PropertiesConfig. With addListener, values go to the local
     * store and a listener replaces them on every push. Without it, this is a one-off load into
     * setPropertiesConfig.
     */
    public String setNacosConfig(String prefix, boolean addListener) throws Exception {
        String result = "";
        if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.server-addr"))){
            Properties properties = new Properties();
            if(configService == null){
                properties.put("serverAddr", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.server-addr"));
                if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.namespace"))){
                    properties.put("namespace", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.namespace"));
                }
                if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.username"))){
                    properties.put("username", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.username"));
                    properties.put("password", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.password"));
                }
                configService = NacosFactory.createConfigService(properties);
            }

            // For example, application name "order" and no prefix give "order-config.properties".
            String dataId = StrUtil.doNull(prefix,PropertiesConfig.getApplicatinConfig("spring.application.name") + "-config") + ".properties";
            String content = configService.getConfig(dataId, PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.group"), 5000);
            if(StrUtil.isNotNull(content)){
                properties.load(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
                if(addListener){
                    PropertiesConfig.setLocalProperties(properties);
                }else{
                    PropertiesConfig.setPropertiesConfig(properties);
                }
            }
            result = content;
            if(addListener){
                // Registered even when the first fetch was empty, so content published later still
                // arrives. Each call with addListener adds one more listener.
                configService.addListener(dataId, PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.group"), new Listener() {
                    @Override
                    public void receiveConfigInfo(String configInfo) {
                        logger.info("setNacosConfig Listener " + prefix + ":" + configInfo);
                        // An empty push is skipped, so the previously loaded values stay in place.
                        if(StrUtil.isNotNull(configInfo)){
                            Properties properties = new Properties();
                            // A push that fails to parse is dropped without logging.
                            try {
                                properties.load(new ByteArrayInputStream(configInfo.getBytes(StandardCharsets.UTF_8)));
                                PropertiesConfig.setLocalProperties(properties);
                            } catch (IOException ignored) {

                            }
                        }
                    }

                    @Override
                    public Executor getExecutor() {
                        // Returning null leaves the callback on the Nacos client's own thread.
                        return null;
                    }
                });
            }
        }
        return result;
    }

    /**
     * Like the listener variant of setNacosConfig, but the values are also written through
     * ConfigUtil as a String map under a file name. The listener is registered on every call that
     * finds a server address.
     */
    public String setNacosLocalConfig(String prefix) throws Exception {
        if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.server-addr"))){
            Properties properties = new Properties();
            if(configService == null){
                properties.put("serverAddr", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.server-addr"));
                if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.namespace"))){
                    properties.put("namespace", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.namespace"));
                }
                if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.username"))){
                    properties.put("username", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.username"));
                    properties.put("password", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.password"));
                }
                configService = NacosFactory.createConfigService(properties);
            }

            String dataId = StrUtil.doNull(prefix,PropertiesConfig.getApplicatinConfig("spring.application.name") + "-config") + ".properties";
            String content = configService.getConfig(dataId, PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.group"), 5000);
            if(StrUtil.isNotNull(content)){
                properties.load(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
                Map<String,String> param = new HashMap<>();
                // Keys and values are turned into strings with String.valueOf before they go to
                // ConfigUtil.
                properties.forEach((key, value) -> param.put(String.valueOf(key), String.valueOf(value)));
                // Any data id containing "config.properties" is stored under that fixed name. For
                // example, "order-config.properties" is stored as "config.properties", while
                // "common-dev.properties" keeps its own name.
                if(dataId.indexOf("config.properties") > -1){
                    ConfigUtil.getInstance().setLocalConfig("config.properties",param);
                }else{
                    ConfigUtil.getInstance().setLocalConfig(dataId,param);
                }
                PropertiesConfig.setLocalProperties(properties);
            }
            // It repeats the initial load on each push, so ConfigUtil and PropertiesConfig stay in
            // step with Nacos.
            configService.addListener(dataId, PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.group"), new Listener() {
                @Override
                public void receiveConfigInfo(String configInfo) {
                    logger.info("setNacosConfig Listener " + prefix + ":" + configInfo);
                    if(StrUtil.isNotNull(configInfo)){
                        Properties properties = new Properties();
                        try {
                            properties.load(new ByteArrayInputStream(configInfo.getBytes(StandardCharsets.UTF_8)));
                            Map<String,String> param = new HashMap<>();
                            properties.forEach((key, value) -> param.put(String.valueOf(key), String.valueOf(value)));
                            if(dataId.indexOf("config.properties") > -1){
                                ConfigUtil.getInstance().setLocalConfig("config.properties",param);
                            }else{
                                ConfigUtil.getInstance().setLocalConfig(dataId,param);
                            }
                            PropertiesConfig.setLocalProperties(properties);
                        } catch (IOException ignored) {

                        }
                    }
                }

                @Override
                public Executor getExecutor() {
                    return null;
                }
            });

            // May be empty or null when nothing is published under the data id.
            return content;
        }
        return "";
    }
}
