/*
 * Event wrapping a tab's file; getTabName returns the file's last path element and needs a
 * non-null file.
 */
package com.qualcomm.flowbuilder.eventbus.events;

import java.io.File;

public class CleanTabProjectEvent {

    private File tabFile;

    public CleanTabProjectEvent(File file){
        this.tabFile = file;
    }

    public File getFile(){
        return tabFile;
    }

    public String getTabName(){
        return tabFile.getName();
    }

}
