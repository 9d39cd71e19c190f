package com.qualcomm.flowbuilder.view;

import java.io.Serializable;

import javafx.geometry.Point2D;

class Point2dSerial extends Point2D implements Serializable {
  /**
   * Fixed so the serialized class identity does not change when recompiled.
   */
  private static final long serialVersionUID = 1L;

  Point2dSerial(double x, double y) {
    super(x, y);
  }

  /**
   * Point2D is not serializable and has no no-arg constructor, so the coordinates are written
   * through a form that holds them and turns back into a Point2dSerial when read.
   */
  private Object writeReplace() {
    return new SerialForm(getX(), getY());
  }

  private static class SerialForm implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double x;
    private final double y;

    SerialForm(double x, double y) {
      this.x = x;
      this.y = y;
    }

    private Object readResolve() {
      return new Point2dSerial(x, y);
    }
  }
}
