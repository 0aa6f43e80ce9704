package com.norvevo.cloud;

/**
 * Implemented by the Eureka and Nacos services returned from RegistryFactory.
 */
public interface RegistrySuper {

    /**
     * 服务下线
     *
     * @return 返回成功或者失败信息
     */
    public String offLine();

    /**
     * 服务上线
     *
     * @return 返回成功或者失败信息
     */
    public String online();
}
