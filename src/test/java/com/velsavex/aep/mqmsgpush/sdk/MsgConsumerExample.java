/*
 * Command-line demo: initializes with server, tenant, token, certificate and optional topic names,
 * prints each message, waits for Enter, then destroys the consumer, even if init failed.
 */
package com.velsavex.aep.mqmsgpush.sdk;

import java.util.Arrays;

/**
 * 说明  示例：接收推送的消息并逐行打印，按回车或输入结束时释放
 */
public class MsgConsumerExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: <ip:port> <tenantId> <token> <certFilePath> [topicName...]");
            return;
        }
        IMsgConsumer consumer = new MqMsgConsumer();
        if (consumer.init(args[0], args[1], args[2], args[3],
                Arrays.asList(args).subList(4, args.length), System.out::println)) {
            consumer.start();
            System.in.read();
        }
        consumer.destroy();
    }
}
