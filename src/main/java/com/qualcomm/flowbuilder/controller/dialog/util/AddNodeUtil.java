/*
 * Rebuilds an imported diagram on the workspace in two passes that must run on the same instance.
 * addNodeImport turns each model Node into a DraggableNode, adds it to the workspace drawer and
 * records it by node id. addLinksImport then draws a NodeLink for each source and destination pair
 * found in that map. Links only appear for nodes added first, and the map is never cleared here,
 * so it also keeps nodes from earlier calls.
 */
package com.qualcomm.flowbuilder.controller.dialog.util;

import com.qualcomm.flowbuilder.controller.WorkspaceController;
import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.NodeLink;

import java.util.HashMap;
import java.util.List;

public class AddNodeUtil {
  
  /**
   * Filled by addNodeImport and read by addLinksImport; a repeated node id replaces the earlier
   * view.
   */
  private HashMap<Long, DraggableNode> draggableNodesById = new HashMap<Long, DraggableNode>();

  public void addNodeImport(WorkspaceController workspaceController, List<Node> nodeList,
      Double posX, Double posY) {
    if (nodeList != null) {
      for (Node node : nodeList) {
        DraggableNode draggableNode = new DraggableNode(workspaceController, node);
        draggableNode.setId(String.valueOf(node.getNodeId()));

        // A missing, empty or literal "null" coordinate falls back to the running posX/posY;
        // otherwise both stored strings are parsed with Double.valueOf.
        if (node.getPositionX() == null || node.getPositionX().isEmpty()
            || node.getPositionX().equalsIgnoreCase("null") || node.getPositionY() == null
            || node.getPositionY().isEmpty() || node.getPositionY().equalsIgnoreCase("null")) {
          draggableNode.setLayoutX(posX);
          draggableNode.setLayoutY(posY);
        } else {
          draggableNode.setLayoutX(Double.valueOf(node.getPositionX()));
          draggableNode.setLayoutY(Double.valueOf(node.getPositionY()));
        }

        // Advances the fallback x even for nodes with stored coordinates, e.g. 100 plus a width of
        // 50 plus 300 gives 450; posY never changes.
        posX = posX + draggableNode.getWidth() + 300;
        
        workspaceController.getWorkspaceDrawer().getChildren().add(draggableNode);
        
        if (draggableNodesById == null) {
            draggableNodesById = new HashMap<Long, DraggableNode>();
        }
        
        draggableNodesById.put(node.getNodeId(), draggableNode);
      }
    }
  }

  public void addLinksImport(WorkspaceController workspaceController, List<LinkInfo> linkInfoList) {
    if (linkInfoList != null) {

      // A link info can have several destination ports; each pair gets its own NodeLink.
      linkInfoList.forEach(linkInfo -> linkInfo.getDstPort().forEach(target -> {
        if (this.draggableNodesById != null) {
          DraggableNode source =
              this.draggableNodesById.get(linkInfo.getSrcPort().getNodeId());
          DraggableNode destination = this.draggableNodesById.get(target.getNodeId());
          NodeLink nodelink = new NodeLink();
          nodelink.setLinkInfo(linkInfo);
          if (source != null && destination != null) {
            // Index 0 puts the link behind the nodes already drawn; a pair with an unknown end is
            // skipped.
            workspaceController.getWorkspaceDrawer().getChildren().add(0, nodelink);
            nodelink.bindEnds(source, destination);
          }
        }

      }));
    }
  }
}
