package com.qualcomm.suapp.controller;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ChipsetChangedEvent;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.triage.chipset.TriageJsonParser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Accordion;

/**
 * Controller for greater menu
 *
 */
public class UtilityMenuController {
    @FXML
    private Accordion expContent;

    /**
     * Constructor That loads the fxml file
     */
    public UtilityMenuController() {
        // Loads the layout with this instance as controller, so initialize runs during
        // construction. A load failure is rethrown unchecked.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/ExpandableMenuLayout.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * This initialize class is called when the View is loaded and register the events
     */
    @FXML
    private void initialize() {
        QcEventBus.register(this);
        buildMenuTree();
    }

    @Subscribe
    public void onChipsetChangedEvent(ChipsetChangedEvent event) {
        // Verifies if it is not null, if not, it rebuilds the menu tree
        if (event != null) {
            buildMenuTree();
        }
    }

    /**
     * This method will be used to show the layout on the main screen
     * @return A reference to the Accordion root layout
     */
    public Accordion getLayout() {
        return expContent;
    }

    /* According to the specified path parameter, it builds the folder and subfolder structures
    Also, when external directories are disabled, we base the building on
    the internal utilities folder
     */
    private void buildMenuFromDirectory(String path) {
        // The directory is root/path/androidVersion/chipset. Example: path "net", version "13" and
        // chipset "abc" give "/utilities/net/13/abc" where the separator is "/".
        TitlePanelTree menuTree = new TitlePanelTree();
        String androidVersion = SmartUtilityProperties.getProperty("current_android_version");
        String fileName = SmartUtilityProperties.getProperty("current_chipset");

        String directory;
        if (FileUtils.isExternalDirectoriesEnabled()) {
            directory = SmartUtilityProperties.EXTERNAL_UTILITIES_FOLDER + File.separator + path + File.separator + androidVersion + File.separator + fileName;
        } else {
            directory = "/utilities" + File.separator + path + File.separator + androidVersion + File.separator + fileName;
        }

        menuTree.build(directory);
        // One pane is added per issue-set directory, in list order.
        expContent.getPanes().add(menuTree);
    }

    // Build the menu tree based on the internal utilities or the external directory
    // according to whether external directories are enabled
    private void buildMenuTree() {
        List<String> directories;
        // Panes are cleared first so that a chipset change replaces the menu instead of appending
        // to it.
        expContent.getPanes().clear();
        if (FileUtils.isExternalDirectoriesEnabled()) {
            directories = TriageJsonParser.getIssueSetListFromExternal(SmartUtilityProperties.EXTERNAL_UTILITIES_FOLDER);
        } else {
            directories = TriageJsonParser.getIssueSetList("/utilities");
        }
        // A null directory list leaves the menu empty.
        if (directories != null) {
            directories.forEach(this::buildMenuFromDirectory);
        }
    }
}
