/*
 * Lazily starts a combined broker and controller node with a temporary log directory and hands out
 * its address; a shutdown hook stops the node and deletes the directory. The synchronized lazy
 * start lets concurrent callers share one broker, and settings() builds on that address.
 */
package org.jalrenor.eventing.facade;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.commons.io.FileUtils;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;

/**
 * One in-process single-node KRaft Kafka broker on free loopback ports, started once per JVM.
 */
final class TestBroker {
    private static String bootstrapServers;

    private TestBroker() {
    }

    static synchronized String bootstrapServers() throws Exception {
        if (bootstrapServers == null) {
            int port = freePort();
            int controllerPort = freePort();
            String dir = Files.createTempDirectory("kafka").toString();
            // Storage must be formatted with a cluster id and release version before the server
            // can start; the formatter's output is discarded.
            new Formatter().setPrintStream(new PrintStream(OutputStream.nullOutputStream())).setNodeId(1)
                    .setClusterId(Uuid.randomUuid().toString()).setControllerListenerName("CONTROLLER")
                    .addDirectory(dir).setMetadataLogDirectory(dir)
                    .setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).run();
            // A single voter on the controller port; offsets-topic replication 1 because there is
            // only one broker; no initial rebalance delay, so a new group gets partitions at once;
            // automatic topic creation off, so sends to an unknown topic fail.
            KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(Map.of(
                    "process.roles", "broker,controller",
                    "node.id", "1",
                    "controller.quorum.voters", "1@127.0.0.1:" + controllerPort,
                    "listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort,
                    "controller.listener.names", "CONTROLLER",
                    "log.dirs", dir,
                    "offsets.topic.replication.factor", "1",
                    "group.initial.rebalance.delay.ms", "0",
                    "auto.create.topics.enable", "false")), Time.SYSTEM);
            server.startup();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                server.shutdown();
                FileUtils.deleteQuietly(new File(dir));
            }));
            // Set only after a start that succeeds, so a failed start is tried again on the next
            // call.
            bootstrapServers = "127.0.0.1:" + port;
        }
        return bootstrapServers;
    }

    // a short max.block.ms makes a send to a missing topic fail fast
    static Map<String, Object> settings() throws Exception {
        return Map.of("bootstrap.servers", bootstrapServers(), "max.block.ms", 2000);
    }

    /**
     * Binding port 0 yields a free ephemeral port; the socket is closed before the number is
     * returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
