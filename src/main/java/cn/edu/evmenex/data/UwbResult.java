/*
 * Holds one record made of an optional PollFrameResult (field 1) and an ordered list of
 * RespFrameResult entries (field 2), and converts it to and from the Protocol Buffers wire format.
 * Bytes come in through the static parseFrom and parseDelimitedFrom methods, which hand off to
 * PARSER, and PARSER runs the private stream constructor tag by tag; writeTo and getSerializedSize
 * go the other way. A built instance is not changed afterwards, so all edits go through the nested
 * Builder. The Builder keeps each field either as a plain value or as a lazily created field
 * builder, and buildPartial copies whichever form is in use into a new instance. The descriptor
 * and field accessor table come from RecordFileOuterClass, and DEFAULT_INSTANCE stands for the
 * empty message.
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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code cn.edu.evmenex.data.UwbResult}
 */
public final class UwbResult extends GeneratedMessageV3 implements UwbResultOrBuilder{
  // @@protoc_insertion_point(message_implements:cn.edu.evmenex.data.UwbResult)

  private static final long serialVersionUID = 0L;
  // Use UwbResult.newBuilder() to construct.
  private UwbResult(GeneratedMessageV3.Builder<?> builder) {
    // Called only from Builder.buildPartial, which assigns both field values onto the new instance
    // right after this constructor returns.
    super(builder);
  }
  private UwbResult() {
    // Starts the repeated field as the shared immutable empty list, so the count and list getters
    // work on an empty message; the parsing constructor runs this first and swaps the list out
    // only when field 2 appears.
    respResults_ = Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance( UnusedPrivateParameter unused ) {
    // Used by the runtime to make a blank instance of this type without going through a builder.
    return new UwbResult();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  private UwbResult(
       CodedInputStream input,
       ExtensionRegistryLite extensionRegistry)
       throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether respResults_ has been replaced by a fresh ArrayList during this
    // parse; the finally block checks it to know whether there is a list to freeze.
    int mutable_bitField0_ = 0;
    // Fields this class does not know are collected here rather than dropped, so writeTo can emit
    // them again unchanged.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which ends the loop. A tag is (field number << 3)
        // | wire type, so 10 is field 1 and 18 is field 2, both with wire type 2
        // (length-delimited): (1 << 3) | 2 = 10 and (2 << 3) | 2 = 18.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Every tag other than 0, 10 and 18 is stored in unknownFields; a false return, which
            // comes from an end-group tag, also stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            // If field 1 occurs more than once in the input, the later copy is merged into the
            // earlier one instead of replacing it. The old value is turned into a builder, the new
            // value is merged in, and buildPartial is used so no required-field check runs
            // mid-parse.
            PollFrameResult.Builder subBuilder = null;
            if (pollResult_ != null) {
              subBuilder = pollResult_.toBuilder();
            }
            pollResult_ = input.readMessage(PollFrameResult.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(pollResult_);
              pollResult_ = subBuilder.buildPartial();
            }

            break;
          }
          case 18: {
            // The first occurrence of field 2 swaps the shared empty list for a private ArrayList,
            // and later occurrences append to it, so entries keep their order on the wire.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              respResults_ = new ArrayList<RespFrameResult>();
              mutable_bitField0_ |= 0x00000001;
            }
            respResults_.add(
                input.readMessage(RespFrameResult.parser(), extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so a caller such as
      // Builder.mergeFrom can still merge what was read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // A plain I/O failure from the stream is wrapped so callers get the single exception type
      // this constructor declares.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike: the list built during parsing is wrapped as
      // unmodifiable, so the finished message cannot be altered through getRespResultsList, and
      // the collected unknown fields are frozen.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        respResults_ = Collections.unmodifiableList(respResults_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_UwbResult_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_UwbResult_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            UwbResult.class, Builder.class);
  }

  public static final int POLLRESULT_FIELD_NUMBER = 1;
  private PollFrameResult pollResult_;
  /**
   * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
   * @return Whether the pollResult field is set.
   */
  @Override
  public boolean hasPollResult() {
    return pollResult_ != null;
  }
  /**
   * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
   * @return The pollResult.
   */
  @Override
  public PollFrameResult getPollResult() {
    // An unset field reads as the default PollFrameResult instead of null, so callers need no null
    // check; only hasPollResult tells an unset field apart from one set to an empty message.
    return pollResult_ == null ? PollFrameResult.getDefaultInstance() : pollResult_;
  }
  /**
   * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
   */
  @Override
  public PollFrameResultOrBuilder getPollResultOrBuilder() {
    return getPollResult();
  }

  public static final int RESPRESULTS_FIELD_NUMBER = 2;
  private List<RespFrameResult> respResults_;
  /**
   * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
   */
  @Override
  public List<RespFrameResult> getRespResultsList() {
    // Returns the stored list itself, without copying it.
    return respResults_;
  }
  /**
   * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
   */
  @Override
  public List<? extends RespFrameResultOrBuilder>
      getRespResultsOrBuilderList() {
    return respResults_;
  }
  /**
   * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
   */
  @Override
  public int getRespResultsCount() {
    return respResults_.size();
  }
  /**
   * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
   */
  @Override
  public RespFrameResult getRespResults(int index) {
    return respResults_.get(index);
  }
  /**
   * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
   */
  @Override
  public RespFrameResultOrBuilder getRespResultsOrBuilder(
      int index) {
    return respResults_.get(index);
  }

  /**
   * Caches the result of isInitialized: -1 means not yet computed, 1 true and 0 false. This
   * message has no required fields, so the first call just stores 1.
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

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes field 1 only when it is set, then one length-delimited record per list entry in list
    // order, then the retained unknown fields, so parsing and writing again keeps fields this
    // class does not know.
    if (pollResult_ != null) {
      output.writeMessage(1, getPollResult());
    }
    for (int i = 0; i < respResults_.size(); i++) {
      output.writeMessage(2, respResults_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means the size has not been computed yet; caching it is valid because the instance's
    // fields do not change after construction. Each field adds its tag byte, a varint length and
    // the nested size: a 20-byte PollFrameResult adds 1 + 1 + 20 = 22.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (pollResult_ != null) {
      size += CodedOutputStream
        .computeMessageSize(1, getPollResult());
    }
    for (int i = 0; i < respResults_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, respResults_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // An object of another type is passed on to the superclass comparison instead of being
    // rejected outright.
    if (!(obj instanceof UwbResult)) {
      return super.equals(obj);
    }
    UwbResult other = (UwbResult) obj;

    // Presence is compared first because an unset field and a field set to an empty message return
    // equal values from getPollResult, yet they are different messages.
    if (hasPollResult() != other.hasPollResult()) return false;
    if (hasPollResult()) {
      if (!getPollResult()
          .equals(other.getPollResult())) return false;
    }
    if (!getRespResultsList()
        .equals(other.getRespResultsList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A stored value of 0 means the hash has not been computed yet; if the computed hash happens
    // to be 0, it is recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Each present field mixes in its field number with 37 and its value with 53, so an unset
    // field 1 and an empty list leave the hash unchanged, which keeps it in step with equals.
    if (hasPollResult()) {
      hash = (37 * hash) + POLLRESULT_FIELD_NUMBER;
      hash = (53 * hash) + getPollResult().hashCode();
    }
    if (getRespResultsCount() > 0) {
      hash = (37 * hash) + RESPRESULTS_FIELD_NUMBER;
      hash = (53 * hash) + getRespResultsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parse entry point delegates to PARSER. The ByteBuffer, ByteString and byte-array forms
   * report bad input as InvalidProtocolBufferException.
   */
  public static UwbResult parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UwbResult parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static UwbResult parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UwbResult parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static UwbResult parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static UwbResult parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream forms read until the stream ends, and an I/O error from the stream is rethrown as
   * IOException instead of being wrapped.
   */
  public static UwbResult parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static UwbResult parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then only that many bytes, so several messages can be
   * stored back to back in one stream.
   */
  public static UwbResult parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static UwbResult parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static UwbResult parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static UwbResult parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // A new builder starts from the empty message, so every field is unset or empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(UwbResult prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Copying the default instance would add nothing, so it gets a bare builder; any other
    // instance is merged into a fresh builder field by field.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of changes made here, which is needed when this message is edited as
    // a nested field of another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code cn.edu.evmenex.data.UwbResult}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:cn.edu.evmenex.data.UwbResult)
      UwbResultOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_UwbResult_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_UwbResult_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              UwbResult.class, Builder.class);
    }

    // Construct using cn.edu.evmenex.data.UwbResult.newBuilder()
    private Builder() {
      // With alwaysUseFieldBuilders off, field builders are created only on first request, which
      // keeps simple builders cheap.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the base-class flag alwaysUseFieldBuilders is set, the list builder is created up
      // front instead of on first use.
      if (UwbResult.alwaysUseFieldBuilders) {
        getRespResultsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Field 1 is reset by dropping any nested field builder outright rather than clearing it.
      if (pollResultBuilder_ == null) {
        pollResult_ = null;
      } else {
        pollResult_ = null;
        pollResultBuilder_ = null;
      }
      // Without a field builder, the list goes back to the shared empty list and the ownership bit
      // is cleared; with one, the field builder empties itself.
      if (respResultsBuilder_ == null) {
        respResults_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        respResultsBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return RecordFileOuterClass.internal_static_cn_edu_evmenex_data_UwbResult_descriptor;
    }

    @Override
    public UwbResult getDefaultInstanceForType() {
      return UwbResult.getDefaultInstance();
    }

    @Override
    public UwbResult build() {
      UwbResult result = buildPartial();
      // This message has no required fields, so the check passes here; it remains so that build
      // keeps the usual contract of refusing incomplete messages.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public UwbResult buildPartial() {
      UwbResult result = new UwbResult(this);
      int from_bitField0_ = bitField0_;
      if (pollResultBuilder_ == null) {
        result.pollResult_ = pollResult_;
      } else {
        result.pollResult_ = pollResultBuilder_.build();
      }
      if (respResultsBuilder_ == null) {
        // After wrapping the list for the result, the ownership bit is cleared so the next edit in
        // this builder copies the list through ensureRespResultsIsMutable instead of changing the
        // list now held by the built message.
        if (((bitField0_ & 0x00000001) != 0)) {
          respResults_ = Collections.unmodifiableList(respResults_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.respResults_ = respResults_;
      } else {
        result.respResults_ = respResultsBuilder_.build();
      }
      // Tells the base builder that a message has been built, so later edits are reported again to
      // a parent builder.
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
    @Override
    public Builder mergeFrom(Message other) {
      // Messages of another type are merged by the superclass through field descriptors.
      if (other instanceof UwbResult) {
        return mergeFrom((UwbResult)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(UwbResult other) {
      // Merging the empty message would change nothing, so it returns at once.
      if (other == UwbResult.getDefaultInstance()) return this;
      if (other.hasPollResult()) {
        // Field 1 is merged field by field into any value already present instead of replacing it.
        mergePollResult(other.getPollResult());
      }
      if (respResultsBuilder_ == null) {
        if (!other.respResults_.isEmpty()) {
          // If this builder's list is empty, the other message's list is shared without copying
          // and the ownership bit is cleared, so a later edit copies it first. Otherwise entries
          // are appended: [a] merged with [b, c] gives [a, b, c].
          if (respResults_.isEmpty()) {
            respResults_ = other.respResults_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureRespResultsIsMutable();
            respResults_.addAll(other.respResults_);
          }
          onChanged();
        }
      } else {
        if (!other.respResults_.isEmpty()) {
          // An empty field builder is thrown away and replaced by the other message's shared list;
          // it is recreated at once only when alwaysUseFieldBuilders is set.
          if (respResultsBuilder_.isEmpty()) {
            respResultsBuilder_.dispose();
            respResultsBuilder_ = null;
            respResults_ = other.respResults_;
            bitField0_ = (bitField0_ & ~0x00000001);
            respResultsBuilder_ =
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getRespResultsFieldBuilder() : null;
          } else {
            respResultsBuilder_.addAllMessages(other.respResults_);
          }
        }
      }
      // Unknown fields from the other message are merged too, so they survive a rebuild.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      UwbResult parsedMessage = null;
      try {
        // parsePartialFrom skips the required-field check, so a message missing required fields
        // would still merge.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partly read message is taken from the exception; the finally block
        // merges it before the error is rethrown, so fields read before the failure remain in this
        // builder.
        parsedMessage = (UwbResult) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0x1 is set when respResults_ is a private ArrayList owned by this builder. When it is
     * clear, respResults_ may be a shared immutable list (the empty list or one taken from another
     * message) and must be copied before any change.
     */
    private int bitField0_;

    /**
     * At most one of pollResult_ and pollResultBuilder_ holds the value: once the field builder
     * exists, pollResult_ is set to null and all access goes through the builder.
     */
    private PollFrameResult pollResult_;
    private SingleFieldBuilderV3<
        PollFrameResult, PollFrameResult.Builder, PollFrameResultOrBuilder> pollResultBuilder_;
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     * @return Whether the pollResult field is set.
     */
    public boolean hasPollResult() {
      // The field counts as set as soon as a field builder exists, even if nothing has been
      // written to it yet.
      return pollResultBuilder_ != null || pollResult_ != null;
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     * @return The pollResult.
     */
    public PollFrameResult getPollResult() {
      if (pollResultBuilder_ == null) {
        return pollResult_ == null ? PollFrameResult.getDefaultInstance() : pollResult_;
      } else {
        return pollResultBuilder_.getMessage();
      }
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     */
    public Builder setPollResult(PollFrameResult value) {
      if (pollResultBuilder_ == null) {
        // A null value is rejected here with NullPointerException.
        if (value == null) {
          throw new NullPointerException();
        }
        pollResult_ = value;
        onChanged();
      } else {
        pollResultBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     */
    public Builder setPollResult(
        PollFrameResult.Builder builderForValue) {
      if (pollResultBuilder_ == null) {
        pollResult_ = builderForValue.build();
        onChanged();
      } else {
        pollResultBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     */
    public Builder mergePollResult(PollFrameResult value) {
      if (pollResultBuilder_ == null) {
        // If a value is already present, the two are merged into a new message: scalar fields set
        // in value overwrite, and nested fields merge. If nothing is present, value is taken as it
        // is.
        if (pollResult_ != null) {
          pollResult_ =
            PollFrameResult.newBuilder(pollResult_).mergeFrom(value).buildPartial();
        } else {
          pollResult_ = value;
        }
        onChanged();
      } else {
        pollResultBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     */
    public Builder clearPollResult() {
      if (pollResultBuilder_ == null) {
        // Reports the change to any parent builder, since the value now reads as unset.
        pollResult_ = null;
        onChanged();
      } else {
        pollResult_ = null;
        // The field builder is dropped rather than cleared, so a nested builder handed out earlier
        // by getPollResultBuilder is no longer connected to this builder.
        pollResultBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     */
    public PollFrameResult.Builder getPollResultBuilder() {

      // From here on the field stays in builder mode until clearPollResult or clear drops it, and
      // edits made through the returned builder show up in this builder.
      onChanged();
      return getPollResultFieldBuilder().getBuilder();
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     */
    public PollFrameResultOrBuilder getPollResultOrBuilder() {
      if (pollResultBuilder_ != null) {
        return pollResultBuilder_.getMessageOrBuilder();
      } else {
        return pollResult_ == null ?
            PollFrameResult.getDefaultInstance() : pollResult_;
      }
    }
    /**
     * <code>.cn.edu.evmenex.data.PollFrameResult pollResult = 1;</code>
     */
    private SingleFieldBuilderV3<
        PollFrameResult, PollFrameResult.Builder, PollFrameResultOrBuilder>
        getPollResultFieldBuilder() {
      if (pollResultBuilder_ == null) {
        // The field builder starts from the current value (or the default), gets this builder's
        // parent for change notices and the current clean state; pollResult_ is then set to null
        // so the field builder holds the only copy.
        pollResultBuilder_ = new SingleFieldBuilderV3<>(
            getPollResult(),
            getParentForChildren(),
            isClean());
        pollResult_ = null;
      }
      return pollResultBuilder_;
    }

    private List<RespFrameResult> respResults_ =
      Collections.emptyList();
    private void ensureRespResultsIsMutable() {
      // Copy-on-write: a list that this builder does not own is copied into a fresh ArrayList
      // before the first change, so a list shared with a built message or with another message is
      // left untouched.
      if (!((bitField0_ & 0x00000001) != 0)) {
        respResults_ = new ArrayList<RespFrameResult>(respResults_);
        bitField0_ |= 0x00000001;
       }
    }

    private RepeatedFieldBuilderV3<
        RespFrameResult, RespFrameResult.Builder, RespFrameResultOrBuilder> respResultsBuilder_;

    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public List<RespFrameResult> getRespResultsList() {
      if (respResultsBuilder_ == null) {
        // Returns a read-only view; changes must go through the add, set and remove methods so the
        // ownership bit and the change notices stay correct.
        return Collections.unmodifiableList(respResults_);
      } else {
        return respResultsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public int getRespResultsCount() {
      if (respResultsBuilder_ == null) {
        return respResults_.size();
      } else {
        return respResultsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public RespFrameResult getRespResults(int index) {
      if (respResultsBuilder_ == null) {
        return respResults_.get(index);
      } else {
        return respResultsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder setRespResults(
        int index, RespFrameResult value) {
      if (respResultsBuilder_ == null) {
        // A null value is rejected here; an out-of-range index fails in List.set.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRespResultsIsMutable();
        respResults_.set(index, value);
        onChanged();
      } else {
        respResultsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder setRespResults(
        int index, RespFrameResult.Builder builderForValue) {
      if (respResultsBuilder_ == null) {
        ensureRespResultsIsMutable();
        respResults_.set(index, builderForValue.build());
        onChanged();
      } else {
        respResultsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder addRespResults(RespFrameResult value) {
      if (respResultsBuilder_ == null) {
        if (value == null) {
          // A null entry is rejected here with NullPointerException.
          throw new NullPointerException();
        }
        ensureRespResultsIsMutable();
        respResults_.add(value);
        onChanged();
      } else {
        respResultsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder addRespResults(
        int index, RespFrameResult value) {
      if (respResultsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureRespResultsIsMutable();
        respResults_.add(index, value);
        onChanged();
      } else {
        respResultsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder addRespResults(
        RespFrameResult.Builder builderForValue) {
      if (respResultsBuilder_ == null) {
        ensureRespResultsIsMutable();
        respResults_.add(builderForValue.build());
        onChanged();
      } else {
        respResultsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder addRespResults(
        int index, RespFrameResult.Builder builderForValue) {
      if (respResultsBuilder_ == null) {
        ensureRespResultsIsMutable();
        respResults_.add(index, builderForValue.build());
        onChanged();
      } else {
        respResultsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder addAllRespResults(
        Iterable<? extends RespFrameResult> values) {
      if (respResultsBuilder_ == null) {
        ensureRespResultsIsMutable();
        // Appends every value in iteration order after the entries already present.
        AbstractMessageLite.Builder.addAll(
            values, respResults_);
        onChanged();
      } else {
        respResultsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder clearRespResults() {
      if (respResultsBuilder_ == null) {
        // Goes back to the shared empty list instead of clearing the owned one, so the ownership
        // bit has to be cleared as well.
        respResults_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        respResultsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public Builder removeRespResults(int index) {
      if (respResultsBuilder_ == null) {
        ensureRespResultsIsMutable();
        // An index outside the list fails in List.remove with IndexOutOfBoundsException.
        respResults_.remove(index);
        onChanged();
      } else {
        respResultsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public RespFrameResult.Builder getRespResultsBuilder(
        int index) {
      // Puts the list into builder mode, and edits made through the returned builder show up in
      // this builder's list.
      return getRespResultsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public RespFrameResultOrBuilder getRespResultsOrBuilder(
        int index) {
      if (respResultsBuilder_ == null) {
        return respResults_.get(index);  } else {
        return respResultsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public List<? extends RespFrameResultOrBuilder>
         getRespResultsOrBuilderList() {
      if (respResultsBuilder_ != null) {
        return respResultsBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(respResults_);
      }
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public RespFrameResult.Builder addRespResultsBuilder() {
      // Appends an empty entry and returns its builder, so the new entry is filled in place rather
      // than built first and added afterwards.
      return getRespResultsFieldBuilder().addBuilder(
          RespFrameResult.getDefaultInstance());
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public RespFrameResult.Builder addRespResultsBuilder(
        int index) {
      return getRespResultsFieldBuilder().addBuilder(
          index, RespFrameResult.getDefaultInstance());
    }
    /**
     * <code>repeated .cn.edu.evmenex.data.RespFrameResult respResults = 2;</code>
     */
    public List<RespFrameResult.Builder>
         getRespResultsBuilderList() {
      return getRespResultsFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        RespFrameResult, RespFrameResult.Builder, RespFrameResultOrBuilder>
        getRespResultsFieldBuilder() {
      if (respResultsBuilder_ == null) {
        // The field builder receives the current list and the ownership bit, which tells it
        // whether it may change that list in place or must copy it first.
        respResultsBuilder_ = new RepeatedFieldBuilderV3<>(
                respResults_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        // After the handover all list access has to go through respResultsBuilder_, because
        // respResults_ is null from this point.
        respResults_ = null;
      }
      return respResultsBuilder_;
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


    // @@protoc_insertion_point(builder_scope:cn.edu.evmenex.data.UwbResult)
  }

  // @@protoc_insertion_point(class_scope:cn.edu.evmenex.data.UwbResult)
  private static final UwbResult DEFAULT_INSTANCE;
  static {
    // The empty message returned by getDefaultInstance; toBuilder and mergeFrom compare against
    // this exact instance, and newBuilder starts from it.
    DEFAULT_INSTANCE = new UwbResult();
  }

  public static UwbResult getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<UwbResult>
      PARSER = new AbstractParser<UwbResult>() {
    @Override
    public UwbResult parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Runs the stream constructor without a required-field check; the parseFrom methods
      // inherited from AbstractParser apply that check after this returns.
      return new UwbResult(input, extensionRegistry);
    }
  };

  public static Parser<UwbResult> parser() {
    return PARSER;
  }

  @Override
  public Parser<UwbResult> getParserForType() {
    return PARSER;
  }

  @Override
  public UwbResult getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
