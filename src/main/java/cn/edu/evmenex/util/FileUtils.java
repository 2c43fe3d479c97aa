/*
 * Reads a whole file as a UTF-8 string; the stream is closed even when reading fails.
 */
package cn.edu.evmenex.util;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {
    private FileUtils() {}

    public static String ReadFile(String filename) throws Exception {
        try (InputStream inputStream = new FileInputStream(filename)) {
            return IOUtils.toString(inputStream,"utf8");
        }
    }
}
