package com.qualcomm.flowbuilder.controller;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;

/**
 * This class represents a custom toolbar for dialogs. It loads its layout from FXML and exposes
 * the title and description of the dialog.
 */

public class CustomToolBar extends VBox {

  /**
   * Define field for controller. Set controller related to toolbar. Controller has methods
   * used for moving and closing the dialog
   */
  private CustomToolBarController controller;
  private VBox layout;

  /**
   * If the FXML load fails, the error is only printed. The VBox then stays empty and the labels
   * stay uninjected, so setTitle and setDescription throw.
   */
  public CustomToolBar() {

    FXMLLoader fxmlLoader = new FXMLLoader(
        getClass().getResource("/flowviews/CustomToolBar.fxml")
    );

    // Initialise controller and set this controler to VBox layout.
    // Now VBox has its own controller
    controller = new CustomToolBarController();
    // The controller has to be set before load so the labels are injected into this instance.
    fxmlLoader.setController(controller);

    try {
      layout = fxmlLoader.load();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Add the loaded layout to this VBox
    if (layout!=null)
      getChildren().add(layout);

  }

  /**
   * Sets the new title to the header of the dialog
   * @param dialogTitle the new title
   */
  public void setTitle(String dialogTitle) {

    // Check is nulls for title method of toolbar and for setText method of label
    if(controller != null && controller.dialogTitle != null) {
      controller.dialogTitle.setText(dialogTitle);
    }
    else {
      // Thrown only when the title label was never injected. A null argument is passed straight to
      // setText.
      throw new NullPointerException("title can not be null");
    }
  }

  /**
   * This method represent method return text from label
   * @return the title text, or null if the title label is not available
   */
  public String getTitle() {

    // The string returned will be null if the title is equal to null, or its own value otherwise
    return ((controller!=null)&&(controller.dialogTitle!=null))? controller.dialogTitle.getText(): null;
  }

  /**
   * This method represent method set text to the description of dialog
   * @param dialogDescription the new description
   */
  public void setDescription(String dialogDescription) {
    // Both labels come from the same FXML load, so the title label check is used here too.
    if(controller != null && controller.dialogTitle != null) {
      controller.description.setText(dialogDescription);
    }
    else {
      throw new NullPointerException("description can not be null");
    }
  }

  /**
   * This method represent method return text from label
   * @return the description text, or null if the title label is not available
   */
  public String getDescription() {

    // The string returned will be null if the title is equal to null, or its own value otherwise
    return ((controller!=null)&&(controller.dialogTitle!=null))? controller.description.getText(): null;

  }

  /**
   * Sets whether the device choice box is managed by the layout.
   * @param visible true to let the layout manage the device choice box
   */
  public void setDeviceChoiceManaged(boolean visible) {
    // An unmanaged node takes no layout space; its visibility is not changed here.
    controller.choiceDevice.setManaged(visible);
  }

}
