/*
 * Holds the protobuf file descriptor for the SocketFrame message, together with that message's
 * descriptor and the reflection accessor table the message class uses to reach its fields. The
 * static initializer builds all three once, when the class loads, before any of them can be read.
 * The descriptor is built from serialized bytes stored in string literals. No extensions are
 * declared, so both registration methods add nothing to the registry they are given.
 */
package cn.edu.evmenex.net.message;

public final class SocketFrameOuterClass {
    /**
     * Descriptor of the first message type in the file, taken at index 0 once the file descriptor
     * exists.
     */
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_edu_evmenex_net_message_SocketFrame_descriptor;
    /**
     * Binds the message descriptor to the names Type, ExtraType and Payload in field order; these
     * must match the accessor names on the message class, or reflective access to those fields
     * fails.
     */
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_net_message_SocketFrame_fieldAccessorTable;
    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

    static {
        // Serialized descriptor of the proto file, split across literals; the runtime parses these
        // bytes as they are, so they must not be edited by hand.
        String[] descriptorData = {
                "\n\021SocketFrame.proto\022\033cn.edu.tsinghua.net" +
                        ".message\"\237\004\n\013SocketFrame\022B\n\004type\030\001 \001(\01624.c" +
                        "n.edu.tsinghua.net.message.SocketFrame." +
                        "MessageType\022\021\n\textraType\030\002 \001(\014\022\017\n\007payloa" +
                        "d\030\003 \001(\014\"b\n\013MessageType\022\026\n\022MSG_TYPE_HEART" +
                        "BEAT\020\000\022\023\n\017MSG_MODULE_INFO\020\001\022\020\n\014MSG_TYPE_" +
                        "CMD\020\002\022\024\n\020MSG_TYPE_RESULTS\020\003\"A\n\007CmdType\022\032" +
                        "\n\026MSG_CMD_TYPE_INITIATOR\020\000\022\032\n\026MSG_CMD_TY" +
                        "PE_RESPONDER\020\001\"\264\001\n\nResultType\022\027\n\023MSG_RE" +
                        "SULT_TYPE_UWB\020\000\022\027\n\023MSG_RESULT_TYPE_MEA\020" +
                        "\001\022\026\n\022MSG_RESULT_TYPE_ML\020\002\022\035\n\031MSG_RESULT_" +
                        "TYPE_GMMKF_LOC\020\003\022\035\n\031MSG_RESULT_TYPE_MGGB" +
                        "F_LOC\020\004\022\036\n\032MSG_RESULT_TYPE_SIMULATION\020\005\"" +
                        "J\n\nClientType\022\034\n\030MSG_CLIENT_TYPE_REGISTER" +
                        "\020\000\022\036\n\032MSG_CLIENT_TYPE_UNREGISTER\020\001*\262\001\n\007A" +
                        "ppType\022\033\n\027APP_TYPE_MANAGER_MODULE\020\000\022\032\n\026A" +
                        "PP_TYPE_SERIAL_MODULE\020\001\022\034\n\030APP_TYPE_MLSE" +
                        "RVER_MODULE\020\002\022\030\n\024APP_TYPE_USER_CLIENT\020\003\022" +
                        "\027\n\023APP_TYPE_SIM_MODULE\020\004\022\035\n\031APP_TYPE_COLL" +
                        "ECTOR_MODULE\020\005B\002P\001b\006proto3"
        };
        // The empty dependency array means the file imports no other proto files.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                descriptorData,
                new com.google.protobuf.Descriptors.FileDescriptor[]{
                });
        // Must come after the assignment above, because getDescriptor returns that field and would
        // give null before it.
        internal_static_cn_edu_evmenex_net_message_SocketFrame_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_cn_edu_evmenex_net_message_SocketFrame_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_net_message_SocketFrame_descriptor,
                new String[]{"Type", "ExtraType", "Payload",});
    }

    private SocketFrameOuterClass() {}

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * ExtensionRegistry extends ExtensionRegistryLite, so this only widens the argument and calls
     * the other overload.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
}
