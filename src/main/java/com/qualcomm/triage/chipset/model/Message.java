/*
 * A prompt read from JSON, made of its text, a yes Option and a no Option, an event and an event
 * type, plus an id and position values. Both options are Option objects, so each one loads its own
 * row view when Gson creates it. Setters let the same fields be filled in code without JSON.
 */
package com.qualcomm.triage.chipset.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message {

    public final static String ONLINE_ONLY_EVENT_TYPE = "online_only";
    public final static String COMMAND_CLICK_MESSAGE_EVENT = "show_on_command_click";

	@Expose
	@SerializedName("id")
	Long id;

    /**
     * Positions are kept as the strings found in JSON; nothing in this class parses them.
     */
    @Expose
    @SerializedName("position_x")
    String positionX;

    @Expose
    @SerializedName("position_y")
    String positionY;

    @Expose
    @SerializedName("text")
    String text;

    @Expose
    @SerializedName("yes_option")
    Option yesOption;

    @Expose
    @SerializedName("no_option")
    Option noOption;

    @Expose
    @SerializedName("event")
    String event;

    /**
     * Free-form string with no check here; any value from the JSON is accepted.
     */
    @Expose
    @SerializedName("event_type")
    String eventType;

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

    public String getText() {
        return text;
    }

    public String getEvent() { return event; }

    public String getEventType() { return eventType;}

    public Option getYesOption() {
        return yesOption;
    }

    public Option getNoOption() {
        return noOption;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setYesOption(Option yes) {
        this.yesOption = yes;
    }

    public void setNoOption(Option no) {
        this.noOption = no;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
