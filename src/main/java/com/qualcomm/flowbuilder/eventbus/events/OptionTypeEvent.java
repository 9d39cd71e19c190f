/*
 * Event pairing a link id with an option type string, both fixed at construction and read through
 * getters.
 */
package com.qualcomm.flowbuilder.eventbus.events;

public class OptionTypeEvent {

    private String linkId;
    private String optionType;

    public OptionTypeEvent(String linkId, String optionType){
        this.linkId = linkId;
        this.optionType = optionType;
    }

    public String getLinkId(){
        return linkId;
    }

    public String getOptionType(){
        return optionType;
    }
}
