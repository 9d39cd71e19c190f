package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.model.Device;
import com.qualcomm.testsupport.Fx;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import static com.qualcomm.suapp.controller.ActionListTest.adb;
import static com.qualcomm.suapp.controller.ActionListTest.read;
import static com.qualcomm.suapp.controller.ActionListTest.setMode;
import static com.qualcomm.suapp.controller.ActionListTest.stubHome;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S2: the device dialog lists the stand-in devices, OK prepares the chosen one, the status label
 * follows it; also the list on reopening (a reopened dialog used to stay empty) and a fastboot
 * device next to an adb one (sorting by its missing name used to throw).
 * The helpers here are shared with the other device tests of this package.
 */
class DeviceChoiceTest {

    static final String ALPHA = ActionListTest.ALPHA;
    static final String BETA = "4d7e90b2";

    private static List<Window> before;
    private static Stage main;

    @BeforeAll
    static void startApp() {
        Fx.start();
        before = MainAppTest.openWindows();
        main = MainAppTest.showMain();
        setMode(ALPHA, "device");
        setMode(BETA, "device");
    }

    @AfterAll
    static void closeApp() {
        setMode(ALPHA, "device");
        setMode(BETA, "device");
        selectDevice(main, ALPHA, "Alpha_Stub_Phone");
        MainAppTest.closeWindowsOpenedSince(before);
    }

    @Test
    void okPreparesTheChosenDeviceAndTheLabelFollowsItUntilItIsUnplugged() {
        // Unrooted first, so the stand-in's root flag shows that "adb root" ran.
        adb("-s", ALPHA, "unroot");
        Path alphaRoot = stubHome().resolve(ALPHA).resolve(".adb-stub").resolve("root");
        assertTrue(!Files.exists(alphaRoot));
        Label status = Fx.call(() -> (Label) main.getScene().lookup("#deviceStatus"));
        try {
            Fx.run(() -> click(status));
            Stage dialog = dialogWith("#cancelButton", "#listView");
            ListView<Device> list = Fx.call(() -> listOf(dialog));
            Fx.waitUntil("both devices listed", () -> list.getItems().size() == 2);
            Fx.waitUntil("both rows drawn", () -> cellTexts(list).containsAll(Arrays.asList(
                    "Alpha_Stub_Phone <8f3a21c9>", "Beta_Stub_Tablet <4d7e90b2>")));

            Fx.run(() -> {
                list.getSelectionModel().select(byId(list, ALPHA));
                click(dialog.getScene().lookup("#okButton"));
            });
            Fx.waitUntil("model on the status label", () -> "Alpha_Stub_Phone".equals(status.getText()));
            assertEquals(31, DeviceChoiceController.get().getSelectedDeviceSDK());
            assertTrue(Fx.call(() -> !dialog.isShowing() && status.getStyleClass().contains("device-connected")));
            Fx.waitUntil("adb root ran", () -> read(alphaRoot).trim().equals("1"));

            setMode(ALPHA, "unplugged");
            String disconnected = ResourceBundle.getBundle("resources/strings").getString("disconnected");
            Fx.waitUntil("disconnected label", () -> disconnected.equals(status.getText()));
            assertTrue(!DeviceChoiceController.get().isDeviceSelected());

            // Reopened with the device set unchanged since the poll, the new list still fills.
            Fx.run(() -> click(status));
            Stage again = dialogWith("#cancelButton", "#listView");
            ListView<Device> list2 = Fx.call(() -> listOf(again));
            Fx.waitUntil("the remaining device listed on reopening",
                    () -> list2.getItems().size() == 1 && BETA.equals(list2.getItems().get(0).getDeviceId()));
            setMode(ALPHA, "device");
            Fx.waitUntil("the device back in the list", () -> list2.getItems().size() == 2);
            Fx.run(() -> click(again.getScene().lookup("#cancelButton")));
            Fx.waitUntil("dialog closed", () -> !again.isShowing());
        } finally {
            setMode(ALPHA, "device");
        }
    }

    @Test
    void aFastbootDeviceIsListedNextToAnAdbDeviceAndShownAsFastboot() {
        Label status = Fx.call(() -> (Label) main.getScene().lookup("#deviceStatus"));
        try {
            setMode(BETA, "bootloader");
            Fx.run(() -> click(status));
            Stage dialog = dialogWith("#cancelButton", "#listView");
            ListView<Device> list = Fx.call(() -> listOf(dialog));
            Fx.waitUntil("adb and fastboot devices listed", () -> list.getItems().size() == 2
                    && byId(list, BETA).isFastboot());
            Fx.waitUntil("the fastboot row drawn", () -> cellTexts(list).contains("Fastboot <4d7e90b2>"));

            Fx.run(() -> {
                list.getSelectionModel().select(byId(list, BETA));
                click(dialog.getScene().lookup("#okButton"));
            });
            Fx.waitUntil("fastboot label", () -> "4d7e90b2 <Fastboot>".equals(status.getText()));
        } finally {
            setMode(BETA, "device");
        }
    }

    // ---- helpers shared by the device tests of this package ----

    /** Opens the device dialog from the status label, selects the device and waits for its model. */
    static void selectDevice(Stage main, String serial, String model) {
        Label status = Fx.call(() -> (Label) main.getScene().lookup("#deviceStatus"));
        Fx.run(() -> click(status));
        Stage dialog = dialogWith("#cancelButton", "#listView");
        ListView<Device> list = Fx.call(() -> listOf(dialog));
        Fx.waitUntil(serial + " listed", () -> byId(list, serial) != null && !byId(list, serial).isFastboot());
        Fx.run(() -> {
            list.getSelectionModel().select(byId(list, serial));
            click(dialog.getScene().lookup("#okButton"));
        });
        Fx.waitUntil(model + " on the status label", () -> model.equals(status.getText()));
    }

    /** Fires a primary click at the node on the calling thread (callers run it on the FX thread). */
    static void click(Node node) {
        ActionListTest.fire(node, 1);
    }

    /** Waits for the newest showing window that holds every selector. */
    static Stage dialogWith(String... selectors) {
        return ActionListTest.dialogWith(selectors);
    }

    /** Waits for the newest showing window with a label of exactly this text. */
    static Stage dialogWithText(String text) {
        return ActionListTest.dialogWithText(null, text);
    }

    @SuppressWarnings("unchecked")
    private static ListView<Device> listOf(Stage dialog) {
        return (ListView<Device>) dialog.getScene().lookup("#listView");
    }

    private static Device byId(ListView<Device> list, String serial) {
        return list.getItems().stream().filter(d -> serial.equals(d.getDeviceId())).findFirst().orElse(null);
    }

    private static List<String> cellTexts(ListView<Device> list) {
        return list.lookupAll(".list-cell").stream().map(n -> ((Labeled) n).getText())
                .filter(t -> t != null && !t.isEmpty()).collect(Collectors.toList());
    }
}
