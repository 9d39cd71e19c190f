package com.qualcomm.flowbuilder.controller.dialog.util;

import com.qualcomm.flowbuilder.controller.WorkspaceController;
import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.NodeLink;

import java.util.HashMap;
import java.util.List;

/**
 * Builds workspace views for imported nodes and links. Links are resolved against the id map
 * filled by addNodeImport, so nodes must be imported first.
 */
public class AddNodeUtil {
  
  private HashMap<Long, DraggableNode> draHashMap = new HashMap<Long, DraggableNode>();

  public void addNodeImport(WorkspaceController workspaceController, List<Node> nodeList,
      Double posX, Double posY) {
    if (nodeList != null) {
      for (Node node : nodeList) {
        DraggableNode d1 = new DraggableNode(workspaceController, node);
        d1.setId(String.valueOf(node.getNodeId()));

        // A position that is null, empty or the text "null" in any case falls back to the running
        // posX/posY.
        if (node.getPositionX() == null || node.getPositionX().isEmpty()
            || node.getPositionX().equalsIgnoreCase("null") || node.getPositionY() == null
            || node.getPositionY().isEmpty() || node.getPositionY().equalsIgnoreCase("null")) {
          d1.setLayoutX(posX);
          d1.setLayoutY(posY);
        } else {
          d1.setLayoutX(Double.valueOf(node.getPositionX()));
          d1.setLayoutY(Double.valueOf(node.getPositionY()));
        }

        // posX advances by width plus 300 after every node, including nodes placed at their stored
        // position.
        posX = posX + d1.getWidth() + 300;
        
        workspaceController.getWorkspaceDrawer().getChildren().add(d1);
        
        if (draHashMap == null) {
            draHashMap = new HashMap<Long, DraggableNode>();
        }
        
        // A repeated node id replaces the earlier view, so links attach only to the last one.
        draHashMap.put(node.getNodeId(), d1);
      }
    }
  }

  public void addLinksImport(WorkspaceController workspaceController, List<LinkInfo> linkInfoList) {
    if (linkInfoList != null) {

      linkInfoList.forEach(linkInfo -> linkInfo.getDstPort().forEach(target -> {
        if (this.draHashMap != null) {
          DraggableNode source =
              this.draHashMap.get(linkInfo.getSrcPort().getNodeId());
          DraggableNode destination = this.draHashMap.get(target.getNodeId());
          NodeLink nodelink = new NodeLink();
          nodelink.setLinkInfo(linkInfo);
          // Links with an end missing from the map are skipped. Index 0 draws the link beneath the
          // nodes.
          if (source != null && destination != null) {
            workspaceController.getWorkspaceDrawer().getChildren().add(0, nodelink);
            nodelink.bindEnds(source, destination);
          }
        }

      }));
    }
  }
}
