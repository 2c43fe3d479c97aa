package cn.edu.evmenex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyManagerTest {
    @Test
    void setValuesWinOverFilesWhichWinOverDefaults(@TempDir Path dir) throws Exception {
        PropertyManager.loadDefaultProperties();
        Path first = Files.writeString(dir.resolve("a.properties"),
                "net_config.manager_module_port=1\nnet_config.mlserver_module_port=2\n");
        Path second = Files.writeString(dir.resolve("b.properties"), "net_config.mlserver_module_port=3\n");
        PropertyManager props = new PropertyManager();
        props.loadProperties(first.toString());
        props.loadProperties(second.toString());
        props.setProperty("net_config.heartbeat_interval", "7");

        assertEquals("7", props.getProperty("net_config.heartbeat_interval"));
        assertEquals("1", props.getProperty("net_config.manager_module_port"));
        assertEquals("3", props.getProperty("net_config.mlserver_module_port"));
        assertEquals("localhost", props.getProperty("net_config.manager_module_host"));
        assertNull(props.getProperty("no.such.key"));
        assertEquals("no.such.key", assertThrows(PropertyManager.PropertyMissingException.class,
                () -> props.getPropertyNotNull("no.such.key")).getKey());
    }
}
