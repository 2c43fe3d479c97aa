/*
 * Read accessors shared by the AntennaInfo message and its builder: anchor id, a hemisphere flag
 * and a repeated list of Coordinate entries, readable as messages or as message-or-builder views.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface AntennaInfoOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.edu.evmenex.data.AntennaInfo)
        MessageOrBuilder {

    long getAnchorId();

    boolean getIsHemisphere();

    List<AntennaInfo.Coordinate>
    getAntennasList();

    AntennaInfo.Coordinate getAntennas(int index);

    int getAntennasCount();

    List<? extends AntennaInfo.CoordinateOrBuilder>
    getAntennasOrBuilderList();

    AntennaInfo.CoordinateOrBuilder getAntennasOrBuilder(
            int index);
}
