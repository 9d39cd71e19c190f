/*
 * Drives the console through synthetic key events fired straight at its input field and asserts on
 * what the output list and the prompt label actually render. A second test bypasses the window and
 * gives TerminalExecutor a TerminalController subclass that collects printed text. Every UI touch
 * goes through Fx.run, and every screen check goes through Fx.waitUntil, which polls on the FX
 * thread every 100 ms for up to 20 seconds. The history steps depend on the commands entered
 * earlier in the same method, so their order matters.
 */
package com.qualcomm.suapp.system.terminal;

import com.qualcomm.suapp.WithMainWindow;
import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.testsupport.Fx;
import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * S15: the console tab of the real main window runs commands in its shell, follows cd in its
 * prompt, walks its history with Up and Down and empties on clear. The lines and the prompt must
 * show at once, also after a switch of tabs.
 */
public class TerminalTest extends WithMainWindow {

    /**
     * The text is set and Enter is pressed as two separate FX tasks, and only the key press
     * submits the line.
     */
    private static void enter(TextField input, String command) {
        Fx.run(() -> input.setText(command));
        key(input, KeyCode.ENTER);
    }

    /**
     * The four false flags are shift, control, alt and meta. The event is dispatched directly to
     * the field, so the field does not need keyboard focus.
     */
    private static void key(TextField input, KeyCode code) {
        Fx.run(() -> Event.fireEvent(input, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
    }

    /** Whether a cell of the list shows the text on screen. */
    private static boolean shown(ListView<String> list, String text) {
        // A row counts only if a cell node exists, is visible, carries the text and has a positive
        // laid-out width. An item that sits in getItems but has not been rendered yet therefore
        // does not pass.
        return list.lookupAll(".list-cell").stream()
                .anyMatch(n -> n.isVisible() && text.equals(((ListCell<?>) n).getText()) && n.getLayoutBounds().getWidth() > 0);
    }

    @Test
    void theConsoleRunsEchoFollowsCdWalksItsHistoryAndClears() throws IOException {
        TabPane tabs = node("#output-tabs");
        // Selects tab index 1 before the console controls are looked up, and the short sleep lets
        // the switch settle.
        Fx.run(() -> tabs.getSelectionModel().select(1));
        Fx.sleep(300);
        TextField input = node("#textInput");
        ListView<String> output = node("#output");
        Label directory = node("#directory");

        enter(input, "echo hello console");
        Fx.waitUntil("echo shown", () -> shown(output, "hello console"));

        // The directory is created under the working directory, and toRealPath resolves it so that
        // the same string is sent to cd and then compared with the prompt and the pwd output.
        Path dir = Files.createTempDirectory(Paths.get(System.getProperty("user.dir")), "console").toRealPath();
        enter(input, "cd " + dir);
        // The prompt must equal the directory followed by the separator from OSUtils, and it must
        // have a non-zero width, which means it is on screen and not just set.
        Fx.waitUntil("prompt in the new directory", () -> directory.getText().equals(dir + OSUtils.getTerminalDirSeparator())
                && directory.getLayoutBounds().getWidth() > 0);
        enter(input, "pwd");
        Fx.waitUntil("pwd shown", () -> shown(output, dir.toString()));

        // The newest entry comes first: one Up gives "pwd", and a second Up gives the cd line
        // before it.
        key(input, KeyCode.UP);
        assertEquals("pwd", Fx.call(input::getText));
        key(input, KeyCode.UP);
        assertEquals("cd " + dir, Fx.call(input::getText));
        // Down after Up walks back to the newer entry.
        key(input, KeyCode.DOWN);
        assertEquals("pwd", Fx.call(input::getText));
        // Two more Downs from the newest entry still leave "pwd", so walking past the end neither
        // clears the field nor wraps around.
        key(input, KeyCode.DOWN);
        key(input, KeyCode.DOWN);
        assertEquals("pwd", Fx.call(input::getText));

        enter(input, "clear");
        // Both checks are needed, because an empty items list alone would not prove that a stale
        // cell stopped showing the old line.
        Fx.waitUntil("cleared", () -> output.getItems().isEmpty() && !shown(output, "hello console"));
    }

    @Test
    void aCommandGivenWhileTheShellStillStartsIsRun() {
        // Copy-on-write, so print can add from any thread while waitUntil reads the list on the FX
        // thread.
        List<String> printed = new CopyOnWriteArrayList<>();
        TerminalExecutor shell = new TerminalExecutor(new TerminalController() {
            @Override
            public void print(String text) {
                printed.add(text);
            }
        });
        // Called right after construction, with no wait for the shell to be ready.
        shell.execute("echo early bird");
        Fx.waitUntil("the early command's output", () -> printed.contains("early bird"));
        // Ends the shell so that no process outlives the test.
        shell.destroy();
    }
}
