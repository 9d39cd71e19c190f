/*
 * Shape of a command JSON: an "app_version" string and a list of commands. Each command becomes a
 * CommandModel, which loads its own row view as Gson creates it.
 */
package com.qualcomm.triage.chipset.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommandSet {

    @Expose
    @SerializedName("app_version")
    String commandSetVersion;

    @Expose
    @SerializedName("commands")
    List<CommandModel> commands;

    public List<CommandModel> getCommandList() {
        return commands;
    }

    public String getCommandSetVersion() { return commandSetVersion; }

    public void setCommandSetVersion(String commandSetVersion) { this.commandSetVersion = commandSetVersion; }

    public void setCommandList(List<CommandModel> commands) {
        this.commands = commands;
    }
}
