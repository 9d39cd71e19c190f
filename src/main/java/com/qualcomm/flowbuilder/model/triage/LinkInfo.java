package com.qualcomm.flowbuilder.model.triage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A link of the diagram, from the source port to the destination ports. The option type is set
 * only on links that leave a Message.
 */
public class LinkInfo {

  @Expose
  @SerializedName("src_port")
  private PortInfo srcPort;

  @Expose
  @SerializedName("dst_port")
  private List<PortInfo> dstPort;

  @Expose
  @SerializedName("option_type")
  private OptionType optionType;

  public PortInfo getSrcPort() {
    return srcPort;
  }

  public void setSrcPort(PortInfo srcPort) {
    this.srcPort = srcPort;
  }

  public List<PortInfo> getDstPort() {
    return dstPort;
  }

  public void setDstPort(List<PortInfo> dstPort) {
    this.dstPort = dstPort;
  }

  public OptionType getOptionType() {
    return optionType;
  }

  public void setOptionType(OptionType optionType) {
    this.optionType = optionType;
  }
}
