package com.qualcomm.flowbuilder.util;

import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.ResizeScreenHelper;

import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * This class provides to move application top view screen along with the mouse
 */
public class ScreenDragHelper {

    /**
     * These offsets are static and shared by every node prepared here; the most recent mouse press
     * sets them for the next drag.
     */
    private static double xOffset;
    private static double yOffset;

    /**
     * This method prepares a drag event listener that will handle
     * the movement behavior on the scene

     * @param stage which is moved along with the mouse
     * @param node which will be dragged to move whole application
     */
    public static void prepareDragListener(Stage stage, Node node) {
        // While the stage is maximized the drag handlers are removed, and they are reinstalled
        // when it is restored; the stage listeners, added once below, are not added again.
        if (stage != null) {
            stage.maximizedProperty().addListener((observable, oldValue, newValue) -> {
                if(!newValue) {
                    addDragListener(null, node);
                } else {
                    removeDragListener(node);
                }
            });
        }
        // Handlers are installed immediately, whatever the stage's current maximized state.
        addDragListener(stage, node);
    }

    public static void prepareDragListener(Node node) {
        addDragListener(null, node);
    }

    private static void addDragListener(Stage stageOwner, Node node){
        if(node != null) {
            node.setOnMousePressed(event -> {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            });

            node.setOnMouseDragged(event -> {
                // With a single screen, a drag whose pointer reaches the primary screen's width or
                // height is dropped, so the window stays out of the right and bottom edges. With
                // several screens this check is skipped, because other screens lie outside the
                // primary bounds.
                if(!isDualScreen()) {
                    Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
                    if (event.getScreenX() >= primaryScreenBounds.getWidth() || event.getScreenY() >= primaryScreenBounds.getHeight()) {
                        event.consume();
                        return;
                    }
                }

                Stage stage = JavaFxUtil.getStage(event);
                if(stage == null) {
                    return;
                }
                // Dragging a maximized stage first toggles it out of maximized before it is moved.
                if(stage.isMaximized()){
                    maximizeOrRestoreScreen(event);
                }
                // Only perform if the widget is not being resized
                if (!ResizeScreenHelper.isResizing()) {
                    // This keeps the pressed point under the pointer. For example, a press at
                    // scene (100, 20) with the pointer at screen (500, 300) puts the stage at
                    // (400, 280).
                    stage.setX(event.getScreenX() - xOffset);
                    stage.setY(event.getScreenY() - yOffset);
                }
            });
        }

        if(stageOwner != null) {
            // On maximize the stage is sized to the primary screen's visual bounds rather than its
            // full bounds.
            stageOwner.maximizedProperty().addListener((observable, oldValue, newValue) -> {
                if(newValue) {
                    Screen screen = Screen.getPrimary();
                    Rectangle2D bounds = screen.getVisualBounds();

                    stageOwner.setX(bounds.getMinX());
                    stageOwner.setY(bounds.getMinY());
                    stageOwner.setWidth(bounds.getWidth());
                    stageOwner.setHeight(bounds.getHeight());
                }
            });
            stageOwner.focusedProperty().addListener((observable, oldValue, newValue) -> {
                // On gaining focus the stage is de-iconified, and if it is maximized its bounds
                // are reapplied.
                if(Boolean.TRUE.equals(newValue) && newValue != oldValue) {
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
            });
        }
    }

    /**
     * There is no null check here, so node must not be null.
     */
    private static void removeDragListener(Node node){
        node.setOnMousePressed(null);
        node.setOnMouseDragged(null);
    }

    private static boolean isDualScreen() {
        return Screen.getScreens().size() > 1;
    }

    private static void maximizeOrRestoreScreen(Event event) {
        Stage stage = JavaFxUtil.getStage(event);
        if(stage != null) {
            stage.setMaximized(!stage.isMaximized());
        }
    }
}
