/*
 * A JavaFX console view that sends typed lines to a shell run by TerminalExecutor and shows the
 * shell's output in a list. Key presses on the text field drive it: ENTER goes to handleCommand,
 * which either runs a local command (clear, cd) through CommandChecker or forwards the line to the
 * executor, and UP/DOWN walk the saved history. The executor's reader threads call print and
 * error, which both end in append, where the list is trimmed and filled on the FX thread. A cd
 * sets isUpdateDir so that print treats the shell's reply as the new prompt directory. Command
 * history is stored in properties and reloaded in initialize.
 */
package com.qualcomm.suapp.system.terminal;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.TabMenuEvent;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.suapp.util.TextFocusEvent;
import com.qualcomm.suapp.util.listviewutil.ClipBoardUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class TerminalController {

    private static final String CONSOLE_TAB_ID = "console";
    private static final String EXTEND_CMD = " && ";

    @FXML
    private ScrollPane terminalScroll;
    @FXML
    private VBox terminalContainer;
    @FXML
    private ListView<String> output;
    @FXML
    private Label user;
    @FXML
    private Label directory;
    @FXML
    private TextField textInput;
    private TerminalExecutor terminal;
    /**
     * Set only by handleChangeDir and cleared only when a command goes straight to the shell;
     * while it is set, print reads output lines as the new directory.
     */
    private boolean isUpdateDir;
    /**
     * Oldest command first; it is trimmed to terminal_history_size and saved to properties after
     * each command.
     */
    private LinkedList<String> history = new LinkedList<>();
    /**
     * Position in history for UP/DOWN: the entry shown last. After every command it is reset to
     * one past the newest entry.
     */
    private int historyIndex = 0;

    @FXML
    private void initialize() {
        // Registers this object so onTabMenuEvent receives tab menu events.
        QcEventBus.register(this);

        terminalContainer.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                textInput.requestFocus();
            }
        });
        // A filter runs before the click handler above and records textInput as the focused text
        // field for TextFocusEvent.
        terminalContainer.addEventFilter(MouseEvent.MOUSE_CLICKED, (mouseEvent) -> {
            TextFocusEvent.get().setTextInFocus(textInput);
        });

        // Whenever the console grows, scroll to the bottom so the newest line and the prompt stay
        // visible.
        this.terminalContainer.heightProperty().addListener(listener -> {
            this.terminalScroll.setVvalue(1.0);
        });

        this.terminal = new TerminalExecutor(this);

        directory.setWrapText(true);

        prepareTerminalInput();

        // The prompt starts at the JVM working directory with the terminal separator appended.
        String current = System.getProperty("user.dir", "");
        current += OSUtils.getTerminalDirSeparator();
        updateUserDir(current);
        Platform.runLater(() -> {
            this.textInput.requestFocus();
        });

        // loaded from properties
        List<String> cacheHistory = SmartUtilityProperties.getList("terminal_history_list");
        if (cacheHistory != null) {
            this.history.addAll(cacheHistory);
            // UP/DOWN skip the lookup while history is empty, so historyIndex is never used as an
            // index then.
            this.historyIndex = this.history.size();
        }

        output.getItems().addListener((ListChangeListener<String>) c -> {
            int listSize = output.getItems().size();
            if (listSize != 0) {
                output.scrollTo(listSize);
            }
            // The tab content is a layout root, and JavaFX 21 can leave an ancestor marked dirty
            // after a tab switch (JDK-8360940), so a layout request from here may never reach a
            // pulse. Laying out the console directly, once the list has taken the change, shows
            // it at once.
            Platform.runLater(terminalContainer::layout);
        });

        // Empty cells get empty text so a reused cell does not keep showing an old line; a null
        // item is also shown as empty.
        output.setCellFactory(cell -> new ListCell<String>() {
            @Override
            public void updateItem(String element, boolean empty) {
                super.updateItem(element, empty);
                setText(empty ? "" : ((element != null) ? element : ""));
                setGraphic(null);
            }
        });
    }

    /**
     * Prompt text (user label plus directory), echoed into the output when ENTER is pressed on
     * empty input.
     */
    private String userDirToString() {
        return user.getText() + directory.getText();
    }

    /**
     * A null directory leaves the directory label unchanged; on Windows the user label is never
     * set, so the prompt is just the directory. If the host lookup fails the user label reads
     * "name@:".
     */
    private void updateUserDir(String currentDir) {
        String userName = System.getProperty("user.name", "");
        String hostName = "";
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // host name stays empty
        }
        if (currentDir != null) {
            directory.setText(currentDir);
        }
        if (!OSUtils.isWindows()) {
            user.setText(userName + "@" + hostName + ":");
        }
    }

    private void prepareTerminalInput() {
        textInput.addEventFilter(KeyEvent.KEY_PRESSED, this::handleTextInputKeyEvent);
        textInput.setContextMenu(createTerminalContextMenu());
    }

    private ContextMenu createTerminalContextMenu() {
        final ContextMenu contextMenu = new ContextMenu();
        // ResourceBundle.getString throws MissingResourceException if any of the four keys is
        // absent, and that would escape initialize.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");
        MenuItem copy = new MenuItem(resourceBundle.getString("copy"));
        copy.setOnAction(event -> ClipBoardUtil.copyTextField(textInput));
        MenuItem selectAll = new MenuItem(resourceBundle.getString("selectAll"));
        selectAll.setOnAction(event -> textInput.selectAll());
        MenuItem cut = new MenuItem(resourceBundle.getString("cut"));
        cut.setOnAction(event -> ClipBoardUtil.cutTextField(textInput));
        MenuItem paste = new MenuItem(resourceBundle.getString("paste"));
        paste.setOnAction(event -> ClipBoardUtil.pasteTextField(textInput));
        contextMenu.getItems().add(cut);
        contextMenu.getItems().add(paste);
        contextMenu.getItems().add(copy);
        contextMenu.getItems().add(selectAll);

        return contextMenu;
    }

    /**
     * The trimmed line is matched, so "  CLS " clears the output, while "cd /tmp" matches the "cd
     * " prefix. Every line, matched or not, is added to history. "exit" and "close" only clear the
     * output and leave the shell running.
     */
    private void handleCommand() {
        String command = this.textInput.getText();
        List<String> changeDirList = Arrays.asList("cd ", "cd\\", "chdir ", "chdir\\");
        CommandChecker commandChecker = new CommandChecker(command.trim())
                .check("clear", CommandChecker.EQUAL, this::clearHistory)
                .check("cls", CommandChecker.EQUAL, this::clearHistory)
                .check("exit", CommandChecker.EQUAL, this::clearHistory)
                .check("close", CommandChecker.EQUAL, this::clearHistory)
                .check(changeDirList, CommandChecker.STARTS_WITH, () -> handleChangeDir(command));

        // Entries are removed before the new one is added, so with limit 100 and 100 entries
        // nothing is removed and the list reaches 101; the next command trims it back to 100
        // before adding.
        int limit = SmartUtilityProperties.getProperty("terminal_history_size", 100);
        while (this.history.size() > limit) {
            this.history.removeFirst();
        }
        this.history.add(command);
        SmartUtilityProperties.saveList(this.history, "terminal_history_list");
        this.historyIndex = this.history.size();
        // Only an unmatched command clears isUpdateDir, so its output goes to the list.
        if (!commandChecker.isMatched()) {
            isUpdateDir = false;
            terminal.execute(command);
        }

        textInput.clear();
    }

    private void handleTextInputKeyEvent(KeyEvent event) {
        switch (event.getCode()) {
            // After a command with three entries historyIndex is 3, so the first UP shows index 2,
            // the newest entry.
            case UP:
                // UP steps back, stopping at 0, and then shows that entry.
                historyIndex = (historyIndex > 0) ? historyIndex - 1 : 0;
                if (!history.isEmpty())
                    textInput.setText(history.get(historyIndex));
                event.consume();
                break;
            // With an empty history this sets historyIndex to -1; a later UP turns that into 0.
            case DOWN:
                // DOWN steps forward, stopping at the last entry, and then shows that entry.
                historyIndex = (historyIndex < history.size() - 1) ? historyIndex + 1 : history.size() - 1;
                if (!history.isEmpty())
                    textInput.setText(history.get(historyIndex));
                event.consume();
                break;
            // Consumed so TAB does not move focus away from the input.
            case TAB:
                this.textInput.requestFocus();
                event.consume();
                break;
            case ENTER:
                // An empty line is not sent to the shell; only the prompt is echoed, as a terminal
                // would.
                if (this.textInput.getText().isEmpty()) {
                    append(userDirToString());
                } else {
                    handleCommand();
                }
                event.consume();
                break;
        }
    }

    /**
     * Called from the executor's stdout reader thread, so all work is deferred to the FX thread.
     */
    public void print(String text) {
        if (text == null) {
            return;
        }

        Platform.runLater(() -> {
            if (isUpdateDir) {
                // After "cd /tmp" the shell runs "cd /tmp && <current dir command>", and a reply
                // line "/tmp" becomes the directory "/tmp" plus separator. A line that contains "
                // && " is shown with the appended part removed instead.
                if (!text.isEmpty() && !System.lineSeparator().equals(text) && !text.contains(EXTEND_CMD)) {
                    String currentDir = text + OSUtils.getTerminalDirSeparator();
                    updateUserDir(currentDir);
                    terminalContainer.layout();
                } else {
                    String extendedCDCmd = EXTEND_CMD + OSUtils.getCurrentDirCommand();
                    append(text.replace(extendedCDCmd, ""));
                }
            } else {
                append(text);
            }
        });
    }

    /**
     * Lines from the shell's stderr, appended directly without the isUpdateDir handling that print
     * applies.
     */
    public void error(String text) {
        if (text == null) {
            return;
        }
        append(text);
    }

    /**
     * The buffer size is read on every call, so a changed property applies to the next line.
     */
    private void append(String text) {
        int buffer = SmartUtilityProperties.getProperty("console_buffer_size", SmartUtilityProperties.Constants.DEFAULT_TERMINAL_BUFFER_SIZE);
        if (output == null || text == null) {
            return;
        }
        Platform.runLater(() -> {
            // Trimming runs before the add, so with buffer 500 and 501 lines one is removed and
            // the new line brings it back to 501. Empty text still triggers trimming but is not
            // added.
            while (!output.getItems().isEmpty() && output.getItems().size() > buffer) {
                output.getItems().remove(0);
            }
            if (!Strings.isNullOrEmpty(text))
                output.getItems().add(text);
        });
    }

    /**
     * Clears the displayed output only; the command history is kept.
     */
    private void clearHistory() {
        output.getItems().clear();
    }

    /**
     * The untrimmed input gets the current-directory command chained on, e.g. "cd /tmp" becomes
     * "cd /tmp && " plus that command, so the shell reports where it ended up. Without an executor
     * nothing happens and isUpdateDir stays as it was.
     */
    private void handleChangeDir(String command) {
        if (this.terminal != null) {
            command += EXTEND_CMD + OSUtils.getCurrentDirCommand();
            isUpdateDir = true;
            this.terminal.execute(command);
        }
    }

    @Subscribe
    public void onTabMenuEvent(TabMenuEvent event) {
        // Only events aimed at the "console" tab are handled.
        if (event == null || event.getTarget() == null || !CONSOLE_TAB_ID.equals(event.getTarget())) {
            return;
        }
        TabMenuEvent.Option option = event.getOption();
        if (TabMenuEvent.Option.CLEAR.equals(option)) {
            clearHistory();
            if (this.textInput != null) {
                this.textInput.clear();
            }
        }
    }

    /**
     * Tests one text against a chain of checks. The first match wins, and later checks are then
     * skipped. The runnable is queued with Platform.runLater, so it runs after handleCommand has
     * returned and cleared the input. EQUAL ignores case but STARTS_WITH does not, so "CD /x" is
     * sent to the shell without a directory update.
     */
    public class CommandChecker {
        public static final int EQUAL = 0;
        public static final int STARTS_WITH = 1;
        private final String text;
        private boolean matched;

        public CommandChecker(String text) {
            this.text = text;
        }

        public boolean isMatched() {
            return matched;
        }

        public CommandChecker check(String command, int mode, Runnable runnable) {
            if (!matched) {
                if (EQUAL == mode) {
                    if (this.text.equalsIgnoreCase(command)) {
                        Platform.runLater(runnable);
                        this.matched = true;
                    }
                } else if (STARTS_WITH == mode) {
                    if (this.text.startsWith(command)) {
                        Platform.runLater(runnable);
                        this.matched = true;
                    }
                }
            }
            return this;
        }

        /**
         * Each entry is checked in list order with the same runnable; for example "cd\\foo" fails
         * "cd " and matches "cd\\".
         */
        public CommandChecker check(List<String> commands, int mode, Runnable runnable) {
            if (commands != null) {
                commands.forEach(cmd -> this.check(cmd, mode, runnable));
            }
            return this;
        }

    }
}
