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
 * @brief Show Yes Or No dialog
 */
public class YesNoDialogController {
	
	@FXML private CustomToolBar customToolBar;
	@FXML private Label description;
	
	@FXML private Button btnYes;
	@FXML private Button btnNo;

	private VBox layout;
    private Stage stage;

	/**
	 * @param stage The stage(window) in which the dialog will be show
	 * 
	 * @brief Create the Yes or No dialog
	 */
	public YesNoDialogController(Stage stage) {

		this.stage = stage;
		
		// Initialize the default dialog
		FXMLLoader fxmlLoader =new FXMLLoader(getClass().getResource("/views/YesOrNoDialog.fxml"));
		// FXML fields are injected into this instance during load(), so the setters work once the
		// constructor returns.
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
    		// show() returns at once and the stage is built later on the JavaFX thread. This lets
    		// show() be called from any thread, but the dialog is not yet visible on return.
    		dialogStage.initModality(Modality.WINDOW_MODAL);
    		
    		// Set the scene
    		Scene scene = new Scene(layout);
    	
    		// With no owner, WINDOW_MODAL has no window to block.
    		if (stage != null) {
                dialogStage.initOwner(stage);
            }
    		// Show the dialog
    		dialogStage.setScene(scene);
    		// The style must be set before the first show. TRANSPARENT leaves the custom toolbar
    		// as the only title bar.
    		dialogStage.initStyle(StageStyle.TRANSPARENT);
    		// Inside the runnable, showAndWait holds that task in a nested event loop until the
    		// dialog closes.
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
	 * @param eventHandler The event handler of the button "Yes"
	 */
	public void setPositiveOnMouseClicked(EventHandler<Event> eventHandler){
		// Throws NullPointerException if the handler is null or btnYes was not injected. The
		// message names only the handler.
		if(btnYes != null && eventHandler != null)
			btnYes.setOnMouseClicked(eventHandler);
		else
			throw new NullPointerException("eventHandler can not be null");
	}
	
	/**
	 * 
	 * @param eventHandler The event handler of the button "No"
	 */
	public void setNegativeOnMouseClicked(EventHandler<Event> eventHandler){
		// Same rule as the Yes button: a null handler or a missing btnNo throws.
		if(btnNo != null && eventHandler != null)
			btnNo.setOnMouseClicked(eventHandler);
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
