/*
 * Connects to a server over TCP, or to an in-JVM Netty local server, and exchanges length-prefixed
 * protobuf SocketFrame messages through one shared SocketClientHandler. connect blocks its calling
 * thread for the whole life of the connection and shuts down its own event loop when the channel
 * closes, while send and disconnect are called from other threads. The volatile channel and
 * isConnected fields carry the live connection between those threads, and isConnecting stops a
 * second connect from opening a parallel connection.
 */
package cn.edu.evmenex.net.client;

import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.util.FileLoggerUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.DefaultEventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

public class SocketClient {
	
	private static final Logger logger = FileLoggerUtils.getLogger("net", SocketClient.class.getName(), false);

	/**
	 * Subtracted from heartbeatInterval to give the writer-idle time; with the default 5000 the
	 * handler fires after 4000 ms without a write.
	 */
	private static final int CLIENT_HEARTBEAT_GUARDTIME = 1000;
	
	private int heartbeatInterval = 5000;
	private volatile Channel channel = null;
	private volatile boolean isConnected = false;
	private final AtomicBoolean isConnecting = new AtomicBoolean(false);
	
	private String ip = "localhost";
	private int port;
	private SocketClientHandler clientHandler;
	
	public SocketClient() {
		clientHandler = new SocketClientHandler();
		this.ip = "localhost";
		this.port = 0;
	}
	
	public SocketClient(String ip, int port) {
		clientHandler = new SocketClientHandler();
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Values below 1000 are raised to 1000, which gives a writer-idle time of 0; IdleStateHandler
	 * treats 0 as disabled, so no heartbeats are sent. The value is read when a channel is
	 * initialized, so it applies from the next connect.
	 */
	public SocketClient setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
		if (this.heartbeatInterval < CLIENT_HEARTBEAT_GUARDTIME) {
			this.heartbeatInterval = CLIENT_HEARTBEAT_GUARDTIME;
		}
		return this;
	}
	
	public SocketClient setRemoteAppType(AppType remoteAppType) {
		this.clientHandler.setRemoteAppType(remoteAppType);
		return this;
	}
	
	public SocketClient setHandlerAdapter(ChannelInboundHandlerAdapter handlerAdapter) {
		this.clientHandler.setHandlerAdapter(handlerAdapter);
		return this;
	}
	
	public SocketFrame getClientInfo() {
		return clientHandler.getClientInfo();
	}

	public SocketClient setClientInfo(SocketFrame clientInfo) {
		this.clientHandler.setClientInfo(clientInfo);
		return this;
	}

	// 参数设置
	public SocketClient setServer(String ip, int port) {
		this.ip = ip;
		this.port = port;
		return this;
	}

	public SocketClient setServerIp(String ip) {
		this.ip = ip;
		return this;
	}

	public SocketClient setServerPort(int port) {
		this.port = port;
		return this;
	}

	public boolean isConnected() {
		return isConnected;
	}

	// 连接及断开控制
	public void connect() {
		connect(false);
	}
	
	public void connect(String ip, int port) {
		this.ip = ip;
		this.port = port;
		connect(false);
	}

	/**
	 * Blocks until the connection closes or fails; failures are only logged at debug level and
	 * nothing is retried. A fresh event loop group is made for each call and shut down in finally,
	 * where isConnecting is also released so a later call can reconnect.
	 */
	public void connect(boolean isLocal) {
		// Only one call connects at a time; the others return at once.
		if (isConnected || !isConnecting.compareAndSet(false, true)) {
			return;
		}
		clientHandler.setLocal(isLocal);

		EventLoopGroup group = (isLocal ? new DefaultEventLoop()
				: new NioEventLoopGroup());
		try {
			// 1. 创建一个启动对象
			Bootstrap b = new Bootstrap()
					// 对其进行配置，设置线程池
					.group(group)
					// 处理网络IO事件,例如记录日志、对消息进行编解码等
					.handler(new ChannelInitializer<Channel>() {
						@Override
						protected void initChannel(Channel channel)
								throws Exception {
							channel.pipeline()
									.addLast(
											new ProtobufVarint32FrameDecoder()) // 接收字节流，分隔开每条信息
									.addLast(
											new ProtobufDecoder(
													SocketFrame.getDefaultInstance())) // 对protobuf进行解码
									.addLast(
											new ProtobufVarint32LengthFieldPrepender()) //加上分隔符
									.addLast(new ProtobufEncoder()) // 将发送的内容进行编码
									.addLast(
											new IdleStateHandler(0, heartbeatInterval - CLIENT_HEARTBEAT_GUARDTIME, 0, TimeUnit.MILLISECONDS))
									.addLast(clientHandler); // 所有消息转给此handler
						}
					});
			// 2.连接服务器
			ChannelFuture f;
			if (isLocal) {
				// The local transport ignores ip and uses the port number as text for the address
				// name, so port 9000 connects to LocalAddress "9000".
				f = ((b = b.channel(LocalChannel.class))
					.connect(new LocalAddress(String.valueOf(this.port)))).sync();
			} else {
				f = ((b = b.channel(NioSocketChannel.class)
						.remoteAddress(this.ip, this.port))
						.option(ChannelOption.SO_KEEPALIVE, true))
						.connect().sync();
			}
			
			channel = f.channel();

			isConnected = true;
			// 等待连接被关闭
			channel.closeFuture().sync();

			channel = null;
			isConnected = false;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			logger.debug("Failed to connect server. " + (isLocal ? "(Local server)" : String.format("(%s:%d)", this.ip, this.port)));
		} finally {
			try {
				logger.debug("Client is shutting down.");
				group.shutdownGracefully().sync();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.error("Exception while shutting down EventLoopGroup.");
			}
			isConnecting.set(false);
		}
	}
	
	public void disconnect() {
		if (isConnected) {
			// Closing the channel releases the thread blocked in connect, which then clears
			// channel and isConnected.
			channel.close();
		}
	}

	// 发送消息
	public boolean send(SocketFrame frame) {
		// The volatile field is read once into a local so a concurrent close cannot null it
		// between the check and the write. True only means the write was queued, since
		// writeAndFlush completes asynchronously.
		Channel channel = this.channel;
		if (isConnected && channel != null) {
			channel.writeAndFlush(frame);
			return true;
		} 
		return false;
	}
}
