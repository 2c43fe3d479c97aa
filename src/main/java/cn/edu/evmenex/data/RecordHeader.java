/*
 * Holds one record header as an immutable Protocol Buffers message with six fields: a
 * ZigZag-encoded signed recordId, a Timestamp, three Durations and a UwbResultHeader, each message
 * field present only when non-null. Incoming bytes go through PARSER to the private stream
 * constructor, which fills the fields tag by tag and keeps any unrecognised tags as unknown
 * fields. Outgoing data goes through writeTo, whose byte count getSerializedSize computes and
 * caches. New values are built with the nested Builder, which holds each message field either as a
 * plain value or as a lazily created nested builder and copies the live one into a fresh message
 * in buildPartial. The message caches its serialized size, its hash and its initialization check,
 * and the cached values stay valid because nothing changes the fields after construction.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code cn.edu.evmenex.data.RecordHeader}
 */
public  final class RecordHeader extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:cn.edu.evmenex.data.RecordHeader)
    RecordHeaderOrBuilder {
private static final long serialVersionUID = 0L;
  // Use RecordHeader.newBuilder() to construct.
  private RecordHeader(GeneratedMessageV3.Builder<?> builder) {
    // Used only by buildPartial, which copies each field value into the new instance right after
    // this call.
    super(builder);
  }
  private RecordHeader() {
    // Empty state: recordId 0 and every message reference null, so each has-method returns false;
    // DEFAULT_INSTANCE is made this way and the stream constructor starts from it.
    recordId_ = 0;
  }

  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns an empty message in the same state as the no-argument constructor leaves it.
    return new RecordHeader();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    // Unknown fields are tags this message does not define; keeping them lets writeTo emit them
    // again, so a parse-and-write round trip loses nothing.
    return this.unknownFields;
  }
  private RecordHeader(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Defaults are set first, so any field absent from the input keeps recordId 0 or a null
    // reference.
    this();
    if (extensionRegistry == null) {
      // A null registry is rejected before any byte is read.
      throw new NullPointerException();
    }
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (number << 3) | type; readTag returns 0
        // when the input is exhausted.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            // Tag 0 means end of input and ends the loop normally.
            done = true;
            break;
          default: {
            // Tags that match no case are stored in unknownFields; the call returns false only for
            // a tag that closes a group, which also ends the loop. The default label's position in
            // the switch has no effect on which case matches.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 8: {

            // Tag 8 is field 1 with varint wire type (1 << 3 | 0). readSInt32 undoes ZigZag
            // coding, so wire value 1 gives -1 and wire value 2 gives 1; if the tag repeats, the
            // last value wins.
            recordId_ = input.readSInt32();
            break;
          }
          case 18: {
            // Tag 18 is field 2, length-delimited (2 << 3 | 2). If the field already appeared
            // earlier in the stream, the old value is kept as a builder so that the new occurrence
            // can be merged into it instead of replacing it.
            Timestamp.Builder subBuilder = null;
            if (dataTimestamp_ != null) {
              subBuilder = dataTimestamp_.toBuilder();
            }
            // readMessage reads the length prefix and parses exactly that many bytes as one nested
            // Timestamp.
            dataTimestamp_ = input.readMessage(Timestamp.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(dataTimestamp_);
              // The earlier value is the base and the newly read one is merged over it, so any
              // field set in the later occurrence wins.
              dataTimestamp_ = subBuilder.buildPartial();
            }

            break;
          }
          case 26: {
            // Tag 26 is field 3, length-delimited; it uses the same merge-on-repeat steps as tag
            // 18.
            Duration.Builder subBuilder = null;
            if (calcMeaResultDuration_ != null) {
              subBuilder = calcMeaResultDuration_.toBuilder();
            }
            calcMeaResultDuration_ = input.readMessage(Duration.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(calcMeaResultDuration_);
              calcMeaResultDuration_ = subBuilder.buildPartial();
            }

            break;
          }
          case 34: {
            // Tag 34 is field 4, length-delimited, merged on repeat like the fields above.
            Duration.Builder subBuilder = null;
            if (calcMLResultDuration_ != null) {
              subBuilder = calcMLResultDuration_.toBuilder();
            }
            calcMLResultDuration_ = input.readMessage(Duration.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(calcMLResultDuration_);
              calcMLResultDuration_ = subBuilder.buildPartial();
            }

            break;
          }
          case 42: {
            // Tag 42 is field 5, length-delimited, merged on repeat like the fields above.
            Duration.Builder subBuilder = null;
            if (calcLocResultDuration_ != null) {
              subBuilder = calcLocResultDuration_.toBuilder();
            }
            calcLocResultDuration_ = input.readMessage(Duration.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(calcLocResultDuration_);
              calcLocResultDuration_ = subBuilder.buildPartial();
            }

            break;
          }
          case 50: {
            // Tag 50 is field 6, length-delimited; repeats merge into a UwbResultHeader through
            // its own builder.
            UwbResultHeader.Builder subBuilder = null;
            if (resultHeader_ != null) {
              subBuilder = resultHeader_.toBuilder();
            }
            resultHeader_ = input.readMessage(UwbResultHeader.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(resultHeader_);
              resultHeader_ = subBuilder.buildPartial();
            }

            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // This half-filled message is attached to the exception, so
      // Builder.mergeFrom(CodedInputStream, …) can still merge the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped, so this constructor only ever throws
      // InvalidProtocolBufferException, and the wrapper also carries the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so a partial message carries the unknown fields
      // collected up to the error.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor comes from RecordFileOuterClass and feeds reflective access and hashCode.
    return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordHeader_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflective getField and setField calls go through this table;
    // ensureFieldAccessorsInitialized binds it to the message and Builder classes.
    return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordHeader_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            RecordHeader.class, RecordHeader.Builder.class);
  }

  /**
   * Each *_FIELD_NUMBER constant matches the number in the wire tags above; for example field 1 as
   * a varint gives tag 8.
   */
  public static final int RECORDID_FIELD_NUMBER = 1;
  private int recordId_;
  /**
   * <pre>
原始数据记录序号
   </pre>
   *
   * <code>sint32 recordId = 1;</code>
   */
  public int getRecordId() {
    return recordId_;
  }

  public static final int DATATIMESTAMP_FIELD_NUMBER = 2;
  private Timestamp dataTimestamp_;
  /**
   * <pre>
原始数据通过网络发送到服务器时的时间
   </pre>
   */
  public boolean hasDataTimestamp() {
    // Presence is plain non-nullness, so a Timestamp that is set but equal to its default still
    // counts as present.
    return dataTimestamp_ != null;
  }
  /**
   * <pre>
原始数据通过网络发送到服务器时的时间
   </pre>
   */
  public Timestamp getDataTimestamp() {
    // Never returns null; an absent field reads as the default Timestamp, and only
    // hasDataTimestamp tells the two apart.
    return dataTimestamp_ == null ? Timestamp.getDefaultInstance() : dataTimestamp_;
  }
  /**
   * <pre>
原始数据通过网络发送到服务器时的时间
   </pre>
   */
  public TimestampOrBuilder getDataTimestampOrBuilder() {
    // On the immutable message the read-only view is the message itself.
    return getDataTimestamp();
  }

  public static final int CALCMEARESULTDURATION_FIELD_NUMBER = 3;
  private Duration calcMeaResultDuration_;
  /**
   * <pre>
计算测量结果耗时
   </pre>
   */
  public boolean hasCalcMeaResultDuration() {
    // Same rule as dataTimestamp: null means absent.
    return calcMeaResultDuration_ != null;
  }
  /**
   * <pre>
计算测量结果耗时
   </pre>
   */
  public Duration getCalcMeaResultDuration() {
    // An absent field reads as the default Duration rather than null.
    return calcMeaResultDuration_ == null ? Duration.getDefaultInstance() : calcMeaResultDuration_;
  }
  /**
   * <pre>
计算测量结果耗时
   </pre>
   */
  public DurationOrBuilder getCalcMeaResultDurationOrBuilder() {
    return getCalcMeaResultDuration();
  }

  public static final int CALCMLRESULTDURATION_FIELD_NUMBER = 4;
  private Duration calcMLResultDuration_;
  /**
   * <pre>
计算机器学习佩带者结果耗时
   </pre>
   */
  public boolean hasCalcMLResultDuration() {
    // Null means absent, as for the other message fields.
    return calcMLResultDuration_ != null;
  }
  /**
   * <pre>
计算机器学习佩带者结果耗时
   </pre>
   */
  public Duration getCalcMLResultDuration() {
    // An absent field reads as the default Duration rather than null.
    return calcMLResultDuration_ == null ? Duration.getDefaultInstance() : calcMLResultDuration_;
  }
  /**
   * <pre>
计算机器学习佩带者结果耗时
   </pre>
   */
  public DurationOrBuilder getCalcMLResultDurationOrBuilder() {
    return getCalcMLResultDuration();
  }

  public static final int CALCLOCRESULTDURATION_FIELD_NUMBER = 5;
  private Duration calcLocResultDuration_;
  /**
   * <pre>
融合结果耗时
   </pre>
   */
  public boolean hasCalcLocResultDuration() {
    // Null means absent, as for the other message fields.
    return calcLocResultDuration_ != null;
  }
  /**
   * <pre>
融合结果耗时
   </pre>
   */
  public Duration getCalcLocResultDuration() {
    // An absent field reads as the default Duration rather than null.
    return calcLocResultDuration_ == null ? Duration.getDefaultInstance() : calcLocResultDuration_;
  }
  /**
   * <pre>
融合结果耗时
   </pre>
   */
  public DurationOrBuilder getCalcLocResultDurationOrBuilder() {
    return getCalcLocResultDuration();
  }

  public static final int RESULTHEADER_FIELD_NUMBER = 6;
  private UwbResultHeader resultHeader_;
  /**
   * <pre>
计算结果头
   </pre>
   *
   * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
   */
  public boolean hasResultHeader() {
    // Null means absent, as for the other message fields.
    return resultHeader_ != null;
  }
  /**
   * <pre>
计算结果头
   </pre>
   *
   * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
   */
  public UwbResultHeader getResultHeader() {
    // An absent field reads as the default UwbResultHeader rather than null.
    return resultHeader_ == null ? UwbResultHeader.getDefaultInstance() : resultHeader_;
  }
  /**
   * <pre>
计算结果头
   </pre>
   *
   * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
   */
  public UwbResultHeaderOrBuilder getResultHeaderOrBuilder() {
    return getResultHeader();
  }

  /**
   * Three-state cache: -1 not yet checked, 0 known false, 1 known true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is checked, so the first call stores 1 and every later call returns true at the
    // cached branch.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending number order. A recordId of 0 is not written, and a reader
    // then sees it as absent and gets 0 back, so the value survives the round trip.
    if (recordId_ != 0) {
      output.writeSInt32(1, recordId_);
    }
    // Message fields are written whenever their reference is non-null, even if their content is
    // empty, so presence survives; an empty nested message costs two bytes, the tag and a zero
    // length.
    if (dataTimestamp_ != null) {
      output.writeMessage(2, getDataTimestamp());
    }
    if (calcMeaResultDuration_ != null) {
      output.writeMessage(3, getCalcMeaResultDuration());
    }
    if (calcMLResultDuration_ != null) {
      output.writeMessage(4, getCalcMLResultDuration());
    }
    if (calcLocResultDuration_ != null) {
      output.writeMessage(5, getCalcLocResultDuration());
    }
    if (resultHeader_ != null) {
      output.writeMessage(6, getResultHeader());
    }
    // Unknown fields go after the known ones, so bytes this class could not interpret are passed
    // on unchanged.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; later calls return the cached total.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (recordId_ != 0) {
      // The size is one tag byte plus the ZigZag varint. For example, recordId -1 becomes wire
      // value 1, giving 2 bytes, while recordId 64 becomes wire value 128, which needs two varint
      // bytes, giving 3.
      size += CodedOutputStream
        .computeSInt32Size(1, recordId_);
    }
    if (dataTimestamp_ != null) {
      // computeMessageSize counts the tag, the length prefix and the nested body, matching what
      // writeMessage emits.
      size += CodedOutputStream
        .computeMessageSize(2, getDataTimestamp());
    }
    if (calcMeaResultDuration_ != null) {
      size += CodedOutputStream
        .computeMessageSize(3, getCalcMeaResultDuration());
    }
    if (calcMLResultDuration_ != null) {
      size += CodedOutputStream
        .computeMessageSize(4, getCalcMLResultDuration());
    }
    if (calcLocResultDuration_ != null) {
      size += CodedOutputStream
        .computeMessageSize(5, getCalcLocResultDuration());
    }
    if (resultHeader_ != null) {
      size += CodedOutputStream
        .computeMessageSize(6, getResultHeader());
    }
    size += unknownFields.getSerializedSize();
    // Each condition here mirrors one in writeTo; if the two ever disagree, the length prefixes
    // written by enclosing messages would be wrong.
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     // Identity shortcut before any field comparison.
     return true;
    }
    if (!(obj instanceof RecordHeader)) {
      // Objects of another type fall back to the base-class comparison rather than returning false
      // directly.
      return super.equals(obj);
    }
    RecordHeader other = (RecordHeader) obj;

    if (getRecordId()
        != other.getRecordId()) return false;
    // Presence is compared before content. An absent field and one set to the default both return
    // the same default instance from their getters, but they must not be treated as equal.
    if (hasDataTimestamp() != other.hasDataTimestamp()) return false;
    if (hasDataTimestamp()) {
      if (!getDataTimestamp()
          .equals(other.getDataTimestamp())) return false;
    }
    if (hasCalcMeaResultDuration() != other.hasCalcMeaResultDuration()) return false;
    if (hasCalcMeaResultDuration()) {
      if (!getCalcMeaResultDuration()
          .equals(other.getCalcMeaResultDuration())) return false;
    }
    if (hasCalcMLResultDuration() != other.hasCalcMLResultDuration()) return false;
    if (hasCalcMLResultDuration()) {
      if (!getCalcMLResultDuration()
          .equals(other.getCalcMLResultDuration())) return false;
    }
    if (hasCalcLocResultDuration() != other.hasCalcLocResultDuration()) return false;
    if (hasCalcLocResultDuration()) {
      if (!getCalcLocResultDuration()
          .equals(other.getCalcLocResultDuration())) return false;
    }
    if (hasResultHeader() != other.hasResultHeader()) return false;
    if (hasResultHeader()) {
      if (!getResultHeader()
          .equals(other.getResultHeader())) return false;
    }
    // Unknown fields take part, so two messages that differ only in unrecognised tags are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A value of 0 means not yet computed; a hash that happens to come out as 0 is recomputed on
    // each call, with the same result.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41 and folds in the descriptor, then for each contributing field its number and
    // value, using the multipliers 37 and 53, and ends with the unknown fields. recordId always
    // contributes, while the message fields contribute only when present, which keeps the hash
    // consistent with equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + RECORDID_FIELD_NUMBER;
    hash = (53 * hash) + getRecordId();
    if (hasDataTimestamp()) {
      hash = (37 * hash) + DATATIMESTAMP_FIELD_NUMBER;
      hash = (53 * hash) + getDataTimestamp().hashCode();
    }
    if (hasCalcMeaResultDuration()) {
      hash = (37 * hash) + CALCMEARESULTDURATION_FIELD_NUMBER;
      hash = (53 * hash) + getCalcMeaResultDuration().hashCode();
    }
    if (hasCalcMLResultDuration()) {
      hash = (37 * hash) + CALCMLRESULTDURATION_FIELD_NUMBER;
      hash = (53 * hash) + getCalcMLResultDuration().hashCode();
    }
    if (hasCalcLocResultDuration()) {
      hash = (37 * hash) + CALCLOCRESULTDURATION_FIELD_NUMBER;
      hash = (53 * hash) + getCalcLocResultDuration().hashCode();
    }
    if (hasResultHeader()) {
      hash = (37 * hash) + RESULTHEADER_FIELD_NUMBER;
      hash = (53 * hash) + getResultHeader().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static RecordHeader parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each byte-based parseFrom overload hands the input to PARSER, so malformed data surfaces as
    // InvalidProtocolBufferException.
    return PARSER.parseFrom(data);
  }
  public static RecordHeader parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RecordHeader parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RecordHeader parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RecordHeader parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static RecordHeader parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static RecordHeader parseFrom(InputStream input)
      throws IOException {
    // The stream overloads go through parseWithIOException, which lets a plain IOException from
    // the stream reach the caller unwrapped.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RecordHeader parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static RecordHeader parseDelimitedFrom(InputStream input)
      throws IOException {
    // The delimited form first reads a varint length, then parses exactly that many bytes, so
    // several messages can be read one after another from one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static RecordHeader parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static RecordHeader parseFrom(
      CodedInputStream input)
      throws IOException {
    // Parses from an existing coded stream with the same unwrapping of IOException as the
    // InputStream overloads.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static RecordHeader parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from DEFAULT_INSTANCE, so the new builder is empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(RecordHeader prototype) {
    // Copies the prototype through mergeFrom; a zero recordId and any absent message fields leave
    // the builder's defaults in place.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a bare Builder and skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports its changes upward, which enclosing builders need when they
    // edit this message in place.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code cn.edu.evmenex.data.RecordHeader}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:cn.edu.evmenex.data.RecordHeader)
      RecordHeaderOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      // The same descriptor as the message class, so reflection sees the same fields on both.
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordHeader_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordHeader_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RecordHeader.class, RecordHeader.Builder.class);
    }

    // Construct using cn.edu.evmenex.data.RecordHeader.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (RecordHeader.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // super.clear() resets the unknown fields; each message field below then drops both its
      // plain value and any nested builder, so every has-method returns false afterwards.
      super.clear();
      recordId_ = 0;

      if (dataTimestampBuilder_ == null) {
        dataTimestamp_ = null;
      } else {
        dataTimestamp_ = null;
        dataTimestampBuilder_ = null;
      }
      if (calcMeaResultDurationBuilder_ == null) {
        calcMeaResultDuration_ = null;
      } else {
        calcMeaResultDuration_ = null;
        calcMeaResultDurationBuilder_ = null;
      }
      if (calcMLResultDurationBuilder_ == null) {
        calcMLResultDuration_ = null;
      } else {
        calcMLResultDuration_ = null;
        calcMLResultDurationBuilder_ = null;
      }
      if (calcLocResultDurationBuilder_ == null) {
        calcLocResultDuration_ = null;
      } else {
        calcLocResultDuration_ = null;
        calcLocResultDurationBuilder_ = null;
      }
      if (resultHeaderBuilder_ == null) {
        resultHeader_ = null;
      } else {
        resultHeader_ = null;
        resultHeaderBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_RecordHeader_descriptor;
    }

    @Override
    public RecordHeader getDefaultInstanceForType() {
      return RecordHeader.getDefaultInstance();
    }

    @Override
    public RecordHeader build() {
      // buildPartial does the copying; the initialization check cannot fail here, since
      // isInitialized on the message always returns true.
      RecordHeader result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public RecordHeader buildPartial() {
      // For each message field the live representation is taken: the plain value, or a fresh build
      // of the nested builder when one exists.
      RecordHeader result = new RecordHeader(this);
      result.recordId_ = recordId_;
      if (dataTimestampBuilder_ == null) {
        result.dataTimestamp_ = dataTimestamp_;
      } else {
        // The nested builder's current content is built into an immutable Timestamp, so later
        // edits through that builder do not reach this result.
        result.dataTimestamp_ = dataTimestampBuilder_.build();
      }
      if (calcMeaResultDurationBuilder_ == null) {
        result.calcMeaResultDuration_ = calcMeaResultDuration_;
      } else {
        result.calcMeaResultDuration_ = calcMeaResultDurationBuilder_.build();
      }
      if (calcMLResultDurationBuilder_ == null) {
        result.calcMLResultDuration_ = calcMLResultDuration_;
      } else {
        result.calcMLResultDuration_ = calcMLResultDurationBuilder_.build();
      }
      if (calcLocResultDurationBuilder_ == null) {
        result.calcLocResultDuration_ = calcLocResultDuration_;
      } else {
        result.calcLocResultDuration_ = calcLocResultDurationBuilder_.build();
      }
      if (resultHeaderBuilder_ == null) {
        result.resultHeader_ = resultHeader_;
      } else {
        result.resultHeader_ = resultHeaderBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      // The clone and the reflective setters below all defer to the base builder; only the cast to
      // Builder is added, so calls can be chained.
      return (Builder) super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof RecordHeader) {
        // A RecordHeader takes the typed field-by-field path; any other Message goes to the base
        // class's reflective merge.
        return mergeFrom((RecordHeader)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(RecordHeader other) {
      // Merging the default instance changes nothing, so the work and the onChanged call are
      // skipped.
      if (other == RecordHeader.getDefaultInstance()) return this;
      // Zero counts as unset, so a merge never overwrites a value with 0. For example, if this
      // builder holds 5, merging a message with 0 keeps 5, while merging one with 7 sets 7.
      if (other.getRecordId() != 0) {
        setRecordId(other.getRecordId());
      }
      // Message fields are merged recursively rather than replaced, so fields set only on this
      // side survive.
      if (other.hasDataTimestamp()) {
        mergeDataTimestamp(other.getDataTimestamp());
      }
      if (other.hasCalcMeaResultDuration()) {
        mergeCalcMeaResultDuration(other.getCalcMeaResultDuration());
      }
      if (other.hasCalcMLResultDuration()) {
        mergeCalcMLResultDuration(other.getCalcMLResultDuration());
      }
      if (other.hasCalcLocResultDuration()) {
        mergeCalcLocResultDuration(other.getCalcLocResultDuration());
      }
      if (other.hasResultHeader()) {
        mergeResultHeader(other.getResultHeader());
      }
      // The other message's unknown fields are added to this builder's unknown fields.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no field checked, the builder always reports itself as initialized.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      RecordHeader parsedMessage = null;
      try {
        // parsePartialFrom skips the initialization check; build() applies it later.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partial message attached by the stream constructor is recovered, and the finally
        // block merges it, so fields read before the error stay in the builder while the exception
        // still propagates.
        parsedMessage = (RecordHeader) e.getUnfinishedMessage();
        // unwrapIOException gives back the original IOException when this exception only wrapped
        // one.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Held as a plain int; 0 doubles as not set, both here and in writeTo.
     */
    private int recordId_ ;
    /**
     * <pre>
原始数据记录序号
     </pre>
     *
     * <code>sint32 recordId = 1;</code>
     */
    public int getRecordId() {
      return recordId_;
    }
    /**
     * <pre>
原始数据记录序号
     </pre>
     *
     * <code>sint32 recordId = 1;</code>
     */
    public Builder setRecordId(int value) {
      
      // Any int is accepted, including 0, which writeTo then omits.
      recordId_ = value;
      // onChanged lets a parent builder, if any, know that this builder's content changed.
      onChanged();
      return this;
    }
    /**
     * <pre>
原始数据记录序号
     </pre>
     *
     * <code>sint32 recordId = 1;</code>
     */
    public Builder clearRecordId() {
      
      recordId_ = 0;
      onChanged();
      return this;
    }

    /**
     * At most one of dataTimestamp_ and dataTimestampBuilder_ holds the value. Once
     * getDataTimestampFieldBuilder creates the nested builder, the plain field is set to null and
     * every access goes through the builder from then on.
     */
    private Timestamp dataTimestamp_;
    private SingleFieldBuilderV3<
        Timestamp, Timestamp.Builder, TimestampOrBuilder> dataTimestampBuilder_;
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public boolean hasDataTimestamp() {
      // Returns true as soon as a nested builder exists, even one seeded from the default, so
      // calling getDataTimestampBuilder alone makes the field present.
      return dataTimestampBuilder_ != null || dataTimestamp_ != null;
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public Timestamp getDataTimestamp() {
      if (dataTimestampBuilder_ == null) {
        return dataTimestamp_ == null ? Timestamp.getDefaultInstance() : dataTimestamp_;
      } else {
        // Builds the nested builder's current content.
        return dataTimestampBuilder_.getMessage();
      }
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public Builder setDataTimestamp(Timestamp value) {
      if (dataTimestampBuilder_ == null) {
        if (value == null) {
          // Null is rejected on the plain path before the assignment, since a null here would read
          // as absent.
          throw new NullPointerException();
        }
        dataTimestamp_ = value;
        onChanged();
      } else {
        // When a nested builder is live, the new value replaces its content and the builder itself
        // stays in place.
        dataTimestampBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public Builder setDataTimestamp(
        Timestamp.Builder builderForValue) {
      if (dataTimestampBuilder_ == null) {
        // builderForValue is built right away, so later edits to that builder do not reach this
        // field.
        dataTimestamp_ = builderForValue.build();
        onChanged();
      } else {
        dataTimestampBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public Builder mergeDataTimestamp(Timestamp value) {
      if (dataTimestampBuilder_ == null) {
        if (dataTimestamp_ != null) {
          // The existing value becomes the base, and value's set fields are merged over it; with
          // no existing value, value is taken over as it is.
          dataTimestamp_ =
            Timestamp.newBuilder(dataTimestamp_).mergeFrom(value).buildPartial();
        } else {
          dataTimestamp_ = value;
        }
        onChanged();
      } else {
        // With a live nested builder, the merge happens inside it.
        dataTimestampBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public Builder clearDataTimestamp() {
      if (dataTimestampBuilder_ == null) {
        dataTimestamp_ = null;
        onChanged();
      } else {
        dataTimestamp_ = null;
        // Dropping the nested builder means a later getDataTimestampBuilder starts again from the
        // default Timestamp.
        dataTimestampBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public Timestamp.Builder getDataTimestampBuilder() {
      
      // The field is flagged as changed before the builder is handed out, because edits through
      // the returned builder change this field in place and make it present.
      onChanged();
      return getDataTimestampFieldBuilder().getBuilder();
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    public TimestampOrBuilder getDataTimestampOrBuilder() {
      if (dataTimestampBuilder_ != null) {
        // Gives a read-only view of the nested builder without building a message.
        return dataTimestampBuilder_.getMessageOrBuilder();
      } else {
        return dataTimestamp_ == null ?
            Timestamp.getDefaultInstance() : dataTimestamp_;
      }
    }
    /**
     * <pre>
原始数据通过网络发送到服务器时的时间
     </pre>
     */
    private SingleFieldBuilderV3<
        Timestamp, Timestamp.Builder, TimestampOrBuilder>
        getDataTimestampFieldBuilder() {
      if (dataTimestampBuilder_ == null) {
        // Created lazily and seeded with the current value, or the default if the field is absent.
        // getParentForChildren makes edits in the nested builder notify this builder.
        dataTimestampBuilder_ = new SingleFieldBuilderV3<
            Timestamp, Timestamp.Builder, TimestampOrBuilder>(
                getDataTimestamp(),
                getParentForChildren(),
                isClean());
        // Clears the plain copy so the nested builder is the only holder, keeping the at-most-one
        // rule.
        dataTimestamp_ = null;
      }
      return dataTimestampBuilder_;
    }

    /**
     * Same two-slot scheme as dataTimestamp: either the plain value or the nested builder, never
     * both.
     */
    private Duration calcMeaResultDuration_;
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder> calcMeaResultDurationBuilder_;
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public boolean hasCalcMeaResultDuration() {
      // A nested builder on its own, even an empty one, makes the field present.
      return calcMeaResultDurationBuilder_ != null || calcMeaResultDuration_ != null;
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public Duration getCalcMeaResultDuration() {
      if (calcMeaResultDurationBuilder_ == null) {
        return calcMeaResultDuration_ == null ? Duration.getDefaultInstance() : calcMeaResultDuration_;
      } else {
        return calcMeaResultDurationBuilder_.getMessage();
      }
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public Builder setCalcMeaResultDuration(Duration value) {
      // The null check applies only when no nested builder is live.
      if (calcMeaResultDurationBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        calcMeaResultDuration_ = value;
        onChanged();
      } else {
        calcMeaResultDurationBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public Builder setCalcMeaResultDuration(
        Duration.Builder builderForValue) {
      if (calcMeaResultDurationBuilder_ == null) {
        // The value is built from builderForValue now; later edits to builderForValue are not seen
        // here.
        calcMeaResultDuration_ = builderForValue.build();
        onChanged();
      } else {
        calcMeaResultDurationBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public Builder mergeCalcMeaResultDuration(Duration value) {
      if (calcMeaResultDurationBuilder_ == null) {
        if (calcMeaResultDuration_ != null) {
          // The existing Duration is the base and value's set fields override it; with no existing
          // value, value is taken over unchanged.
          calcMeaResultDuration_ =
            Duration.newBuilder(calcMeaResultDuration_).mergeFrom(value).buildPartial();
        } else {
          calcMeaResultDuration_ = value;
        }
        onChanged();
      } else {
        calcMeaResultDurationBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public Builder clearCalcMeaResultDuration() {
      if (calcMeaResultDurationBuilder_ == null) {
        calcMeaResultDuration_ = null;
        onChanged();
      } else {
        calcMeaResultDuration_ = null;
        // Drops the nested builder so the next access starts from the default Duration.
        calcMeaResultDurationBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public Duration.Builder getCalcMeaResultDurationBuilder() {
      
      // Flagged as changed first; the returned builder edits this field in place and makes it
      // present.
      onChanged();
      return getCalcMeaResultDurationFieldBuilder().getBuilder();
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    public DurationOrBuilder getCalcMeaResultDurationOrBuilder() {
      if (calcMeaResultDurationBuilder_ != null) {
        return calcMeaResultDurationBuilder_.getMessageOrBuilder();
      } else {
        return calcMeaResultDuration_ == null ?
            Duration.getDefaultInstance() : calcMeaResultDuration_;
      }
    }
    /**
     * <pre>
计算测量结果耗时
     </pre>
     */
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder>
        getCalcMeaResultDurationFieldBuilder() {
      if (calcMeaResultDurationBuilder_ == null) {
        // Lazily seeded from the current or default Duration; the plain field is nulled right
        // after to keep a single holder.
        calcMeaResultDurationBuilder_ = new SingleFieldBuilderV3<
            Duration, Duration.Builder, DurationOrBuilder>(
                getCalcMeaResultDuration(),
                getParentForChildren(),
                isClean());
        calcMeaResultDuration_ = null;
      }
      return calcMeaResultDurationBuilder_;
    }

    /**
     * The same two-slot scheme as the fields above.
     */
    private Duration calcMLResultDuration_;
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder> calcMLResultDurationBuilder_;
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public boolean hasCalcMLResultDuration() {
      // Present if either slot is set, including an untouched nested builder.
      return calcMLResultDurationBuilder_ != null || calcMLResultDuration_ != null;
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public Duration getCalcMLResultDuration() {
      if (calcMLResultDurationBuilder_ == null) {
        return calcMLResultDuration_ == null ? Duration.getDefaultInstance() : calcMLResultDuration_;
      } else {
        return calcMLResultDurationBuilder_.getMessage();
      }
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public Builder setCalcMLResultDuration(Duration value) {
      if (calcMLResultDurationBuilder_ == null) {
        if (value == null) {
          // Null is rejected on the plain path only.
          throw new NullPointerException();
        }
        calcMLResultDuration_ = value;
        onChanged();
      } else {
        calcMLResultDurationBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public Builder setCalcMLResultDuration(
        Duration.Builder builderForValue) {
      if (calcMLResultDurationBuilder_ == null) {
        calcMLResultDuration_ = builderForValue.build();
        onChanged();
      } else {
        calcMLResultDurationBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public Builder mergeCalcMLResultDuration(Duration value) {
      if (calcMLResultDurationBuilder_ == null) {
        if (calcMLResultDuration_ != null) {
          // Merges value into the existing Duration, or adopts value when there is none.
          calcMLResultDuration_ =
            Duration.newBuilder(calcMLResultDuration_).mergeFrom(value).buildPartial();
        } else {
          calcMLResultDuration_ = value;
        }
        onChanged();
      } else {
        calcMLResultDurationBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public Builder clearCalcMLResultDuration() {
      if (calcMLResultDurationBuilder_ == null) {
        calcMLResultDuration_ = null;
        onChanged();
      } else {
        calcMLResultDuration_ = null;
        // Drops the nested builder so the next access starts from the default.
        calcMLResultDurationBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public Duration.Builder getCalcMLResultDurationBuilder() {
      
      // Flagged as changed before handing out the nested builder, which edits this field in place.
      onChanged();
      return getCalcMLResultDurationFieldBuilder().getBuilder();
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    public DurationOrBuilder getCalcMLResultDurationOrBuilder() {
      if (calcMLResultDurationBuilder_ != null) {
        return calcMLResultDurationBuilder_.getMessageOrBuilder();
      } else {
        return calcMLResultDuration_ == null ?
            Duration.getDefaultInstance() : calcMLResultDuration_;
      }
    }
    /**
     * <pre>
计算机器学习佩带者结果耗时
     </pre>
     */
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder>
        getCalcMLResultDurationFieldBuilder() {
      if (calcMLResultDurationBuilder_ == null) {
        // Seeded from the current or default value; the plain slot is cleared right after.
        calcMLResultDurationBuilder_ = new SingleFieldBuilderV3<
            Duration, Duration.Builder, DurationOrBuilder>(
                getCalcMLResultDuration(),
                getParentForChildren(),
                isClean());
        calcMLResultDuration_ = null;
      }
      return calcMLResultDurationBuilder_;
    }

    /**
     * The same two-slot scheme as the fields above.
     */
    private Duration calcLocResultDuration_;
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder> calcLocResultDurationBuilder_;
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public boolean hasCalcLocResultDuration() {
      // Present if either slot is set, including an untouched nested builder.
      return calcLocResultDurationBuilder_ != null || calcLocResultDuration_ != null;
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public Duration getCalcLocResultDuration() {
      if (calcLocResultDurationBuilder_ == null) {
        return calcLocResultDuration_ == null ? Duration.getDefaultInstance() : calcLocResultDuration_;
      } else {
        return calcLocResultDurationBuilder_.getMessage();
      }
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public Builder setCalcLocResultDuration(Duration value) {
      if (calcLocResultDurationBuilder_ == null) {
        if (value == null) {
          // Null is rejected on the plain path only.
          throw new NullPointerException();
        }
        calcLocResultDuration_ = value;
        onChanged();
      } else {
        calcLocResultDurationBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public Builder setCalcLocResultDuration(
        Duration.Builder builderForValue) {
      if (calcLocResultDurationBuilder_ == null) {
        calcLocResultDuration_ = builderForValue.build();
        onChanged();
      } else {
        calcLocResultDurationBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public Builder mergeCalcLocResultDuration(Duration value) {
      if (calcLocResultDurationBuilder_ == null) {
        if (calcLocResultDuration_ != null) {
          // Merges value into the existing Duration, or adopts value when there is none.
          calcLocResultDuration_ =
            Duration.newBuilder(calcLocResultDuration_).mergeFrom(value).buildPartial();
        } else {
          calcLocResultDuration_ = value;
        }
        onChanged();
      } else {
        calcLocResultDurationBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public Builder clearCalcLocResultDuration() {
      if (calcLocResultDurationBuilder_ == null) {
        calcLocResultDuration_ = null;
        onChanged();
      } else {
        calcLocResultDuration_ = null;
        // Drops the nested builder so the next access starts from the default.
        calcLocResultDurationBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public Duration.Builder getCalcLocResultDurationBuilder() {
      
      // Flagged as changed before handing out the nested builder, which edits this field in place.
      onChanged();
      return getCalcLocResultDurationFieldBuilder().getBuilder();
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    public DurationOrBuilder getCalcLocResultDurationOrBuilder() {
      if (calcLocResultDurationBuilder_ != null) {
        return calcLocResultDurationBuilder_.getMessageOrBuilder();
      } else {
        return calcLocResultDuration_ == null ?
            Duration.getDefaultInstance() : calcLocResultDuration_;
      }
    }
    /**
     * <pre>
融合结果耗时
     </pre>
     */
    private SingleFieldBuilderV3<
        Duration, Duration.Builder, DurationOrBuilder>
        getCalcLocResultDurationFieldBuilder() {
      if (calcLocResultDurationBuilder_ == null) {
        // Seeded from the current or default value; the plain slot is cleared right after.
        calcLocResultDurationBuilder_ = new SingleFieldBuilderV3<
            Duration, Duration.Builder, DurationOrBuilder>(
                getCalcLocResultDuration(),
                getParentForChildren(),
                isClean());
        calcLocResultDuration_ = null;
      }
      return calcLocResultDurationBuilder_;
    }

    /**
     * The same two-slot scheme, holding a UwbResultHeader.
     */
    private UwbResultHeader resultHeader_;
    private SingleFieldBuilderV3<
        UwbResultHeader, UwbResultHeader.Builder, UwbResultHeaderOrBuilder> resultHeaderBuilder_;
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public boolean hasResultHeader() {
      // Present if either slot is set, including an untouched nested builder.
      return resultHeaderBuilder_ != null || resultHeader_ != null;
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public UwbResultHeader getResultHeader() {
      if (resultHeaderBuilder_ == null) {
        return resultHeader_ == null ? UwbResultHeader.getDefaultInstance() : resultHeader_;
      } else {
        return resultHeaderBuilder_.getMessage();
      }
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public Builder setResultHeader(UwbResultHeader value) {
      if (resultHeaderBuilder_ == null) {
        if (value == null) {
          // Null is rejected on the plain path only.
          throw new NullPointerException();
        }
        resultHeader_ = value;
        onChanged();
      } else {
        resultHeaderBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public Builder setResultHeader(
        UwbResultHeader.Builder builderForValue) {
      if (resultHeaderBuilder_ == null) {
        resultHeader_ = builderForValue.build();
        onChanged();
      } else {
        resultHeaderBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public Builder mergeResultHeader(UwbResultHeader value) {
      if (resultHeaderBuilder_ == null) {
        if (resultHeader_ != null) {
          // Merges value into the existing header through UwbResultHeader's own builder, or adopts
          // value when there is none.
          resultHeader_ =
            UwbResultHeader.newBuilder(resultHeader_).mergeFrom(value).buildPartial();
        } else {
          resultHeader_ = value;
        }
        onChanged();
      } else {
        resultHeaderBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public Builder clearResultHeader() {
      if (resultHeaderBuilder_ == null) {
        resultHeader_ = null;
        onChanged();
      } else {
        resultHeader_ = null;
        // Drops the nested builder so the next access starts from the default header.
        resultHeaderBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public UwbResultHeader.Builder getResultHeaderBuilder() {
      
      // Flagged as changed before handing out the nested builder, which edits this field in place.
      onChanged();
      return getResultHeaderFieldBuilder().getBuilder();
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    public UwbResultHeaderOrBuilder getResultHeaderOrBuilder() {
      if (resultHeaderBuilder_ != null) {
        return resultHeaderBuilder_.getMessageOrBuilder();
      } else {
        return resultHeader_ == null ?
            UwbResultHeader.getDefaultInstance() : resultHeader_;
      }
    }
    /**
     * <pre>
计算结果头
     </pre>
     *
     * <code>.cn.edu.evmenex.data.UwbResultHeader resultHeader = 6;</code>
     */
    private SingleFieldBuilderV3<
        UwbResultHeader, UwbResultHeader.Builder, UwbResultHeaderOrBuilder>
        getResultHeaderFieldBuilder() {
      if (resultHeaderBuilder_ == null) {
        // Seeded from the current or default header with this builder as parent; the plain slot is
        // cleared right after.
        resultHeaderBuilder_ = new SingleFieldBuilderV3<
            UwbResultHeader, UwbResultHeader.Builder, UwbResultHeaderOrBuilder>(
                getResultHeader(),
                getParentForChildren(),
                isClean());
        resultHeader_ = null;
      }
      return resultHeaderBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Defers to the base builder and is final, so subclasses cannot change how unknown fields
      // are stored.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:cn.edu.evmenex.data.RecordHeader)
  }

  // @@protoc_insertion_point(class_scope:cn.edu.evmenex.data.RecordHeader)
  private static final RecordHeader DEFAULT_INSTANCE;
  static {
    // Created once when the class loads. getDefaultInstance, newBuilder, toBuilder and the
    // shortcut in mergeFrom all rely on it, and that shortcut compares against it by identity.
    DEFAULT_INSTANCE = new RecordHeader();
  }

  public static RecordHeader getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<RecordHeader>
      PARSER = new AbstractParser<RecordHeader>() {
    @Override
    public RecordHeader parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse creates a new instance; errors carry the partial message, as set in the
      // constructor.
      return new RecordHeader(input, extensionRegistry);
    }
  };

  public static Parser<RecordHeader> parser() {
    // Exposes the same PARSER that the static parseFrom methods use.
    return PARSER;
  }

  @Override
  public Parser<RecordHeader> getParserForType() {
    return PARSER;
  }

  @Override
  public RecordHeader getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
