/*
 * Read-only accessor contract for record header data: an int record id plus five message-typed
 * fields, each with a has-check, a value getter and an OrBuilder getter, named to match the
 * RecordHeader accessor table's field names.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.MessageOrBuilder;

public interface RecordHeaderOrBuilder extends
        MessageOrBuilder {

    int getRecordId();

    boolean hasDataTimestamp();
    Timestamp getDataTimestamp();

    TimestampOrBuilder getDataTimestampOrBuilder();

    boolean hasCalcMeaResultDuration();

    Duration getCalcMeaResultDuration();

    DurationOrBuilder getCalcMeaResultDurationOrBuilder();

    boolean hasCalcMLResultDuration();

    Duration getCalcMLResultDuration();
    DurationOrBuilder getCalcMLResultDurationOrBuilder();

    boolean hasCalcLocResultDuration();
    Duration getCalcLocResultDuration();
    DurationOrBuilder getCalcLocResultDurationOrBuilder();

    boolean hasResultHeader();
    UwbResultHeader getResultHeader();

    UwbResultHeaderOrBuilder getResultHeaderOrBuilder();
}
