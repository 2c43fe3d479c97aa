/*
 * Read accessors shared by the DeviceInfo message and its builder: anchor id, antenna delay, two
 * repeated double calibration lists and an AntennaInfo submessage whose presence hasAntennaInfo
 * reports.
 */
package cn.edu.evmenex.data;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface DeviceInfoOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.edu.evmenex.data.DeviceInfo)
        MessageOrBuilder {

    long getAnchorId();

    int getTrxAntDelay();

    List<Double> getPhaseDiffCaliList();

    int getPhaseDiffCaliCount();

    double getPhaseDiffCali(int index);

    List<Double> getTimeDiffCaliList();

    int getTimeDiffCaliCount();

    double getTimeDiffCali(int index);

    boolean hasAntennaInfo();

    AntennaInfo getAntennaInfo();

    AntennaInfoOrBuilder getAntennaInfoOrBuilder();
}
