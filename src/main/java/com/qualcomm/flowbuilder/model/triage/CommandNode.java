/*
 * Defines the diagram node of a Command and turns such a node into the CommandModel of the triage
 * model. The constructor registers each property under a name, and parse reads them back by the
 * same names, so renaming one means renaming it in both places. String properties are read through
 * their value, list-like ones through their multi-values.
 */
package com.qualcomm.flowbuilder.model.triage;

import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.triage.chipset.model.Attributes;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.ParamProperty;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Diagram node of a Command. Its properties exist from construction, because the property
 * setters of Node ignore names that are missing.
 */
public class CommandNode extends Node {

  private static final long serialVersionUID = -5381146950224436712L;

  public CommandNode() {
    addProperty("nodeName", new Property("nodeName", Property.PropertyType.STRING));
    addProperty("nodeConfirmationMessage",
        new Property("nodeConfirmationMessage", Property.PropertyType.STRING));
    addProperty("nodeParser", new Property("nodeParser", Property.PropertyType.STRING));
    addProperty("nodeParamMessage", new Property("nodeParamMessage", Property.PropertyType.STRING));
    // The ATTRIBUTE and PARAM_PROPERTIES types open their own dialogs, whose results parse reads
    // as multi-values.
    addProperty("nodeAttributes", new Property("nodeAttributes", Property.PropertyType.ATTRIBUTE));
    addProperty("nodeParamProperties",
        new Property("nodeParamProperties", Property.PropertyType.PARAM_PROPERTIES));
    addProperty("nodeData", new Property("nodeData", Property.PropertyType.LIST));
    addProperty("nodeActionItems", new Property("nodeActionItems", Property.PropertyType.LIST));
    addProperty("nodeOnErrorFound", new Property("nodeOnErrorFound", Property.PropertyType.LIST));
    addProperty("nodeOnErrorNotFound", new Property("nodeOnErrorNotFound", Property.PropertyType.LIST));
    addProperty("nodeExpectedErrors", new Property("nodeExpectedErrors", Property.PropertyType.LIST));
  }

  /**
   * Builds the CommandModel of a diagram node, with its id and position. The message is left out;
   * it comes from the links.
   */
  @SuppressWarnings("unchecked")
  public static CommandModel parse(Node node) {
    CommandModel command = new CommandModel();
    command.setId(node.getNodeId());
    command.setPositionX(node.getPositionX());
    command.setPositionY(node.getPositionY());
    command.setCommandName(node.getPropertyValue(node, "nodeName"));
    command.setConfirmationMessage(node.getPropertyValue(node, "nodeConfirmationMessage"));
    command.setParser(node.getPropertyValue(node, "nodeParser"));
    command.setParamMessage(node.getPropertyValue(node, "nodeParamMessage"));
    // Attributes read from a file are enum values, those chosen in the dialog are their names.
    List<?> attributes = node.getPropertyMultiValues(node, "nodeAttributes");
    // A missing list gives null attributes rather than an empty list, and an element whose text is
    // not an Attributes constant makes valueOf throw IllegalArgumentException.
    command.setAttributes(attributes != null
        ? attributes.stream().map(a -> Attributes.valueOf(a.toString())).collect(Collectors.toList())
        : null);
    // These casts are unchecked, so a list holding other element types passes here and fails only
    // where an element is later used as that type.
    command.setParametersProperties(
        (List<ParamProperty>) node.getPropertyMultiValues(node, "nodeParamProperties"));
    // The command lines are stored under nodeData, whose name differs from the model field it
    // fills.
    command.setCommands((List<String>) node.getPropertyMultiValues(node, "nodeData"));
    command.setActionItems((List<String>) node.getPropertyMultiValues(node, "nodeActionItems"));
    command.setErrorFoundList((List<String>) node.getPropertyMultiValues(node, "nodeOnErrorFound"));
    command.setErrorNotFoundList(
        (List<String>) node.getPropertyMultiValues(node, "nodeOnErrorNotFound"));
    command.setExpectedErrorList(
        (List<String>) node.getPropertyMultiValues(node, "nodeExpectedErrors"));
    return command;
  }
}
