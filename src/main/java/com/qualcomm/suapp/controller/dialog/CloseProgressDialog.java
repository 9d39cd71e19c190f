package com.qualcomm.suapp.controller.dialog;

import com.qualcomm.suapp.controller.CustomToolBar;
import com.qualcomm.suapp.controller.WorkspaceController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.StopAllQuickLoggerCommandsEvent;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * @brief Show Backup Log dialog
 */
public class CloseProgressDialog {

	/**
	 * Delay in milliseconds between posting the stop requests and ending the process, which gives
	 * running commands about 3 seconds to stop.
	 */
	private static final int CLOSING_TIME_OUT = 3000;//ms
	
	@FXML private CustomToolBar customToolBar;
	private VBox layout;
	private Stage stage;
	
	/**
	 * @param stage The stage(window) in which the dialog will be show
	 * 
	 * @brief Create the Backup Log dialog
	 */
	public CloseProgressDialog(Stage stage) {
 
		// Store the stage
		this.stage = stage;
		
		// Initialize the default dialog
		FXMLLoader fxmlLoader =new FXMLLoader(getClass().getResource("/views/CloseProgressDialog.fxml"));
		// FXML fields are injected into this instance and initialize() runs inside load(). So just
		// constructing this dialog stops the commands and arms the exit timer, whether or not
		// show() is ever called.
		fxmlLoader.setController(this);
		fxmlLoader.setResources(ResourceBundle.getBundle("resources/strings"));
		try {
			layout = fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * @brief Initialize the Backup Log dialog
	 */
	@FXML private void initialize() {
		if(customToolBar != null) {
			
			// Set the title
			customToolBar.setTitle(ResourceBundle.getBundle("resources/strings").getString("backupLog"));
			
			// Remove the close button
			Button closeButton = customToolBar.getCloseButton();
			// setManaged(false) also frees the button's layout space. Without the button the user
			// has no way to dismiss the dialog, which stays up until the process exits.
			if(closeButton != null) {
			    closeButton.setVisible(false);
			    closeButton.setManaged(false);
			}
		}
		// Stop requests go out first so the commands get the whole timeout before the exit runs.
		killCommands();
		exitApplication();
	}
	
	private void killCommands() {
		// Try to stop the current executing command.
		WorkspaceController.get().stopCurrentCommand();
		QcEventBus.post(new StopAllQuickLoggerCommandsEvent(true));
	}
	
	private void exitApplication() {
		
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Both run on the JavaFX thread, so the windows are not being torn down there while
				// System.exit runs the shutdown hooks.
				Platform.runLater(() -> {
					Platform.exit();
					// System.exit ends the JVM even though this timer's own non-daemon thread is
					// still alive. Platform.exit alone would not end it.
					System.exit(0);
				});
			}
			
		};
		
		// new Timer() starts a non-daemon thread and the task is never cancelled, so once armed
		// the exit always happens.
		Timer timer = new Timer();
		timer.schedule(task, CLOSING_TIME_OUT);
		
	}
	
	/**
	 * @brief Show the dialog 
	 */
	public void show() {
	    
		// Initialize the dialog stage
		Stage dialogStage = new Stage();
		dialogStage.initModality(Modality.WINDOW_MODAL);
		
		// Set the scene
		Scene scene = new Scene(layout);

		if (stage != null) {
			dialogStage.initOwner(stage);
		}
		
		// Show the dialog
		dialogStage.setScene(scene);
		// The style must be set before the stage is first shown. TRANSPARENT drops the OS
		// decorations, leaving the custom toolbar as the only title bar.
		dialogStage.initStyle(StageStyle.TRANSPARENT);
		// Unlike the other dialogs there is no Platform.runLater here, so show() must be called on
		// the JavaFX application thread. showAndWait blocks until the stage closes.
		dialogStage.showAndWait();
		
	}
	
	/**
	 * 
	 * @return The layout
	 */
	public VBox getLayout() {
		return layout;
	}
	
}
