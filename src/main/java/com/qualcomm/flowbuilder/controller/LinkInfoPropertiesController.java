package com.qualcomm.flowbuilder.controller;

import com.qualcomm.flowbuilder.controller.dialog.NodePropertyYesNoOptionInputDialogController;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.OptionTypeEvent;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.flowbuilder.view.NodeLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Class responsible to represent the link's information (properties).
 *
 */
public class LinkInfoPropertiesController {

  @FXML
  private TableView<Property> propertiesTableView;
  @FXML
  private Pane pane;

  private String linkId;
  /**
   * Singleton: the FXML is loaded once and the same pane is reused for every link shown.
   */
  private static LinkInfoPropertiesController instance;
  private static ResourceBundle resourceBundle;

  /**
   * Constructor to initialize this class. It is a singleton class, so the constructor is private to
   * ensure that.
   */
  private LinkInfoPropertiesController() {
    resourceBundle = ResourceBundle.getBundle("flowresources/strings");
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/LinkProperties.fxml"));
    fxmlLoader.setResources(resourceBundle);
    // The controller is set before load so the @FXML fields are injected and initialize() runs
    // inside load().
    fxmlLoader.setController(this);
    try {
      // initialize() has already run at this point, so the width binding refers to the pane
      // injected by FXML before this assignment.
      pane = fxmlLoader.load();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  /**
   * This the way how other classes can get this controller instance. Always this is a singleton, it
   * instantiates a new object of this class only if it is null, otherwise it returns the
   * singleton's instance.
   *
   * @return this class instance.
   */
  public static LinkInfoPropertiesController get() {
    if (instance == null) {
      instance = new LinkInfoPropertiesController();
    }
    return instance;
  }

  /**
   * Initialize the FXML attributes for layout.
   */
  @FXML
  private void initialize() {
    propertiesTableView.prefWidthProperty().bind(pane.widthProperty());
    propertiesTableView.setOnMouseClicked(event -> {
      // Clicks that leave no row selected, such as on an empty area, open nothing.
      if (propertiesTableView.getSelectionModel().getSelectedItem() != null) {
        handlePropertyValue(event);
      }
    });
  }

  /**
   * Get this layout.
   *
   * @return the layout that represents this controller.
   */
  public Pane getLayout() {
    return pane;
  }

  public void setLayout(Pane layout) {
    this.pane = layout;
  }

  /**
   * Get this link id.
   *
   * @return the link id.
   */
  public String getId() {
    return linkId;
  }

  /**
   * Set this link id.
   *
   * @param id is the id always related to the link.
   */
  public void setId(String id) {
    this.linkId = id;
  }

  /**
   * When a property value is clicked a modal opens with a yes/no option for set a new value.
   *
   * @param mouseEvent related to the mouse click.
   */
  private void handlePropertyValue(MouseEvent mouseEvent) {
    Property property = propertiesTableView.getSelectionModel().getSelectedItem();
    NodePropertyYesNoOptionInputDialogController controller
        = new NodePropertyYesNoOptionInputDialogController(JavaFxUtil.getStage(mouseEvent),
        property);
    controller.setTitle(resourceBundle.getString("propertyYesNoOptionTitle"));
    controller.onMouseSaveClicked(event -> {
      property.setValue(controller.getValue());
      propertiesTableView.refresh();
      // The event carries linkId, which must already be set through setId; otherwise a null id is
      // posted.
      QcEventBus.post(new OptionTypeEvent(linkId,property.getValue()));
      closeStage(event);
    });
    controller.show();
  }

  /**
   * Closes the modal.
   *
   * @param event will tells where the event was triggered.
   */
  private void closeStage(Event event) {
    // Clearing the selection stops a later click on an empty area or the header from reopening the
    // dialog for the previous row.
    propertiesTableView.getSelectionModel().clearSelection();
    // The event comes from the dialog's save button, so this closes the dialog and not the main
    // window.
    Stage stage = JavaFxUtil.getStage(event);
    if (stage != null) {
      stage.close();
    }
  }

  /**
   * Set the properties related to the link.
   *
   * @param link of the node that it's being clicked.
   */
  public void setLink(NodeLink link) {
    // A link without a message property leaves the previous link's rows in the table.
    if (link.getMessageProperty() != null) {
      List<Property> propertyList = new ArrayList<>();
      propertyList.add(link.getMessageProperty());
      ObservableList<Property> newProperties = FXCollections.observableList(propertyList);
      propertiesTableView.setItems(newProperties);
    }
    propertiesTableView.refresh();
  }

}
