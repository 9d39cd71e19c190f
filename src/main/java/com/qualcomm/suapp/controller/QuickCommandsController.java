/*
 * Controls the quick-commands panel: a list of every QuickCommands value with a checkbox per row,
 * an output-to-file option, a time limit field, and start and stop buttons. Checkbox changes from
 * the cells come back through onCheckBoxSelected and build the selection. The start button
 * validates that selection before posting it on the event bus, together with the file option and
 * the time limit text. Split-pane events from the bus collapse or expand the panel by swapping
 * style classes and hiding the action area, and a click on the title posts a request to change
 * position.
 */
package com.qualcomm.suapp.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.controller.dialog.ConfirmDialogController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.StopAllQuickLoggerCommandsEvent;
import com.qualcomm.suapp.eventbus.events.QuickViewUpdateEvent;
import com.qualcomm.suapp.eventbus.events.SelectedQuickCommandsEvent;
import com.qualcomm.suapp.eventbus.events.TopSplitPanePositionEvent;
import com.qualcomm.suapp.model.QuickCommands;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.NumberTextFieldFilter;
import com.qualcomm.suapp.util.UserActionsLogger;
import com.qualcomm.suapp.view.QuickCommandsListViewCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class QuickCommandsController extends KeyEventHandler implements QuickCommandsListViewCell.CheckBoxSelected {

  /**
   * Per-row height used to size the list so it fits every item; for example, 5 commands give a
   * preferred height of 180.
   */
  private final static int LIST_CELL_HEIGHT = 36;
  @FXML
  private CheckBox checkBoxOutPutFile;
  @FXML
  private TextField threadTimeLimit;
  @FXML
  private VBox actionView;
  @FXML
  private Button startButton;
  @FXML
  private Button stopButton;
  @FXML
  private ListView<QuickCommands> listView;
  @FXML
  private VBox rootView;
  @FXML
  private HBox titleView;
  @FXML
  private Label title;
  /**
   * Commands ticked in the list, in the order they were ticked; null until the first checkbox
   * change.
   */
  private List<QuickCommands> selectedCommands;
  private ResourceBundle resource;

  @FXML
  public void initialize() {
    resource = ResourceBundle.getBundle("resources/strings");
    // Registration lets the event bus deliver TopSplitPanePositionEvent to
    // onSplitPanePositionChange.
    QcEventBus.register(this);

    titleView.setOnMouseClicked(
        event -> QcEventBus.post(new QuickViewUpdateEvent(QuickViewUpdateEvent.QuickViewUpdateEnum.CHANGE_POSITION)));

    final String isSelected = SmartUtilityProperties.getProperty("quick_log_output_file");
    // A missing or empty property means unchecked; any other value counts as checked only if it
    // reads as true, ignoring case.
    checkBoxOutPutFile
        .setSelected(Strings.isNullOrEmpty(isSelected) ? false : Boolean.valueOf(isSelected));
    checkBoxOutPutFile.setOnAction(event -> SmartUtilityProperties
        .setProperty("quick_log_output_file", String.valueOf(checkBoxOutPutFile.isSelected())));

    // The time limit field has paste blocked by the base class, and each typed key goes through
    // NumberTextFieldFilter first.
    setUpTextFieldsEvents(threadTimeLimit);
    threadTimeLimit.addEventFilter(KeyEvent.KEY_TYPED, new NumberTextFieldFilter(5));
    startButton.setOnMouseClicked(this::startButtonClicked);
    stopButton.setOnMouseClicked(event -> {
      if (event.getButton().equals(MouseButton.PRIMARY)) {
        QcEventBus.post(new StopAllQuickLoggerCommandsEvent());
      }
    });
    populateContentView();
  }

  private void startButtonClicked(final MouseEvent mouseEvent) {
    if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {

      // Checks run in order: an empty selection shows a dialog whose button closes it, a missing
      // device opens the device chooser, and only after both pass is the selection sent.
      if (selectedCommands == null || selectedCommands.isEmpty()) {
        final ConfirmDialogController controller = new ConfirmDialogController(
            JavaFxUtil.getStage(mouseEvent));
        controller.setTitle(resource.getString("emptyCommandsTitle"));
        controller.setDescription(resource.getString("emptyCommandsDescription"));
        controller.setButtonText(resource.getString("ok"));
        controller.setOnMouseClicked(event -> {
          if (((MouseEvent) event).getButton().equals(MouseButton.PRIMARY)) {
            Stage dialogStage = JavaFxUtil.getStage(event);
            if (dialogStage != null) {
              dialogStage.close();
            }
          }
        });
        controller.show();
      } else if (!DeviceChoiceController.get().isDeviceSelected()) {
        // The chooser is shown only if the panel is attached to a stage.
        Stage stage = JavaFxUtil.getStage(rootView);
        if (stage != null) {
          DeviceChoiceController.get().show(stage);
        }
      } else {
        selectedCommands.forEach(c -> UserActionsLogger.i("QUICK_LOGGER: " + c.getCommandName()));
        // The time limit is sent as the field's raw text; it is not parsed here.
        QcEventBus.post(new SelectedQuickCommandsEvent(selectedCommands,
            checkBoxOutPutFile.isSelected(), threadTimeLimit.getText()));
      }
    }
  }

  private void populateContentView() {
    ObservableList<QuickCommands> quickCommandsList = FXCollections
        .observableList(Arrays.asList(QuickCommands.values()));
    listView.prefHeightProperty().bind(Bindings.size(quickCommandsList).multiply(LIST_CELL_HEIGHT));
    listView.setItems(quickCommandsList);
    // Each cell gets this controller as its callback for checkbox changes.
    listView.setCellFactory(list -> new QuickCommandsListViewCell(this));
  }

  private void viewCollapsed() {
    updateRootView(true);
    updateTitleView(true);
    showCommandsView(true);
  }

  private void viewExpanded() {
    updateRootView(false);
    updateTitleView(false);
    showCommandsView(false);
  }

  private void updateTitleView(boolean isCollapsed) {
    String styleToRemove = isCollapsed ? "quick-view-icon-expanded" : "quick-view-icon-collapsed";
    String styleToApply = isCollapsed ? "quick-view-icon-collapsed" : "quick-view-icon-expanded";

    title.getStyleClass().remove(styleToRemove);
    // The add is guarded so repeated events never stack the same style class twice.
    if (!title.getStyleClass().contains(styleToApply)) {
      title.getStyleClass().add(styleToApply);
    }
    title.setText(isCollapsed ? "" : resource.getString("quickCommandTitle"));

    checkBoxOutPutFile.setVisible(!isCollapsed);
    // The checkbox is made unmanaged as well as invisible, so when hidden it takes no layout
    // space.
    checkBoxOutPutFile.setManaged(!isCollapsed);
  }

  private void updateRootView(boolean isCollapsed) {
    String styleToRemove = isCollapsed ? "quick-view-expanded" : "quick-view-collapsed";
    String styleToApply = isCollapsed ? "quick-view-collapsed" : "quick-view-expanded";

    rootView.getStyleClass().remove(styleToRemove);
    if (!rootView.getStyleClass().contains(styleToApply)) {
      rootView.getStyleClass().add(styleToApply);
    }
  }

  private void showCommandsView(boolean isCollapsed) {

    actionView.setVisible(!isCollapsed);
    actionView.setManaged(!isCollapsed);
  }

  @Subscribe
  public void onSplitPanePositionChange(TopSplitPanePositionEvent event) {
    if (event != null) {
      // Event types other than COLLAPSED and EXPANDED are ignored.
      switch (event.getType()) {
        case COLLAPSED:
          viewCollapsed();
          break;
        case EXPANDED:
          viewExpanded();
          break;
      }
    }
  }

  @Override
  public void onCheckBoxSelected(QuickCommands value, boolean isSelected) {

    if (selectedCommands == null) {
      selectedCommands = new ArrayList<>();
    }
    // Selecting a command that is already listed, or deselecting one that is not, leaves the list
    // unchanged, so it never holds duplicates.
    if (isSelected) {
      if (!selectedCommands.contains(value)) {
        selectedCommands.add(value);
      }
    } else if (selectedCommands.contains(value)) {
      selectedCommands.remove(value);
    }
  }
}
