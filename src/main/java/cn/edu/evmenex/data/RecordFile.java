/*
 * Holds one record as six optional nested messages (a RecordHeader plus UwbResult, MeaResult,
 * MLResult, GMMKFLocResult and MGGBFLocResult) and converts it to and from the protobuf wire
 * format. Reading goes through PARSER, whose parsePartialFrom runs the private stream constructor,
 * and every static parseFrom overload ends there. Writing uses writeTo and getSerializedSize,
 * which emit only the fields that are set, in field-number order 1 to 6, followed by any unknown
 * fields kept from input. Instances are not changed after construction; edits happen on a Builder
 * from newBuilder or toBuilder. The Builder keeps each field either as a plain message or as a
 * nested field builder, and buildPartial copies whichever is in use into a new instance.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An absent field is stored as null. The getters hide this by returning the field type's default
 * instance, so the hasX methods are the only way to tell an absent field from one that is present
 * but empty.
 */
public  final class RecordFile extends
    GeneratedMessageV3 implements
    RecordFileOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use RecordFile.newBuilder() to construct.
  private RecordFile(GeneratedMessageV3.Builder<?> builder) {
    // The base constructor takes the builder's unknown fields. buildPartial then assigns the six
    // message fields directly on the new instance.
    super(builder);
  }

  /**
   * Leaves all six fields null. This is the state of DEFAULT_INSTANCE and the starting point of
   * the parsing constructor.
   */
  private RecordFile() {
  }

  @java.lang.Override
  protected java.lang.Object newInstance(
      GeneratedMessageV3.UnusedPrivateParameter unused) {
    return new RecordFile();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return unknownFields;
  }

  /**
   * Fills the fields straight from the stream rather than through a Builder. It stops when readTag
   * reports the end of input or when an unknown-field read says to stop.
   */
  private RecordFile(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is passed on to every nested readMessage and to parseUnknownField, so a null
    // registry is rejected before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (number << 3) | type. readTag returns 0
        // once the input is exhausted.
        int tag = input.readTag();
        switch (tag) {
          // A zero tag ends the loop normally; the message read so far is the result.
          case 0:
            done = true;
            continue;
          // Any tag not listed below is kept in unknownFields so that writeTo can emit it again. A
          // false return, as for an end-group tag, ends parsing.
          default: {
            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
              done = true;
            }
            continue;
          }
          // Field 1 with wire type 2 (length-delimited) gives (1 << 3) | 2 = 10. If the field
          // occurs twice in the input, the second copy is merged into the first instead of
          // replacing it.
          case 10: {
            RecordHeader.Builder subBuilder = null;
            if (recordHeader_ != null) {
              // Keeps the earlier occurrence as a builder so the newly read value can be merged
              // over it below.
              subBuilder = recordHeader_.toBuilder();
            }
            recordHeader_ = input.readMessage(RecordHeader.parser(), extensionRegistry);
            if (subBuilder != null) {
              // Merge order matters: scalar fields set in the later occurrence win, and repeated
              // fields of the nested message are concatenated.
              subBuilder.mergeFrom(recordHeader_);
              recordHeader_ = subBuilder.buildPartial();
            }
            continue;
          }
          // Field 2: (2 << 3) | 2 = 18. It follows the same merge-on-repeat rule as field 1.
          case 18: {
            UwbResult.Builder subBuilder = null;
            if (uwbResult_ != null) {
              subBuilder = uwbResult_.toBuilder();
            }
            uwbResult_ = input.readMessage(UwbResult.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(uwbResult_);
              uwbResult_ = subBuilder.buildPartial();
            }
            continue;
          }
          // Field 3: (3 << 3) | 2 = 26.
          case 26: {
            MeaResult.Builder subBuilder = null;
            if (meaResult_ != null) {
              subBuilder = meaResult_.toBuilder();
            }
            meaResult_ = input.readMessage(MeaResult.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(meaResult_);
              meaResult_ = subBuilder.buildPartial();
            }
            continue;
          }
          // Field 4: (4 << 3) | 2 = 34.
          case 34: {
            MLResult.Builder subBuilder = null;
            if (mlResult_ != null) {
              subBuilder = mlResult_.toBuilder();
            }
            mlResult_ = input.readMessage(MLResult.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(mlResult_);
              mlResult_ = subBuilder.buildPartial();
            }
            continue;
          }
          // Field 5: (5 << 3) | 2 = 42.
          case 42: {
            GMMKFLocResult.Builder subBuilder = null;
            if (gmmkfLocResult_ != null) {
              subBuilder = gmmkfLocResult_.toBuilder();
            }
            gmmkfLocResult_ = input.readMessage(GMMKFLocResult.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(gmmkfLocResult_);
              gmmkfLocResult_ = subBuilder.buildPartial();
            }
            continue;
          }
          // Field 6: (6 << 3) | 2 = 50.
          case 50: {
            MGGBFLocResult.Builder subBuilder = null;
            if (mggbfLocResult_ != null) {
              subBuilder = mggbfLocResult_.toBuilder();
            }
            mggbfLocResult_ = input.readMessage(MGGBFLocResult.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(mggbfLocResult_);
              mggbfLocResult_ = subBuilder.buildPartial();
            }
            continue;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled instance so callers such as Builder.mergeFrom can recover the
      // fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O failures are wrapped so that this constructor only ever throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, so the unfinished message attached to an exception also
      // carries the unknown fields read up to that point.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is shared with the Builder and comes from RecordFileOuterClass. hashCode
    // mixes it in.
    return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordFile_descriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is initialized on first use and backs reflective access such as setField
    // and getField.
    return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordFile_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            RecordFile.class, RecordFile.Builder.class);
  }

  /**
   * Field-number constants match the wire numbers used in writeTo and the parser. hashCode mixes
   * them in so that equal values in different fields hash differently.
   */
  public static final int RECORDHEADER_FIELD_NUMBER = 1;
  private RecordHeader recordHeader_;

  public boolean hasRecordHeader() {
    return recordHeader_ != null;
  }

  /**
   * Never returns null. An unset header reads as RecordHeader.getDefaultInstance().
   */
  public RecordHeader getRecordHeader() {
    return recordHeader_ == null ? RecordHeader.getDefaultInstance() : recordHeader_;
  }

  /**
   * An immutable message is its own read view, so the message itself is returned.
   */
  public RecordHeaderOrBuilder getRecordHeaderOrBuilder() {
    return getRecordHeader();
  }

  /**
   * This field and the four below it follow the same pattern as recordHeader_: null means absent,
   * has checks for null, and the getter substitutes the default instance.
   */
  public static final int UWBRESULT_FIELD_NUMBER = 2;
  private UwbResult uwbResult_;

  public boolean hasUwbResult() {
    return uwbResult_ != null;
  }

  public UwbResult getUwbResult() {
    return uwbResult_ == null ? UwbResult.getDefaultInstance() : uwbResult_;
  }

  public UwbResultOrBuilder getUwbResultOrBuilder() {
    return getUwbResult();
  }

  public static final int MEARESULT_FIELD_NUMBER = 3;
  private MeaResult meaResult_;

  public boolean hasMeaResult() {
    return meaResult_ != null;
  }

  public MeaResult getMeaResult() {
    return meaResult_ == null ? MeaResult.getDefaultInstance() : meaResult_;
  }

  public MeaResultOrBuilder getMeaResultOrBuilder() {
    return getMeaResult();
  }

  public static final int MLRESULT_FIELD_NUMBER = 4;
  private MLResult mlResult_;

  public boolean hasMlResult() {
    return mlResult_ != null;
  }

  public MLResult getMlResult() {
    return mlResult_ == null ? MLResult.getDefaultInstance() : mlResult_;
  }

  public MLResultOrBuilder getMlResultOrBuilder() {
    return getMlResult();
  }

  public static final int GMMKFLOCRESULT_FIELD_NUMBER = 5;
  private GMMKFLocResult gmmkfLocResult_;

  public boolean hasGmmkfLocResult() {
    return gmmkfLocResult_ != null;
  }

  public GMMKFLocResult getGmmkfLocResult() {
    return gmmkfLocResult_ == null ? GMMKFLocResult.getDefaultInstance() : gmmkfLocResult_;
  }

  public GMMKFLocResultOrBuilder getGmmkfLocResultOrBuilder() {
    return getGmmkfLocResult();
  }

  public static final int MGGBFLOCRESULT_FIELD_NUMBER = 6;
  private MGGBFLocResult mggbfLocResult_;

  public boolean hasMggbfLocResult() {
    return mggbfLocResult_ != null;
  }

  public MGGBFLocResult getMggbfLocResult() {
    return mggbfLocResult_ == null ? MGGBFLocResult.getDefaultInstance() : mggbfLocResult_;
  }

  public MGGBFLocResultOrBuilder getMggbfLocResultOrBuilder() {
    return getMggbfLocResult();
  }

  /**
   * -1 means not yet computed and 1 means initialized. Only isInitialized assigns it, and it only
   * ever stores 1.
   */
  private byte memoizedIsInitialized = -1;

  /**
   * The record declares no required fields to check, so the first call stores 1 and every call
   * returns true.
   */
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes only non-null fields, in ascending field number, and then replays the unknown fields.
   * getSerializedSize must count exactly the same parts.
   */
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    if (recordHeader_ != null) {
      output.writeMessage(1, getRecordHeader());
    }
    if (uwbResult_ != null) {
      output.writeMessage(2, getUwbResult());
    }
    if (meaResult_ != null) {
      output.writeMessage(3, getMeaResult());
    }
    if (mlResult_ != null) {
      output.writeMessage(4, getMlResult());
    }
    if (gmmkfLocResult_ != null) {
      output.writeMessage(5, getGmmkfLocResult());
    }
    if (mggbfLocResult_ != null) {
      output.writeMessage(6, getMggbfLocResult());
    }
    unknownFields.writeTo(output);
  }

  /**
   * memoizedSize starts at -1 and caches the first result, which is sound because the instance
   * does not change. Example: a header whose body is 5 bytes adds 1 tag byte + 1 length byte + 5 =
   * 7 bytes.
   */
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (recordHeader_ != null) {
      size += CodedOutputStream
        .computeMessageSize(1, getRecordHeader());
    }
    if (uwbResult_ != null) {
      size += CodedOutputStream
        .computeMessageSize(2, getUwbResult());
    }
    if (meaResult_ != null) {
      size += CodedOutputStream
        .computeMessageSize(3, getMeaResult());
    }
    if (mlResult_ != null) {
      size += CodedOutputStream
        .computeMessageSize(4, getMlResult());
    }
    if (gmmkfLocResult_ != null) {
      size += CodedOutputStream
        .computeMessageSize(5, getGmmkfLocResult());
    }
    if (mggbfLocResult_ != null) {
      size += CodedOutputStream
        .computeMessageSize(6, getMggbfLocResult());
    }
    // Unknown fields are counted because writeTo emits them too. Leaving them out would make the
    // size disagree with the written bytes.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Two records are equal when the same fields are set, the set fields are equal, and the unknown
   * fields match.
   */
  @java.lang.Override
  public boolean equals(final java.lang.Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof RecordFile)) {
      // For an object of another type, the base class comparison decides.
      return super.equals(obj);
    }
    RecordFile other = (RecordFile) obj;

    // Comparing the has flags first keeps an absent header distinct from a present but empty one,
    // since both getters would return an equal default instance.
    if (hasRecordHeader() != other.hasRecordHeader()) return false;
    if (hasRecordHeader()) {
      if (!getRecordHeader()
          .equals(other.getRecordHeader())) return false;
    }
    if (hasUwbResult() != other.hasUwbResult()) return false;
    if (hasUwbResult()) {
      if (!getUwbResult()
          .equals(other.getUwbResult())) return false;
    }
    if (hasMeaResult() != other.hasMeaResult()) return false;
    if (hasMeaResult()) {
      if (!getMeaResult()
          .equals(other.getMeaResult())) return false;
    }
    if (hasMlResult() != other.hasMlResult()) return false;
    if (hasMlResult()) {
      if (!getMlResult()
          .equals(other.getMlResult())) return false;
    }
    if (hasGmmkfLocResult() != other.hasGmmkfLocResult()) return false;
    if (hasGmmkfLocResult()) {
      if (!getGmmkfLocResult()
          .equals(other.getGmmkfLocResult())) return false;
    }
    if (hasMggbfLocResult() != other.hasMggbfLocResult()) return false;
    if (hasMggbfLocResult()) {
      if (!getMggbfLocResult()
          .equals(other.getMggbfLocResult())) return false;
    }
    // Bytes kept from unknown tags take part in equality, so two records with identical known
    // fields can still differ.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means not yet computed. A hash that really comes out as 0 is simply recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The seed mixes in the descriptor, so messages of other types with the same contents tend to
    // hash differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRecordHeader()) {
      // Each set field contributes its number and then its value. For a header-only record: hash =
      // 53 * (37 * h + 1) + header hash, where h is the seeded value from the line above.
      hash = (37 * hash) + RECORDHEADER_FIELD_NUMBER;
      hash = (53 * hash) + getRecordHeader().hashCode();
    }
    if (hasUwbResult()) {
      hash = (37 * hash) + UWBRESULT_FIELD_NUMBER;
      hash = (53 * hash) + getUwbResult().hashCode();
    }
    if (hasMeaResult()) {
      hash = (37 * hash) + MEARESULT_FIELD_NUMBER;
      hash = (53 * hash) + getMeaResult().hashCode();
    }
    if (hasMlResult()) {
      hash = (37 * hash) + MLRESULT_FIELD_NUMBER;
      hash = (53 * hash) + getMlResult().hashCode();
    }
    if (hasGmmkfLocResult()) {
      hash = (37 * hash) + GMMKFLOCRESULT_FIELD_NUMBER;
      hash = (53 * hash) + getGmmkfLocResult().hashCode();
    }
    if (hasMggbfLocResult()) {
      hash = (37 * hash) + MGGBFLOCRESULT_FIELD_NUMBER;
      hash = (53 * hash) + getMggbfLocResult().hashCode();
    }
    // Unknown fields are mixed in last, matching their part in equals.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static RecordFile parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Parses a whole buffer as one record. Malformed input raises InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static RecordFile parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // The registry is handed down to nested reads. Fields it cannot resolve end up in
    // unknownFields.
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RecordFile parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RecordFile parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Expects the entire array to hold exactly one record, with no length prefix.
   */
  public static RecordFile parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RecordFile parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RecordFile parseFrom(InputStream input)
      throws java.io.IOException {
    // Stream variants report read failures as IOException rather than wrapping them.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RecordFile parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes. By the library's
   * convention, it returns null if the stream is already at its end.
   */
  public static RecordFile parseDelimitedFrom(InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static RecordFile parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads from the stream's current position to its end or limit, so the caller must bound the
   * stream if more data follows.
   */
  public static RecordFile parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RecordFile parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Goes through DEFAULT_INSTANCE.toBuilder, which returns a plain new Builder with all fields
    // unset.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(RecordFile prototype) {
    // Starts empty and merges the prototype in, so set fields are copied and nested messages are
    // shared rather than deep-copied.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public Builder toBuilder() {
    // The default instance has nothing to merge, so it skips the mergeFrom pass.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart of RecordFile. For each field it holds at most one of a plain message or a
   * nested field builder at a time.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      RecordFileOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordFile_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordFile_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RecordFile.class, RecordFile.Builder.class);
    }

    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (RecordFile.alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets all six fields, dropping any nested field builder as well. Builders handed out
     * earlier by getXBuilder are then no longer linked to this one.
     */
    public Builder clear() {
      super.clear();
      if (recordHeaderBuilder_ == null) {
        recordHeader_ = null;
      } else {
        recordHeader_ = null;
        recordHeaderBuilder_ = null;
      }
      if (uwbResultBuilder_ == null) {
        uwbResult_ = null;
      } else {
        uwbResult_ = null;
        uwbResultBuilder_ = null;
      }
      if (meaResultBuilder_ == null) {
        meaResult_ = null;
      } else {
        meaResult_ = null;
        meaResultBuilder_ = null;
      }
      if (mlResultBuilder_ == null) {
        mlResult_ = null;
      } else {
        mlResult_ = null;
        mlResultBuilder_ = null;
      }
      if (gmmkfLocResultBuilder_ == null) {
        gmmkfLocResult_ = null;
      } else {
        gmmkfLocResult_ = null;
        gmmkfLocResultBuilder_ = null;
      }
      if (mggbfLocResultBuilder_ == null) {
        mggbfLocResult_ = null;
      } else {
        mggbfLocResult_ = null;
        mggbfLocResultBuilder_ = null;
      }
      return this;
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordFile_descriptor;
    }

    public RecordFile getDefaultInstanceForType() {
      return RecordFile.getDefaultInstance();
    }

    /**
     * Checks initialization after buildPartial. Since isInitialized always returns true here, it
     * never throws.
     */
    public RecordFile build() {
      RecordFile result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * For each field, takes the nested builder's built message when one exists, otherwise the
     * plain field, which may be null for absent.
     */
    public RecordFile buildPartial() {
      RecordFile result = new RecordFile(this);
      if (recordHeaderBuilder_ == null) {
        result.recordHeader_ = recordHeader_;
      } else {
        result.recordHeader_ = recordHeaderBuilder_.build();
      }
      if (uwbResultBuilder_ == null) {
        result.uwbResult_ = uwbResult_;
      } else {
        result.uwbResult_ = uwbResultBuilder_.build();
      }
      if (meaResultBuilder_ == null) {
        result.meaResult_ = meaResult_;
      } else {
        result.meaResult_ = meaResultBuilder_.build();
      }
      if (mlResultBuilder_ == null) {
        result.mlResult_ = mlResult_;
      } else {
        result.mlResult_ = mlResultBuilder_.build();
      }
      if (gmmkfLocResultBuilder_ == null) {
        result.gmmkfLocResult_ = gmmkfLocResult_;
      } else {
        result.gmmkfLocResult_ = gmmkfLocResultBuilder_.build();
      }
      if (mggbfLocResultBuilder_ == null) {
        result.mggbfLocResult_ = mggbfLocResult_;
      } else {
        result.mggbfLocResult_ = mggbfLocResultBuilder_.build();
      }
      // Tells the base builder that a message has been built, which affects later change
      // notifications to a parent.
      onBuilt();
      return result;
    }

    public Builder clone() {
      return super.clone();
    }
    /**
     * The reflective setters below delegate to the base class, which uses the field accessor
     * table. They are overridden only so that they return this Builder type.
     */
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    public Builder mergeFrom(Message other) {
      // Records take the typed path below; any other message goes through descriptor-based merging
      // in the base class.
      if (other instanceof RecordFile) {
        return mergeFrom((RecordFile)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(RecordFile other) {
      // Merging the default instance changes nothing, so the method returns early without calling
      // onChanged.
      if (other == RecordFile.getDefaultInstance()) return this;
      // Only fields set in other are merged. Unset fields in other never clear fields already set
      // here.
      if (other.hasRecordHeader()) {
        mergeRecordHeader(other.getRecordHeader());
      }
      if (other.hasUwbResult()) {
        mergeUwbResult(other.getUwbResult());
      }
      if (other.hasMeaResult()) {
        mergeMeaResult(other.getMeaResult());
      }
      if (other.hasMlResult()) {
        mergeMlResult(other.getMlResult());
      }
      if (other.hasGmmkfLocResult()) {
        mergeGmmkfLocResult(other.getGmmkfLocResult());
      }
      if (other.hasMggbfLocResult()) {
        mergeMggbfLocResult(other.getMggbfLocResult());
      }
      // Unknown fields from both sides are combined.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * No required fields exist, so the builder always counts as complete.
     */
    public final boolean isInitialized() {
      return true;
    }

    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // Parses into a separate message first, then merges it, so the merge rules of
      // mergeFrom(RecordFile) apply to stream input too.
      RecordFile parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the fields read so far are recovered from the exception, and the
        // underlying IOException, if any, is rethrown.
        parsedMessage = (RecordFile) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // The finally block runs before the rethrow, so a failed parse still leaves the fields
        // read before the failure merged into this builder.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Invariant: once recordHeaderBuilder_ exists, recordHeader_ is kept null and the nested
     * builder is the only source of the value.
     */
    private RecordHeader recordHeader_ = null;
    private SingleFieldBuilderV3<
        RecordHeader, RecordHeader.Builder, RecordHeaderOrBuilder> recordHeaderBuilder_;

    public boolean hasRecordHeader() {
      // Is true as soon as a nested builder exists, even if nothing was set on it, because
      // getRecordHeaderBuilder counts as setting the field.
      return recordHeaderBuilder_ != null || recordHeader_ != null;
    }

    public RecordHeader getRecordHeader() {
      if (recordHeaderBuilder_ == null) {
        return recordHeader_ == null ? RecordHeader.getDefaultInstance() : recordHeader_;
      } else {
        // Builds from the nested builder, so edits made through getRecordHeaderBuilder show up
        // here.
        return recordHeaderBuilder_.getMessage();
      }
    }

    /**
     * Replaces the whole header, with no merging. A null value is rejected with
     * NullPointerException in the plain-field branch.
     */
    public Builder setRecordHeader(RecordHeader value) {
      if (recordHeaderBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        recordHeader_ = value;
        onChanged();
      } else {
        recordHeaderBuilder_.setMessage(value);
      }
      return this;
    }

    public Builder setRecordHeader(RecordHeader.Builder builderForValue) {
      if (recordHeaderBuilder_ == null) {
        // Takes a snapshot by calling build now. Later edits to builderForValue do not reach this
        // record.
        recordHeader_ = builderForValue.build();
        onChanged();
      } else {
        recordHeaderBuilder_.setMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * Merges field by field into an existing header. Example: existing {a=1} merged with {b=2}
     * gives {a=1, b=2}, and with no existing header the value is stored as is.
     */
    public Builder mergeRecordHeader(RecordHeader value) {
      if (recordHeaderBuilder_ == null) {
        if (recordHeader_ != null) {
          // buildPartial skips the initialization check, so a merged header is kept even if it
          // would fail build().
          recordHeader_ =
            RecordHeader.newBuilder(recordHeader_).mergeFrom(value).buildPartial();
        } else {
          recordHeader_ = value;
        }
        onChanged();
      } else {
        recordHeaderBuilder_.mergeFrom(value);
      }
      return this;
    }

    /**
     * In the nested-builder branch both references are dropped, so a builder returned earlier by
     * getRecordHeaderBuilder stops affecting this one.
     */
    public Builder clearRecordHeader() {
      if (recordHeaderBuilder_ == null) {
        recordHeader_ = null;
        onChanged();
      } else {
        recordHeader_ = null;
        recordHeaderBuilder_ = null;
      }
      return this;
    }

    /**
     * Marks the field as set and returns a live nested builder. Edits to it change what
     * getRecordHeader and buildPartial see.
     */
    public RecordHeader.Builder getRecordHeaderBuilder() {
      onChanged();
      return getRecordHeaderFieldBuilder().getBuilder();
    }

    /**
     * Returns a read view without building: the nested builder's view if one exists, otherwise the
     * message or the default instance.
     */
    public RecordHeaderOrBuilder getRecordHeaderOrBuilder() {
      if (recordHeaderBuilder_ != null) {
        return recordHeaderBuilder_.getMessageOrBuilder();
      } else {
        return recordHeader_ == null ?
            RecordHeader.getDefaultInstance() : recordHeader_;
      }
    }

    /**
     * Creates the nested builder on first use, seeded with the current header or the default
     * instance. getParentForChildren lets it report changes back to this builder.
     */
    private SingleFieldBuilderV3<
        RecordHeader, RecordHeader.Builder, RecordHeaderOrBuilder> 
        getRecordHeaderFieldBuilder() {
      if (recordHeaderBuilder_ == null) {
        recordHeaderBuilder_ =
            new SingleFieldBuilderV3<
                RecordHeader, RecordHeader.Builder, RecordHeaderOrBuilder>(
                    getRecordHeader(),
                    getParentForChildren(),
                    isClean());
        // Cleared so the value lives only in the nested builder, which keeps the invariant the
        // getters rely on.
        recordHeader_ = null;
      }
      return recordHeaderBuilder_;
    }

    /**
     * Same two-slot storage as the header: uwbResult_ until getUwbResultBuilder creates
     * uwbResultBuilder_, after which the plain field stays null.
     */
    private UwbResult uwbResult_ = null;
    private SingleFieldBuilderV3<
        UwbResult, UwbResult.Builder, UwbResultOrBuilder> uwbResultBuilder_;

    public boolean hasUwbResult() {
      return uwbResultBuilder_ != null || uwbResult_ != null;
    }

    public UwbResult getUwbResult() {
      if (uwbResultBuilder_ == null) {
        return uwbResult_ == null ? UwbResult.getDefaultInstance() : uwbResult_;
      } else {
        return uwbResultBuilder_.getMessage();
      }
    }

    /**
     * Rejects null in the plain branch and replaces the whole value; mergeUwbResult combines field
     * by field instead.
     */
    public Builder setUwbResult(UwbResult value) {
      if (uwbResultBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        uwbResult_ = value;
        onChanged();
      } else {
        uwbResultBuilder_.setMessage(value);
      }
      return this;
    }

    public Builder setUwbResult(UwbResult.Builder builderForValue) {
      if (uwbResultBuilder_ == null) {
        uwbResult_ = builderForValue.build();
        onChanged();
      } else {
        uwbResultBuilder_.setMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * An existing value is merged with value; an absent one is simply replaced by value.
     */
    public Builder mergeUwbResult(UwbResult value) {
      if (uwbResultBuilder_ == null) {
        if (uwbResult_ != null) {
          uwbResult_ =
            UwbResult.newBuilder(uwbResult_).mergeFrom(value).buildPartial();
        } else {
          uwbResult_ = value;
        }
        onChanged();
      } else {
        uwbResultBuilder_.mergeFrom(value);
      }
      return this;
    }

    public Builder clearUwbResult() {
      if (uwbResultBuilder_ == null) {
        uwbResult_ = null;
        onChanged();
      } else {
        uwbResult_ = null;
        uwbResultBuilder_ = null;
      }
      return this;
    }

    /**
     * After this call hasUwbResult is true even if the returned builder is left empty.
     */
    public UwbResult.Builder getUwbResultBuilder() {
      onChanged();
      return getUwbResultFieldBuilder().getBuilder();
    }

    public UwbResultOrBuilder getUwbResultOrBuilder() {
      if (uwbResultBuilder_ != null) {
        return uwbResultBuilder_.getMessageOrBuilder();
      } else {
        return uwbResult_ == null ?
            UwbResult.getDefaultInstance() : uwbResult_;
      }
    }

    private SingleFieldBuilderV3<
        UwbResult, UwbResult.Builder, UwbResultOrBuilder> 
        getUwbResultFieldBuilder() {
      if (uwbResultBuilder_ == null) {
        uwbResultBuilder_ =
            new SingleFieldBuilderV3<
                UwbResult, UwbResult.Builder, UwbResultOrBuilder>(
                    getUwbResult(),
                    getParentForChildren(),
                    isClean());
        // Cleared so that uwbResultBuilder_ is the single source of the value from now on.
        uwbResult_ = null;
      }
      return uwbResultBuilder_;
    }

    /**
     * Same two-slot storage as the header, using meaResult_ and meaResultBuilder_.
     */
    private MeaResult meaResult_ = null;
    private SingleFieldBuilderV3<
        MeaResult, MeaResult.Builder, MeaResultOrBuilder> meaResultBuilder_;

    public boolean hasMeaResult() {
      return meaResultBuilder_ != null || meaResult_ != null;
    }

    public MeaResult getMeaResult() {
      if (meaResultBuilder_ == null) {
        return meaResult_ == null ? MeaResult.getDefaultInstance() : meaResult_;
      } else {
        return meaResultBuilder_.getMessage();
      }
    }

    public Builder setMeaResult(MeaResult value) {
      if (meaResultBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        meaResult_ = value;
        onChanged();
      } else {
        meaResultBuilder_.setMessage(value);
      }
      return this;
    }

    public Builder setMeaResult(MeaResult.Builder builderForValue) {
      if (meaResultBuilder_ == null) {
        meaResult_ = builderForValue.build();
        onChanged();
      } else {
        meaResultBuilder_.setMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * Merges into an existing value, or stores value directly if none is set. onChanged is called
     * only in the plain-field branch, because the nested builder reports its own changes.
     */
    public Builder mergeMeaResult(MeaResult value) {
      if (meaResultBuilder_ == null) {
        if (meaResult_ != null) {
          meaResult_ =
            MeaResult.newBuilder(meaResult_).mergeFrom(value).buildPartial();
        } else {
          meaResult_ = value;
        }
        onChanged();
      } else {
        meaResultBuilder_.mergeFrom(value);
      }
      return this;
    }

    public Builder clearMeaResult() {
      if (meaResultBuilder_ == null) {
        meaResult_ = null;
        onChanged();
      } else {
        meaResult_ = null;
        meaResultBuilder_ = null;
      }
      return this;
    }

    public MeaResult.Builder getMeaResultBuilder() {
      onChanged();
      return getMeaResultFieldBuilder().getBuilder();
    }

    public MeaResultOrBuilder getMeaResultOrBuilder() {
      if (meaResultBuilder_ != null) {
        return meaResultBuilder_.getMessageOrBuilder();
      } else {
        return meaResult_ == null ?
            MeaResult.getDefaultInstance() : meaResult_;
      }
    }

    private SingleFieldBuilderV3<
        MeaResult, MeaResult.Builder, MeaResultOrBuilder> 
        getMeaResultFieldBuilder() {
      if (meaResultBuilder_ == null) {
        meaResultBuilder_ =
            new SingleFieldBuilderV3<
                MeaResult, MeaResult.Builder, MeaResultOrBuilder>(
                    getMeaResult(),
                    getParentForChildren(),
                    isClean());
        // Cleared so that meaResultBuilder_ holds the only copy of the value.
        meaResult_ = null;
      }
      return meaResultBuilder_;
    }

    /**
     * Same two-slot storage as the header, using mlResult_ and mlResultBuilder_.
     */
    private MLResult mlResult_ = null;
    private SingleFieldBuilderV3<
        MLResult, MLResult.Builder, MLResultOrBuilder> mlResultBuilder_;

    public boolean hasMlResult() {
      return mlResultBuilder_ != null || mlResult_ != null;
    }

    public MLResult getMlResult() {
      if (mlResultBuilder_ == null) {
        return mlResult_ == null ? MLResult.getDefaultInstance() : mlResult_;
      } else {
        return mlResultBuilder_.getMessage();
      }
    }

    public Builder setMlResult(MLResult value) {
      if (mlResultBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        mlResult_ = value;
        onChanged();
      } else {
        mlResultBuilder_.setMessage(value);
      }
      return this;
    }

    /**
     * Builds builderForValue immediately and stores the snapshot.
     */
    public Builder setMlResult(MLResult.Builder builderForValue) {
      if (mlResultBuilder_ == null) {
        mlResult_ = builderForValue.build();
        onChanged();
      } else {
        mlResultBuilder_.setMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * Field-wise merge into an existing value, otherwise a plain store of value.
     */
    public Builder mergeMlResult(MLResult value) {
      if (mlResultBuilder_ == null) {
        if (mlResult_ != null) {
          mlResult_ =
            MLResult.newBuilder(mlResult_).mergeFrom(value).buildPartial();
        } else {
          mlResult_ = value;
        }
        onChanged();
      } else {
        mlResultBuilder_.mergeFrom(value);
      }
      return this;
    }

    public Builder clearMlResult() {
      if (mlResultBuilder_ == null) {
        mlResult_ = null;
        onChanged();
      } else {
        mlResult_ = null;
        mlResultBuilder_ = null;
      }
      return this;
    }

    public MLResult.Builder getMlResultBuilder() {
      onChanged();
      return getMlResultFieldBuilder().getBuilder();
    }

    public MLResultOrBuilder getMlResultOrBuilder() {
      if (mlResultBuilder_ != null) {
        return mlResultBuilder_.getMessageOrBuilder();
      } else {
        return mlResult_ == null ?
            MLResult.getDefaultInstance() : mlResult_;
      }
    }

    private SingleFieldBuilderV3<
        MLResult, MLResult.Builder, MLResultOrBuilder> 
        getMlResultFieldBuilder() {
      if (mlResultBuilder_ == null) {
        mlResultBuilder_ =
            new SingleFieldBuilderV3<
                MLResult, MLResult.Builder, MLResultOrBuilder>(
                    getMlResult(),
                    getParentForChildren(),
                    isClean());
        // Cleared so that mlResultBuilder_ holds the only copy of the value.
        mlResult_ = null;
      }
      return mlResultBuilder_;
    }

    /**
     * Same two-slot storage as the header, using gmmkfLocResult_ and gmmkfLocResultBuilder_.
     */
    private GMMKFLocResult gmmkfLocResult_ = null;
    private SingleFieldBuilderV3<
        GMMKFLocResult, GMMKFLocResult.Builder, GMMKFLocResultOrBuilder> gmmkfLocResultBuilder_;

    public boolean hasGmmkfLocResult() {
      return gmmkfLocResultBuilder_ != null || gmmkfLocResult_ != null;
    }

    public GMMKFLocResult getGmmkfLocResult() {
      if (gmmkfLocResultBuilder_ == null) {
        return gmmkfLocResult_ == null ? GMMKFLocResult.getDefaultInstance() : gmmkfLocResult_;
      } else {
        return gmmkfLocResultBuilder_.getMessage();
      }
    }

    public Builder setGmmkfLocResult(GMMKFLocResult value) {
      if (gmmkfLocResultBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        gmmkfLocResult_ = value;
        onChanged();
      } else {
        gmmkfLocResultBuilder_.setMessage(value);
      }
      return this;
    }

    public Builder setGmmkfLocResult(GMMKFLocResult.Builder builderForValue) {
      if (gmmkfLocResultBuilder_ == null) {
        gmmkfLocResult_ = builderForValue.build();
        onChanged();
      } else {
        gmmkfLocResultBuilder_.setMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * Field-wise merge into an existing value, otherwise a plain store of value.
     */
    public Builder mergeGmmkfLocResult(GMMKFLocResult value) {
      if (gmmkfLocResultBuilder_ == null) {
        if (gmmkfLocResult_ != null) {
          gmmkfLocResult_ =
            GMMKFLocResult.newBuilder(gmmkfLocResult_).mergeFrom(value).buildPartial();
        } else {
          gmmkfLocResult_ = value;
        }
        onChanged();
      } else {
        gmmkfLocResultBuilder_.mergeFrom(value);
      }
      return this;
    }

    public Builder clearGmmkfLocResult() {
      if (gmmkfLocResultBuilder_ == null) {
        gmmkfLocResult_ = null;
        onChanged();
      } else {
        gmmkfLocResult_ = null;
        gmmkfLocResultBuilder_ = null;
      }
      return this;
    }

    public GMMKFLocResult.Builder getGmmkfLocResultBuilder() {
      onChanged();
      return getGmmkfLocResultFieldBuilder().getBuilder();
    }

    /**
     * Avoids building a message when a nested builder is active.
     */
    public GMMKFLocResultOrBuilder getGmmkfLocResultOrBuilder() {
      if (gmmkfLocResultBuilder_ != null) {
        return gmmkfLocResultBuilder_.getMessageOrBuilder();
      } else {
        return gmmkfLocResult_ == null ?
            GMMKFLocResult.getDefaultInstance() : gmmkfLocResult_;
      }
    }

    private SingleFieldBuilderV3<
        GMMKFLocResult, GMMKFLocResult.Builder, GMMKFLocResultOrBuilder> 
        getGmmkfLocResultFieldBuilder() {
      if (gmmkfLocResultBuilder_ == null) {
        gmmkfLocResultBuilder_ =
            new SingleFieldBuilderV3<
                GMMKFLocResult, GMMKFLocResult.Builder, GMMKFLocResultOrBuilder>(
                    getGmmkfLocResult(),
                    getParentForChildren(),
                    isClean());
        // Cleared so that gmmkfLocResultBuilder_ holds the only copy of the value.
        gmmkfLocResult_ = null;
      }
      return gmmkfLocResultBuilder_;
    }

    /**
     * Same two-slot storage as the header, using mggbfLocResult_ and mggbfLocResultBuilder_.
     */
    private MGGBFLocResult mggbfLocResult_ = null;
    private SingleFieldBuilderV3<
        MGGBFLocResult, MGGBFLocResult.Builder, MGGBFLocResultOrBuilder> mggbfLocResultBuilder_;

    public boolean hasMggbfLocResult() {
      return mggbfLocResultBuilder_ != null || mggbfLocResult_ != null;
    }

    public MGGBFLocResult getMggbfLocResult() {
      if (mggbfLocResultBuilder_ == null) {
        return mggbfLocResult_ == null ? MGGBFLocResult.getDefaultInstance() : mggbfLocResult_;
      } else {
        return mggbfLocResultBuilder_.getMessage();
      }
    }

    public Builder setMggbfLocResult(MGGBFLocResult value) {
      if (mggbfLocResultBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        mggbfLocResult_ = value;
        onChanged();
      } else {
        mggbfLocResultBuilder_.setMessage(value);
      }
      return this;
    }

    public Builder setMggbfLocResult(MGGBFLocResult.Builder builderForValue) {
      if (mggbfLocResultBuilder_ == null) {
        mggbfLocResult_ = builderForValue.build();
        onChanged();
      } else {
        mggbfLocResultBuilder_.setMessage(builderForValue.build());
      }
      return this;
    }

    /**
     * Field-wise merge into an existing value, otherwise a plain store of value.
     */
    public Builder mergeMggbfLocResult(MGGBFLocResult value) {
      if (mggbfLocResultBuilder_ == null) {
        if (mggbfLocResult_ != null) {
          mggbfLocResult_ =
            MGGBFLocResult.newBuilder(mggbfLocResult_).mergeFrom(value).buildPartial();
        } else {
          mggbfLocResult_ = value;
        }
        onChanged();
      } else {
        mggbfLocResultBuilder_.mergeFrom(value);
      }
      return this;
    }

    /**
     * Removes the value from both slots. hasMggbfLocResult is false afterwards.
     */
    public Builder clearMggbfLocResult() {
      if (mggbfLocResultBuilder_ == null) {
        mggbfLocResult_ = null;
        onChanged();
      } else {
        mggbfLocResult_ = null;
        mggbfLocResultBuilder_ = null;
      }
      return this;
    }

    public MGGBFLocResult.Builder getMggbfLocResultBuilder() {
      onChanged();
      return getMggbfLocResultFieldBuilder().getBuilder();
    }

    public MGGBFLocResultOrBuilder getMggbfLocResultOrBuilder() {
      if (mggbfLocResultBuilder_ != null) {
        return mggbfLocResultBuilder_.getMessageOrBuilder();
      } else {
        return mggbfLocResult_ == null ?
            MGGBFLocResult.getDefaultInstance() : mggbfLocResult_;
      }
    }

    private SingleFieldBuilderV3<
        MGGBFLocResult, MGGBFLocResult.Builder, MGGBFLocResultOrBuilder> 
        getMggbfLocResultFieldBuilder() {
      if (mggbfLocResultBuilder_ == null) {
        mggbfLocResultBuilder_ =
            new SingleFieldBuilderV3<
                MGGBFLocResult, MGGBFLocResult.Builder, MGGBFLocResultOrBuilder>(
                    getMggbfLocResult(),
                    getParentForChildren(),
                    isClean());
        // Cleared so that mggbfLocResultBuilder_ holds the only copy of the value.
        mggbfLocResult_ = null;
      }
      return mggbfLocResultBuilder_;
    }
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces all kept unknown fields, while mergeUnknownFields below adds to them.
      return super.setUnknownFields(unknownFields);
    }

    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:cn.edu.evmenex.data.RecordFile)
  }

  // @@protoc_insertion_point(class_scope:cn.edu.evmenex.data.RecordFile)
  private static final RecordFile DEFAULT_INSTANCE;
  static {
    // The shared empty record with all six fields null. toBuilder and mergeFrom compare against it
    // by identity to skip work.
    DEFAULT_INSTANCE = new RecordFile();
  }

  public static RecordFile getDefaultInstance() {
    // Every call returns the same instance, so identity checks against it are reliable.
    return DEFAULT_INSTANCE;
  }

  private static final Parser<RecordFile>
      PARSER = new AbstractParser<RecordFile>() {
    // Each call runs the stream constructor, which builds a new record. A failed parse carries the
    // partial record on the exception.
    public RecordFile parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return new RecordFile(input, extensionRegistry);
    }
  };

  public static Parser<RecordFile> parser() {
    // The parser itself holds no per-call state, so all parseFrom overloads share this one
    // instance.
    return PARSER;
  }

  @java.lang.Override
  public Parser<RecordFile> getParserForType() {
    // Returns the same parser as parser(), so reflective and static parsing behave alike.
    return PARSER;
  }

  public RecordFile getDefaultInstanceForType() {
    // Matches the static getDefaultInstance, so reflective code sees the same empty record.
    return DEFAULT_INSTANCE;
  }

}
