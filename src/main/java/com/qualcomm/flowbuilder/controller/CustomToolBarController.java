package com.qualcomm.flowbuilder.controller;

import com.qualcomm.suapp.util.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

/**
 * Base class for the tool bar controller implementation. Methods of this class allow to move the
 * window and close the dialog. This uses a synthetic toolbar for moving and for closing
 * the pop-up window instead of the standard OS interface.
 */
public class CustomToolBarController implements Initializable {

  @FXML
  private ToolBar toolBar;
  @FXML
  private Button buttonClose;

  @FXML
  public Label description;

  @FXML
  public Label dialogTitle;

  @FXML
  HBox choiceDevice;

  private double initMouseY;
  /**
   * Only Y is tracked relative to the press point; X simply follows the pointer.
   */
  private double initStageY;

  @Override
  public void initialize(URL location, ResourceBundle resources) {

    toolBar.setOnMousePressed(event -> {
      Stage stage = JavaFxUtil.getStage(event);
      if (stage != null) {
        //init Y mouse position when the mouse is pressed
        initMouseY = event.getScreenY();
        //init Y stage position when the mouse is pressed
        initStageY = stage.getY();
      }
    });

    // Example: press at screen Y 300 with the stage at Y 100, then drag to 350, and the stage
    // moves to Y 150. A 900-wide stage with the pointer at X 1000 goes to X 550.
    toolBar.setOnMouseDragged(event -> {
      Stage stage = JavaFxUtil.getStage(event);
      if (stage == null) {
        return;
      }
      //if stage is maximized on the screen before mouse dragged then change is maximized to false
      if (stage.isMaximized()) {
        // The window is un-maximized first so the new X and Y apply to a normal window.
        stage.setMaximized(false);
      }
      //center the window horizontally on the mouse position
      stage.setX(event.getScreenX() - stage.getWidth() / 2);
      //path in y axis is changed as the difference between the starting point of the mouse (initMouseY)
      //and the Y position of the mouse when the mouse is dragged which is a relative value
      stage.setY(initStageY + (event.getScreenY() - initMouseY));
    });

    /*
     if the user is pressing the ESC key (event.getCode() == KeyCode.ESCAPE), then
        JavaFxUtil.getStage(event) returns the stage of the dialog;
        if it does not return null, the program closes the stage of that dialog
     */
    toolBar.setOnKeyPressed(event -> {
      // Key events go to the focus owner and bubble up, so ESC reaches this handler only while
      // focus is inside the toolbar.
      if (event.getCode() == KeyCode.ESCAPE) {
        Stage stage = JavaFxUtil.getStage(event);
        if (stage != null) {
          stage.close();
        }
      }
    });

    buttonClose.setOnMouseClicked(event -> {
      Stage stage = JavaFxUtil.getStage(event);
      if (stage != null) {
        stage.close();
      }
    });

    description.setWrapText(true);
    description.setTextAlignment(TextAlignment.CENTER);
  }
}
