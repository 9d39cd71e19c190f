/*
 * Holds three user-facing message strings, read once from the resources/strings bundle when the
 * class is first initialized; a missing key makes that initialization fail.
 */
package com.qualcomm.suapp.system;

import java.util.ResourceBundle;

public class SmartUtilityMessages {

    public static final String OFFLINE_MODE_DEFAULT_MESSAGE = ResourceBundle.getBundle("resources/strings").getString("offlineMode");
    public static final String OFFLINE_MODE_LOG_MESSAGE = ResourceBundle.getBundle("resources/strings").getString("offlineModeLog");
    public static final String ERROR_ON_FILE_COPY = ResourceBundle.getBundle("resources/strings").getString("fileCopyError");

}
