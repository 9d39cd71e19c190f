/*
 * Loads its layout from an FXML file with itself as both root and controller; the loader calls
 * initialize, which gives the icon a placeholder Node named "Custom" and shows its name in the
 * label. Calling setNode later replaces that node and refreshes the label.
 */
package com.qualcomm.flowbuilder.view;

import com.qualcomm.flowbuilder.model.Node;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/**
 * This class represents a icon that can be dragged from the list view into the
 * graph component.
 */
public class DragIcon extends AnchorPane {

    @FXML
    private AnchorPane iconRootView;
    @FXML
    private Label title;
    private Node node = null;

    public DragIcon() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/flowviews/DragIcon.fxml"));
        loader.setRoot(this);
        loader.setController(this);

        try {
            // A missing or malformed FXML file is rethrown unchecked, so construction fails
            // instead of leaving a half-built icon.
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        // create temp node for preview into custom node
        if (node == null) {
            node = new Node();
            node.setNodeName("Custom");
        }
        setTitle();
    }

    private void setTitle() {
        if (node != null)
            title.setText(node.getNodeName());
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
        setTitle();
    }

    public void relocateToPoint(Point2D p) {
        // Relocate the object
        Point2D localCoords = getParent().sceneToLocal(p);

        // Centers the icon on the point: with the point at (100, 50) in parent coordinates and
        // bounds 40x20, the icon goes to (80, 40). The icon must already have a parent.
        relocate((int) (localCoords.getX() - (getBoundsInLocal().getWidth() / 2)), (int) (localCoords.getY() - (getBoundsInLocal().getHeight() / 2)));
    }
}
