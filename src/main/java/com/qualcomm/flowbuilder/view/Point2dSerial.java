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
}
