/*
 * Settings page for the workspace, loaded from SettingsWorkspace.fxml. It covers a buffer size, a
 * screen capture folder and a checkbox stored as workspace_screencap_select_path. initialize fills
 * each control from its stored property, with defaults of 100, SmartUtilityProperties' capture
 * path constant and true, and any change enables apply. The folder button opens a directory
 * chooser through LoadFile and puts the chosen path into the text field. A left click on apply
 * stores all three values and disables apply again.
 */
package com.qualcomm.suapp.controller.settings;

import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.LoadFile;
import com.qualcomm.suapp.util.NumberTextFieldFilter;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SettingsWorkspaceController extends AbstractSettingsController {

    @FXML
    private TextField bufferTextField;

    @FXML
    private TextField screencapTextField;

    @FXML
    private CheckBox screencapCheckBox;

    @FXML
    private Button screencapLocation;

    private VBox layout;
    private String defaultBuffer = String.valueOf(100);
    private String defaultPath = SmartUtilityProperties.Constants.DEFAULT_WORKSPACE_SCREENCAP_PATH;
    /**
     * Kept as a string like the other properties. Boolean.valueOf reads it back, so any stored
     * value other than "true" in any letter case leaves the box unchecked.
     */
    private String defaultSelected = String.valueOf(true);

    SettingsWorkspaceController() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/SettingsWorkspace.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(ResourceBundle.getBundle("resources/strings"));
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public VBox getLayout() {
        return layout;
    }

    private String getBufferSize() {
        // An empty field falls back to the default, so a cleared field saves 100.
        return bufferTextField != null && !bufferTextField.getText().isEmpty() ? bufferTextField.getText() : defaultBuffer;
    }

    @FXML
    public void initialize() {
        super.setup();
        setUpTextFieldsEvents(bufferTextField);
        this.bufferTextField.addEventFilter(KeyEvent.KEY_TYPED, new NumberTextFieldFilter(5));
        this.bufferTextField.setText(SmartUtilityProperties.getProperty("workspace_buffer_size", defaultBuffer));
        // Listeners are added after the stored values are set, so restoring them on load does not
        // enable apply.
        this.bufferTextField.textProperty().addListener((observable, oldValue, newValue) -> disableApplyButton(false));
        this.screencapTextField.setText(SmartUtilityProperties.getProperty("workspace_screencap", defaultPath));
        this.screencapTextField.textProperty().addListener((observable, oldValue, newValue) -> disableApplyButton(false));
        // The folder button is optional, but the capture text field and the checkbox are used
        // without checks and must be injected.
        if (screencapLocation != null) {
            this.screencapLocation.setOnMouseClicked(event -> {
                if (event.getButton().equals(MouseButton.PRIMARY)) {
                    final LoadFile loadFile = LoadFile.getInstance();
                    String directoryPath = null;
                    // The window is looked up from the layout at click time, because the page only
                    // has one once it is shown. When there is no window or getDirectory returns
                    // null, the field keeps its text.
                    final Stage stage = JavaFxUtil.getStage(layout);
                    if (stage != null) {
                        directoryPath = loadFile.getDirectory(stage);
                    }
                    if (directoryPath != null) {
                        // A separator is appended, so a chosen folder named caps is stored as caps
                        // followed by File.separator. Setting the text also fires the listener
                        // that enables apply.
                        this.screencapTextField.setText(directoryPath + File.separator);
                    }
                }
            });
        }
        final String screencapSelectPath = SmartUtilityProperties.getProperty("workspace_screencap_select_path", defaultSelected);
        this.screencapCheckBox.setSelected(Boolean.valueOf(screencapSelectPath));
        // Added after setSelected, so restoring the stored state does not enable apply.
        this.screencapCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> disableApplyButton(false));
    }

    @Override
    protected void handleSave(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            final String buffer = getBufferSize();
            SmartUtilityProperties.setProperty("workspace_buffer_size", buffer);
            final String screencapSelectPath = String.valueOf(this.screencapCheckBox.isSelected());
            SmartUtilityProperties.setProperty("workspace_screencap_select_path", screencapSelectPath);
            // The path is saved exactly as typed, with no default substituted when it is empty,
            // unlike the buffer size.
            SmartUtilityProperties.setProperty("workspace_screencap", this.screencapTextField.getText());
            disableApplyButton(true);
        }
    }
}
