/*
 * Event carrying the NodeLink view that was removed, so listeners can act on that same instance.
 */
package com.qualcomm.flowbuilder.eventbus.events;

import com.qualcomm.flowbuilder.view.NodeLink;

public class NodeLinkRemovedEvent {

    private NodeLink nodeLink;

    public NodeLinkRemovedEvent(NodeLink nodeLink){
        this.nodeLink = nodeLink;
    }

    public NodeLink getNodeLink(){
        return this.nodeLink;
    }
}
