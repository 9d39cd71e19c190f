/*
 * Seeds the workspace list through the event bus, then exercises find and the clipboard actions by
 * firing synthetic key and mouse events and reading the AWT system clipboard. The main window and
 * its list are static: they are opened once before all tests, and afterwards only the windows
 * opened since the start are closed. Each test begins with fill, which empties the list and
 * reposts ROWS, so no test depends on the edits another one left behind. Dialogs are located by a
 * CSS id they contain, through MainAppTest.dialogWith.
 */
package com.qualcomm.suapp.view;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.WorkspaceEvent;
import com.qualcomm.testsupport.Fx;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S16 on the workspace list of the real main window: Ctrl+F finds rows (an empty search warns,
 * and Esc on the dialog's title bar does not keep later finds from opening), and cut, copy, paste
 * and select all work from the keys, the list's context menu and the Edit menu.
 */
public class FinderAndClipboardTest {

    /**
     * Two rows contain "alpha" in different case, so a search for "ALPHA" is expected to select
     * rows 0 and 2, which checks case-insensitive matching.
     */
    private static final List<String> ROWS = Arrays.asList("alpha one", "beta two", "Alpha three");

    private static List<Window> before;
    private static Stage main;
    private static ListView<String> list;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startApp() {
        before = MainAppTest.openWindows();
        main = MainAppTest.startMain();
        // The lookup runs on the FX thread through Fx.call, and the cast is unchecked because
        // lookup returns a plain Node.
        list = (ListView<String>) Fx.call(() -> main.getScene().lookup("#workspaceContent"));
    }

    @AfterAll
    static void closeApp() {
        MainAppTest.closeWindowsOpenedSince(before);
    }

    /**
     * Clearing before the post means the equality in waitUntil can only hold once exactly the
     * posted rows have arrived, whether the event replaces or appends.
     */
    private static void fill() {
        Fx.run(() -> list.getItems().clear());
        QcEventBus.post(new WorkspaceEvent(ROWS));
        Fx.waitUntil("rows", () -> list.getItems().equals(ROWS));
        // A click on the list makes it the target of the Edit menu.
        Fx.run(() -> Event.fireEvent(list, MainAppTest.mouse(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, 1)));
    }

    /**
     * The second boolean is the control flag, so this is Ctrl plus the given key, fired directly
     * on the node.
     */
    private static void ctrl(Node node, KeyCode code) {
        Fx.run(() -> Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false)));
    }

    private static String clipboard() throws Exception {
        // Reads the string flavor. Clipboard content with no string form makes getData throw,
        // which fails the test.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /**
     * Clearing first keeps earlier selections from leaking in. Each index is then selected in
     * turn.
     */
    private static void selectOnly(int... rows) {
        Fx.run(() -> {
            list.getSelectionModel().clearSelection();
            Arrays.stream(rows).forEach(list.getSelectionModel()::select);
        });
    }

    @Test
    void ctrlFSelectsTheRowsFoundAndOpensAgainAfterEscAndAnEmptySearchWarns() {
        fill();
        ctrl(list, KeyCode.F);
        Stage finder = MainAppTest.dialogWith("#finderTextField");
        Fx.run(() -> {
            ((TextField) finder.getScene().lookup("#finderTextField")).setText("ALPHA");
            Event.fireEvent(finder.getScene().lookup("#findButton"), MainAppTest.mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1));
        });
        // Asserted as soon as Fx.run returns, so the find has already selected rows 0 and 2 and
        // closed the dialog within the click handling.
        assertEquals(Arrays.asList(0, 2), Fx.call(() -> list.getSelectionModel().getSelectedIndices()));
        assertTrue(Fx.call(() -> !finder.isShowing()));

        // Esc on the title bar of the dialog closes it; the next Ctrl+F opens a new one.
        ctrl(list, KeyCode.F);
        Stage escaped = MainAppTest.dialogWith("#finderTextField");
        // Escape is fired on the dialog's toolBar node, not on the text field.
        Fx.run(() -> Event.fireEvent(escaped.getScene().lookup("#toolBar"),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        assertTrue(Fx.call(() -> !escaped.isShowing()));
        ctrl(list, KeyCode.F);
        // The wait is for a showing finder window other than the escaped one, so the old Stage
        // cannot satisfy it.
        Fx.waitUntil("find dialog again", () -> Fx.windowsWith("#finderTextField").stream().anyMatch(w -> w != escaped));
        Stage again = MainAppTest.dialogWith("#finderTextField");

        // The find button is clicked with the field left empty, which must open a warning whose
        // description comes from the emptyFind resource.
        Fx.run(() -> Event.fireEvent(again.getScene().lookup("#findButton"), MainAppTest.mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1)));
        Stage warning = MainAppTest.dialogWith("#okButton");
        assertEquals(MainAppTest.STRINGS.getString("emptyFind"), Fx.call(() -> ((Label) warning.getScene().lookup("#description")).getText()));
        Fx.run(() -> Event.fireEvent(warning.getScene().lookup("#okButton"), MainAppTest.mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1)));
        // Closing the warning must also leave the empty-search find dialog closed.
        Fx.waitUntil("warning closed", () -> !warning.isShowing() && !again.isShowing());
    }

    @Test
    void cutCopyPasteAndSelectAllWorkFromKeysContextMenuAndEditMenu() throws Exception {
        fill();
        selectOnly(0);
        ctrl(list, KeyCode.C);
        assertEquals("alpha one", clipboard());
        selectOnly(1);
        // Cutting "beta two" leaves [alpha one, Alpha three], and the paste that follows appends
        // it, giving [alpha one, Alpha three, beta two].
        ctrl(list, KeyCode.X);
        assertEquals("beta two", clipboard());
        ctrl(list, KeyCode.V);
        assertEquals(Arrays.asList("alpha one", "Alpha three", "beta two"), Fx.call(() -> list.getItems()));
        ctrl(list, KeyCode.A);
        assertEquals(3, Fx.call(() -> list.getSelectionModel().getSelectedItems().size()));

        // The context menu of the list: cut, copy, paste, select all.
        List<MenuItem> context = Fx.call(() -> list.getContextMenu().getItems());
        // Context items are taken by position: 0 cut, 1 copy, 2 paste, 3 select all. Row 2 is now
        // "beta two", which is copied, cut and pasted back at the end, so the order is unchanged.
        selectOnly(2);
        Fx.run(() -> context.get(1).fire());
        assertEquals("beta two", clipboard());
        Fx.run(() -> context.get(0).fire());
        Fx.run(() -> context.get(2).fire());
        Fx.run(() -> context.get(3).fire());
        assertEquals(Arrays.asList("alpha one", "Alpha three", "beta two"), Fx.call(() -> list.getItems()));
        assertEquals(3, Fx.call(() -> list.getSelectionModel().getSelectedItems().size()));

        // The Edit menu acts on the list clicked last.
        selectOnly(0);
        // With row 0 selected, cut and paste move "alpha one" from the front to the end.
        MainAppTest.fire(MainAppTest.menuItem(main, "editCut"));
        assertEquals("alpha one", clipboard());
        MainAppTest.fire(MainAppTest.menuItem(main, "editPaste"));
        assertEquals(Arrays.asList("Alpha three", "beta two", "alpha one"), Fx.call(() -> list.getItems()));
        MainAppTest.fire(MainAppTest.menuItem(main, "editSelectAll"));
        MainAppTest.fire(MainAppTest.menuItem(main, "editCopy"));
        // Select all then copy joins the selected rows with newlines, in list order.
        assertEquals("Alpha three\nbeta two\nalpha one", clipboard());
    }

    @Test
    void pastingAnEmptyClipboardAddsNoRow() {
        fill();
        // An empty string is set on the AWT clipboard from the test thread, and pasting it must
        // add no blank row.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
        ctrl(list, KeyCode.V);
        assertEquals(ROWS, Fx.call(() -> list.getItems()));
    }
}
