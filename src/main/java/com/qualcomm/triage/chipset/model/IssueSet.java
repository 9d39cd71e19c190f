/*
 * Root object returned by getIssueFromFile: the "app_version" string, the list of issues and one
 * "logcapture" command. All three stay null when their key is absent from the JSON.
 */
package com.qualcomm.triage.chipset.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IssueSet {

    @Expose
	@SerializedName("app_version")
	String issueSetVersion;

	@Expose
	@SerializedName("issues")
	List<Issue> issues;

	@Expose
	@SerializedName("logcapture")
	CommandModel logCapture;
	
	public List<Issue> getIssues() {
		return issues;
	}

    /**
     * Returns the same object as getLogCapture; both read the "logcapture" entry.
     */
    public CommandModel getGenericLogCaptureCommand() {
        return logCapture;
	}

	public String getIssueSetVersion() { return issueSetVersion; }

	public void setIssueSetVersion(String issueSetVersion) { this.issueSetVersion = issueSetVersion; }

	public CommandModel getLogCapture() {
		return logCapture;
	}

	public void setLogCapture(CommandModel logCapture) {
		this.logCapture = logCapture;
	}

	public void setIssues(List<Issue> issues) {
		this.issues = issues;
	}
}
