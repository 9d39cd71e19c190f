package com.qualcomm.flowbuilder.util;

import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.view.DragIconTriage;

import java.util.List;
import java.util.stream.Collectors;

/**
 * This class provide check rule of link valid
 */
public class LinkConstraints {

    /**
     * Returns an empty string when the link is allowed, otherwise a message key that the caller
     * looks up in the string bundle. Rules are checked in order and only the first failing one is
     * reported. The type rules allow only Issue to Option, Option to Command, Command to Message,
     * and Message to Option.
     */
    public static String validateLink(Node sourceNode, Node destNode, List<LinkInfo> linkList) {
        // Link error will return when link validation fail
        String linkError = "";
        // A node may have only one incoming link: any existing link whose destination ports
        // include destNode's id rejects the new link.
        if (linkList.stream().anyMatch(link -> link.getDstPort().stream().anyMatch(dest -> dest.getNodeId() == destNode.getNodeId()))) {
            linkError = "destAlreadyLinked";
        }// check source node and destination node should be of different types
        else if (sourceNode.getNodeType() == destNode.getNodeType())
            linkError = "linkNotValid";

            // issue node can be linked with only option node
        else if (sourceNode.getNodeType() == DragIconTriage.Issue && destNode.getNodeType() != DragIconTriage.Option)
            linkError = "linkNotValid";
            // option node can be linked with only command node
        else if (sourceNode.getNodeType() == DragIconTriage.Option && destNode.getNodeType() != DragIconTriage.Command)
            linkError = "linkNotValid";
            // command node can be linked with only message node
        else if (sourceNode.getNodeType() == DragIconTriage.Command && destNode.getNodeType() != DragIconTriage.Message)
            linkError = "linkNotValid";
            // message node can be linked with only option node
        else if (sourceNode.getNodeType() == DragIconTriage.Message && destNode.getNodeType() != DragIconTriage.Option)
            linkError = "linkNotValid";
            // message node can be linked with only 2 nodes
        else if (sourceNode.getNodeType() == DragIconTriage.Message
                && linkList.stream().filter(f -> f.getSrcPort().getNodeId() == sourceNode.getNodeId()).collect(Collectors.toList()).size() == 2)
            linkError = "messageAlreadyHaveTwoLinks";
            // message node can be linked with only one option node
        else if (sourceNode.getNodeType() == DragIconTriage.Message
                && destNode.getNodeType() == DragIconTriage.Option
                && linkList.stream().anyMatch(link -> link.getSrcPort().getNodeId() == destNode.getNodeId()))
            linkError = "optionAlreadyLinked";
        // An empty result is the only signal of success, so every rejection must set a non-empty
        // key.
        return linkError;
    }
}
