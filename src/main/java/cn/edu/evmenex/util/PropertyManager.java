/*
 * Resolves configuration strings from three layers: per-instance values set by setProperty,
 * per-instance values loaded from files, and class-wide defaults loaded from a classpath resource.
 * A lookup returns the first layer that has the key.
 */
package cn.edu.evmenex.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class PropertyManager {
    public static final String DEFAULT_CONFIG_RESOURCENAME = "defaultConfig.properties";
    /**
     * Static, so one load of the defaults serves all instances.
     */
    private static Properties defaultProps = new Properties();
    private Properties userProps = new Properties();
    private Properties props = new Properties();

    /** A null value removes the key, so that the loaded or default value applies again. */
    public void setProperty(String key, String value) {
        if (value == null) {
            userProps.remove(key);
            return;
        }
        userProps.setProperty(key, value);
    }

    public void loadProperties(String filename) throws Exception {
        try (FileInputStream in = new FileInputStream(filename)) {
            // Repeated loads merge; a later file replaces keys it shares with an earlier one.
            props.load(in);
        }
    }

    public static void loadDefaultProperties() throws Exception {
        loadDefaultProperties(DEFAULT_CONFIG_RESOURCENAME);
    }

    public static void loadDefaultProperties(String resourceName) throws Exception {
        // If the resource is missing, the stream is null and Properties.load throws
        // NullPointerException.
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resourceName)) {
            defaultProps.load(in);
        }
    }

    public String getProperty(String key) {
        // Example: with "a" only in the defaults as "1" and in a loaded file as "2", the result is
        // "2" until setProperty("a", ...) overrides it.
        return userProps.getProperty(key, props.getProperty(key, defaultProps.getProperty(key)));
    }

    public String getPropertyNotNull(String key) throws PropertyMissingException {
        String prop = userProps.getProperty(key, props.getProperty(key, defaultProps.getProperty(key)));
        if (prop == null) throw new PropertyMissingException("Missing required property exception.", key);
        return prop;
    }

    public static class PropertyMissingException extends Exception {
        private String key;

        public PropertyMissingException(String msg, String key) {
            super(msg);
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
