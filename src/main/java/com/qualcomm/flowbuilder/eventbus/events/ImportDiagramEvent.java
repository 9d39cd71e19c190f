/*
 * Event holding the File to import a diagram from, set at construction.
 */
package com.qualcomm.flowbuilder.eventbus.events;

import java.io.File;

public class ImportDiagramEvent {

    private File file;

    public ImportDiagramEvent(File file){
        this.file = file;
    }

    public File getFile(){
        return this.file;
    }
}
