package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.WithMainWindow;
import com.qualcomm.suapp.parsers.ParsersTest;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.testsupport.Fx;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S14 through the workspace of the real main window: import a log of two pages (the steps after
 * the file chooser), page through it, clear, change the log directory (by choosing it in the log
 * folder list, the step the Browse button ends in after its directory chooser), and show or hide
 * the live log.
 */
public class WorkspaceTest extends WithMainWindow {

    @Test
    void aLogOfTwoPagesIsImportedPagedAndClearedAndTheLogFolderAndLiveLogChange() throws IOException {
        Path dir = Files.createTempDirectory(Paths.get(System.getProperty("user.dir")), "workspace");
        Path log = dir.resolve("big.log");
        // 5000 lines of 60 bytes: 300,000 bytes, more than one page of 209,715 bytes.
        String text = IntStream.range(0, 5000).mapToObj(i -> String.format("line %05d of the imported log, padded to sixty bytes.", i))
                .collect(Collectors.joining("\r\n", "", "\r\n"));
        Files.write(log, text.getBytes(StandardCharsets.UTF_8));
        ListView<String> content = node("#workspaceContent");
        HBox pages = node("#paginationContent");

        importAfterTheChooser(log);
        Fx.waitUntil("page buttons", () -> pages.getParent().isVisible()
                && pages.getChildren().stream().filter(n -> n instanceof Button).count() == 2);
        assertArrayEquals(Files.readAllBytes(log), Files.readAllBytes(Paths.get(FileUtils.getSuLogPath())));
        Fx.waitUntil("first page", () -> !content.getItems().isEmpty()
                && content.getItems().get(0).startsWith("line 00000"));
        Button second = Fx.call(() -> (Button) pages.getChildren().stream()
                .filter(n -> n instanceof Button && "2".equals(((Button) n).getText())).findFirst().get());
        MainAppTest.click(second, 1);
        Fx.waitUntil("second page", () -> content.getItems().stream().anyMatch(l -> l.startsWith("line 04999")));

        MainAppTest.click(node("#clearWorkspace"), 1);
        Fx.waitUntil("cleared", () -> content.getItems().isEmpty() && !pages.getParent().isVisible());
        assertEquals(0, Files.size(Paths.get(FileUtils.getSuLogPath())));

        ComboBox<String> folders = node("#logDirectory");
        String old = Fx.call(folders::getValue);
        Path other = Files.createTempDirectory(dir, "logs");
        try {
            Fx.run(() -> {
                folders.getItems().add(other.toString());
                folders.getSelectionModel().select(other.toString());
            });
            assertEquals(other.resolve("su_log.txt").toString(), FileUtils.getSuLogPath());
            assertTrue(Files.exists(other.resolve("su_log.txt")));

            // A hidden live log still goes to su_log.txt; shown again, lines appear in the list.
            ToggleButton showLog = node("#showLog");
            MainAppTest.click(showLog, 1);
            WorkspaceController.get().onCommandInputStream("hidden line");
            MainAppTest.click(showLog, 1);
            WorkspaceController.get().onCommandInputStream("shown line");
            Fx.waitUntil("shown line", () -> content.getItems().contains("shown line"));
            assertFalse(Fx.call(() -> content.getItems().contains("hidden line")));
            assertEquals(Arrays.asList("hidden line", "shown line"), Files.readAllLines(other.resolve("su_log.txt")));
        } finally {
            Fx.run(() -> folders.getSelectionModel().select(old));
        }
    }

    /** A cancelled Import log dialog keeps the imported pages; a cancelled Browse dialog keeps the log. */
    @Test
    void cancelledImportAndBrowseDialogsKeepTheImportedLog() throws IOException {
        Path log = Files.createTempFile(Paths.get(System.getProperty("user.dir")), "cancel", ".log");
        Files.write(log, IntStream.range(0, 5000).mapToObj(i -> String.format("line %05d of the imported log, padded to sixty bytes.\r\n", i))
                .collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8));
        ListView<String> content = node("#workspaceContent");
        HBox pages = node("#paginationContent");
        importAfterTheChooser(log);
        Fx.waitUntil("page buttons", () -> pages.getChildren().stream().anyMatch(n -> n instanceof Button && "2".equals(((Button) n).getText())));

        cancelChooser(node("#importLog"));
        MainAppTest.click(Fx.call(() -> (Button) pages.getChildren().stream()
                .filter(n -> n instanceof Button && "2".equals(((Button) n).getText())).findFirst().get()), 1);
        Fx.waitUntil("second page", () -> content.getItems().stream().anyMatch(l -> l.startsWith("line 04999")));

        cancelChooser(node("#selectFolder"));
        assertArrayEquals(Files.readAllBytes(log), Files.readAllBytes(Paths.get(FileUtils.getSuLogPath())));
    }

    /**
     * Clicks the button, which opens a GTK file or directory chooser (the latter has no title, so
     * it is found by its role), and closes that chooser with Escape, as a user does.
     */
    private static void cancelChooser(Node button) {
        Platform.runLater(() -> Event.fireEvent(button, MainAppTest.mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1)));
        ParsersTest.chooseInWindow(null, "bash", "-c", "for w in $(xdotool search --onlyvisible --class java); do"
                + " xprop -id $w WM_WINDOW_ROLE | grep -q GtkFileChooserDialog && echo $w; done");
        Fx.sleep(300);
        Fx.run(() -> { });
    }

    /**
     * Runs the Import log handler's steps that follow its file chooser, for the given file: the
     * GTK chooser holds the FX thread in its own loop, where a test cannot answer it.
     */
    private static void importAfterTheChooser(Path log) {
        WorkspaceController workspace = WorkspaceController.get();
        Fx.run(() -> {
            try {
                Field file = WorkspaceController.class.getDeclaredField("file");
                file.setAccessible(true);
                file.set(workspace, log.toFile());
                assertTrue(FileUtils.copyFile(log.toString()));
                Field lastPage = WorkspaceController.class.getDeclaredField("lastLogPage");
                lastPage.setAccessible(true);
                lastPage.set(workspace, 0);
                Method pagination = WorkspaceController.class.getDeclaredMethod("createPagination", boolean.class);
                pagination.setAccessible(true);
                pagination.invoke(workspace, false);
                Method page = WorkspaceController.class.getDeclaredMethod("loadLogPage", int.class, boolean.class);
                page.setAccessible(true);
                page.invoke(workspace, 1, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
