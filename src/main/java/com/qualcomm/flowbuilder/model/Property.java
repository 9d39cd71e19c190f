package com.qualcomm.flowbuilder.model;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a node's or link's properties table. The name identifies the property inside its
 * node, the value is the text shown in the table, and the multi-values keep list contents (lines,
 * attributes or parameter properties). Everything here travels on the dragboard, so the
 * multi-values must hold Serializable elements.
 */
public class Property implements Serializable {

  /**
   * Changing this value makes previously serialized properties unreadable.
   */
  private static final long serialVersionUID = 3326128751802265547L;
  private String name;
  private String value;
  private List<?> multiValues;
  private PropertyType type;

  public Property() {
  }

  /**
   * Builds an unnamed row that holds only a value, as used by the list dialogs.
   */
  public Property(String value) {
    this.value = value;
  }

  public Property(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public List<?> getMultiValues() {
    return multiValues;
  }

  public void setMultiValues(List<?> multiValues) {
    this.multiValues = multiValues;
  }

  /**
   * The type selects the dialog that edits the property. A null type opens none.
   */
  public PropertyType getType() {
    return type;
  }

  /**
   * Kinds of property values, each edited by its own dialog.
   */
  public enum PropertyType {
    STRING,
    LIST,
    BOOLEAN,
    ATTRIBUTE,
    PARAM_PROPERTIES
  }
}
