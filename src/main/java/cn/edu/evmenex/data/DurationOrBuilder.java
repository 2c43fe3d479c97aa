/*
 * Read accessors for a Duration message or builder: whole seconds plus a nanosecond part.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.MessageOrBuilder;

public interface DurationOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.edu.evmenex.data.Duration)
        MessageOrBuilder {

    long getSeconds();

    int getNanos();
}
