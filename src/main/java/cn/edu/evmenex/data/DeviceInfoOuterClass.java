/*
 * Holds the protobuf file descriptor for the AntennaInfo, nested Coordinate and DeviceInfo message
 * types. The static initializer builds it once from an embedded serialized descriptor. It then
 * takes each message type's descriptor by position and pairs it with a field accessor table naming
 * that type's fields, for reflective field access. The class has no instances, and its extension
 * registration does nothing.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class DeviceInfoOuterClass {
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_AntennaInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_AntennaInfo_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_AntennaInfo_Coordinate_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_AntennaInfo_Coordinate_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_DeviceInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_DeviceInfo_fieldAccessorTable;

    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor split across concatenated literals; it must stay byte-for-byte
        // intact, since parsing it defines every message and field looked up below.
        String[] descriptorData = {
                "\n\020DeviceInfo.proto\022\024cn.edu.tsinghua.data\""
                        + "\244\001\n\013AntennaInfo\022\020\n\010anchorId\030\001 \001(\006\022\024\n\014isH"
                        + "emisphere\030\002 \001(\010\022>\n\010antennas\030\003 \003(\0132,.cn.e"
                        + "du.tsinghua.data.AntennaInfo.Coordinate"
                        + "\032-\n\nCoordinate\022\t\n\001x\030\001 \001(\002\022\t\n\001y\030\002 \001(\002\022\t\n\001"
                        + "z\030\003 \001(\002\"\230\001\n\nDeviceInfo\022\020\n\010anchorId\030\001 \001("
                        + "\006\022\023\n\013trxAntDelay\030\002 \001(\r\022\025\n\rphaseDiffCali\030"
                        + "\003 \003(\001\022\024\n\ftimeDiffCali\030\004 \003(\001\0226\n\013antennaInf"
                        + "o\030\005 \001(\0132!.cn.edu.tsinghua.data.AntennaIn"
                        + "foB\002P\001b\006proto3"
        };
        // Built with an empty dependency array; this must run before the lookups below, which read
        // it back through getDescriptor().
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                        });
        // Message types are taken by their position in the descriptor, so reordering the types
        // there would pair these fields with the wrong type.
        internal_static_cn_edu_evmenex_data_AntennaInfo_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // One name per field, in field order; each table pairs a descriptor with the accessor
        // names used for reflective access.
        internal_static_cn_edu_evmenex_data_AntennaInfo_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_AntennaInfo_descriptor,
                new String[]{"AnchorId", "IsHemisphere", "Antennas",});
        // Coordinate's descriptor is the first nested type of the AntennaInfo descriptor, not a
        // top-level type.
        internal_static_cn_edu_evmenex_data_AntennaInfo_Coordinate_descriptor =
                internal_static_cn_edu_evmenex_data_AntennaInfo_descriptor.getNestedTypes().get(0);
        internal_static_cn_edu_evmenex_data_AntennaInfo_Coordinate_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_AntennaInfo_Coordinate_descriptor,
                new String[]{"X", "Y", "Z",});
        internal_static_cn_edu_evmenex_data_DeviceInfo_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_cn_edu_evmenex_data_DeviceInfo_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_DeviceInfo_descriptor,
                new String[]{"AnchorId", "TrxAntDelay", "PhaseDiffCali", "TimeDiffCali",
                        "AntennaInfo",});
    }

    private DeviceInfoOuterClass() {
    }

    /**
     * Registers nothing.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * Delegates to the lite overload, so it registers nothing either.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Set by the static initializer, which calls this itself after assigning the field.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
}
