/*
 * Exercises MqMsgConsumer against an in-process Pulsar broker that serves TLS and checks tokens
 * signed with a fresh HS256 key. startBroker builds the broker, one tenant and one namespace per
 * test before any test runs. Each test then starts a consumer through started() and publishes
 * through the shared admin-token producer client. It reads whatever its listener pushed into
 * mReceived with next(). Separate namespaces keep messages from crossing between tests, and
 * stopBroker closes everything once all tests finish.
 */
package com.velsavex.aep.mqmsgpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

import org.apache.pulsar.PulsarStandalone;
import org.apache.pulsar.PulsarStandaloneBuilder;
import org.apache.pulsar.broker.ServiceConfiguration;
import org.apache.pulsar.broker.authentication.AuthenticationProviderToken;
import org.apache.pulsar.broker.authentication.utils.AuthTokenUtils;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.impl.auth.AuthenticationToken;
import org.apache.pulsar.common.policies.data.TenantInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.jsonwebtoken.SignatureAlgorithm;

/**
 * Runs MqMsgConsumer against a real Pulsar broker started in-process, with TLS and token authentication.
 */
public class MqMsgConsumerTest {
    private static PulsarStandalone sStandalone;
    private static PulsarAdmin sAdmin;
    private static PulsarClient sProducerClient;
    /**
     * Host and port of the TLS listener with no scheme, as init expects it.
     */
    private static String sServer;
    /**
     * Token for role customer, signed with the same key as the admin token; every consumer under
     * test authenticates with it.
     */
    private static String sToken;
    private static String sCertFile;

    @BeforeClass
    public static void startBroker() throws Exception {
        File dir = Files.createTempDirectory("pulsar").toFile();
        sCertFile = new File(dir, "cert.pem").getPath();
        String keyFile = new File(dir, "key.pem").getPath();
        // Self-signed localhost certificate valid one day; the broker serves it and consumers get
        // the same file to verify it, so an openssl binary must be on the PATH and any non-zero
        // exit fails setup.
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=localhost", "-keyout", keyFile, "-out", sCertFile).inheritIO().start().waitFor());
        File bookieConf = new File(dir, "bookie.conf");
        // Bookie configuration passed to the standalone; allowLoopback lets the bookie run on the
        // loopback interface.
        Files.writeString(bookieConf.toPath(), "allowLoopback=true\n");

        SecretKey key = AuthTokenUtils.createSecretKey(SignatureAlgorithm.HS256);
        String adminToken = AuthTokenUtils.createToken(key, "admin", Optional.empty());
        sToken = AuthTokenUtils.createToken(key, "customer", Optional.empty());
        // The plain port serves the producer client, the TLS port serves consumers and the web
        // port serves admin calls.
        int brokerPort = freePort();
        int tlsPort = freePort();
        int webPort = freePort();

        ServiceConfiguration conf = new ServiceConfiguration();
        conf.setClusterName("standalone");
        conf.setAdvertisedAddress("localhost");
        conf.setBrokerServicePort(Optional.of(brokerPort));
        conf.setBrokerServicePortTls(Optional.of(tlsPort));
        conf.setWebServicePort(Optional.of(webPort));
        conf.setTlsCertificateFilePath(sCertFile);
        conf.setTlsKeyFilePath(keyFile);
        conf.setAuthenticationEnabled(true);
        conf.setAuthenticationProviders(Set.of(AuthenticationProviderToken.class.getName()));
        // The token provider reads its secret from this property; the data URL carries the base64
        // key inline, so no key file is written.
        conf.getProperties().setProperty("tokenSecretKey", "data:;base64," + AuthTokenUtils.encodeKeyBase64(key));
        // admin is a superuser so it can create tenants and namespaces, and the broker's own
        // internal client also authenticates as admin.
        conf.setSuperUserRoles(Set.of("admin"));
        conf.setBrokerClientAuthenticationPlugin(AuthenticationToken.class.getName());
        conf.setBrokerClientAuthenticationParameters("token:" + adminToken);
        // A single bookie stores every ledger, so ensemble and both quorums must be 1.
        conf.setManagedLedgerDefaultEnsembleSize(1);
        conf.setManagedLedgerDefaultWriteQuorum(1);
        conf.setManagedLedgerDefaultAckQuorum(1);

        // withWipeData clears stored data at startup; stream storage and the functions worker are
        // switched off.
        sStandalone = PulsarStandaloneBuilder.instance().withWipeData(true).withNoStreamStorage(true)
                .withBkDir(new File(dir, "bk").getPath()).withBkPort(freePort()).build();
        sStandalone.setConfig(conf);
        sStandalone.setConfigFile(bookieConf.getPath());
        sStandalone.setNoFunctionsWorker(true);
        sStandalone.start();

        sAdmin = PulsarAdmin.builder().serviceHttpUrl("http://localhost:" + webPort)
                .authentication(AuthenticationFactory.token(adminToken)).build();
        // The allowed cluster must match the name given to setClusterName.
        sAdmin.tenants().createTenant("aep-msgpush", TenantInfo.builder().allowedClusters(Set.of("standalone")).build());
        // No namespace named missing is created, which initAndStartErrors relies on; other exists
        // only as a foreign namespace for the tenant-wide test.
        for (String tenantId : Arrays.asList("topics", "all", "other", "errors", "stop", "destroy", "redeliver")) {
            sAdmin.namespaces().createNamespace("aep-msgpush/" + tenantId);
        }
        sProducerClient = PulsarClient.builder().serviceUrl("pulsar://localhost:" + brokerPort)
                .authentication(AuthenticationFactory.token(adminToken)).build();
        sServer = "localhost:" + tlsPort;
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Clients are closed before the broker they are connected to.
        sProducerClient.close();
        sAdmin.close();
        sStandalone.close();
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed before the number is
     * returned, so the port is only known free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * tenantId is used as the namespace part of the topic name; send blocks until the broker has
     * stored the message.
     */
    private static void send(String tenantId, String topic, String message) throws Exception {
        sProducerClient.newProducer().topic("aep-msgpush/" + tenantId + "/" + topic).create()
                .send(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A fresh queue per test, since JUnit builds a new instance for each test method.
     */
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();

    /**
     * Returns null if nothing arrives in time, which tests use to assert that no message was
     * delivered.
     */
    private String next(int seconds) throws InterruptedException {
        return mReceived.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * Counts live threads named like Pulsar client threads, to detect a client left running after
     * a failed init.
     */
    private static long clientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pulsar-client")).count();
    }

    private static MqMsgConsumer started(String tenantId, List<String> topicNames, IMsgListener listener)
            throws Exception {
        MqMsgConsumer consumer = new MqMsgConsumer();
        // The test fails here if init returns false; start is called only after a successful init.
        assertTrue(consumer.init(sServer, tenantId, sToken, sCertFile, topicNames, listener));
        consumer.start();
        return consumer;
    }

    @Test
    public void receivesListedTopicsOnly() throws Exception {
        MqMsgConsumer consumer = started("topics", Arrays.asList("t1", "t2"), mReceived::add);
        // A second init returns true, yet its null topic list and new listener take no effect:
        // "second listener" must never appear.
        assertTrue(consumer.init(sServer, "topics", sToken, sCertFile, null, m -> mReceived.add("second listener")));
        // t3 is not in the list; the null poll after the two expected messages shows it was never
        // delivered, and the Chinese text checks UTF-8 round-tripping.
        send("topics", "t3", "not listed");
        send("topics", "t1", "one");
        send("topics", "t2", "two 消息");
        assertEquals(Set.of("one", "two 消息"), Set.of(next(10), next(10)));
        assertNull(next(2));
        consumer.destroy();
    }

    @Test
    public void receivesEveryTopicOfTheTenantWithoutTopicList() throws Exception {
        // Sent before any consumer exists but still expected, so a tenant-wide consumer must read
        // messages published before it subscribed.
        send("all", "t1", "one");
        MqMsgConsumer consumer = started("all", null, mReceived::add);
        send("other", "t1", "other tenant");
        // A topic created after start must still be picked up, while the message in namespace
        // other must never arrive.
        send("all", "created-after-start", "two");
        assertEquals(Set.of("one", "two"), Set.of(next(10), next(10)));
        assertNull(next(2));
        consumer.destroy();
    }

    @Test
    public void initAndStartErrors() throws Exception {
        // A null listener is rejected with an exception rather than a false result.
        assertThrows(RuntimeException.class,
                () -> new MqMsgConsumer().init(sServer, "errors", sToken, sCertFile, null, null));
        assertFalse(new MqMsgConsumer().init("pulsar+ssl://:::bad", "errors", sToken, sCertFile, null, mReceived::add));
        long clientThreads = clientThreads();
        // init fails for a namespace that does not exist, and must not leave Pulsar client threads
        // behind; the loop allows up to ten seconds for them to exit.
        assertFalse(new MqMsgConsumer().init(sServer, "missing", sToken, sCertFile, Arrays.asList("t1"), mReceived::add));
        for (int i = 0; i < 10 && clientThreads() > clientThreads; i++) {
            Thread.sleep(1000);
        }
        assertEquals(clientThreads, clientThreads());

        MqMsgConsumer consumer = new MqMsgConsumer();
        // start before init neither fails nor begins delivery, and the later init leaves the
        // consumer unstarted, so nothing arrives.
        consumer.start();
        assertTrue(consumer.init(sServer, "errors", sToken, sCertFile, Arrays.asList("t1"), mReceived::add));
        send("errors", "t1", "not started");
        assertNull(next(2));
        consumer.destroy();
    }

    @Test
    public void stopHoldsMessagesUntilStartAgain() throws Exception {
        MqMsgConsumer consumer = started("stop", Arrays.asList("t1"), mReceived::add);
        send("stop", "t1", "before stop");
        assertEquals("before stop", next(10));
        consumer.stop();
        // The message sent while stopped stays with the broker and arrives after start, so stop
        // must neither acknowledge nor drop it.
        send("stop", "t1", "while stopped");
        assertNull(next(2));
        consumer.start();
        assertEquals("while stopped", next(10));
        consumer.destroy();
    }

    @Test
    public void destroyEndsReceivingWithoutWaiting() throws Exception {
        MqMsgConsumer consumer = started("destroy", Arrays.asList("t1"), mReceived::add);
        long begin = System.nanoTime();
        consumer.destroy();
        // destroy must return within five seconds; afterwards init throws and no message reaches
        // the old listener.
        assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(5));
        assertThrows(RuntimeException.class,
                () -> consumer.init(sServer, "destroy", sToken, sCertFile, null, mReceived::add));
        send("destroy", "t1", "after destroy");
        assertNull(next(2));
    }

    @Test
    public void messageIsDeliveredAgainWhenListenerThrows() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The listener throws only on its first call; the same message must then arrive again, so
        // a message whose listener threw is not acknowledged.
        MqMsgConsumer consumer = started("redeliver", Arrays.asList("t1"), m -> {
            mReceived.add(m);
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first call fails");
            }
        });
        send("redeliver", "t1", "again");
        assertEquals("again", next(10));
        // Redelivery is given up to 45 seconds to happen.
        assertEquals("again", next(45));
        consumer.destroy();
    }
}
