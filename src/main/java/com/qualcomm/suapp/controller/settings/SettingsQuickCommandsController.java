/*
 * Settings page for the quick commands buffer size, loaded from SettingsQuickCommands.fxml with
 * itself as controller. initialize fills the field from the quick_commands_buffer_size property,
 * defaulting to 100, and any edit enables apply. A left click on apply writes the value back, logs
 * the change and disables apply again.
 */
package com.qualcomm.suapp.controller.settings;

import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.NumberTextFieldFilter;
import com.qualcomm.suapp.util.UserActionsLogger;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class SettingsQuickCommandsController extends AbstractSettingsController {

    @FXML
    private TextField bufferTextField;

    private VBox layout;
    /**
     * Used both when the property is missing and when the field is empty on save.
     */
    private String defaultBuffer = String.valueOf(100);

    SettingsQuickCommandsController() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/SettingsQuickCommands.fxml"));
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
        // An empty field saves the default, so clearing the field and applying stores 100 rather
        // than an empty string.
        return bufferTextField != null && !bufferTextField.getText().isEmpty() ? bufferTextField.getText() : defaultBuffer;
    }

    @FXML
    public void initialize() {
        super.setup();
        if (bufferTextField != null) {
            setUpTextFieldsEvents(bufferTextField);
            bufferTextField.addEventFilter(KeyEvent.KEY_TYPED, new NumberTextFieldFilter(5));
            bufferTextField.setText(SmartUtilityProperties.getProperty("quick_commands_buffer_size", defaultBuffer));
            // Added after the stored value is set, so filling the field on load does not enable
            // apply; only later text changes do.
            bufferTextField.textProperty().addListener((observable, oldValue, newValue) -> disableApplyButton(false));
        }
    }

    @Override
    protected void handleSave(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            final String bufferSize = getBufferSize();
            SmartUtilityProperties.setProperty("quick_commands_buffer_size", bufferSize);
            UserActionsLogger.i("QUICK_LOGGER_BUFFER_SIZE_CHANGED: " + bufferSize);
            disableApplyButton(true);
        }
    }
}
