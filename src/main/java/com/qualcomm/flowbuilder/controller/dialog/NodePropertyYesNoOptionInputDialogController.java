/*
 * A dialog that sets a node property to yes or no with two radio buttons. The constructor loads
 * the FXML with this object as controller, so initialize groups the buttons and tags each with its
 * localized text as user data. It then preselects the button whose text matches the property's
 * current value. The caller supplies the save handler and reads the choice through getValue, which
 * returns that localized text or an empty string.
 */
package com.qualcomm.flowbuilder.controller.dialog;

import com.qualcomm.flowbuilder.controller.CustomToolBar;
import com.qualcomm.flowbuilder.model.Property;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class NodePropertyYesNoOptionInputDialogController {

    private VBox               layout;
    private Stage              stage;

    private Stage              dialogStage;

    private Property           source;

    /**
     * This field is assigned before the FXML load, because initialize reads it to label the
     * options.
     */
    private ResourceBundle     resourceBundle;

    @FXML
    private Button             saveBtn;

    @FXML
    private RadioButton        yesOption;

    @FXML
    private RadioButton        noOption;

    @FXML
    private CustomToolBar customToolBar;

    private ToggleGroup        toggleGroup;

    public NodePropertyYesNoOptionInputDialogController(Stage stage, Property source) {
        this.stage = stage;
        this.source = source;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/NodePropertyYesNoOptionInputDialog.fxml"));
        fxmlLoader.setController(this);
        resourceBundle = ResourceBundle.getBundle("flowresources/strings");
        fxmlLoader.setResources(resourceBundle);
        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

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

    @FXML
    public void initialize() {
        initRadioButtons();
        // Preselection is attempted only when the property exists and has a value.
        if (this.source != null && source.getValue() != null) {
            checkSelectedOption();
        }
        // The toolbar's device choice is taken out of layout for this dialog.
        if (customToolBar != null) {
            customToolBar.setDeviceChoiceManaged(false);
        }
    }

    /**
     * The call only works after construction, since the toolbar is injected during the FXML load.
     * A null title leaves the existing one.
     */
    public void setTitle(String title) {
        if (title != null) {
            customToolBar.setTitle(title);
        }
    }

    public void onMouseSaveClicked(EventHandler<Event> eventHandler) {
        saveBtn.setOnMouseClicked(eventHandler);
    }

    public VBox getLayout() {
        return layout;
    }

    /**
     * Returns an empty string when neither option is selected.
     */
    public String getValue() {
        if (toggleGroup.getSelectedToggle() != null && toggleGroup.getSelectedToggle().getUserData() != null) {
            return toggleGroup.getSelectedToggle().getUserData().toString();
        }
        return "";
    }

    private void initRadioButtons() {
        // The shared group makes the two options mutually exclusive.
        toggleGroup = new ToggleGroup();
        yesOption.setUserData(resourceBundle.getString("yesOption"));
        noOption.setUserData(resourceBundle.getString("noOption"));
        yesOption.setToggleGroup(toggleGroup);
        noOption.setToggleGroup(toggleGroup);
    }

    private void checkSelectedOption() {
        // Matching ignores case, so a stored value differing only in case still selects its
        // option; with no match both stay unselected.
        Toggle selectedToggle = toggleGroup.getToggles().stream()
                .filter(f -> f.getUserData().toString()
                        .equalsIgnoreCase(source.getValue())).findFirst().orElse(null);
        if (selectedToggle != null) {
            selectedToggle.setSelected(true);
        }
    }
}
