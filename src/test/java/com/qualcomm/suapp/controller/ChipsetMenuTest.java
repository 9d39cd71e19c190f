/*
 * Drives the real main window through chipset selection and the issue and utility menus, using
 * helper methods imported from ActionListTest to find dialogs, click nodes and read lists.
 * startApp records the windows already open and starts the main window. Both tests then share that
 * window and the properties it reads and writes, so whatever one test leaves behind, such as the
 * chosen chipset or the execution mode, is what the other sees. The selection test moves the
 * chipset to sdm845. closeApp puts back version 12 with sm8150.json and closes only the windows
 * opened since startApp.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.testsupport.Fx;
import com.qualcomm.triage.chipset.model.Issue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ListCell;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.qualcomm.suapp.controller.ActionListTest.STRINGS;
import static com.qualcomm.suapp.controller.ActionListTest.click;
import static com.qualcomm.suapp.controller.ActionListTest.clickIssue;
import static com.qualcomm.suapp.controller.ActionListTest.dialogWith;
import static com.qualcomm.suapp.controller.ActionListTest.dialogWithText;
import static com.qualcomm.suapp.controller.ActionListTest.items;
import static com.qualcomm.suapp.controller.ActionListTest.lookup;
import static com.qualcomm.suapp.controller.ActionListTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * S3 (Toolbar > Select chipset) and S4 (issue and utility menus) in the real main window with the
 * shipped chipset files.
 */
class ChipsetMenuTest {

    /**
     * Windows showing before this class started; closeApp closes only newer ones, so windows of
     * earlier test classes in the same JVM stay open.
     */
    private static List<Window> before;
    private static Stage main;

    @BeforeAll
    static void startApp() {
        before = MainAppTest.openWindows();
        main = ActionListTest.startMain();
    }

    @AfterAll
    static void closeApp() {
        // Restores the pair that the selection test expects to find chosen when its dialog opens,
        // since that test saves sdm845.json.
        SmartUtilityProperties.setProperty("current_android_version", "12");
        SmartUtilityProperties.setProperty("current_chipset", "sm8150.json");
        MainAppTest.closeWindowsOpenedSince(before);
    }

    @Test
    void selectChipsetListsVersionsAndChipsetsAndSaveRebuildsTheMenus() {
        // The item is found by its id across every menu of the bar and fired on the FX thread; if
        // no item has that id nothing fires, and dialogWith below keeps waiting for the dialog.
        Fx.run(() -> ((MenuBar) main.getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> "fileSelectChipset".equals(i.getId()))
                .findFirst().ifPresent(MenuItem::fire));
        Stage dialog = dialogWith("#versionCb", "#chipsetCb", "#saveButton");
        ComboBox<String> versions = combo(dialog, "#versionCb");
        ComboBox<String> chipsets = combo(dialog, "#chipsetCb");
        // Polled rather than asserted once, because the lists may not be filled yet when the
        // dialog is first found.
        Fx.waitUntil("versions, the current one chosen", () -> versions.getItems().equals(Arrays.asList("11", "12"))
                && "12".equals(versions.getValue()));
        assertEquals(Arrays.asList("sdm845", "sm8150"), Fx.call(() -> (List<String>) chipsets.getItems()));
        assertEquals("sm8150", Fx.call(chipsets::getValue));
        // Choosing version 11 narrows the chipset list to what that version holds: only sm8150
        // here, against sdm845 and sm8150 under 12.
        Fx.run(() -> versions.setValue("11"));
        assertEquals(Collections.singletonList("sm8150"), Fx.call(() -> (List<String>) chipsets.getItems()));

        // Both values are set in one FX run, version first, so the chipset list already holds
        // version 12's entries, sdm845 among them, when the chipset is set.
        Fx.run(() -> {
            versions.setValue("12");
            chipsets.setValue("sdm845");
        });
        click(dialog.getScene().lookup("#saveButton"));
        Fx.waitUntil("dialog closed", () -> !dialog.isShowing());
        // Save stores the version as shown and the chipset with a .json suffix, then rebuilds the
        // labels and menus checked below.
        assertEquals("12", SmartUtilityProperties.getProperty("current_android_version"));
        assertEquals("sdm845.json", SmartUtilityProperties.getProperty("current_chipset"));
        // The label is the bundle prefix followed by the bare chipset name, with no .json suffix.
        assertEquals(STRINGS.getString("selectedChipset") + "sdm845",
                Fx.call(((Label) lookup(main, "#selectedChipsetName"))::getText));
        assertEquals(STRINGS.getString("selectedAndroidVersion") + "12",
                Fx.call(((Label) lookup(main, "#selectedAndroidVersionName"))::getText));
        // The DISPLAY pane now comes from issues/Display/12/sdm845.json.
        assertEquals(Collections.singletonList("Blank screen after resume"), issueNames("DISPLAY"));
        assertEquals(Arrays.asList("Device power", "Live logs"), issueNames("TOOLS"));
    }

    @Test
    void anIssueShowsItsTextAndOptionsAfterTheDeviceQuestion() {
        // After this, each issue click below is expected to raise the device question that
        // answerYes handles.
        ActionListTest.unplugAndForgetMode();
        // A visit to the console tab first: the actions list must still be drawn afterwards.
        TabPane tabs = Fx.call(() -> (TabPane) main.getScene().lookup("#output-tabs"));
        // Index 1 is the console tab and index 0 the actions tab; each switch gets 300 ms before
        // the next step.
        Fx.run(() -> tabs.getSelectionModel().select(1));
        Fx.sleep(300);
        Fx.run(() -> tabs.getSelectionModel().select(0));
        Fx.sleep(300);

        clickIssue(main, "AUDIO", "No sound from speaker");
        answerYes();
        Fx.waitUntil("action items", () -> items(main, "#actionsContent").equals(Arrays.asList(
                "Open 'Speaker checks' and run the commands from top to bottom.",
                "Use 'Collect audio state' or 'Audio state in one shell' to gather the device state.")));
        // The item list can be right while nothing is rendered, so this waits for a drawn list
        // cell that shows the first item's text.
        Fx.waitUntil("action items drawn", () -> main.getScene().lookup("#actionsContent").lookupAll(".list-cell")
                .stream().anyMatch(cell -> "Open 'Speaker checks' and run the commands from top to bottom."
                        .equals(((ListCell<?>) cell).getText())));
        assertEquals(Arrays.asList("Speaker checks", "Collect audio state", "Audio state in one shell"), names(main));
        // Answering Yes to the device question leaves the execution mode set to online.
        assertEquals("online", SmartUtilityProperties.getProperty("execution_mode"));

        // Still no device: the question comes again. An issue without action items shows its text.
        clickIssue(main, "AUDIO", "Speaker calibration and codec registers");
        answerYes();
        Fx.waitUntil("description", () -> items(main, "#actionsContent").equals(Collections.singletonList(
                "Load codec registers, read the speaker calibration and pull audio dumps.")));
        assertEquals(Arrays.asList("Codec registers and calibration", "Audio dumps"), names(main));

        clickIssue(main, "TOOLS", "Device power");
        answerYes();
        Fx.waitUntil("utility description", () -> items(main, "#actionsContent").equals(Collections.singletonList(
                "Reboot the device, normally or into the bootloader.")));
        assertEquals(Collections.singletonList("Reboot"), names(main));
    }

    /**
     * Waits for the window carrying the debugOnDevice text, clicks its Yes button and waits until
     * it is gone, so the next step starts with only the main window in front.
     */
    private static void answerYes() {
        Stage question = dialogWithText(main, STRINGS.getString("debugOnDevice"));
        click(question.getScene().lookup("#btnYes"));
        Fx.waitUntil("question closed", () -> !question.isShowing());
    }

    /**
     * Finds the titled pane of class qc-issues-tree whose title equals the pane name and returns
     * its issue names in list order; get() throws NoSuchElementException when no pane has that
     * title.
     */
    private static List<String> issueNames(String pane) {
        return Fx.call(() -> {
            TitledPane titled = main.getScene().getRoot().lookupAll(".qc-issues-tree").stream()
                    .map(n -> (TitledPane) n).filter(p -> pane.equals(p.getText())).findFirst().get();
            @SuppressWarnings("unchecked")
            ListView<Issue> list = (ListView<Issue>) titled.getContent();
            return list.getItems().stream().map(Issue::getName).collect(Collectors.toList());
        });
    }

    /**
     * The lookup runs on the FX thread; the unchecked cast assumes the selector names a ComboBox
     * of strings.
     */
    @SuppressWarnings("unchecked")
    private static ComboBox<String> combo(Stage dialog, String selector) {
        return Fx.call(() -> (ComboBox<String>) dialog.getScene().lookup(selector));
    }
}
