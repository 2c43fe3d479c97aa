/*
 * Holds the schema for a set of protobuf messages and builds, once when the class is loaded, the
 * file descriptor plus one Descriptor and one FieldAccessorTable per message type, which the
 * message classes use for reflective field access. The static block parses the serialized
 * descriptor data, then finds each top-level type by its position in getMessageTypes and each
 * nested type through its parent's getNestedTypes. Each accessor table pairs a descriptor with
 * camel-cased field names, and the library turns those names into accessor method names. All
 * fields are static finals set in that single block, so the first use of any of them runs the
 * whole setup, in the fixed order shown.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class RecordFileOuterClass {

    /**
     * The private constructor keeps the class from being instantiated; all state is static and is
     * set in the static block below.
     */
    private RecordFileOuterClass() {
    }

    /**
     * Adds nothing to the registry because the body is empty, so calling it has no effect on any
     * registry passed in.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * The cast is needed because ExtensionRegistry extends ExtensionRegistryLite: without it,
     * overload resolution would pick this same method and the call would recurse until the stack
     * overflows.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Returns the file descriptor built in the static block; the later lookups in that block call
     * this method too, so the descriptor has to be assigned before any of them run.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
    /**
     * Each message type gets a descriptor and accessor-table pair, written once in the static
     * block; a table is useless without its descriptor, so both fields of a pair must stay in step
     * when a type is added or removed.
     */
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_RecordFile_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_RecordFile_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_SocketDataWrapper_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_SocketDataWrapper_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_RecordHeader_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_RecordHeader_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_UwbResultHeader_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_UwbResultHeader_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_UwbResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_UwbResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_PollFrameResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_PollFrameResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_RespFrameResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_RespFrameResult_fieldAccessorTable;
    /**
     * Descriptor for a type nested inside RespFrameResult; it has no file-level index and is
     * reached only through the parent descriptor.
     */
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_fieldAccessorTable;
    /**
     * Nested two levels deep, so its lookup depends on the SingleUwbResult descriptor being
     * assigned first.
     */
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_RespCirResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_RespCirResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_MeaResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_MeaResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_RespMeaResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_RespMeaResult_fieldAccessorTable;
    /**
     * Nested inside RespMeaResult and looked up through that descriptor's nested types.
     */
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_RespMeaResult_SingleMeaResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_RespMeaResult_SingleMeaResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_MLResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_MLResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_GMMKFLocResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_GMMKFLocResult_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_MGGBFLocResult_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_MGGBFLocResult_fieldAccessorTable;
    /**
     * Nested inside MGGBFLocResult and looked up through that descriptor's nested types.
     */
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_MGGBFLocResult_LocationGrid_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_MGGBFLocResult_LocationGrid_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_LocationProb_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_LocationProb_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_Timestamp_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_Timestamp_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_cn_edu_evmenex_data_Duration_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_edu_evmenex_data_Duration_fieldAccessorTable;
    /**
     * Assigned once in the static block and read only through getDescriptor.
     */
    private static Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized descriptor bytes split across string literals, with one char per byte written
        // as octal escapes; the builder joins the pieces before parsing. The format is
        // length-prefixed, so editing a piece by hand would corrupt every length that covers it.
        java.lang.String[] descriptorData = {
                "\n\020RecordFile.proto\022\024cn.edu.tsinghua.data\""
                        + "\334\002\n\nRecordFile\0228\n\014recordHeader\030\001 \001(\0132\""
                        + ".cn.edu.tsinghua.data.RecordHeader\0222\n\tu"
                        + "wbResult\030\002 \001(\0132\037.cn.edu.tsinghua.data.U"
                        + "wbResult\0222\n\tmeaResult\030\003 \001(\0132\037.cn.edu.ts"
                        + "inghua.data.MeaResult\0220\n\010mlResult\030\004 \001(\0132"
                        + "\036.cn.edu.tsinghua.data.MLResult\022<\n\016gmmkfL"
                        + "ocResult\030\005 \001(\0132$.cn.edu.tsinghua.data.G"
                        + "MMKFLocResult\022<\n\016mggbfLocResult\030\006 \001(\0132$."
                        + "cn.edu.tsinghua.data.MGGBFLocResult\"^\n\021S"
                        + "ocketDataWrapper\0228\n\014recordHeader\030\001 \001(\0132\""
                        + ".cn.edu.tsinghua.data.RecordHeader\022\017\n\007pa"
                        + "yload\030\002 \001(\014\"\321\002\n\014RecordHeader\022\020\n\010recordId"
                        + "\030\001 \001(\021\0226\n\rdataTimestamp\030\002 \001(\0132\037.cn.edu.t"
                        + "singhua.data.Timestamp\022=\n\025calcMeaResultD"
                        + "uration\030\003 \001(\0132\036.cn.edu.tsinghua.data.Dur"
                        + "ation\022<\n\024calcMLResultDuration\030\004 \001(\0132\036.cn."
                        + "edu.tsinghua.data.Duration\022=\n\025calcLocRes"
                        + "ultDuration\030\005 \001(\0132\036.cn.edu.tsinghua.data"
                        + ".Duration\022;\n\014resultHeader\030\006 \001(\0132%.cn.edu"
                        + ".tsinghua.data.UwbResultHeader\"\247\001\n\017UwbRe"
                        + "sultHeader\022\022\n\nslotNumber\030\001 \001(\006\022\020\n\010anchor"
                        + "Id\030\002 \001(\006\022\r\n\005tagId\030\003 \001(\006\022\021\n\trespCount\030\004 "
                        + "\001(\r\022\020\n\010uwbCount\030\005 \001(\r\022\017\n\007channel\030\006 \001(\r\022\026"
                        + "\n\016cirStartOffset\030\007 \001(\r\022\021\n\tmasterUwb\030\010 \001"
                        + "(\r\"\202\001\n\tUwbResult\0229\n\npollResult\030\001 \001(\0132%.c"
                        + "n.edu.tsinghua.data.PollFrameResult\022:\n\013r"
                        + "espResults\030\002 \003(\0132%.cn.edu.tsinghua.data."
                        + "RespFrameResult\"5\n\017PollFrameResult\022\020\n\010po"
                        + "llTxTs\030\001 \001(\006\022\020\n\010pollRxTs\030\002 \001(\006\"\320\002\n\017RespFr"
                        + "ameResult\022\024\n\014recvUwbIndex\030\001 \001(\r\022\020\n\010respT"
                        + "xTs\030\002 \001(\006\022O\n\020singleUwbResults\030\003 \003(\01325.cn"
                        + ".edu.tsinghua.data.RespFrameResult.Singl"
                        + "eUwbResult\032\303\001\n\017SingleUwbResult\022\020\n\010respRx"
                        + "Ts\030\001 \001(\006\022\023\n\013respRsmpdel\030\002 \001(\r\022T\n\007respCir"
                        + "\030\003 \001(\0132C.cn.edu.tsinghua.data.RespFrameR"
                        + "esult.SingleUwbResult.RespCirResult\0323\n\rR"
                        + "espCirResult\022\020\n\010cirReals\030\001 \003(\021\022\020\n\010cirIma"
                        + "gs\030\002 \003(\021\"\204\001\n\tMeaResult\022\021\n\tmasterUwb\030\001 \001("
                        + "\r\022\020\n\010distance\030\002 \001(\001\022\025\n\rdistanceSigma\030\003 "
                        + "\001(\001\022;\n\016respMeaResults\030\004 \003(\0132#.cn.edu.tsin"
                        + "ghua.data.RespMeaResult\"\322\001\n\rRespMeaResul"
                        + "t\022M\n\020singleMeaResults\030\001 \003(\01323.cn.edu.tsin"
                        + "ghua.data.RespMeaResult.SingleMeaResult\032"
                        + "r\n\017SingleMeaResult\022\023\n\013reliability\030\001 \001(\001\022"
                        + "\021\n\tphaseDiff\030\002 \001(\001\022\022\n\nphaseSigma\030\003 \001(\001\022\020"
                        + "\n\010timeDiff\030\004 \001(\001\022\021\n\ttimeSigma\030\005 \001(\001\"?\n\010M"
                        + "LResult\0223\n\007mlProbs\030\001 \003(\0132\".cn.edu.tsingh"
                        + "ua.data.LocationProb\"F\n\016GMMKFLocResult\0224"
                        + "\n\010locProbs\030\001 \003(\0132\".cn.edu.tsinghua.data."
                        + "LocationProb\"\221\001\n\016MGGBFLocResult\022C\n\010locGr"
                        + "ids\030\001 \003(\01321.cn.edu.tsinghua.data.MGGBFLo"
                        + "cResult.LocationGrid\032:\n\014LocationGrid\022\t\n\001"
                        + "x\030\001 \001(\001\022\t\n\001y\030\002 \001(\001\022\t\n\001z\030\003 \001(\001\022\t\n\001w\030\004 \001("
                        + "\001\"O\n\014LocationProb\022\t\n\001x\030\001 \001(\001\022\t\n\001y\030\002 \001(\001"
                        + "\022\t\n\001z\030\003 \001(\001\022\t\n\001w\030\004 \001(\001\022\023\n\013locSigmaMat\030\005 "
                        + "\003(\001\"+\n\tTimestamp\022\017\n\007seconds\030\001 \001(\003\022\r\n\005nan"
                        + "os\030\002 \001(\005\"*\n\010Duration\022\017\n\007seconds\030\001 \001(\003\022\r\n"
                        + "\005nanos\030\002 \001(\005B\002P\001b\006proto3"
        };
        // Parses the joined data into the file descriptor. The empty dependency array means every
        // referenced type must be declared in this same data. If the bytes fail to parse, an
        // exception escapes the static block and class initialization fails.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                        });
        // Top-level types are fetched by their position in declaration order, so reordering or
        // inserting messages in the schema without updating these indices would bind a descriptor
        // to the wrong type.
        internal_static_cn_edu_evmenex_data_RecordFile_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names follow field order and are camel-cased with a leading capital; the library
        // derives accessor names from them, so "MlResult" maps to getMlResult and hasMlResult on
        // the message and builder classes once accessors are initialized for those classes.
        internal_static_cn_edu_evmenex_data_RecordFile_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_RecordFile_descriptor,
                new java.lang.String[] {
                        "RecordHeader", "UwbResult", "MeaResult", "MlResult", "GmmkfLocResult",
                        "MggbfLocResult",
                });
        // SocketDataWrapper also has a RecordHeader entry, but each table resolves its names only
        // against its own message class, so the two never clash.
        internal_static_cn_edu_evmenex_data_SocketDataWrapper_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_cn_edu_evmenex_data_SocketDataWrapper_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_SocketDataWrapper_descriptor,
                new java.lang.String[] {
                        "RecordHeader", "Payload",
                });
        internal_static_cn_edu_evmenex_data_RecordHeader_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // These six names line up with the RecordHeaderOrBuilder methods, for example
        // CalcMLResultDuration with getCalcMLResultDuration and hasCalcMLResultDuration, so
        // renaming one side without the other breaks reflective access.
        internal_static_cn_edu_evmenex_data_RecordHeader_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_RecordHeader_descriptor,
                new java.lang.String[] {
                        "RecordId", "DataTimestamp", "CalcMeaResultDuration", "CalcMLResultDuration",
                        "CalcLocResultDuration", "ResultHeader",
                });
        internal_static_cn_edu_evmenex_data_UwbResultHeader_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // Eight names, one per UwbResultHeader field, in the same order as the fields appear in
        // the descriptor.
        internal_static_cn_edu_evmenex_data_UwbResultHeader_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_UwbResultHeader_descriptor,
                new java.lang.String[] {
                        "SlotNumber", "AnchorId", "TagId", "RespCount", "UwbCount", "Channel",
                        "CirStartOffset", "MasterUwb",
                });
        internal_static_cn_edu_evmenex_data_UwbResult_descriptor =
                getDescriptor().getMessageTypes().get(4);
        // UwbResult refers to the PollFrameResult and RespFrameResult types, whose descriptors
        // come next at indices 5 and 6.
        internal_static_cn_edu_evmenex_data_UwbResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_UwbResult_descriptor,
                new java.lang.String[] {
                        "PollResult", "RespResults",
                });
        internal_static_cn_edu_evmenex_data_PollFrameResult_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_cn_edu_evmenex_data_PollFrameResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_PollFrameResult_descriptor,
                new java.lang.String[] {
                        "PollTxTs", "PollRxTs",
                });
        internal_static_cn_edu_evmenex_data_RespFrameResult_descriptor =
                getDescriptor().getMessageTypes().get(6);
        internal_static_cn_edu_evmenex_data_RespFrameResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_RespFrameResult_descriptor,
                new java.lang.String[] {
                        "RecvUwbIndex", "RespTxTs", "SingleUwbResults",
                });
        // SingleUwbResult is taken from the parent's nested types rather than the file-level list;
        // the parent descriptor at index 6 must already be assigned, which the statement order
        // guarantees.
        internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_descriptor =
                internal_static_cn_edu_evmenex_data_RespFrameResult_descriptor.getNestedTypes().get(0);
        internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_descriptor,
                new java.lang.String[] {
                        "RespRxTs", "RespRsmpdel", "RespCir",
                });
        // Index 0 of SingleUwbResult's nested types; this relies on the assignment just above
        // having run.
        internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_RespCirResult_descriptor =
                internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_descriptor.getNestedTypes().get(0);
        internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_RespCirResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_RespFrameResult_SingleUwbResult_RespCirResult_descriptor,
                new java.lang.String[] {
                        "CirReals", "CirImags",
                });
        // Top-level numbering continues at 7 right after RespFrameResult at 6, because nested
        // messages take no file-level index.
        internal_static_cn_edu_evmenex_data_MeaResult_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_cn_edu_evmenex_data_MeaResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_MeaResult_descriptor,
                new java.lang.String[] {
                        "MasterUwb", "Distance", "DistanceSigma", "RespMeaResults",
                });
        internal_static_cn_edu_evmenex_data_RespMeaResult_descriptor =
                getDescriptor().getMessageTypes().get(8);
        // Holds a single name, so the table covers one field of RespMeaResult.
        internal_static_cn_edu_evmenex_data_RespMeaResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_RespMeaResult_descriptor,
                new java.lang.String[] {
                        "SingleMeaResults",
                });
        // SingleMeaResult is index 0 among RespMeaResult's nested types, resolved after the parent
        // descriptor at index 8.
        internal_static_cn_edu_evmenex_data_RespMeaResult_SingleMeaResult_descriptor =
                internal_static_cn_edu_evmenex_data_RespMeaResult_descriptor.getNestedTypes().get(0);
        internal_static_cn_edu_evmenex_data_RespMeaResult_SingleMeaResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_RespMeaResult_SingleMeaResult_descriptor,
                new java.lang.String[] {
                        "Reliability", "PhaseDiff", "PhaseSigma", "TimeDiff", "TimeSigma",
                });
        internal_static_cn_edu_evmenex_data_MLResult_descriptor =
                getDescriptor().getMessageTypes().get(9);
        // Index 9; the one name MlProbs yields accessors such as getMlProbs on the MLResult
        // classes.
        internal_static_cn_edu_evmenex_data_MLResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_MLResult_descriptor,
                new java.lang.String[] {
                        "MlProbs",
                });
        internal_static_cn_edu_evmenex_data_GMMKFLocResult_descriptor =
                getDescriptor().getMessageTypes().get(10);
        // Index 10, with a single field whose accessors derive from LocProbs.
        internal_static_cn_edu_evmenex_data_GMMKFLocResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_GMMKFLocResult_descriptor,
                new java.lang.String[] {
                        "LocProbs",
                });
        internal_static_cn_edu_evmenex_data_MGGBFLocResult_descriptor =
                getDescriptor().getMessageTypes().get(11);
        // Index 11; its nested type below is read from this descriptor, so this assignment must
        // come first.
        internal_static_cn_edu_evmenex_data_MGGBFLocResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_MGGBFLocResult_descriptor,
                new java.lang.String[] {
                        "LocGrids",
                });
        // LocationGrid is index 0 among MGGBFLocResult's nested types.
        internal_static_cn_edu_evmenex_data_MGGBFLocResult_LocationGrid_descriptor =
                internal_static_cn_edu_evmenex_data_MGGBFLocResult_descriptor.getNestedTypes().get(0);
        internal_static_cn_edu_evmenex_data_MGGBFLocResult_LocationGrid_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_MGGBFLocResult_LocationGrid_descriptor,
                new java.lang.String[] {
                        "X", "Y", "Z", "W",
                });
        internal_static_cn_edu_evmenex_data_LocationProb_descriptor =
                getDescriptor().getMessageTypes().get(12);
        // LocationProb has the same four leading names as LocationGrid plus LocSigmaMat. The two
        // are separate descriptors and message classes, so their accessors stay independent.
        internal_static_cn_edu_evmenex_data_LocationProb_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_LocationProb_descriptor,
                new java.lang.String[] {
                        "X", "Y", "Z", "W", "LocSigmaMat",
                });
        // Timestamp and Duration resolve to the cn.edu.evmenex.data types, not the
        // com.google.protobuf ones, since the schema has no dependencies. Both share the field
        // names Seconds and Nanos.
        internal_static_cn_edu_evmenex_data_Timestamp_descriptor =
                getDescriptor().getMessageTypes().get(13);
        // Index 13; the table links the Timestamp descriptor to the Seconds and Nanos accessors on
        // the Timestamp classes in this package.
        internal_static_cn_edu_evmenex_data_Timestamp_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_Timestamp_descriptor,
                new java.lang.String[] {
                        "Seconds", "Nanos",
                });
        // Index 14 is the last top-level lookup. A new top-level message would need its own
        // descriptor and table fields plus a lookup here at the next free index.
        internal_static_cn_edu_evmenex_data_Duration_descriptor =
                getDescriptor().getMessageTypes().get(14);
        internal_static_cn_edu_evmenex_data_Duration_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_edu_evmenex_data_Duration_descriptor,
                new java.lang.String[] {
                        "Seconds", "Nanos",
                });
    }

}
