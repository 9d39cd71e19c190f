package com.qualcomm.flowbuilder.controller;

import com.google.common.base.Strings;
import com.qualcomm.flowbuilder.controller.dialog.NodePropertyAttributeInputDialogController;
import com.qualcomm.flowbuilder.controller.dialog.NodePropertyBooleanInputDialogController;
import com.qualcomm.flowbuilder.controller.dialog.NodePropertyInputDialogController;
import com.qualcomm.flowbuilder.controller.dialog.NodePropertyMultiInputDialogController;
import com.qualcomm.flowbuilder.controller.dialog.NodePropertyParamInputDialogController;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.triage.chipset.model.Attributes;

import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Class responsible to represent the node's information (properties).
 *
 */
public class NodeInfoPropertiesController {

  @FXML
  private TableView<Property> propertiesTableView;
  @FXML
  private Pane pane;

  private static NodeInfoPropertiesController instance;

  /**
   * Field initializers run before the constructor body, so the bundle is ready when the FXML
   * loader is given it.
   */
  private ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");

  private DraggableNode draggableNode;
  private String nodeId;

  /**
   * Constructor to initialize this class. It is a singleton class, so the constructor is private to
   * ensure that.
   */
  private NodeInfoPropertiesController() {
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/NodeInfoProperties.fxml"));
    fxmlLoader.setResources(resourceBundle);
    fxmlLoader.setController(this);
    try {
      pane = fxmlLoader.load();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * This the way how other classes can get this controller instance. Always this is a singleton, it
   * instantiates a new object of this class only if it is null, otherwise it returns the
   * singleton's instance.
   *
   * @return this class instance.
   */
  public static NodeInfoPropertiesController get() {
    if (instance == null) {
      instance = new NodeInfoPropertiesController();
    }
    return instance;
  }

  /**
   * Initialize the FXML attributes for layout.
   */
  @FXML
  private void initialize() {
    propertiesTableView.prefWidthProperty().bind(pane.widthProperty());
    propertiesTableView.setOnMouseClicked(event -> {
      // A row needs both a selection and a type to open a dialog. Types with no case of their own
      // fall back to the plain text dialog.
      if (propertiesTableView.getSelectionModel().getSelectedItem() != null &&
          propertiesTableView.getSelectionModel().getSelectedItem().getType() != null) {
        switch (propertiesTableView.getSelectionModel().getSelectedItem().getType()) {
          case STRING:
            handlePropertyValue(event);
            break;
          case LIST:
            handleMultiPropertyValues(event);
            break;
          case BOOLEAN:
            handleBooleanPropertyValue(event);
            break;
          case ATTRIBUTE:
            handleAttributePropertyValue(event);
            break;
          case PARAM_PROPERTIES:
            handleParamPropertyValue(event);
            break;
          default:
            handlePropertyValue(event);
            break;
        }
      }
    });
  }

  /**
   * When a property value is clicked a modal opens with an input text box for set a new value.
   *
   * @param mouseEvent related to the mouse click.
   */
  private void handlePropertyValue(MouseEvent mouseEvent) {
    Property property = propertiesTableView.getSelectionModel().getSelectedItem();
    NodePropertyInputDialogController controller = new NodePropertyInputDialogController(JavaFxUtil.getStage(mouseEvent),
        property);
    controller.setTitle(resourceBundle.getString("propertyTitle"));
    controller.onMouseSaveClicked(event -> {
      // Only the "nodeName" and "nodeText" properties rename the node, and the name is set even
      // when the input is empty. An empty input makes the title fall back to the node type's name;
      // with no type, the title stays as it was.
      if (draggableNode != null && draggableNode.getNode() != null && ("nodeName".equals(property.getName()) || "nodeText".equals(property.getName()))) {
        draggableNode.getNode().setNodeName(controller.getValue());
        if (!Strings.isNullOrEmpty(controller.getValue())) {
          draggableNode.setNodeTitle(controller.getValue());
        } else if (draggableNode.getNode().getNodeType() != null) {
          draggableNode.setNodeTitle(draggableNode.getNode().getNodeType().name());
        }
      }
      // An empty input leaves the property itself unchanged. Example: "a\nb" gives multi-values
      // [a, b] and the value "a".
      if (!Strings.isNullOrEmpty(controller.getValue())) {
        String[] multiLineValue = controller.getValue().split("\n");
        property.setMultiValues(Arrays.asList(multiLineValue));
        property.setValue(multiLineValue[0]);
        propertiesTableView.refresh();
      }
      closeStage(event);
    });
    controller.show();
  }

  /**
   * When a list property value is clicked a modal opens with a list of properties.
   *
   * @param mouseEvent related to the mouse click.
   */
  private void handleMultiPropertyValues(MouseEvent mouseEvent) {
    Property property = propertiesTableView.getSelectionModel().getSelectedItem();
    NodePropertyMultiInputDialogController controller = new NodePropertyMultiInputDialogController(JavaFxUtil.getStage(mouseEvent),
        property);
    controller.onMouseCloseClicked(event -> {
      property.setMultiValues(controller.getNodeProperties());
      // With zero entries the displayed value is empty. With 3 entries it is the
      // "propertyQuantity" text followed by 3.
      String propertyValueText = controller.getNodeProperties().size() == 0 ? "" : ResourceBundle.getBundle("flowresources/strings").getString("propertyQuantity") + controller.getNodeProperties().size();
      property.setValue(propertyValueText);
      propertiesTableView.refresh();
      closeStage(event);
    });
    controller.show();
  }

  /**
   * When a boolean property value is clicked a modal opens with a combobox to set the property as
   * selected value (True/False).
   *
   * @param mouseEvent related to the mouse click.
   */
  private void handleBooleanPropertyValue(MouseEvent mouseEvent) {
    Property property = propertiesTableView.getSelectionModel().getSelectedItem();
    NodePropertyBooleanInputDialogController controller
        = new NodePropertyBooleanInputDialogController(JavaFxUtil.getStage(mouseEvent),
        property, Arrays.asList("true", "false"));
    controller.setTitle(resourceBundle.getString("propertySystraceTitle"));
    controller.onMouseSaveClicked(event -> {
      property.setValue(controller.getValue());
      propertiesTableView.refresh();
      closeStage(event);
    });
    controller.show();
  }

  /**
   * When a attribute property value is clicked a modal opens with a list to set the property as
   * selected value.
   *
   * @param mouseEvent related to the mouse click.
   */
  private void handleAttributePropertyValue(MouseEvent mouseEvent) {
    Property property = propertiesTableView.getSelectionModel().getSelectedItem();
    NodePropertyAttributeInputDialogController controller
        = new NodePropertyAttributeInputDialogController(JavaFxUtil.getStage(mouseEvent), property,
        Stream.of(Attributes.values()).map(Enum::name).collect(Collectors.toList()));
    controller.setTitle(resourceBundle.getString("propertyAttributeTitle"));
    controller.onMouseSaveClicked(event -> {
      property.setMultiValues(controller.getValue());
      StringBuilder propertyValueText = new StringBuilder();
      // Joins the names with commas and no spaces, e.g. [A, B, C] gives "A,B,C"; an empty
      // selection gives "".
      controller.getValue().forEach(attribute ->
          propertyValueText.append(propertyValueText.toString().equals("") ?
              attribute : "," + attribute));
      property.setValue(propertyValueText.toString());
      propertiesTableView.refresh();
      closeStage(event);
    });
    controller.show();
  }

  /**
   * When a param properties value is clicked a modal opens with a list of parameter properties.
   *
   * @param mouseEvent related to the mouse click.
   */
  private void handleParamPropertyValue(MouseEvent mouseEvent) {
    Property property = propertiesTableView.getSelectionModel().getSelectedItem();
    NodePropertyParamInputDialogController controller = new NodePropertyParamInputDialogController(JavaFxUtil.getStage(mouseEvent),
        property);
    // Changes are committed when the dialog is closed, as this dialog has no save button.
    controller.onMouseCloseClicked(event -> {
      property.setMultiValues(controller.getNodeProperties());
      String propertyValueText = controller.getNodeProperties().size() == 0 ? "" : ResourceBundle.getBundle("flowresources/strings").getString("propertyQuantity") + controller.getNodeProperties().size();
      property.setValue(propertyValueText);
      propertiesTableView.refresh();
      closeStage(event);
    });
    controller.show();
  }

  /**
   * Closes the modal.
   *
   * @param event will tells where the event was triggered.
   */
  private void closeStage(Event event) {
    // This clears the selection so a later click outside the rows cannot reopen a dialog for the
    // old row.
    propertiesTableView.getSelectionModel().clearSelection();
    // Every caller has just stored an edited value, so the node's diagram now has changes.
    if (draggableNode != null && draggableNode.getWorkspaceController() != null) {
      draggableNode.getWorkspaceController().setHasChanges(true);
    }
    Stage stage = JavaFxUtil.getStage(event);
    if (stage != null) {
      stage.close();
    }
  }

  /**
   * Get this layout.
   *
   * @return the layout that represents this controller.
   */
  public Pane getLayout() {
    return pane;
  }

  public void setLayout(Pane layout) {
    this.pane = layout;
  }

  /**
   * Get this node id.
   *
   * @return the node id.
   */
  public String getId() {
    return nodeId;
  }

  /**
   * Set this node id.
   *
   * @param id is the id always related to the node.
   */
  public void setId(String id) {
    this.nodeId = id;
  }

  /**
   * Set the properties related to the node.
   *
   * @param draggable of the node that it's being clicked.
   */
  void setDraggableNode(DraggableNode draggable) {
    // A node with no properties leaves the previous node's rows in the table, but draggableNode is
    // still replaced, so renames apply to the new node.
    if (draggable.getNode().getProperties().size() > 0) {
      // The table is backed by the node's own property list, so edits made through the table
      // change that list directly.
      ObservableList<Property> newProperties = FXCollections.observableList(draggable.getNode().getProperties());
      propertiesTableView.setItems(newProperties);
    }
    propertiesTableView.refresh();
    draggableNode = draggable;
  }

  /**
   * Definition keys for the properties' table.
   *
   */
  public enum PropertyKey {
    NODEINSTANCE("nodeInstance"),
    NODEINSTANCEID("nodeInstanceId"),
    NODEPROPERTY("nodeProperty");

    private final String value;

    PropertyKey(String option) {
      this.value = option;
    }

    public String getValue() {
      return value;
    }
  }

}
