package cn.edu.evmenex.serial.port.interfaces;

import cn.edu.evmenex.serial.port.DataPacketDecoder;

/**
 * Implemented by decoders that consume data packets of certain types
 */
public interface DataPacketListener {

    /**
     * True if the data packet of this type is needed
     * @param type
     * @return
     */
    boolean isListeningDataType(int type);
    /**
     * Whenever a data packet is ready for decoding
     * @param dataPacket
     */
    void dataPacketDetected(DataPacketDecoder.DataPacket dataPacket);
}
