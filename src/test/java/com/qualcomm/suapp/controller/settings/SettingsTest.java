/*
 * Opens Edit > Settings on the shared main window and walks its sections in order: the workspace
 * section's fields match the stored properties and a typed buffer size is filtered and saved by
 * Apply, the console section does the same for history size, the quick commands section shows its
 * buffer, then Cancel closes the window. Helpers load the settings file straight from disk, poll
 * it until a key holds a value, fire typed keys through a field's filters and fire one mouse click
 * at a node. Original values are read first and the two changed ones are written back in the
 * finally block.
 */
package com.qualcomm.suapp.controller.settings;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.WithMainWindow;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.testsupport.Fx;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S17: Edit > Settings of the real main window shows the saved values of its three sections;
 * Apply writes them to .config/config.properties, Cancel closes; the number fields take digits
 * only, up to their length.
 */
public class SettingsTest extends WithMainWindow {

    /**
     * Reads the file on disk each call, so a test sees what was actually written rather than a
     * value held in memory.
     */
    private static Properties saved() throws IOException {
        Properties properties = new Properties();
        // Throws when the file is absent or unreadable; awaitSaved turns that into another poll.
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("user.dir"), ".config", "config.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Waits for the value in the settings file: the file is rewritten whole on every change, also
     * by other threads, so a read can meet it half written.
     */
    private static void awaitSaved(String key, String value) {
        Fx.waitUntil(key + " saved", () -> {
            try {
                // A half-written file can load without the key, giving null, which never equals
                // the value, so the poll goes on.
                return value.equals(saved().getProperty(key));
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Types the characters into the field as key strokes, through its filters. Key strokes need
     * the field's skin, which it gets on its first layout pass.
     */
    private static void type(TextField field, String characters) {
        Fx.waitUntil("the field's skin", () -> field.getSkin() != null);
        Fx.run(() -> {
            for (char c : characters.toCharArray()) {
                // Only KEY_TYPED events are fired, one per character with that character as their
                // text, so the field's filters decide what is kept.
                Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
            }
        });
    }

    private static void click(Node node) {
        // One click with count 1 at 0,0, fired straight at the node rather than through the
        // screen.
        Fx.run(() -> Event.fireEvent(node, MainAppTest.mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1)));
    }

    @Test
    void eachSectionShowsItsValuesApplySavesThemCancelClosesAndFieldsTakeDigitsUpToTheirLength() throws IOException {
        // Read with the same defaults the dialog is expected to show, and kept for the finally
        // block.
        String workspaceBuffer = SmartUtilityProperties.getProperty("workspace_buffer_size", "100");
        String consoleBuffer = SmartUtilityProperties.getProperty("console_buffer_size", "100");
        String history = SmartUtilityProperties.getProperty("terminal_history_size", "200");
        String quickBuffer = SmartUtilityProperties.getProperty("quick_commands_buffer_size", "100");
        // The settings window waits for its end inside the menu action, so the action is not
        // awaited here.
        Platform.runLater(() -> MainAppTest.menuItem(main, "settings").fire());
        // Waits for the window that contains the settings accordion.
        Stage settings = MainAppTest.dialogWith("#settingsAccordion");
        try {
            TextField buffer = Fx.call(() -> (TextField) settings.getScene().lookup("#bufferTextField"));
            // Looked up two levels above the field, in its own section, because each section has
            // an #applyButton.
            Button apply = Fx.call(() -> (Button) buffer.getParent().getParent().lookup("#applyButton"));
            assertEquals(workspaceBuffer, Fx.call(buffer::getText));
            assertEquals(SmartUtilityProperties.getProperty("workspace_screencap", System.getProperty("user.dir") + "/"),
                    Fx.call(() -> ((TextField) settings.getScene().lookup("#screencapTextField")).getText()));
            assertTrue(Fx.call(() -> ((CheckBox) settings.getScene().lookup("#screencapCheckBox")).isSelected()));
            // Disabled because nothing has changed yet.
            assertTrue(Fx.call(apply::isDisabled));

            Fx.run(buffer::clear);
            // Letters are dropped and input stops at five digits: from 12a34567 the field keeps 1,
            // 2, 3, 4 and 5 and rejects the a, 6 and 7.
            type(buffer, "12a34567");
            assertEquals("12345", Fx.call(buffer::getText));
            click(apply);
            awaitSaved("workspace_buffer_size", "12345");
            // Disabled again once the change has been applied.
            assertTrue(Fx.call(apply::isDisabled));

            // Lookup returns null until the console section's fields are in the scene, hence the
            // wait.
            click(Fx.call(() -> settings.getScene().lookup("#settingsConsole")));
            Fx.waitUntil("console section", () -> settings.getScene().lookup("#terminalTextField") != null);
            TextField historySize = Fx.call(() -> (TextField) settings.getScene().lookup("#terminalTextField"));
            // The console buffer shares the workspace field's id, so it is looked up within the
            // history field's parent.
            TextField consoleField = Fx.call(() -> (TextField) historySize.getParent().lookup("#bufferTextField"));
            assertEquals(consoleBuffer, Fx.call(consoleField::getText));
            assertEquals(history, Fx.call(historySize::getText));
            Fx.run(historySize::clear);
            // History takes at most three digits: 9x876 keeps 9, 8 and 7 and drops x and 6.
            type(historySize, "9x876");
            assertEquals("987", Fx.call(historySize::getText));
            click(Fx.call(() -> historySize.getParent().getParent().lookup("#applyButton")));
            awaitSaved("terminal_history_size", "987");

            click(Fx.call(() -> settings.getScene().lookup("#quickCommands")));
            // The section is recognised by a third #bufferTextField, neither of the two already
            // seen, holding the stored quick commands size.
            Fx.waitUntil("quick commands section", () -> settings.getScene().getRoot().lookupAll("#bufferTextField").stream()
                    .anyMatch(n -> n != buffer && n != consoleField && quickBuffer.equals(((TextField) n).getText())));
            Fx.sleep(500);

            // Each section has its own #cancelButton; only the visible one is clicked.
            click(Fx.call(() -> settings.getScene().getRoot().lookupAll("#cancelButton").stream()
                    .filter(Node::isVisible).findFirst().get()));
            Fx.waitUntil("settings closed", () -> !settings.isShowing());
            assertFalse(Fx.call(settings::isShowing));
        } finally {
            // Only the two values that Apply changed are restored; the others were only read.
            SmartUtilityProperties.setProperty("workspace_buffer_size", workspaceBuffer);
            SmartUtilityProperties.setProperty("terminal_history_size", history);
            // Also closes the window when an assertion failed while it was open.
            Fx.run(settings::close);
        }
    }
}
