/*
 * Holds one issue entry of the chipset JSON as a Gson-mapped bean. Each field is bound to a
 * snake_case key by @SerializedName and read or written through a plain getter and setter with no
 * checks. Keys missing from the JSON leave their fields null. An issue carries its name,
 * description and action items, and nests the options offered for it as a list of Option objects.
 */
package com.qualcomm.triage.chipset.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An entry of the issue list, with the options offered for it. Unlike Option it has no view of its
 * own. Id and positions are only used by the flow builder diagrams.
 */
public class Issue {

    /**
     * Numeric id, written as a bare number in diagram JSON, e.g. "id":1.
     */
    @Expose
    @SerializedName("id")
    Long id;

    /**
     * The position is kept as a string, because diagram files quote it, e.g. "position_x":"40".
     */
    @Expose
    @SerializedName("position_x")
    String positionX;

    @Expose
    @SerializedName("position_y")
    String positionY;

    @Expose
    @SerializedName("name")
    String name;

    @Expose
    @SerializedName("description")
    String description;

    @Expose
    @SerializedName("action_items")
    List<String> actionItems;

    @Expose
    @SerializedName("options")
    List<Option> options;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getActionItems() {
        return actionItems;
    }

    public void setActionItems(List<String> actionItems) {
        this.actionItems = actionItems;
    }

    /**
     * Returns the field itself, so changes to the list show in this issue; it is null when the
     * JSON had no options key.
     */
    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }
}
