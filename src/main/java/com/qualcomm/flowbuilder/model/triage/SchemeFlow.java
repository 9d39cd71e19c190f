/*
 * Gson writes and reads this holder as a diagram file, with each list under its snake_case key;
 * the setters keep the given list itself, not a copy.
 */
package com.qualcomm.flowbuilder.model.triage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.Message;
import com.qualcomm.triage.chipset.model.Option;

import java.util.List;

/**
 * Content of a diagram file: the nodes of each type as flat lists and the links between them.
 * The nodes keep no children; the tree lives in the link list.
 */
public class SchemeFlow {

  /**
   * With Gson set to skip unexposed fields, only these five fields are saved, and a key missing
   * from a file leaves its list null.
   */
  @Expose
  @SerializedName("issue_list")
  private List<Issue> issueList;

  @Expose
  @SerializedName("option_list")
  private List<Option> optionList;

  @Expose
  @SerializedName("command_list")
  private List<CommandModel> commandList;

  @Expose
  @SerializedName("message_list")
  private List<Message> messageList;

  /**
   * Each link names its end nodes by the ids the node lists carry, since both come from the same
   * diagram node id, so ids must match across lists.
   */
  @Expose
  @SerializedName("link_list")
  private List<LinkInfo> linkList;

  public List<Issue> getIssueList() {
    return issueList;
  }

  public void setIssueList(List<Issue> issueList) {
    this.issueList = issueList;
  }

  public List<Option> getOptionList() {
    return optionList;
  }

  public void setOptionList(List<Option> optionList) {
    this.optionList = optionList;
  }

  public List<CommandModel> getCommandList() {
    return commandList;
  }

  public void setCommandList(List<CommandModel> commandList) {
    this.commandList = commandList;
  }

  public List<Message> getMessageList() {
    return messageList;
  }

  public void setMessageList(List<Message> messageList) {
    this.messageList = messageList;
  }

  public List<LinkInfo> getLinkList() {
    return linkList;
  }

  public void setLinkList(List<LinkInfo> linkList) {
    this.linkList = linkList;
  }
}
