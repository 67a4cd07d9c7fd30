package com.velsavex.aep.mqmsgpush.sdk;

/**
 * 说明  处理Mq消息推送中的消息
 */
public interface IMsgListener {
    /**
     * Runs on the consumer's single worker thread; the message is acknowledged after it returns.
     */
    void onMessage(String message);
}
