/*
 * Takes this host out of the Nacos naming registry and puts it back, and returns a Chinese status
 * message. Each operation first looks up this instance, identified by the local IP and
 * server.port, through checkStatus. The mark it returns decides whether to update the existing
 * entry, register a new one, or do nothing. The stored context_path metadata is carried through
 * each update. One MyNacosNamingService client, built lazily from PropertiesConfig settings, is
 * shared by all calls on the single eagerly created instance.
 */
package com.norvevo.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.norvevo.tools.OsUtils;
import com.norvevo.tools.PropertiesConfig;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NaocsService implements RegistrySuper{
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Built by getNamingService and reused for every later call.
     */
    private MyNacosNamingService myNamingService;
    private static  NaocsService naocsService = new NaocsService();
    private NaocsService(){}

    public static NaocsService getInstance(){
        return naocsService;
    }

    @Override
    public String offLine() {
        String ip = OsUtils.getLocalIp();
        Map<String,String> paths = new HashMap<>();
        String mark = checkStatus(ip,"offline", paths);
        logger.info("paths = " + JSON.toJSONString(paths));
        // Only an instance found online (weight > 0) is updated. A missing or already offline one
        // is reported as success without a call; a failed lookup as a failure.
        if("E".equals(mark)){
            return "服务下线失败";
        }
        if("T".equals(mark)){
            String serverName = PropertiesConfig.getApplicatinConfig("spring.application.name");
            try {
                getNamingService();
                // Only NacosException is caught here, so a missing or non-numeric server.port ends
                // the call with a NumberFormatException.
                int port = Integer.parseInt(PropertiesConfig.getApplicatinConfig("server.port"));
                Instance instance = new Instance();
                instance.setIp(ip);
                instance.setPort(port);
                String clusterName = PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.cluster-name");
                // With no cluster configured, the update targets the "DEFAULT" cluster.
                instance.setClusterName(StrUtil.doNull(clusterName, "DEFAULT"));
                // Going offline both disables the entry and sets its weight to 0. checkStatus
                // later reads that weight 0 as not online.
                instance.setEnabled(false);
                instance.setWeight(0.0);
                instance.addMetadata("context_path",StrUtil.doNull(paths.get("contextPath"),""));
                myNamingService.updateInstance(serverName,PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.group"),instance);
            } catch (NacosException e) {
                logger.error("服务下线失败",e);
                return "服务下线失败";
            }
        }
        return "下线成功";
    }

    @Override
    public String online() {
        String serverName = PropertiesConfig.getApplicatinConfig("spring.application.name");
        String ip = OsUtils.getLocalIp();
        Map<String,String> paths = new HashMap<>();
        String mark = checkStatus(ip,"online", paths);
        logger.info("paths = " + JSON.toJSONString(paths));
        // "T" means already online. "H" updates the existing entry back to weight 1; "F" and "E" register
        // a new one.
        if(!"T".equals(mark)){
            try {
                getNamingService();
                int port = Integer.parseInt(PropertiesConfig.getApplicatinConfig("server.port"));
                Instance instance = new Instance();
                instance.setIp(ip);
                instance.setPort(port);
                instance.setWeight(1.0);
                // Reusing the looked-up path keeps the entry's context_path across the
                // offline/online cycle.
                instance.addMetadata("context_path",StrUtil.doNull(paths.get("contextPath"),""));
                String clusterName = PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.cluster-name");
                instance.setClusterName(StrUtil.doNull(clusterName, "DEFAULT"));
                if("H".equals(mark)){
                    myNamingService.updateInstance(serverName,PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.group"),instance);
                }else{
                    // This source tag is attached only when a new entry is registered, not when an
                    // existing one is updated.
                    instance.addMetadata("preserved.register.source", "SPRING_CLOUD");
                    myNamingService.registerInstance(serverName,PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.group"),instance);
                }

            } catch (NacosException e) {
                logger.error("服务上线失败",e);
                return "上线失败";
            }
        }else{
            return "服务处于发布状态不需上线操作";
        }

        return "上线成功";
    }

    /**
     * T:有注册信息且在线 H:有注册信息但离线(上线检查时) F:无注册信息或离线(下线检查时) E:查询出错
     * @param ip IP地址
     * @param type 操作类型
     * @param paths 用于回填上下文路径
     */
    private String checkStatus(String ip,String type, Map<String,String> paths){
        // "F" is also returned when the instance is missing; "E" when the Nacos call fails.
        String mark = "F";
        String serverName = PropertiesConfig.getApplicatinConfig("spring.application.name");
        try {
            getNamingService();
            int port = Integer.parseInt(PropertiesConfig.getApplicatinConfig("server.port"));
            Instance instance = new Instance();
            instance.setIp(ip);
            instance.setPort(port);
            // Unlike offLine and online, no "DEFAULT" cluster is set when the key is empty, and
            // the lookup is left to the client's handling.
            if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.cluster-name"))){
                instance.setClusterName(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.cluster-name"));
            }
            Instance item = myNamingService.getInstance(serverName,PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.group"),instance,false);
            if(item == null){
                return mark;
            }
            logger.info("Instance = " + JSON.toJSONString(item));
            // The stored path is handed back unchanged, so an offline/online cycle keeps it; a
            // missing one as "".
            if(StrUtil.isNull(item.getMetadata().get("context_path"))){
                paths.put("contextPath","");
            }else{
                paths.put("contextPath",item.getMetadata().get("context_path"));
            }
            if("online".equals(type)){
                // Weight alone decides the mark. For example, weight 1.0 gives "T", and weight 0.0
                // gives "H" on an online check or "F" on an offline check.
                mark = item.getWeight() > 0 ? "T" : "H";
            }else{
                mark = item.getWeight() > 0 ? "T" : "F";
            }
            return mark;
        } catch (NacosException e) {
            logger.error("checkStatus执行出错：",e);
            return "E";
        }
    }

    /**
     * The server address comes from the config key, not a discovery key. A configured discovery
     * namespace is passed under three property names.
     */
    private void getNamingService() throws NacosException {
        if(myNamingService == null){
            Properties properties = new Properties();
            properties.put("serverAddr",PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.config.server-addr"));
            if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.namespace"))){
                properties.put("namespaceId",PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.namespace"));
                properties.put("ALIBABA_ALIWARE_NAMESPACE",PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.namespace"));
                properties.setProperty("namespace",PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.namespace"));
            }
            if(StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.username"))){
                properties.put("username",PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.username"));
                properties.put("password",PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.password"));
            }
            myNamingService = new MyNacosNamingService(properties);
        }
    }
    /**
     * Builds the shared client on first use, so callers outside this class reuse the same
     * connection.
     */
    public MyNacosNamingService getMyNamingService() throws NacosException {
        if(myNamingService == null){
            getNamingService();
        }
        return myNamingService;
    }

}
