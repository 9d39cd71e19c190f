/*
 * Builds an accordion with one issue panel per issue set and rebuilds it whenever the chipset
 * changes. Loading the layout runs initialize, which registers on the event bus and builds the
 * first set of panels; each non-null ChipsetChangedEvent clears and rebuilds them. Each panel is a
 * TitlePanelTree built from a path made of the issue-set name, the current Android version and the
 * current chipset, under either the external issues folder or the bundled /issues root.
 */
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

public class ExpandableMenuController {

    @FXML
    private Accordion expContent;

    public ExpandableMenuController() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/ExpandableMenuLayout.fxml"));
        fxmlLoader.setController(this);
        try {
            // The loaded root is not kept; the accordion is reached through the injected field.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @FXML
    private void initialize() {
        QcEventBus.register(this);
        buildIssuesSetTree();
    }

    @Subscribe
    public void onChipsetChangedEvent(ChipsetChangedEvent event) {
        if (event != null) {
            buildIssuesSetTree();
        }
    }

    public Accordion getLayout() {
        return expContent;
    }

    /**
     * Build menu tree with menu directory structure for the title menu
     */
    private void buildMenuFromDirectory(String title) {
        final TitlePanelTree issuesTree = new TitlePanelTree();
        final String androidVersion = SmartUtilityProperties.getProperty("current_android_version");
        final String fileName = SmartUtilityProperties.getProperty("current_chipset");
        String directory;
        if (FileUtils.isExternalDirectoriesEnabled()) {
            // The version and chipset are read from the properties at each build, so a rebuild
            // uses their current values; title A, version 11 and chipset C give the external
            // folder followed by A, 11 and C.
            directory = SmartUtilityProperties.EXTERNAL_ISSUES_FOLDER + File.separator + title + File.separator + androidVersion + File.separator + fileName;
        } else {
            directory = "/issues" + File.separator + title + File.separator + androidVersion + File.separator + fileName;
        }
        issuesTree.build(directory);
        expContent.getPanes().add(issuesTree);
    }

    private void buildIssuesSetTree() {
        // Clearing first keeps a rebuild from adding the panels a second time.
        expContent.getPanes().clear();
        List<String> directories;
        if (FileUtils.isExternalDirectoriesEnabled()) {
            directories = TriageJsonParser.getIssueSetListFromExternal(SmartUtilityProperties.EXTERNAL_ISSUES_FOLDER);
        } else {
            directories = TriageJsonParser.getIssueSetList("/issues");
        }
        // A null list leaves the accordion empty; otherwise panels appear in list order.
        if (directories != null) {
            directories.forEach(this::buildMenuFromDirectory);
        }
    }
}
