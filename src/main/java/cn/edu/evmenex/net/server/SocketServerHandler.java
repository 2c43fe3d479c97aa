/*
 * Sits last in every connection pipeline: it logs connections, answers the SocketFrame handshake
 * and control messages, and routes each connection's frames to an application handler chosen by
 * the AppType the client declares. The declared type is stored as a byte array in the channel
 * attribute "type" when an MSG_MODULE_INFO frame arrives. On every frame the handler compares the
 * last pipeline entry with the handler for that type, swaps it if needed, and forwards the frame
 * with fireChannelRead. SocketServer calls the setters before binding. A read-idle event or an
 * exception closes the connection.
 */
package cn.edu.evmenex.net.server;

import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.util.FileLoggerUtils;

import com.google.protobuf.ByteString;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

@ChannelHandler.Sharable
public class SocketServerHandler extends ChannelInboundHandlerAdapter {
    private final static Logger logger = FileLoggerUtils.getLogger("net",
            SocketServerHandler.class.getName(),
            false);
    /**
     * Set by SocketServer.bind. In local mode the remote address is not an InetSocketAddress, so
     * address logging is skipped.
     */
    private boolean isLocal;
    /**
     * The same handler instance is added to the pipeline of every client of that type, so Netty
     * rejects a second add unless that handler is Sharable.
     */
    private HashMap<AppType, ChannelInboundHandlerAdapter> appHandlers;
    /**
     * Frame sent back to accept a valid MSG_MODULE_INFO; while it is null, every announcement is
     * rejected.
     */
    private SocketFrame serverInfo;

    public SocketServerHandler() {
        appHandlers = new HashMap<>();
        serverInfo = null;
    }

    public void addAppHandler(AppType type, ChannelInboundHandlerAdapter handlerAdapter) {
        appHandlers.put(type, handlerAdapter);
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setServerInfo(SocketFrame serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        if (!isLocal) {
            InetSocketAddress clientAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            logger.info("Client ({}:{}) is connected.", clientAddress.getAddress(), clientAddress.getPort());
        } else {
            logger.info("Local client is connected.");
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Anything that is not a SocketFrame is neither handled nor forwarded.
        if (msg instanceof SocketFrame) {
            // Stays null until the client has announced a type on this channel.
            AppType appType = null;
            if (ctx.channel().hasAttr(AttributeKey.valueOf("type"))) {
                // Only the first byte of the stored extraType is used, as the AppType number.
                appType = AppType.forNumber(((byte[]) ctx.channel().attr(AttributeKey.valueOf("type")).get())[0]);
            }
            SocketFrame socketFrame = (SocketFrame) msg;
            if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_HEARTBEAT) {
                if (isLocal) {
                    logger.debug("Receive heartbeat message from local client.");
                } else {
                    InetSocketAddress clientAddress = (InetSocketAddress) ctx.channel().remoteAddress();
                    logger.debug("Receive heartbeat message from ({}:{}).", clientAddress.getAddress(), clientAddress.getPort());
                }
            } else if (socketFrame.getType() == SocketFrame.MessageType.MSG_MODULE_INFO) {
                // The first extraType byte is the claimed type. An empty extraType makes byteAt
                // throw, which reaches exceptionCaught and closes the channel; a null result is
                // rejected below.
                AppType recvAppType = AppType.forNumber(socketFrame.getExtraType().byteAt(0));
                // Only a changed type stores new bytes and swaps handlers, so repeating the same
                // announcement leaves the pipeline alone.
                if (recvAppType != appType) {
                    ctx.channel().attr(AttributeKey.valueOf("type")).set(socketFrame.getExtraType().toByteArray());
                    // 移除之前添加的应用处理器
                    if (ctx.pipeline().last() != this) {
                        // The check stops this handler from removing itself when no app handler is
                        // appended yet.
                        ctx.pipeline().removeLast();
                    }
                    if (appHandlers.containsKey(recvAppType)) {
                        ctx.pipeline().addLast(appHandlers.get(recvAppType));
                    }
                    appType = recvAppType;
                }
                // The attribute and pipeline have already been updated even for a rejected client.
                // The reply carries extraType -1 and a text reason, and close follows the queued
                // write.
                if (recvAppType == null || serverInfo == null) {
                    logger.warn("Client type is incorrect or server info is not set. Disconnect.");
                    ctx.writeAndFlush(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                            .setExtraType(ByteString.copyFrom(new byte[]{-1}))
                            .setPayload(ByteString.copyFromUtf8("Client type is incorrect or server info is not set."))
                            .build());
                    ctx.close();
                } else {
                    // recvAppType != null && serverInfo != null
                    if (!appHandlers.containsKey(recvAppType)) {
                        logger.warn("Client type is not supported. Disconnect.");
                        ctx.writeAndFlush(SocketFrame.newBuilder()
                                .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                                .setExtraType(ByteString.copyFrom(new byte[]{-1}))
                                .setPayload(ByteString.copyFromUtf8("Client type is not supported."))
                                .build());
                        ctx.close();
                    } else {
                        logger.info("Client type: {}, return server info.", recvAppType);
                        // serverInfo is written unchanged, so its own type and extraType are what
                        // the client receives as acceptance.
                        ctx.writeAndFlush(serverInfo);
                    }
                }
            } else if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_CMD) {
                // Shutdown applies only to a local client whose first extraType byte is 0. The
                // payload is trimmed and lowercased, so " Quit " matches, and System.exit ends the
                // whole JVM, not just this server.
                if (isLocal && socketFrame.getExtraType().toByteArray()[0] == 0) {
                    // 退出指令，关闭进程（仅接受本进程内的客户端）
                    String cmd = socketFrame.getPayload().toStringUtf8().trim().toLowerCase();
                    if ("q".equals(cmd) ||
                            "exit".equals(cmd) ||
                            "quit".equals(cmd) ||
                            "close".equals(cmd)) {
                        System.exit(0);
                    }
                }
            }
            // 根据通道类型设置 Pipeline
            ChannelInboundHandlerAdapter handlerAdapter = appHandlers.getOrDefault(appType, null);
            if (handlerAdapter != ctx.pipeline().last()) {
                if (ctx.pipeline().last() != this) {
                    ctx.pipeline().removeLast();
                }
                if (handlerAdapter != null) {
                    ctx.pipeline().addLast(handlerAdapter);
                }
            }
            // Passes the frame to the appended app handler, or to the pipeline tail when there is
            // none.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            // Fires when no frame has arrived within the heartbeat interval, so clients must send
            // heartbeats more often than that.
            if (state == IdleState.READER_IDLE) {
                logger.warn("Client read idle timeout. Disconnect.");
                ctx.close();
            }
        } else {
            // Other user events continue down the pipeline to the app handler.
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only the message is logged, not the stack trace; any exception drops this connection.
        logger.error(cause.getLocalizedMessage());
        ctx.close();
    }
}
