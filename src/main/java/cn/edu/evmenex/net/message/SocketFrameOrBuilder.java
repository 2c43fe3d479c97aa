package cn.edu.evmenex.net.message;

import com.google.protobuf.ByteString;

public interface SocketFrameOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.edu.evmenex.net.message.SocketFrame)
        com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     *信息类型
     * </pre>
     *
     * <code>.cn.edu.evmenex.net.message.SocketFrame.MessageType type = 1;</code>
     */
    int getTypeValue();

    /**
     * <pre>
     *信息类型
     * </pre>
     *
     * <code>.cn.edu.evmenex.net.message.SocketFrame.MessageType type = 1;</code>
     */
    SocketFrame.MessageType getType();

    /**
     * <pre>
     *附加类型（AppType、CmdType、ResultType、ClientType）
     * </pre>
     *
     * <code>bytes extraType = 2;</code>
     */
    ByteString getExtraType();

    /**
     * <pre>
     * 数据包内容
     * </pre>
     *
     * <code>bytes payload = 3;</code>
     */
    ByteString getPayload();
}
