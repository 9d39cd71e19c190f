/*
 * Lets the user resize a window by dragging within a few pixels of its scene edges.
 * prepareStageListeners attaches one per-stage ResizeListener to the scene and, recursively, to
 * each descendant of the scene root present at that moment. It takes the listener off while the
 * stage is maximized and puts it back when the stage is restored. On mouse move the handler picks
 * a resize cursor from the pointer position, on drag it changes the stage bounds according to that
 * cursor, and on release it clamps the size into the min/max range. A static flag exposes whether
 * a drag resize is under way.
 */
package com.qualcomm.suapp.util;

import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ResizeScreenHelper {

	/**
	 * Size limits in pixels; the drag code stops shrinking at the minimums, and the release
	 * handler clamps the final size into the min-max range on each axis.
	 */
	private static final double MIN_HEIGHT = 700;
	private static final double MIN_WIDTH = 900;

	private static final double MAX_WIDTH = 2048;
	private static final double MAX_HEIGHT = 1080;

	/**
	 * Gap kept from the screen edges: top drags apply only while the pointer is above the bounds'
	 * max Y minus this, left drags only left of the screens' max X minus this, and right drags
	 * only right of their min X plus this.
	 */
	private static double MARGIN = 5;

	/**
	 * Static, so it is shared by every stage; set true by a drag that starts on a resize cursor
	 * and false on release, and read by ScreenDragHelper so it does not move the window during a
	 * resize.
	 */
	private static boolean isResizing = false;

	public static void prepareStageListeners(Stage primaryStage) {
		if (primaryStage != null) {
			// Maximizing removes the handlers so the edges show no resize cursor, and restoring
			// attaches them again.
			primaryStage.maximizedProperty().addListener((observable, oldValue, newValue) -> {
				if (!newValue) {
					addResizeListener(primaryStage);
				} else {
					removeListeners(primaryStage);
				}
			});
			// Also attached right away, since the listener above fires only on a later maximize
			// change; a stage with no scene yet gets no handlers here.
			addResizeListener(primaryStage);
		}
	}

	/**
	 * Each stage gets its own handler, created on first use and kept in the stage's properties, so
	 * a border drag resizes the window that was dragged.
	 */
	private static ResizeListener listenerOf(Stage stage) {
		// Keyed by the class object, so repeated add and remove calls get the same instance and
		// removeEventHandler matches what was added.
		return (ResizeListener) stage.getProperties().computeIfAbsent(ResizeListener.class, key -> new ResizeListener(stage));
	}

	private static void addResizeListener(Stage stage) {
		ResizeListener resizeListener = listenerOf(stage);
		// The listener is still created and stored even when there is no scene to attach it to.
		if (stage.getScene() == null) {
			return;
		}
		stage.getScene().addEventHandler(MouseEvent.MOUSE_MOVED, resizeListener);
		stage.getScene().addEventHandler(MouseEvent.MOUSE_PRESSED, resizeListener);
		stage.getScene().addEventHandler(MouseEvent.MOUSE_DRAGGED, resizeListener);
		stage.getScene().addEventHandler(MouseEvent.MOUSE_EXITED, resizeListener);
		stage.getScene().addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, resizeListener);
		stage.getScene().addEventHandler(MouseEvent.MOUSE_RELEASED, resizeListener);
		// Handlers also go on each descendant node, so events that a child consumes before they
		// reach the scene still get to the listener; nodes added after this call are covered only
		// after the next restore.
		stage.getScene().getRoot().getChildrenUnmodifiable()
				.forEach(child -> ResizeScreenHelper.addListenerDeeply(child, resizeListener));
	}

	private static void addListenerDeeply(Node node, EventHandler<MouseEvent> listener) {

		if (node == null)
			return;

		node.addEventHandler(MouseEvent.MOUSE_MOVED, listener);
		node.addEventHandler(MouseEvent.MOUSE_PRESSED, listener);
		node.addEventHandler(MouseEvent.MOUSE_DRAGGED, listener);
		node.addEventHandler(MouseEvent.MOUSE_EXITED, listener);
		node.addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, listener);
		node.addEventHandler(MouseEvent.MOUSE_RELEASED, listener);

		// Non-Parent nodes have no children and end the recursion.
		if (node instanceof Parent) {
			((Parent) node).getChildrenUnmodifiable().forEach(child -> ResizeScreenHelper.addListenerDeeply(child, listener));
		}
	}

	private static void removeListeners(Stage stage) {
		ResizeListener resizeListener = listenerOf(stage);
		if (stage.getScene() != null) {
			stage.getScene().removeEventHandler(MouseEvent.MOUSE_MOVED, resizeListener);
			stage.getScene().removeEventHandler(MouseEvent.MOUSE_PRESSED, resizeListener);
			stage.getScene().removeEventHandler(MouseEvent.MOUSE_DRAGGED, resizeListener);
			stage.getScene().removeEventHandler(MouseEvent.MOUSE_EXITED, resizeListener);
			stage.getScene().removeEventHandler(MouseEvent.MOUSE_EXITED_TARGET, resizeListener);
			stage.getScene().removeEventHandler(MouseEvent.MOUSE_RELEASED, resizeListener);
			stage.getScene().getRoot().getChildrenUnmodifiable()
					.forEach(child -> ResizeScreenHelper.removeListenerDeeply(child, resizeListener));
			// Clears any resize cursor that was showing when the stage was maximized.
			stage.getScene().setCursor(Cursor.DEFAULT);
		}
	}

	private static void removeListenerDeeply(Node node, EventHandler<MouseEvent> listener) {

		if (node == null)
			return;

		node.removeEventHandler(MouseEvent.MOUSE_MOVED, listener);
		node.removeEventHandler(MouseEvent.MOUSE_PRESSED, listener);
		node.removeEventHandler(MouseEvent.MOUSE_DRAGGED, listener);
		node.removeEventHandler(MouseEvent.MOUSE_EXITED, listener);
		node.removeEventHandler(MouseEvent.MOUSE_EXITED_TARGET, listener);
		node.removeEventHandler(MouseEvent.MOUSE_RELEASED, listener);

		if (node instanceof Parent) {
			((Parent) node).getChildrenUnmodifiable().forEach(child -> ResizeScreenHelper.removeListenerDeeply(child, listener));
		}
	}

	public static boolean isResizing() {
		return isResizing;
	}

	/**
	 * Keeps the cursor chosen on the last move because a drag event alone does not say which edge
	 * was grabbed; that cursor decides the drag action.
	 */
	private static class ResizeListener implements EventHandler<MouseEvent> {
		private Stage stage;
		private Cursor cursor = Cursor.DEFAULT;
		/**
		 * Edge width in scene pixels: in a 1000x800 scene, a pointer at (2, 799) is within 4 of
		 * the left edge (2 < 4) and the bottom edge (799 > 796), so it gets SW_RESIZE.
		 */
		private int border = 4;
		private double startX = 0;
		private double startY = 0;

		ResizeListener(Stage stage) {
			this.stage = stage;
		}

		@Override
		public void handle(MouseEvent mouseEvent) {
			// Because the handler sits on the scene and on many nodes, it can run several times
			// for one event as the event bubbles.
			Scene scene = stage.getScene();
			double mouseEventX = mouseEvent.getSceneX();
			double mouseEventY = mouseEvent.getSceneY();
			double sceneWidth = scene.getWidth();
			double sceneHeight = scene.getHeight();

			// Switches on the event type's name; MOUSE_PRESSED is registered but falls to default,
			// so only the cursor from the last move matters.
			String eventType = mouseEvent.getEventType().toString();
			switch (eventType) {
				case "MOUSE_MOVED":
					// Corners are tested before plain edges, so a pointer inside both strips gets
					// the diagonal cursor.
					if (mouseEventX < border && mouseEventY < border) {
						cursor = Cursor.NW_RESIZE;
					} else if (mouseEventX < border && mouseEventY > sceneHeight - border) {
						cursor = Cursor.SW_RESIZE;
					} else if (mouseEventX > sceneWidth - border && mouseEventY < border) {
						cursor = Cursor.NE_RESIZE;
					} else if (mouseEventX > sceneWidth - border && mouseEventY > sceneHeight - border) {
						cursor = Cursor.SE_RESIZE;
					} else if (mouseEventX < border) {
						cursor = Cursor.W_RESIZE;
					} else if (mouseEventX > sceneWidth - border) {
						cursor = Cursor.E_RESIZE;
					} else if (mouseEventY < border) {
						cursor = Cursor.N_RESIZE;
					} else if (mouseEventY > sceneHeight - border) {
						cursor = Cursor.S_RESIZE;
					} else {
						cursor = Cursor.DEFAULT;
					}

					scene.setCursor(cursor);
					break;
				case "MOUSE_EXITED":
				case "MOUSE_EXITED_TARGET":
					scene.setCursor(Cursor.DEFAULT);
					break;
				case "MOUSE_DRAGGED":
					// A drag that began away from every edge leaves the cursor at DEFAULT and does
					// not resize.
					if (!Cursor.DEFAULT.equals(cursor)) {
						isResizing = true;

						if (Cursor.W_RESIZE.equals(cursor) || Cursor.E_RESIZE.equals(cursor)) {
							// Horizontal-only resize: height stays unchanged.
						} else {
							if (Cursor.NW_RESIZE.equals(cursor) || Cursor.N_RESIZE.equals(cursor) || Cursor.NE_RESIZE.equals(cursor)) {
								// Allows a top drag while the stage is above the minimum height,
								// or when the pointer has moved above the scene top (negative
								// scene Y) to grow it.
								if (stage.getHeight() > MIN_HEIGHT || mouseEventY < 0) {
									// Resize from top.
									int monitorId = ScreenUtil.getCurrentMonitorId(mouseEvent.getScreenX());
									Rectangle2D bounds = ScreenUtil.getBounds(monitorId);
									if (bounds != null) {
										if (mouseEvent.getScreenY() < bounds.getMaxY() - MARGIN) {
											// Keeps the bottom edge fixed: with stage Y 100 and
											// height 800, a pointer at screen Y 80 gives 100 - 80
											// + 800 = 820, and the top moves to 80.
											double height = stage.getY() - mouseEvent.getScreenY() + stage.getHeight();
											if (height > MIN_HEIGHT) {
												stage.setHeight(height);
												stage.setY(mouseEvent.getScreenY());
											} else {
												// Pins the minimum and shifts Y by the shortfall so
												// the bottom stays put: a computed 690 sets Y to the
												// pointer plus 690 - 700, that is 10 above it.
												stage.setHeight(MIN_HEIGHT);
												stage.setY(mouseEvent.getScreenY() + height - MIN_HEIGHT);
											}
										}
									}

								}
							} else {
								// If the stage is already taller than MAX_HEIGHT (and the first
								// test holds), the handler returns before the width change and the
								// nudge below. Otherwise the height becomes the pointer's scene Y
								// plus startY.
								if ((stage.getHeight() > MIN_HEIGHT || mouseEventY + startY - stage.getHeight() > 0)
										&& stage.getHeight() > MAX_HEIGHT) {
									return;
								}
								// Resize from bottom.
								stage.setHeight(mouseEventY + startY);

							}
						}

						if (Cursor.N_RESIZE.equals(cursor) || Cursor.S_RESIZE.equals(cursor)) {
							// Vertical-only resize: width stays unchanged.
						} else {
							if (Cursor.NW_RESIZE.equals(cursor) || Cursor.W_RESIZE.equals(cursor) || Cursor.SW_RESIZE.equals(cursor)) {
								if (stage.getWidth() > MIN_WIDTH || mouseEventX < 0) {
									// Resize from left.
									if (mouseEvent.getScreenX() < ScreenUtil.getMaxX() - MARGIN) {
										// Same rule as the top edge but with the right edge fixed:
										// with stage X 200 and width 1000, a pointer at screen X
										// 150 gives width 1050 and X 150.
										double width = stage.getX() - mouseEvent.getScreenX() + stage.getWidth();
										if (width > MIN_WIDTH) {
											stage.setWidth(width);
											stage.setX(mouseEvent.getScreenX());
										} else {
											stage.setWidth(MIN_WIDTH);
											stage.setX(mouseEvent.getScreenX() + width - MIN_WIDTH);
										}
									}

								}
							} else if (stage.getWidth() > MIN_WIDTH || mouseEventX + startX - stage.getWidth() > 0) {
								// Above MAX_WIDTH the right-edge drag returns early and skips the
								// nudge below; the release clamp later brings the width back.
								if (stage.getWidth() > MAX_WIDTH) {
									return;
								}
								// Resize from right.
								if (mouseEvent.getScreenX() > ScreenUtil.getMinX() + MARGIN) {
									// The width becomes the pointer's scene X plus startX, so the
									// right edge follows the pointer.
									stage.setWidth(mouseEventX + startX);
								}
							}
						}
						// GTK resizes a transparent window only when its width and height reach it
						// together, so both are set again within the same pulse.
						double width = stage.getWidth();
						double height = stage.getHeight();
						stage.setWidth(width + 1);
						stage.setHeight(height + 1);
						stage.setWidth(width);
						stage.setHeight(height);
					}
					break;
				case "MOUSE_RELEASED":
					// Cleared before clamping, so the window can be dragged again after any
					// release, including one that did not end a resize.
					isResizing = false;

					if (stage != null) {
						// Clamps the size to 900-2048 wide and 700-1080 high: a 2100x650 window
						// becomes 2048x700.
						if (stage.getWidth() < MIN_WIDTH) {
							stage.setWidth(MIN_WIDTH);
						}
						if (stage.getHeight() < MIN_HEIGHT) {
							stage.setHeight(MIN_HEIGHT);
						}
						if (stage.getWidth() > MAX_WIDTH) {
							stage.setWidth(MAX_WIDTH);
						}
						if (stage.getHeight() > MAX_HEIGHT) {
							stage.setHeight(MAX_HEIGHT);
						}
					}
					break;
				default:
					break;
			}
		}
	}

}
