/*
 * Subscribes to Pulsar topics under the fixed "aep-msgpush" tenant and the caller's tenant
 * namespace, and hands each message's UTF-8 text to a listener on one background thread. init()
 * builds a token-authenticated TLS client and a shared subscription named after the tenant ID,
 * start() submits the receive loop, stop() clears the running flag and cancels that loop, and
 * destroy() stops, closes the client and shuts the thread pool. The three volatile flags carry
 * state between the caller's thread and the worker. Calls must follow the order init, then start,
 * and after destroy the instance cannot be initialised again.
 */
package com.velsavex.aep.mqmsgpush.sdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.apache.pulsar.client.api.SubscriptionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明  Mq消息推送的消费者
 */
public class MqMsgConsumer implements IMsgConsumer {
    private static final Logger log = LoggerFactory.getLogger(MqMsgConsumer.class);

    /**
     * Prefix of every topic name: with tenant "t1" and topic "dev", the subscribed topic is
     * "aep-msgpush/t1/dev".
     */
    private static final String pulsarMqTenant = "aep-msgpush";

    private PulsarClient mClient = null;
    private Consumer<byte[]> mConsumer = null;
    private IMsgListener mMsgListener = null;

    /**
     * isInit gates start(); isStop is true whenever no loop should run, so a fresh instance counts
     * as stopped; isDestroy makes any later init() throw.
     */
    private volatile boolean isInit = false;
    private volatile boolean isStop = true;
    private volatile boolean isDestroy = false;
    /**
     * The pool has a single thread, so listener calls never overlap and messages are handled one
     * at a time; the pool lives as long as the instance and is shut down in destroy().
     */
    private ExecutorService es = Executors.newFixedThreadPool(1);
    private Future<?> mFuture = null;

    @Override
    public boolean init(String server, String tenantId, String token, String certFilePath, List<String> topicNames, IMsgListener msgListener) throws Exception {
        if (isDestroy) {
            log.error("已经destroy，不再执行初始化操作！！");
            throw new RuntimeException("已经destroy，不再执行初始化操作！！");
        }
        // A repeated init() on a live instance returns true without touching its client, so the
        // new arguments are ignored.
        if (isInit) {
            log.warn("已经初始化成功，不再执行初始化操作！！");
            return true;
        }

        if (msgListener == null) {
            log.error("msgListener没有指定");
            throw new RuntimeException("msgListener没有指定");
        }
        mMsgListener = msgListener;

        if (!server.startsWith("pulsar")) {
            server = "pulsar+ssl://" + server;
        }
        try {
            mClient = PulsarClient.builder()
                    .serviceUrl(server)
                    .tlsTrustCertsFilePath(certFilePath)
                    .authentication(AuthenticationFactory.token(token))
                    .build();

            // With null or empty topicNames the consumer matches every topic in the tenant
            // namespace by regex; for tenant "t1" the pattern is "aep-msgpush/t1/.*". Otherwise
            // each name is prefixed. A new subscription starts at the oldest retained message, and
            // any message not acknowledged within 30 seconds is delivered again.
            if (topicNames == null || topicNames.size() == 0) {
                Pattern allTopicsInNamespace =
                        Pattern.compile(pulsarMqTenant + "/" + tenantId + "/.*");
                mConsumer = mClient.newConsumer()
                        .subscriptionName(tenantId)
                        .topicsPattern(allTopicsInNamespace)
                        .subscriptionType(SubscriptionType.Shared)
                        .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest)
                        .ackTimeout(30, TimeUnit.SECONDS)
                        .subscribe();
            } else {
                List<String> topics = new ArrayList<>();
                for (String topic : topicNames) {
                    topics.add(pulsarMqTenant + "/" + tenantId + "/" + topic);
                }

                mConsumer = mClient.newConsumer()
                        .subscriptionName(tenantId)
                        .topics(topics)
                        .subscriptionType(SubscriptionType.Shared)
                        .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest)
                        .ackTimeout(30, TimeUnit.SECONDS)
                        .subscribe();
            }


            isInit = true;
            log.info("消费者init()成功");
            return true;
        } catch (PulsarClientException e) {
            e.printStackTrace();
            log.error(e.getMessage());
            isInit = false;
            if (mClient != null) {
                mClient.closeAsync();
                mClient = null;
            }
            log.info("消费者init()失败");
            return false;
        }
    }

    @Override
    public void start() {
        if (!isInit) {
            log.error("没有init(),不能执行start()");
            return;
        }

        // isStop starts true and only start() sets it false, so a second start() while the loop is
        // running is rejected until stop() is called.
        if (!isStop) {
            log.error("当前已处于执行状态，不执行本次start()操作");
            return;
        }

        isStop = false;

        mFuture = es.submit(new Runnable() {
            @Override
            public void run() {
                // stop() clears this flag and interrupts a blocked receive().
                while (!isStop) {
                    try {
                        Message<byte[]> msg = mConsumer.receive();
                        String value = new String(msg.getValue(), StandardCharsets.UTF_8);

                        // Acknowledged only after the listener returns, so a message whose listener
                        // threw is redelivered after the ack timeout.
                        mMsgListener.onMessage(value);
                        mConsumer.acknowledge(msg);
                    } catch (Throwable t) {
                        // stop() interrupts receive(); only an interrupted cause ends the loop, and
                        // other errors are logged and retried.
                        if (t.getCause() instanceof InterruptedException) {
                            break;
                        } else {
                            t.printStackTrace();
                            log.error(t.getMessage());
                        }
                    }
                }

                log.info("停止消费");
            }
        });

        log.info("开始消费");
    }

    @Override
    public void stop() {
        // The flag is set before cancel(true) interrupts the worker, so the loop's next check ends
        // it even when the interrupt lands outside receive().
        isStop = true;
        if (mFuture != null) {
            mFuture.cancel(true);
        }
    }

    @Override
    public void destroy() {
        // Stopping first clears the loop flag, so once the client is closed under a blocked
        // receive(), the loop ends at its next check instead of retrying.
        stop();
        isInit = false;
        isDestroy = true;

        if (mClient != null) {
            try {
                mClient.close();
                mClient = null;
            } catch (PulsarClientException e) {
                e.printStackTrace();
            }
        }

        es.shutdown();
        try {
            // Waits up to 5 seconds for the worker to end before shutdownNow() interrupts it.
            es.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Interrupts a worker that outlived the wait, such as one still inside the listener.
        es.shutdownNow();

        log.info("消费者destroy");
    }
}
