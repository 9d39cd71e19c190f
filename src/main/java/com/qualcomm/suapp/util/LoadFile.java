/*
 * Shows JavaFX dialogs for picking a file to open, a file to save or a directory, through one
 * shared instance. Each file dialog gets its title, a start folder in the user's home directory
 * and its extension filters from one of the two configureDirectory overloads. If the user cancels,
 * getFileContent and getDirectory return null.
 */
package com.qualcomm.suapp.util;

import com.qualcomm.suapp.tracer.FileTracer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class LoadFile {

    private static LoadFile instance;
    /**
     * Supplies the localized dialog titles and filter labels.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");

    private LoadFile() {
        super();
    }

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static LoadFile getInstance() {
        if (instance == null) {
            instance = new LoadFile();
        }
        return instance;
    }

    /**
     * Offers text (*.txt) and log (*.log) filters, then returns the chosen file's content as read
     * by FileTracer in UTF-8.
     */
    public List<String> getFileContent(Window ownerWindow) {
        final FileChooser fileChooser = new FileChooser();

        List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
        filters.add(new FileChooser.ExtensionFilter(resourceBundle.getString("textFiles"), "*.txt"));
        filters.add(new FileChooser.ExtensionFilter(resourceBundle.getString("logFiles"), "*.log"));

        configureDirectory(fileChooser, resourceBundle.getString("importFileLog"), filters);

        final File file = fileChooser.showOpenDialog(ownerWindow);
        return file != null ? new FileTracer(file.getPath()).read("UTF-8") : null;
    }

    /**
     * Uses the same two filters and title as getFileContent, but returns the chosen File without
     * reading it.
     */
    public File getFilePath(Window ownerWindow) {
        final FileChooser fileChooser = new FileChooser();

        List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
        filters.add(new FileChooser.ExtensionFilter(resourceBundle.getString("textFiles"), "*.txt"));
        filters.add(new FileChooser.ExtensionFilter(resourceBundle.getString("logFiles"), "*.log"));

        configureDirectory(fileChooser, resourceBundle.getString("importFileLog"), filters);

        return fileChooser.showOpenDialog(ownerWindow);
    }

    public File getFile(Window ownerWindow, String title, List<FileChooser.ExtensionFilter> filters) {
        final FileChooser fileChooser = new FileChooser();
        // A null or empty filter list is replaced by a single all-files filter ("*"), so the
        // dialog always lists at least one filter.
        if (filters == null || filters.isEmpty()) {
            filters = new ArrayList<>();
            filters.add(new FileChooser.ExtensionFilter(resourceBundle.getString("allFiles"), "*"));
        }
        configureDirectory(fileChooser, title, filters);
        return fileChooser.showOpenDialog(ownerWindow);
    }

    public String getDirectory(Window ownerWindow) {
        final DirectoryChooser chooser = new DirectoryChooser();
        File selectedDirectory = chooser.showDialog(ownerWindow);

        if (selectedDirectory == null) {
            return null;
        }

        return selectedDirectory.getAbsolutePath();
    }

    public File save(Window ownerWindow, String title, FileChooser.ExtensionFilter filter) {
        final FileChooser chooser = new FileChooser();
        // With no filter given, the save dialog falls back to the all-files filter ("*").
        if (filter == null) {
            filter = new FileChooser.ExtensionFilter(resourceBundle.getString("allFiles"), "*");
        }
        configureDirectory(chooser, title, filter);
        return chooser.showSaveDialog(ownerWindow);
    }

    /**
     * Appends the filters to the chooser's own list; each open method builds a new chooser, so
     * filters never pile up across calls.
     */
    private void configureDirectory(FileChooser fileChooser, String title, List<FileChooser.ExtensionFilter> filters) {
        fileChooser.setTitle(title);
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(filters);
    }

    private void configureDirectory(FileChooser fileChooser, String title, FileChooser.ExtensionFilter filter) {
        fileChooser.setTitle(title);
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().add(filter);
    }
}
