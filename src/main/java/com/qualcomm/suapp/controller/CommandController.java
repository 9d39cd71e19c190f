package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.controller.interfaces.CommandAttributesInterface;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.AutoConnectEvent;
import com.qualcomm.suapp.eventbus.events.ConfirmationCommandEvent;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.eventbus.events.ParamCommandEvent;
import com.qualcomm.suapp.eventbus.events.SystraceDeviceDisconnectedEvent;
import com.qualcomm.suapp.eventbus.events.SystraceDialogEvent;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.TimeUtil;
import com.qualcomm.suapp.util.UserActionsLogger;
import com.qualcomm.triage.chipset.TriageJsonParser;
import com.qualcomm.triage.chipset.model.Attributes;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.IssueSet;
import com.qualcomm.triage.chipset.model.UIElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Handles the commands for the UI application
 */

public class CommandController implements CommandAttributesInterface {
    /**
     * CommandListener to handle parsed command result
     */
    public interface CommandListener {
        void onIssueSetParsed(IssueSet issueSet);
    }

    /**
     * SelectedCommandListener to handle parsed command result
     */
    public interface SelectedCommandListener {
        void onSelectedCommandResult(CommandModel command);
    }

    /**
     * SelectedMergedCommandListener to handle merged parsed commands result
     */
    public interface SelectedMergedCommandListener {
        void onSelectedMergedCommandResult(CommandModel command);
    }

    /**
     * DumpCommandListener to handle dump result
     */
    public interface DumpCommandListener {
        void onDumpCommandResult(CommandModel command);
    }

    private CommandListener mCommandListener;
    private ResourceBundle resourceBundle;

    CommandController(CommandListener listener) {
        mCommandListener = listener;
        resourceBundle = ResourceBundle.getBundle("resources/strings");
    }

    /**
     * Parse the menu from a path
     *
     * @param filePath   the file path of the menu
     * @param isExternal get the menu from the external path
     */
    void parseMenuFromPath(String filePath, boolean isExternal) {
        IssueSet result = null;
        // An external path is read from disk and gives no stream if the file is missing;
        // otherwise the path is looked up as a classpath resource. The stream is closed even when
        // parsing throws.
        try (InputStream stream = isExternal ? new File(filePath).exists() ? new FileInputStream(new File(filePath)) : null : CommandController.class.getResourceAsStream(filePath)) {
            if (stream != null) {
                result = TriageJsonParser.getIssueFromFile(stream);
            }
        } catch (IOException e) {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("chipsetNotFound") + filePath));
        }
        // The listener is called on every path, with null when the file is missing or reading
        // fails.
        this.mCommandListener.onIssueSetParsed(result);
    }

    /**
     * Receive the attributes related to the commands, so they are handled by a dedicated method
     *
     * @param command the command to parse
     */
    @Override
    public void handleCommandAttributes(CommandModel command) {
        // Attributes are handled in list order, so a command listing HAS_CURRENT_TIME before
        // HAS_PARAMS has its time filled in before the param event is posted.
        if (command != null && command.getAttributes() != null && !command.getAttributes().isEmpty()) {
            // The time and toggle values are written into the command's own lines, which are put
            // back only once the command is delegated. A run given up before that (a dialog closed,
            // a parameter refused) left them filled in, so the lines are put back first.
            command.restore();
            for (Attributes currentAttr : command.getAttributes()) {
                switch (currentAttr) {
                    case HAS_CURRENT_TIME:
                        handleCurrentTimeCommand(command);
                        break;
                    case TOGGLEABLE:
                        // A toggleable command that also takes params is left to the param
                        // handling and is not toggled here.
                        if (!command.getAttributes().contains(Attributes.HAS_PARAMS)) {
                            handleToggleableCommand(command);
                        }
                        break;
                    case OPEN_SYSTRACE:
                        handleSystrace();
                        break;
                    case HAS_PARAMS:
                        handleParamCommand(command);
                        break;
                    case CONFIRMATION_COMMAND:
                        handleConfirmationCommand(command);
                        break;
                    case FASTBOOT_AUTO_CONNECT:
                        // A command that asks for confirmation posts it once the user confirms.
                        if (!command.getAttributes().contains(Attributes.CONFIRMATION_COMMAND)) {
                            handleAutoConnect(true, AutoConnectEvent.AutoConnectType.FASTBOOT);
                        }
                        break;
                    case REBOOT_AUTO_CONNECT:
                        if (!command.getAttributes().contains(Attributes.CONFIRMATION_COMMAND)) {
                            handleAutoConnect(false, AutoConnectEvent.AutoConnectType.REBOOT);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Posts the auto connect events of a confirmed command.
     */
    void handleConfirmedAutoConnect(CommandModel command) {
        if (command.getAttributes().contains(Attributes.FASTBOOT_AUTO_CONNECT)) {
            handleAutoConnect(true, AutoConnectEvent.AutoConnectType.FASTBOOT);
        }
        if (command.getAttributes().contains(Attributes.REBOOT_AUTO_CONNECT)) {
            handleAutoConnect(false, AutoConnectEvent.AutoConnectType.REBOOT);
        }
    }

    /**
     * Filter the list and select the appropriate merged commands
     *
     * @param listener      - callback listener where we publish the accumulated query results
     * @param currentList   - the whole list to filter commands
     */
    void prepareSelectedMergedCommands(SelectedMergedCommandListener listener,
                                       List<UIElement> currentList) {
        List<String> commands = new ArrayList<>();
        String mergedCommand = "";
        List<CommandModel> filteredList = toCommandList(currentList).stream().filter(CommandModel::isSelected).collect(Collectors.toList());
        for (CommandModel currCommand : filteredList) {
            for (String commandData : currCommand.getCommands()) {
                // Each piece is followed by a space, so commands [a, b] and [c] merge into "a b c
                // " with a trailing space.
                mergedCommand = mergedCommand.concat(commandData + " ");
            }
        }
        String baseCommand = OptionsController.getOptionCurrentBaseCommand();
        // With a {params} placeholder every occurrence is replaced and one command results.
        // Without it the base command comes first, then each selected command string as its own
        // entry.
        if (baseCommand.contains("{params}")) {
            baseCommand = baseCommand.replace("{params}", mergedCommand);
            commands.add(baseCommand);
        } else {
            commands.add(baseCommand);
            filteredList.forEach(s -> commands.addAll(s.getCommands()));
        }
        CommandModel resultCommand = new CommandModel();
        resultCommand.setCommandName(resourceBundle.getString("selectableResult"));
        resultCommand.setCommands(commands);
        // Called even when nothing is selected, unlike prepareSelectedCommands.
        listener.onSelectedMergedCommandResult(resultCommand);
    }

    /**
     * Keeps list order and drops elements that are not commands.
     */
    private List<CommandModel> toCommandList(List<UIElement> list) {
        List<CommandModel> result = new ArrayList<>();
        for (UIElement item : list) {
            if (item instanceof CommandModel) {
                result.add((CommandModel) item);
            }
        }
        return result;
    }

    /**
     * Filter the list and select the appropriate commands
     *
     * @param listener    - callback listener where we publish the accumulated query results
     * @param currentList - the whole list to filter commands
     */
    void prepareSelectedCommands(SelectedCommandListener listener, List<UIElement> currentList) {
        List<String> commands = new ArrayList<>();
        List<CommandModel> filteredList = toCommandList(currentList).stream().filter(CommandModel::isSelected).collect(Collectors.toList());
        for (CommandModel currCommand : filteredList) {
            commands.addAll(currCommand.getCommands());
            UserActionsLogger.i("SELECTABLE COMMANDS " + currCommand.getName());
        }
        CommandModel resultCommand = new CommandModel();
        resultCommand.setCommandName(resourceBundle.getString("selectableResult"));
        resultCommand.setCommands(commands);
        // The listener is skipped when no selected command contributed a string.
        if (resultCommand.getCommands().size() > 0)
            listener.onSelectedCommandResult(resultCommand);
    }

    /**
     * Get the current time and replace it into a command
     *
     * @param command the current command
     */
    private void handleCurrentTimeCommand(CommandModel command) {
        // Rewrites the command list in place, so the list must be mutable. After one pass no
        // placeholder is left. Null entries are skipped.
        String cmd;
        // The time is read once, so every string of the command names the same file.
        String time = TimeUtil.getCurrentTime();
        for (int i = 0; i < command.getCommands().size(); i++) {
            cmd = command.getCommands().get(i);
            if (cmd != null) {
                cmd = cmd.replace("{current_time}", time);
                command.getCommands().set(i, cmd);
            }
        }
    }

    /**
     * Handled the stated of a ToggleableCommand selected/not selected
     *
     * @param command the selected toggleable command
     */
    void handleToggleableCommand(CommandModel command) {
        // The state is flipped first, so the replacement below uses the new state.
        String cmd;
        // Toggle the command state
        command.setSelected(!command.isSelected());

        for (int i = 0; i < command.getCommands().size(); i++) {
            // Change the command commands according to the state
            cmd = command.getCommands().get(i);
            if (cmd != null) {
                // search command matching the structure {toggle:trueCommand|falseCommand}; the
                // match ends at the first closing brace, so a later {params-N} is kept
                Pattern p = Pattern.compile("\\{toggle:([^}]*)\\|([^}]*)\\}");
                Matcher m = p.matcher(cmd);
                if (m.find()) {
                    // if the command is marked as selected
                    // the result command will be the first of the pair result of regex
                    if (command.isSelected()) {
                        // For "log {toggle:on|off}" a selected command becomes "log on". The
                        // placeholder is gone until the lines are restored, which happens before
                        // the next toggle of a double click.
                        cmd = cmd.replace(m.group(0), m.group(1));
                        // else set the result command will be the second of the pair
                    } else {
                        cmd = cmd.replace(m.group(0), m.group(2));
                    }
                    UserActionsLogger.i("COMMAND " + command.getCommandName() + " " + command.isSelected());
                }

                command.getCommands().set(i, cmd);
            }
        }
    }

    public void handleDumpCommand(DumpCommandListener listener) {
        List<String> commands = new ArrayList<>();
        commands.add("adb dump");
        CommandModel resultCommand = new CommandModel();
        resultCommand.setCommandName(resourceBundle.getString("selectableResult"));
        resultCommand.setCommands(commands);
        listener.onDumpCommandResult(resultCommand);
    }

    /**
     * Change the command to store the file in the package folder
     *
     * @param command Command model read from the menu
     * @return command model with the path
     */
    CommandModel preparePathDynamicCommand(CommandModel command) {
        FileUtils.checkLogFolder();
        String cmd;
        // The opening quote is added here and the closing one when the string is stored, so the
        // inserted directory ends up wrapped in quotes.
        String workingDir = "\"" + FileUtils.getLogWorkingDir();
        for (int i = 0; i < command.getCommands().size(); i++) {
            cmd = command.getCommands().get(i);
            if (cmd != null && cmd.contains("{path}")) {
                cmd = cmd.replace("{path}", workingDir);
                // Checks the stored string, since cmd no longer holds the placeholder. With '/' as
                // separator and directory /a/b, "pull x {path}" is cut to "pull x \"/a" and then
                // gets its closing quote.
                if (command.getCommands().get(i).endsWith("{path}")) {
                    // delete last part of the path (filename)
                    cmd = cmd.replace("{path}", workingDir);
                    // The cut is at the last separator anywhere in the command, not only inside
                    // the directory.
                    int index = cmd.lastIndexOf(File.separator);
                    if (index != -1) {
                        cmd = cmd.substring(0, index);
                    }
                }
                command.getCommands().set(i, cmd + "\"");
            }
        }
        return command;
    }

    /**
     * Handle a command that must be split in many, since it
     * requires a list of parameters
     *
     * @param currentCommand   - the final command to be modified
     * @param entry            - the entry to search for split
     * @param input            - the parameters separated by ';'
     * @return                 - returns a list of commands to send
     */
    List<String> handleSplitCommand(String currentCommand, String entry, String input) {
        List<String> splitCommand = new ArrayList<>();

        // Only commands holding a {params-N} marker are expanded. Others come back unchanged and
        // the input is ignored.
        if (isCommandToSplit(currentCommand)) {
            if (input.contains(";")) {
                // For "x {params-1}" with input "a;b" this gives "x a" and "x b". String.split
                // drops trailing empty pieces, so "a;b;" also gives two commands and ";" gives
                // none.
                List<String> splitted = new ArrayList<>(Arrays.asList(input.split(";")));
                splitted.forEach(param -> splitCommand.add(currentCommand.replace(entry, param)));
            } else {
                splitCommand.add(currentCommand.replace(entry, input));
            }
        }
        else {
            splitCommand.add(currentCommand);
        }
        return splitCommand;
    }

    /**
     * Verifies if a command contains a splitter that requires to be replaced by
     * multiple commands
     *
     * @param currentCommand   - the command to verify
     * @return                 - returns true if the command has to be split
     */
    private boolean isCommandToSplit(String currentCommand) {

        // Matches a single digit only, so {params-10} does not count as a splitter.
        Pattern p = Pattern.compile("(\\{params-[0-9]\\})");
        Matcher m = p.matcher(currentCommand);
        return m.find();
    }




    /**
     * Handle the systrace
     */
    private void handleSystrace() {
        // Without a selected device only the disconnected event is posted and the dialog does not
        // open.
        if (DeviceChoiceController.get().isDeviceSelected()) {
            UserActionsLogger.i("SYSTRACE");
            QcEventBus.post(new SystraceDialogEvent());
        } else {
            QcEventBus.post(new SystraceDeviceDisconnectedEvent());
        }
    }

    /**
     * Handle the params command
     */
    private void handleParamCommand(CommandModel commandModel) {
        QcEventBus.post(new ParamCommandEvent(commandModel));
    }

    /**
     * Handle the confirmation command
     */
    private void handleConfirmationCommand(CommandModel commandModel) {
        QcEventBus.post(new ConfirmationCommandEvent(commandModel));
    }

    /**
     * Handle the auto connect command
     */
    private void handleAutoConnect(boolean isFastboot, AutoConnectEvent.AutoConnectType type) {
        QcEventBus.post(new AutoConnectEvent(isFastboot, type));
    }
}
