package com.qualcomm.flowbuilder.model.triage;

import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.triage.chipset.model.Message;

/**
 * Diagram node of a Message. Its properties exist from construction, because the property
 * setters of Node ignore names that are missing.
 */
public class MessageNode extends Node {

  /**
   * Changing this value makes previously serialized nodes unreadable.
   */
  private static final long serialVersionUID = 4640935717026513372L;

  public MessageNode() {
    addProperty("nodeText", new Property("nodeText", Property.PropertyType.STRING));
    addProperty("nodeEvent", new Property("nodeEvent", Property.PropertyType.STRING));
  }

  /**
   * Builds the Message of a diagram node, with its id and position. The yes and no options are
   * left out; they come from the links.
   */
  public static Message parse(Node node) {
    Message message = new Message();
    message.setId(node.getNodeId());
    message.setPositionX(node.getPositionX());
    message.setPositionY(node.getPositionY());
    message.setText(node.getPropertyValue(node, "nodeText"));
    message.setEvent(node.getPropertyValue(node, "nodeEvent"));
    return message;
  }
}
