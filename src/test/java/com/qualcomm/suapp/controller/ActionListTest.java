/*
 * Drives the real main window's action list end to end: each test picks a device state with
 * ensureOnline or goOffline, opens an option from the issue menus or from a JSON text,
 * double-clicks commands, and waits for workspace lines, dialogs, files of the adb stub or
 * su_log.txt. Every read or change of the scene goes through Fx.call or Fx.run, and each wait
 * polls with Fx.waitUntil, since the app updates asynchronously. The static main stage and the
 * window snapshot in before are shared by all tests. A test does not undo the device mode or
 * opened option of the previous one, so each starts by setting the state it needs.
 */
package com.qualcomm.suapp.controller;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.AutoConnectEvent;
import com.qualcomm.suapp.model.Device;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.testsupport.Fx;
import com.qualcomm.triage.chipset.TriageJsonParser;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.UIElement;
import com.sun.security.auth.module.UnixSystem;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S5-S8 and S10 through the real main window, the shipped chipset files (Android 12, sm8150) and the
 * stand-in device Alpha; also the parameter checks (a field checked against another field's type,
 * a separator added to a path by chance) and the reboot confirmation (auto connect posted before
 * the answer). The public helpers here are used by ChipsetMenuTest and ParsersTest too.
 */
public class ActionListTest {

    /**
     * Serial of the device the adb stub serves; "adb devices" lists it as the serial, a tab and
     * its state, and the waits match on exactly that form.
     */
    public static final String ALPHA = "8f3a21c9";
    /**
     * Text that #deviceStatus shows while this device is connected; in the bootloader the label
     * reads this text followed by " <Fastboot>".
     */
    public static final String ALPHA_MODEL = "Alpha_Stub_Phone";
    /**
     * Warning texts are read from the app's own bundle by key, because the window search compares
     * label text exactly.
     */
    public static final ResourceBundle STRINGS = ResourceBundle.getBundle("resources/strings");

    /**
     * Windows that were open before this class started; closeApp closes only those opened after
     * it, so windows of other classes stay untouched.
     */
    private static List<Window> before;
    /**
     * One main stage for the whole class; tests share its action list, workspace and device
     * selection.
     */
    private static Stage main;

    @BeforeAll
    static void startApp() {
        // The snapshot is taken before startMain so the new main window counts as opened since and
        // is closed in closeApp.
        before = MainAppTest.openWindows();
        main = startMain();
    }

    @AfterAll
    static void closeApp() {
        // Writes the plugged-in mode again so the device is left connected for the classes that
        // run next, whatever mode a failing test left behind.
        setMode(ALPHA, "device");
        MainAppTest.closeWindowsOpenedSince(before);
    }

    @Test
    void aCommandRunsOnTheDeviceAndADoubleClickOnARunningCommandStopsIt() throws IOException {
        ensureOnline(main);
        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        clearWorkspace(main);

        // The command's output goes both to the workspace list and to su_log.txt; both are checked
        // below.
        doubleClick(main, "Read DSP error log");
        String line = "01-01 10:00:00.153 E/q6asm   (    0): q6asm_run: DSP returned error[ADSP_EBADPARAM]";
        waitWorkspaceLine(main, line);
        assertTrue(suLog().contains(line));

        // The element is fetched before the double-click so its running flag can be polled while
        // it runs.
        CommandModel logcat = (CommandModel) element(main, "Logcat (time limit)");
        doubleClick(main, "Logcat (time limit)");
        Fx.waitUntil("logcat lines in su_log.txt", () -> suLog().contains("ActivityManager"));
        assertTrue(logcat.isCommandRunning());
        // The stop button must be enabled while a command runs.
        assertFalse(Fx.call(((Node) lookup(main, "#stopButton"))::isDisabled), "stop disabled while running");
        // A double-click on a command that is still running stops it instead of starting a second
        // run.
        doubleClick(main, "Logcat (time limit)");
        Fx.waitUntil("logcat stopped", () -> !logcat.isCommandRunning());
        // The flag alone could drop while the process still writes, so the log file itself must
        // stop growing.
        assertStopsGrowing(Paths.get(FileUtils.getSuLogPath()));
    }

    @Test
    void aCommandStartedWhileAnotherRunsStopsThatOneAndKeepsRunning() {
        ensureOnline(main);
        openOption(main, "TOOLS", "Live logs", "Logs");
        clearWorkspace(main);
        CommandModel kernel = (CommandModel) element(main, "Kernel log");
        CommandModel logcat = (CommandModel) element(main, "Logcat");
        doubleClick(main, "Kernel log");
        // The pause lets the kernel log start, so the logcat start finds a running command to
        // stop.
        Fx.sleep(1000);
        doubleClick(main, "Logcat");
        // The kernel log ends after the logcat has started; its end must not stop the logcat.
        Fx.sleep(2000);
        assertFalse(kernel.isCommandRunning());
        assertTrue(logcat.isCommandRunning());
        Fx.waitUntil("logcat lines in su_log.txt", () -> suLog().contains("ActivityManager"));
        doubleClick(main, "Logcat");
        Fx.waitUntil("logcat stopped", () -> !logcat.isCommandRunning());
    }

    @Test
    void commandKindsRunAsTheirAttributesSay() throws IOException {
        ensureOnline(main);
        // Pulled files land in the log working folder; old dumps are deleted so the exists check
        // below cannot pass on files from an earlier run.
        Path log = Paths.get(FileUtils.getLogWorkingDir());
        for (String f : new String[]{"audio_dump_1.txt", "audio_dump_2.txt"}) {
            Files.deleteIfExists(log.resolve(f));
        }
        openOption(main, "AUDIO", "Speaker calibration and codec registers", "Audio dumps");
        // TEXT parameter with SEMICOLON_PARAM: one pull per value.
        doubleClick(main, "Pull device files");
        // One field holding both paths joined by a semicolon.
        fillParameters(main, "/sdcard/audio_dump_1.txt;/sdcard/audio_dump_2.txt");
        Fx.waitUntil("both files pulled into the log folder", () -> Files.exists(log.resolve("audio_dump_1.txt"))
                && Files.exists(log.resolve("audio_dump_2.txt")));

        // SELECTABLE: Execute runs the checked commands.
        openOption(main, "AUDIO", "No sound from speaker", "Collect audio state");
        // Only this item is checked, so only its command runs on Execute.
        check(main, "Android SDK level");
        click(lookup(main, "#executeButton"));
        waitWorkspaceLine(main, "31");
        // SELECTABLE_MERGED: the checked items run through base_command.
        openOption(main, "AUDIO", "No sound from speaker", "Audio state in one shell");
        check(main, "Files on sdcard");
        click(lookup(main, "#executeButton"));
        // The printed line shows the checked item's command, followed by "; ", inside the single
        // shell string.
        waitWorkspaceLine(main, "adb shell \"ls /sdcard; \"");
        waitWorkspaceLine(main, "audio_dump_1.txt");

        // TOGGLEABLE: each run writes the other value; its online message opens the linked options.
        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        // The device file sits in the stub's folder; deleting it means the wait below only passes
        // once the command has written it.
        Path verbose = deviceFile(ALPHA, "sys/kernel/debug/audio/verbose_log");
        Files.deleteIfExists(verbose);
        doubleClick(main, "Verbose audio log");
        // Answering Yes replaces the action list with the options this message links to, checked
        // next.
        click(dialogWithText(main, "Verbose audio logging was switched. Reproduce the problem now. "
                + "Is the speaker still silent?").getScene().lookup("#btnYes"));
        assertEquals(Arrays.asList("Save DSP log with time", "Show last lines of DSP log"), names(main));
        Fx.waitUntil("verbose log written", () -> Files.exists(verbose));
        // The value of the first run is kept; the second run must write the other one.
        String first = read(verbose).trim();
        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        doubleClick(main, "Verbose audio log");
        click(dialogWithText(main, "Verbose audio logging was switched. Reproduce the problem now. "
                + "Is the speaker still silent?").getScene().lookup("#btnNo"));
        // The No answer opens a different link, one that holds the time-limited logcat.
        assertTrue(names(main).contains("Logcat (time limit)"));
        Fx.waitUntil("verbose log switched", () -> !read(verbose).trim().equals(first));
        // Both values must be 0 or 1; with the inequality already awaited, this means the file was
        // toggled.
        assertTrue(Arrays.asList("0", "1").contains(first) && Arrays.asList("0", "1").contains(read(verbose).trim()));

        // HAS_CURRENT_TIME: the time fills the file name in the log folder.
        doubleClick(main, "Save DSP log with time");
        // listNames gives an empty list for a missing folder, so the poll keeps trying rather than
        // failing.
        Fx.waitUntil("DSP log saved with the time", () -> listNames(log).stream()
                .anyMatch(n -> n.matches("audio_dsp_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.log")));

        // ENABLE_TIME_TASK: the limit ends a command that would run forever.
        CommandModel logcat = (CommandModel) element(main, "Logcat (time limit)");
        // Selecting the command, without running it, brings up its time-limit field.
        select(main, "Logcat (time limit)");
        TextField limit = lookup(main, "#threadTimeLimit");
        // The value "2" is typed before the run so the command picks it up when it starts.
        Fx.run(() -> limit.setText("2"));
        try {
            doubleClick(main, "Logcat (time limit)");
            Fx.waitUntil("logcat running", logcat::isCommandRunning);
            Fx.waitUntil("logcat ended by the time limit", () -> !logcat.isCommandRunning());
        } finally {
            // Cleared in finally so the value does not stay in the field for later tests, even if
            // a wait times out.
            Fx.run(() -> limit.setText(""));
        }
    }

    @Test
    void rebootAsksFirstAndTheDeviceIsFollowedThroughRebootAndBootloader() {
        ensureOnline(main);
        // Collects every AutoConnectEvent posted on the bus from here on; the subscriber stays
        // registered for the rest of the JVM.
        List<AutoConnectEvent> events = new ArrayList<>();
        QcEventBus.register(new Object() {
            @Subscribe
            public void on(AutoConnectEvent event) {
                events.add(event);
            }
        });
        openOption(main, "TOOLS", "Device power", "Reboot");
        Label status = lookup(main, "#deviceStatus");

        doubleClick(main, "Reboot device");
        Stage confirm = dialogWithText(main, "The device will reboot. Continue?");
        // The dialog is left open half a second to show that no auto connect is posted before the
        // user answers.
        Fx.sleep(500);
        assertTrue(events.isEmpty(), "auto connect before the answer");
        click(confirm.getScene().lookup("#okButton"));
        // Exactly one event after OK; a second one would fail the size check.
        Fx.waitUntil("auto connect after OK", () -> events.size() == 1);
        assertEquals(AutoConnectEvent.AutoConnectType.REBOOT, events.get(0).getAutoConnectType());
        // While rebooting the device leaves the adb list, yet the status label keeps showing the
        // model.
        Fx.waitUntil("device rebooting", () -> !adb("devices").contains(ALPHA));
        assertEquals(ALPHA_MODEL, Fx.call(status::getText));
        Fx.waitUntil("device back", () -> adb("devices").contains(ALPHA + "\tdevice"));
        assertEquals(ALPHA_MODEL, Fx.call(status::getText));
        // The selection survives the reboot.
        assertTrue(DeviceChoiceController.get().isDeviceSelected());

        try {
            doubleClick(main, "Reboot to bootloader");
            Fx.waitUntil("fastboot label", () -> (ALPHA_MODEL + " <Fastboot>").equals(status.getText()));
            // The newest event, not the first, belongs to this bootloader reboot.
            assertEquals(AutoConnectEvent.AutoConnectType.FASTBOOT, events.get(events.size() - 1).getAutoConnectType());
            Fx.waitUntil("device in the bootloader", () -> run("fastboot", "devices").contains(ALPHA));
        } finally {
            // Runs even when a wait fails: the device is rebooted out of fastboot and awaited, so
            // later tests find it online.
            run("fastboot", "-s", ALPHA, "reboot");
            Fx.waitUntil("device back from the bootloader", () -> adb("devices").contains(ALPHA + "\tdevice"));
        }
    }

    @Test
    void parametersAreCheckedEachAgainstItsOwnType() throws Exception {
        // Offline mode prints commands instead of running them, so these checks need no device.
        goOffline(main);
        openOption(main, "AUDIO", "Speaker calibration and codec registers", "Codec registers and calibration");
        doubleClick(main, "Push register CSV");
        fillParameters(main, "");
        // An empty field is refused with the emptyParam warning, a missing file with
        // wrongFileParam.
        closeWarning(main, STRINGS.getString("emptyParam"));
        doubleClick(main, "Push register CSV");
        fillParameters(main, "/no/such/file.csv");
        closeWarning(main, STRINGS.getString("wrongFileParam"));

        openOption(main, "AUDIO", "Speaker calibration and codec registers", "Audio dumps");
        doubleClick(main, "Pull DSP log to folder");
        fillParameters(main, "/no/such/folder");
        // A missing folder is refused with wrongPathParam, a warning distinct from the file one.
        closeWarning(main, STRINGS.getString("wrongPathParam"));
        clearWorkspace(main);
        // A real folder passes the check; the printed pull line must end with the folder path
        // exactly.
        Path folder = Files.createTempDirectory("dsp");
        doubleClick(main, "Pull DSP log to folder");
        fillParameters(main, folder.toString());
        // The placeholder ends the line, so no separator is added.
        waitWorkspaceLine(main, "adb pull /sdcard/audio_dsp.log " + folder);

        // Five fields: with the field paired to the type of another, "d" was checked as the FILE.
        Path file = Files.createTempFile("params", ".txt");
        // One issue with one option "Five" holding one command with five fields, where only the
        // fifth has the FILE type; "d" must pass as TEXT.
        String json = "{\"issues\":[{\"name\":\"Five\",\"description\":\"Five parameters\",\"options\":[{\"text\":\"Five\","
                + "\"commands\":[{\"name\":\"Five parameters\",\"data\":[\"echo {params-0} {params-1} {params-2} {params-3} {params-4}\"],"
                + "\"attributes\":[\"HAS_PARAMS\"],\"param_properties\":[{\"type\":\"TEXT\",\"title\":\"a\"},{\"type\":\"TEXT\",\"title\":\"b\"},"
                + "{\"type\":\"TEXT\",\"title\":\"c\"},{\"type\":\"TEXT\",\"title\":\"d\"},{\"type\":\"FILE\",\"title\":\"file\"}]}]}]}]}";
        // The option is put in the action list straight from the JSON, without the shipped chipset
        // files.
        listOptions(json);
        doubleClick(main, "Five");
        doubleClick(main, "Five parameters");
        fillParameters(main, "a", "b", "c", "d", file.toString());
        waitWorkspaceLine(main, "echo a b c d " + file);
        // No wrongFileParam warning may be open anywhere, so no text field was checked as a file.
        assertTrue(Fx.call(() -> findWindowWithText(main, STRINGS.getString("wrongFileParam")).isEmpty()));
    }

    @Test
    void aLinkWorksBeforeItsAnchorIsClickedAndAGivenUpRunLeavesNoFilledInValues() {
        goOffline(main);
        // "Anchored" carries anchor "here" and three commands; "Linked" only points to that
        // anchor, and is opened here without "Anchored" having been clicked.
        String json = "{\"issues\":[{\"name\":\"Own\",\"description\":\"Own\",\"options\":["
                + "{\"text\":\"Anchored\",\"anchor\":\"here\",\"commands\":["
                + "{\"name\":\"Two lines\",\"data\":[\"echo first {params-0}\",\"echo second {params-1}\"],"
                + "\"attributes\":[\"HAS_PARAMS\"],\"param_properties\":[{\"type\":\"TEXT\",\"title\":\"a\"},{\"type\":\"TEXT\",\"title\":\"b\"}]},"
                + "{\"name\":\"Toggle\",\"data\":[\"echo {toggle:on|off} {params-0}\"],"
                + "\"attributes\":[\"TOGGLEABLE\",\"HAS_PARAMS\"],\"param_properties\":[{\"type\":\"TEXT\",\"title\":\"a\"}]},"
                + "{\"name\":\"Timed\",\"data\":[\"echo {current_time} {params-0}\"],"
                + "\"attributes\":[\"HAS_CURRENT_TIME\",\"HAS_PARAMS\"],\"param_properties\":[{\"type\":\"TEXT\",\"title\":\"a\"}]}]},"
                + "{\"text\":\"Linked\",\"link_to\":\"here\"}]}]}";
        listOptions(json);
        doubleClick(main, "Linked");
        assertEquals(Arrays.asList("Two lines", "Toggle", "Timed"), names(main));
        clearWorkspace(main);

        // A placeholder in each line: one field for each.
        doubleClick(main, "Two lines");
        // Each data line has its own placeholder, so the dialog shows two fields, params-0 and
        // params-1.
        fillParameters(main, "a", "b");
        waitWorkspaceLine(main, "echo second b");
        assertTrue(items(main, "#workspaceContent").contains("echo first a"));

        // A refused parameter gives the run up; the next run fills the lines afresh.
        doubleClick(main, "Toggle");
        // The empty value is refused and the run given up; the retry with "x" must print only the
        // toggle word and the new value.
        fillParameters(main, "");
        closeWarning(main, STRINGS.getString("emptyParam"));
        doubleClick(main, "Toggle");
        fillParameters(main, "x");
        waitWorkspaceLine(main, "echo off x");

        CommandModel timed = (CommandModel) element(main, "Timed");
        doubleClick(main, "Timed");
        fillParameters(main, "");
        closeWarning(main, STRINGS.getString("emptyParam"));
        // The command text after the refused run, with y put in; if the refused run had left a
        // time filled in, this would equal the printed line.
        String first = Fx.call(() -> timed.getCommands().get(0)).replace("{params-0}", "y");
        // A pause over one second makes a freshly filled time differ from any time the refused run
        // could have left.
        Fx.sleep(1100);
        doubleClick(main, "Timed");
        fillParameters(main, "y");
        Fx.waitUntil("timed line", () -> items(main, "#workspaceContent").stream()
                .anyMatch(l -> l.matches("echo \\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d y")));
        assertFalse(items(main, "#workspaceContent").contains(first), first);
    }

    @Test
    void analyzeShowsTheExpectedErrorsAndTheMessageOpensTheLinkedOptions() {
        ensureOnline(main);
        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        clearWorkspace(main);
        doubleClick(main, "Read DSP error log");
        waitWorkspaceLine(main, "01-01 10:00:01.240 I/audio_hw_primary(  612): out_standby: enter: stream (0xe1c2d000) usecase(1: low-latency-playback)");
        // Analysis starts only after the command ended, so it reads the whole log.
        Fx.waitUntil("command finished", () -> !((CommandModel) element(main, "Read DSP error log")).isCommandRunning());

        analyze(main, "Read DSP error log");
        // Three lines: a heading and the two matching error lines of the log.
        Fx.waitUntil("errors in the Actions tab", () -> items(main, "#actionsContent").size() == 3);
        List<String> actions = Fx.call(() -> items(main, "#actionsContent"));
        assertEquals("The DSP rejected an audio command:", actions.get(0));
        assertTrue(actions.subList(1, 3).stream().allMatch(l -> l.contains("q6asm_callback: cmd = 0x10dbd returned error")), actions.toString());
        // Yes opens the options linked from the analysis message.
        click(dialogWithText(main, "The DSP rejected an audio command. Collect the codec state?")
                .getScene().lookup("#btnYes"));
        assertEquals(Arrays.asList("Codec registers", "Last DSP log lines"), names(main));

        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        analyze(main, "Read DSP error log");
        // No opens another link; the list below is what it shows.
        click(dialogWithText(main, "The DSP rejected an audio command. Collect the codec state?")
                .getScene().lookup("#btnNo"));
        // link_to "speaker": the commands of the anchored option.
        assertEquals(Arrays.asList("Read DSP error log", "Check SVS2 mode", "Verbose audio log",
                "Logcat (time limit)", "Save DSP log with time", "Systrace"), names(main));
    }

    @Test
    void analyzeWithoutTheErrorOrOnAnEmptyLogSaysSo() {
        ensureOnline(main);
        openOption(main, "DISPLAY", "Screen flicker", "Panel checks");
        clearWorkspace(main);
        doubleClick(main, "Read panel log");
        waitWorkspaceLine(main, "01-01 10:00:05.338 I/fb      (    0): fb_blank: blank done");
        Fx.waitUntil("command finished", () -> !((CommandModel) element(main, "Read panel log")).isCommandRunning());
        analyze(main, "Read panel log");
        // The Actions list must hold only the not-found text, so no stale error lines remain.
        Fx.waitUntil("not found text", () -> items(main, "#actionsContent")
                .equals(Arrays.asList("No display underrun found in the log.")));

        // After clearing, analysis has no log lines and shows the emptyLog warning instead.
        clearWorkspace(main);
        analyze(main, "Read panel log");
        closeWarning(main, STRINGS.getString("emptyLog"));
    }

    @Test
    void startRunsTheLogCaptureAfterTheUtilityLinesAndStopEndsIt() {
        ensureOnline(main);
        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        clearWorkspace(main);
        // Selecting a command that has a capture shows the start and stop controls.
        select(main, "Read DSP error log");
        Node startStop = lookup(main, "#startStopView");
        assertTrue(Fx.call(startStop::isVisible));
        Node stop = lookup(main, "#stopButton");
        click(lookup(main, "#startButton"));
        waitWorkspaceLine(main, "adb shell \"logcat -v time -f /dev/kmsg | cat /proc/kmsg\"");
        List<String> lines = Fx.call(() -> items(main, "#workspaceContent"));
        // The line just before the capture command is the logcat clear, so old logcat lines are
        // dropped first.
        assertEquals("adb logcat -c", lines.get(lines.indexOf("adb shell \"logcat -v time -f /dev/kmsg | cat /proc/kmsg\"") - 1));
        Fx.waitUntil("stop enabled", () -> !stop.isDisabled());
        // Output in su_log.txt shows the capture really runs.
        Fx.waitUntil("capture output", () -> !suLog().isEmpty());
        click(stop);
        Fx.waitUntil("stop disabled", stop::isDisabled);
        assertStopsGrowing(Paths.get(FileUtils.getSuLogPath()));
    }

    @Test
    void offlineModePrintsTheCommandsInsteadOfRunningThem() throws IOException {
        goOffline(main);
        Path verbose = deviceFile(ALPHA, "sys/kernel/debug/audio/verbose_log");
        Files.deleteIfExists(verbose);
        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        // The option's offline message appears in the workspace label.
        Label message = lookup(main, "#workspaceMessageLabel");
        Fx.waitUntil("offline message of the option",
                () -> "Offline: the speaker check commands are printed, not run.".equals(message.getText()));
        clearWorkspace(main);
        doubleClick(main, "Verbose audio log");
        // The pattern takes either toggle value, since the printed one depends on the state left
        // by earlier runs.
        Fx.waitUntil("command printed", () -> items(main, "#workspaceContent").stream()
                .anyMatch(l -> l.matches("adb shell \"echo [01] > /sys/kernel/debug/audio/verbose_log\"")));
        Fx.sleep(1000);
        // The message of this command is online only, and nothing ran on the device.
        assertTrue(Fx.call(() -> findWindowWithText(main, "Verbose audio logging was switched. Reproduce the "
                + "problem now. Is the speaker still silent?").isEmpty()));
        // The device file was never written, so the command was printed only.
        assertFalse(Files.exists(verbose));
        assertEquals("Offline", Fx.call(((Label) lookup(main, "#deviceStatus"))::getText));
    }

    // ---- helpers, also used by ChipsetMenuTest and ParsersTest ----

    /**
     * Starts the real main class on a new stage, with the shipped default chipset. The issue menus
     * hand clicks to the first action list of the JVM (ActionController keeps its first listener),
     * so that one is forgotten first: another test may have started a main window already.
     */
    public static Stage startMain() {
        // The field is nulled through MainAppTest.setStatic in the step handed to
        // MainAppTest.startMain.
        return MainAppTest.startMain(() -> MainAppTest.setStatic(ActionController.class, "mActionController", null));
    }

    /** Selects the stand-in Alpha through the device dialog unless it is the connected device. */
    public static void ensureOnline(Stage main) {
        // Lookup happens once; the Label is then read on the FX thread through Fx.call.
        Label status = lookup(main, "#deviceStatus");
        // Both checks are needed: a device can be selected while the label shows another text.
        if (DeviceChoiceController.get().isDeviceSelected() && ALPHA_MODEL.equals(Fx.call(status::getText))) {
            return;
        }
        // The mode file is written first so the stub reports the device as plugged in.
        setMode(ALPHA, "device");
        Fx.waitUntil("Alpha plugged in", () -> adb("devices").contains(ALPHA + "\tdevice"));
        // A click on the status label opens the device dialog.
        click(status);
        // Owner null: the dialog is searched among all windows by its two selectors.
        Stage dialog = dialogWith("#listView", "#okButton");
        @SuppressWarnings("unchecked")
        ListView<Device> list = (ListView<Device>) dialog.getScene().lookup("#listView");
        // The list may fill only after the dialog opens, so the wait polls until the device
        // appears.
        Fx.waitUntil("Alpha listed", () -> list.getItems().stream().anyMatch(d -> ALPHA.equals(d.getDeviceId())));
        // findFirst().get() is safe here because the wait above proved the device is listed.
        Fx.run(() -> list.getSelectionModel().select(list.getItems().stream()
                .filter(d -> ALPHA.equals(d.getDeviceId())).findFirst().get()));
        click(dialog.getScene().lookup("#okButton"));
        // The label shows the model once the app has connected.
        Fx.waitUntil("Alpha connected", () -> ALPHA_MODEL.equals(status.getText()));
    }

    /** Unplugs the connected device if any, then answers No to the device question. */
    public static void goOffline(Stage main) {
        Label status = lookup(main, "#deviceStatus");
        // Without a selected device and with an empty execution mode, the next issue click asks
        // whether to debug on a device.
        unplugAndForgetMode();
        clickIssue(main, "AUDIO", "No sound from speaker");
        // No answers that question and sets offline mode.
        click(dialogWithText(main, STRINGS.getString("debugOnDevice")).getScene().lookup("#btnNo"));
        Fx.waitUntil("offline", () -> "Offline".equals(status.getText()));
    }

    /**
     * Waits until the connected device, if any, is gone after an unplug (it is plugged back in at
     * once, but stays unselected), and clears the execution mode, so the next issue asks again.
     */
    public static void unplugAndForgetMode() {
        if (DeviceChoiceController.get().isDeviceSelected()) {
            String serial = DeviceChoiceController.get().getSelectedDeviceId();
            // The stub drops the device from its list; the app then loses the selection.
            setMode(serial, "unplugged");
            try {
                Fx.waitUntil("device gone", () -> !DeviceChoiceController.get().isDeviceSelected());
            } finally {
                // In finally so the device is plugged back in even if the wait times out.
                setMode(serial, "device");
            }
        }
        // An empty mode makes the next issue click ask the device question again.
        SmartUtilityProperties.setProperty("execution_mode", "");
    }

    /** Clicks the issue in its pane of the issue or utility menu. */
    public static void clickIssue(Stage main, String pane, String issue) {
        // Lookup, selection and the click run in one task on the FX thread, so no other event runs
        // in between.
        Fx.run(() -> {
            // Panes are found by the style class and matched by title; get() throws if no pane or
            // issue matches.
            TitledPane titled = main.getScene().getRoot().lookupAll(".qc-issues-tree").stream()
                    .map(n -> (TitledPane) n).filter(p -> pane.equals(p.getText())).findFirst().get();
            // The pane is expanded so its list is shown before the click.
            titled.setExpanded(true);
            @SuppressWarnings("unchecked")
            ListView<Issue> list = (ListView<Issue>) titled.getContent();
            list.getSelectionModel().select(list.getItems().stream()
                    .filter(i -> issue.equals(i.getName())).findFirst().get());
            // A single click, as the issue menus open an issue on one click.
            fire(list, 1);
        });
    }

    /** Shows the options of the first issue of a chipset JSON text in the action list. */
    static void listOptions(String json) {
        // The JSON text is parsed from UTF-8 bytes as if it were a chipset file; only its first
        // issue is used.
        Issue issue = Fx.call(() -> TriageJsonParser.getIssueFromFile(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).getIssues().get(0));
        // The list gets a copy of the issue's options, so the issue's own list is not handed over.
        Fx.run(() -> ActionController.getInstance(null).notifyActionList(issue, new ArrayList<>(issue.getOptions())));
    }

    /** Clicks the issue and double-clicks one of its options (online: no device question). */
    public static void openOption(Stage main, String pane, String issue, String option) {
        // Online, the issue opens without the device question, so the option can be double-clicked
        // at once.
        clickIssue(main, pane, issue);
        doubleClick(main, option);
    }

    /**
     * The search is narrowed to #action_list_layout because the device dialog also has a
     * #listView.
     */
    public static ListView<UIElement> actionList(Stage main) {
        return Fx.call(() -> {
            @SuppressWarnings("unchecked")
            ListView<UIElement> list = (ListView<UIElement>) main.getScene().lookup("#action_list_layout").lookup("#listView");
            return list;
        });
    }

    /**
     * Names in list order; tests compare whole lists to check which options a link opened.
     */
    public static List<String> names(Stage main) {
        return Fx.call(() -> actionList(main).getItems().stream().map(UIElement::getName).collect(Collectors.toList()));
    }

    /**
     * Missing names fail with an AssertionError that lists the names present, which makes failures
     * readable.
     */
    public static UIElement element(Stage main, String name) {
        return Fx.call(() -> actionList(main).getItems().stream().filter(e -> name.equals(e.getName())).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + names(main))));
    }

    /**
     * One click only selects, two run or stop a command.
     */
    public static void select(Stage main, String name) {
        click(main, name, 1);
    }

    public static void doubleClick(Stage main, String name) {
        click(main, name, 2);
    }

    /**
     * The element is found first, then selected before the click is fired, so the handler sees it
     * as the selected item.
     */
    private static void click(Stage main, String name, int count) {
        UIElement element = element(main, name);
        Fx.run(() -> {
            ListView<UIElement> list = actionList(main);
            list.getSelectionModel().select(element);
            fire(list, count);
        });
    }

    /** Checks the box of a selectable command. */
    public static void check(Stage main, String name) {
        // The check box inside the element's box is ticked directly, without a mouse event.
        UIElement element = element(main, name);
        Fx.run(() -> ((CheckBox) element.getBox().lookup(".check-box")).setSelected(true));
    }

    /**
     * The analyze button works on the selected command, so the select comes first.
     */
    public static void analyze(Stage main, String command) {
        select(main, command);
        click(lookup(main, "#analyzeButton"));
    }

    /**
     * The wait makes later line checks start from an empty workspace.
     */
    public static void clearWorkspace(Stage main) {
        click(lookup(main, "#clearWorkspace"));
        Fx.waitUntil("workspace cleared", () -> items(main, "#workspaceContent").isEmpty());
    }

    /** Fills the fields of the parameter dialog in order and presses OK. */
    public static void fillParameters(Stage main, String... values) {
        // Fields are named params-0, params-1 and so on; more values than fields make the lookup
        // return null and setText throw.
        Stage dialog = dialogWith(main, "#inputTextFieldVbox");
        Fx.run(() -> {
            for (int i = 0; i < values.length; i++) {
                ((TextField) dialog.getScene().lookup("#params-" + i)).setText(values[i]);
            }
        });
        click(dialog.getScene().lookup("#okButton"));
    }

    /** Waits for the warning with this text and presses its OK. */
    public static void closeWarning(Stage main, String text) {
        // The warning is searched among windows owned by the main window, by its exact label text.
        Stage warning = dialogWithText(main, text);
        click(warning.getScene().lookup("#okButton"));
        // Waiting for the close keeps the next dialog search from finding this warning again.
        Fx.waitUntil("warning closed", () -> !warning.isShowing());
    }

    /**
     * The items are copied on the FX thread so callers can read them from the test thread.
     */
    public static List<String> items(Stage main, String listSelector) {
        return Fx.call(() -> {
            @SuppressWarnings("unchecked")
            ListView<String> list = (ListView<String>) main.getScene().lookup(listSelector);
            return new ArrayList<>(list.getItems());
        });
    }

    public static void waitWorkspaceLine(Stage main, String line) {
        Fx.waitUntil("workspace line " + line, () -> items(main, "#workspaceContent").contains(line));
    }

    /**
     * The cast is unchecked; a wrong target type fails with a ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(Stage main, String selector) {
        return Fx.call(() -> (T) main.getScene().lookup(selector));
    }

    /**
     * Fired on the FX thread, where event handlers expect to run.
     */
    public static void click(Node node) {
        Fx.run(() -> fire(node, 1));
    }

    /** Fires a primary click with the count at the node, on the calling thread. */
    static void fire(Node node, int count) {
        // A synthesized primary click at 0,0 with no modifiers and the primary button down;
        // handlers that test getClickCount see count, so 2 acts as a double-click.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Waits for the newest showing window holding every selector. */
    public static Stage dialogWith(String... selectors) {
        // The window is searched again after the wait, so one that closed in between makes get()
        // throw.
        Fx.waitUntil(Arrays.toString(selectors), () -> findWindow(null, selectors).isPresent());
        return Fx.call(() -> findWindow(null, selectors).get());
    }

    /** Waits for the newest window of the main window holding every selector. */
    public static Stage dialogWith(Stage owner, String... selectors) {
        // Only windows whose owner is this very stage, compared by identity, can match.
        Fx.waitUntil(Arrays.toString(selectors), () -> findWindow(owner, selectors).isPresent());
        return Fx.call(() -> findWindow(owner, selectors).get());
    }

    /**
     * Waits for the newest window of the main window (of any window if owner is null) with a label
     * of exactly this text.
     */
    public static Stage dialogWithText(Stage owner, String text) {
        // The text in the wait message names the dialog in a timeout failure.
        Fx.waitUntil("dialog \"" + text + "\"", () -> findWindowWithText(owner, text).isPresent());
        return Fx.call(() -> findWindowWithText(owner, text).get());
    }

    // Windows of other main windows started in this JVM (still subscribed to the bus) are skipped.
    private static Optional<Stage> findWindow(Stage owner, String... selectors) {
        // The reduce keeps the last matching window in Window.getWindows order.
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && w.getScene() != null
                        && (owner == null || ((Stage) w).getOwner() == owner)
                        && Arrays.stream(selectors).allMatch(s -> w.getScene().getRoot().lookup(s) != null))
                .map(w -> (Stage) w).reduce((a, b) -> b);
    }

    /**
     * Labels are found by the .label style class and must be Labeled with text equal to the given
     * one.
     */
    private static Optional<Stage> findWindowWithText(Stage owner, String text) {
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && w.getScene() != null
                        && (owner == null || ((Stage) w).getOwner() == owner)
                        && w.getScene().getRoot().lookupAll(".label").stream()
                        .anyMatch(n -> n instanceof Labeled && text.equals(((Labeled) n).getText())))
                .map(w -> (Stage) w).reduce((a, b) -> b);
    }

    /**
     * An empty string when the file is missing, since read gives "" on any IOException.
     */
    public static String suLog() {
        return read(Paths.get(FileUtils.getSuLogPath()));
    }

    /** The file keeps its size for two seconds: nothing writes to it any more. */
    public static void assertStopsGrowing(Path file) {
        // The first pause lets writes already under way finish; then the sizes two seconds apart
        // must be equal.
        Fx.sleep(1000);
        long size = file.toFile().length();
        Fx.sleep(2000);
        assertEquals(size, file.toFile().length(), file + " still growing");
    }

    /** The stand-in's state folder (stubs/README.md). */
    public static Path stubHome() {
        // ADB_STUB_HOME wins; otherwise the folder is under /tmp, named with the user id, which
        // UnixSystem gives only on Unix.
        String home = System.getenv("ADB_STUB_HOME");
        return Paths.get(home != null ? home : "/tmp/adb-stub-" + new UnixSystem().getUid());
    }

    /** A file of the stand-in device's file system. */
    public static Path deviceFile(String serial, String path) {
        adb("devices"); // creates the device's state on first use
        // Each device has its own folder named by serial, and paths inside it follow the device's
        // own paths without the leading slash.
        return stubHome().resolve(serial).resolve(path);
    }

    /** Puts a file of the device back as shipped in stubs/device. */
    public static void restoreDeviceFile(String serial, String path) throws IOException {
        // Paths are resolved from the basedir property, or the working folder when it is not set.
        Path shipped = Paths.get(System.getProperty("basedir", "."), "stubs", "device", path);
        Files.copy(shipped, deviceFile(serial, path), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Plugs or unplugs a stand-in device (stubs/README.md). */
    public static void setMode(String serial, String mode) {
        try {
            // The mode is a single line in the device's .adb-stub/mode file; IOException is
            // rethrown unchecked so setup steps and finally blocks can call this.
            Files.write(deviceFile(serial, ".adb-stub/mode"), (mode + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String adb(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        // "adb" is put before the arguments and run through the PATH the tests see.
        command.add(0, "adb");
        return run(command.toArray(new String[0]));
    }

    public static String run(String... command) {
        try {
            // Errors are merged into the output, so a failing call still returns its message as
            // text.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so a full pipe cannot leave the process blocked.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            // Both failures end the test through an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so waits keep polling until it exists.
            return "";
        }
    }

    private static List<String> listNames(Path dir) {
        // listFiles gives null when the path is no folder or cannot be read; this then becomes an
        // empty list.
        File[] files = dir.toFile().listFiles();
        return files == null ? new ArrayList<>() : Arrays.stream(files).map(File::getName).collect(Collectors.toList());
    }
}
