/*
 * Reads and writes application settings kept as key/value text in .config/config.properties under
 * the working directory, with read-only access to utility.properties beside it. Every lookup
 * reloads the file through load, and every write reloads it, changes one key and rewrites the
 * whole file through save. Lists are stored as JSON text in a single value. The class also defines
 * the folder paths, setting keys and defaults that callers pass to these lookups.
 */
package com.qualcomm.suapp.system;

import com.google.gson.Gson;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class is used for reading/writing configuration parameters , it uses config.properties file as DB
 */
public class SmartUtilityProperties {

    /**
     * user.dir is the directory the JVM was started from, so for /opt/su the settings file is
     * /opt/su/.config/config.properties.
     */
    private static final String APPLICATION_DIRECTORY = System.getProperty("user.dir");
    private static final String PROPERTIES_CONFIG_FOLDER = APPLICATION_DIRECTORY + File.separator + ".config" + File.separator;
    public static final String EXTERNAL_CHIPSET_FOLDER = APPLICATION_DIRECTORY + File.separator + "chipsets" + File.separator;
    /**
     * Unlike EXTERNAL_CHIPSET_FOLDER, these two paths have no trailing separator.
     */
    public static final String EXTERNAL_ISSUES_FOLDER = EXTERNAL_CHIPSET_FOLDER + "issues";
    public static final String EXTERNAL_UTILITIES_FOLDER = EXTERNAL_CHIPSET_FOLDER + "utilities";

    public static final String ISSUES_JSON_DIRECTORY = "/issues";
    public static final String UTILITIES_JSON_DIRECTORY = "/utilities";

    private static final String PROPERTIES = "config.properties";
    private static final String UTILITY_PROPERTIES = "utility.properties";

    public static final String CURRENT_ANDROID_VERSION_KEY = "current_android_version";
    public static final String CURRENT_CHIPSET_KEY = "current_chipset";
    public static final String WORKSPACE_BUFFER_SIZE = "workspace_buffer_size";
    public static final String TERMINAL_BUFFER_SIZE = "console_buffer_size";
    public static final String QUICK_COMMANDS_BUFFER_SIZE = "quick_commands_buffer_size";
    public static final String SYSTRACE_PREFS_PREFIX_KEY = "systrace_";

    public static final String SYSTRACE_PATH = "systrace_path";
    public static final String SYSTRACE_OUTPUT_PATH = "systrace_output_path";
    public static final String SYSTRACE_DURATION = "systrace_duration";
    public static final String SYSTRACE_BUFFER = "systrace_buffer";
    public static final String SYSTRACE_PATH_LIST_KEY = "systrace_path_list";

    public static final String WORKSPACE_LAST_PATH_KEY = "workspace_last_path";

    public static final String EXECUTION_MODE_STATUS_KEY = "execution_mode";
    public static final String EXECUTION_MODE_OFFLINE = "offline";
    public static final String EXECUTION_MODE_ONLINE = "online";

    private static final String TERMINAL_PREFS_PREFIX_KEY = "terminal_";
    public static final String TERMINAL_HISTORY_KEY = "terminal_history_list";

    /**
     * Resolves to "terminal_history_size"; TERMINAL_HISTORY_KEY is a separate literal and is not
     * built from the prefix.
     */
    public static final String TERMINAL_HISTORY_SIZE = TERMINAL_PREFS_PREFIX_KEY + "history_size";
    public static final String WORKSPACE_SCREENCAP_PATH = "workspace_screencap";
    public static final String WORKSPACE_SCREENCAP_SELECT_PATH = "workspace_screencap_select_path";
    public static final String QUICK_LOG_BOX_OUTPUT_FILE = "quick_log_output_file";

    /**
     * Fallback values callers pass as defaultValue; the screencap path ends with a separator, and
     * HELP_DIRECTORY names the index.html file inside .help.
     */
    public static final class Constants {

        public static final int DEFAULT_WORKSPACE_BUFFER_SIZE = 100;
        public static final int DEFAULT_TERMINAL_BUFFER_SIZE = 100;
        public static final int DEFAULT_QUICK_COMMAND_BUFFER_SIZE = 100;
        public static final int DEFAULT_TERMINAL_HISTORY_SIZE = 200;
        public static final String DEFAULT_WORKSPACE_SCREENCAP_PATH = APPLICATION_DIRECTORY + File.separator;
        public static final boolean DEFAULT_WORKSPACE_SCREENCAP_SELECT_PATH = true;
        public static final String HELP_DIRECTORY = APPLICATION_DIRECTORY + File.separatorChar + ".help" + File.separatorChar + "index.html";
    }

    private SmartUtilityProperties() {
    }

    /**
     * config.properties is read again on every get and set; nothing is cached. The result is null
     * only when closing the file fails. Reads and read-change-save cycles hold the class lock, since
     * device polling and command threads write the file too: no thread reads it half written.
     */
    private static synchronized Properties getProperties() {
    	Properties result = null;
        try {
            result = load(PROPERTIES_CONFIG_FOLDER + PROPERTIES);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Not synchronized, unlike getProperties; this class only ever reads utility.properties and
     * never writes it.
     */
    public static Properties getUtilityProperties() {
        Properties result = null;
        try {
            result = load(PROPERTIES_CONFIG_FOLDER + UTILITY_PROPERTIES);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void save(Properties prop) {
        // Opening the stream truncates the file, so the stored set replaces everything on disk;
        // write errors are only printed.
        try (FileOutputStream out = new FileOutputStream(PROPERTIES_CONFIG_FOLDER + PROPERTIES)) {
            prop.store(out, "---No Comment---");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure opening or parsing posts an ErrorEvent and still returns the Properties object,
     * empty or partly filled, so a missing file reads as no keys set. Only an IOException thrown
     * by close in the finally block reaches the caller.
     */
    private static Properties load(String path) throws IOException {
        Properties prop = null;
        InputStream inputStream = null;
        try {
            prop = new Properties();
            inputStream = new FileInputStream(path);
            prop.load(inputStream);
        } catch (Exception e) {
            QcEventBus.post(new ErrorEvent(ResourceBundle.getBundle("resources/strings").getString("configFileError")));
            return prop;
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
        return prop;
    }

    /**
     * Retrieves the value for given property key
     *
     */
    public static String getProperty(String key) {
    	Properties properties = getProperties();
        if(properties != null) {
            return properties.getProperty(key, null);
        }
    	return null;
    }

    /**
     * Retrieves the value for given property name and default value.
     *
     * @param key          property key
     * @param defaultValue defaultValue to be set if no match found in DB
     */
    public static String getProperty(String key, String defaultValue) {
    	Properties properties = getProperties();
        if(properties != null) {
            return properties.getProperty(key, defaultValue);
        }
    	return defaultValue;
    }

    /**
     * A stored "250" gives 250; a non-numeric value such as "abc" makes Integer.valueOf throw
     * NumberFormatException instead of returning the default.
     */
    public static int getProperty(String key, int defaultValue) {
    	Properties properties = getProperties();
    	String value = null;
        if(properties != null) {
            value = properties.getProperty(key);
        }
        return value != null ? Integer.valueOf(value) : defaultValue;
    }

    public static List<String> getList(String key) {
        Gson gson = new Gson();
        String json = getProperty(key);
        if(json != null) {
            // Gson fills the raw List with its default types: JSON strings become String and JSON
            // numbers become Double, so elements are Strings only when saved as strings, as
            // saveList does.
            return gson.fromJson(json, List.class);
        }
        return null;
    }

    /**
     * Saves the given list as JSON in DB
     *
     * @param pathList property value
     * @param key      property key
     */
    public static synchronized void saveList(List<String> pathList, String key) {
        // getProperties locks the same class monitor, and the lock is reentrant, so reload, change
        // and save run as one step against other synchronized callers.
        Properties prop = getProperties();
        Gson gson = new Gson();
        String json = gson.toJson(pathList);
        prop.setProperty(key, json);
        save(prop);
    }

    /**
     * Writes the given property name and corresponding value in DB
     *
     */
    public static synchronized void setProperty(String key, String value) {
    	Properties properties = getProperties();
    	// Properties rejects a null value with NullPointerException, so callers must pass a
    	// string.
    	properties.setProperty(key, value);
    	save(properties);
    }
}
