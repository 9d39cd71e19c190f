package com.qualcomm.flowbuilder.util;

import com.qualcomm.flowbuilder.controller.dialog.ConfirmDialogController;
import com.qualcomm.flowbuilder.controller.dialog.YesNoDialogController;
import com.qualcomm.suapp.util.JavaFxUtil;

import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.stage.Stage;

/**
 * The utility class used for displaying various dialogs.
 */
public class DialogsUtil {

  /**
   * This method is used to display a dialog with "yes/no" buttons to the user and allow
   * him to perform an action based on the selected option.
   *
   * @param title the dialog title.
   * @param message the dialog message.
   * @param positiveButtonText the text for the positive action button.
   * @param negativeButtonText the text for the negative action button.
   * @param stage the stage to show the dialog on.
   * @param confirmEvent the event that should happen when the confirm button is triggered.
   * If null, a default action will close the window.
   * @param cancelEvent the event that should happen when the cancel button is triggered.
   * If null, a default action will close the window.
   */
  public static void showYesNoDialog(String title,
                                     String message,
                                     String positiveButtonText,
                                     String negativeButtonText,
                                     Stage stage,
                                     EventHandler<Event> confirmEvent,
                                     EventHandler<Event> cancelEvent) {
    // Null or empty texts keep the controller's own defaults. A title or message of "" is still
    // applied.
    YesNoDialogController controller = new YesNoDialogController(stage);
    if (title != null) {
      controller.setTitle(title);
    }
    if (message != null) {
      controller.setDescription(message);
    }
    if (positiveButtonText != null && !positiveButtonText.isEmpty()) {
      controller.setPositiveButtonText(positiveButtonText);
    }
    if (negativeButtonText != null && !negativeButtonText.isEmpty()) {
      controller.setNegativeButtonText(negativeButtonText);
    }
    if (confirmEvent != null) {
      controller.setPositiveOnMouseClicked(confirmEvent);
    } else { // default action - close the dialog.
      controller.setPositiveOnMouseClicked((mouseEvent) -> {
        // The stage is taken from the click event. If none is found, the dialog stays open.
        Stage dialogStage = JavaFxUtil.getStage(mouseEvent);
        if (dialogStage != null) {
          dialogStage.close();
        }
      });
    }
    if (cancelEvent != null) {
      controller.setNegativeOnMouseClicked(cancelEvent);
    } else { // default action - close the dialog.
      controller.setNegativeOnMouseClicked((mouseEvent) -> {
        Stage dialogStage = JavaFxUtil.getStage(mouseEvent);
        if (dialogStage != null) {
          dialogStage.close();
        }
      });
    }
    controller.show();
  }

  /**
   * Uses the "save" bundle key as the title. The click handler only closes the dialog.
   */
  public static void showConfirmDialog(Stage stage, String savingMessage) {
    ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");
    ConfirmDialogController controller = new ConfirmDialogController();
    controller.setTitle(resourceBundle.getString("save"));
    controller.setDescription(savingMessage);
    controller.setButtonText(resourceBundle.getString("ok"));
    controller.setOnMouseClicked(clickEvent -> {
      Stage dialogStage = JavaFxUtil.getStage(clickEvent);
      if (dialogStage != null) {
        dialogStage.close();
      }
    });
    controller.show(stage);
  }

  /**
   * Same as showConfirmDialog apart from the "error" title, so it shows one button that only
   * closes the dialog.
   */
  public static void showErrorDialog(Stage stage, String warningMessage) {
    ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");
    ConfirmDialogController controller = new ConfirmDialogController();
    controller.setTitle(resourceBundle.getString("error"));
    controller.setDescription(warningMessage);
    controller.setButtonText(resourceBundle.getString("ok"));
    controller.setOnMouseClicked(clickEvent -> {
      Stage dialogStage = JavaFxUtil.getStage(clickEvent);
      if (dialogStage != null) {
        dialogStage.close();
      }
    });
    controller.show(stage);
  }
}
