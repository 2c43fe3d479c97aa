/*
 * Runs a Netty server that accepts either TCP connections or in-process local-channel connections.
 * Each accepted connection gets a pipeline that splits varint32-length-prefixed frames, decodes
 * and encodes SocketFrame protobuf messages, watches for read idleness and hands frames to one
 * SocketServerHandler shared by all connections. The configuration setters return this for
 * chaining; the port is read when bind runs, and the heartbeat interval when each connection is
 * set up. bind blocks the calling thread until the server channel closes, so close is called from
 * another thread, after which both event loop groups are shut down.
 */
package cn.edu.evmenex.net.server;

import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.util.FileLoggerUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.DefaultEventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class SocketServer {
    private static final Logger logger = FileLoggerUtils.getLogger("net", SocketServer.class.getName(), false);
    /**
     * Reader idle timeout in milliseconds for each connection; 0 turns the idle check off, which
     * is why negative values are clamped to 0.
     */
    private int heartbeatInterval;
    private int port;
    /**
     * volatile because it is written by the thread blocked in bind and read by callers of isOpened
     * and close on other threads.
     */
    private volatile boolean isOpened;
    private volatile Channel serverChannel;
    /**
     * One instance goes into every connection's pipeline; it is marked Sharable, so Netty allows
     * this.
     */
    private SocketServerHandler serverHandler;

    /**
     * Port 0 over TCP makes the OS pick a free port; a local server instead takes the name "0".
     */
    public SocketServer() {
        heartbeatInterval = 5000;
        port = 0;
        isOpened = false;
        serverHandler = new SocketServerHandler();
    }

    public SocketServer(int port) {
        heartbeatInterval = 5000;
        isOpened = false;
        serverHandler = new SocketServerHandler();
        this.port = port;
    }

    public SocketServer setListeningPort(int port) {
        this.port = port;
        return this;
    }

    public SocketServer setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
        if (this.heartbeatInterval < 0) {
            this.heartbeatInterval = 0;
        }
        return this;
    }

    public SocketServer addAppHandler(AppType type, ChannelInboundHandlerAdapter handlerAdapter) {
        serverHandler.addAppHandler(type, handlerAdapter);
        return this;
    }

    public SocketServer setServerInfo(SocketFrame serverInfo) {
        serverHandler.setServerInfo(serverInfo);
        return this;
    }

    /**
     * Stores the port, then binds over TCP and blocks until the server closes.
     */
    public void bind(int port) {
        this.port = port;
        bind(false);
    }

    public void bind(boolean isLocal) {
        // Returns at once while an earlier bind is still listening.
        if (isOpened) {
            return;
        }
        serverHandler.setLocal(isLocal);
        // Local mode needs DefaultEventLoop for LocalServerChannel; TCP uses single-thread NIO
        // groups, so one worker thread serves every connection.
        EventLoopGroup acceptorGroup = isLocal ? new DefaultEventLoop() : new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = isLocal ? new DefaultEventLoop() : new NioEventLoopGroup(1);
        try {
            ServerBootstrap b = new ServerBootstrap()
                    .group(acceptorGroup, workerGroup)
                    .channel(isLocal ? LocalServerChannel.class : NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel channel) throws Exception {
                            // Inbound frames pass the length-prefix decoder, then ProtobufDecoder;
                            // writes from the server handler travel back through ProtobufEncoder,
                            // then the prepender that adds the length. The IdleStateHandler sends
                            // READER_IDLE to the server handler after heartbeatInterval ms without
                            // a read. The server handler goes last so it can append and remove an
                            // app handler after itself.
                            channel.pipeline().addLast(new ProtobufVarint32FrameDecoder())
                                    .addLast(new ProtobufDecoder(SocketFrame.getDefaultInstance()))
                                    .addLast(new ProtobufVarint32LengthFieldPrepender())
                                    .addLast(new ProtobufEncoder())
                                    .addLast(new IdleStateHandler(heartbeatInterval, 0, 0,
                                            TimeUnit.MILLISECONDS))
                                    .addLast(serverHandler);
                        }
                    });
            ChannelFuture f;
            if (isLocal) {
                // The local address is the port number as text, so a local client connects to a
                // LocalAddress with the same string.
                f = b.bind(new LocalAddress(String.valueOf(port))).sync();
            } else {
                // Applied only in TCP mode: a backlog of 16 pending accepts and TCP keep-alive on
                // accepted sockets.
                b = b.option(ChannelOption.SO_BACKLOG, 16)
                        .childOption(ChannelOption.SO_KEEPALIVE, true);
                f = b.bind(port).sync();
            }
            // Assigned before isOpened turns true, so close never finds isOpened true with a null
            // channel.
            serverChannel = f.channel();
            logger.info("Server start listen at {}.", port);
            isOpened = true;
            // Blocks here until the server channel closes, for example through close().
            serverChannel.closeFuture().sync();
            isOpened = false;
        } catch (Exception e) {
            // A bind failure such as a port already in use ends up here and is only logged; bind
            // then returns normally with isOpened false.
            logger.error(e.getMessage(), e);
            logger.error("Failed to start server. " + (isLocal ? "(Local server)" : String.format("(%d)", port)));
        } finally {
            try {
                logger.info("Server is shutting down.");
                acceptorGroup.shutdownGracefully().sync();
                workerGroup.shutdownGracefully().sync();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                logger.error("Exception while shutting down EventLoopGroup.");
            }
        }
    }


    /**
     * Binds over TCP on the port given to the constructor or to setListeningPort.
     */
    public void bind() {
        bind(false);
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Does nothing unless listening; closing the server channel lets the thread blocked in bind
     * finish and shut the loops down.
     */
    public void close() {
        if (isOpened) {
            serverChannel.close();
        }
    }

}
