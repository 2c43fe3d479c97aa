package cn.edu.evmenex.serial.port;

import cn.edu.evmenex.util.FileLoggerUtils;

import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * Implementations of a serial port.
 */
public class SerialPort implements SerialPortDataListener {
    private static final Logger logger = FileLoggerUtils.getLogger("serial",
            SerialPort.class.getName());
    /**
     * One buffer is reused for every event, and its size caps the bytes read per event.
     */
    private byte[] readBuffer;
    private com.fazecast.jSerialComm.SerialPort serialPort;
    private LinkedBlockingQueue<Byte> outputQueue;

    /**
     * Constructor.
     */
    public SerialPort() {
        readBuffer = new byte[256];
    }

    /**
     * A non-positive size falls back to 256 bytes.
     */
    public SerialPort(int buffersize) {
        if (buffersize <= 0) {
            readBuffer = new byte[256];
        } else {
            readBuffer = new byte[buffersize];
        }
    }

    /**
     * Try to open a serial port.
     *
     * @param config      Configuration of serial port.
     * @param outputQueue Queue for storing incoming bytes.
     * @return Whether the serial port is opened or not.
     */
    public boolean openSerial(SerialConfig config, LinkedBlockingQueue<Byte> outputQueue) {
        // Clears any previous port reference. The match is by exact system port name, and every
        // port found is printed to stdout.
        serialPort = null;
        for (final com.fazecast.jSerialComm.SerialPort serial : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            System.out.println(serial.getSystemPortName() + ":" + serial.toString());
            if (serial.getSystemPortName().equals(config.getComPort())) {
                serialPort = serial;
                break;
            }
        }
        if (serialPort == null) {
            logger.error("{} is unavailable. Failed to open serial port: {}.",
                    config.getComPort(),
                    config.getComPort());
            return false;
        }

        if (!serialPort.openPort()) {
            logger.error("Failed to open com port: {}.",
                    config.getComPort());
            return false;
        }

        serialPort.setBaudRate(config.getBaudRate());
        serialPort.setNumDataBits(config.getDataBits());
        serialPort.setNumStopBits(config.getStopBits());
        serialPort.setParity(config.getParity());
        // The listener is registered before outputQueue is assigned below. Bytes arriving in
        // between go to the previous queue or, on first open, are read and dropped.
        serialPort.addDataListener(this);

        logger.info("Serial port ({}: {}) is opened.",
                serialPort.getSystemPortName(),
                serialPort.getPortDescription());

        this.outputQueue = outputQueue;

        return true;
    }

    /**
     * Close the serial port. If the serial is already closed, nothing happens.
     */
    public void closeSerial() {
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();

            logger.info("Serial port ({}: {}) is closed.",
                    serialPort.getSystemPortName(),
                    serialPort.getPortDescription());

            // Nulled after logging because the log reads the port name.
            serialPort = null;
        }
    }

    /**
     * Test whether the serial is open or closed.
     *
     * @return Whether the serial is open or closed.
     */
    public boolean isOpen() {
        if (serialPort == null) {
            return false;
        } else {
            return serialPort.isOpen();
        }
    }

    /**
     * Send data to the serial.
     *
     * @param data Data to be sent.
     * @return Whether the data is sent or not.
     */
    public boolean sendData(byte[] data) {
        // An empty array returns false, and a null array throws.
        if (serialPort != null && serialPort.isOpen() && data.length != 0) {
            if (serialPort.writeBytes(data, data.length) != data.length) {
                return false;
            }
            logger.debug("{} bytes is sent.", data.length);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only listen to the Data Available event of serial port.
     */
    @Override
    public int getListeningEvents() {
        return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    /**
     * When a serial event is detected, read data asynchronously.
     */
    @Override
    public void serialEvent(SerialPortEvent serialPortEvent) {
        if (serialPortEvent.getEventType() != com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            return;
        }

        // Reads at most one buffer's worth per event.
        int readLength = Math.min(serialPort.bytesAvailable(), readBuffer.length);
        if (readLength == 0) {
            return;
        }

        // readBytes may return fewer bytes than asked. A negative return makes the copy loop below
        // run zero times.
        readLength = serialPort.readBytes(readBuffer, readLength);

        if (outputQueue != null) {
            // An interrupt mid-copy drops the rest of this chunk, and bytes already queued stay
            // queued.
            try {
                for (int i = 0; i < readLength; i++) {
                    outputQueue.put(readBuffer[i]);
                }
            } catch (InterruptedException e) {
                logger.warn(e.getMessage());
                logger.warn("Failed to insert queue. Missing bytes.");
            }
        }
    }
}
