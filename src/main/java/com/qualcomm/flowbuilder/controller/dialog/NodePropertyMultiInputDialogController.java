/*
 * A modal dialog for editing a list of plain string values that belong to one node property. The
 * constructor stores the property's multi-values and then loads the FXML with this object as
 * controller, so initialize runs before the constructor returns. Initialize turns each string into
 * a Property row and wires the add/edit button, the delete column and the row selection listener.
 * Selecting a row copies its text into the field and turns the button into an edit button, and the
 * next click writes the text back to that row. The caller closes the dialog through
 * onMouseCloseClicked and reads the final strings from getNodeProperties.
 */
package com.qualcomm.flowbuilder.controller.dialog;

import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.flowbuilder.util.DeleteCustomCell;
import com.qualcomm.flowbuilder.util.DialogsUtil;
import com.qualcomm.suapp.util.JavaFxUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class NodePropertyMultiInputDialogController {

    private AnchorPane     layout;
    private Stage          stage;
    private Stage          dialogStage;
    /**
     * Stays null when no property is given, in which case the table starts empty.
     */
    private List<String>   propertiesValues;
    /**
     * Both values are recorded on a toolbar press and used by the drag handler to move the window
     * vertically by the same distance the mouse moved.
     */
    private double initMouseY;
    private double initStageY;

    @FXML
    private Button addBtn;

    @FXML
    private Button             closeBtn;

    @FXML
    private TextField propertyValueTextField;

    @FXML
    private TableView<Property> propertyTableView;

    @FXML
    private ToolBar            toolBar;

    @FXML
    private TableColumn<String, String> valueCol;

    @FXML
    private TableColumn<String, String> delCol;

    /**
     * This field is static, so every constructor call reassigns it for all instances; it must be
     * set before the FXML load because initialize and the handlers read it.
     */
    private static ResourceBundle resourceBundle;

    /**
     * With empty text it shows an error and changes nothing. With no selected row it appends a new
     * row; otherwise it overwrites the selected row's value.
     */
    private EventHandler<MouseEvent> onMouseAddClicked  = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            if (!propertyValueTextField.getText().isEmpty()) {

                if (propertyTableView.getSelectionModel().getSelectedItem() == null) {
                    Property propertyToAdd = new Property();
                    propertyToAdd.setValue(propertyValueTextField.getText());
                    propertyTableView.getItems().add(propertyToAdd);
                    propertyValueTextField.clear();
                } else {
                    // A selected row is being edited: update it and return to add mode
                    propertyTableView.getSelectionModel().getSelectedItem().setValue(propertyValueTextField.getText());
                    // Clearing the selection fires the selection listener, but the listener skips
                    // when nothing is selected, so the field is not refilled.
                    propertyTableView.getSelectionModel().clearSelection();
                    // Redraws the rows so the overwritten value is visible.
                    propertyTableView.refresh();
                    propertyValueTextField.clear();
                    addBtn.setText(resourceBundle.getString("addButton"));
                }


            } else {
                // The error dialog is owned by the window that holds this layout.
                DialogsUtil.showErrorDialog(JavaFxUtil.getStage(layout), resourceBundle
                        .getString("emptyMultiFields"));
            }

        }
    };

    /**
     * The values must be stored before fxmlLoader.load, because load calls initialize, which reads
     * them through populatePropertyTableItems.
     */
    public NodePropertyMultiInputDialogController(Stage stage, Property property) {
        this.stage = stage;
        if (property != null) {
            // This is an unchecked cast: the multi-values are treated as strings here.
            this.propertiesValues = (List<String>) property.getMultiValues();
        }
        resourceBundle = ResourceBundle.getBundle("flowresources/strings");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/NodePropertyMultiInputDialog.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(resourceBundle);
        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or malformed FXML surfaces as an unchecked exception from the constructor.
            throw new RuntimeException(exception);
        }

    }

    @FXML
    public void initialize() {
        valueCol.setResizable(false);
        delCol.setResizable(false);
        // The two columns share the table width: dividing by 1.1 gives about 91% and dividing by
        // 11.5 gives about 9%. A 460 px table yields 418 px and 40 px.
        valueCol.prefWidthProperty().bind(propertyTableView.widthProperty().divide(1.1));
        delCol.prefWidthProperty().bind(propertyTableView.widthProperty().divide(11.5));
        addBtn.setOnMouseClicked(onMouseAddClicked);
        populatePropertyTableItems();
        addToolBarBehavior();
        addDelColumn();
        addTableItemSelectionListener();

    }

    // Lets the undecorated dialog be dragged by its toolbar and closed with Escape
    private void addToolBarBehavior() {
        toolBar.setOnMousePressed(event -> {
            Stage stage = JavaFxUtil.getStage(event);
            if (stage != null) {
                initMouseY = event.getScreenY();
                initStageY = stage.getY();
            }
        });
        toolBar.setOnMouseDragged(event -> {
            Stage stage = JavaFxUtil.getStage(event);
            if (stage == null) return;
            // The window is un-maximized first so that it can be moved. X centres the window on
            // the cursor horizontally. Y keeps the press offset: a press at screen Y 300 with the
            // stage at Y 200, dragged to 350, moves the stage to 250.
            if (stage.isMaximized()) {
                stage.setMaximized(false);
            }
            stage.setX(event.getScreenX() - (stage.getWidth() / 2));
            stage.setY(initStageY + (event.getScreenY() - initMouseY));
        });
        toolBar.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                Stage stage = JavaFxUtil.getStage(event);
                if (stage != null) {
                    stage.close();
                }
            }
        });
    }

    private void addDelColumn() {
        delCol.setCellFactory(column -> new DeleteCustomCell(propertyTableView));
    }

    private void addTableItemSelectionListener() {
        // The one-argument lambda receives the observable, not the row. The real test is therefore
        // whether a row is currently selected.
        propertyTableView.getSelectionModel().selectedItemProperty().addListener(item -> {
            if (item != null && propertyTableView.getSelectionModel().getSelectedItem() != null) {
                propertyValueTextField.setText(propertyTableView
                        .getSelectionModel().getSelectedItem().getValue());
                addBtn.setText(resourceBundle.getString("editButton"));
            }
        });
    }

    /**
     * runLater makes show return at once. showAndWait then blocks inside that FX callback until
     * the dialog closes. The owner, modality and style are all set before the stage is shown, as
     * JavaFX requires.
     */
    public void show() {
        Platform.runLater(() -> {
            dialogStage = new Stage();
            dialogStage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(layout);
            if (stage != null) {
                dialogStage.initOwner(stage);
            }
            dialogStage.setScene(scene);
            dialogStage.initStyle(StageStyle.TRANSPARENT);
            dialogStage.showAndWait();
        });
    }

    /**
     * Only the caller's handler runs on close; nothing in this class closes the dialog stage.
     */
    public void onMouseCloseClicked(EventHandler<Event> eventHandler) {
        closeBtn.setOnMouseClicked(eventHandler);
    }


    private void populatePropertyTableItems() {
        // Each stored string becomes a row through the Property constructor that takes a value.
        if (this.propertiesValues != null && this.propertiesValues.size() > 0) {
            List<Property> propertyList = this.propertiesValues.stream().map(Property::new)
                    .collect(Collectors.toList());
            propertyTableView.getItems().addAll(propertyList);
        }
    }

    public AnchorPane getLayout() {
        return layout;
    }

    /**
     * Returns a new list of the current row values in table order, including edits and deletions.
     */
    public List<String> getNodeProperties() {
        return new ArrayList<>(propertyTableView.getItems().stream()
                .map(Property::getValue).collect(Collectors.toList()));
    }

}
