package com.qualcomm.flowbuilder.eventbus.events;

/**
 * Event carrying the absolute path of a renamed directory before and after the rename.
 */
public class UpdateTabPathEvent {

    private String oldPath;
    private String newPath;

    public UpdateTabPathEvent(String oldPath, String newPath){
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public String getOldPath(){
        return oldPath;
    }

    public String getNewPath(){
        return newPath;
    }
}
