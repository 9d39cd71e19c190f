/*
 * Opens a find dialog over the given stage and, when the user clicks its find control with the
 * primary mouse button, selects every list item whose text contains the typed input, ignoring
 * case. All of this starts from the constructor: initialize either focuses a dialog that is
 * already open or wires the click handler and shows the dialog. Blank input and a search with no
 * match each show a single-button warning dialog instead of changing the selection.
 */
package com.qualcomm.suapp.view;

import com.qualcomm.suapp.controller.dialog.ConfirmDialogController;
import com.qualcomm.suapp.controller.dialog.FinderDialogController;
import com.qualcomm.suapp.util.JavaFxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class Finder {
    private Stage stage;
    private ListView listViewContent;
    private ResourceBundle resourceBundle;

    public Finder(Stage stage, ListView listViewContent) {
        this.stage = stage;
        this.listViewContent = listViewContent;
        initialize();
    }

    private void initialize() {
        resourceBundle = ResourceBundle.getBundle("resources/strings");
        FinderDialogController dialog = FinderDialogController.get();

        // An open dialog is only given focus, so a second click handler is never attached to it.
        if (dialog.isAlreadyOpen()) {
            dialog.setFocus();
        } else {
            dialog.setFindOnMouseClicked(dialogEvent -> {
                if (((MouseEvent) dialogEvent).getButton().equals(MouseButton.PRIMARY)) {
                    Stage dialogStage = JavaFxUtil.getStage(dialogEvent);
                    if (dialogStage != null) {
                        String input = dialog.getTextField().getText();

                        // Whitespace-only input counts as empty and shows the "emptyFind" warning
                        // rather than searching.
                        if (!input.trim().equals("")) {
                            filterContent(input);
                        } else {
                            showWarningDialog(resourceBundle.getString("emptyFind"));
                        }
                        // The dialog is finished and its stage closed after either outcome, so
                        // each new search needs the dialog shown again.
                        dialog.finish();
                        dialogStage.close();
                    }
                }
            });

            dialog.show(stage);
        }
    }

    private void filterContent(String input) {
        List<?> items = listViewContent.getItems();
        // Items are compared by their string form, so any item type can be searched.
        List<String> listContent = items.stream().map(o -> Objects.toString(o, null)).collect(Collectors.toList());

        if (!listContent.isEmpty()) {
            List<Integer> indexFoundContent = new ArrayList<>();
            // Example: items "Error A", "warn", "ERROR b" with input "error" collect indexes 0 and
            // 2.
            for (int i = 0; i < listContent.size(); i++) {
                if (listContent.get(i).toLowerCase().contains(input.toLowerCase())) {
                    indexFoundContent.add(i);
                }
            }

            if (!indexFoundContent.isEmpty()) {
                // The old selection is cleared first so only matches stay selected; in single
                // selection mode each select replaces the last, leaving only the final match.
                listViewContent.getSelectionModel().clearSelection();
                for (int index : indexFoundContent) {
                    listViewContent.getSelectionModel().select(index);
                }
                // Returning skips the not-found warning, which is reached only for an empty list
                // or no match.
                return;
            }
        }
        showWarningDialog(resourceBundle.getString("findNotFound"));
    }

    /**
     * Shows a single button warning dialog.
     *
     * @param warningMessage the message to be displayed in the warning dialog.
     */
    private void showWarningDialog(String warningMessage) {
        ConfirmDialogController controller = new ConfirmDialogController(stage);
        controller.setTitle(resourceBundle.getString("warning"));
        controller.setDescription(warningMessage);
        controller.setButtonText(resourceBundle.getString("ok"));
        // Only a primary-button click closes the warning stage.
        controller.setOnMouseClicked(clickEvent -> {
            if (((MouseEvent) clickEvent).getButton().equals(MouseButton.PRIMARY)) {
                Stage warningStage = JavaFxUtil.getStage(clickEvent);
                if (warningStage != null) {
                    warningStage.close();
                }
            }
        });
        controller.show();
    }
}
