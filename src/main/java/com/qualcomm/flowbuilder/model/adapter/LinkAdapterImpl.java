package com.qualcomm.flowbuilder.model.adapter;

import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.model.triage.OptionType;
import com.qualcomm.flowbuilder.model.triage.PortInfo;
import com.qualcomm.flowbuilder.view.NodeLink;

import java.util.Collections;
import java.util.ResourceBundle;

/**
 * Turns a drawn link into the LinkInfo that is saved and checked by the link rules.
 */
public class LinkAdapterImpl {

  /**
   * The ports carry the model ids of the end nodes. A link whose ends are not bound gives the
   * LinkInfo it already holds.
   */
  public LinkInfo parse(NodeLink link) {
    if (link.getSourceNode() == null || link.getTargetNode() == null) {
      return link.getLinkInfo();
    }
    LinkInfo linkInfo = new LinkInfo();
    linkInfo.setSrcPort(getPortInfo(link.getSourceNode().getNode()));
    linkInfo.setDstPort(Collections.singletonList(getPortInfo(link.getTargetNode().getNode())));

    // Only links leaving a Message have the option type property.
    if (link.getMessageProperty() != null) {
      linkInfo.setOptionType(getOptionType(link.getMessageProperty().getValue()));
    }
    return linkInfo;
  }

  private PortInfo getPortInfo(Node node) {
    PortInfo portInfo = new PortInfo();
    portInfo.setNodeId(node.getNodeId());
    portInfo.setNodeName(node.getNodeName());
    return portInfo;
  }

  /**
   * The value is either an OptionType name or the yes/no text chosen in the option dialog.
   */
  private OptionType getOptionType(String value) {
    if (value == null) {
      return null;
    }
    for (OptionType optionType : OptionType.values()) {
      if (optionType.toString().equalsIgnoreCase(value)) {
        return optionType;
      }
    }
    ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");
    if (resourceBundle.getString("yesOption").equalsIgnoreCase(value)) {
      return OptionType.YESOPTION;
    }
    if (resourceBundle.getString("noOption").equalsIgnoreCase(value)) {
      return OptionType.NOOPTION;
    }
    return null;
  }
}
