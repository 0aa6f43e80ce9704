/*
 * Takes this instance out of and back into Eureka discovery through the singleton
 * DiscoveryManager, and returns a Chinese status message. offLine shuts the discovery component
 * down; online brings it back only when the instance status is not UP, using the client and
 * instance configs the manager still holds.
 */
package com.norvevo.cloud;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.EurekaClientConfig;

public class EurekaService implements RegistrySuper{
    @Override
    public String offLine(){
        DiscoveryManager.getInstance().shutdownComponent();
        return "下线成功";
    }

    @Override
    public String online(){
        InstanceInfo.InstanceStatus instanceStatus = ApplicationInfoManager.getInstance().getInfo().getStatus();
        if(!InstanceInfo.InstanceStatus.UP.equals(instanceStatus)){
            // Both configs are read from the current manager before initComponent rebuilds the
            // component with them.
            EurekaClientConfig clientConfig = DiscoveryManager.getInstance().getEurekaClientConfig();
            EurekaInstanceConfig instanceConfig = DiscoveryManager.getInstance().getEurekaInstanceConfig();
            ApplicationInfoManager.getInstance().setInstanceStatus(InstanceInfo.InstanceStatus.UP);
            DiscoveryManager.getInstance().initComponent(instanceConfig,clientConfig);
            return "上线成功";
        }else{
            return "服务处于发布状态不需上线操作";
        }
    }

}
