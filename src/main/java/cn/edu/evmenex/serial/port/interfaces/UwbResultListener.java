package cn.edu.evmenex.serial.port.interfaces;

import cn.edu.evmenex.data.RecordFile;

/**
 * Used by front-end to receive processed results.
 */
public interface UwbResultListener {
    /**
     * Called once for each completed record: the header, the poll frame and all response frames.
     */
    void uwbResultReceived(RecordFile recordFile);
}
