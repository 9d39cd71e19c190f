package com.qualcomm.suapp.util;

import com.qualcomm.suapp.MainApp;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.tracer.FileTracer;
import com.qualcomm.triage.chipset.TriageJsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Static helpers for the working directory, its log and backup folders, log zipping and the
 * chipset file lookup. Every path here is derived from getWorkingDir().
 */
public class FileUtils {

    /** The Constant LOGCAT_LOG_FILE_NAME. */
    public static final String LOGCAT_LOG_FILE_NAME = "logcat_log.txt";

    /** The Constant KERNEL_LOG_FILE_NAME. */
    public static final String KERNEL_LOG_FILE_NAME = "kernel_log.txt";

    /** The Constant USER_ACTIONS_FILE_NAME. */
    public static final String USER_ACTIONS_FILE_NAME = "user_actions.log";

    /** The Constant LOG_FILE_NAME. */
    public static final String LOG_FILE_NAME = "su_log.txt";

    /** The Constant ZIP_FILE_NAME. */
    public static final String ZIP_FILE_NAME = "backup_logs.zip";

    /** The Constant FILE_NAME_BACKUP. */
    public static final String FILE_NAME_BACKUP = "su_log_backup.txt";

    /** The Constant BACKUP_FOLDER_NAME. */
    public static final String BACKUP_FOLDER_NAME = "backup";

    /** The Constant LOG_FOLDER_NAME. */
    public static final String LOG_FOLDER_NAME = "log";

    /**
     * Checks if is external directories enabled.
     *
     * @return true, if is external directories enabled
     */
    public static boolean isExternalDirectoriesEnabled() {
        // True only when the folder exists and has at least one entry. listFiles() returns null
        // when the path is not a directory or cannot be read, so that check must come before the
        // length.
        File externalChipsetFolder = new File(SmartUtilityProperties.EXTERNAL_CHIPSET_FOLDER);
        return externalChipsetFolder.exists() && externalChipsetFolder.listFiles() != null
                && externalChipsetFolder.listFiles().length > 0;
    }

    /**
     * Gets the files from directory.
     *
     * @param dir
     *            the dir
     * @return the files from directory
     */
    public static List<Path> getFilesFromDirectory(String dir) {
        // Never throws. On an IOException it prints the stack trace and returns whatever entries
        // were collected, possibly none.
        List<Path> result = new ArrayList<>();
        Path directory = Paths.get(dir);
        try {
            DirectoryStream<Path> stream = Files.newDirectoryStream(directory);
            stream.forEach(result::add);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Verify if chipset exists.
     *
     * @return true, if successful
     */
    public static boolean verifyIfChipsetExists() {
        // True when the current_chipset value appears as a file name in any folder set from
        // getChipsetSet(). A missing property gives false, because equals(null) never matches.
        boolean result = false;
        String chipset = SmartUtilityProperties.getProperty("current_chipset");
        Map<String, Set<String>> chipsetMap = FileUtils.getChipsetSet();

        for (Map.Entry<String, Set<String>> entry : chipsetMap.entrySet()) {
            if (entry.getValue().stream().anyMatch(f -> f.equals(chipset))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Gets the chipset set.
     *
     * @return the chipset set
     */
    public static Map<String, Set<String>> getChipsetSet() {
        // Keys are the names of the folders holding files, and values are the file names. Folders
        // with the same name under different roots share one set.
        Map<String, Set<String>> resultMap = new HashMap<>();
        Map<Integer, List<String>> directoriesMap = new HashMap<>();
        FileSystem fileSystem = null; // will only be instantiated if we are in jar mode
        // Key 0 selects the issues root and key 1 the utilities root. The loop below relies on
        // this numbering to rebuild each path.
        directoriesMap.put(0, isExternalDirectoriesEnabled()
                ? TriageJsonParser.getIssueSetListFromExternal(SmartUtilityProperties.EXTERNAL_ISSUES_FOLDER)
                : TriageJsonParser.getIssueSetList("/issues"));
        directoriesMap.put(1, isExternalDirectoriesEnabled()
                ? TriageJsonParser.getIssueSetListFromExternal(SmartUtilityProperties.EXTERNAL_UTILITIES_FOLDER)
                : TriageJsonParser.getIssueSetList("/utilities"));

        for (Map.Entry<Integer, List<String>> entry : directoriesMap.entrySet()) {
            for (String dir : entry.getValue()) {
                try {
                    Path dirPath;
                    if (!isExternalDirectoriesEnabled()) {
                        URI uri = MainApp.class.getResource((entry.getKey() == 0 ? "/issues" : "/utilities") + "/" + dir).toURI();

                        // Resources packed in a jar can only be walked through a zip FileSystem.
                        // An already open one is reused, otherwise a new one is opened.
                        if (uri.getScheme().equals("jar")) {
                            try {
                                fileSystem = FileSystems.getFileSystem(uri);
                            } catch (FileSystemNotFoundException e) {
                                fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
                            }
                            dirPath = fileSystem.getPath((entry.getKey() == 0 ? "/issues" : "/utilities") + "/" + dir);
                        } else {
                            dirPath = Paths.get(uri);
                        }
                    } else {
                        dirPath = Paths.get((entry.getKey() == 0 ? SmartUtilityProperties.EXTERNAL_ISSUES_FOLDER
                                : SmartUtilityProperties.EXTERNAL_UTILITIES_FOLDER) + "/" + dir);
                    }

                    // Depth 2 covers the folder itself, its children and their children. A file
                    // "<dir>/f" is filed under "<dir>", and "<dir>/sub/f" under "sub".
                    Stream<Path> walk = Files.walk(dirPath, 2);
                    for (Iterator<Path> it = walk.iterator(); it.hasNext();) {
                        Path current = it.next();
                        if (!Files.isDirectory(current)) {
                            Set<String> resultSet = resultMap.get(current.getParent().getFileName().toString());
                            if (resultSet == null)
                                resultSet = new HashSet<>();

                            resultSet.add(current.getFileName().toString());
                            resultMap.put(current.getParent().getFileName().toString(), resultSet);
                        }
                    }
                    walk.close();

                    // The jar FileSystem is closed after each folder, so the next jar lookup hits
                    // FileSystemNotFoundException and opens a fresh one.
                    if (fileSystem != null) {
                        fileSystem.close();
                    }
                } catch (URISyntaxException | IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultMap;
    }

    /**
     * Zip log file.
     *
     * @return true, if successful
     */
    public static boolean zipLogFile() {
        // The backup and log folders must exist before the logs are copied and zipped. The four
        // logs are copied into the log folder first, so the zip holds their current contents.
        checkBackupFolder();
        checkLogFolder();
        backupFile(LOG_FILE_NAME);
        backupFile(USER_ACTIONS_FILE_NAME);
        backupFile(LOGCAT_LOG_FILE_NAME);
        backupFile(KERNEL_LOG_FILE_NAME);

        boolean isComplete = false;
        final String logFolder = getLogWorkingDir();
        final String destZipFile = getZipBackupPath();

        ZipUtil zipUtil = new ZipUtil();

        // The result stays false without zipping when isLogFolderEmpty reports true.
        if (!isLogFolderEmpty(logFolder)) {
            isComplete = zipUtil.zipFiles(logFolder, destZipFile);
        }
        return isComplete;
    }

    /**
     * Copy file to external.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws URISyntaxException
     *             the URI syntax exception
     */
    public static void copyFileToExternal() throws IOException, URISyntaxException {
        // The jar contents are copied only when the external chipset folder does not exist yet. An
        // existing folder is never refreshed here.
        List<String> directories;
        directories = TriageJsonParser.getIssueSetList("/issues");
        if (directories != null) {
            File chipsetDirectory = new File(SmartUtilityProperties.EXTERNAL_CHIPSET_FOLDER);
            // mkdir creates only the last path segment, so its parent must already exist.
            if (!chipsetDirectory.exists()) {
                chipsetDirectory.mkdir();
                ExportFiles.copyFromJar("/issues", Paths.get(SmartUtilityProperties.EXTERNAL_ISSUES_FOLDER));
                ExportFiles.copyFromJar("/utilities", Paths.get(SmartUtilityProperties.EXTERNAL_UTILITIES_FOLDER));
            }
        }
    }

    /**
     * Copy file.
     *
     * @param filePath
     *            the file path
     * @return true, if successful
     */
    public static boolean copyFile(String filePath) {
        try {
            // The imported file overwrites su_log.txt in the working directory. On failure an
            // error event is posted and false is returned.
            Files.copy(Paths.get(filePath), Paths.get(getSuLogPath()), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            QcEventBus.post(new ErrorEvent(ResourceBundle.getBundle("resources/strings").getString("copyImportedFileError")));
        }

        return false;
    }

    /**
     * Backup file.
     *
     * @param fileName
     *            the file name
     */
    private static void backupFile(String fileName) {
        // A missing source file posts an error event, but zipLogFile still goes on with the
        // remaining files.
        final String originPath = getWorkingDir() + File.separator + fileName;
        // No separator is added here because getLogWorkingDir() always ends with one.
        final String logPath = getLogWorkingDir() + fileName;
        try {
            Files.copy(Paths.get(originPath), Paths.get(logPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            QcEventBus.post(new ErrorEvent(ResourceBundle.getBundle("resources/strings").getString("copyFileError")));
        }
    }

    /**
     * Check backup folder.
     */
    private static void checkBackupFolder() {
        // mkdir needs the working directory to exist already. A plain file with this name is not
        // removed, so mkdir then fails.
        File folder = new File(getBackupDir());
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdir();
        }
    }

    /**
     * Check log folder.
     */
    public static void checkLogFolder() {
        File folder = new File(FileUtils.getLogWorkingDir());
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdir();
        }
    }

    /**
     * Gets the file tracer.
     *
     * @param fileName
     *            the file name
     * @return the file tracer
     */
    public static FileTracer getFileTracer(String fileName) {
        final String fileTracerPath = getWorkingDir() + File.separator + fileName;
        return new FileTracer(fileTracerPath);
    }

    /**
     * Checks if is log folder empty.
     *
     * @param logFolder
     *            the log folder
     * @return true, if is log folder empty
     */
    private static boolean isLogFolderEmpty(String logFolder) {
        // A null folder is treated as empty, so no zip is attempted.
        if (logFolder == null) {
            return true;
        }
        final File file = new File(logFolder);
        return !(file.exists() && file.isDirectory() && file.list().length > 0);
    }

    /**
     * Gets the working dir.
     *
     * @return the working dir
     */
    public static String getWorkingDir() {
        // Falls back to the process start directory until a workspace path has been stored.
        final String home = System.getProperty("user.dir");
        return SmartUtilityProperties.getProperty("workspace_last_path", home);
    }

    /**
     * Sets the working dir.
     *
     * @param workingDirPath
     *            the new working dir
     */
    public static void setWorkingDir(String workingDirPath) {
        // Stored under the key that getWorkingDir() reads, so every derived path follows the
        // change.
        SmartUtilityProperties.setProperty("workspace_last_path", workingDirPath);
    }

    /**
     * Gets the log working dir.
     *
     * @return the log working dir
     */
    public static String getLogWorkingDir() {
        // "/ws" and "/ws/" both give "/ws/log/", and the result always ends with a separator.
        String workingDir = getWorkingDir();
        if (!workingDir.endsWith(File.separator)) {
            workingDir = workingDir + File.separator;
        }
        return workingDir + LOG_FOLDER_NAME + File.separator;
    }

    /**
     * Gets the backup dir.
     *
     * @return the backup dir
     */
    private static String getBackupDir() {
        // "/ws" gives "/ws/backup", without a trailing separator.
        String workingDir = getWorkingDir();
        if (!workingDir.endsWith(File.separator)) {
            workingDir = workingDir + File.separator;
        }
        return workingDir + BACKUP_FOLDER_NAME;
    }

    /**
     * Gets the zip backup path.
     *
     * @return the zip backup path
     */
    private static String getZipBackupPath() {
        // "/ws" gives "/ws/backup/backup_logs.zip".
        String backupDir = getBackupDir();
        if (!backupDir.endsWith(File.separator)) {
            backupDir = backupDir + File.separator;
        }
        return backupDir + ZIP_FILE_NAME;
    }

    /**
     * Gets the su log path.
     *
     * @return the su log path
     */
    public static String getSuLogPath() {
        // "/ws" gives "/ws/su_log.txt".
        String workingDir = getWorkingDir();
        if (!workingDir.endsWith(File.separator)) {
            workingDir = workingDir + File.separator;
        }
        return workingDir + LOG_FILE_NAME;
    }
}
