/*
 * Event carrying only a flag that tells listeners whether the application should close after
 * handling it.
 */
package com.qualcomm.flowbuilder.eventbus.events;

public class ExportDiagramEvent {

  private boolean isToCloseApplication;

  public ExportDiagramEvent (boolean isToCloseApplication) {
    this.isToCloseApplication = isToCloseApplication;
  }

  public boolean isToCloseApplication() {
    return isToCloseApplication;
  }
}
