/*
 * Carries a project file to check for unsaved work, plus a flag telling listeners whether the
 * application is closing after the check.
 */
package com.qualcomm.flowbuilder.eventbus.events;

import java.io.File;

public class CheckUnsavedProjectsEvent {

  private File projectFile;
  private boolean isToCloseApplication;

  public CheckUnsavedProjectsEvent(File projectFile, boolean isToCloseApplication) {
    this.projectFile = projectFile;
    this.isToCloseApplication = isToCloseApplication;
  }

  public File getProjectFile () {
    return projectFile;
  }

  public boolean isToCloseApplication() {
    return isToCloseApplication;
  }
}
