/*
 * Shows the properties panel for whatever the user acts on in the diagram. A lazily created
 * singleton loads its scroll pane from FXML and, during that load, registers itself with
 * ActionController as the click listener. Node clicks always swap in the node properties
 * controller's content, while link clicks swap in the link properties controller's content only
 * for links from a Message node. Deletions clear the pane when the matching shared controller
 * holds no id or holds the deleted item's id, and a clean request empties it.
 */
package com.qualcomm.flowbuilder.controller;

import com.qualcomm.flowbuilder.view.DragIconTriage;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.NodeLink;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ScrollPane;

/**
 * Root Properties Panel, where selected node actions occur
 */

public class NodePropertiesController implements ActionController.CommandClickListener {

  /**
   * Shared instance, created on the first call to get(); that check holds no lock.
   */
  private static NodePropertiesController instance;
  @FXML
  private ScrollPane nodeScrollPane;

  private NodePropertiesController() {
    FXMLLoader fxmlLoader =
        new FXMLLoader(getClass().getResource("/flowviews/NodePropertiesMain.fxml"));
    // The strings bundle lets the FXML resolve its %key texts.
    fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));
    // Making this object the controller lets FXML inject the @FXML fields and call initialize() on
    // it during load().
    fxmlLoader.setController(this);
    try {
      nodeScrollPane = fxmlLoader.load();
    } catch (IOException exception) {
      // A failed load propagates out of get() unchecked and leaves instance null, so the next
      // get() tries again.
      throw new RuntimeException(exception);
    }
  }

  @FXML
  private void initialize() {
    // Runs inside the constructor, before get() has stored instance, so it passes this directly;
    // calling get() here would start another construction and recurse.
    ActionController.getInstance(this);
  }

  public static NodePropertiesController get() {
    if (instance == null) {
      instance = new NodePropertiesController();
    }
    return instance;
  }

  public ScrollPane getLayout() {
    return nodeScrollPane;
  }

  public void setLayout(ScrollPane layout) {
    this.nodeScrollPane = layout;
  }

  @Override
  public void notifyActionNode(DraggableNode draggableNode) {
    if (draggableNode != null) {
      NodeInfoPropertiesController controller = NodeInfoPropertiesController.get();
      // The id is stored so the delete handlers can tell whether the deleted node is the one the
      // panel is bound to.
      controller.setId(draggableNode.getId());
      controller.setDraggableNode(draggableNode);
      nodeScrollPane.setContent(controller.getLayout());
    }
  }

  @Override
  public void notifyActionLink(NodeLink link) {
    if (link != null) {
      LinkInfoPropertiesController controller = LinkInfoPropertiesController.get();
      if (link.getSourceNode() != null && link.getSourceNode().getNode() != null) {
        // Only links whose source is a Message node get a properties panel; a click on any other
        // link leaves the current content (and the id of the link shown) as it was.
        if (link.getSourceNode().getNode().getNodeType() == DragIconTriage.Message) {
          controller.setId(link.getId());
          controller.setLink(link);
          nodeScrollPane.setContent(controller.getLayout());
        }
      }
    }
  }

  @Override
  public void notifyActionNodeDelete(DraggableNode draggableNode) {
    NodeInfoPropertiesController controller = NodeInfoPropertiesController.get();
    // Clears when the node controller holds no id or holds this node's id; deleting any other node
    // leaves the panel as it is.
    if (controller.getId() == null || controller.getId().equals(draggableNode.getId())) {
      nodeScrollPane.setContent(null);
    }
  }

  @Override
  public void notifyActionLinkDelete(NodeLink link) {
    LinkInfoPropertiesController controller = LinkInfoPropertiesController.get();
    // Same rule as node deletion, applied to the link controller's id.
    if (controller.getId() == null || controller.getId().equals(link.getId())) {
      nodeScrollPane.setContent(null);
    }
  }

  @Override
  public void notifyActionCleanProperties() {
    // Clears only when something is shown.
    if (nodeScrollPane.getContent() != null)
      nodeScrollPane.setContent(null);
  }
}
