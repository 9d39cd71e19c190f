/*
 * Event object holding one File, set at construction and read through getFile.
 */
package com.qualcomm.flowbuilder.eventbus.events;

import java.io.File;

public class ProjectListEvent {

    private File file;

    public ProjectListEvent(File file){
        this.file = file;
    }

    public File getFile(){
        return file;
    }
}
