package cn.edu.evmenex.serial.port;

import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSONObject;

/**
 * Configuration manager of a serial port.
 */
public class SerialConfig {
    private String comPort;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;

    public SerialConfig() {
    }

    /**
     * Missing keys and non-numeric values propagate as exceptions. Fields set before the failure
     * keep their new values.
     */
    public SerialConfig(PropertyManager propertyManager) throws PropertyManager.PropertyMissingException, NumberFormatException {
        updateConfig(propertyManager);
    }

    /**
     * Get config from property manager.
     *
     * @param propertyManager Property manager.
     * @throws PropertyManager.PropertyMissingException
     * @throws NumberFormatException
     */
    public void updateConfig(PropertyManager propertyManager) throws PropertyManager.PropertyMissingException, NumberFormatException {
        comPort = propertyManager.getPropertyNotNull("serial_config.com");
        baudRate = Integer.parseInt(propertyManager.getPropertyNotNull("serial_config.baudrate"));
        dataBits = Integer.parseInt(propertyManager.getPropertyNotNull("serial_config.databits"));
        // Exact comparison: "1.5" and "1.50" both match, while any value other than 1.5 or 2
        // becomes code 1.
        Double tmpStopBits = Double.parseDouble(propertyManager.getPropertyNotNull("serial_config.stopbits"));
        // The stopBits and parity codes are passed unchanged to jSerialComm in
        // SerialPort.openSerial.
        if (tmpStopBits.compareTo(1.5) == 0) {
            stopBits = 2;
        } else if (tmpStopBits.compareTo(2D) == 0) {
            stopBits = 3;
        } else {
            stopBits = 1;
        }
        // Lower-casing accepts "ODD", "Even" and so on. Unrecognised text means no parity.
        String tmpParity = propertyManager.getPropertyNotNull("serial_config.parity").toLowerCase();
        switch (tmpParity) {
            case "odd":
                parity = 1;
                break;
            case "even":
                parity = 2;
                break;
            case "mark":
                parity = 3;
                break;
            case "space":
                parity = 4;
                break;
            default:    // case "none"
                parity = 0;
        }
    }

    /**
     * Get the name of serial port.
     *
     * @return Name of serial port.
     */
    public String getComPort() {
        return comPort;
    }

    /**
     * Get the baudrate of serial port.
     *
     * @return Baudrate of serial port.
     */
    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Get the data bits of serial port.
     *
     * @return Data bits of serial port.
     */
    public int getDataBits() {
        return dataBits;
    }

    /**
     * Get the stop bits of serial port.
     *
     * @return Stop bits of serial port.
     */
    public int getStopBits() {
        return stopBits;
    }

    /**
     * Get the parity check of serial port.
     *
     * @return Parity check of serial port.
     */
    public int getParity() {
        return parity;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("comPort", comPort);
        jsonObject.put("baudRate", baudRate);
        jsonObject.put("dataBits", dataBits);
        // Reverses the codes. A value outside the known codes, such as 0 after the default
        // constructor, leaves the key out.
        if (stopBits == 1) {
            jsonObject.put("stopBits", 1);
        } else if (stopBits == 2) {
            jsonObject.put("stopBits", 1.5);
        } else if (stopBits == 3) {
            jsonObject.put("stopBits", 2);
        }
        if (parity == 0) {
            jsonObject.put("parity", "none");
        } else if (parity == 1) {
            jsonObject.put("parity", "odd");
        } else if (parity == 2) {
            jsonObject.put("parity", "even");
        } else if (parity == 3) {
            jsonObject.put("parity", "mark");
        } else if (parity == 4) {
            jsonObject.put("parity", "space");
        }

        return "SerialConfig: " + jsonObject.toJSONString();
    }
}
