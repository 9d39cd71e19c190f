package com.qualcomm.suapp.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.controller.dialog.ConfirmDialogController;
import com.qualcomm.suapp.controller.dialog.YesNoDialogController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.StopAllQuickLoggerCommandsEvent;
import com.qualcomm.suapp.eventbus.events.ActionsEvent;
import com.qualcomm.suapp.eventbus.events.AutoFocusEvent;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.eventbus.events.QuickCommandStopEvent;
import com.qualcomm.suapp.eventbus.events.SelectedQuickCommandsEvent;
import com.qualcomm.suapp.eventbus.events.TabMenuEvent;
import com.qualcomm.suapp.eventbus.events.TabMenuEvent.Option;
import com.qualcomm.suapp.eventbus.events.TopTabsEvent;
import com.qualcomm.suapp.model.QuickCommands;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.view.TopTabsConsole;

import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Controller for top Tabs menu
 *
 */
public class TopTabsController extends KeyEventHandler {

    /**
     * Upper bound on quick commands running at once. onTabCreatedEvent rejects a whole selection
     * that would push the running count past it.
     */
    private static final int MAX_QUICK_COMMANDS = 3;

    @FXML
    private Button consoleClear;
    @FXML
    private Button consoleStart;
    @FXML
    private Button consoleStop;
    @FXML
    private Button closeTabButton;

    @FXML
    private HBox menuOptional;

    @FXML
    private TabPane outputTabs;

    @FXML
    private ListView<String> actionsContent;
    @FXML
    private ListView<String> errorContent;
    @FXML
    private Tab actions;

    @FXML
    private Tab console;
    @FXML
    private Tab error;

    @FXML
    private ToggleButton autoFocusTab;

    private TopTabsConsole errorConsole;
    private TopTabsConsole actionsConsole;
    private ResourceBundle resourceBundle;

    /**
     * Index of the fixed tab last requested through a TopTabsEvent: 0 actions, 1 console, 2 error.
     * It is -1 until the first recognised id arrives.
     */
    private int tabIndex = -1;

    /**
     * Id of the selected tab. This assumes a tab is selected, since the selected item is
     * dereferenced directly.
     */
    private String getTabId() {
        return outputTabs.getSelectionModel().getSelectedItem().getId();
    }

    /**
     * Packs the option and the target tab id into a TabMenuEvent so subscribers can tell which tab
     * it is meant for.
     */
    private void postEvent(Option option, String id) {
        TabMenuEvent tabMenuEvent = new TabMenuEvent();
        tabMenuEvent.setOption(option);
        tabMenuEvent.setTarget(id);
        QcEventBus.post(tabMenuEvent);
    }

    /**
     * The start/stop/clear menu and the close button appear only for command tabs, meaning any id
     * other than the fixed actions, error and console tabs. The start and stop icons follow that
     * tab's QuickCommandsOutput, which is read from the tab content's user data.
     */
    private void changeContainer(String id) {
        if (!actions.getId().equals(id) && !error.getId().equals(id) && !console.getId().equals(id)) {
            menuOptional.setVisible(true);
            if (id != null) {
                // when a tab is created, we must use the actual values of each container instead ot the global values
                Tab tab = outputTabs.getTabs().stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null);
                if (tab != null) {
                    // The cast assumes every non-fixed tab carries a QuickCommandsOutput, or null,
                    // as content user data.
                    QuickCommandsOutput controller = (QuickCommandsOutput) tab.getContent().getUserData();
                    if (controller != null) {
                        changeButton(controller.isRunning());
                    }
                }
            }
            closeButtonUpdate(true);
        } else {
            menuOptional.setVisible(false);
            closeButtonUpdate(false);
        }
    }

    /**
     * Managed follows visibility so a hidden close button leaves no gap in the layout.
     */
    private void closeButtonUpdate(boolean isVisible) {
        closeTabButton.setVisible(isVisible);
        closeTabButton.setManaged(isVisible);
    }

    /**
     * Syncs the auto focus toggle with the console of the newly selected tab. The toggle is hidden
     * and unmanaged for every other tab.
     */
    private void setUpTabEvent(String id) {
        // Only Actions and Error tabs show the auto focus btn
        boolean enabled = false;

        if (actions.getId().equals(id)) {
            enabled = true;
            autoFocusTab.setSelected(actionsConsole.isAutoFocusEnabled());
            updateAutoFocusIcon(actionsConsole.isAutoFocusEnabled());
        } else if (error.getId().equals(id)) {
            enabled = true;
            autoFocusTab.setSelected(errorConsole.isAutoFocusEnabled());
            updateAutoFocusIcon(errorConsole.isAutoFocusEnabled());
        }

        if (autoFocusTab != null) {
            autoFocusTab.setVisible(enabled);
            autoFocusTab.setManaged(enabled);
        }
    }

    /**
     * Both classes are removed before one is added, so the toggle never carries both styles at
     * once.
     */
    private void updateAutoFocusIcon(boolean isAutoFocus) {
        autoFocusTab.getStyleClass().remove("autofocus-pressed-btn");
        autoFocusTab.getStyleClass().remove("autofocus-released-btn");
        autoFocusTab.getStyleClass().add(isAutoFocus ? "autofocus-pressed-btn" : "autofocus-released-btn");
    }

    /**
     * Clearing drops every style class on the buttons, so qc-icon-button is added back first. When
     * running, start gets the active class and stop the plain one; when stopped, it is the
     * reverse.
     */
    private void changeButton(boolean running) {
        consoleStop.getStyleClass().clear();
        consoleStart.getStyleClass().clear();

        consoleStop.getStyleClass().add("qc-icon-button");
        consoleStart.getStyleClass().add("qc-icon-button");

        consoleStop.getStyleClass().add(running ? "stop-btn-menu" : "stop-btn-menu-active");
        consoleStart.getStyleClass().add(running ? "start-btn-menu-active" : "start-btn-menu");
    }

    /**
     * This initialize class is called when the view is loaded and register the events
     */
    @FXML
    private void initialize() {
        // Bundle holding the dialog titles and texts looked up by key below.
        resourceBundle = ResourceBundle.getBundle("resources/strings");
        // Clears the actions and errors content
        consoleClear.setOnMouseClicked(event -> {
            // Only the primary button acts; other buttons are ignored, as in every click handler
            // here.
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                postEvent(Option.CLEAR, getTabId());
            }
        });
        // Enable or disable autofocus
        autoFocusTab.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                postEvent(Option.AUTO_FOCUS, getTabId());
            }
        });
        // Start the command, or ask for a device first
        consoleStart.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (DeviceChoiceController.get().isDeviceSelected()) {
                    // Post a start event to be able to catch it on appropriate listeners
                    postEvent(Option.START, getTabId());
                    // Refreshes the menu and start/stop icons from the tab's current running
                    // state.
                    changeContainer(getTabId());
                } else {
                    // Shows the device choice dialog only if there is no device selected
                    Stage stage = JavaFxUtil.getStage(event);
                    if (stage != null) {
                        DeviceChoiceController.get().show(stage);
                    }
                }
            }
        });
        // Post a stop event to be able to catch it on appropriate listeners
        consoleStop.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                postEvent(Option.STOP, getTabId());
                changeContainer(getTabId());
            }
        });

        // Ask for confirmation and close the selected tab
        closeTabButton.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                // The tab is captured now, so the dialog acts on this tab even if the selection
                // changes before the user answers.
                closeCurrentTab(event, outputTabs.getSelectionModel().getSelectedItem());
            }
        });

        // Listen to changes to the selected tab
        outputTabs.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldTab, newTab) -> {
                    // Recomputes the menu and auto focus toggle on every selection change,
                    // including selections made by code.
                    changeContainer(newTab.getId());
                    setUpTabEvent(newTab.getId());
                });
        // Setup listeners for key events on actions and error tabs
        setupListViewEvents(actionsContent, errorContent);

        // Register controller to handle top tabs events
        QcEventBus.register(this);

        // Controllers to handle error and actions tabs
        errorConsole = new TopTabsConsole(errorContent, error.getId());
        // Each console is registered on the bus itself and is keyed by its own tab id.
        QcEventBus.register(errorConsole);

        actionsConsole = new TopTabsConsole(actionsContent, actions.getId());
        QcEventBus.register(actionsConsole);
    }

    /*This method opens a dialog to present information
        about closing the current tab
    */
    private void closeCurrentTab(Event event, Tab selectedTab) {
        // Asks before closing. On yes, the tab's command is stopped before the tab is removed, so
        // closing never leaves its command running. With no selected tab, the dialog only closes.
        YesNoDialogController dialogController = new YesNoDialogController(JavaFxUtil.getStage(event));
        dialogController.setTitle(resourceBundle.getString("closeTabTitle"));
        dialogController.setDescription(resourceBundle.getString("closeTabDescription"));
        dialogController.setPositiveOnMouseClicked(mouseEvent -> {
            if (((MouseEvent) mouseEvent).getButton().equals(MouseButton.PRIMARY)) {
                // Stop the tab's command and remove the tab
                if(selectedTab != null) {
                    QuickCommandsOutput controller = (QuickCommandsOutput) selectedTab.getContent().getUserData();
                    if(controller != null) {
                        controller.stopCommand();
                    }
                    outputTabs.getTabs().remove(selectedTab);
                }
                Stage dialogStage = JavaFxUtil.getStage(mouseEvent);
                if (dialogStage != null) {
                    dialogStage.close();
                }
            }
        });

        dialogController.setNegativeOnMouseClicked(mouseEvent -> {
            if (((MouseEvent) mouseEvent).getButton().equals(MouseButton.PRIMARY)) {
                Stage dialogStage = JavaFxUtil.getStage(mouseEvent);
                if (dialogStage != null) {
                    dialogStage.close();
                }
            }
        });

        // Show the dialog
        dialogController.show();

    }

    /**
     * This method shows a warning dialog
     * @param titleKey the title used to get the string from resources
     * @param description the body of the dialog
     */
    private void showWarningDialog(String titleKey, String description) {
        // The dialog is owned by the window holding outputTabs. titleKey is a bundle key, while
        // description is already resolved text.
        ConfirmDialogController controller = new ConfirmDialogController(JavaFxUtil.getStage(outputTabs));
        controller.setTitle(resourceBundle.getString(titleKey));
        controller.setDescription(description);
        controller.setButtonText(resourceBundle.getString("ok"));
        controller.setOnMouseClicked(clickEvent -> {
            if (((MouseEvent) clickEvent).getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(clickEvent);
                if (stage != null) {
                    stage.close();
                }
            }
        });
        // Show the dialog
        controller.show();
    }

    /**
     * Handles bottom tab events, such as clicking in a tab in the tabs panel to make it show a different content.
     * @param event A TopTabsEvent event.
     */
    @Subscribe
    public void onBottomTabEvent(TopTabsEvent event) {
        // These indices assume the tab pane holds actions, console and error at positions 0, 1 and
        // 2.
        int ACTIONS_TAB = 0;
        int CONSOLE_TAB = 1;
        int ERROR_TAB = 2;
        if (event != null && event.getTabId() != null) {
            String tab = event.getTabId();
            if (tab.equals(actions.getId())) {
                tabIndex = ACTIONS_TAB;
            } else if (tab.equals(console.getId())) {
                tabIndex = CONSOLE_TAB;
            } else if (tab.equals(error.getId())) {
                tabIndex = ERROR_TAB;
            }
            // Selects the desired tab
            if (tabIndex != -1) {
                // runLater moves the selection onto the JavaFX application thread. The lambda
                // reads tabIndex when it runs, not when it is queued.
                Platform.runLater(() -> outputTabs.getSelectionModel().select(tabIndex));
            }
        }
    }

    /**
     * Handle the creation of a new Content Tab.
     * @param event A SelectedQuickCommandsEvent event.
     */
    @Subscribe
    public void onTabCreatedEvent(SelectedQuickCommandsEvent event) {
        if(event != null && event.getSelectedCommands() != null) {
            // Names are upper-cased because command tabs are titled with the upper-case command
            // name, and all matching below is by title text.
            List<String> selectedCommands = event.getSelectedCommands().stream().map(QuickCommands::getCommandName).collect(Collectors.toList());
            selectedCommands.replaceAll(String::toUpperCase);
            // Gets the running tabs from the tab list
            List<String> runningTabs = outputTabs.getTabs().stream()
                    .filter(t -> t.getContent().getUserData() instanceof QuickCommandsOutput)
                    .filter(t -> ((QuickCommandsOutput)t.getContent().getUserData()).isRunning() &&
                            selectedCommands.contains(t.getText()))
                    .map(Tab::getText).collect(Collectors.toList());
            // Gets the total running tabs on the tab list
            List<String> totalTabs = outputTabs.getTabs().stream()
                    .filter(t -> t.getContent().getUserData() instanceof QuickCommandsOutput)
                    .filter(t -> ((QuickCommandsOutput)t.getContent().getUserData()).isRunning())
                    .map(Tab::getText).collect(Collectors.toList());
            // Gets the selected commands that are not running
            List<String> newSelectedTabs = selectedCommands.stream()
                    .filter(f -> !totalTabs.contains(f))
                    .collect(Collectors.toList());
            // If the limit of running commands is exceeded
            if(runningTabs != null && totalTabs.size() + newSelectedTabs.size() > MAX_QUICK_COMMANDS) {
                ConfirmDialogController controller = new ConfirmDialogController(JavaFxUtil.getStage(outputTabs));
                controller.setTitle(resourceBundle.getString("emptyCommandsTitle"));
                controller.setDescription(resourceBundle.getString("limitCommandsDescription"));
                controller.setButtonText(resourceBundle.getString("ok"));
                controller.setOnMouseClicked(mouseEvent -> {
                    if (((MouseEvent) mouseEvent).getButton().equals(MouseButton.PRIMARY)) {
                        Stage dialogStage = JavaFxUtil.getStage(mouseEvent);
                        if (dialogStage != null) {
                            dialogStage.close();
                        }
                    }
                });
                // Show the dialog
                controller.show();
                // When the limit would be exceeded, no command in the selection starts.
                return;
            } else if(runningTabs != null && !runningTabs.isEmpty()) {
                // If we can run the selected commands and have running commands which are selected, we must alert the user
                showWarningDialog("warning", String.format(resourceBundle.getString("runningCommand"), runningTabs.toString()));
            }
            // Continue with the start of the commands
            event.getSelectedCommands().forEach(command -> {
                if(command != null) {
                    String tabName = command.getCommandName().toUpperCase();
                    List<String> tabNames = outputTabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList());
                    // A tab with the same title is reused rather than duplicated. It restarts only
                    // if stopped, taking the new running time and save-log flag. A running match
                    // is left as it is.
                    if(tabNames.contains(tabName)) {
                        // Resume the execution of a previous tab
                        Tab tab = outputTabs.getTabs().stream().filter(t -> t.getText().equals(tabName)).findFirst().orElse(null);
                        if(tab != null && tab.getContent().getUserData() instanceof QuickCommandsOutput){
                            QuickCommandsOutput controller = (QuickCommandsOutput) tab.getContent().getUserData();
                            if(!controller.isRunning()) {
                                controller.setRunningTime(event.getRunningTime());
                                controller.setSaveLog(event.isSaveLog());
                                controller.startCommand();
                                // Only the selected tab's buttons show its state.
                                if (tab == outputTabs.getSelectionModel().getSelectedItem()) {
                                    changeButton(true);
                                }
                            }
                        }
                    } else {

                        // create a new tab for each selected command
                        Tab tab = new Tab(tabName);
                        // The random UUID id keeps command tabs distinct from the fixed tabs that
                        // changeContainer compares against.
                        tab.setId(UUID.randomUUID().toString());
                        QuickCommandsOutput controller = new QuickCommandsOutput(command, event.isSaveLog(),
                                tab.getId(), event.getRunningTime());
                        tab.setContent(controller.getLayout());
                        // Add and select the new tab on the tabs list
                        outputTabs.getTabs().add(tab);
                        // Selecting the new tab fires the selection listener, which shows the
                        // command menu for it.
                        outputTabs.getSelectionModel().select(tab);
                    }
                }
            });
        }

    }

    /**
     * Handle the stop of a running command
     * @param event A QuickCommandStopEvent event.
     */
    @Subscribe
    public void onQuickCommandStopEvent(QuickCommandStopEvent event) {
        if(event != null) {
            // Verifies if the stopped command was the one that is selected
            Tab tab = outputTabs.getSelectionModel().getSelectedItem();
            // Only the selected tab's buttons are reset. A stop in a background tab changes
            // nothing visible.
            if(tab != null && tab.getId().equals(event.getTabId())) {
                changeButton(false);
            }
        }
    }

    /**
     * Handles the stop of all running commands
     * @param event A StopAllQuickLoggerCommandsEvent event.
     */
    @Subscribe
    public void onStopAllQuickLoggerCommandsEvent(StopAllQuickLoggerCommandsEvent event) {
        if(event != null) {
            // Only tabs whose controller is running are gathered before anything is stopped.
            List<Tab> tabList = outputTabs.getTabs().stream()
                    .filter(t -> t.getContent().getUserData() instanceof QuickCommandsOutput &&
                            ((QuickCommandsOutput) t.getContent().getUserData()).isRunning()).collect(Collectors.toList());
            if(tabList.isEmpty()) {
                // The "no commands running" warning is skipped when the stop comes from
                // application exit.
                if(!event.isApplicationExit()) {
                    showWarningDialog("emptyCommandsTitle", resourceBundle.getString("noCommandsRunning"));
                }
            } else {
                tabList.forEach(t -> {
                    if(t != null && t.getContent() != null && t.getContent().getUserData() instanceof QuickCommandsOutput) {
                        QuickCommandsOutput controller = (QuickCommandsOutput) t.getContent().getUserData();
                        if(controller.isRunning()) {
                            controller.stopCommand();
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles Actions tab content
     * @param event Event containing the message(s) to present
     */
    @Subscribe
    public void onHandleActionsEvent(ActionsEvent event) {
        if (event != null) {
            // The logic behind the autofocus click
            if (actionsConsole.isAutoFocusEnabled()) {
                QcEventBus.post(new TopTabsEvent(actions.getId()));
            }
            // A non-null single message replaces the list, and an empty one just clears it. Only a
            // null single message falls through to the message list.
            if (event.getMessage() != null) {
                actionsContent.getItems().clear();
                if (!Strings.isNullOrEmpty(event.getMessage())) {
                    actionsContent.getItems().add(event.getMessage());
                }
            } else if (event.getMessages() !=  null && !event.getMessages().isEmpty()) {
                // The list is cleared now, but each message is added later on the JavaFX thread,
                // skipping null or empty entries. A null or empty message list leaves the content
                // unchanged.
                actionsContent.getItems().clear();
                event.getMessages().forEach(message -> Platform.runLater(() -> {
                    if (!Strings.isNullOrEmpty(message)) {
                        actionsContent.getItems().add(message);
                    }
                }));
            }
        }
    }

    /**
     * Handles Error tab content
     * @param event Event containing the message to present
     */
    @Subscribe
    public void onHandleErrorEvent(ErrorEvent event) {
        if (event != null) {
            // The logic behind the autofocus click
            if (errorConsole.isAutoFocusEnabled()) {
                QcEventBus.post(new TopTabsEvent(error.getId()));
            }
            // Clear and add both run later on the JavaFX thread, so the error list holds only the
            // newest non-empty message. An empty message just clears it.
            if (event.getMessage() !=  null) {
                Platform.runLater(() -> {
                    if (errorContent.getItems() != null && !errorContent.getItems().isEmpty()) {
                        errorContent.getItems().clear();
                    }
                    if (!Strings.isNullOrEmpty(event.getMessage())) {
                        errorContent.getItems().add(event.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Handles the bottom tab focus event
     * @param event the event to be handled
     */
    @Subscribe
    public void onAutoFocusEvent(AutoFocusEvent event) {
        // Only the toggle icon is refreshed here; the auto focus state itself is kept by the
        // consoles.
        if (event != null && event.getTarget() != null) {
            Option option = event.getOption();
            if (Option.AUTO_FOCUS.equals(option)) {
                if (actions.getId().equals(event.getTarget())) {
                    updateAutoFocusIcon(actionsConsole.isAutoFocusEnabled());
                } else if (error.getId().equals(event.getTarget())) {
                    updateAutoFocusIcon(errorConsole.isAutoFocusEnabled());
                }
            }
        }
    }
}
