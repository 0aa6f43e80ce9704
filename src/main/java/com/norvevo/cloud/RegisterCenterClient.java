/*
 * Picks a base URL for a service and builds a status listing of all services, reading from Nacos
 * when the property nacos.server.enable equals "nacos" and from Eureka otherwise. getRequestUrl
 * picks a random instance and normalises the URL with an optional context path. getAllServers
 * reads a cached map of down addresses (service name to URL list) and passes it to the Eureka or
 * Nacos listing method. That method merges registry instances with the cached entries and then
 * rewrites or removes the cache. When a Nacos username is set and SDK calls return nothing, HTTP
 * calls go through the naming service's proxy with a static shared access token.
 */
package com.norvevo.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ListView;
import com.alibaba.nacos.api.naming.pojo.ServiceInfo;
import com.alibaba.nacos.api.naming.utils.NamingUtils;
import com.alibaba.nacos.api.utils.NetUtils;
import com.alibaba.nacos.common.utils.JacksonUtils;
import com.alibaba.nacos.common.utils.StringUtils;
import com.norvevo.cache.service.impl.LoadCacheFactory;
import com.norvevo.tools.PropertiesConfig;
import com.norvevo.tools.StrUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册中心操作服务
 */
public class RegisterCenterClient {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Used both as the name of the cache manager and as the key of the single entry inside it.
     */
    private final String SERVER_DOWN_KEY = "server_down_cache";


    /**
     * eureka或nacos cluster，随机请求访问url
     *
     * @param serviceId
     * @return
     */
    public String getRequestUrl(String serviceId, String defaultUrl, String contextPath) {
        String registerCenterType = "";
        String homeUrl = "";
        try {
            // Any value other than "nacos", including a missing property, takes the Eureka branch.
            registerCenterType = PropertiesConfig.getApplicatinConfig("nacos.server.enable");
            if (!"nacos".equals(registerCenterType)) {
                // Eureka application names are looked up in upper case, while the Nacos branch
                // below uses lower case.
                Application app = DiscoveryManager.getInstance().getEurekaClient().getApplication(serviceId.toUpperCase());
                if (app != null) {
                    int size = app.getInstances().size();
                    if (size > 0) {
                        InstanceInfo instance = null;
                        if (size > 1) {
                            Random rand = new Random();
                            // nextInt(size) gives an index from 0 to size-1, so with 3 instances
                            // each is picked with chance one third.
                            instance = app.getInstances().get(rand.nextInt(size));//随机数组下标
                        } else {
                            instance = app.getInstances().get(0);
                        }
                        homeUrl = instance.getHomePageUrl()
                                .replace(instance.getHostName(), instance.getIPAddr());
                    }
                }
            } else {
                // 获取可服务实例
                getNamingService();
                String groupName = StrUtil.doNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.group"), "DEFAULT_GROUP");
                boolean auth = StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.username"));
                // The false argument asks for instances without subscribing.
                List<Instance> list = NaocsService.getInstance().getMyNamingService()
                        .getAllInstances(serviceId.toLowerCase(), groupName, false);
                // 开启用户名密码认证的处理
                if (StrUtil.isEmpty(list) && auth) {
                    // The shared cached token is reused until its tokenTtl has run out.
                    if (StrUtil.isNull(sharedToken) || System.currentTimeMillis() >= sharedTokenExpire) {
                        sharedToken = getAccessToken();
                    }
                    // The HTTP fallback is only tried when the SDK list is empty, so a token is
                    // only fetched or refreshed on that path.
                    list = getInsResult(sharedToken, serviceId.toLowerCase(), groupName);
                }
                if (!StrUtil.isEmpty(list)) {
                    int size = list.size();
                    if (size > 0) {
                        Instance instance = null;
                        if (size > 1) {
                            Random rand = new Random();
                            instance = list.get(rand.nextInt(size));//随机数组下标
                        } else {
                            instance = list.get(0);
                        }
                        // Unlike the Eureka home page, this URL has no trailing slash; the finally
                        // block adds it.
                        homeUrl = "http://" + instance.getIp() + ":" + instance.getPort();
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged; the finally block still returns a URL built from
            // defaultUrl.
            logger.error("执行方法({})失败,serviceId={},error:{}",
                    "getRequestUrl", serviceId, e.getMessage());
        } finally {
            String url = StrUtil.isNull(homeUrl) ? defaultUrl : homeUrl;
            if (StrUtil.isNotNull(contextPath)) {
                if (url.endsWith("/" + contextPath)) {
                    url += "/";
                } else if (url.indexOf("/" + contextPath) == -1) {
                    // Eureka home pages already end with "/"
                    url = url + (url.endsWith("/") ? "" : "/") + contextPath + "/";
                }
            } else {
                // Without a context path the result always ends with "/", so callers can append
                // relative paths.
                if (!url.endsWith("/")) {
                    url += "/";
                }
            }
            return url;
        }
    }

    /**
     * 获取所有服务
     *
     * @return
     */
    public Map<String, Object> getAllServers() {
        Map<String, Object> data = new HashMap<>();
        // The flag is always "T"; registry failures show up as fewer rows, not as a different
        // flag.
        data.put("flag", "T");
        List<Map<String, Object>> listInfo;
        String registerCenterType = PropertiesConfig.getApplicatinConfig("nacos.server.enable");
        // The cached value is cast unchecked to a map of service name to down URLs; with no entry,
        // both maps stay null and no cache work is done.
        Object obj = LoadCacheFactory.getInstance().getCacheManager(SERVER_DOWN_KEY).getCacheObjectByKey(SERVER_DOWN_KEY);
        Map<String, List<String>> downServices = null, temp = null;
        if (null != obj) {
            downServices = (Map<String, List<String>>) obj;
            // temp is a separate map with the same lists. Each service found in the registry is
            // removed from temp, so what remains is the cached services the registry no longer
            // lists. downServices is the cached map itself and may be shrunk and written back.
            temp = new HashMap<>();
            for (Map.Entry<String, ?> entry : downServices.entrySet()) {
                temp.put(entry.getKey(), (List<String>) entry.getValue());
            }
        }
        if ("nacos".equals(registerCenterType)) {
            listInfo = getNacosServers(temp, downServices);
        } else {
            listInfo = getEurekaServers(temp, downServices);
        }
        // total counts services found in the registry plus cached services the registry no longer
        // lists.
        data.put("total", listInfo.size());
        data.put("rows", listInfo);
        return data;
    }

    private List<Map<String, Object>> getEurekaServers(Map<String, List<String>> temp,
                                                       Map<String, List<String>> downServices) {
        List<Map<String, Object>> listInfo = new ArrayList<>();
        boolean ifUpdateCache = false;
        // One row is built for each registered application, with the cached down URLs merged in.
        Applications apps = DiscoveryManager.getInstance().getEurekaClient().getApplications();
        for (Application app : apps.getRegisteredApplications()) {
            Map<String, Object> appMap = new HashMap<String, Object>();
            appMap.put("serverName", app.getName());
            List<InstanceInfo> list = app.getInstances();
            // serverNum is the registry's instance count; cached down URLs are not added to it.
            appMap.put("serverNum", list.size());
            int up = 0, down = 0;
            List ups = new ArrayList();
            List downs = new ArrayList();
            List<String> downUrls = new ArrayList<>();
            // downUrls is the same list object held in downServices and temp, not a copy.
            if (null != downServices && downServices.containsKey(app.getName())) {
                downUrls = downServices.get(app.getName());
                // 若服务已无该实例，移除服务
                temp.remove(app.getName());
            }
            for (InstanceInfo info : list) {
                Map<String, Object> infoMap = new HashMap<String, Object>();
                String homeUrl = info.getHomePageUrl();
                infoMap.put("contextPath", "");
                // RECEIVE-SERVER rows get the context path "receive/" unless the home URL already
                // contains "/receive".
                if ("RECEIVE-SERVER".equals(app.getName()) && homeUrl.indexOf("/receive") == -1) {
                    infoMap.put("contextPath", "receive/");
                }
                String address = info.getIPAddr();//获取ip地址
                homeUrl = homeUrl.replaceAll(info.getHostName(), address);//替换成ip地址
                // The Eureka status string decides up or down, compared case-insensitively with
                // "UP".
                if (info.getStatus().toString().equalsIgnoreCase("UP")) {
                    // The key is the IP-based home URL plus the context path, so cached entries
                    // must be written in that same form to hide an up instance.
                    String ckey = homeUrl + infoMap.get("contextPath");
                    // 从已缓存的数据中也查找一下，若存在说明已离线,保存地址
                    if (!downUrls.contains(ckey)) {
                        up++;
                        // The status page is built from the original home URL, which still has the
                        // host name, not the IP.
                        infoMap.put("statusPageUrl", info.getHomePageUrl() + "info");
                        infoMap.put("homePageUrl", homeUrl);
                        ups.add(infoMap);
                        appMap.put("up", ups);
                    }
                } else {
                    // Non-UP instances are counted and listed as down whether or not they also
                    // appear in the cached list.
                    down++;
                    infoMap.put("statusPageUrl", homeUrl);
                    infoMap.put("homePageUrl", homeUrl);
                    downs.add(infoMap);
                    appMap.put("down", downs);
                }
            }
            if (null != downServices && downServices.containsKey(app.getName())) {
                // A cached entry with an empty URL list is dropped from downServices, and
                // ifUpdateCache asks for the cache to be written back.
                if (downUrls.isEmpty()) {
                    ifUpdateCache = true;
                    downServices.remove(app.getName());
                } else {
                    // 部分下线
                    for (String key : downUrls) {
                        Map<String, Object> infoMap = new HashMap<String, Object>();
                        down++;
                        infoMap.put("contextPath", "");
                        infoMap.put("statusPageUrl", key);
                        infoMap.put("homePageUrl", key);
                        downs.add(infoMap);
                        appMap.put("down", downs);
                    }
                }
            }
            appMap.put("statusUp", up);
            appMap.put("statusDown", down);
            listInfo.add(appMap);
        }
        // 若Eureka中已无服务，依旧保存缓存服务
        if (!StrUtil.isEmpty(temp) && !temp.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : temp.entrySet()) {
                Map<String, Object> appMap = new HashMap<String, Object>();
                appMap.put("serverName", entry.getKey());
                List<String> downUrls = entry.getValue();
                appMap.put("serverNum", downUrls.size());
                List details = new ArrayList<>();
                for (String val : downUrls) {
                    Map<String, Object> infoMap = new HashMap<String, Object>();
                    infoMap.put("contextPath", "");
                    infoMap.put("statusPageUrl", val);
                    infoMap.put("homePageUrl", val);
                    details.add(infoMap);
                    appMap.put("down", details);
                }
                // Cache-only rows carry statusUp as the string "0", while registry rows carry an
                // int.
                appMap.put("statusUp", "0");
                appMap.put("statusDown", downUrls.size());
                listInfo.add(appMap);
            }
        }
        // ifUpdateCache is set only when downServices is non-null. The cache is removed once no
        // service is left, and otherwise stored again for 300.
        if (ifUpdateCache) {
            if (downServices.isEmpty()) {
                LoadCacheFactory.getInstance().getCacheManager(SERVER_DOWN_KEY).removeCacheObject(SERVER_DOWN_KEY);
            } else {// 部分服务已上线，更新缓存
                LoadCacheFactory.getInstance().getCacheManager(SERVER_DOWN_KEY).createCacheObject(SERVER_DOWN_KEY, downServices, 300);
            }
        }
        return listInfo;
    }

    /**
     * 获取nacos平台服务
     *
     * @param temp
     * @param downServices
     * @return
     */
    private List<Map<String, Object>> getNacosServers(Map<String, List<String>> temp,
                                                      Map<String, List<String>> downServices) {
        // Failures in the setup or service listing are logged in the outer catch, and the rows
        // built so far are returned.
        List<Map<String, Object>> listInfo = new ArrayList<>();
        try {
            // 初始化属性配置
            getNamingService();
            String groupName = StrUtil.doNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.group"), "DEFAULT_GROUP");
            boolean auth = StrUtil.isNotNull(PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.username"));
            // Here the token is refreshed up front whenever auth is configured, because the
            // per-service fallback below reuses it.
            if (auth && (StrUtil.isNull(sharedToken) || System.currentTimeMillis() >= sharedTokenExpire)) {
                sharedToken = getAccessToken();
            }
            //获取到服务列表
            ListView<String> services = NaocsService.getInstance().getMyNamingService().getServicesOfServer(1, 100, groupName);
            // 记录服务是否需更新缓存
            // 为使用Lambda中使用，需定义为final类型
            final Map<String, String> editCacheFlag = new HashMap() {{
                // "F" means no cache write; it turns "T" when a cached service with an empty URL
                // list is removed.
                put("flag", "F");
            }};
            if (StrUtil.isEmpty(services) && auth) {
                // 用户名密码模式下获取服务列表
                services = getNacosService(sharedToken, groupName, 1L, 100L);
            }
            if (!StrUtil.isEmpty(services) && services.getCount() > 0) {
                logger.info(JSON.toJSONString(services.getData()));
                // The services are handled one at a time; an exception for one service is logged,
                // that service gets no row, and the rest go on.
                services.getData().stream().forEach(item -> {
                    try {
                        Map<String, Object> appMap = new HashMap<String, Object>();
                        List<Instance> list = NaocsService.getInstance().getMyNamingService()
                                .getAllInstances(item, groupName, false);
                        // With auth, an empty SDK result is retried over HTTP using the shared
                        // token.
                        if (StrUtil.isEmpty(list) && auth) {
                            list = getInsResult(sharedToken, item, groupName);
                        }
                        appMap.put("serverName", item);
                        appMap.put("serverNum", list.size());
                        int up = 0, down = 0;
                        List ups = new ArrayList();
                        List downs = new ArrayList();
                        List<String> downUrls = new ArrayList<>();
                        if (null != downServices && downServices.containsKey(item)) {
                            downUrls = downServices.get(item);
                            // 若服务已无该实例，移除服务
                            temp.remove(item);
                        }
                        for (Instance instance : list) {
                            Map<String, Object> infoMap = new HashMap<String, Object>();
                            String homeUrl = "http://" + instance.getIp() + ":" + instance.getPort();
                            // The context_path metadata value gets a trailing slash, e.g. "api"
                            // becomes "api/"; a missing value gives "".
                            if (StrUtil.isNull(instance.getMetadata().get("context_path"))) {
                                infoMap.put("contextPath", "");
                            } else {
                                infoMap.put("contextPath", instance.getMetadata().get("context_path") + "/");
                            }
                            // Nacos rows use the instance's enabled flag, not its health, to
                            // decide up or down.
                            if (instance.isEnabled()) {
                                String ckey = homeUrl + infoMap.get("contextPath");
                                // 从已缓存的数据中也查找一下，若存在说明已离线,保存地址
                                if (!downUrls.contains(ckey)) {
                                    up++;
                                    // The status page path is "/info" here because homeUrl has no
                                    // trailing slash.
                                    infoMap.put("statusPageUrl", homeUrl + "/info");
                                    infoMap.put("homePageUrl", homeUrl);
                                    ups.add(infoMap);
                                    appMap.put("up", ups);
                                }
                            } else {
                                down++;
                                infoMap.put("statusPageUrl", homeUrl);
                                infoMap.put("homePageUrl", homeUrl);
                                downs.add(infoMap);
                                appMap.put("down", downs);
                            }
                        }
                        // Same merge as for Eureka: an empty cached list removes the service from
                        // the cache; otherwise every cached URL is added as a down row.
                        if (null != downServices && downServices.containsKey(item)) {
                            if (downUrls.isEmpty()) {
                                editCacheFlag.put("flag", "T");
                                downServices.remove(item);
                            } else {
                                // 部分下线
                                for (String key : downUrls) {
                                    Map<String, Object> infoMap = new HashMap<String, Object>();
                                    down++;
                                    infoMap.put("contextPath", "");
                                    infoMap.put("statusPageUrl", key);
                                    infoMap.put("homePageUrl", key);
                                    downs.add(infoMap);
                                    appMap.put("down", downs);
                                }
                            }
                        }
                        appMap.put("statusUp", up);
                        appMap.put("statusDown", down);
                        listInfo.add(appMap);
                    } catch (Exception e) {
                        logger.error("getInsResult执行出错：", e);
                    }
                });
                // 若Nacos中已无服务，依旧保存缓存服务
                if (!StrUtil.isEmpty(temp) && !temp.isEmpty()) {
                    for (Map.Entry<String, List<String>> entry : temp.entrySet()) {
                        Map<String, Object> appMap = new HashMap<String, Object>();
                        appMap.put("serverName", entry.getKey());
                        List<String> downUrls = entry.getValue();
                        appMap.put("serverNum", downUrls.size());
                        List details = new ArrayList<>();
                        for (String val : downUrls) {
                            Map<String, Object> infoMap = new HashMap<String, Object>();
                            infoMap.put("contextPath", "");
                            infoMap.put("statusPageUrl", val);
                            infoMap.put("homePageUrl", val);
                            details.add(infoMap);
                            appMap.put("down", details);
                        }
                        appMap.put("statusUp", "0");
                        appMap.put("statusDown", downUrls.size());
                        listInfo.add(appMap);
                    }
                }
                // The flag becomes "T" only inside a downServices null check, so downServices is
                // non-null here.
                if ("T".equals(editCacheFlag.get("flag"))) {
                    if (downServices.isEmpty()) {
                        // Once no cached service is left, the cache entry is removed; otherwise
                        // the reduced map is stored again for 300.
                        LoadCacheFactory.getInstance().getCacheManager(SERVER_DOWN_KEY).removeCacheObject(SERVER_DOWN_KEY);
                    } else {// 部分服务已上线，更新缓存
                        LoadCacheFactory.getInstance().getCacheManager(SERVER_DOWN_KEY).createCacheObject(SERVER_DOWN_KEY, downServices, 300);
                    }
                }
            }
        } catch (Exception e1) {
            logger.error("getNacosServers执行出错：", e1);
        }
        return listInfo;
    }

    /**
     * The returned naming service is discarded; the call only makes sure it exists and lets its
     * exception reach the caller.
     */
    private void getNamingService() throws Exception {
        NaocsService.getInstance().getMyNamingService();
    }

    /**
     * Static, so every RegisterCenterClient instance shares one token and one expiry.
     */
    private static transient String sharedToken = null;

    /**
     * When the shared token runs out, from the tokenTtl (seconds) of the login reply.
     */
    private static transient long sharedTokenExpire = 0;

    /**
     * Posts the configured username and password to the login path through the naming service's
     * HTTP proxy and returns the accessToken field of the JSON reply.
     */
    private String getAccessToken() throws Exception {
        // 授权请求
        Map<String, String> map = new HashMap<>();
        map.put("username", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.username"));
        map.put("password", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.password"));
        String loginUrl = "/nacos/v1/auth/login";
        String result = NaocsService.getInstance().getMyNamingService().getClientHttpProxy().reqApi(loginUrl,
                map, "POST");
        JSONObject jsonObject = JSONObject.parseObject(result);
        String accessToken = jsonObject.getString("accessToken");
        // tokenTtl is in seconds, so a TTL of 18000 sets the expiry 18,000,000 ms ahead; a missing
        // tokenTtl reads as 0, so the token is refreshed on the next check.
        sharedTokenExpire = System.currentTimeMillis() + jsonObject.getLongValue("tokenTtl") * 1000;
        logger.info("accessToken obtained: {}", StrUtil.isNotNull(accessToken));
        return accessToken;
    }

    /**
     * Fetches one page of service names over HTTP and builds a ListView from the reply's "count"
     * and "doms" fields, so callers can treat it like the SDK result.
     */
    private ListView<String> getNacosService(String accessToken, String groupName, long current, long size)
            throws Exception {
        Map<String, String> mapService = new HashMap<>();
        mapService.put("accessToken", accessToken);
        mapService.put("groupName", groupName);
        mapService.put("pageSize", String.valueOf(size));
        mapService.put("pageNo", String.valueOf(current));
        String url = "/nacos/v1/ns/service/list";
        // The configured namespace is sent with the request, alongside the token, group and paging
        // values.
        mapService.put("namespaceId", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.namespace"));
        String serviceResult = NaocsService.getInstance().getMyNamingService().getClientHttpProxy().reqApi(url,
                mapService, "GET");
        logger.info("getNacosService serviceResult ={}", serviceResult);
        JsonNode json = JacksonUtils.toObj(serviceResult);
        ListView<String> listView = new ListView<>();
        listView.setCount(json.get("count").asInt());
        listView.setData(JacksonUtils.toObj(json.get("doms").toString(), new TypeReference<List<String>>() {}));
        return listView;
    }

    /**
     * Asks for the service's instances over HTTP and returns its hosts; any failure is logged and
     * gives an empty list.
     */
    private List<Instance> getInsResult(String accessToken, String serviceName, String groupName) throws Exception {
        Map<String, String> params = new HashMap<>(16);
        // Joining an empty list gives no cluster names.
        String clusterString = StringUtils.join(new ArrayList<>(), ",");
        params.put("namespaceId", PropertiesConfig.getApplicatinConfig("spring.cloud.nacos.discovery.namespace"));
        // The service name is sent in Nacos grouped form, built from the service and group names.
        params.put("serviceName", NamingUtils.getGroupedName(serviceName, groupName));
        params.put("clusters", clusterString);
        params.put("udpPort", "0");
        params.put("clientIP", NetUtils.localIP());
        // healthyOnly is false, so unhealthy instances are returned as well, matching the SDK
        // calls above.
        params.put("healthyOnly", String.valueOf(false));
        params.put("accessToken", accessToken);
        String serviceResult = null;
        String url = "/nacos/v1/ns/instance/list";
        List<Instance> list = new ArrayList<>();
        try {
            serviceResult = NaocsService.getInstance().getMyNamingService().getClientHttpProxy().reqApi(url, params,
                    "GET");
            ServiceInfo serviceInfo = null;
            // An empty reply leaves serviceInfo null, and an empty list is returned.
            if (StringUtils.isNotEmpty(serviceResult)) {
                serviceInfo = JacksonUtils.toObj(serviceResult, ServiceInfo.class);
            }
            if (serviceInfo != null) {
                list = serviceInfo.getHosts();
            }
            logger.info("getInsResult serviceResult={}; hosts ={}", serviceResult, JSON.toJSONString(list));
        } catch (Exception e) {
            logger.error("getInsResult 执行出错：", e);
        }
        return list;
    }
}
