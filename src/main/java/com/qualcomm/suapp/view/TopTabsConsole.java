package com.qualcomm.suapp.view;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.AutoFocusEvent;
import com.qualcomm.suapp.eventbus.events.TabMenuEvent;
import com.qualcomm.suapp.util.listviewutil.ListViewContextMenu;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/**
 * This class is responsible for creating ListView and its functions
 */
public class TopTabsConsole {

    private ListView<String> listView;

    private String id;
    private boolean autoFocus = true;

    public TopTabsConsole(ListView<String> listView, String id) {
        this.listView = listView;
        this.id = id;
        initialize();
    }

    public boolean isAutoFocusEnabled() {
        return autoFocus;
    }


    /**
     * Initializes the listView object and assign a cell factory to every cell
     */
    private void initialize() {
        listView.getItems().addListener((ListChangeListener) c -> {
            int listSize = listView.getItems().size();
            if (listSize != 0) {
                // Scrolls to the end after every change to the items. An empty list is skipped.
                listView.scrollTo(listSize);
            }
            // After a tab switch JavaFX 21 can leave an ancestor marked dirty (JDK-8360940), so a
            // layout request from the list may never reach a pulse; the list is laid out directly.
            Platform.runLater(listView::layout);
        });

        listView.setCellFactory(view -> new ListCell<String>() {
            @Override
            public void updateItem(String element, boolean empty) {
                super.updateItem(element, empty);
                // Empty or null cells show "" so a reused cell keeps no stale text.
                setText(empty ? "" : element != null ? element : "");
                setGraphic(null);
            }
        });
        // MULTIPLE mode lets Finder select several matches and lets copy and cut take several
        // lines.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.setContextMenu(new ListViewContextMenu().createContextMenu(listView));
    }

    /***
     * Method is responsible for getting tab menu events and calling relevant events accordingly
     * @param event - Captures options like Auto Focus and Clear
     */
    @Subscribe
    public void onTabMenuEvent(TabMenuEvent event) {
        // Events aimed at other tabs are ignored. Only a target equal to this console's id is
        // handled.
        if (event != null && event.getTarget() != null && event.getTarget().equals(id)) {
            TabMenuEvent.Option option = event.getOption();

            if (TabMenuEvent.Option.CLEAR.equals(option)) {
                listView.getItems().clear();
            } else if (TabMenuEvent.Option.AUTO_FOCUS.equals(option)) {
                // Each AUTO_FOCUS event flips the flag, so two events restore the previous state.
                autoFocus = !autoFocus;
            }

            // An AutoFocusEvent carrying this tab's id is posted for every option handled,
            // including CLEAR.
            AutoFocusEvent autoFocusEvent = new AutoFocusEvent();
            autoFocusEvent.setOption(option);
            autoFocusEvent.setTarget(id);
            QcEventBus.post(autoFocusEvent);
        }
    }
}
