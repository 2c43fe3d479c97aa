package cn.edu.evmenex;

import cn.edu.evmenex.manager.ManagerModule;
import cn.edu.evmenex.mlserver.MlServerModule;
import cn.edu.evmenex.serial.SerialModule;
import cn.edu.evmenex.sim.ReplayModule;
import cn.edu.evmenex.sim.SimModule;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.PropertyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;

public class AppLauncher {
    private static final int MAX_MODULE_COUNT = 3;
    private static final String DEFAULT_PID_FILE = "uwb-host.pid";
    private static Options globalOptions = new Options()
            .addOption("h", "help", false, "Print this usage information.")
            .addOption(null, "pid", true, "Path to PID file.");
    private static ArrayList<String> moduleNames = new ArrayList<String>();
    /**
     * MAX_MODULE_COUNT is only an initial capacity hint. Five modules are registered and the map
     * grows as needed.
     */
    private static HashMap<String, Options> moduleOptions = new HashMap<String, Options>(MAX_MODULE_COUNT);

    public static void main(String[] args) {
        /* ------------------- Optional waiting ------------------- */
        for (int i = 0; i > 0; i--) {
            try {
                System.out.println(i);
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Starting.");
        /* ------------------ Start global -------------------- */
        addModules();
        if (args.length == 0) {
            printGlobalHelpAndExit(moduleOptions);
        }
        /* Parse command line. */
        // All parsed command lines. The key is the name of a module,
        // the value is its corresponding command line.
        // The module's name lower key ("global", "sim", etc.)
        HashMap<String, CommandLine> commandLines = parseCommandLine(args, moduleOptions);
        // Global help information.
        if (commandLines.getOrDefault("global", null) == null || commandLines.get("global").hasOption("h")) {
            printGlobalHelpAndExit(moduleOptions);
        }
        // Module help information.
        for (String module : moduleNames) {
            if (commandLines.containsKey(module)) {
                if (commandLines.get(module) == null || commandLines.get(module).hasOption("h")) {
                    printModuleHelpAndExit(module, moduleOptions.get(module));
                }
            }
        }

        // Shutdown gracefully.
        if ("stop".equals(args[0])) {
            try {
                if (!commandLines.get("global").hasOption("pid")) {
                    stopModule(DEFAULT_PID_FILE);
                } else {
                    stopModule(commandLines.get("global").getOptionValue("pid"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.exit(0);
        }

        try {
            if (commandLines.get("global").hasOption("pid")) {
                writePidFile(commandLines.get("global").getOptionValue("pid"));
            } else {
                writePidFile(DEFAULT_PID_FILE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The log level is set before any module starts so that their loggers see it.
        FileLoggerUtils.setGlobalLowestLevel(Level.INFO);

        startModules(commandLines);
    }

    /**
     * Keys must be lowercase because command-line words are lowercased before lookup. Registration
     * order decides the order in which modules start.
     */
    private static void addModules() {
        moduleNames.add("serial");
        moduleOptions.put("serial", SerialModule.COMMAND_LINE_OPTIONS);
        moduleNames.add("manager");
        moduleOptions.put("manager", ManagerModule.COMMAND_LINE_OPTIONS);
        moduleNames.add("mlserver");
        moduleOptions.put("mlserver", MlServerModule.COMMAND_LINE_OPTIONS);
        moduleNames.add("sim");
        moduleOptions.put("sim", SimModule.COMMAND_LINE_OPTIONS);
        moduleNames.add("replay");
        moduleOptions.put("replay", ReplayModule.COMMAND_LINE_OPTIONS);
        // parseCommandLine puts the global arguments in front of each module's own.
        moduleOptions.values().forEach(options -> options.addOption(globalOptions.getOption("pid")));
    }

    private static void startModules(HashMap<String, CommandLine> commandLines) {
        try {
            PropertyManager.loadDefaultProperties();

            // Modules start in registration order, not in the order they appear on the command
            // line.
            for (String module : moduleNames) {
                if (commandLines.containsKey(module)) {
                    switch (module) {
                        case "serial":
                            SerialModule serialModule = new SerialModule(commandLines.get(module));
                            serialModule.start();
                            // The hook is registered only after start() returns, so a module that
                            // failed to start is never exited. The JVM runs shutdown hooks
                            // concurrently and in no fixed order.
                            Runtime.getRuntime().addShutdownHook(new Thread(serialModule::exit, "exit"));
                            break;
                        case "manager":
                            ManagerModule managerModule = new ManagerModule(commandLines.get(module));
                            managerModule.start();
                            Runtime.getRuntime().addShutdownHook(new Thread(managerModule::exit, "exit"));
                            break;
                        case "mlserver":
                            MlServerModule mlserverModule = new MlServerModule(commandLines.get(module));
                            mlserverModule.start();
                            Runtime.getRuntime().addShutdownHook(new Thread(mlserverModule::exit, "exit"));
                            break;
                        case "sim":
                            SimModule simModule = new SimModule(commandLines.get(module));
                            simModule.start();
                            Runtime.getRuntime().addShutdownHook(new Thread(simModule::exit, "exit"));
                            break;
                        case "replay":
                            ReplayModule replayModule = new ReplayModule(commandLines.get(module));
                            replayModule.start();
                            Runtime.getRuntime().addShutdownHook(new Thread(replayModule::exit, "exit"));
                            break;
                        default:
                            System.out.println("Module " + module + " is not found.");
                    }
                }
            }
        } catch (ParameterMissingException e) {
            System.out.println(e.getMessage());
            // A module name the launcher does not know falls back to the global help.
            if (!moduleNames.contains(e.getModule())) {
                printGlobalHelpAndExit(moduleOptions);
            } else {
                printModuleHelpAndExit(e.getModule(), moduleOptions.get(e.getModule()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopModule(String pidFilename) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(pidFilename));
        // Only the first line of the PID file is read, and it must be a bare integer.
        int pid = Integer.parseInt(reader.readLine());
        reader.close();
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            Process p = Runtime.getRuntime().exec(String.format("tasklist /NH /FI \"PID eq %d\"", pid));
            p.waitFor();
            // tasklist output is read as GBK, the console encoding assumed on these Windows hosts.
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
            String line;
            StringBuilder ret = new StringBuilder();
            while ((line = br.readLine()) != null) {
                ret.append(line);
            }
            br.close();
            // The PID is only signalled if tasklist lists it as a java process, so a PID reused by
            // another program is left alone.
            if (ret.toString().contains("java")) {
                // The code location is a URL path, so it is decoded first and then the leading
                // slash of a Windows path like "/C:/..." is cut off. For "/C:/app/uwb-host.jar"
                // this gives "C:/app/". From "/C:/proj/target/classes/" the trailing slash,
                // "classes" and "target" are stripped, giving "C:/proj/".
                String resourceFolder = URLDecoder.decode(AppLauncher.class.getProtectionDomain().getCodeSource()
                        .getLocation().getPath(), "utf-8");
                if (resourceFolder.endsWith(".jar")) {
                    resourceFolder = resourceFolder.substring(1, resourceFolder.lastIndexOf('/') + 1);
                } else if (resourceFolder.endsWith("classes/")) {
                    resourceFolder = resourceFolder.substring(0, resourceFolder.lastIndexOf('/'));
                    resourceFolder = resourceFolder.substring(0, resourceFolder.lastIndexOf('/'));
                    resourceFolder = resourceFolder.substring(1, resourceFolder.lastIndexOf('/') + 1);
                }
                File file = new File(resourceFolder + "windows-kill.exe");
                if (file.exists() || file.createNewFile()) {
                    byte[] buffer = new byte[1024];
                    int readBytes;
                    URL killer = AppLauncher.class.getResource("/windows-kill.exe");
                    if (killer == null) {
                        throw new Exception("Windows-kill.exe is not found.");
                    }
                    InputStream is = killer.openConnection().getInputStream();
                    if (is == null) {
                        throw new Exception("Windows-kill.exe is not found.");
                    }
                    OutputStream os = new FileOutputStream(file);
                    while ((readBytes = is.read(buffer)) != -1) {
                        os.write(buffer, 0, readBytes);
                    }
                    is.close();
                    os.close();
                    // SIGINT, not a hard kill, so that the target JVM runs its shutdown hooks and
                    // each module's exit().
                    Process killP = Runtime.getRuntime().exec(file.getAbsolutePath() + " -SIGINT " + pid);
                    killP.waitFor();
                    System.out.println(String.format("PID %d is stopped.", pid));
                    file.delete();
                } else {
                    throw new Exception("Failed to extract windows-kill.exe");
                }
            } else {
                System.out.println(String.format("Process %d is not a java process.", pid));
            }
        } else {
            // SIGINT lets the target JVM run its shutdown hooks, which call each module's exit().
            Process killP = Runtime.getRuntime().exec("kill -SIGINT " + pid);
            killP.waitFor();
            System.out.println(String.format("PID %d is stopped.", pid));
        }
        (new File(pidFilename)).delete();
    }

    private static HashMap<String, CommandLine> parseCommandLine(String[] args, HashMap<String, Options> moduleOptions) {
        // Get global and all module command lines.
        CommandLineParser parser = new DefaultParser();
        HashMap<String, CommandLine> result = new HashMap<String, CommandLine>(MAX_MODULE_COUNT + 1);
        int argIndex = 0;
        ArrayList<String> curModuleArgs = new ArrayList<String>();
        String moduleKey = null;
        CommandLine commandLine;

        // Dispatch arguments to proper modules.
        // If the argument is -h, it continues parsing but will print help information later.
        while (argIndex < args.length && !moduleOptions.containsKey(args[argIndex].toLowerCase())) {
            curModuleArgs.add(args[argIndex]);
            argIndex++;
        }
        commandLine = parse(parser, globalOptions, curModuleArgs.toArray(new String[0]));
        result.put("global", commandLine);
        if (commandLine == null || commandLine.hasOption("h")) { // Global help.
            return result;
        }
        String[] globalArgs = curModuleArgs.toArray(new String[0]);
        curModuleArgs.clear();
        // The loop runs once more with argIndex == args.length so that the last module's arguments
        // are still parsed and stored.
        while (argIndex <= args.length) {
            if (argIndex == args.length || moduleOptions.containsKey(args[argIndex].toLowerCase())) {
                if (moduleKey == null) {
                    // No module given at all.
                    if (argIndex == args.length) {
                        break;
                    }
                    moduleKey = args[argIndex].toLowerCase();
                    argIndex++;
                } else {
                    // Global arguments are put in front of each module's own arguments, so every
                    // module's Options must also accept the global options. Otherwise
                    // DefaultParser rejects them as unrecognized.
                    curModuleArgs.addAll(0, Arrays.asList(globalArgs));
                    commandLine = parse(parser, moduleOptions.get(moduleKey), curModuleArgs.toArray(new String[0]));
                    // If a module name is given twice, the later occurrence replaces the earlier
                    // command line.
                    result.put(moduleKey, commandLine);
                    curModuleArgs.clear();
                    if (commandLine == null || commandLine.hasOption("h")) { // Module-specific help.
                        break;
                    }
                    if (argIndex < args.length) {
                        moduleKey = args[argIndex].toLowerCase();
                    }
                    argIndex++;
                }
            } else {
                if (argIndex < args.length) {
                    curModuleArgs.add(args[argIndex]);
                }
                argIndex++;
            }
        }
        return result;
    }

    /**
     * A parse error is printed and gives null, which leads to the global or the module help.
     */
    private static CommandLine parse(CommandLineParser parser, Options options, String[] args) {
        try {
            return parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            return null;
        }
    }

    private static void printGlobalHelpAndExit(HashMap<String, Options> moduleOptions) {
        HelpFormatter hf = new HelpFormatter();
        String cmdLineSyntax = "java -jar uwb-host.jar [<options>] <module> [<module_args>]..."
                + System.getProperty("line.separator")
                + "   or: java -jar uwb-host.jar stop <pidfile>"
                + System.getProperty("line.separator")
                + System.getProperty("line.separator")
                + "Global options:";

        hf.printHelp(cmdLineSyntax, globalOptions, false);
        // Later sections are printed without the "usage:" prefix.
        hf.setSyntaxPrefix("");

        // HashMap iteration order, so module sections are not printed in registration order.
        for (Map.Entry<String, Options> moduleEntry : moduleOptions.entrySet()) {
            System.out.println();
            cmdLineSyntax = "Args for module " + moduleEntry.getKey() + ":";
            hf.printHelp(cmdLineSyntax, moduleEntry.getValue(), false);
        }
        System.exit(0);
    }

    private static void printModuleHelpAndExit(String module, Options options) {
        String cmdLineSyntax = "java -jar uwb-host.jar [<options>] " + module + "[<module_args>]..."
                + System.getProperty("line.separator")
                + "   or: java -jar uwb-host.jar stop <pidfile>"
                + System.getProperty("line.separator")
                + System.getProperty("line.separator")
                + "Args for module " + module + ":";
        HelpFormatter hf = new HelpFormatter();
        hf.printHelp(cmdLineSyntax, options, false);
        System.exit(0);
    }

    private static void writePidFile(String pidFilename) throws Exception {
        // The runtime name usually has the form "pid@host", so the part before '@' is the PID.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        FileWriter fileWriter = new FileWriter(pidFilename);
        fileWriter.write(pid);
        fileWriter.close();
        System.setProperty("pidfile", pidFilename);
        (new File(pidFilename)).deleteOnExit();
    }

    public static class ParameterMissingException extends Exception {
        /**
         * Defaults to an empty module name, which is never registered, so it leads to global help.
         */
        private String module = "";

        public ParameterMissingException(String msg, String module) {
            super(msg);
            this.module = module;
        }

        public String getModule() {
            return module;
        }
    }
}
