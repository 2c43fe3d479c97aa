/*
 * Holds one device record in protocol buffers wire form: a fixed 64-bit anchor id, an unsigned
 * 32-bit delay, two repeated double lists and an optional nested AntennaInfo message. Every static
 * parseFrom method passes its input to PARSER, which calls the private parsing constructor; that
 * constructor fills the fields, freezes the lists and keeps unrecognized tags so writeTo can emit
 * them again unchanged. A built message has no setters; changes go through the nested Builder,
 * which copies a list on its first write and hands lists to the built message by reference.
 * writeTo calls getSerializedSize before writing, because the packed lists need the byte counts
 * that sizing caches.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code cn.edu.evmenex.data.DeviceInfo}
 */
public final class DeviceInfo extends GeneratedMessageV3 implements
    DeviceInfoOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use DeviceInfo.newBuilder() to construct.
  private DeviceInfo(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts with zero scalars, shared immutable empty lists and a null antennaInfo_, which readers
   * see as an absent field.
   */
  private DeviceInfo() {
    anchorId_ = 0L;
    trxAntDelay_ = 0;
    phaseDiffCali_ = emptyDoubleList();
    timeDiffCali_ = emptyDoubleList();
  }

  /**
   * Lets the protobuf runtime get a blank instance without reaching the private constructor.
   */
  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new DeviceInfo();
  }

  /**
   * Tags the parser did not recognize, kept so that a parse and write round trip does not drop
   * them.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until the input ends and assigns each known field; a field seen twice keeps its
   * last scalar value, extends its list, or is merged into the nested message.
   */
  private DeviceInfo(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starting from the defaults means any field missing from the input reads as zero or empty.
    this();
    // The registry is passed on to AntennaInfo parsing and to unknown-field handling, so a null
    // one is refused before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 marks that phaseDiffCali_ was replaced by a fresh mutable list, bit 0x2 the same for
    // timeDiffCali_; without them adding to the shared empty list would fail, and the finally
    // block could not tell which lists to freeze.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left three bits plus the wire type, e.g. 9 = (1 << 3)
        // | 1, a 64-bit fixed value in field 1.
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 once the input is exhausted.
          case 0:
            done = true;
            break;
          case 9: {

            anchorId_ = input.readFixed64();
            break;
          }
          // Tag 16 = (2 << 3) | 0, field 2 as a varint.
          case 16: {

            trxAntDelay_ = input.readUInt32();
            break;
          }
          // Tag 25 is one unpacked double for field 3 (wire type 1); several such tags append in
          // the order read.
          case 25: {
            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
              phaseDiffCali_ = newDoubleList();
              mutable_bitField0_ |= 0x00000001;
            }
            phaseDiffCali_.addDouble(input.readDouble());
            break;
          }
          // Tag 26 is the packed form of field 3: a byte length, then back-to-back 8-byte doubles,
          // so length 16 yields two values; the pushed limit ends the inner loop at the end of
          // that run.
          case 26: {
            int length = input.readRawVarint32();
            int limit = input.pushLimit(length);
            // The list is allocated only when the run has bytes, so an empty packed run leaves the
            // field on the shared empty list.
            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001) && input.getBytesUntilLimit() > 0) {
              phaseDiffCali_ = newDoubleList();
              mutable_bitField0_ |= 0x00000001;
            }
            while (input.getBytesUntilLimit() > 0) {
              phaseDiffCali_.addDouble(input.readDouble());
            }
            // Restores the outer limit so parsing resumes right after the packed run.
            input.popLimit(limit);
            break;
          }
          // Tags 33 and 34 repeat the handling of 25 and 26 for field 4, tracked by bit 0x2.
          case 33: {
            if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
              timeDiffCali_ = newDoubleList();
              mutable_bitField0_ |= 0x00000002;
            }
            timeDiffCali_.addDouble(input.readDouble());
            break;
          }
          case 34: {
            int length = input.readRawVarint32();
            int limit = input.pushLimit(length);
            if (!((mutable_bitField0_ & 0x00000002) == 0x00000002) && input.getBytesUntilLimit() > 0) {
              timeDiffCali_ = newDoubleList();
              mutable_bitField0_ |= 0x00000002;
            }
            while (input.getBytesUntilLimit() > 0) {
              timeDiffCali_.addDouble(input.readDouble());
            }
            input.popLimit(limit);
            break;
          }
          // Tag 42 is field 5, length-delimited; if the field already appeared, the new occurrence
          // is merged into the earlier one instead of replacing it.
          case 42: {
            AntennaInfo.Builder subBuilder = null;
            if (antennaInfo_ != null) {
              subBuilder = antennaInfo_.toBuilder();
            }
            antennaInfo_ = input.readMessage(AntennaInfo.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(antennaInfo_);
              antennaInfo_ = subBuilder.buildPartial();
            }

            break;
          }
          // Unrecognized tags are stored in unknownFields; parseUnknownField returns false on an
          // end-group tag, which ends this message.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the fields read so far, so a caller such as Builder.mergeFrom can still keep
      // them.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so even a partial message carries frozen lists and a
      // built unknown-field set.
      if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
        phaseDiffCali_.makeImmutable();
      }
      if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
        timeDiffCali_.makeImmutable();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor held by DeviceInfoOuterClass; it is also mixed into hashCode.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return cn.edu.evmenex.data.DeviceInfoOuterClass.internal_static_cn_edu_evmenex_data_DeviceInfo_descriptor;
  }

  /**
   * Binds the reflective field accessors to this class and its Builder on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return cn.edu.evmenex.data.DeviceInfoOuterClass.internal_static_cn_edu_evmenex_data_DeviceInfo_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            cn.edu.evmenex.data.DeviceInfo.class, cn.edu.evmenex.data.DeviceInfo.Builder.class);
  }

  /**
   * Field numbers are mixed into hashCode ahead of each value, so equal values in different fields
   * hash differently.
   */
  public static final int ANCHORID_FIELD_NUMBER = 1;
  private long anchorId_;
  /**
   * <code>fixed64 anchorId = 1;</code>
   */
  @Override
  public long getAnchorId() {
    return anchorId_;
  }

  public static final int TRXANTDELAY_FIELD_NUMBER = 2;
  /**
   * An unsigned 32-bit value kept in a signed int: values above Integer.MAX_VALUE read back
   * negative, and Integer.toUnsignedLong recovers them.
   */
  private int trxAntDelay_;
  /**
   * <code>uint32 trxAntDelay = 2;</code>
   */
  @Override
  public int getTrxAntDelay() {
    return trxAntDelay_;
  }

  public static final int PHASEDIFFCALI_FIELD_NUMBER = 3;
  /**
   * Frozen after construction; getPhaseDiffCaliList returns it directly, and attempts to modify it
   * throw.
   */
  private Internal.DoubleList phaseDiffCali_;
  /**
   * <code>repeated double phaseDiffCali = 3;</code>
   */
  @Override
  public List<Double>
      getPhaseDiffCaliList() {
    return phaseDiffCali_;
  }
  /**
   * <code>repeated double phaseDiffCali = 3;</code>
   */
  @Override
  public int getPhaseDiffCaliCount() {
    return phaseDiffCali_.size();
  }
  /**
   * <code>repeated double phaseDiffCali = 3;</code>
   */
  @Override
  public double getPhaseDiffCali(int index) {
    // Unboxed access; index must lie in 0..count-1.
    return phaseDiffCali_.getDouble(index);
  }
  /**
   * Byte count of the packed doubles, cached by getSerializedSize for the length prefix in
   * writeTo; -1 until sizing has run.
   */
  private int phaseDiffCaliMemoizedSerializedSize = -1;

  public static final int TIMEDIFFCALI_FIELD_NUMBER = 4;
  private Internal.DoubleList timeDiffCali_;
  /**
   * <code>repeated double timeDiffCali = 4;</code>
   */
  @Override
  public List<Double>
      getTimeDiffCaliList() {
    return timeDiffCali_;
  }
  /**
   * <code>repeated double timeDiffCali = 4;</code>
   */
  @Override
  public int getTimeDiffCaliCount() {
    return timeDiffCali_.size();
  }
  /**
   * <code>repeated double timeDiffCali = 4;</code>
   */
  @Override
  public double getTimeDiffCali(int index) {
    return timeDiffCali_.getDouble(index);
  }
  /**
   * Same cache as phaseDiffCaliMemoizedSerializedSize, for timeDiffCali_.
   */
  private int timeDiffCaliMemoizedSerializedSize = -1;

  public static final int ANTENNAINFO_FIELD_NUMBER = 5;
  /**
   * Null means the field is absent; getAntennaInfo substitutes the default instance so callers
   * never receive null.
   */
  private AntennaInfo antennaInfo_;
  /**
   * <code>AntennaInfo antennaInfo = 5;</code>
   */
  @Override
  public boolean hasAntennaInfo() {
    return antennaInfo_ != null;
  }
  /**
   * <code>AntennaInfo antennaInfo = 5;</code>
   */
  @Override
  public AntennaInfo getAntennaInfo() {
    return antennaInfo_ == null ? AntennaInfo.getDefaultInstance() : antennaInfo_;
  }
  /**
   * <code>AntennaInfo antennaInfo = 5;</code>
   */
  @Override
  public AntennaInfoOrBuilder getAntennaInfoOrBuilder() {
    return getAntennaInfo();
  }

  /**
   * -1 unknown, 1 initialized, 0 not; with no required fields to check, the first call always
   * settles on 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in field-number order and leaves out scalars equal to zero; both lists go out
   * packed whichever form they were read in.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fills the two cached packed sizes that the length prefixes below read; without it those
    // prefixes would be -1 or stale.
    getSerializedSize();
    if (anchorId_ != 0) {
      output.writeFixed64(1, anchorId_);
    }
    if (trxAntDelay_ != 0) {
      output.writeUInt32(2, trxAntDelay_);
    }
    if (getPhaseDiffCaliList().size() > 0) {
      // 26 = (3 << 3) | 2, the length-delimited tag for field 3, followed by the byte count of the
      // doubles.
      output.writeUInt32NoTag(26);
      output.writeUInt32NoTag(phaseDiffCaliMemoizedSerializedSize);
    }
    for (int i = 0; i < phaseDiffCali_.size(); i++) {
      output.writeDoubleNoTag(phaseDiffCali_.getDouble(i));
    }
    if (getTimeDiffCaliList().size() > 0) {
      output.writeUInt32NoTag(34);
      output.writeUInt32NoTag(timeDiffCaliMemoizedSerializedSize);
    }
    for (int i = 0; i < timeDiffCali_.size(); i++) {
      output.writeDoubleNoTag(timeDiffCali_.getDouble(i));
    }
    if (antennaInfo_ != null) {
      output.writeMessage(5, getAntennaInfo());
    }
    // Fields kept from parsing that this class does not know are appended last, unchanged.
    unknownFields.writeTo(output);
  }

  /**
   * Computes the encoded length once and caches it in memoizedSize; the cache stays valid because
   * the message cannot change.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (anchorId_ != 0) {
      // A fixed64 field costs 9 bytes here: a one-byte tag plus eight data bytes.
      size += CodedOutputStream
        .computeFixed64Size(1, anchorId_);
    }
    if (trxAntDelay_ != 0) {
      size += CodedOutputStream
        .computeUInt32Size(2, trxAntDelay_);
    }
    {
      int dataSize = 0;
      // Each double takes 8 bytes, so three values give dataSize 24 and, with a one-byte tag and a
      // one-byte length varint, 26 bytes in all.
      dataSize = 8 * getPhaseDiffCaliList().size();
      size += dataSize;
      // An empty list writes nothing, not even a zero length.
      if (!getPhaseDiffCaliList().isEmpty()) {
        size += 1;
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      phaseDiffCaliMemoizedSerializedSize = dataSize;
    }
    {
      int dataSize = 0;
      dataSize = 8 * getTimeDiffCaliList().size();
      size += dataSize;
      if (!getTimeDiffCaliList().isEmpty()) {
        size += 1;
        size += CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      timeDiffCaliMemoizedSerializedSize = dataSize;
    }
    if (antennaInfo_ != null) {
      size += CodedOutputStream
        .computeMessageSize(5, getAntennaInfo());
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares field by field, unknown fields included; an argument of another type goes to the
   * superclass comparison.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof cn.edu.evmenex.data.DeviceInfo)) {
      return super.equals(obj);
    }
    cn.edu.evmenex.data.DeviceInfo other = (cn.edu.evmenex.data.DeviceInfo) obj;

    if (getAnchorId()
        != other.getAnchorId()) return false;
    if (getTrxAntDelay()
        != other.getTrxAntDelay()) return false;
    if (!getPhaseDiffCaliList()
        .equals(other.getPhaseDiffCaliList())) return false;
    if (!getTimeDiffCaliList()
        .equals(other.getTimeDiffCaliList())) return false;
    // Presence must match before values are compared, so an absent antennaInfo differs from one
    // set to the default instance.
    if (hasAntennaInfo() != other.hasAntennaInfo()) return false;
    if (hasAntennaInfo()) {
      if (!getAntennaInfo()
          .equals(other.getAntennaInfo())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // memoizedHashCode of 0 means not yet computed.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + ANCHORID_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getAnchorId());
    hash = (37 * hash) + TRXANTDELAY_FIELD_NUMBER;
    hash = (53 * hash) + getTrxAntDelay();
    // Empty lists and an absent antennaInfo add nothing to the hash, while the two scalars are
    // mixed in even when zero.
    if (getPhaseDiffCaliCount() > 0) {
      hash = (37 * hash) + PHASEDIFFCALI_FIELD_NUMBER;
      hash = (53 * hash) + getPhaseDiffCaliList().hashCode();
    }
    if (getTimeDiffCaliCount() > 0) {
      hash = (37 * hash) + TIMEDIFFCALI_FIELD_NUMBER;
      hash = (53 * hash) + getTimeDiffCaliList().hashCode();
    }
    if (hasAntennaInfo()) {
      hash = (37 * hash) + ANTENNAINFO_FIELD_NUMBER;
      hash = (53 * hash) + getAntennaInfo().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload hands its input to PARSER and throws InvalidProtocolBufferException on
   * malformed bytes.
   */
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants report read failures as a plain IOException instead of wrapping them.
   */
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, so several messages can be read in turn from the same
   * stream.
   */
  public static cn.edu.evmenex.data.DeviceInfo parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static cn.edu.evmenex.data.DeviceInfo parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, which toBuilder turns into an empty Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Pre-fills the builder with the prototype's non-zero and non-empty fields through mergeFrom.
   */
  public static Builder newBuilder(cn.edu.evmenex.data.DeviceInfo prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The default instance has nothing to copy, so the merge is skipped for it.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * The builder is tied to a parent builder, which the runtime notifies when this one changes.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code cn.edu.evmenex.data.DeviceInfo}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      cn.edu.evmenex.data.DeviceInfoOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return cn.edu.evmenex.data.DeviceInfoOuterClass.internal_static_cn_edu_evmenex_data_DeviceInfo_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return cn.edu.evmenex.data.DeviceInfoOuterClass.internal_static_cn_edu_evmenex_data_DeviceInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              cn.edu.evmenex.data.DeviceInfo.class, cn.edu.evmenex.data.DeviceInfo.Builder.class);
    }

    // Construct using cn.edu.evmenex.data.DeviceInfo.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    /**
     * Returns every field to its default and drops any nested AntennaInfo builder; both ownership
     * bits are cleared so the shared empty lists are never written to.
     */
    @Override
    public Builder clear() {
      super.clear();
      anchorId_ = 0L;

      trxAntDelay_ = 0;

      phaseDiffCali_ = emptyDoubleList();
      bitField0_ = (bitField0_ & ~0x00000001);
      timeDiffCali_ = emptyDoubleList();
      bitField0_ = (bitField0_ & ~0x00000002);
      if (antennaInfoBuilder_ == null) {
        antennaInfo_ = null;
      } else {
        antennaInfo_ = null;
        antennaInfoBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return cn.edu.evmenex.data.DeviceInfoOuterClass.internal_static_cn_edu_evmenex_data_DeviceInfo_descriptor;
    }

    @Override
    public cn.edu.evmenex.data.DeviceInfo getDefaultInstanceForType() {
      return cn.edu.evmenex.data.DeviceInfo.getDefaultInstance();
    }

    /**
     * buildPartial plus the initialization check, which cannot fail here because no field is
     * required.
     */
    @Override
    public cn.edu.evmenex.data.DeviceInfo build() {
      cn.edu.evmenex.data.DeviceInfo result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Hands the current values to a new message; lists are frozen and shared by reference, not
     * copied.
     */
    @Override
    public cn.edu.evmenex.data.DeviceInfo buildPartial() {
      cn.edu.evmenex.data.DeviceInfo result = new cn.edu.evmenex.data.DeviceInfo(this);
      int from_bitField0_ = bitField0_;
      result.anchorId_ = anchorId_;
      result.trxAntDelay_ = trxAntDelay_;
      // Freezing the list and clearing the ownership bit means the next edit on this builder
      // copies it first instead of changing the list the built message now holds.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        phaseDiffCali_.makeImmutable();
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      result.phaseDiffCali_ = phaseDiffCali_;
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        timeDiffCali_.makeImmutable();
        bitField0_ = (bitField0_ & ~0x00000002);
      }
      result.timeDiffCali_ = timeDiffCali_;
      // When a nested builder exists it holds the value and antennaInfo_ is null, so the message
      // is built from it.
      if (antennaInfoBuilder_ == null) {
        result.antennaInfo_ = antennaInfo_;
      } else {
        result.antennaInfo_ = antennaInfoBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    /**
     * Takes the typed path for DeviceInfo; other message types fall back to the reflective merge
     * in the superclass.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof cn.edu.evmenex.data.DeviceInfo) {
        return mergeFrom((cn.edu.evmenex.data.DeviceInfo)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Scalars are copied only when non-zero, so a zero in other never overwrites a value here;
     * lists are appended, antennaInfo is merged field by field and unknown fields are combined.
     */
    public Builder mergeFrom(cn.edu.evmenex.data.DeviceInfo other) {
      // Merging the default instance changes nothing, so it returns early without marking the
      // builder changed.
      if (other == cn.edu.evmenex.data.DeviceInfo.getDefaultInstance()) return this;
      if (other.getAnchorId() != 0L) {
        setAnchorId(other.getAnchorId());
      }
      if (other.getTrxAntDelay() != 0) {
        setTrxAntDelay(other.getTrxAntDelay());
      }
      if (!other.phaseDiffCali_.isEmpty()) {
        // With nothing here yet, other's frozen list is adopted by reference and the ownership bit
        // cleared, so a later edit copies it rather than changing other.
        if (phaseDiffCali_.isEmpty()) {
          phaseDiffCali_ = other.phaseDiffCali_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          // Otherwise this builder's list is made private and other's values are appended, e.g.
          // [1.0] merged with [2.0, 3.0] gives [1.0, 2.0, 3.0].
          ensurePhaseDiffCaliIsMutable();
          phaseDiffCali_.addAll(other.phaseDiffCali_);
        }
        onChanged();
      }
      if (!other.timeDiffCali_.isEmpty()) {
        if (timeDiffCali_.isEmpty()) {
          timeDiffCali_ = other.timeDiffCali_;
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          ensureTimeDiffCaliIsMutable();
          timeDiffCali_.addAll(other.timeDiffCali_);
        }
        onChanged();
      }
      if (other.hasAntennaInfo()) {
        mergeAntennaInfo(other.getAntennaInfo());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * No field is required, so a builder is always complete.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parses a whole message and merges it in; on a parse error the fields read before the error
     * are still merged, then the error is rethrown, unwrapped to its IOException when one caused
     * it.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      cn.edu.evmenex.data.DeviceInfo parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partial message attached by the parsing constructor when it failed.
        parsedMessage = (cn.edu.evmenex.data.DeviceInfo) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Ownership bits: 0x1 set means phaseDiffCali_ is a mutable list private to this builder, 0x2
     * the same for timeDiffCali_; a cleared bit means the list may be shared and must be copied
     * before any write.
     */
    private int bitField0_;

    private long anchorId_ ;
    /**
     * <code>fixed64 anchorId = 1;</code>
     */
    @Override
    public long getAnchorId() {
      return anchorId_;
    }
    /**
     * <code>fixed64 anchorId = 1;</code>
     */
    public Builder setAnchorId(long value) {
      
      // Any value is accepted, zero included; zero is simply left out when the message is written.
      anchorId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>fixed64 anchorId = 1;</code>
     */
    public Builder clearAnchorId() {
      
      anchorId_ = 0L;
      onChanged();
      return this;
    }

    private int trxAntDelay_ ;
    /**
     * <code>uint32 trxAntDelay = 2;</code>
     */
    @Override
    public int getTrxAntDelay() {
      return trxAntDelay_;
    }
    /**
     * <code>uint32 trxAntDelay = 2;</code>
     */
    public Builder setTrxAntDelay(int value) {
      
      // The int is written as unsigned, so -1 goes out as 4294967295.
      trxAntDelay_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>uint32 trxAntDelay = 2;</code>
     */
    public Builder clearTrxAntDelay() {
      
      trxAntDelay_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable empty list; ensurePhaseDiffCaliIsMutable replaces it before
     * the first write.
     */
    private Internal.DoubleList phaseDiffCali_ = emptyDoubleList();
    /**
     * Copy-on-write: copies the current list only when this builder does not own it yet, then sets
     * bit 0x1 so later writes skip the copy.
     */
    private void ensurePhaseDiffCaliIsMutable() {
      if (!((bitField0_ & 0x00000001) == 0x00000001)) {
        phaseDiffCali_ = mutableCopy(phaseDiffCali_);
        bitField0_ |= 0x00000001;
       }
    }
    /**
     * <code>repeated double phaseDiffCali = 3;</code>
     */
    @Override
    public List<Double>
        getPhaseDiffCaliList() {
      // An owned list is still being edited, so callers get an unmodifiable view that also shows
      // later edits; an unowned list is already frozen and is returned as is.
      return ((bitField0_ & 0x00000001) == 0x00000001) ?
               Collections.unmodifiableList(phaseDiffCali_) : phaseDiffCali_;
    }
    /**
     * <code>repeated double phaseDiffCali = 3;</code>
     */
    @Override
    public int getPhaseDiffCaliCount() {
      return phaseDiffCali_.size();
    }
    /**
     * <code>repeated double phaseDiffCali = 3;</code>
     */
    @Override
    public double getPhaseDiffCali(int index) {
      return phaseDiffCali_.getDouble(index);
    }
    /**
     * <code>repeated double phaseDiffCali = 3;</code>
     */
    public Builder setPhaseDiffCali(
        int index, double value) {
      ensurePhaseDiffCaliIsMutable();
      // Replaces an existing element only and never grows the list, so index must be below
      // getPhaseDiffCaliCount().
      phaseDiffCali_.setDouble(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated double phaseDiffCali = 3;</code>
     */
    public Builder addPhaseDiffCali(double value) {
      ensurePhaseDiffCaliIsMutable();
      phaseDiffCali_.addDouble(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated double phaseDiffCali = 3;</code>
     */
    public Builder addAllPhaseDiffCali(
        Iterable<? extends Double> values) {
      // The list is made private before values are added; a null element in values is rejected
      // with NullPointerException.
      ensurePhaseDiffCaliIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, phaseDiffCali_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated double phaseDiffCali = 3;</code>
     */
    public Builder clearPhaseDiffCali() {
      // Swaps in the shared empty list instead of emptying the current one, which a built message
      // may still hold.
      phaseDiffCali_ = emptyDoubleList();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }

    private Internal.DoubleList timeDiffCali_ = emptyDoubleList();
    /**
     * Same copy-on-write rule as ensurePhaseDiffCaliIsMutable, tracked by bit 0x2.
     */
    private void ensureTimeDiffCaliIsMutable() {
      if (!((bitField0_ & 0x00000002) == 0x00000002)) {
        timeDiffCali_ = mutableCopy(timeDiffCali_);
        bitField0_ |= 0x00000002;
       }
    }
    /**
     * <code>repeated double timeDiffCali = 4;</code>
     */
    @Override
    public List<Double>
        getTimeDiffCaliList() {
      return ((bitField0_ & 0x00000002) == 0x00000002) ?
               Collections.unmodifiableList(timeDiffCali_) : timeDiffCali_;
    }
    /**
     * <code>repeated double timeDiffCali = 4;</code>
     */
    @Override
    public int getTimeDiffCaliCount() {
      return timeDiffCali_.size();
    }
    /**
     * <code>repeated double timeDiffCali = 4;</code>
     */
    @Override
    public double getTimeDiffCali(int index) {
      return timeDiffCali_.getDouble(index);
    }
    /**
     * <code>repeated double timeDiffCali = 4;</code>
     */
    public Builder setTimeDiffCali(
        int index, double value) {
      ensureTimeDiffCaliIsMutable();
      timeDiffCali_.setDouble(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated double timeDiffCali = 4;</code>
     */
    public Builder addTimeDiffCali(double value) {
      ensureTimeDiffCaliIsMutable();
      timeDiffCali_.addDouble(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated double timeDiffCali = 4;</code>
     */
    public Builder addAllTimeDiffCali(
        Iterable<? extends Double> values) {
      ensureTimeDiffCaliIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, timeDiffCali_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated double timeDiffCali = 4;</code>
     */
    public Builder clearTimeDiffCali() {
      timeDiffCali_ = emptyDoubleList();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }

    /**
     * Holds the nested value while no field builder exists; once getAntennaInfoFieldBuilder
     * creates antennaInfoBuilder_, this is set to null and the field builder holds the value.
     */
    private AntennaInfo antennaInfo_;
    private SingleFieldBuilderV3<
        AntennaInfo, AntennaInfo.Builder, AntennaInfoOrBuilder> antennaInfoBuilder_;
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    @Override
    public boolean hasAntennaInfo() {
      // True once a nested builder exists, even if nothing was set through it, e.g. right after
      // getAntennaInfoBuilder().
      return antennaInfoBuilder_ != null || antennaInfo_ != null;
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    @Override
    public AntennaInfo getAntennaInfo() {
      if (antennaInfoBuilder_ == null) {
        return antennaInfo_ == null ? AntennaInfo.getDefaultInstance() : antennaInfo_;
      } else {
        return antennaInfoBuilder_.getMessage();
      }
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    public Builder setAntennaInfo(AntennaInfo value) {
      // Null is refused on this path; once a field builder exists the value is handed to it
      // instead.
      if (antennaInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        antennaInfo_ = value;
        onChanged();
      } else {
        antennaInfoBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    public Builder setAntennaInfo(
        AntennaInfo.Builder builderForValue) {
      if (antennaInfoBuilder_ == null) {
        // build() takes a snapshot, so later edits to builderForValue do not reach this field.
        antennaInfo_ = builderForValue.build();
        onChanged();
      } else {
        antennaInfoBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    public Builder mergeAntennaInfo(AntennaInfo value) {
      // If a value is already present, value is merged into it field by field; otherwise value is
      // stored as it is.
      if (antennaInfoBuilder_ == null) {
        if (antennaInfo_ != null) {
          antennaInfo_ =
            AntennaInfo.newBuilder(antennaInfo_).mergeFrom(value).buildPartial();
        } else {
          antennaInfo_ = value;
        }
        onChanged();
      } else {
        antennaInfoBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    public Builder clearAntennaInfo() {
      // Both representations are dropped, so hasAntennaInfo returns false afterwards.
      if (antennaInfoBuilder_ == null) {
        antennaInfo_ = null;
        onChanged();
      } else {
        antennaInfo_ = null;
        antennaInfoBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    public AntennaInfo.Builder getAntennaInfoBuilder() {
      
      onChanged();
      // The returned nested builder edits this field in place, and the field counts as present
      // from then on.
      return getAntennaInfoFieldBuilder().getBuilder();
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    @Override
    public AntennaInfoOrBuilder getAntennaInfoOrBuilder() {
      if (antennaInfoBuilder_ != null) {
        return antennaInfoBuilder_.getMessageOrBuilder();
      } else {
        return antennaInfo_ == null ?
            AntennaInfo.getDefaultInstance() : antennaInfo_;
      }
    }
    /**
     * <code>AntennaInfo antennaInfo = 5;</code>
     */
    private SingleFieldBuilderV3<
        AntennaInfo, AntennaInfo.Builder, AntennaInfoOrBuilder>
        getAntennaInfoFieldBuilder() {
      // Created on first use from the current value or the default instance; antennaInfo_ is then
      // cleared so only one representation holds the value.
      if (antennaInfoBuilder_ == null) {
        antennaInfoBuilder_ = new SingleFieldBuilderV3<
            AntennaInfo, AntennaInfo.Builder, AntennaInfoOrBuilder>(
                getAntennaInfo(),
                getParentForChildren(),
                isClean());
        antennaInfo_ = null;
      }
      return antennaInfoBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  /**
   * The all-default message, compared by identity in toBuilder and in Builder.mergeFrom.
   */
  private static final cn.edu.evmenex.data.DeviceInfo DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new cn.edu.evmenex.data.DeviceInfo();
  }

  public static cn.edu.evmenex.data.DeviceInfo getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Every parse path ends here; parsePartialFrom builds the message through the private parsing
   * constructor.
   */
  private static final Parser<DeviceInfo>
      PARSER = new AbstractParser<DeviceInfo>() {
    @Override
    public DeviceInfo parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new DeviceInfo(input, extensionRegistry);
    }
  };

  /**
   * Lets other messages parse this one as a nested field, the same way this class reads field 5
   * with AntennaInfo.parser().
   */
  public static Parser<DeviceInfo> parser() {
    return PARSER;
  }

  @Override
  public Parser<DeviceInfo> getParserForType() {
    return PARSER;
  }

  @Override
  public cn.edu.evmenex.data.DeviceInfo getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
