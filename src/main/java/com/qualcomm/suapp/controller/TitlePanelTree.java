/*
 * Shows one menu of issues as a collapsible pane. build puts a name from the file path into the
 * title and asks CommandController to parse the file, passing this pane as the listener.
 * onIssueSetParsed then stores the set's generic log capture command in a static field and builds
 * a ListView of the issues. Clicking an issue posts its actions and may ask whether to debug on a
 * device. It then passes the issue and its options to ActionController.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.controller.dialog.YesNoDialogController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ActionsEvent;
import com.qualcomm.suapp.eventbus.events.DeviceEvent;
import com.qualcomm.suapp.eventbus.events.MessageEvent;
import com.qualcomm.suapp.system.SmartUtilityMessages;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.UserActionsLogger;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.IssueSet;
import com.qualcomm.triage.chipset.model.UIElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Title panel tree view describing tree list with issues
 */
public class TitlePanelTree extends TitledPane implements CommandController.CommandListener {

    /**
     * Used to size the pane: five issues give a preferred height of 5 × 32 = 160.
     */
    private static final int LIST_ITEM_HEIGHT = 32;

    /**
     * Created during field initialization with this pane as its CommandListener, so parse results
     * come back through onIssueSetParsed.
     */
    private CommandController commandController = new CommandController(this);
    private ListView<Issue> listView;
    private ResourceBundle resourceBundle;

    /**
     * Static, so every TitlePanelTree shares it: the most recently parsed set overwrites it,
     * including with null when that set has no generic command.
     */
    private static CommandModel baseLogCommand;

    /**
     * Construct new tree view
     */
    TitlePanelTree() {
        this.getStyleClass().add("qc-issues-tree");
    }

    /**
     * Build the tree view with received items from parsing file from path
     *
     * @param directory path of the file describing the issues
     */
    public void build(String directory) {

        // A null directory leaves both the title and the content unchanged.
        if (directory != null) {
            setText(getMenuName(directory));
        }

        if (directory != null) {
            // Backslashes are turned into forward slashes only for the parser; getMenuName above
            // still splits the raw path on File.separator.
            commandController.parseMenuFromPath(directory.replace("\\", "/"), FileUtils.isExternalDirectoriesEnabled());
        }
    }

    /**
     * Returns the name of the grandparent folder in upper case. Example with "/" as separator:
     * "/data/menus/wifi/config/issues.xml" → parent "/data/menus/wifi/config" → grandparent
     * "/data/menus/wifi" → "/wifi" → "WIFI". The path needs at least two separators; otherwise
     * lastIndexOf returns -1 and substring throws.
     */
    private String getMenuName(String fileName) {
        String parentPath = fileName.substring(0, fileName.lastIndexOf(File.separator));
        String grandparentPath = parentPath.substring(0, parentPath.lastIndexOf(File.separator));
        return grandparentPath.substring(grandparentPath.lastIndexOf(File.separator)).replace(File.separator, "").toUpperCase();
    }

    /**
     * Create list with given commands array
     *
     * @param issueSet issues received parsing file
     */
    private void prepareList(IssueSet issueSet) {
        if (issueSet == null) {
            return;
        }
        // The bundle is loaded here rather than in the constructor, so onDisplayItemClicked can
        // use it only after a list has been built, which is also when clicks first become
        // possible.
        resourceBundle = ResourceBundle.getBundle("resources/strings");
        // FXCollections.observableList wraps the issue set's own list instead of copying it.
        ObservableList<Issue> observableIssues = FXCollections.observableList(issueSet.getIssues());
        // Each call creates a new ListView, which replaces the pane's previous content through
        // setContent.
        listView = new ListView<>();
        listView.getStyleClass().add("qc-list-view");
        listView.getStyleClass().add("qc-list");
        listView.setItems(observableIssues);

        listView.setCellFactory(new Callback<ListView<Issue>, ListCell<Issue>>() {
            @Override
            public ListCell<Issue> call(ListView<Issue> param) {
                return new ListCell<Issue>() {
                    @Override
                    protected void updateItem(Issue item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused, so empty ones must clear their text or they would keep
                        // showing an earlier issue's name.
                        if (item != null) {
                            setText(item.getName());
                            getStyleClass().add("tool-list-multi-command");
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });

        listView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && listView.getSelectionModel().getSelectedItem() != null) {
                onDisplayItemClicked(listView.getSelectionModel().getSelectedItem());
            }
        });


        setContent(listView);
        // The preferred height is set from the item count rather than left to the ListView.
        setPrefHeight(LIST_ITEM_HEIGHT * listView.getItems().size());
    }

    /**
     * Returns base log command
     *
     * @return generic log capture command of the parsed issue set
     */
    static CommandModel getBaseLogCommand() {
        return baseLogCommand;
    }

    /**
     * A null set is ignored entirely, keeping the previous list and base command.
     */
    @Override
    public void onIssueSetParsed(IssueSet issueSet) {
        if (issueSet != null) {
            baseLogCommand = issueSet.getGenericLogCaptureCommand();
            prepareList(issueSet);
        }
    }

    /**
     * Publishes the actions of the selected item, asks whether to debug on a device when none is selected
     * and notifies the action controller about the selected item.
     *
     * @param issue is an {@link Issue} object which gets passed to action controller
     */
    private void onDisplayItemClicked(final Issue issue) {
        // Options are copied into a new list, which stays empty for a null issue or one without
        // options. Action items take priority over the description, but an ActionsEvent is posted
        // only when a description exists. The yes/no prompt appears unless a device is selected or
        // execution_mode is "offline" in any case; an unset property counts as not offline.
        // ActionController is notified whether or not the prompt was shown.
        List<UIElement> options = new ArrayList<>();
        if (issue != null) {
            UserActionsLogger.i("ISSUE " + issue.getName());
            if (issue.getOptions() != null) {
                options.addAll(issue.getOptions());
            }
            if (issue.getDescription() != null) {
                if (issue.getActionItems() != null && issue.getActionItems().size() != 0) {
                    QcEventBus.post(new ActionsEvent(issue.getActionItems()));
                } else {
                    QcEventBus.post(new ActionsEvent(issue.getDescription()));
                }
            }
        }

        String status = SmartUtilityProperties.getProperty("execution_mode");
        if (!DeviceChoiceController.get().isDeviceSelected() && !"offline".equalsIgnoreCase(status)) {
            YesNoDialogController controller = new YesNoDialogController(JavaFxUtil.getStage(this));
            controller.setTitle(resourceBundle.getString("debugIssue"));
            controller.setDescription(resourceBundle.getString("debugOnDevice"));
            // Set positive action
            controller.setPositiveOnMouseClicked(event -> {
                if (((MouseEvent) event).getButton().equals(MouseButton.PRIMARY)) {
                    positiveClick();
                    Stage stage = JavaFxUtil.getStage(event);
                    if (stage != null) {
                        stage.close();
                    }
                }
            });
            // Set negative action
            controller.setNegativeOnMouseClicked(event -> {
                if (((MouseEvent) event).getButton().equals(MouseButton.PRIMARY)) {
                    negativeClick();
                    Stage stage = JavaFxUtil.getStage(event);
                    if (stage != null) {
                        stage.close();
                    }
                }
            });
            controller.show();
        }
        ActionController.getInstance(null).notifyActionList(issue, options);
    }

    /**
     * Switches to online mode, reports a DISCONNECTED device while none is selected, and posts a
     * MessageEvent with empty texts and the yellow style class.
     */
    private void positiveClick() {
        // No device selected yet, report it as disconnected
        if (!DeviceChoiceController.get().isDeviceSelected()) {
            QcEventBus.post(new DeviceEvent(null, DeviceEvent.ConnectionStatus.DISCONNECTED));
        }
        SmartUtilityProperties.setProperty("execution_mode", "online");
        QcEventBus.post(new MessageEvent("", "", "qc-text-yellow"));
    }

    /**
     * Storing "offline" in execution_mode makes later issue clicks skip the debug prompt until
     * something sets the mode back.
     */
    private void negativeClick() {
        // Switch to offline debugging
        QcEventBus.post(new DeviceEvent(null, DeviceEvent.ConnectionStatus.OFFLINE));
        SmartUtilityProperties.setProperty("execution_mode", "offline");
        QcEventBus.post(new MessageEvent(SmartUtilityMessages.OFFLINE_MODE_DEFAULT_MESSAGE,
                SmartUtilityMessages.OFFLINE_MODE_LOG_MESSAGE,
                "qc-text-yellow"));
    }
}
