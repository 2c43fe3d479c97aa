package cn.edu.evmenex.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.Child;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.net.client.SocketClient;
import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;

import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Collector mode: a collector client starts and stops recordings of the incoming records.
 */
class CollectorTest {
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    @Test
    void recordingHoldsTheRecordsBetweenStartAndStop(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("rec");
        long elapsed;
        SocketClient collector = new SocketClient("localhost", 18250)
                .setRemoteAppType(AppType.APP_TYPE_MANAGER_MODULE)
                .setClientInfo(SocketFrame.newBuilder().setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                        .setExtraType(ByteString.copyFrom(new byte[] {5})).build())
                .setHandlerAdapter(new Replies());
        try (Child anchor = Child.anchor(dir, "ttyUSB36", "1.0,2.0,0.5");
             Child manager = Child.launch(dir, "serial", "-c", Child.path("config/serial.properties"), "-C", "ttyUSB36",
                     "--local", "-p", "18250", "manager", "--local", "-P", "18250", "--collector", folder.toString(),
                     "-a", "1000")) {
            manager.waitFor("Serial is connected", 30);
            new Thread(() -> collector.connect(false)).start();
            manager.waitFor("Collector is connected.", 30);

            assertEquals("[0]", command(collector, new byte[] {0}, ""));
            long start = System.currentTimeMillis();
            assertEquals("[1, 1]", command(collector, new byte[] {1, 1, 0}, "a.json"));
            // Each written record ends with CR LF.
            long end = start + 30000;
            while (!Files.exists(folder.resolve("a.json"))
                    || Files.readString(folder.resolve("a.json")).split("\r\n", -1).length <= 10) {
                assertTrue(System.currentTimeMillis() < end, manager.output());
                Thread.sleep(100);
            }
            assertEquals("[1, 1]", command(collector, new byte[] {1, 2, (byte) 200}, ""));
            assertEquals("[1, 2]", replies.poll(5, TimeUnit.SECONDS));
            elapsed = System.currentTimeMillis() - start;
            assertEquals("[1, 0]", command(collector, new byte[] {1, 1, 0}, "../x.json"));
            assertFalse(Files.exists(dir.resolve("x.json")));
            // A file named like a quit word is recorded too, and the manager stays up.
            assertEquals("[1, 1]", command(collector, new byte[] {1, 1, 0}, "q"));
            collector.disconnect();
        }
        String[] lines = Files.readString(folder.resolve("a.json")).trim().split("\r\n");
        assertTrue(lines.length >= 10, lines.length + " records");
        for (int i = 0; i < lines.length; i++) {
            RecordFile.Builder record = RecordFile.newBuilder();
            JsonFormat.parser().merge(lines[i], record);
            assertEquals(i + 1, record.getRecordHeader().getRecordId());
            long seconds = record.getRecordHeader().getDataTimestamp().getSeconds();
            assertTrue(seconds >= 0 && seconds * 1000 <= elapsed, seconds + " s of " + elapsed + " ms");
        }
    }

    private String command(SocketClient collector, byte[] head, String name) throws InterruptedException {
        collector.send(SocketFrame.newBuilder().setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                .setExtraType(ByteString.copyFrom(new byte[] {0}))
                .setPayload(ByteString.copyFrom(head).concat(ByteString.copyFromUtf8(name))).build());
        return replies.poll(5, TimeUnit.SECONDS);
    }

    @ChannelHandler.Sharable
    private class Replies extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            SocketFrame frame = (SocketFrame) msg;
            if (frame.getType() == SocketFrame.MessageType.MSG_TYPE_CMD) {
                replies.add(Arrays.toString(frame.getPayload().toByteArray()));
            }
        }
    }
}
