package com.qualcomm.flowbuilder.view;

/**
 * This class represents the nodes that can be placed into graph and links.
 */
public enum DragIconTriage implements DragIconType {

    /**
     * Each constant carries a fixed string id, "0" to "3", in declaration order.
     */
    Issue("0"), Option("1"), Command("2"), Message("3");
    private final String nodeId;

    DragIconTriage(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

}
