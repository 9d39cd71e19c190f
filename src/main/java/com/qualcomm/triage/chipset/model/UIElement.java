/*
 * Shared view of a command or option row: a display name, whether errors are expected, and its
 * JavaFX box.
 */
package com.qualcomm.triage.chipset.model;

import javafx.scene.layout.HBox;

public interface UIElement {
    String getName();
    boolean hasErrors();
    HBox getBox();
}
