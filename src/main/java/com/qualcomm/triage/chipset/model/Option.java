/*
 * One answer choice read from the triage JSON. It can link to another node through anchor and
 * link_to, and can carry a base command, expected errors, description lines, action items and a
 * nested list of commands. Like CommandModel, it is its own FXML controller, so every
 * construction, including one by Gson, loads the option row view. getUIElements offers the nested
 * commands through UIElement so that a single list can show them. getBox writes the option text
 * into the label before returning the row.
 */
package com.qualcomm.triage.chipset.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class Option implements UIElement {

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
    @SerializedName("text")
    String text;

    /**
     * Boxed so that a missing "systrace" key stays null; isSystraceEnabled reads null as false.
     */
    @Expose
    @SerializedName("systrace")
    Boolean enableSystrace;

    @Expose
    @SerializedName("anchor")
    String anchor;

    @Expose
    @SerializedName("link_to")
    String linkTo;

    @Expose
    @SerializedName("offline_message")
    String offlineMessage;

    @Expose
    @SerializedName("attributes")
    private List<Attributes> attributes;

    @Expose
    @SerializedName("base_command")
    private String baseCommand;

    @Expose
    @SerializedName("expected_errors")
    List<String> expectedErrors;

    @Expose
    @SerializedName("description")
    List<String> description;

    @Expose
    @SerializedName("commands")
    List<CommandModel> commands;

    @Expose
    @SerializedName("action_items")
    List<String> actionItems;

    @Expose
    @SerializedName("action_items_no_error")
    List<String> actionItemNoError;

    @FXML
    private HBox hBox;

    @FXML
    private Label optionName;

    boolean isCommandRunning;

    /**
     * Loading with this object as controller fills hBox and optionName; a load failure is wrapped
     * in a RuntimeException.
     */
    public Option() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/OptionItem.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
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

    public List<String> getDescription() {
        return description;
    }

    public void setDescription(List<String> description) {
        this.description = description;
    }

    /**
     * The shown name is the JSON "text" value.
     */
    @Override
    public String getName() {
        return this.text;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getLink() {
        return linkTo;
    }

    public String getOfflineMessage() {
        return offlineMessage;
    }

    public List<CommandModel> getCommands() {
        return commands;
    }

    /**
     * Builds a new list on each call, empty when there are no commands, so changing it leaves the
     * option's own list alone; the command objects themselves are shared.
     */
    public List<UIElement> getUIElements() {
        List<UIElement> resultList = new ArrayList<>();
        List<CommandModel> commands = getCommands();
        if (commands != null) {
            commands.forEach(c -> resultList.add(c));
        }
        return resultList;
    }

    public List<String> getActionItems() {
        return actionItems;
    }

    public void setActionItems(List<String> actionItems) {
        this.actionItems = actionItems;
    }

    public List<String> getActionItemNoError() {
        return actionItemNoError;
    }

    public void setActionItemNoError(List<String> actionItemNoError) {
        this.actionItemNoError = actionItemNoError;
    }

    /**
     * True only when "expected_errors" has at least one entry.
     */
    @Override
    public boolean hasErrors() {
        return this.expectedErrors != null && !this.expectedErrors.isEmpty();
    }

    /**
     * The Boolean it returns is never null.
     */
    public Boolean isSystraceEnabled() {
        return this.enableSystrace != null ? this.enableSystrace.booleanValue() : false;
    }

    public void enableSystrace(Boolean enableSystrace) {
        this.enableSystrace = enableSystrace;
    }

    /**
     * May return null when the JSON has no "attributes", unlike CommandModel.getAttributes.
     */
    public List<Attributes> getAttributes() {
        return this.attributes;
    }

    public String getBaseCommand() {
        return baseCommand;
    }

    public void setBaseCommand(String baseCommand) {
        this.baseCommand = baseCommand;
    }

    public List<String> getExpectedErrors() {
        return expectedErrors;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public void setLinkTo(String linkTo) {
        this.linkTo = linkTo;
    }

    public void setOfflineMessage(String offlineMessage) {
        this.offlineMessage = offlineMessage;
    }

    public void setAttributes(List<Attributes> attributes) {
        this.attributes = attributes;
    }

    public void setExpectedErrors(List<String> expectedErrors) {
        this.expectedErrors = expectedErrors;
    }

    public void setCommands(List<CommandModel> commands) {
        this.commands = commands;
    }

    /**
     * Replaces the injected label, so setupUI then writes the text into the supplied one.
     */
    public void setOptionName(Label optionName) {
        this.optionName = optionName;
    }

    /**
     * Skips the text when no label is set.
     */
    private void setupUI() {
        if (this.optionName != null) {
            this.optionName.setText(this.getName());
        }
    }

    @Override
    public HBox getBox() {
        setupUI();
        return hBox;
    }
}
