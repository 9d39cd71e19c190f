package com.qualcomm.suapp.util.listviewutil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * Static helpers that move text between the system clipboard and JavaFX TextField and ListView
 * controls.
 */
public class ClipBoardUtil {

    /**
     * Cuts the TextField text.
     *
     * @param textField the TextField to get the text selected to cut.
     */
    public static void cutTextField(TextField textField) {
        if (textField != null) {
            // The copy runs before replaceSelection so the selected text still exists when it is
            // placed on the clipboard.
            copyTextField(textField);
            textField.replaceSelection("");
        }
    }

    /**
     * Copy the TextField text.
     *
     * @param textField the TextField to get the text selected to copy.
     */
    public static void copyTextField(TextField textField) {
        if (textField != null) {
            // getSelectedText gives one string, so join gets a single element and adds no newline.
            String selectedText = String.join("\n", textField.getSelectedText());

            StringSelection selection = new StringSelection(selectedText);

            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The selection is passed both as the contents and as the ownership listener.
            clipboard.setContents(selection, selection);
        }
    }

    /**
     * Paste the clipboard content to TextField.
     *
     * @param textField the TextField to paste
     */
    public static void pasteTextField(TextField textField) {
        if (textField != null) {
            // setText replaces the whole field text, not just the current selection.
            textField.setText(readClipboard());
        }
    }

    public static void selectAllListView(ListView listView) {
        if (listView != null) {
            listView.getSelectionModel().selectAll();
        }
    }

    /**
     * Cuts the ListView selected Items.
     *
     * @param listView the ListView.
     */
    public static void cutListView(ListView<?> listView) {
        copyListView(listView);
        List<?> selectedObjects = listView.getSelectionModel().getSelectedItems();
        // Iterates a copy because removing items changes the live selected-items list while it is
        // being walked.
        new ArrayList<>(selectedObjects).forEach(item -> listView.getItems().remove(item));
        listView.getSelectionModel().clearSelection();
    }

    /**
     * Copy a list of items from a ListView to a Clipboard.
     *
     * @param listView the ListView to get the items to copy.
     */
    public static void copyListView(ListView listView) {
        if (listView != null) {
            List<?> selectedObjects = listView.getSelectionModel().getSelectedItems();
            // Null items map to null here, and String.join writes them as "null".
            List<String> selectedItems = selectedObjects.stream()
                    .map(o -> Objects.toString(o, null))
                    .collect(Collectors.toList());

            // An empty selection leaves the clipboard unchanged.
            if (selectedItems != null && !selectedItems.isEmpty()) {

                String selectedText = String.join("\n", selectedItems);

                StringSelection selection = new StringSelection(selectedText);

                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(selection, selection);
            }
        }
    }

    /**
     * Paste a list of items from a Clipboard to a ListView.
     *
     * @param listView the ListView to set the items.
     */
    public static void pasteListView(ListView listView) {
        // Each line of clipboard text becomes one item. Split drops trailing empty strings, so
        // trailing line breaks add no blank items. An empty text would split into one empty item,
        // so it is not pasted.
        String clipboardText = readClipboard();
        List<String> clipboardContent = new ArrayList<>(Arrays.asList(clipboardText.split("\r\n|\r|\n")));
        if (listView != null && !clipboardText.isEmpty()) {
            //noinspection unchecked
            listView.getItems().addAll(clipboardContent);
        }
    }

    /**
     * Tries to read the content of the system clipboard.
     *
     * @return The string content of the system clipboard.
     */
    private static String readClipboard() {
        try {
            // Only plain string content is read. Non-text content or a failed read gives an empty
            // string.
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
