package com.qualcomm.flowbuilder.model.triage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One end of a link: the model id and the name of the node.
 */
public class PortInfo {

  @Expose
  @SerializedName("node_name")
  private String nodeName;

  @Expose
  @SerializedName("node_id")
  private long nodeId;

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  /**
   * Primitive, so callers can compare it with == against boxed node ids.
   */
  public long getNodeId() {
    return nodeId;
  }

  public void setNodeId(long nodeId) {
    this.nodeId = nodeId;
  }
}
