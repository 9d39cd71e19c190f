package com.qualcomm.suapp.controller.dialog;

import com.qualcomm.suapp.controller.CustomToolBar;
import com.qualcomm.suapp.util.JavaFxUtil;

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
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/*
 * @brief Show find dialog
 */
public class FinderDialogController {

	// static instance of this class
	private static FinderDialogController instance;
	
	// Module controls
	@FXML private CustomToolBar customToolBar;
	@FXML private Label description;
	@FXML private Button cancelButton;
	@FXML private Button findButton;
	@FXML private TextField finderTextField;
	
	private VBox layout;

	// Iniciate the ResourceBundle from UI
	private ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");
	
	// Flag of control the dialog
	private boolean isDialogOpen;
	
	// Dialog stage
	private Stage dialogStage;
	
	/**
	 * @brief Create the find dialog
	 */
	private FinderDialogController() {
		
		// Initialize the default dialog
		FXMLLoader fxmlLoader =new FXMLLoader(getClass().getResource("/views/FinderDialog.fxml"));
		fxmlLoader.setController(this);
		fxmlLoader.setResources(resourceBundle);
		try {
			layout = fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * 
	 * @return the shared instance of FinderDialogController, created if needed
	 */
	public static FinderDialogController get() {
		// Created lazily. After finish() clears the field, the next get() builds a new controller
		// and reloads the FXML.
		if(instance == null)
			instance = new FinderDialogController();
		
		return instance;
	}
	
	/**
	 * @brief Show the dialog
	 */
	public void show(Stage stage) {
        // Show dialog in JavaFx Thread
	    Platform.runLater(()->{
		
    		// Initialize the dialog stage
    		dialogStage = new Stage();
    		
    		// Set the scene
    		Scene scene = new Scene(layout);
    
    		// Unlike the other dialogs this one does not block its owner, so the user can keep
    		// working in the main window while it stays open.
    		dialogStage.initModality(Modality.NONE);
    		
    		if (stage != null) {
                dialogStage.initOwner(stage);
            }
    		
    		// Show the dialog
    		dialogStage.setScene(scene);
    		dialogStage.initStyle(StageStyle.TRANSPARENT);
    		
    		// Called before showAndWait, which blocks. Focus is requested on the text field, ready
    		// for when the stage appears.
    		setFocus();
    		
    		// Make the dialog translucent while it is not focused
    		dialogStage.focusedProperty().addListener((observable, oldFocused, focused) -> {
    						// The half opacity shows the dialog is inactive while the user works
    						// in another window.
    						if(!focused)
    							dialogStage.setOpacity(0.5);
    						else
    							dialogStage.setOpacity(1.0);
    	    });
    		
    		// Closing by any path (Esc on the toolbar too) releases the dialog, so the next find
    		// opens a new one.
    		dialogStage.setOnHidden(event -> finish());
    		
    		// Set before showAndWait because that call does not return until the dialog closes. It
    		// is cleared by finish().
    		isDialogOpen = true;
    		dialogStage.showAndWait();
	    });    
	}

	@FXML
	public void initialize() {
		if(customToolBar != null) {
			
			// Set the title
			customToolBar.setTitle(resourceBundle.getString("find"));
			
			// Set the close button event
			customToolBar.setCloseButtonEvent(mouseEvent-> {
				
				// Only primary-button clicks close the dialog.
				if(mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					Stage dialogStage = JavaFxUtil.getStage(mouseEvent);
					if(dialogStage != null) {
						// finish() releases the shared instance before closing, so the next get()
						// returns a new dialog.
						finish();
						dialogStage.close();
					}
				}
			});
			
			// Set the cancel button event
			cancelButton.setOnMouseClicked(mouseEvent-> {
				
				if(mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					Stage dialogStage = JavaFxUtil.getStage(mouseEvent);
					if(dialogStage != null) {
						finish();
						dialogStage.close();
					}
				}
			});
		}	
		description.setText(resourceBundle.getString("findMessage"));
	}
		
	/**
	 * Release this instance
	 */
	public void finish() {
		isDialogOpen = false;
		// This object stays usable, but get() will no longer return it.
		instance = null;
	}
	
	/**
	 * 
	 * @return true if the dialog is open, false otherwise.
	 */
	public boolean isAlreadyOpen() {
		return isDialogOpen;
	}
	
	/**
	 * Take the focus
	 */
	public void setFocus() {
		// dialogStage is null until show()'s runnable has run, so calling this earlier throws
		// NullPointerException.
		dialogStage.requestFocus();
		finderTextField.requestFocus();
	}
	
	/**
	 * 
	 * @param eventHandler The event handler of the button "find"
	 */
	public void setFindOnMouseClicked(EventHandler<Event> eventHandler){
		// Replaces any earlier handler. A null handler removes it.
		findButton.setOnMouseClicked(eventHandler);
	}

	/**
	 * 
	 * @return the text field
	 */
	public TextField getTextField() {
		return finderTextField;
	}
}
