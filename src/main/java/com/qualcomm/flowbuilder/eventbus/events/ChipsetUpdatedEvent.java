/*
 * Event object carrying a version name and a chipset name, both set in the constructor and only
 * read back through getters.
 */
package com.qualcomm.flowbuilder.eventbus.events;

public class ChipsetUpdatedEvent {

  private String versionName;
  private String chipsetName;

  public ChipsetUpdatedEvent(String versionName, String chipsetName) {
    this.versionName = versionName;
    this.chipsetName = chipsetName;
  }

  public String getVersionName() {
    return versionName;
  }

  public String getChipsetName() {
    return chipsetName;
  }
}
