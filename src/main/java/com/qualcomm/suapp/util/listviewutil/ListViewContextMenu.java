package com.qualcomm.suapp.util.listviewutil;

import java.util.ResourceBundle;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;

/***
 * This class is responsible for creation of context menu
 */
public class ListViewContextMenu {


    /**
     * Creates and returns context menu
     *
     * @param listView - {@link ListView} Console ListView
     * @return Context menu
     */
    public ContextMenu createContextMenu(ListView<String> listView) {
        ContextMenu contextMenu = new ContextMenu();
        // The order of addAll is the menu order: cut, copy, paste, select all.
        contextMenu.getItems().addAll(cutMenuItem(listView),
                copyMenuItem(listView),
                pasteMenuItem(listView),
                selectAllMenuItem(listView));

        return contextMenu;
    }

    /**
     * Copy menu item
     *
     * @param listView - {@link ListView} Console ListView
     * @return Copy menu item
     */
    private MenuItem copyMenuItem(ListView<String> listView) {
        // Labels are looked up in the "resources/strings" bundle by key. A missing key throws
        // MissingResourceException when the menu is built, not when it is clicked.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");
        MenuItem copyItem = new MenuItem(resourceBundle.getString("copy"));
        // The handler captures the ListView, so it acts on the selection at click time.
        copyItem.setOnAction(event -> ClipBoardUtil.copyListView(listView));
        return copyItem;
    }

    /**
     * Select all menu item
     *
     * @param listView - {@link ListView} Console ListView
     * @return select all menu item
     */
    private MenuItem selectAllMenuItem(ListView<String> listView) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");
        MenuItem selectAll = new MenuItem(resourceBundle.getString("selectAll"));
        // Selecting several rows needs MULTIPLE selection mode, which TopTabsConsole sets before
        // attaching this menu.
        selectAll.setOnAction(event -> listView.getSelectionModel().selectAll());
        return selectAll;
    }

    /**
     * Cut menu item
     *
     * @param listView - {@link ListView} Console ListView
     * @return Cut menu item
     */
    private MenuItem cutMenuItem(ListView<String> listView) {
        MenuItem cut = new MenuItem(ResourceBundle.getBundle("resources/strings").getString("cut"));
        cut.setOnAction(event -> ClipBoardUtil.cutListView(listView));
        return cut;
    }

    /**
     * Paste menu item.
     *
     * @param listView - {@link ListView} Console ListView
     * @return Paste menu item
     */
    private MenuItem pasteMenuItem(ListView<String> listView) {
        MenuItem paste = new MenuItem(ResourceBundle.getBundle("resources/strings").getString("paste"));
        paste.setOnAction(event -> ClipBoardUtil.pasteListView(listView));
        return paste;
    }
}
