/*
 * Keeps a status label in step with device connection events. Building the object loads its layout
 * with this object as controller, which runs initialize; that registers the object on the event
 * bus and makes a primary click on the label open the device choice window, owned by the clicked
 * stage. Each DeviceEvent then relabels and restyles the label on the FX thread.
 */
package com.qualcomm.suapp.controller;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.DeviceEvent;
import com.qualcomm.suapp.util.JavaFxUtil;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Responsible for watching the DeviceEvent and change the status label based on the DeviceEvent
 */
public class DeviceStatusController {

    @FXML
    private Label deviceStatus;
    private Pane layout;
    /**
     * Field initializers run before the constructor body, so the bundle is already set when the
     * loader is given it and the layout can resolve its text keys.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");

    public DeviceStatusController() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/DeviceStatusLayout.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(resourceBundle);
        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or broken layout makes construction itself fail with an unchecked
            // exception.
            throw new RuntimeException(exception);
        }
    }

    @FXML
    private void initialize() {
        // Registration happens here rather than in the constructor because the loader calls
        // initialize during load, once the label has been injected.
        QcEventBus.register(this);
        deviceStatus.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(event);
                // A click on a label that has no stage does nothing.
                if (stage != null) {
                    DeviceChoiceController.get().show(stage);
                }
            }
        });
    }

    public Pane getLayout() {
        return layout;
    }

    @Subscribe
    public void onEvent(DeviceEvent event) {
        if (event == null) return;
        // Events may arrive on whatever thread posted them, such as the device polling timer, so
        // every label change is deferred to the FX thread.
        Platform.runLater(() -> {
            switch (event.getConnectionStatus()) {
                case CONNECTED:
                    // A CONNECTED event with no device or no model is shown as disconnected by
                    // passing a DISCONNECTED event back through onEvent, which queues one more FX
                    // task.
                    if (event.getDevice() == null || event.getDevice().getDeviceModel() == null) {
                        onEvent(new DeviceEvent(null, DeviceEvent.ConnectionStatus.DISCONNECTED));
                        break;
                    }
                    // Clearing first leaves only the one status style class on the label.
                    deviceStatus.getStyleClass().clear();
                    deviceStatus.setText(event.getDevice().getDeviceModel());
                    deviceStatus.getStyleClass().add("device-connected");
                    break;
                case DISCONNECTED:
                    deviceStatus.getStyleClass().clear();
                    deviceStatus.setText(resourceBundle.getString("disconnected"));
                    deviceStatus.getStyleClass().add("device-disconnected");
                    break;
                case OFFLINE:
                    deviceStatus.getStyleClass().clear();
                    deviceStatus.setText(resourceBundle.getString("offline"));
                    deviceStatus.getStyleClass().add("device-offline");
                    break;
                case FASTBOOT:
                    // The model is used when present and non-empty, otherwise the id; a device
                    // with id abc123 and no model shows "abc123 <Fastboot>".
                    final String device = (event.getDevice().getDeviceModel() != null && !event.getDevice().getDeviceModel().isEmpty()) ? event.getDevice().getDeviceModel() : event.getDevice().getDeviceId();
                    deviceStatus.getStyleClass().clear();
                    deviceStatus.setText(device + " <Fastboot>");
                    deviceStatus.getStyleClass().add("device-connected");
                    break;
                // Any other status leaves the label as it was.
                default:
                    break;
            }
        });
    }
}
