package com.qualcomm.flowbuilder.view;

/**
 * This interface represents a dragIcon type used in the UI for the
 * items in the "palette" of draggable items that can be dropped
 * into the graph component.
 */
public interface DragIconType {

}
