package com.qualcomm.suapp.controller.dialog;

import com.qualcomm.suapp.controller.CustomToolBar;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/*
 * @brief Show confirm dialog
 */
public class ConfirmDialogController {

	// Module controls
	@FXML private CustomToolBar customToolBar;
	@FXML private Label description;
	@FXML private Button okButton;

	private VBox layout;
    private Stage stage;

	/**
	 * @param stage The stage(window) in which the dialog will be show
	 * 
	 * @brief Create the Confirmation dialog
	 */
	public ConfirmDialogController(Stage stage) {

		this.stage = stage;
		
		// Initialize the default dialog
		FXMLLoader fxmlLoader =new FXMLLoader(getClass().getResource("/views/ConfirmDialog.fxml"));
		// FXML fields are injected into this instance during load(), so the setters below work
		// once the constructor returns.
		fxmlLoader.setController(this);
		fxmlLoader.setResources(ResourceBundle.getBundle("resources/strings"));
		try {
			layout = fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}
	

	/**
	 * @brief Show the dialog
	 */
	public void show() {
	    // Show dialog in JavaFx Thread
	    Platform.runLater(()->{
		
    		// Initialize the dialog stage
    		Stage dialogStage = new Stage();
    		// show() returns at once. The stage is built and shown later on the JavaFX thread, so
    		// it may be called from any thread, but the dialog is not yet visible on return.
    		dialogStage.initModality(Modality.WINDOW_MODAL);
    		
    		// Set the scene
    		Scene scene = new Scene(layout);
    	
    		if (stage != null) {
                // With no owner, WINDOW_MODAL has no window to block.
                dialogStage.initOwner(stage);
            }
    		
    		// Show the modal dialog
    		dialogStage.setScene(scene);
    		dialogStage.initStyle(StageStyle.TRANSPARENT);
    		dialogStage.showAndWait();
	    }); 
	}
		
	/**
	 * 
	 * @param title The title of the dialog
	 */
	public void setTitle(String title){
		// A null title is ignored and the FXML text is kept. customToolBar must have been
		// injected.
		if(title != null)
			customToolBar.setTitle(title);
	}

	/**
	 * 
	 * @param desc The description of the dialog
	 */
	public void setDescription(String desc){
		if(desc != null)
			description.setText(desc);
	}
	
	/**
	 * 
	 * @param btnText The text of the Button
	 */
	public void setButtonText(String btnText){
		// A missing okButton is silently ignored here, while setOnMouseClicked throws in the same
		// case.
		if(okButton != null)
			okButton.setText(btnText);
	}
	
	/**
	 * 
	 * @param eventHandler The event handler of the button "Ok"
	 */
	public void setOnMouseClicked(EventHandler<Event> eventHandler){
		// Throws NullPointerException if the handler is null or the button was not injected. The
		// message names only the handler.
		if(okButton != null && eventHandler != null)
			okButton.setOnMouseClicked(eventHandler);
		else
			throw new NullPointerException("eventHandler can not be null");
	}
	
	/**
	 * 
	 * @return The layout
	 */
	public VBox getLayout() {
		return layout;
	}
}
