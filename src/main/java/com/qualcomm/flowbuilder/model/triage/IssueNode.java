package com.qualcomm.flowbuilder.model.triage;

import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.triage.chipset.model.Issue;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Diagram node of an Issue. Its properties exist from construction, because the property setters
 * of Node ignore names that are missing.
 */
public class IssueNode extends Node {

  /**
   * Changing this value makes previously serialized nodes unreadable.
   */
  private static final long serialVersionUID = -2417609461257430566L;

  public IssueNode() {
    addProperty("nodeName", new Property("nodeName", Property.PropertyType.STRING));
    addProperty("nodeDescription", new Property("nodeDescription", Property.PropertyType.STRING));
    addProperty("nodeActionItems", new Property("nodeActionItems", Property.PropertyType.LIST));
  }

  /**
   * Builds the Issue of a diagram node, with its id and position. The options are left out; they
   * come from the links.
   */
  @SuppressWarnings("unchecked")
  public static Issue parse(Node node) {
    Issue issue = new Issue();
    issue.setId(node.getNodeId());
    issue.setPositionX(node.getPositionX());
    issue.setPositionY(node.getPositionY());
    issue.setName(node.getPropertyValue(node, "nodeName"));
    // Text edited in the dialog keeps its lines in the multi-values and only the first line in
    // the value, so the lines are joined back into one description.
    List<?> description = node.getPropertyMultiValues(node, "nodeDescription");
    issue.setDescription(description != null
        ? description.stream().map(Object::toString).collect(Collectors.joining("\n"))
        : node.getPropertyValue(node, "nodeDescription"));
    issue.setActionItems((List<String>) node.getPropertyMultiValues(node, "nodeActionItems"));
    return issue;
  }
}
