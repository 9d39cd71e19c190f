/*
 * Shows the About window on the JavaFX thread through one lazily created controller. The FXML is
 * loaded with this object as its controller, so initialize runs during loading and reads the
 * bundle set just before. The new window is window-modal to its owner and blocks in showAndWait
 * until closed.
 */
package com.qualcomm.suapp.controller;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 *
 * This class represents the controller for the "About" View.
 *
 */
public class AboutController
{

    /**
     * Never reset here, so each show reloads the FXML into this same object and replaces its
     * layout and stage.
     */
    private static AboutController instance;
    @FXML
    private CustomToolBar customToolBar;
    @FXML
    private Label description;
    @FXML
    private Label versionLabel;
    private ResourceBundle resourceBundle;
    private VBox layout;
    private Stage stage;

    /**
     * Use this method to obtain an instance of this class.
     *
     * @return the AboutController instance
     */
    public static AboutController get()
    {
        if (instance == null)
        {
            instance = new AboutController();
        }
        return instance;
    }

    /**
     * The given stage owner of this window stays blocked until this window once again is closed.
     *
     * @param stageOwner The stage owner.
     */
    public void show(Stage stageOwner)
    {
        // Deferred to the FX thread, so show returns at once and may be called from any thread.
        Platform.runLater(() -> {
            try
            {
                // Assigned before load because initialize reads it during load.
                resourceBundle = ResourceBundle.getBundle("resources/strings");
                final FXMLLoader loader = new FXMLLoader();
                loader.setLocation(AboutController.class.getResource("/views/About.fxml"));
                // Makes the loader inject the @FXML fields into this instance and call its
                // initialize.
                loader.setController(this);
                loader.setResources(resourceBundle);
                layout = loader.load();

                stage = new Stage();
                // With no owner, a window-modal stage blocks no other window.
                if (stageOwner != null)
                {
                    stage.initOwner(stageOwner);
                }

                final Scene scene = new Scene(layout);
                scene.setFill(Color.TRANSPARENT);
                // Style and modality must be set before the stage is first shown.
                stage.initStyle(StageStyle.TRANSPARENT);
                stage.initModality(Modality.WINDOW_MODAL);
                stage.setScene(scene);

                // Blocks this queued task in a nested event loop until the window closes.
                stage.showAndWait();

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        });
    }

    @FXML
    private void initialize()
    {
        // Guards against a loaded view with no toolbar node; the other labels are then left unset
        // too.
        if (customToolBar != null)
        {
            customToolBar.setTitle(resourceBundle.getString("snapdragonTriageTool"));
            description.setText(resourceBundle.getString("aboutDescription"));
            versionLabel.setMaxWidth(Double.MAX_VALUE);
            AnchorPane.setLeftAnchor(versionLabel, 0.0);
            AnchorPane.setRightAnchor(versionLabel, 0.0);
        }

    }

    /**
     * Basic getter method.
     * 
     * @return The associated layout.
     */
    public VBox getLayout()
    {
        // Null until the first show has loaded the view.
        return layout;
    }
}
