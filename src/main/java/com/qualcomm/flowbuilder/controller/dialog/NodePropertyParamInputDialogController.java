/*
 * A modal dialog for building a list of typed parameters for a node property. The user picks a
 * ParamType name from a combo box and types a title. The constructor stores the property's
 * existing ParamProperty list and loads the FXML with this object as controller, which runs
 * initialize. Initialize sizes the columns, puts the existing entries in the table, fills the
 * combo with the enum names when a property is present, and wires the toolbar and delete column.
 * The save click appends new entries, and the caller reads the table back through
 * getNodeProperties.
 */
package com.qualcomm.flowbuilder.controller.dialog;

import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.flowbuilder.util.DeleteCustomCell;
import com.qualcomm.flowbuilder.util.DialogsUtil;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.triage.chipset.model.ParamProperty;
import com.qualcomm.triage.chipset.model.ParamType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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

public class NodePropertyParamInputDialogController {

    private AnchorPane              layout;
    private Stage                   stage;
    private Stage                   dialogStage;
    /**
     * These are the objects shown as table rows; null when no property is given.
     */
    private List<ParamProperty>     paramProperties;
    private Property                property;
    private double initMouseY;
    private double initStageY;

    @FXML
    private Button                  saveBtn;

    @FXML
    private Button                  closeBtn;

    @FXML
    private ComboBox<String>        nodePropertyDataType;

    @FXML
    private TextField               propertyValueTextField;

    @FXML
    private TableView<ParamProperty> propertyTableView;

    @FXML
    private ToolBar toolBar;

    @FXML
    private TableColumn<String, String> dataCol;

    @FXML
    private TableColumn<String, String> valueCol;

    @FXML
    private TableColumn<String, String> delCol;

    /**
     * This field is static and is reassigned by every constructor before the FXML load that needs
     * it.
     */
    private static ResourceBundle resourceBundle;

    /**
     * Both a type and a non-empty title are required; otherwise an error dialog is shown. A new
     * entry is appended only when no row is selected. With a row selected, the click changes
     * nothing.
     */
    private EventHandler<MouseEvent> onMouseSaveClicked = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            if (nodePropertyDataType.getValue() != null
                  && !propertyValueTextField.getText().isEmpty()) {

                if (propertyTableView.getSelectionModel().getSelectedItem() == null) {
                    ParamProperty paramProperty = new ParamProperty();
                    // valueOf succeeds because the combo items are exactly the ParamType constant
                    // names.
                    paramProperty.setType(ParamType.valueOf(nodePropertyDataType.getValue()));
                    paramProperty.setTitle(propertyValueTextField.getText());
                    propertyTableView.getItems().add(paramProperty);
                    // Both inputs are reset so the next entry starts blank.
                    nodePropertyDataType.getSelectionModel().clearSelection();
                    propertyValueTextField.clear();
                }
            } else {
                DialogsUtil.showErrorDialog(JavaFxUtil.getStage(layout), resourceBundle
                        .getString("emptyParamFields"));
            }

        }
    };

    public NodePropertyParamInputDialogController(Stage stage, Property property) {
        this.stage = stage;
        this.property = property;
        if (this.property != null) {
            // This is an unchecked cast: the multi-values are treated as ParamProperty objects.
            this.paramProperties = (List<ParamProperty>) this.property.getMultiValues();
        }

        resourceBundle = ResourceBundle.getBundle("flowresources/strings");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/NodePropertyParamInputDialog.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(resourceBundle);
        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

    }

    @FXML
    public void initialize() {
        dataCol.setResizable(false);
        valueCol.setResizable(false);
        delCol.setResizable(false);
        // Widths are about 33%, 58% and 8% of the table. A 520 px table gives 173 px, 303 px and
        // 40 px.
        dataCol.prefWidthProperty().bind(propertyTableView.widthProperty().divide(3));
        valueCol.prefWidthProperty().bind(propertyTableView.widthProperty().divide(1.715));
        delCol.prefWidthProperty().bind(propertyTableView.widthProperty().divide(13));
        saveBtn.setOnMouseClicked(onMouseSaveClicked);
        populatePropertyTableItems();
        // With a null property the combo stays empty, so its value stays null and every save click
        // shows the error.
        if (this.property != null) {
            List<String> paramTypes = Stream.of(ParamType.values()).map(ParamType::name).collect(Collectors.toList());
            nodePropertyDataType.getItems().addAll(paramTypes);
        }
        addToolBarBehavior();
        addDelColumn();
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
        // Same drag rule as the press handler: the window stays horizontally centred on the cursor
        // and moves vertically by the mouse's offset since the press.
        toolBar.setOnMouseDragged(event -> {
            Stage stage = JavaFxUtil.getStage(event);
            if (stage == null) return;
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

    /**
     * The call returns immediately. The dialog window is created on the FX thread and blocks there
     * in showAndWait until it is closed.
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
     * The caller decides what closing does; this class never closes its own stage.
     */
    public void onMouseCloseClicked(EventHandler<Event> eventHandler) {
        closeBtn.setOnMouseClicked(eventHandler);
    }


    private void populatePropertyTableItems() {
        if (this.paramProperties != null && this.paramProperties.size() > 0) {
            propertyTableView.getItems().addAll(this.paramProperties);
        }
    }

    public AnchorPane getLayout() {
        return layout;
    }

    /**
     * Returns a new list holding the same ParamProperty objects that are in the table, in row
     * order.
     */
    public List<ParamProperty> getNodeProperties() {
        return new ArrayList<>(propertyTableView.getItems());
    }

}
