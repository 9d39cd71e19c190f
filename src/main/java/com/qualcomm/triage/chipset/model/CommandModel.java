/*
 * Holds one command read from the triage JSON and also acts as the controller of its own list row.
 * Gson builds it through the no-argument constructor, so each deserialized command loads its FXML
 * view and gets its label, checkbox and box injected. Each getBox call redraws the row from the
 * name, the attributes and the running state. The checkbox listener copies user clicks into the
 * selected flag, which the toggle style then reads. The first getCommands call takes a snapshot of
 * the command list, which restore later uses to undo edits.
 */
package com.qualcomm.triage.chipset.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class CommandModel implements UIElement {

	@Expose
	@SerializedName("id")
	Long id;

    @Expose
    @SerializedName("position_x")
    String positionX;

    @Expose
    @SerializedName("position_y")
    String positionY;

	@Expose
	@SerializedName("name")
	private String commandName;
	@Expose
	@SerializedName("default_param")
	private String defaultParam;
	/**
	 * getCommands returns this very list rather than a copy, so callers may edit it in place, and
	 * restore puts back the first snapshot.
	 */
	@Expose
	@SerializedName("data")
	private List<String> commands;
	@Expose
	@SerializedName("attributes")
	private List<Attributes> attributes;
	@Expose
	@SerializedName("action_items")
	List<String> actionItems;
    @Expose
    @SerializedName("message")
    Message message;
	@Expose
	@SerializedName("on_error_not_found")
	List<String> errorNotFoundList;
	@Expose
	@SerializedName("on_error_found")
	List<String> errorFoundList;
	@Expose
	@SerializedName("expected_errors")
	List<String> expectedErrorList;
    @Expose
    @SerializedName("param_message")
    String paramMessage;
    @Expose
    @SerializedName("parser")
    String parser;
    @Expose
	@SerializedName("param_properties")
	List<ParamProperty> parametersProperties;
    @Expose
    @SerializedName("confirmation_message")
    String confirmationMessage;


	private List<String> originalCommands;

	@FXML
	private HBox hBox;

	@FXML
	private Label commandNameLabel;

	@FXML
	private CheckBox commandSelectionCheckBox;

	/**
	 * Picks between the stop and play style classes in applyRunnableCommandStyle.
	 */
	private boolean isCommandRunning;

	private boolean isSelected;

	private static final String PLAY_STYLE_CLASS_ACTION_LIST = "start-command";
	private static final String STOP_STYLE_CLASS_ACTION_LIST = "stop-command";

	/**
	 * Kept in a field so that the same listener object can be removed before it is added again.
	 */
	private final ChangeListener<Boolean> selectionListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			setSelected(newValue);
		}
	};

	/**
	 * Loading with this object as controller fills hBox, commandNameLabel and
	 * commandSelectionCheckBox. A missing or broken view surfaces as an unchecked
	 * RuntimeException.
	 */
	public CommandModel() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/CommandModelItem.fxml"));
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}	
	    public String getPositionX() {
        return positionX;
    }

    public void setPositionX(String positionX) {
        this.positionX = positionX;
    }

    public String getPositionY() {
        return positionY;
    }

    public void setPositionY(String positionY) {
        this.positionY = positionY;
    }

    public List<String> getErrorNotFoundList() {
		return errorNotFoundList;
	}

	public void setErrorNotFoundList(List<String> errorNotFoundList) {
		this.errorNotFoundList = errorNotFoundList;
	}

	public List<String> getErrorFoundList() {
		return errorFoundList;
	}

	public void setErrorFoundList(List<String> errorFoundList) {
		this.errorFoundList = errorFoundList;
	}

	public List<String> getExpectedErrorList() {
		return expectedErrorList;
	}

	public void setExpectedErrorList(List<String> expectedErrorList) {
		this.expectedErrorList = expectedErrorList;
	}

	public List<String> getActionItems() {
		return actionItems;
	}

	public void setActionItems(List<String> actionItems) {
		this.actionItems = actionItems;
	}

	public String getCommandName() {
		return commandName;
	}

	/**
	 * Replaces a null list with an empty one, then copies it into originalCommands only once, so
	 * later calls keep the first snapshot. Example: with data ["a","b"], the first call stores
	 * [a,b]; if a caller then adds "c", restore brings the list back to [a,b].
	 */
	public List<String> getCommands() {
		if (commands == null) {
			commands = new ArrayList<>();
		}
		if (this.originalCommands == null) {
			originalCommands = new ArrayList<>();
			originalCommands.addAll(commands);
		}
		return commands;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}

	@Override
	public String getName() {
		return commandName;
	}

	public boolean isCommandRunning() {
		return isCommandRunning;
	}

	public void setIsCommandRunning(boolean isRunning) {
		this.isCommandRunning = isRunning;
	}

	/**
	 * True only when at least one expected error is listed; null and empty both give false.
	 */
	@Override
	public boolean hasErrors() {
		return this.expectedErrorList != null && !this.expectedErrorList.isEmpty();
	}

    public Message getMessage() {
		return message;
	}

	public String getDefaultParam() {
		return defaultParam;
	}

	public void setDefaultParam(String defaultValue) {
		this.defaultParam = defaultValue;
	}
	
	/**
	 * Creates an empty list on first use, so this getter never returns null.
	 */
	public List<Attributes> getAttributes() {
		if (this.attributes == null) {
			this.attributes = new ArrayList<>();
		}
		return attributes;
	}

	public void setAttributes(List<Attributes> attrs) {
		this.attributes = attrs;
	}

    public String getParamMessage() {
        return paramMessage;
    }

    public void setParamMessage(String paramMessage) {
        this.paramMessage = paramMessage;
    }

    public String getParser() {
        return parser;
    }

    public void setParser(String parser) {
        this.parser = parser;
    }

	public boolean isSelected() {
		return this.isSelected;
	}

	public void setSelected(boolean status) {
		this.isSelected = status;
	}

	public List<ParamProperty> getParametersProperties() {
		return parametersProperties;
	}

	public void setParametersProperties(List<ParamProperty> parametersProperties) {
		this.parametersProperties = parametersProperties;
	}

    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

	/**
	 * Does nothing until getCommands has run once, because only then does a snapshot exist. It
	 * clears and refills the same list object, so anyone holding that list sees the restored
	 * values.
	 */
	public void restore() {
		if (this.originalCommands != null) {
			this.commands.clear();
			this.commands.addAll(originalCommands);
		}
	}

	/**
	 * The checks run in the order TOGGLEABLE, SELECTABLE, RUNNABLE_COMMAND, and each one clears
	 * the label's style classes first, so the last matching attribute decides the final style.
	 * Toggleable and runnable rows take the checkbox out of the box; removing a child that is not
	 * present changes nothing.
	 */
	public void setupAttributesOnView() {
		if (this.getAttributes().contains(Attributes.TOGGLEABLE)) {
			// The style reflects isSelected as it stands at this redraw.
			String style = this.isSelected() ? "toggle-on" : "toggle-off";
			this.commandNameLabel.getStyleClass().clear();
			this.commandNameLabel.getStyleClass().add(style);
			this.hBox.getChildren().remove(this.commandSelectionCheckBox);
		}
		if (this.getAttributes().contains(Attributes.SELECTABLE)) {
			this.commandSelectionCheckBox.setVisible(true);
			this.commandSelectionCheckBox.setSelected(this.isSelected);
			this.commandNameLabel.getStyleClass().clear();
			this.commandNameLabel.getStyleClass().add("single-command");
			// getBox runs on every refresh of the row, so the one listener is added once.
			this.commandSelectionCheckBox.selectedProperty().removeListener(selectionListener);
			this.commandSelectionCheckBox.selectedProperty().addListener(selectionListener);
		}
		if (this.getAttributes().contains(Attributes.RUNNABLE_COMMAND)) {
			applyRunnableCommandStyle();
		}
	}

    /**
     * Returns early while the FXML fields are still unset. The checkbox is hidden by default and
     * only the SELECTABLE branch shows it again. A command with no attributes is styled as a
     * runnable command.
     */
    private void setupUI() {
	    if (this.commandNameLabel == null || this.commandSelectionCheckBox == null) {
	        return;
        }
        this.commandNameLabel.setText(this.getCommandName());
        this.commandSelectionCheckBox.setVisible(false);
        if (this.getAttributes() != null && !this.getAttributes().isEmpty()) {
            setupAttributesOnView();
        } else {
            applyRunnableCommandStyle();
        }
    }

	/**
	 * Clears the label's styles, adds the two base classes plus start-command or stop-command
	 * depending on the running flag, and drops the checkbox from the row.
	 */
	private void applyRunnableCommandStyle() {
		this.commandNameLabel.getStyleClass().clear();
		this.commandNameLabel.getStyleClass().add("single-command");
		this.commandNameLabel.getStyleClass().add("single-command-icon");
		String style = this.isCommandRunning() ? STOP_STYLE_CLASS_ACTION_LIST
				: PLAY_STYLE_CLASS_ACTION_LIST;
		this.commandNameLabel.getStyleClass().add(style);
		this.hBox.getChildren().remove(this.commandSelectionCheckBox);
	}

    /**
     * Redraws the row from the current state on every call before returning it.
     */
    @Override
    public HBox getBox() {
        setupUI();
        return hBox;
    }
}
