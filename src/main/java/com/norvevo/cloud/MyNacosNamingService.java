/*
 * Talks to a Nacos naming server over plain HTTP through the library's NamingHttpClientProxy,
 * which the constructor builds once from the given properties. Queries and updates pass straight
 * through to that proxy, and a blank group is replaced by the default group. Registration posts
 * the instance parameters itself. For an ephemeral instance it then schedules a heartbeat on the
 * same single daemon thread that runs the periodic login refresh, and nothing in this class
 * cancels either task.
 */
package com.norvevo.cloud;

import static com.alibaba.nacos.client.constant.Constants.Security.SECURITY_INFO_REFRESH_INTERVAL_MILLS;

import com.alibaba.nacos.api.common.Constants;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.CommonParams;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ListView;
import com.alibaba.nacos.api.naming.utils.NamingUtils;
import com.alibaba.nacos.client.env.NacosClientProperties;
import com.alibaba.nacos.client.naming.core.ServerListManager;
import com.alibaba.nacos.client.naming.remote.http.NamingHttpClientManager;
import com.alibaba.nacos.client.naming.remote.http.NamingHttpClientProxy;
import com.alibaba.nacos.client.naming.utils.InitUtils;
import com.alibaba.nacos.client.naming.utils.UtilAndComs;
import com.alibaba.nacos.client.security.SecurityProxy;
import com.alibaba.nacos.common.utils.JacksonUtils;
import com.norvevo.tools.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nacos 服务发现，所有调用都是对服务端 /nacos/v1/ns 接口的 HTTP 请求（不使用 gRPC）。
 * 临时实例注册后每5秒发送一次心跳。配置了用户名密码时先登录。
 */
public class MyNacosNamingService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Heartbeat delay in milliseconds, used as the schedule period and also sent to the server
     * inside each beat as its period.
     */
    private static final long BEAT_PERIOD = 5000L;

    private final NamingHttpClientProxy clientProxy;

    /**
     * Holds keys of the form groupedName#address for instances that already have a heartbeat task;
     * the result of add is what stops a repeated registration from scheduling a second beat.
     */
    private final Set<String> beats = ConcurrentHashMap.newKeySet();

    /**
     * One daemon thread runs the login refresh and every heartbeat, so a slow request delays the
     * others, and none of them keeps the JVM alive.
     */
    private final ScheduledExecutorService beatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "com.norvevo.nacos.naming.beat");
        t.setDaemon(true);
        return t;
    });

    public MyNacosNamingService(Properties properties) throws NacosException {
        // The namespace and server list resolved here are shared by the security proxy and the
        // HTTP proxy built below.
        NacosClientProperties clientProperties = NacosClientProperties.PROTOTYPE.derive(properties);
        String namespace = InitUtils.initNamespaceForNaming(clientProperties);
        ServerListManager serverListManager = new ServerListManager(clientProperties, namespace);
        SecurityProxy securityProxy = new SecurityProxy(serverListManager.getServerList(),
                NamingHttpClientManager.getInstance().getNacosRestTemplate());
        // 配置了用户名时登录，之后定时检查，令牌将要过期时重新登录；调用时带上令牌
        Properties loginProperties = clientProperties.asProperties();
        // Runs once on the calling thread, so construction waits for it; the scheduled copy then
        // repeats it at the library's refresh interval, first after one full interval.
        securityProxy.login(loginProperties);
        beatExecutor.scheduleWithFixedDelay(() -> securityProxy.login(loginProperties), SECURITY_INFO_REFRESH_INTERVAL_MILLS,
                SECURITY_INFO_REFRESH_INTERVAL_MILLS, TimeUnit.MILLISECONDS);
        this.clientProxy = new NamingHttpClientProxy(namespace, securityProxy, serverListManager, clientProperties);
    }

    public NamingHttpClientProxy getClientHttpProxy() {
        return clientProxy;
    }

    /**
     * 查询服务的所有实例，subscribe 不起作用，每次都查询服务端
     */
    public List<Instance> getAllInstances(String serviceName, String groupName, boolean subscribe) throws NacosException {
        return clientProxy.queryInstancesOfService(serviceName, group(groupName), "", 0, false).getHosts();
    }

    public ListView<String> getServicesOfServer(int pageNo, int pageSize, String groupName) throws NacosException {
        return clientProxy.getServiceList(pageNo, pageSize, group(groupName), null);
    }

    /**
     * 查询与probe的ip、端口（probe有集群名时也比较集群）相同的已注册实例，没有时返回null
     */
    public Instance getInstance(String serviceName, String groupName, Instance probe, boolean subscribe) throws NacosException {
        for (Instance item : getAllInstances(serviceName, groupName, subscribe)) {
            if (item.getIp().equals(probe.getIp()) && item.getPort() == probe.getPort()
                    && (StrUtil.isNull(probe.getClusterName()) || probe.getClusterName().equals(item.getClusterName()))) {
                return item;
            }
        }
        return null;
    }

    public void updateInstance(String serviceName, String groupName, Instance instance) throws NacosException {
        clientProxy.updateInstance(serviceName, group(groupName), instance);
    }

    /**
     * 注册实例，临时实例注册后开始发送心跳
     */
    public void registerInstance(String serviceName, String groupName, Instance instance) throws NacosException {
        // The grouped name is the service name parameter of the request and also part of the
        // heartbeat key.
        final String groupedName = NamingUtils.getGroupedName(serviceName, group(groupName));
        final Map<String, String> params = new HashMap<>(16);
        params.put(CommonParams.SERVICE_NAME, groupedName);
        params.put(CommonParams.GROUP_NAME, group(groupName));
        params.put(CommonParams.CLUSTER_NAME, instance.getClusterName());
        params.put("ip", instance.getIp());
        params.put("port", String.valueOf(instance.getPort()));
        params.put("weight", String.valueOf(instance.getWeight()));
        params.put("enable", String.valueOf(instance.isEnabled()));
        params.put("healthy", String.valueOf(instance.isHealthy()));
        params.put("ephemeral", String.valueOf(instance.isEphemeral()));
        params.put("metadata", JacksonUtils.toJson(instance.getMetadata()));
        // The registration request goes out before any beat is scheduled, so if it throws the
        // instance never enters the beat set and a later retry can still start its heartbeat.
        clientProxy.reqApi(UtilAndComs.nacosUrlInstance, params, "POST");
        // add returns false for an address that is already tracked, so registering the same
        // ephemeral instance again keeps its one existing beat task; persistent instances never
        // get a beat.
        if (instance.isEphemeral() && beats.add(groupedName + "#" + instance.toInetAddr())) {
            // The beat body is built once from the instance's values at registration and is sent
            // unchanged on every beat.
            Map<String, Object> beat = new HashMap<>(8);
            beat.put("serviceName", groupedName);
            beat.put("cluster", instance.getClusterName());
            beat.put("ip", instance.getIp());
            beat.put("port", instance.getPort());
            beat.put("period", BEAT_PERIOD);
            // The task keeps the registration params map, from which sendBeat copies the identity
            // fields; the first beat fires one period after registration.
            beatExecutor.scheduleWithFixedDelay(() -> sendBeat(params, beat), BEAT_PERIOD, BEAT_PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 未配置分组时使用默认分组
     */
    private static String group(String groupName) {
        return StrUtil.doNull(groupName, Constants.DEFAULT_GROUP);
    }

    /**
     * Builds the PUT request for one heartbeat: service name, cluster, ip and port from the
     * registration params, plus the beat map as JSON.
     */
    private void sendBeat(Map<String, String> instanceParams, Map<String, Object> beat) {
        Map<String, String> params = new HashMap<>(8);
        params.put(CommonParams.SERVICE_NAME, instanceParams.get(CommonParams.SERVICE_NAME));
        params.put(CommonParams.CLUSTER_NAME, instanceParams.get(CommonParams.CLUSTER_NAME));
        params.put("ip", instanceParams.get("ip"));
        params.put("port", instanceParams.get("port"));
        params.put("beat", JacksonUtils.toJson(beat));
        // Failures are only logged, never rethrown, because an exception escaping a
        // scheduleWithFixedDelay task would cancel every later run of that heartbeat.
        try {
            clientProxy.reqApi(UtilAndComs.nacosUrlBase + "/instance/beat", params, "PUT");
        } catch (Exception e) {
            logger.warn("发送心跳失败：{}", e.getMessage());
        }
    }
}
