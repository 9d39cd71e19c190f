/*
 * Settings page for two console values, the buffer size and the terminal history size, loaded from
 * SettingsTerminal.fxml. Each field starts from its stored property: console_buffer_size defaults
 * to 100 and terminal_history_size to 200. Editing either field enables apply. A left click on
 * apply stores both values and disables apply again.
 */
package com.qualcomm.suapp.controller.settings;

import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.NumberTextFieldFilter;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class SettingsTerminalController extends AbstractSettingsController {

    @FXML
    private TextField bufferTextField;

    @FXML
    private TextField terminalTextField;

    private VBox layout;
    private String defaultBuffer = String.valueOf(100);
    /**
     * Default for the history field, used when the property is unset or the field is empty on
     * save.
     */
    private String defaultHistory = String.valueOf(200);

    public SettingsTerminalController() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/SettingsTerminal.fxml"));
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

    public String getBufferSize() {
        // An empty field falls back to the default, so a cleared buffer field saves 100 and a
        // cleared history field saves 200.
        return bufferTextField != null && !bufferTextField.getText().isEmpty() ? bufferTextField.getText() : defaultBuffer;
    }

    public String getTerminalHistorySize() {
        return terminalTextField != null && !terminalTextField.getText().isEmpty() ? terminalTextField.getText() : defaultHistory;
    }

    @FXML
    public void initialize() {
        super.setup();
        // These fields are used without null checks, so the FXML must inject both text fields.
        this.bufferTextField.addEventFilter(KeyEvent.KEY_TYPED, new NumberTextFieldFilter(5));
        this.bufferTextField.setText(SmartUtilityProperties.getProperty("console_buffer_size", defaultBuffer));
        // Each listener is added after its field's setText, so loading stored values does not
        // enable apply.
        this.bufferTextField.textProperty().addListener((observable, oldValue, newValue) -> disableApplyButton(false));
        terminalTextField.addEventFilter(KeyEvent.KEY_TYPED, new NumberTextFieldFilter(3));
        terminalTextField.setText(SmartUtilityProperties.getProperty("terminal_history_size", defaultHistory));
        terminalTextField.textProperty().addListener((observable, oldValue, newValue) -> disableApplyButton(false));
        setUpTextFieldsEvents(bufferTextField, terminalTextField);
    }

    @Override
    protected void handleSave(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            // Both properties are written on every save, even when only one field changed.
            final String buffer = getBufferSize();
            SmartUtilityProperties.setProperty("console_buffer_size", buffer);
            final String historySize = getTerminalHistorySize();
            SmartUtilityProperties.setProperty("terminal_history_size", historySize);
            disableApplyButton(true);
        }
    }
}
