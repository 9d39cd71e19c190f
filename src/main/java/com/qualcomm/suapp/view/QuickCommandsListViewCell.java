/*
 * Shows each QuickCommands item as a check box labelled with the capitalized command name and
 * checked to match the item's selected flag. Toggling the box writes the new state back into the
 * item and then tells an optional listener.
 */
package com.qualcomm.suapp.view;

import com.qualcomm.suapp.model.QuickCommands;
import com.qualcomm.suapp.util.StringsUtil;

import javafx.event.Event;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;

public class QuickCommandsListViewCell extends ListCell<QuickCommands> {
    private CheckBoxSelected listener;

    public QuickCommandsListViewCell(CheckBoxSelected listener) {
        this.listener = listener;
    }

    @Override
    public void updateItem(QuickCommands element, boolean empty) {
        super.updateItem(element, empty);
        // Cells are reused, so a fresh check box bound to the current item is built on each
        // update; a null item clears the graphic.
        if (element != null) {
            CheckBox checkBox = new CheckBox();
            checkBox.setOnAction(event -> checkBoxClicked(event, element));
            // The item is stored as user data so the listener receives the item this box was built
            // for.
            checkBox.setUserData(element);
            checkBox.setText(StringsUtil.capitalize(element.getCommandName()));

            checkBox.setSelected(element.isSelected());
            checkBox.getStyleClass().add("qc-check-box");
            setGraphic(checkBox);
        } else {
            setGraphic(null);
        }
    }

    private void checkBoxClicked(Event event, QuickCommands value) {
        CheckBox checkBox = (CheckBox) event.getSource();
        // The item is updated before the listener runs, so the listener already sees the new
        // state.
        value.setSelected(checkBox.isSelected());
        if (listener != null) {
            listener.onCheckBoxSelected((QuickCommands) checkBox.getUserData(), checkBox.isSelected());
        }
    }

    /**
     * Public callback interface for an observer of the {@link #checkBoxClicked} method.
     */
    public interface CheckBoxSelected {
        void onCheckBoxSelected(QuickCommands value, boolean isSelected);
    }
}
