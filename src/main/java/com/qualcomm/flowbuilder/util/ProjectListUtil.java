package com.qualcomm.flowbuilder.util;

import java.io.File;
import java.util.Arrays;

import javafx.scene.control.TreeItem;

/**
 * Builds the tree items of the projects list.
 */
public class ProjectListUtil {

    /**
     * Creates the item of a file and, for a folder, the items of everything below it. Entries are
     * sorted by name.
     *
     * @param file the folder or file of the item
     * @return the tree item
     */
    public static TreeItem<File> createTreeItem(File file) {
        TreeItem<File> treeItem = new TreeItem<>(file);
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                treeItem.getChildren().add(createTreeItem(child));
            }
        }
        return treeItem;
    }
}
