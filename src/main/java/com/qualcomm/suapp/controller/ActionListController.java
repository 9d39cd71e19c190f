/*
 * Drives the panel that lists the current issue's options and commands, and turns list clicks,
 * button clicks and event-bus events into command runs. Clicking an option shows its child
 * elements, or follows a link to an anchored option. A double-clicked command either goes straight
 * to delegateCommand or, when it has certain attributes, waits for the parameter dialog, the
 * confirmation dialog or the execute button, which all end in delegateCommand. delegateCommand
 * prints the commands to the workspace in offline mode; otherwise it starts a worker thread
 * through the workspace controller, and that thread reports back through onFinish. Running state
 * is shared through currentCommand, currentQcThread and the command's running flag. The static
 * issue fields decide when the workspace is cleaned, and every instance shares them.
 */
package com.qualcomm.suapp.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.controller.dialog.ConfirmDialogController;
import com.qualcomm.suapp.controller.dialog.MultipleInputDialogController;
import com.qualcomm.suapp.controller.dialog.YesNoDialogController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ActionsEvent;
import com.qualcomm.suapp.eventbus.events.ChipsetChangedEvent;
import com.qualcomm.suapp.eventbus.events.CleanWorkspaceEvent;
import com.qualcomm.suapp.eventbus.events.CommandExecutionEvent;
import com.qualcomm.suapp.eventbus.events.ConfirmationCommandEvent;
import com.qualcomm.suapp.eventbus.events.DeviceEvent;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.eventbus.events.MessageEvent;
import com.qualcomm.suapp.eventbus.events.ParamCommandEvent;
import com.qualcomm.suapp.eventbus.events.SystraceCancelEvent;
import com.qualcomm.suapp.eventbus.events.SystraceDeviceDisconnectedEvent;
import com.qualcomm.suapp.eventbus.events.SystraceDialogEvent;
import com.qualcomm.suapp.eventbus.events.WorkspaceEvent;
import com.qualcomm.suapp.parsers.ParserProxy;
import com.qualcomm.suapp.system.QcThread;
import com.qualcomm.suapp.system.QcThreadStateListener;
import com.qualcomm.suapp.system.SmartUtilityMessages;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.task.CommandTimerTask;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.NumberTextFieldFilter;
import com.qualcomm.suapp.util.UserActionsLogger;
import com.qualcomm.triage.chipset.TriageJsonParser;
import com.qualcomm.triage.chipset.model.Attributes;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.IssueSet;
import com.qualcomm.triage.chipset.model.Option;
import com.qualcomm.triage.chipset.model.ParamType;
import com.qualcomm.triage.chipset.model.UIElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ActionListController
        implements ActionController.CommandClickListener, QcThreadStateListener, CommandController.CommandListener,
        OptionsController.OptionsControllerListener, CommandController.SelectedCommandListener,
        CommandController.DumpCommandListener, CommandController.SelectedMergedCommandListener {

    /**
     * Root node loaded from the FXML view. It stays null if loading fails, which is why
     * fitToHeight checks for null.
     */
    private ScrollPane layout;

    /**
     * The command most recently started by executeCommand. onFinish uses its parser, and the stop
     * and event handlers clear its running flag.
     */
    private CommandModel currentCommand;

    /**
     * Worker thread returned by the workspace controller for currentCommand. onFinish only parses
     * results while this is non-null.
     */
    private QcThread currentQcThread;

    /**
     * Elements now shown in the list. The execute-button handlers pass them to the command
     * controller to collect the selected commands.
     */
    private List<UIElement> currentList;

    /**
     * Pixel height of one row. The list's preferred height is this value times the number of
     * items.
     */
    private static final int LIST_CELL_HEIGHT = 24;

    /**
     * Static map from anchor to option. It is filled when an option with an anchor is listed or
     * clicked, and it is replaced by every new ActionListController.
     */
    private static HashMap<String, Option> optionMap;

    private CommandController mCommandController;

    private OptionsController mOptionsController;

    /**
     * Timer from the most recent scheduleTimerTask call. It stays null until a time limit has been
     * entered and a command started.
     */
    private CommandTimerTask commandTimerTask;

    /**
     * Issue whose elements are currently listed. It is static, so every instance shares it.
     */
    private static Issue currentIssue;

    /**
     * Issue that the workspace last belonged to, compared with currentIssue to decide whether the
     * workspace must be cleaned before new output.
     */
    private static Issue lastIssue;

    private ResourceBundle resourceBundle;

    /**
     * Returns true when a log has been imported or the listed issue differs from the last one, and
     * then records the current issue as the last. Calling it therefore consumes the change: a
     * second call for the same issue returns false unless a log is imported.
     */
    private static boolean isDifferentIssue() {

        if (WorkspaceController.get().hasLogImported() ||
                (currentIssue != null && lastIssue != null && !currentIssue.equals(lastIssue))) {
            lastIssue = currentIssue;
            return true;
        }

        return false;
    }

    @FXML
    private Button analyzeButton;

    @FXML
    private Button executeButton;

    @FXML
    private Button startButton;

    @FXML
    private Button stopButton;

    @FXML
    private ToggleButton systraceButton;

    @FXML
    private ListView<UIElement> listView;

    @FXML
    private VBox startStopView;

    @FXML
    private VBox timerView;

    @FXML
    private TextField threadTimeLimit;

    /**
     * Loads the FXML view with this object as its controller. FXMLLoader calls initialize inside
     * load, before mCommandController, mOptionsController and the new optionMap are assigned, so
     * initialize must not use them.
     */
    public ActionListController() {

        this.resourceBundle = ResourceBundle.getBundle("resources/strings");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/ActionsListLayout.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(resourceBundle);
        try {
            this.layout = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mCommandController = new CommandController(this);
        mOptionsController = new OptionsController(this);

        // A fresh map here drops every anchor registered by an earlier instance, because the field
        // is static.
        optionMap = new HashMap<>();
    }

    @FXML
    private void initialize() {

        // Passes this object to ActionController, which reports command clicks back through
        // onCommandClick.
        ActionController.getInstance(this);

        // Analyze only acts on a selected command. An empty log gets a warning instead of the
        // analysis.
        analyzeButton.setOnMouseClicked((event) -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                UserActionsLogger.i("ANALYZE");
                final UIElement element = listView.getSelectionModel().getSelectedItem();
                if (element instanceof CommandModel) {
                    if (WorkspaceController.get().isLogFileEmpty()) {
                        showWarningDialog();
                    } else {
                        final CommandModel command = (CommandModel) element;
                        onAnalyzeClicked(command);
                    }
                }
            }
        });

        // The toggle's selected state has already changed when this handler runs, so selected
        // means it was just switched on. Only switching it on posts the dialog event; switching it
        // off only restyles the button.
        systraceButton.setOnMouseClicked((event) -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                UserActionsLogger.i("SYSTRACE");
                if (systraceButton.selectedProperty().get()) {
                    setupSystraceOption(resourceBundle.getString("on"), "qc-toggle-off", "qc-toggle-on");
                    QcEventBus.post(new SystraceDialogEvent());
                } else {
                    setupSystraceOption(resourceBundle.getString("off"), "qc-toggle-on", "qc-toggle-off");
                }
            }
        });

        // The start/stop and timer panels start hidden; a single click on a command decides
        // whether they are shown.
        startStopView.setVisible(false);
        startStopView.setManaged(false);
        // Lets the user type at most 5 digits into the time limit field; scheduleTimerTask reads
        // this text.
        threadTimeLimit.addEventFilter(KeyEvent.KEY_TYPED,
                new NumberTextFieldFilter(5));
        timerView.setVisible(false);
        timerView.setManaged(false);

        Image startImage = new Image(getClass().getResourceAsStream("/images/icbt_play_12px.png"));
        startButton.setGraphic(new ImageView(startImage));
        // Start captures the base log command. The buttons are swapped only when a device is
        // selected, because without one executeCommand opens the device chooser instead.
        startButton.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                UserActionsLogger.i("START LOG BUTTON");
                onLogCaptureClicked();
                if (DeviceChoiceController.get().isDeviceSelected()) {
                    if (startButton != null) {
                        startButton.setDisable(true);
                    }
                    if (stopButton != null) {
                        stopButton.setDisable(false);
                    }
                }
            }
        });

        Image stopImage = new Image(getClass().getResourceAsStream("/images/icbt_stop_12px.png"));
        stopButton.setGraphic(new ImageView(stopImage));
        stopButton.setDisable(true);
        // The stop button starts disabled and is enabled by a start click or a started command
        // event.
        stopButton.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                stopCurrentCommand();
            }
        });

        // Registers for the @Subscribe handlers below. Until this runs, none of the bus events
        // reach this controller.
        QcEventBus.register(this);
    }

    /**
     * Warns that the log is empty. It posts an ActionsEvent with empty text before the dialog
     * opens, and the dialog closes on a primary click.
     */
    private void showWarningDialog() {

        QcEventBus.post(new ActionsEvent(""));

        ConfirmDialogController controller = new ConfirmDialogController(JavaFxUtil.getStage(layout));
        controller.setTitle(resourceBundle.getString("warning"));
        controller.setDescription(resourceBundle.getString("emptyLog"));
        controller.setButtonText(resourceBundle.getString("ok"));
        controller.setOnMouseClicked((clickEvent) -> {
            if (((MouseEvent) clickEvent).getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(clickEvent);
                if (stage != null) {
                    stage.close();
                }
            }
        });

        controller.show();
    }

    public ScrollPane getLayout() {
        return layout;
    }

    /**
     * Shows a new set of elements. It hides every action control, then sizes and fills the list
     * and installs the click handler. A null list leaves the view unchanged; an empty list clears
     * it.
     */
    private void prepareList(final List<UIElement> elements) {

        if (elements == null) {
            return;
        }

        currentList = elements;
        // The anchors of the listed options are registered now, so a link to one of them works
        // before the anchored option itself has been clicked.
        elements.stream().filter(e -> e instanceof Option && !Strings.isNullOrEmpty(((Option) e).getAnchor()))
                .forEach(e -> optionMap.put(((Option) e).getAnchor(), (Option) e));
        fitToHeight();
        // Every control is hidden on each new list. The systrace toggle comes back only through
        // onOptionClicked, and the other controls only through list clicks or the selectable
        // callbacks.
        systraceButton.getParent().setVisible(false);
        systraceButton.getParent().setManaged(false);
        analyzeButton.setVisible(false);
        analyzeButton.setManaged(false);
        executeButton.setVisible(false);
        executeButton.setManaged(false);
        startStopView.setVisible(false);
        startStopView.setManaged(false);
        timerView.setVisible(false);
        timerView.setManaged(false);

        ObservableList<UIElement> observableElements = FXCollections.observableList(elements);
        // The height follows the list size. For example, 5 elements give a preferred height of 5 ×
        // 24 = 120 pixels; an empty list collapses to 0.
        listView.prefHeightProperty().bind(Bindings.size(observableElements).multiply(LIST_CELL_HEIGHT));
        listView.setItems(observableElements);
        updateList();

        // The handler is replaced on each call, so it always acts on the items that are shown at
        // the time of the click.
        listView.setOnMouseClicked((event) -> {

            if (event.getButton().equals(MouseButton.PRIMARY)) {
                final UIElement uiElement = listView.getSelectionModel().getSelectedItem();
                if (uiElement != null) {
                    // A double click runs a command or opens an option. A single click only
                    // adjusts the visible controls for the selected element.
                    if (event.getClickCount() == 2) {
                        if (uiElement instanceof CommandModel) {
                            final CommandModel cmd = (CommandModel) uiElement;
                            onCommandClicked(cmd);
                        } else if (uiElement instanceof Option) {
                            final Option option = (Option) uiElement;
                            UserActionsLogger.i("OPTION " + option.getName());
                            onOptionClicked(option);
                        }

                        updateList();
                    } else if (event.getClickCount() == 1) {

                        // A command with no attributes shows the start/stop panel and hides the
                        // timer. DISABLE_LOG_INSPECTION hides the panel, and ENABLE_TIME_TASK
                        // shows the timer.
                        if (uiElement instanceof CommandModel) {
                            CommandModel selectedCommand = (CommandModel) uiElement;
                            boolean isLogInspectionPanelEnabled = true;
                            boolean isTimerViewEnabled = false;
                            if ((selectedCommand.getAttributes() != null) && !selectedCommand.getAttributes().isEmpty()) {
                                isLogInspectionPanelEnabled =
                                        !selectedCommand.getAttributes().contains(Attributes.DISABLE_LOG_INSPECTION);
                                isTimerViewEnabled = selectedCommand.getAttributes().contains(Attributes.ENABLE_TIME_TASK);
                            }
                            startStopView.setVisible(isLogInspectionPanelEnabled);
                            startStopView.setManaged(isLogInspectionPanelEnabled);
                            timerView.setVisible(isTimerViewEnabled);
                            timerView.setManaged(isTimerViewEnabled);
                        }
                        // Analyze is shown for any selected element, command or option, that
                        // reports errors.
                        analyzeButton.setVisible(uiElement.hasErrors());
                        analyzeButton.setManaged(uiElement.hasErrors());
                    }
                }
            }
        });

    }

    /**
     * Callback from ActionController when an issue's command is clicked. A null list is ignored
     * completely, including the issue.
     */
    @Override
    public void onCommandClick(Issue issue, List<UIElement> elements) {
        if (elements != null) {
            setCurrentIssue(issue);
            prepareList(elements);
        }
    }

    /**
     * The first non-null issue also seeds lastIssue. As a result, isDifferentIssue does not treat
     * the very first issue as a change, and a null issue leaves both fields as they were.
     */
    private void setCurrentIssue(Issue issue) {
        if (issue != null) {
            if (lastIssue == null) {
                lastIssue = issue;
            }
            currentIssue = issue;
        }
    }

    /**
     * Installs a cell factory whose cells show each element's own box as their graphic. updateItem
     * still calls super, so the base cell behaviour runs before the graphic is set.
     */
    private void updateList() {
        listView.setCellFactory((final ListView<UIElement> list) -> new ListCell<UIElement>() {

            @Override
            public void updateItem(final UIElement element, final boolean empty) {
                super.updateItem(element, empty);
                if (element != null) {
                    setGraphic(element.getBox());
                }
            }
        });
    }

    /**
     * This callback arrives on the worker thread, so it is handed to the JavaFX thread first. The
     * parser is then queued behind the stop, so a parser that runs commands is not stopped by it.
     */
    @Override
    public void onFinish(QcThread thread, final List<String> result) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onFinish(thread, result));
            return;
        }
        // Results are parsed only for a thread this controller started, and only when a command is
        // known. Without a thread, the call only refreshes the list.
        if (currentQcThread != null) {
            if (currentCommand != null) {
                final ParserProxy parserProxy = new ParserProxy(currentCommand.getParser(), result, JavaFxUtil.getStage(layout));
                Platform.runLater(parserProxy);
            }

            // A null thread skips the stop, so the workspace and the running flag stay as they
            // are.
            if (thread != null) {
                stopCurrentCommand();
            }
        }

        updateList();
    }

    @Override
    public void onCommandInputStream(String result) {
        // Not used
    }

    /**
     * Posts the option's description and action items, registers its anchor, then either follows
     * its link or shows its own child elements. After that it sets up the systrace toggle, the
     * offline message and the option's attributes.
     */
    private void onOptionClicked(final Option option) {
        if (option != null) {
            if (option.getDescription() != null) {
                QcEventBus.post(new ActionsEvent(option.getDescription(), true));
            }

            if (option.getActionItems() != null) {
                QcEventBus.post(new ActionsEvent(option.getActionItems(), true));
            }

            // Anchors must be registered before a link can point to them. An option with a link
            // looks up an anchor stored when its option was listed or clicked.
            if (option.getAnchor() != null && !option.getAnchor().isEmpty()) {
                optionMap.put(option.getAnchor(), option);
            }

            // A link shows the anchored option's elements instead of this option's, then returns
            // early. In that case the systrace toggle and the option's attributes are left
            // untouched.
            if (option.getLink() != null && !option.getLink().isEmpty()) {
                prepareList(optionMap.get(option.getLink()).getUIElements());

                promptOfflineMessage(option.getOfflineMessage());
                return;
            }

            // An option without child elements keeps the current list but still updates the
            // systrace toggle and the attributes.
            if (option.getUIElements() != null) {
                prepareList(option.getUIElements());
            }

            systraceButton.getParent().setVisible(option.isSystraceEnabled());
            systraceButton.getParent().setManaged(option.isSystraceEnabled());

            promptOfflineMessage(option.getOfflineMessage());

            mOptionsController.handleOptionAttributes(option);

        }
    }

    /**
     * Posts a message only in offline execution mode. An empty or null message falls back to the
     * default offline text.
     */
    private void promptOfflineMessage(String message) {

        String offlineMessage = (null != message && !message.isEmpty()) ? message :
                SmartUtilityMessages.OFFLINE_MODE_DEFAULT_MESSAGE;

        String status = SmartUtilityProperties.getProperty("execution_mode");
        if ("offline".equalsIgnoreCase(status)) {
            QcEventBus.post(new MessageEvent(offlineMessage, SmartUtilityMessages.OFFLINE_MODE_LOG_MESSAGE,
                    "qc-text-yellow"));
        }
    }

    /**
     * Handles a double-clicked command. Without a selected device in online mode, it opens the
     * device chooser. A running command is stopped, so a second double click acts as a toggle.
     */
    private void onCommandClicked(final CommandModel command) {

        if (command != null) {

            final String status = SmartUtilityProperties.getProperty("execution_mode");
            if (!DeviceChoiceController.get().isDeviceSelected() && !"offline".equalsIgnoreCase(status)) {
                showDeviceChoice();
            } else {

                if (command.isCommandRunning()) {
                    stopCurrentCommand();
                    return;
                }

                // Attributes are handled before the check below, so the command controller sees
                // every clicked command, including those that do not start here.
                mCommandController.handleCommandAttributes(command);
                // Only a command with none of SELECTABLE, OPEN_SYSTRACE, HAS_PARAMS and
                // CONFIRMATION_COMMAND starts here. In this class the others start through the
                // execute button, the parameter event or the confirmation event.
                if (command.getAttributes() == null ||
                        ((!command.getAttributes().contains(Attributes.SELECTABLE) &&
                                !command.getAttributes().contains(Attributes.OPEN_SYSTRACE) &&
                                !command.getAttributes().contains(Attributes.HAS_PARAMS)) &&
                                !command.getAttributes().contains(Attributes.CONFIRMATION_COMMAND))) {
                    //no selectable mode it starts the command.
                    delegateCommand(command);
                }
            }
        }
    }

    /**
     * Asks the command's yes/no question. The caller must make sure getMessage() is non-null,
     * because the description reads it directly.
     */
    private void showYesNoDialog(CommandModel command) {

        YesNoDialogController controller = new YesNoDialogController(JavaFxUtil.getStage(layout));
        controller.setTitle(resourceBundle.getString("debugIssue"));
        controller.setDescription(command.getMessage().getText());
        // Each answer opens the option stored for it through elementReturned, then closes the
        // dialog.
        controller.setPositiveOnMouseClicked((event) -> {

            if (((MouseEvent) event).getButton().equals(MouseButton.PRIMARY)) {
                UserActionsLogger.i("POPUP MSG " + getText(command) + " Yes");
                elementReturned(command.getMessage().getYesOption());
                Stage stage = JavaFxUtil.getStage(event);
                if (stage != null) {
                    stage.close();
                }
            }
        });
        controller.setNegativeOnMouseClicked(event -> {
            if (((MouseEvent) event).getButton().equals(MouseButton.PRIMARY)) {
                UserActionsLogger.i("POPUP MSG " + getText(command) + " No");
                elementReturned(command.getMessage().getNoOption());
                Stage stage = JavaFxUtil.getStage(event);
                if (stage != null) {
                    stage.close();
                }
            }
        });

        controller.show();
    }

    /**
     * Null-safe message text, used only for the log lines of the dialog answers.
     */
    private String getText(CommandModel command) {
        return (command.getMessage() != null) ? command.getMessage().getText() : "";
    }

    /**
     * Only an Option answer has an effect; a null or any other element is ignored.
     */
    private void elementReturned(final UIElement element) {
        if (element != null) {
            if (element instanceof Option) {
                onOptionClicked((Option) element);
            }
        }
    }

    /**
     * Common end point for every way a command is started. The command controller may replace the
     * command before it runs, and the command is restored once printing or execution has been
     * started.
     */
    private void delegateCommand(CommandModel command) {

        final String status = SmartUtilityProperties.getProperty("execution_mode");
        command = mCommandController.preparePathDynamicCommand(command);
        if (command != null && command.getName() != null) {
            UserActionsLogger.i("COMMAND starting " + command.getCommandName());
        }

        // Offline mode only prints the commands to the workspace; every other mode executes them
        // on the device.
        if ("offline".equalsIgnoreCase(status)) {
            printCommand(command);
        } else {
            executeCommand(command);
        }

        if (null != command) {
            command.restore();
        }
    }

    /**
     * Collects parameter values in a dialog and runs the command with them. Without a stage for
     * the layout, no dialog is shown and the command does not run.
     */
    private void handleParamCommand(final CommandModel command) {
        final Stage stage = JavaFxUtil.getStage(layout);
        if (stage != null) {
            final MultipleInputDialogController dialog = new MultipleInputDialogController(command);
            dialog.setTitle(resourceBundle.getString("parameters"));

            if (command.getParamMessage() != null) {
                dialog.setDescription(command.getParamMessage());
            }

            dialog.setEnableOnMouseClicked(event -> {
                if (((MouseEvent) event).getButton().equals(MouseButton.PRIMARY)) {

                    // A TOGGLEABLE command is toggled and its view refreshed before the parameters
                    // are applied.
                    if (command.getAttributes().contains(Attributes.TOGGLEABLE)) {
                        mCommandController.handleToggleableCommand(command);
                        command.setupAttributesOnView();
                    }

                    final HashMap<String, String> hashParameters = dialog.getHashVariables();
                    paramCommandClicked(command, hashParameters, dialog);

                    final Stage dialogStage = JavaFxUtil.getStage(event);
                    if (dialogStage != null) {
                        dialogStage.close();
                    }
                }
            });

            dialog.show(stage);
        }
    }

    /**
     * Runs a confirmation command. With a message, the auto-connect and the run happen only after
     * a primary click on the dialog; without one, both happen at once.
     */
    private void handleConfirmationCommand(final CommandModel command) {

        String confirmationMessage = command.getConfirmationMessage();
        if (!Strings.isNullOrEmpty(confirmationMessage)) {

            ConfirmDialogController confirmDialogController =
                    new ConfirmDialogController(JavaFxUtil.getStage(layout));
            confirmDialogController.setTitle(resourceBundle.getString("warning"));
            confirmDialogController.setDescription(confirmationMessage);
            confirmDialogController.setButtonText(resourceBundle.getString("ok"));
            confirmDialogController.setOnMouseClicked(clickEvent -> {
                if (((MouseEvent) clickEvent).getButton().equals(MouseButton.PRIMARY)) {
                    Stage stage = JavaFxUtil.getStage(clickEvent);

                    if (stage != null) {
                        mCommandController.handleConfirmedAutoConnect(command);
                        delegateCommand(command);
                        stage.close();
                    }
                }
            });

            confirmDialogController.show();
        } else {
            mCommandController.handleConfirmedAutoConnect(command);
            delegateCommand(command);
        }
    }

    /**
     * Fills each command line's placeholders from the dialog values and runs the command. Any
     * empty or invalid value shows a warning and returns before setCommands, so the command's
     * lines stay unchanged and it does not run.
     */
    private void paramCommandClicked(
            final CommandModel command,
            final HashMap<String, String> hashMap,
            final MultipleInputDialogController dialog) {

        final List<String> resultCommands = new ArrayList<>();

        if (hasEmptyFields(hashMap, dialog)) {
            showWarningDialog(resourceBundle.getString("emptyParam"));
            return;
        }

        // Only the loop's copy of each line is rewritten.
        for (String commandLine : command.getCommands()) {
            // Null lines are dropped, so they do not appear in the rewritten command list.
            if (commandLine == null) {
                continue;
            }

            // Each map entry "{params-N}" is checked against parameter property N. Entries past the
            // end of the properties list are substituted without any check.
            for (final HashMap.Entry<String, String> entry : hashMap.entrySet()) {
                String input = entry.getValue();
                // The index is the key's digits joined. For example, "{params-2}" gives 2, so that
                // entry is checked against the third parameter property.
                final int index = Integer.parseInt(entry.getKey().replaceAll("[^0-9]", ""));

                if (command.getParametersProperties() != null && command.getParametersProperties().size() > index) {

                    // A PATH value must name an existing directory and a FILE value an existing
                    // file. Other types are substituted without a check.
                    if (command.getParametersProperties().get(index).getType() == ParamType.PATH) {
                        final File path = new File(input);

                        if (!path.isDirectory()) {
                            showWarningDialog(resourceBundle.getString("wrongPathParam"));
                            return;
                        }

                        input = pathValidate(commandLine, entry.getKey(), input);
                    } else if (command.getParametersProperties().get(index).getType() == ParamType.FILE) {
                        final File file = new File(input);

                        if (!file.isFile()) {
                            showWarningDialog(resourceBundle.getString("wrongFileParam"));
                            return;
                        }
                    }
                }
                // With SEMICOLON_PARAM, each entry adds the lines built by handleSplitCommand, and
                // the line itself is not kept. Entries are visited in HashMap iteration order,
                // which is not defined.
                if (command.getAttributes().contains(Attributes.SEMICOLON_PARAM)) {
                    resultCommands.addAll(mCommandController.handleSplitCommand(commandLine, entry.getKey(), input));
                } else {
                    commandLine = commandLine.replace(entry.getKey(), input);
                }
            }

            // Without SEMICOLON_PARAM, the line is added once after all placeholders are replaced.
            // For example, "ls {params-0}" with "/tmp" becomes "ls /tmp".
            if (!command.getAttributes().contains(Attributes.SEMICOLON_PARAM)) {
                resultCommands.add(commandLine);
            }
        }

        command.setCommands(resultCommands);

        delegateCommand(command);
    }

    /**
     * Returns true when any value is missing.
     */
    private boolean hasEmptyFields(final HashMap<String, String> hashMap,
                                   final MultipleInputDialogController dialog) {

        // A null or empty map counts as empty, so a command without parameters is refused here.
        if (hashMap != null && !hashMap.isEmpty()) {
            for (final HashMap.Entry<String, String> entry : hashMap.entrySet()) {
                final String input = entry.getValue();

                // Values are trimmed, so whitespace alone counts as empty. The dialog's text
                // fields below are checked without trimming.
                if ((input == null) || input.trim().isEmpty()) {
                    return true;
                }
            }

            if (dialog != null) {
                for (TextField textField : dialog.getInputList()) {
                    if (Strings.isNullOrEmpty(textField.getText())) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    // Appends a path separator when the placeholder is directly followed by an alphanumeric character.
    private String pathValidate(String commandLine, String key, String input) {
        // Example: with "ls {params-0}logs" and input "/tmp", the next character 'l' is
        // alphanumeric, so "/tmp" plus the separator is returned. When the placeholder ends the
        // line, the input is returned unchanged.
        int nextCharIndex = commandLine.indexOf(key) + key.length();
        // Guards the charAt below when the placeholder ends the line.
        if (nextCharIndex >= commandLine.length()) {
            return input;
        }
        char nextCharAfterWildcard = commandLine.charAt(nextCharIndex);

        final Pattern pattern = Pattern.compile("[A-Za-z0-9]");

        Matcher matcher = pattern.matcher(String.valueOf(nextCharAfterWildcard));

        if (matcher.matches()) {
            input = input.endsWith(File.separator) ? input : input + File.separator;
        }
        return input;
    }

    /**
     * Same dialog as the empty-log warning, but with a message supplied by the caller.
     */
    private void showWarningDialog(String warningMessage) {
        QcEventBus.post(new ActionsEvent(""));

        ConfirmDialogController controller = new ConfirmDialogController(JavaFxUtil.getStage(layout));
        controller.setTitle(resourceBundle.getString("warning"));
        controller.setDescription(warningMessage);
        controller.setButtonText(resourceBundle.getString("ok"));
        controller.setOnMouseClicked(clickEvent -> {
            if (((MouseEvent) clickEvent).getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(clickEvent);
                if (stage != null) {
                    stage.close();
                }
            }
        });

        controller.show();
    }

    /**
     * Offline counterpart of executeCommand. It sends the command lines to the workspace instead
     * of running them, then posts the offline message, action items and any click prompt.
     */
    private void printCommand(CommandModel command) {
        // A change of issue, or an imported log, clears the workspace before the new lines are
        // shown.
        if (isDifferentIssue()) {
            QcEventBus.post(new CleanWorkspaceEvent());
        }

        QcEventBus.post(new WorkspaceEvent(command.getCommands()));

        QcEventBus.post(new MessageEvent(SmartUtilityMessages.OFFLINE_MODE_DEFAULT_MESSAGE,
                SmartUtilityMessages.OFFLINE_MODE_LOG_MESSAGE, "qc-text-yellow"));

        if (command.getActionItems() != null) {
            QcEventBus.post(new ActionsEvent(command.getActionItems(), true));
        }
        promptMessage(command);
    }

    /**
     * Shows the yes/no dialog only for an event equal to "show_on_command_click" (case-sensitive)
     * and only when isContextValidToShowMessage allows it.
     */
    private void promptMessage(CommandModel command) {
        if (command.getMessage() != null && command.getMessage().getEvent() != null) {
            if ("show_on_command_click".equals(command.getMessage().getEvent())
                    && isContextValidToShowMessage(command)) {
                showYesNoDialog(command);
            }
        }
    }

    /**
     * Returns false only for an "online_only" message in offline mode; every other combination
     * allows the prompt.
     */
    private boolean isContextValidToShowMessage(CommandModel command) {
        boolean result = true;
        String status = SmartUtilityProperties.getProperty("execution_mode");
        if ("online_only".equalsIgnoreCase(command.getMessage().getEventType()) &&
                "offline".equalsIgnoreCase(status)) {
            result = false;
        }

        return result;
    }

    /**
     * Starts a command on the selected device, or opens the device chooser when none is selected.
     * The prompt is shown before the run starts.
     */
    private void executeCommand(final CommandModel command) {
        if (DeviceChoiceController.get().isDeviceSelected()) {
            promptMessage(command);

            // A null or already running command is only stopped. Otherwise the previous command is
            // stopped first, so only one command runs at a time.
            if (command == null || command.isCommandRunning()) {
                stopCurrentCommand();
            } else {
                stopCurrentCommand();
                if (isDifferentIssue()) {
                    QcEventBus.post(new CleanWorkspaceEvent());
                }
                // The running flag and currentCommand are set before the thread starts, so
                // onFinish and the command events find them in place.
                command.setIsCommandRunning(true);
                currentCommand = command;
                // This controller is the thread's listener, so the results come back through
                // onFinish.
                currentQcThread = WorkspaceController.get().executeCommand(currentCommand, this);
                scheduleTimerTask();

                if (command.getActionItems() != null) {
                    QcEventBus.post(new ActionsEvent(command.getActionItems(), true));
                }
            }
        } else {
            Stage stage = JavaFxUtil.getStage(layout);

            if (stage != null) {
                DeviceChoiceController.get().show(stage);
            }
        }
    }

    /**
     * Starts a timer task only when the time limit field holds digits. An empty or blank field
     * means no limit.
     */
    private void scheduleTimerTask() {
        String timeLimit = threadTimeLimit.getText();
        if (timeLimit == null || !timeLimit.matches("[0-9]*") || timeLimit.trim().isEmpty()) {
            return;
        }

        commandTimerTask = new CommandTimerTask(this);
        commandTimerTask.scheduleTimerTask(timeLimit);
    }

    /**
     * Checks the log for the command's expected errors. The yes/no dialog is shown only when
     * errors were found and the message event matches "show_on_analyze_click", ignoring case.
     */
    private void onAnalyzeClicked(final CommandModel command) {
        boolean isErrorFound = false;

        if (command.getExpectedErrorList() != null) {
            isErrorFound = checkLogForErrors(command);
        }

        if (command.getMessage() != null &&
                "show_on_analyze_click".equalsIgnoreCase(command.getMessage().getEvent())) {
            if (isErrorFound) {
                showYesNoDialog(command);
            }
        }
    }

    /**
     * Runs the base log command with every utility log filter placed before its own lines, and
     * reports an error when no base log command exists.
     */
    private void onLogCaptureClicked() {
        final List<String> logFilters = getUtilityLogFilters();

        final CommandModel baseLogCommand = TitlePanelTree.getBaseLogCommand();

        if (baseLogCommand != null) {
            final List<String> originalCommands = baseLogCommand.getCommands();

            // For example, filters [a, b] and commands [c] give [a, b, c].
            List<String> mergedList = Stream.concat(logFilters.stream(), baseLogCommand.getCommands().stream())
                    .collect(Collectors.toList());
            baseLogCommand.setCommands(mergedList);

            delegateCommand(baseLogCommand);

            // Restores the original list after delegateCommand returns, so later runs don't add
            // the filters again.
            baseLogCommand.setCommands(originalCommands);
        } else {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("noJsonCommand")));
        }
    }


    /**
     * Searches the log file at the SU log path for the expected errors. It returns true when any
     * are found and posts the matching action text.
     */
    private boolean checkLogForErrors(final CommandModel command) {
        boolean isErrorFound = false;
        final String path = FileUtils.getSuLogPath();

        final List<String> result = TriageJsonParser.getErrorsFromFile(path, command.getExpectedErrorList());
        if (result != null && !result.isEmpty()) {
            // Found errors are posted after the command's error-found text. With no errors, the
            // error-not-found text is posted when present.
            final List<String> resultList = Stream.concat(command.getErrorFoundList().stream(), result.stream())
                    .collect(Collectors.toList());
            QcEventBus.post(new ActionsEvent(resultList, true));
            isErrorFound = true;
        } else if (command.getErrorNotFoundList() != null) {
            QcEventBus.post(new ActionsEvent(command.getErrorNotFoundList(), true));
        }

        return isErrorFound;
    }

    /**
     * Replaces one style class with the other and sets the label.
     */
    private void setupSystraceOption(String text, String removeClass, String addClass) {

        systraceButton.getStyleClass().remove(removeClass);
        systraceButton.getStyleClass().add(addClass);
        systraceButton.setText(text);
    }

    /**
     * Any status other than CONNECTED stops the running command and refreshes the list.
     */
    @Subscribe
    public void onDeviceEvent(final DeviceEvent event) {
        if (event != null && !event.getConnectionStatus().equals(DeviceEvent.ConnectionStatus.CONNECTED)) {
            stopCurrentCommand();
            updateList();
        }
    }

    /**
     * Disables stop, asks the workspace to stop its command and clears the running flag. The
     * workspace is asked to stop even when no command is marked running.
     */
    private void stopCurrentCommand() {

        stopButton.setDisable(true);

        WorkspaceController.get().stopCurrentCommand();

        if (currentCommand != null && currentCommand.isCommandRunning()) {
            currentCommand.setIsCommandRunning(false);
            UserActionsLogger.i("COMMAND stopping " + currentCommand.getCommandName());
        }
    }

    private void showDeviceChoice() {
        final Stage stage = JavaFxUtil.getStage(layout);
        if (stage != null) {
            DeviceChoiceController.get().show(stage);
        }
    }

    /**
     * Lets the scroll pane stretch its content to its height; does nothing if the layout failed to
     * load.
     */
    private void fitToHeight() {
        if (layout != null) {
            layout.setFitToHeight(true);
        }
    }

    /**
     * Returns the value of every utility property, in the order of the property table's key set.
     */
    private List<String> getUtilityLogFilters() {
        final Properties utilities = SmartUtilityProperties.getUtilityProperties();
        List<String> filters = new ArrayList<>();
        Iterator<?> iterator = utilities.keySet().iterator();
        iterator.forEachRemaining(i -> filters.add(utilities.getProperty((String) i)));
        return filters;
    }

    @Subscribe
    public void onCommandEvent(final CommandExecutionEvent event) {
        // The end of a command is posted from its worker thread; the controls change on the
        // JavaFX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onCommandEvent(event));
            return;
        }
        // A finished command re-enables start and clears the running flag. A started command
        // disables start, enables stop and cancels any pending timer task.
        if (event != null) {
            if (!event.isStarted()) {
                if (startButton != null) {
                    startButton.setDisable(false);
                }
                if (stopButton != null) {
                    stopButton.setDisable(true);
                }
                if (currentCommand != null) {
                    currentCommand.setIsCommandRunning(false);
                }
            } else {
                if (startButton != null) {
                    startButton.setDisable(true);
                }
                if (stopButton != null) {
                    stopButton.setDisable(false);
                }
                if (commandTimerTask != null) {
                    commandTimerTask.cancelTask();
                }
            }

            updateList();
        }
    }

    /**
     * A chipset change clears the list and hides every action control.
     */
    @Subscribe
    public void onChipsetChangedEvent(final ChipsetChangedEvent event) {
        if (event != null) {
            prepareList(new ArrayList<>());
        }
    }

    @Override
    public void onIssueSetParsed(final IssueSet issues) {
        // Not used

    }

    /**
     * Shows the execute button for selectable options. setOnMouseClicked replaces the handler from
     * earlier calls, so one click prepares the selected commands from the list shown at that time.
     */
    @Override
    public void onSelectableOptionClicked() {
        executeButton.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                UserActionsLogger.i("EXECUTE BUTTON");
                mCommandController.prepareSelectedCommands(this, currentList);
            }
        });

        executeButton.setVisible(true);
        executeButton.setManaged(true);
    }

    @Override
    public void onDumpCommandResult(CommandModel command) {
        delegateCommand(command);
    }

    /**
     * Same as onSelectableOptionClicked, but it prepares merged commands and does not log the
     * click.
     */
    @Override
    public void onSelectableMergedOptionClicked() {
        executeButton.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                mCommandController.prepareSelectedMergedCommands(this, currentList);
            }
        });

        executeButton.setVisible(true);
        executeButton.setManaged(true);
    }

    /**
     * The command controller hands back the prepared commands here, and they start like any other
     * command.
     */
    @Override
    public void onSelectedMergedCommandResult(CommandModel command) {
        delegateCommand(command);
    }

    @Override
    public void onSelectedCommandResult(CommandModel command) {
        delegateCommand(command);
    }

    /**
     * Warns that systrace needs exactly one device, in the words of the message key.
     */
    @Subscribe
    public void onSystraceDeviceDisconnectedEvent(SystraceDeviceDisconnectedEvent event) {
        showWarningDialog(resourceBundle.getString("selectOneDeviceSystrace"));
    }

    /**
     * Events without a command or attributes are ignored; handleParamCommand and
     * paramCommandClicked read the attributes without a null check.
     */
    @Subscribe
    public void onParamCommandEvent(final ParamCommandEvent event) {

        if (event != null) {
            if (event.getCommandModel() != null && event.getCommandModel().getAttributes() != null) {
                handleParamCommand(event.getCommandModel());
            }
        }
    }

    @Subscribe
    public void onConfirmationCommandEvent(final ConfirmationCommandEvent event) {
        if (event != null) {
            if (event.getCommandModel() != null && event.getCommandModel().getAttributes() != null) {
                handleConfirmationCommand(event.getCommandModel());
            }
        }
    }

    /**
     * Resets the toggle to off and restyles it when the systrace dialog is cancelled.
     */
    @Subscribe
    public void onSystraceCanceledEvent(final SystraceCancelEvent event) {
        systraceButton.setSelected(false);
        setupSystraceOption(resourceBundle.getString("off"), "qc-toggle-on", "qc-toggle-off");
    }
}
