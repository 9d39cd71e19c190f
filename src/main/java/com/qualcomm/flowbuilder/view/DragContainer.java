package com.qualcomm.flowbuilder.view;

import java.io.Serializable;
import java.util.HashMap;

import javafx.geometry.Point2D;
import javafx.scene.input.DataFormat;

/**
 * Key/value content put on the dragboard while a node or a link is dragged. The dragboard
 * serializes its content, so every value must be Serializable. Point2D is not, so points are kept
 * as their coordinates and handed back as a Point2D.
 */
public class DragContainer implements Serializable {

    /**
     * Fixed so the serialized class identity does not change when recompiled.
     */
    private static final long serialVersionUID = -1458406119115196098L;

    /**
     * Each format is created once, because a second DataFormat with the same id throws.
     */
    public static final DataFormat ADD_NODE = new DataFormat("application/x-flowbuilder-add-node");
    public static final DataFormat ADD_LINK = new DataFormat("application/x-flowbuilder-add-link");

    private final HashMap<String, Object> dataMap = new HashMap<>();

    public void addData(String key, Object value) {
        if (value instanceof Point2D) {
            Point2D point = (Point2D) value;
            dataMap.put(key, new PointCoordinates(point.getX(), point.getY()));
        } else {
            dataMap.put(key, value);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public Object getValue(String key) {
        Object value = dataMap.get(key);
        if (value instanceof PointCoordinates) {
            PointCoordinates point = (PointCoordinates) value;
            return new Point2D(point.x, point.y);
        }
        return value;
    }

    /**
     * Serializable form of a Point2D.
     */
    private static class PointCoordinates implements Serializable {

        private static final long serialVersionUID = 5301563713209467911L;

        private final double x;
        private final double y;

        PointCoordinates(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
