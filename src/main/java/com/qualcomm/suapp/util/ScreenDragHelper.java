package com.qualcomm.suapp.util;

import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.QuickViewUpdateEvent;

import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Makes a node act as a title bar: dragging the node moves its window.
 */
public class ScreenDragHelper {

	/**
	 * The pointer's scene position at press time, so the window keeps the same grab point during
	 * the drag. Shared by every drag node.
	 */
	private static double xOffset;
	private static double yOffset;

	/**
	 * Sets drag listeners on dragNode and re-attaches or removes them when the stage
	 * is restored or maximized.
	 *
	 * @param stage The Stage instance that we have to set drag listeners.
	 * @param dragNode The Node that listens the mouse drag event.
	 */
	public static void prepareDragListener(Stage stage, Node dragNode) {
		if (stage != null) {
			// Handlers are re-attached on restore and cleared on maximize. A null stage still gets
			// node handlers. The stage listeners, added once below, are not added again on restore.
			stage.maximizedProperty().addListener((observable, oldValue, newValue) -> {
				if (!newValue) {
					addDragListener(null, dragNode);
				} else {
					removeDragListener(dragNode);
				}
			});
		}
		addDragListener(stage, dragNode);
	}

	/**
	 * Prepare dragNode to listen on mouse drag event to move the stage together.
	 * @param dragNode The Node that listens the mouse drag event.
	 */
	public static void prepareDragListener(Node dragNode) {
		addDragListener(null, dragNode);
	}

	private static void addDragListener(Stage stageOwner, Node dragNode) {
		if (dragNode != null) {
			// setOnMousePressed and setOnMouseDragged replace any handler the node already had.
			dragNode.setOnMousePressed(e -> {
				xOffset = e.getSceneX();
				yOffset = e.getSceneY();
			});

			dragNode.setOnMouseDragged(e -> {

				if (!ScreenUtil.isDualScreen()) {
					// On a single screen, ignore drags beyond the screen bounds.
					int monitorId = ScreenUtil.getCurrentMonitorId(e.getScreenX());
					Rectangle2D bounds = ScreenUtil.getBounds(monitorId);
					// On a single screen the bounds start at 0,0, so this drops pointers to the
					// right of or below that screen.
					if (bounds != null && (e.getScreenX() >= bounds.getWidth() || e.getScreenY() >= bounds.getHeight())) {
						e.consume();
						return;
					}
				}

				Stage stage = JavaFxUtil.getStage(e);
				if (stage == null) {
					return;
				}

				// Dragging a maximized window restores it first, then moves it.
				if (stage.isMaximized()) {
					maximizeOrRestoreScreen(e);
				}

				// Skipped during a border resize, since both helpers receive the same mouse
				// events.
				if (!ResizeScreenHelper.isResizing()) {
					stage.setX(e.getScreenX() - xOffset);
					stage.setY(e.getScreenY() - yOffset);
				}
			});
		}

		// Each call adds new listeners, so calling twice for one stage stacks them.
		if (stageOwner != null) {
			stageOwner.maximizedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					// A maximized stage always fills the primary screen's visual bounds, whichever
					// screen it is on.
					Screen screen = Screen.getPrimary();
					Rectangle2D bounds = screen.getVisualBounds();
					stageOwner.setX(bounds.getMinX());
					stageOwner.setY(bounds.getMinY());
					stageOwner.setWidth(bounds.getWidth());
					stageOwner.setHeight(bounds.getHeight());
				}
			});

			stageOwner.focusedProperty().addListener(((observable, oldValue, newValue) -> {
				if (Boolean.TRUE.equals(newValue)) {
					// Gaining focus de-iconifies the stage and reapplies the maximized bounds.
					if (newValue != oldValue) {
						stageOwner.setIconified(false);
						if (stageOwner.isMaximized()) {
							Screen screen = Screen.getPrimary();
							Rectangle2D bounds = screen.getVisualBounds();
							stageOwner.setX(bounds.getMinX());
							stageOwner.setY(bounds.getMinY());
							stageOwner.setWidth(bounds.getWidth());
							stageOwner.setHeight(bounds.getHeight());
						}
					}
				}
			}));
		}
	}

	/**
	 * Nulls mouse drag event listeners.
	 */
	private static void removeDragListener(Node dragNode) {
		dragNode.setOnMousePressed(null);
		dragNode.setOnMouseDragged(null);
	}

	/**
	 * Maximizes and restores screen.
	 */
	private static void maximizeOrRestoreScreen(Event event) {
		Stage stage = JavaFxUtil.getStage(event);

		if (stage == null) {
			return;
		}

		QcEventBus.post(new QuickViewUpdateEvent(QuickViewUpdateEvent.QuickViewUpdateEnum.REFRESH_POSITION));
		// Toggles the state, so this restores a maximized stage.
		stage.setMaximized(!stage.isMaximized());

	}

}
