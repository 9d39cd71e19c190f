package com.qualcomm.suapp.controller.dialog;

import com.qualcomm.suapp.controller.CustomToolBar;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.ParamProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/*
 * @brief Show multiple input commands dialog
 */
public class MultipleInputDialogController {

	// Parameters
	private final int MAX_PARAMETERS = 5;
	/**
	 * Each mask is a one-character class. For NUMBER, "[0-9]" becomes "[^0-9]" and strips
	 * everything else, so "12a" becomes "12".
	 */
	private final String NUMBER_PATTERN = "[0-9]";
	/**
	 * This class is already negated. Removing the '^' gives "[*?\"<>|]", which strips only those
	 * characters, so "a*b" becomes "ab".
	 */
	private final String PATH_PATTERN = "[^*?\"<>|]";
	/**
	 * The class holds the digits and '/', so "3/4x" becomes "3/4".
	 */
	private final String NUMERATOR_PATTERN = "[0-9/0-9]";

	// Layout
	private VBox layout;

	// Module controls
	@FXML private CustomToolBar customToolBar;
	@FXML private Label description;
	@FXML private Button okButton;
	@FXML private VBox inputTextFieldVbox; 

	private CommandModel command;
	private HashMap<String, String> hashVariables;
	private List<TextField> fieldsList;
	private ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");
	
	/**
	 * @param command The current selected command
	 * 
	 * @brief Create the multiple input dilog
	 */
	public MultipleInputDialogController(CommandModel command) {
		
		// On a null command the FXML is never loaded, and layout, fieldsList and hashVariables
		// stay null, so show() must not be called on this instance.
		if(command == null) {
			QcEventBus.post(new ErrorEvent(resourceBundle.getString("invalidMultiParam")));
			return;
		}
		// Must be assigned before load(), because initialize() runs inside load() and reads
		// command.
		this.command = command;
		
		// Hash to send the final commands
		hashVariables = new HashMap<>();
		
		// List of all the text fields placed in the layout
		fieldsList = new ArrayList<>();
		
		// Initialize the default dialog
		FXMLLoader fxmlLoader =new FXMLLoader(getClass().getResource("/views/MultipleDialog.fxml"));
		fxmlLoader.setController(this);
		fxmlLoader.setResources(resourceBundle);
		try {
			layout = fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * @brief Show the dialog 
	 */
	public void show(Stage stage) { 
	    // Show dialog in JavaFx Thread
	    Platform.runLater(()->{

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
    		dialogStage.initStyle(StageStyle.TRANSPARENT);
    		dialogStage.showAndWait();
	    });
	}
	
	/**
	 * @brief Initialize dialog
	 */
	@FXML 
	public void initialize() {
		
		if(inputTextFieldVbox != null) {
			
			// With a placeholder index of MAX_PARAMETERS or more an error is posted and no fields
			// are built, so the dialog shows without inputs.
			int numberOfParams = getNumberOfParams();
			
			// Show an error if the command has more parameters than allowed
			if(numberOfParams > MAX_PARAMETERS) {
				QcEventBus.post(new ErrorEvent(resourceBundle.getString("multiParamLimit")));
				return;
			}
			
			List<ParamProperty> paramsProperties = command.getParametersProperties();
			
			for(int i = 0; i < numberOfParams; ++i) {
				Label label = new Label();
				TextField field = new TextField();
				
				label.getStyleClass().clear();
				label.getStyleClass().add("qc-text-black");
				// The id "params-i" matches the "{params-i}" placeholder and becomes the map key
				// in consumeParameters.
				field.setId("params-"+i);
				// This listener is registered before the mask. Typing "12a" first stores "12a",
				// then the mask's setText("12") fires it again, so the stored value ends as "12".
				field.textProperty().addListener((observable, oldValue, newValue) -> {consumeParameters(field);});
				field.getStyleClass().add("qc-input-text-field"); 
				
				// Check if the parameter at position 'i' has parameter properties 
				if(paramsProperties != null && paramsProperties.size() > i && paramsProperties.get(i) != null) {
					// getTitle() must not be null. An empty title hides the label and frees its
					// space.
					label.setText(paramsProperties.get(i).getTitle());
					
					// Hide the label if the title is empty
					label.setVisible(!paramsProperties.get(i).getTitle().equals(""));
					label.setManaged(!paramsProperties.get(i).getTitle().equals(""));
					
					switch (paramsProperties.get(i).getType()) {
						case NUMBER:
							field.textProperty().addListener(setInputMask(NUMBER_PATTERN, field));	
							break;
		
						case PATH:
							field.textProperty().addListener(setInputMask(PATH_PATTERN, field));
							break;
						case NUMERATOR:
							field.textProperty().addListener(setInputMask(NUMERATOR_PATTERN, field));
							break;
						default:
							break;
					}
				} else {
					label.setText("Paremeter "+i);
				}
				
				VBox vbox = new VBox();
				vbox.getChildren().add(label);
				vbox.getChildren().add(field);
				fieldsList.add(field);
				
				// Append the current vertical layout
				inputTextFieldVbox.getChildren().add(vbox);
			} //end for
		}
	}
	
	/**
	 * @brief Store the field's text under the key "{id}"
	 * @param fieldResult 
	 */
	private void consumeParameters(TextField fieldResult) {
		// Only fields that have been edited get a key. For field "params-0" the key is
		// "{params-0}".
		if(hashVariables != null && fieldResult.getText() != null)
			hashVariables.put("{" + fieldResult.getId() + "}", fieldResult.getText());
	}
	
	/**
	 * 
	 * @param maskRegex the regex validation of the installed text field
	 * @return ChangeListener of the text field
	 */
	private ChangeListener<String> setInputMask(String maskRegex, TextField field) {
		return (observable, oldValue, newValue) -> {
		    // matches() needs the whole text to match, so only a single allowed character passes.
		    // The setText below re-fires this listener, but the second pass strips nothing and
		    // setting equal text fires no change, so the loop stops.
		    if (!newValue.matches(maskRegex)) {
		        
		    	// Create the validation
		    	StringBuilder validationBuilder = new StringBuilder(maskRegex);
	    	
		    	// Check if the mask is for path, this has other behavior
		    	if(!maskRegex.equals(PATH_PATTERN))
		    		validationBuilder.insert(1, '^');
		    	else
		    		validationBuilder.replace(1, 2, "");
		    	
		    	field.setText(newValue.replaceAll(validationBuilder.toString(), ""));
		    }
		};
	}
	
	/**
	 * 
	 * @return One more than the highest `{params-x}` index found in any command
	 * 			line of the current command, 0 when there is none
	 */
	private int getNumberOfParams() {
		if(command == null)
			return 0;
		
		// getCommands() must not return null, although null entries inside it are skipped.
		List<String> commandLines = command.getCommands();
		// Only single-digit indexes match, so "{params-10}" is not counted.
		Pattern p = Pattern.compile("(\\{params-[0-9]\\})");
		int paramsNumber = 0;
		for(String line : commandLines) {
			if(line == null)
				continue;
			
			Matcher m = p.matcher(line);		
			// The fields are params-0 up to the highest index of any line, so "{params-0}" in one
			// line and "{params-1}" in another give 2 fields, and a line with only "{params-3}"
			// gives 4, the last with id "params-3".
			while(m.find()) {
				int index = Integer.parseInt(m.group().replaceAll("[^0-9]", ""));
				paramsNumber = (index + 1 > paramsNumber) ? index + 1 : paramsNumber;
			}
		}
		return paramsNumber;
	}
	
	/**
	 * @brief Set title for dialog
	 */
	public void setTitle(String title){
		if(title != null)
			customToolBar.setTitle(title);
	}

	/**
	 * @brief Set description for dialog
	 */
	public void setDescription(String desc){
		if(desc != null)
			description.setText(desc);
	}
	
	/**
	 * 
	 * @param eventHandler The event handler of the button "Enable"
	 */
	public void setEnableOnMouseClicked(EventHandler<Event> eventHandler){
		// Replaces any earlier handler. There is no null check, unlike the other setters.
		okButton.setOnMouseClicked(eventHandler);
	}
	
	/**
	 * 
	 * @return The layout
	 */
	public VBox getLayout() {
		return layout;
	}
	
	/**
	 * 
	 * @return The hashVariables
	 */
	public HashMap<String, String> getHashVariables() {
		return hashVariables;
	}
	
	/**
	 * 
	 * @return The fieldsList
	 */
	public List<TextField> getInputList() {
		return fieldsList;
	}
}
