/*
 * Serializable model of one diagram node, with an id, name, type, string coordinates and a
 * name-keyed property map. Typed accessors look up a property by name in the node passed to them,
 * which need not be this one. They read or write its string value, storing booleans as "true",
 * "false" or "" and multi-values alongside a display string.
 */
package com.qualcomm.flowbuilder.model;

import com.google.common.base.Strings;
import com.qualcomm.flowbuilder.view.DragIconTriage;
import com.qualcomm.triage.chipset.model.Attributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

public class Node implements Serializable {

  private static final long serialVersionUID = 6026076986057502173L;
  private long nodeId;
  private String nodeName;
  private DragIconTriage nodeType;
  /**
   * Stored as strings; import treats null, empty or "null" as absent and places the node
   * automatically.
   */
  private String positionX;
  private String positionY;
  private HashMap<String, Property> nodeProperties;

  public long getNodeId() {
    return nodeId;
  }

  public void setNodeId(long nodeId) {
    this.nodeId = nodeId;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public DragIconTriage getNodeType() {
    return nodeType;
  }

  public void setNodeType(DragIconTriage nodeType) {
    this.nodeType = nodeType;
  }

  /**
   * Declared as HashMap but created as a LinkedHashMap; callers get the live map, not a copy.
   */
  public HashMap<String, Property> getMapNodeProperties() {
    if (nodeProperties == null) {
      // Keep the properties order
      nodeProperties = new LinkedHashMap<String, Property>();
    }
    return nodeProperties;
  }

  public String getPositionX() {
    return positionX;
  }

  public void setPositionX(String positionX) {
    this.positionX = positionX;
  }

  public String getPositionY() {
    return positionY;
  }

  public void setPositionY(String positionY) {
    this.positionY = positionY;
  }

  public List<Property> getProperties() {
    // New list in insertion order; changing the list leaves the node alone, but its Property
    // objects are the node's own.
    return new ArrayList<>(getMapNodeProperties().values());
  }

  /**
   * Reusing a name replaces the property but keeps its original position.
   */
  public void addProperty(String name, Property property) {
    getMapNodeProperties().put(name, property);
  }

  /**
   * Returns the first property whose getName matches, or null when none does.
   */
  public String getPropertyValue(Node node, String property) {
    Optional<Property> match = node.getProperties().stream()
        .filter(p -> p.getName().equals(property))
        .findFirst();
    return match.isPresent() ? match.get().getValue() : null;
  }

  public void setPropertyValue(Node node, String property, String value) {
    Optional<Property> match = node.getProperties().stream()
        .filter(p -> p.getName().equals(property))
        .findFirst();
    if (match.isPresent()) {
      match.get().setValue(value);
    }
  }

  public List<?> getPropertyMultiValues(Node node, String property) {
    Optional<Property> match = node.getProperties().stream()
        .filter(p -> p.getName().equals(property))
        .findFirst();
    // Multi-values are returned only while the string value is non-empty.
    return (match.isPresent() && (!Strings.isNullOrEmpty(match.get().getValue()))) ? match.get()
        .getMultiValues() : null;
  }

  public void setPropertyMultiValues(Node node, String property, List<?> value) {
    if (value != null) {
      Optional<Property> match = node.getProperties().stream()
          .filter(p -> p.getName().equals(property))
          .findFirst();
      if (match.isPresent()) {
        match.get().setMultiValues(value);
        // Attributes entries are joined by name, e.g. A,B. Any other element resets the builder: a
        // STRING property shows the first element, and other types show the propertyQuantity text
        // plus the list size, e.g. 3.
        StringBuilder stringValue = new StringBuilder();
        for (Object object : value) {
          if (object instanceof Attributes) {
            stringValue.append((stringValue.toString().equals("") ? ((Attributes) object).name()
                : ("," + ((Attributes) object).name())));
          } else {


            if (match.get().getType() == Property.PropertyType.STRING) {
              stringValue = new StringBuilder(value.get(0).toString());
            } else {
              stringValue = new StringBuilder(ResourceBundle.getBundle("flowresources/strings")
                  .getString("propertyQuantity") + value.size());
            }

          }
        }
        match.get().setValue(stringValue.toString());
      }
    }
  }

  public Boolean getPropertyBooleanValue(Node node, String property) {
    Optional<Property> match = node.getProperties().stream()
        .filter(p -> p.getName().equals(property))
        .findFirst();
    // A missing property, a null value or "" gives null; other text goes through Boolean.valueOf,
    // so only "true", in any case, gives true.
    return (match.isPresent() && match.get().getValue() != null)
        ? (match.get().getValue().equals("") ? null : Boolean.valueOf(match.get().getValue()))
        : null;
  }

  public void setPropertyBooleanValue(Node node, String property, Boolean value) {
    Optional<Property> match = node.getProperties().stream()
        .filter(p -> p.getName().equals(property))
        .findFirst();
    if (match.isPresent()) {
      // Null is stored as "", which the getter reads back as null.
      match.get().setValue(value != null ? String.valueOf(value) : "");
    }
  }

}
