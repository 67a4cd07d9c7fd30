package com.velsavex.aep.mqmsgpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
    private static String sServer;
    private static String sToken;
    private static String sCertFile;

    @BeforeClass
    public static void startBroker() throws Exception {
        File dir = Files.createTempDirectory("pulsar").toFile();
        sCertFile = new File(dir, "cert.pem").getPath();
        String keyFile = new File(dir, "key.pem").getPath();
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                "-subj", "/CN=localhost", "-keyout", keyFile, "-out", sCertFile).inheritIO().start().waitFor());
        File bookieConf = new File(dir, "bookie.conf");
        Files.writeString(bookieConf.toPath(), "allowLoopback=true\n");

        SecretKey key = AuthTokenUtils.createSecretKey(SignatureAlgorithm.HS256);
        String adminToken = AuthTokenUtils.createToken(key, "admin", Optional.empty());
        sToken = AuthTokenUtils.createToken(key, "customer", Optional.empty());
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
        conf.getProperties().setProperty("tokenSecretKey", "data:;base64," + AuthTokenUtils.encodeKeyBase64(key));
        conf.setSuperUserRoles(Set.of("admin"));
        conf.setBrokerClientAuthenticationPlugin(AuthenticationToken.class.getName());
        conf.setBrokerClientAuthenticationParameters("token:" + adminToken);
        conf.setManagedLedgerDefaultEnsembleSize(1);
        conf.setManagedLedgerDefaultWriteQuorum(1);
        conf.setManagedLedgerDefaultAckQuorum(1);

        sStandalone = PulsarStandaloneBuilder.instance().withWipeData(true).withNoStreamStorage(true)
                .withZkDir(new File(dir, "zk").getPath()).withBkDir(new File(dir, "bk").getPath())
                .withZkPort(freePort()).withBkPort(freePort()).withAdvertisedAddress("localhost").build();
        sStandalone.setConfig(conf);
        sStandalone.setConfigFile(bookieConf.getPath());
        sStandalone.setNoFunctionsWorker(true);
        sStandalone.start();

        sAdmin = PulsarAdmin.builder().serviceHttpUrl("http://localhost:" + webPort)
                .authentication(AuthenticationFactory.token(adminToken)).build();
        sAdmin.tenants().createTenant("aep-msgpush", TenantInfo.builder().allowedClusters(Set.of("standalone")).build());
        for (String tenantId : Arrays.asList("topics", "all", "other", "errors", "stop", "destroy", "redeliver")) {
            sAdmin.namespaces().createNamespace("aep-msgpush/" + tenantId);
        }
        sProducerClient = PulsarClient.builder().serviceUrl("pulsar://localhost:" + brokerPort)
                .authentication(AuthenticationFactory.token(adminToken)).build();
        sServer = "localhost:" + tlsPort;
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        sProducerClient.close();
        sAdmin.close();
        sStandalone.close();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void send(String tenantId, String topic, String message) throws Exception {
        sProducerClient.newProducer().topic("aep-msgpush/" + tenantId + "/" + topic).create()
                .send(message.getBytes());
    }

    private static String next(BlockingQueue<String> received, int seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void receivesListedTopicsOnly() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqMsgConsumer consumer = new MqMsgConsumer();
        assertTrue(consumer.init(sServer, "topics", sToken, sCertFile, Arrays.asList("t1", "t2"), received::add));
        assertTrue(consumer.init(sServer, "topics", sToken, sCertFile, null, m -> received.add("second listener")));
        consumer.start();
        send("topics", "t3", "not listed");
        send("topics", "t1", "one");
        send("topics", "t2", "two");
        assertEquals(Set.of("one", "two"), Set.of(next(received, 10), next(received, 10)));
        assertNull(next(received, 2));
        consumer.destroy();
    }

    @Test
    public void receivesEveryTopicOfTheTenantWithoutTopicList() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        send("all", "t1", "one");
        MqMsgConsumer consumer = new MqMsgConsumer();
        assertTrue(consumer.init(sServer, "all", sToken, sCertFile, null, received::add));
        consumer.start();
        send("other", "t1", "other tenant");
        send("all", "created-after-start", "two");
        assertEquals(Set.of("one", "two"), Set.of(next(received, 10), next(received, 10)));
        assertNull(next(received, 2));
        consumer.destroy();
    }

    @Test
    public void initAndStartErrors() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        assertThrows(RuntimeException.class,
                () -> new MqMsgConsumer().init(sServer, "errors", sToken, sCertFile, null, null));
        MqMsgConsumer rejected = new MqMsgConsumer();
        assertFalse(rejected.init("pulsar+ssl://:::bad", "errors", sToken, sCertFile, null, received::add));
        rejected.destroy();

        MqMsgConsumer consumer = new MqMsgConsumer();
        consumer.start();
        assertTrue(consumer.init(sServer, "errors", sToken, sCertFile, Arrays.asList("t1"), received::add));
        send("errors", "t1", "not started");
        assertNull(next(received, 2));
        consumer.destroy();
    }
}
