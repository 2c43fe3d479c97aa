/*
 * Sits last in the client pipeline. On connect it sends the configured client info, then waits for
 * an MSG_MODULE_INFO frame whose first extra-type byte names the expected AppType. Once the server
 * matches, it appends the application handlerAdapter after itself and forwards every frame to it;
 * any frame arriving before that closes the channel. Writer-idle events become heartbeat frames.
 * The instance is Sharable, and its isRemoteRightType flag is reset on each channelActive, so the
 * flag reflects the most recent connection.
 */
package cn.edu.evmenex.net.client;

import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.util.FileLoggerUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.Logger;

@ChannelHandler.Sharable
public class SocketClientHandler extends ChannelInboundHandlerAdapter {

	private static final Logger logger = FileLoggerUtils.getLogger("net", SocketClientHandler.class.getName(), false);
	private static final SocketFrame HEARTBEAT_SOCKET_FRAME = SocketFrame.newBuilder().setType(SocketFrame.MessageType.MSG_TYPE_HEARTBEAT).build();
	
	private boolean isLocal;
	private boolean isRemoteRightType = false;
	private AppType remoteAppType = null;
	
	private SocketFrame clientInfo = null;
	private ChannelInboundHandlerAdapter handlerAdapter = null;
	
	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}
	
	public void setRemoteAppType(AppType appType) {
		remoteAppType = appType;
	}
	
	public SocketFrame getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(SocketFrame clientInfo) {
		this.clientInfo = clientInfo;
	}
	
	public void setHandlerAdapter(ChannelInboundHandlerAdapter handlerAdapter) {
		this.handlerAdapter = handlerAdapter;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		
		if (!isLocal) {
			InetSocketAddress clientAddress = (InetSocketAddress) ctx.channel().remoteAddress();
			logger.info("Server ({}:{}) is connected.", clientAddress.getAddress(), clientAddress.getPort());
		} else {
			logger.info("Local server is connected.");
		}
		
		// send client info
		if (clientInfo != null) {
			ctx.writeAndFlush(clientInfo);
		}
		
		isRemoteRightType = false;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (!isLocal) {
			InetSocketAddress clientAddress = (InetSocketAddress) ctx.channel().remoteAddress();
			logger.info("Server ({}:{}) is disconnected.", clientAddress.getAddress(), clientAddress.getPort());
		} else {
			logger.info("Local server is disconnected.");
		}
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

		if (msg instanceof SocketFrame) {
			SocketFrame socketFrame = (SocketFrame)msg;
			
			if (socketFrame.getType() == SocketFrame.MessageType.MSG_MODULE_INFO) {
				// check server type
				AppType serverType = null;
				// An empty extra type leaves serverType null, and with no remoteAppType set every
				// server is rejected.
				if (socketFrame.getExtraType().size() != 0) {
					serverType = AppType.forNumber(socketFrame.getExtraType().byteAt(0));
				}
				if ((remoteAppType != null) && (serverType == remoteAppType)) {
					// server type is correct
					logger.info("Server type is correct.");
					
					ctx.channel().attr(AttributeKey.<Object>valueOf("info")).set(socketFrame.getPayload().toByteArray());
					// If the pipeline does not already end with handlerAdapter, the last handler
					// is removed unless it is this one, then handlerAdapter is appended. This
					// keeps a single adapter directly after this handler and routes
					// fireChannelRead to it.
					if ((handlerAdapter != null) && (ctx.pipeline().last() != handlerAdapter)) {
						if (ctx.pipeline().last() != this) {
							ctx.pipeline().removeLast();
						}
						ctx.pipeline().addLast(handlerAdapter);
					}
					
					isRemoteRightType = true;
				} else {
					// close this channel
					logger.warn("Remote server type is incorrect or client type is not supported. Disconnect.");
					ctx.close();
				}
			} else if (isRemoteRightType && (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_CMD) && (socketFrame.getExtraType().size() != 0) && (socketFrame.getExtraType().toByteArray()[0] == 0)) {
				String cmd = socketFrame.getPayload().toStringUtf8().trim().toLowerCase();
				if ("q".equals(cmd) || "exit".equals(cmd) || "quit".equals(cmd) || "close".equals(cmd)) {
					System.exit(0);
				}
			}
			
			// The validating MSG_MODULE_INFO frame itself is forwarded too. Frames that arrive
			// before validation, or after a rejected module info, close the channel;
			// non-SocketFrame messages are neither handled nor passed on.
			if (isRemoteRightType) {
				if ((handlerAdapter != null) && (ctx.pipeline().last() != handlerAdapter)) {
					if (ctx.pipeline().last() != this) {
						ctx.pipeline().removeLast();
					}
					ctx.pipeline().addLast(handlerAdapter);
				}
				ctx.fireChannelRead(msg);
			} else {
				ctx.close();
			}
		}
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		
		if (evt instanceof IdleStateEvent) {
			IdleState state = ((IdleStateEvent)evt).state();
			// Other idle states are consumed without action, while non-idle events are passed on.
			if (state == IdleState.WRITER_IDLE) {
				logger.debug("Send heartbeat.");
				ctx.channel().writeAndFlush(HEARTBEAT_SOCKET_FRAME);
			}
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Closing the channel ends the connect call in SocketClient, which is waiting on its close
		// future.
		logger.error(cause.getLocalizedMessage(), cause);
		ctx.close();
	}
}
