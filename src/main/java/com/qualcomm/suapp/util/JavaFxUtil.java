package com.qualcomm.suapp.util;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Finds the {@link Stage} that holds a node or the source of an event.
 */
public class JavaFxUtil {

	/**
	 * Returns the stage of the event source. The source is either a node, or a menu item whose
	 * popup belongs to the stage.
	 * @param event a mouse, key or action event.
	 * @return the stage, or null if the source is not shown in a stage.
	 */
	public static Stage getStage(Event event) {
		Object source = event.getSource();
		if (source instanceof Node) {
			return getStage((Node) source);
		}
		if (source instanceof MenuItem) {
			MenuItem menuItem = (MenuItem) source;
			// A sub menu item has no popup of its own, its top menu has.
			while (menuItem.getParentPopup() == null && menuItem.getParentMenu() != null) {
				menuItem = menuItem.getParentMenu();
			}
			return getStage(menuItem.getParentPopup());
		}
		return null;
	}

	/**
	 * Returns the stage that holds the node.
	 * @param node any node; null is allowed.
	 * @return the stage, or null if the node is null or not shown in a stage.
	 */
	public static Stage getStage(Node node) {
		if (node == null) {
			return null;
		}
		Scene scene = node.getScene();
		if (scene == null) {
			return null;
		}
		return getStage(scene.getWindow());
	}

	/**
	 * Follows popup windows up to the stage that owns them.
	 */
	private static Stage getStage(Window window) {
		while (window instanceof PopupWindow) {
			window = ((PopupWindow) window).getOwnerWindow();
		}
		return window instanceof Stage ? (Stage) window : null;
	}
}
