package cn.edu.evmenex.serial.device.interfaces;

/**
 * Interface for listening command result.
 */
public interface CommandResultListener {
    /**
     * Command is transmitted. Response has checked.
     *
     * @param isSucceed  Command is transmitted or not.
     * @param resultData Command result data.
     */
    void commandComplete(boolean isSucceed, byte[] resultData);
}
