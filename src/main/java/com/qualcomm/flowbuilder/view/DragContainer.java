package com.qualcomm.flowbuilder.view;

import java.io.Serializable;
import java.util.HashMap;

import javafx.geometry.Point2D;
import javafx.scene.input.DataFormat;

/**
 * Key/value content put on the dragboard while a node or a link is dragged. The dragboard
 * serializes its content, so every value must be Serializable. Point2D is not, so points are kept
 * as a Point2dSerial, which is still a Point2D.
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
            dataMap.put(key, new Point2dSerial(point.getX(), point.getY()));
        } else {
            dataMap.put(key, value);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public Object getValue(String key) {
        return dataMap.get(key);
    }
}
