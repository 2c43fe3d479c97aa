/*
 * Creates log4j2 loggers at run time, each writing through a FileAppender to the file of its
 * module. moduleOutput maps a module to its file path, and that path is also the name of the
 * appender, which is how setModuleOutputFile finds the old appender and moves its loggers to a new
 * file. startLogger and getLogger build a logger only if its name is not yet configured: they give
 * a new module the default file logs/<module>.log, raise the level to at least globalLowestLevel
 * and call updateLoggers so LogManager returns the configured logger. setGlobalLowestLevel affects
 * only loggers started afterwards.
 */
package cn.edu.evmenex.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class FileLoggerUtils {
    /**
     * HashMap 用于记录模块的输出文件路径
     *  - key 为模块名，用于标识模块，一般使用对应的类名进行命名，对于不在运行模式为新建模块
     *  - value 为输出文件路径
     * example
     *  - xxxFile -> path/xxxFile
     */
    static HashMap<String, String> moduleOutput = new HashMap<>();

    /**
     * The default ALL leaves every requested level unchanged.
     */
    static Level globalLowestLevel = Level.ALL;

    // 禁止使用构造函数
    private FileLoggerUtils() {
    }

    /**
     * 设置最小的 Log 等级，Logger 的 level 不能小于此 level
     *
     * @param globalLowestLevel 最小 Log 等级
     */

    public static void setGlobalLowestLevel(Level globalLowestLevel) {
        FileLoggerUtils.globalLowestLevel = globalLowestLevel;
    }

    /**
     * 设置 Logger 对应的 模块（类）的输出目录
     *
     * @param module   模块（类）名称
     * @param filename 模块（类）对应的输出目录
     */
    public static void setModuleOutputFile(String module, String filename) {
        // 跨平台路径处理
        if ('/' != File.separatorChar) {
            // Converts the foreign separator to the platform's: on Windows "logs/a.log" becomes
            // "logs\a.log", and where the separator is '/' backslashes become '/'.
            filename = filename.replace('/', File.separatorChar);
        } else if ('\\' != File.separatorChar) {
            filename = filename.replace('\\', File.separatorChar);
        }

        LoggerContext ctx = LoggerContext.getContext(false);
        Configuration config = ctx.getConfiguration();

        String oldFilename = moduleOutput.get(module);
        // 如果输出文件没有变化则直接返回
        if (filename.equals(oldFilename)) return;

        ArrayList<LoggerConfig> bindLoggers = new ArrayList<>();

        // 如果旧文件不存在，则无需删除
        if (oldFilename != null) {
            // 需要将与老的文件名绑定的 logger 转为新的 Appender
            for (LoggerConfig loggerConfig : config.getLoggers().values()) {
                // Appenders are named by their file path, so this finds the loggers that write to
                // the module's old file.
                if (loggerConfig.getAppenders().containsKey(oldFilename)) {
                    loggerConfig.removeAppender(oldFilename);
                    bindLoggers.add(loggerConfig);
                }
            }
            // 如果存在 oldFilename 对应的 Appender 则卸载之
            if (config.getAppender(oldFilename) != null) {
                config.getAppender(oldFilename).stop();
            }
        }
        // Drops any entry already registered under the new path so that the appender built below
        // is the one added under that name.
        config.getAppenders().remove(filename);

        // Appends to an existing file, flushes after each event and takes no file lock; lines show
        // time, one-letter level, thread, short logger name, line number and message.
        FileAppender appender = FileAppender.newBuilder()
                .setName(filename)
                .withImmediateFlush(true)
                .withAppend(true)
                .withLocking(false)
                .withFileName(filename)
                .setLayout(PatternLayout.newBuilder()
                        .withPattern("[%d{DEFAULT}][%p{length=1}] (%-10t %20c{1}\\:%-3L) - %m%n")
                        .withCharset(StandardCharsets.UTF_8).build())
                .build();
        appender.start();
        config.addAppender(appender);

        // The mapping is recorded before the loggers are rebound, so later calls see the new path.
        moduleOutput.put(module, filename);

        // 将与老的文件名绑定的 logger 转为新的 Appender（正式进行转换）
        for (LoggerConfig loggerConfig : bindLoggers) {
            // Rebound loggers get the new appender at Level.ALL, not at the level they were
            // started with.
            loggerConfig.addAppender(config.getAppender(filename), Level.ALL, null);
        }
    }

    public static void startLogger(String module, String loggerName) {
        startLogger(module, loggerName, true, Level.ALL);
    }

    public static void startLogger(String module, String loggerName, boolean additivity) {
        startLogger(module, loggerName, additivity, Level.ALL);
    }

    public static void startLogger(String module, String loggerName, Level level) {
        startLogger(module, loggerName, true, level);
    }

    /**
     * 开启一个 logger
     * @param module     模块名
     * @param loggerName Logger名
     * @param additivity 是否开启 additivity
     * @param level      log 等级
     */
    public static void startLogger(String module, String loggerName, boolean additivity, Level level) {
        // 控制 logger 最小 Level
        if (level.isLessSpecificThan(globalLowestLevel)) {
            // Example: with globalLowestLevel INFO, a request for DEBUG is raised to INFO.
            level = globalLowestLevel;
        }

        LoggerContext ctx = LoggerContext.getContext(false);
        Configuration config = ctx.getConfiguration();
        // An existing logger is left as it is, including its level and file.
        if (config.getLoggers().containsKey(loggerName)) {
            // 如果指定 logger 已经存在，则不再重复启动
            return;
        }

        if (!moduleOutput.containsKey(module)) {
            // 为值新增的 module 启用默认的输出位置
            setModuleOutputFile(module, "logs" + File.separator + module + ".log");
        }
        // includeLocation "true" is needed for the %L line number in the pattern; no appender refs
        // are given because the module's appender is attached directly below.
        LoggerConfig loggerConfig = LoggerConfig.createLogger(additivity, level,
                loggerName, "true", new AppenderRef[0], null, config, null);

        loggerConfig.addAppender(config.getAppender(moduleOutput.get(module)), level, null);
        config.addLogger(loggerName, loggerConfig);
        // Without this, loggers already handed out by LogManager would not see the new
        // configuration.
        ctx.updateLoggers();
    }

    public static Logger getLogger(String module, String loggerName) {
        return getLogger(module, loggerName, true, Level.ALL);
    }

    public static Logger getLogger(String module, String loggerName, boolean additivity) {
        return getLogger(module, loggerName, additivity, Level.ALL);
    }

    public static Logger getLogger(String module, String loggerName, Level level) {
        return getLogger(module, loggerName, true, level);
    }

    /**
     * 获取给定模块名（文件名）和 logger 名的 logger
     * 1. 如果 logger 尚不存在，则新建 logger
     * 2. 如果模块尚无输出文件，则按 module + ".log" 进行输出
     * @param module     模块名（文件名）
     * @param loggerName logger 名
     * @param additivity 是否开启 additivity
     * @param level      log 等级
     * @return logger
     */
    public static Logger getLogger(String module, String loggerName, boolean additivity, Level level) {
        LoggerContext ctx = LoggerContext.getContext(false);
        Configuration config = ctx.getConfiguration();

        if (!config.getLoggers().containsKey(loggerName)) {
            startLogger(module, loggerName, additivity, level);
        }

        return LogManager.getLogger(loggerName);
    }

    public static Logger getLogger(String module, String filename, String loggerName) {
        LoggerContext ctx = LoggerContext.getContext(false);
        Configuration config = ctx.getConfiguration();

        if (!config.getLoggers().containsKey(loggerName)) {
            // The file is set only when the logger is new; an existing logger keeps writing to its
            // current file.
            setModuleOutputFile(module, filename);
            startLogger(module, loggerName);
        }

        return LogManager.getLogger(loggerName);
    }
}
