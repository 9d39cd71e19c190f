/*
 * Reads and writes string settings in config.properties inside a .flowbuilderconfig folder under
 * the JVM's working directory. getProperty and setProperty each load the whole file again through
 * getProperties and load, and setProperty writes every entry back with save, so no state is kept
 * between calls. A file that cannot be opened or parsed posts an ErrorEvent and gives empty
 * properties, so lookups fall back to their default.
 */
package com.qualcomm.flowbuilder.system;

import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Custom read/write via properties file
 *
 */
public class FlowBuilderProperties {

    public static final String CHIPSET_TO_EDIT = "chipset_to_edit";

    /**
     * Read once when the class loads, so later changes to user.dir do not move the config folder.
     */
    private static final String APPLICATION_DIRECTORY = System.getProperty("user.dir");

    private static final String PROPERTIES_CONFIG_FOLDER = APPLICATION_DIRECTORY + File.separator
        + ".flowbuilderconfig" + File.separator;

    private static final String PROPERTIES = "config.properties";

    public static final String WORKSPACE_LAST_PATH_KEY = "workspace_last_path";

    private FlowBuilderProperties() {
    }

    private static Properties getProperties() {
        Properties result = null;
        try {
            result = load(PROPERTIES_CONFIG_FOLDER + PROPERTIES);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void save(Properties prop) {
        try {
            // The folder is not created here; if it is absent the stream cannot open, the
            // IOException is only printed and nothing is saved.
            FileOutputStream out = new FileOutputStream(PROPERTIES_CONFIG_FOLDER + PROPERTIES);
            prop.store(out, "---No Comment---");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Properties load(String path)
            throws IOException {
        Properties prop = null;
        InputStream inputStream = null;
        try {
            // Created before the file is opened, so the catch branch returns an empty Properties
            // rather than null when the file is missing or unreadable.
            prop = new Properties();
            inputStream = new FileInputStream(path);
            prop.load(inputStream);
        } catch (Exception e) {
            QcEventBus.post(new ErrorEvent(
                    ResourceBundle.getBundle("flowresources/strings").getString("configFileError")));
            return prop;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return prop;
    }

    /**
     * Example: with no config file, getProperty(WORKSPACE_LAST_PATH_KEY, "x") gets empty
     * properties and returns "x".
     */
    public static String getProperty(String key, String defaultValue) {
        Properties properties = getProperties();
        if (properties != null) {
            return properties.getProperty(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setProperty(String key, String value) {
        // The file is read again here, so the stored set is what is on disk now plus this one key.
        Properties properties = getProperties();
        properties.setProperty(key, value);
        save(properties);
    }
}
