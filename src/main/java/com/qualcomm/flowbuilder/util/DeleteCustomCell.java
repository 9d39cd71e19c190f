/*
 * Table cell that shows a "del" button in each non-empty row; pressing it removes the item at that
 * row's index from the given table.
 */
package com.qualcomm.flowbuilder.util;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;

/**
 * 
 * Define table view delete button cell factory
 *
 */
public class DeleteCustomCell extends TableCell<String, String> {

    private TableView<?> tableView;

    public DeleteCustomCell(TableView<?> tbView) {
        this.tableView = tbView;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        Button delBtn = new Button("del");
        if (!empty) {
            delBtn.setId("clear-btn-table");
            // getIndex() is read when pressed, so the row's current index is used after earlier
            // rows were removed.
            delBtn.setOnAction(event -> tableView.getItems().remove(getIndex()));
        }
        setGraphic(empty ? null : delBtn);
        setText(null);
    }

}
