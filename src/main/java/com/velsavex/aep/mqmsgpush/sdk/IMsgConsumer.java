package com.velsavex.aep.mqmsgpush.sdk;

import java.util.List;

/**
 * 说明  Mq消息推送的消费者
 */
public interface IMsgConsumer {
    /**
    * @Description 初始化
    *
    * @param server 平台地址（ip:port）
    * @param tenantId 客户ID
    * @param token 订阅token
    * @param certFilePath  平台提供的ssl证书
    * @param msgListener 消息处理接口
    * @param topicNames 订阅的消息列表
    */
    boolean init(String server, String tenantId, String token, String certFilePath, List<String> topicNames, IMsgListener msgListener) throws Exception;

    /**
    * @Description 开始接收消息
    *
    */
    void start();

    /**
    * @Description 停止接收消息
    */
    void stop();

    /**
    * @Description 消息接收无效，资源已释放
    * 
    */
    void destroy();

}
