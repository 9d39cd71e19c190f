/*
 * Drives the quick commands panel of the main window with device ALPHA chosen: output tabs and log
 * files, the limit of three running commands, the tab menu, Stop all, auto-focus, the collapsible
 * panel, a stop in the middle of a command of several lines, xlog and clock dumps, and a change of
 * log directory. startApp shows the window, finds the output TabPane and selects ALPHA through
 * DeviceChoiceTest's helper. Tests check boxes through select, start with the panel's start
 * button, and read each tab through its content's user data, a QuickCommandsOutput. stopAll is
 * needed at the end of any test that leaves commands running; closeApp calls it and unchecks every
 * box before closing the newer windows.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.StopAllQuickLoggerCommandsEvent;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.model.QuickCommands;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.testsupport.Fx;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import static com.qualcomm.suapp.controller.DeviceChoiceTest.ALPHA;
import static com.qualcomm.suapp.controller.DeviceChoiceTest.BETA;
import static com.qualcomm.suapp.controller.DeviceChoiceTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S11: quick commands in their own output tabs, with log files, the limit of three, the tab menu,
 * Stop all (which must end the adb processes), auto-focus and the collapsible panel. Also the tab
 * menu's Stop on a command of several lines (the queued lines used to run on) and a saved log
 * after a change to a log directory that has no log/ folder yet, Xlog switching the device's xlog
 * on (its lines ran echo on the computer) and Dump Clocks filtering on the device (it piped into
 * the Windows find).
 */
class QuickCommandsTest {

    /**
     * Strings used for the exact text of the limit dialog.
     */
    private static final ResourceBundle STRINGS = ResourceBundle.getBundle("resources/strings");
    private static List<Window> before;
    private static Stage main;
    /**
     * The output tabs: index 0 holds the actions and index 2 the errors, and quick commands add
     * their own tabs titled by command.
     */
    private static TabPane tabs;

    @BeforeAll
    static void startApp() {
        Fx.start();
        before = MainAppTest.openWindows();
        main = MainAppTest.showMain();
        tabs = Fx.call(() -> (TabPane) main.getScene().lookup("#output-tabs"));
        ActionListTest.setMode(ALPHA, "device");
        ActionListTest.setMode(BETA, "device");
        // Commands run on ALPHA, whose model name must show on the status label before any test
        // starts.
        DeviceChoiceTest.selectDevice(main, ALPHA, "Alpha_Stub_Phone");
    }

    @AfterAll
    static void closeApp() {
        stopAll();
        // With no arguments select unchecks every box, so the next class starts with none checked.
        select();
        MainAppTest.closeWindowsOpenedSince(before);
    }

    @Test
    void checkedCommandsFillTheirTabsAndLogFilesUpToThreeAndTheMenusStopThem() throws IOException {
        Path logDir = Paths.get(FileUtils.getLogWorkingDir());
        // Log processes that were already running are taken out of the final check, so only the
        // ones this test starts must end.
        Set<Long> earlier = adbLogProcesses();
        // Old log files are deleted so that a positive size below proves this run wrote them.
        Files.deleteIfExists(logDir.resolve("logcat.log"));
        Files.deleteIfExists(logDir.resolve("kernellog.log"));
        saveOutputToFile(true);
        select(QuickCommands.LOGCAT, QuickCommands.KERNEL_LOG);
        Fx.run(() -> click(quick("#startButton")));
        // Kernel lines are consumed by every reader of /proc/kmsg, and the windows of earlier tests in
        // this JVM still answer the bus and read it too, so one kernel line is asked for here.
        Fx.waitUntil("lines in both tabs", () -> lines("LOGCAT") > 3 && lines("KERNEL LOG") > 0);
        Fx.waitUntil("both log files", () -> size(logDir.resolve("logcat.log")) > 0
                && size(logDir.resolve("kernellog.log")) > 0);

        // Two more would make four running: nothing of the selection starts.
        select(QuickCommands.LOGCAT, QuickCommands.KERNEL_LOG, QuickCommands.XLOG, QuickCommands.DUMPSYS);
        Fx.run(() -> click(quick("#startButton")));
        Stage limit = DeviceChoiceTest.dialogWithText(STRINGS.getString("limitCommandsDescription"));
        Fx.run(() -> click(limit.getScene().lookup("#okButton")));
        // After OK, only the two tabs already running are running: LOGCAT and KERNEL LOG, and none
        // of the new selection.
        assertEquals(Arrays.asList("LOGCAT", "KERNEL LOG"), Fx.call(QuickCommandsTest::runningTabs));

        // Tab menu on LOGCAT: stop, start, clear, close.
        Fx.run(() -> tabs.getSelectionModel().select(tab("LOGCAT")));
        // The tab menu's buttons act on the selected tab, hence the selection first.
        Fx.run(() -> click(main.getScene().lookup("#consoleStop")));
        assertFalse(Fx.call(() -> output("LOGCAT").isRunning()));
        Fx.sleep(1500);
        Fx.run(() -> click(main.getScene().lookup("#consoleStart")));
        assertTrue(Fx.call(() -> output("LOGCAT").isRunning()));
        // The clear and the count share one FX run, so no new line can arrive between them.
        Fx.run(() -> {
            click(main.getScene().lookup("#consoleClear"));
            assertEquals(0, lines("LOGCAT"));
        });
        // Kept before closing, because tab("LOGCAT") returns null once the tab is gone.
        QuickCommandsOutput logcat = Fx.call(() -> output("LOGCAT"));
        Fx.run(() -> click(main.getScene().lookup("#closeTabButton")));
        Stage close = DeviceChoiceTest.dialogWith("#btnYes");
        Fx.run(() -> click(close.getScene().lookup("#btnYes")));
        assertNull(Fx.call(() -> tab("LOGCAT")));
        Fx.waitUntil("closed tab's command stopped", () -> !logcat.isRunning());

        Fx.run(() -> click(quick("#stopButton")));
        Fx.waitUntil("kernel log stopped", () -> !output("KERNEL LOG").isRunning());
        // Polls the log processes below this JVM until every one started during this test has
        // ended.
        Fx.waitUntil("the adb processes ended", () -> {
            Set<Long> now = adbLogProcesses();
            now.removeAll(earlier);
            return now.isEmpty();
        });
    }

    @Test
    void autoFocusFollowsItsToggleAndTheTitleCollapsesAndExpandsThePanel() {
        Tab actions = Fx.call(() -> tabs.getTabs().get(0));
        Tab error = Fx.call(() -> tabs.getTabs().get(2));
        Fx.run(() -> tabs.getSelectionModel().select(actions));
        // With auto-focus on, an error event moves the selection from the actions tab to the error
        // tab.
        Fx.run(() -> QcEventBus.post(new ErrorEvent("quick commands test error")));
        Fx.waitUntil("the error tab focused", () -> tabs.getSelectionModel().getSelectedItem() == error);

        // Toggles auto-focus off; after 500 ms the error event must have left the actions tab
        // selected.
        Fx.run(() -> click(main.getScene().lookup("#autoFocusTab")));
        Fx.run(() -> tabs.getSelectionModel().select(actions));
        Fx.run(() -> QcEventBus.post(new ErrorEvent("quick commands test error 2")));
        Fx.sleep(500);
        assertTrue(Fx.call(() -> tabs.getSelectionModel().getSelectedItem() == actions));
        Fx.run(() -> tabs.getSelectionModel().select(error));
        // Toggles auto-focus back on so later tests see the default behaviour.
        Fx.run(() -> click(main.getScene().lookup("#autoFocusTab")));

        SplitPane split = Fx.call(() -> (SplitPane) main.getScene().lookup("#splitPane"));
        Node commands = Fx.call(() -> main.getScene().lookup("#actionView"));
        // The title collapses the panel, with the divider past 0.9 and the command list hidden; a
        // second click expands it again.
        Fx.run(() -> click(main.getScene().lookup("#titleView")));
        Fx.waitUntil("panel collapsed", () -> split.getDividers().get(0).getPosition() > 0.9 && !commands.isVisible());
        Fx.run(() -> click(main.getScene().lookup("#titleView")));
        Fx.waitUntil("panel expanded", () -> split.getDividers().get(0).getPosition() < 0.9 && commands.isVisible());
    }

    @Test
    void tabStopEndsACommandOfSeveralLinesWithoutRunningTheRest() {
        select(QuickCommands.XLOG);
        // Start, tab selection and Stop run in one FX run, so the stop comes before the command's
        // later lines get a turn.
        Fx.run(() -> {
            click(quick("#startButton"));
            tabs.getSelectionModel().select(tab("XLOG"));
            click(main.getScene().lookup("#consoleStop"));
        });
        // After three seconds the command must be stopped and the later kmsg line must not appear
        // in the tab's output.
        Fx.sleep(3000);
        Fx.run(() -> {
            assertFalse(output("XLOG").isRunning());
            assertFalse(items("XLOG").contains("adb shell \"cat /proc/kmsg\""), items("XLOG").toString());
        });
    }

    @Test
    void xlogSwitchesOnTheDevicesXlogAndDumpClocksShowsTheDisplayClocks() throws IOException {
        List<Path> switches = new ArrayList<>();
        // Each xlog switch file on ALPHA is reset first and its path kept, so the poll below can
        // see all three turn to 1.
        for (String name : new String[]{"enable", "reg_dump", "panic"}) {
            ActionListTest.restoreDeviceFile(ALPHA, "sys/kernel/debug/mdp/xlog/" + name);
            switches.add(ActionListTest.deviceFile(ALPHA, "sys/kernel/debug/mdp/xlog/" + name));
        }
        try {
            select(QuickCommands.XLOG, QuickCommands.DUMP_CLOCKS);
            Fx.run(() -> click(quick("#startButton")));
            Fx.waitUntil("xlog switched on", () -> switches.stream().allMatch(f -> ActionListTest.read(f).trim().equals("1")));
            Fx.waitUntil("display clocks", () -> items("DUMP CLOCKS").stream().anyMatch(l -> l.contains("disp_cc_mdss_mdp_clk")));
        } finally {
            stopAll();
        }
    }

    @Test
    void aSavedLogMovesToANewLogDirectoryThatHasNoLogFolder() throws IOException {
        // A new folder under the working directory with no log/ folder inside.
        Path dir = Files.createTempDirectory(Paths.get(System.getProperty("user.dir")), "logdir");
        ComboBox<String> logDirectory = Fx.call(() -> (ComboBox<String>) main.getScene().lookup("#logDirectory"));
        String old = Fx.call(logDirectory::getValue);
        try {
            saveOutputToFile(true);
            select(QuickCommands.LOGCAT);
            Fx.run(() -> click(quick("#startButton")));
            Fx.waitUntil("logcat running", () -> tab("LOGCAT") != null && output("LOGCAT").isRunning());
            Fx.run(() -> {
                logDirectory.getItems().add(dir.toString());
                logDirectory.getSelectionModel().select(dir.toString());
            });
            // The saved log must appear under the new directory's log/ folder.
            Fx.waitUntil("lines in the new log folder", () -> size(dir.resolve("log").resolve("logcat.log")) > 0);
        } finally {
            stopAll();
            // The earlier directory is selected again even when the test fails.
            Fx.run(() -> logDirectory.getSelectionModel().select(old));
        }
    }

    /** Stops every quick command, as on exit, and waits until none of the tabs runs. */
    private static void stopAll() {
        // Posting the event with true stops every quick command; the wait ends once no tab reports
        // running.
        Fx.run(() -> QcEventBus.post(new StopAllQuickLoggerCommandsEvent(true)));
        Fx.waitUntil("quick commands stopped", () -> runningTabs().isEmpty());
    }

    /**
     * A tab counts only when its content's user data is a QuickCommandsOutput that reports
     * running, so the other tabs are never listed.
     */
    private static List<String> runningTabs() {
        return tabs.getTabs().stream().filter(t -> t.getContent().getUserData() instanceof QuickCommandsOutput
                && ((QuickCommandsOutput) t.getContent().getUserData()).isRunning())
                .map(Tab::getText).collect(Collectors.toList());
    }

    /** Sets the check boxes of the quick command list to exactly these, in this order. */
    private static void select(QuickCommands... commands) {
        Fx.run(() -> {
            // Only check boxes tagged with a QuickCommands value are taken, so other boxes of the
            // same style class are left alone.
            List<CheckBox> boxes = main.getScene().getRoot().lookupAll(".qc-check-box").stream()
                    .filter(n -> n instanceof CheckBox && ((CheckBox) n).getUserData() instanceof QuickCommands)
                    .map(n -> (CheckBox) n).collect(Collectors.toList());
            // fire() rather than setSelected, so the panel reacts to each change as to a click; a
            // command with no box makes get() throw.
            boxes.stream().filter(CheckBox::isSelected).forEach(CheckBox::fire);
            for (QuickCommands command : commands) {
                boxes.stream().filter(b -> b.getUserData() == command).findFirst().get().fire();
            }
        });
    }

    private static void saveOutputToFile(boolean save) {
        Fx.run(() -> {
            CheckBox box = (CheckBox) main.getScene().lookup("#checkBoxOutPutFile");
            // Fires only when the state differs, so calling it twice in a row toggles nothing.
            if (box.isSelected() != save) {
                box.fire();
            }
        });
    }

    /** A control of the quick commands panel (the action list has buttons of the same ids). */
    private static Node quick(String id) {
        // Scoped to the panel's root, since the action list uses the same button ids.
        return main.getScene().lookup("#rootView").lookup(id);
    }

    private static Tab tab(String title) {
        return tabs.getTabs().stream().filter(t -> title.equals(t.getText())).findFirst().orElse(null);
    }

    private static QuickCommandsOutput output(String title) {
        // Throws NullPointerException when no tab has this title; callers check for the tab first
        // or expect it.
        return (QuickCommandsOutput) tab(title).getContent().getUserData();
    }

    @SuppressWarnings("unchecked")
    private static List<String> items(String title) {
        Tab tab = tab(title);
        // Returns an empty list when the tab is missing, otherwise the live item list of the tab's
        // list view.
        return tab == null ? Arrays.asList() : ((ListView<String>) tab.getContent().lookup(".list-view")).getItems();
    }

    private static int lines(String title) {
        return items(title).size();
    }

    private static long size(Path file) {
        try {
            // A missing or unreadable file counts as size 0, so polls keep waiting instead of
            // failing.
            return Files.exists(file) ? Files.size(file) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Processes below this JVM that stream a device log. */
    private static Set<Long> adbLogProcesses() {
        // Includes descendants at every depth whose command line mentions logcat or kmsg; a
        // process whose command line is unavailable is left out.
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().map(c -> c.contains("logcat") || c.contains("kmsg")).orElse(false))
                .map(ProcessHandle::pid).collect(Collectors.toSet());
    }
}
