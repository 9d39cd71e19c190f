package com.qualcomm.flowbuilder.model.triage;

import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.triage.chipset.model.Option;

import java.util.List;

/**
 * Diagram node of an Option. Its properties exist from construction, because the property
 * setters of Node ignore names that are missing.
 */
public class OptionNode extends Node {

  /**
   * Changing this value makes previously serialized nodes unreadable.
   */
  private static final long serialVersionUID = 8113590452276713409L;

  public OptionNode() {
    addProperty("nodeText", new Property("nodeText", Property.PropertyType.STRING));
    addProperty("nodeAnchor", new Property("nodeAnchor", Property.PropertyType.STRING));
    addProperty("nodeSystrace", new Property("nodeSystrace", Property.PropertyType.BOOLEAN));
    // Edited as multi-line text; each line is one description entry.
    addProperty("nodeDescription", new Property("nodeDescription", Property.PropertyType.STRING));
    addProperty("nodeExpectedErrors", new Property("nodeExpectedErrors", Property.PropertyType.LIST));
    addProperty("nodeActionItems", new Property("nodeActionItems", Property.PropertyType.LIST));
  }

  /**
   * Builds the Option of a diagram node, with its id and position. The commands are left out; they
   * come from the links.
   */
  @SuppressWarnings("unchecked")
  public static Option parse(Node node) {
    Option option = new Option();
    option.setId(node.getNodeId());
    option.setPositionX(node.getPositionX());
    option.setPositionY(node.getPositionY());
    option.setText(node.getPropertyValue(node, "nodeText"));
    option.setAnchor(node.getPropertyValue(node, "nodeAnchor"));
    option.enableSystrace(node.getPropertyBooleanValue(node, "nodeSystrace"));
    option.setDescription((List<String>) node.getPropertyMultiValues(node, "nodeDescription"));
    option.setExpectedErrors((List<String>) node.getPropertyMultiValues(node, "nodeExpectedErrors"));
    option.setActionItems((List<String>) node.getPropertyMultiValues(node, "nodeActionItems"));
    return option;
  }
}
