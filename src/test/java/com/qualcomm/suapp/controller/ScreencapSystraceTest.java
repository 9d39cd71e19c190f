/*
 * Drives the real main window on the FX thread through the Fx helper to check the workspace
 * screenshot button and the systrace dialog, and builds systrace command objects directly to check
 * their command strings. One-time setup starts the toolkit, records the windows already open,
 * shows the main window, puts both stub devices in device mode and selects the Alpha stub phone;
 * teardown closes only windows opened since then. The GUI tests share that main window and the
 * properties store, so each sets the properties it relies on before it clicks. Helpers look up
 * typed controls by id, list screenshot files and read a trace file as text, giving empty text
 * while it is absent.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.model.SystraceJellyBeanLower;
import com.qualcomm.suapp.model.SystraceJellyBeanUpper;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.testsupport.Fx;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import static com.qualcomm.suapp.controller.DeviceChoiceTest.ALPHA;
import static com.qualcomm.suapp.controller.DeviceChoiceTest.BETA;
import static com.qualcomm.suapp.controller.DeviceChoiceTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S12: the workspace screenshot lands in the saved folder with a 24-hour time in its name.
 * S13: the systrace dialog runs the script, keeps its settings and refuses a missing output
 * folder; the command it builds stays the same on every generate. A bare output file name is
 * written in the working directory (it threw); below SDK 18 a checked sched is traced (it was
 * turned off).
 */
class ScreencapSystraceTest {

    /**
     * Loaded once so warning dialogs can be found by the exact localized text under the keys
     * systraceEmptyPath and invalidSystraceOutputPath.
     */
    private static final ResourceBundle STRINGS = ResourceBundle.getBundle("resources/strings");
    /**
     * Windows already open before this class started; closeApp closes only windows opened after
     * them, leaving earlier windows alone.
     */
    private static List<Window> before;
    /**
     * Shared by every test here; its scene holds the #screencap and #systrace buttons.
     */
    private static Stage main;

    @BeforeAll
    static void startApp() {
        Fx.start();
        before = MainAppTest.openWindows();
        main = MainAppTest.showMain();
        // Both stubs are put in device mode before ALPHA is selected, so the screencap button
        // awaited below has a device to act on.
        ActionListTest.setMode(ALPHA, "device");
        ActionListTest.setMode(BETA, "device");
        DeviceChoiceTest.selectDevice(main, ALPHA, "Alpha_Stub_Phone");
    }

    @AfterAll
    static void closeApp() {
        MainAppTest.closeWindowsOpenedSince(before);
    }

    @Test
    void screencapLandsInTheSavedFolderNamedWithTheTimeOfDay() throws IOException {
        // A fresh folder with a random suffix starts empty, so the single-file check below cannot
        // see an older screenshot.
        Path dir = Files.createTempDirectory(Paths.get(System.getProperty("user.dir")), "shots");
        // With the folder prompt off, the click saves straight into the folder from the next
        // property, which ends with a separator so a file name can follow; the finally block turns
        // the prompt back on for later tests.
        SmartUtilityProperties.setProperty("workspace_screencap_select_path", "false");
        SmartUtilityProperties.setProperty("workspace_screencap", dir + File.separator);
        try {
            Node screencap = Fx.call(() -> main.getScene().lookup("#screencap"));
            Fx.waitUntil("screencap enabled", () -> !screencap.isDisabled());
            Fx.run(() -> click(screencap));
            // Requires exactly one file that has content, since the file can exist before it has
            // been written.
            Fx.waitUntil("a screenshot in the folder", () -> shots(dir).length == 1 && shots(dir)[0].length() > 0);
            String name = shots(dir)[0].getName();
            assertTrue(name.matches("screencap-\\d{14}\\.png"), name);
            // Characters 10 to 23 are the 14 digits after the ten-character prefix screencap-; a
            // name whose hour is 23 parses only because HH is the 24-hour field.
            LocalDateTime taken = LocalDateTime.parse(name.substring(10, 24), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            // Within five minutes either way of now tolerates a slow run without accepting a fixed
            // or stale stamp.
            assertTrue(Duration.between(taken, LocalDateTime.now()).abs().toMinutes() < 5, name);
        } finally {
            SmartUtilityProperties.setProperty("workspace_screencap_select_path", "true");
        }
    }

    @Test
    void systraceDialogRunsTheScriptKeepsItsSettingsAndRefusesAMissingFolder() throws IOException {
        // Deleted first so the wait below can only see this run's output.
        Path out = Paths.get(System.getProperty("user.dir"), "systrace-test.html");
        Files.deleteIfExists(out);
        // basedir falls back to the current directory when unset, and the path is made absolute
        // because the reopened dialog is compared against this exact text.
        String script = Paths.get(System.getProperty("basedir", "."), "stubs", "systrace", "systrace.py")
                .toAbsolutePath().toString();
        // An empty stored script path makes the dialog open with the systraceEmptyPath warning,
        // which has to be dismissed before the fields are filled.
        SmartUtilityProperties.setProperty("systrace_path", "");

        Stage dialog = openSystrace();
        Stage warning = DeviceChoiceTest.dialogWithText(STRINGS.getString("systraceEmptyPath"));
        Fx.run(() -> click(warning.getScene().lookup("#okButton")));
        Fx.run(() -> {
            field(dialog, "#systracePath").setText(script);
            field(dialog, "#outputPath").setText(out.toString());
            field(dialog, "#duration").setText("1");
            field(dialog, "#buffer").setText("1024");
            // Every checkbox is cleared first so only gfx and sched end up selected, which gives
            // the later check that input stays unselected its meaning.
            dialog.getScene().getRoot().lookupAll(".check-box").forEach(n -> ((CheckBox) n).setSelected(false));
            box(dialog, "#gfx").setSelected(true);
            box(dialog, "#sched").setSelected(true);
            click(dialog.getScene().lookup("#okButton"));
        });
        // read gives empty text while the file is missing, so this polls until the closing html
        // tag shows the script finished writing.
        Fx.waitUntil("the trace file", () -> read(out).contains("</html>"));
        String html = read(out);
        assertTrue(html.contains("gfx") && html.contains("sched"), html);

        // Reopening must show the values entered above, proving the dialog kept them.
        Stage again = openSystrace();
        Fx.run(() -> {
            assertEquals(script, field(again, "#systracePath").getText());
            assertEquals(out.toString(), field(again, "#outputPath").getText());
            assertEquals("1", field(again, "#duration").getText());
            assertEquals("1024", field(again, "#buffer").getText());
            assertTrue(box(again, "#gfx").isSelected() && box(again, "#sched").isSelected()
                    && !box(again, "#input").isSelected());
            // A parent folder that does not exist has to be refused with a warning while the
            // dialog stays open.
            field(again, "#outputPath").setText(Paths.get(System.getProperty("user.dir"), "no-such-folder", "t.html").toString());
            click(again.getScene().lookup("#okButton"));
        });
        Stage refused = DeviceChoiceTest.dialogWithText(STRINGS.getString("invalidSystraceOutputPath"));
        Fx.run(() -> click(refused.getScene().lookup("#okButton")));
        assertTrue(Fx.call(again::isShowing));
        // Cancel closes this dialog so later tests open a fresh one.
        Fx.run(() -> click(again.getScene().lookup("#cancelButton")));
        Fx.waitUntil("systrace dialog closed", () -> !again.isShowing());
    }

    @Test
    void systraceCommandKeepsItsOwnOptionsAndTagsOnEveryGenerate() {
        Fx.run(() -> {
            // The second object exists only to check that building it leaves the first one's
            // options and tags unchanged.
            SystraceJellyBeanUpper first = new SystraceJellyBeanUpper("a.py", "a.html", "1", "8", Arrays.asList("gfx"));
            new SystraceJellyBeanUpper("b.py", "b.html", "2", "9", Arrays.asList("sched"));
            String command = first.generate().getCommands().get(0);
            // python, the script, --time, --buf-size, -o with the output, then each tag followed
            // by a space, hence the trailing space.
            assertEquals("python a.py --time=1 --buf-size=8 -o a.html gfx ", command);
            // Repeated generate calls must give identical text.
            assertEquals(command, first.generate().getCommands().get(0));
        });
    }

    @Test
    void systraceTakesABareOutputFileNameInTheWorkingDirectory() throws IOException {
        Path out = Paths.get(System.getProperty("user.dir"), "systrace-bare.html");
        Files.deleteIfExists(out);
        // Storing the script path beforehand lets the dialog open without the empty-path warning,
        // so no warning is dismissed here.
        SmartUtilityProperties.setProperty("systrace_path", Paths.get(System.getProperty("basedir", "."),
                "stubs", "systrace", "systrace.py").toAbsolutePath().toString());
        Stage dialog = openSystrace();
        Fx.run(() -> {
            // A name with no folder part; the trace is expected at out, in the working directory.
            field(dialog, "#outputPath").setText("systrace-bare.html");
            field(dialog, "#duration").setText("1");
            field(dialog, "#buffer").setText("1024");
            click(dialog.getScene().lookup("#okButton"));
        });
        Fx.waitUntil("the trace file in the working directory", () -> read(out).contains("</html>"));
    }

    @Test
    void systraceBelowSdk18TurnsTheSchedulerOffOnlyWhenSchedIsUnchecked() {
        // Index 3 of the generated command list is the one carrying the trace options.
        String checked = new SystraceJellyBeanLower("a.py", "a.html", "1", "8", Arrays.asList("sched", "freq"))
                .generate().getCommands().get(3);
        String unchecked = new SystraceJellyBeanLower("a.py", "a.html", "1", "8", Arrays.asList("freq"))
                .generate().getCommands().get(3);
        // With sched among the tags the option must be absent; without it, --no-cpu-sched appears
        // alongside --cpu-freq from the freq tag.
        assertFalse(checked.contains("--no-cpu-sched"), checked);
        assertTrue(unchecked.contains("--no-cpu-sched") && unchecked.contains("--cpu-freq"), unchecked);
    }

    /** Clicks the workspace's systrace button; the dialog waits in its own event loop. */
    private static Stage openSystrace() {
        Node systrace = Fx.call(() -> main.getScene().lookup("#systrace"));
        // runLater rather than Fx.run, since the click does not return while the dialog is open;
        // dialogWith then finds it by its #systracePath field.
        Platform.runLater(() -> click(systrace));
        return DeviceChoiceTest.dialogWith("#systracePath");
    }

    private static TextField field(Stage dialog, String id) {
        return (TextField) dialog.getScene().lookup(id);
    }

    private static CheckBox box(Stage dialog, String id) {
        return (CheckBox) dialog.getScene().lookup(id);
    }

    private static File[] shots(Path dir) {
        // listFiles gives null when the folder cannot be listed; the empty array keeps the wait's
        // length checks from throwing.
        File[] files = dir.toFile().listFiles((d, n) -> n.startsWith("screencap-"));
        return files == null ? new File[0] : files;
    }

    private static String read(Path file) {
        try {
            // A missing file and a read error both give empty text, so callers can poll before
            // anything is written.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
