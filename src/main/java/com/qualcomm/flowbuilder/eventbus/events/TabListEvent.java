/*
 * Event pairing a tab's file with the JavaFX node that shows it; getTabName takes the file's last
 * path element and needs a non-null file.
 */
package com.qualcomm.flowbuilder.eventbus.events;

import java.io.File;

import javafx.scene.Node;

public class TabListEvent {

    private File tabFile;
    private Node nodeComponent;

    public TabListEvent(File file, Node nodeComponent){
        this.tabFile = file;
        this.nodeComponent = nodeComponent;
    }

    public File getFile(){
        return tabFile;
    }

    public String getTabName(){
        return tabFile.getName();
    }

    public Node getNodeComponent(){
        return nodeComponent;
    }
}
