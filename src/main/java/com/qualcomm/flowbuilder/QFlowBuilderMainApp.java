/*
 * Starts the flow builder as a JavaFX application: it builds its own transparent, undecorated
 * window from the RootLayout FXML, then fills named regions of that scene with the layouts of the
 * properties, projects and toolbar controllers. Control runs from start to initRootLayout, then to
 * showApplication, which shows the window and attaches the properties pane, projects pane and
 * icon, and finally to initToolbar, so every lookup happens after the scene is set. A chipset file
 * list given through setSelectedChipsetFileList before start makes the window a modal child of the
 * launcher's stage and is passed on to the projects list. A CloseApplicationEvent closes the
 * window.
 */
package com.qualcomm.flowbuilder;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.flowbuilder.controller.NodePropertiesController;
import com.qualcomm.flowbuilder.controller.ProjectsListController;
import com.qualcomm.flowbuilder.controller.ToolbarController;
import com.qualcomm.flowbuilder.eventbus.events.CloseApplicationEvent;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.system.QcShutdownHook;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class QFlowBuilderMainApp extends Application {

  private Stage primaryStage;
  private List<File> selectedChipsetFileList;

  /**
   * Initialize user interface and start flow tool.
   *
   * @param stage - main stage
   */
  @Override
  public void start(Stage stage) {
    try {
      // The hook is registered first so it is in place even if building the UI below throws; any
      // such exception is only printed.
      Runtime.getRuntime().addShutdownHook(new QcShutdownHook());
      // The stage handed in by JavaFX is never shown here; a separate stage is used so its style
      // can be set to transparent, and the given one serves only as owner in the modal case.
      primaryStage = new Stage();
      primaryStage
          .setTitle(ResourceBundle.getBundle("flowresources/strings").getString("qflowBuilderTool"));

      // initToolbar must follow initRootLayout, since it looks up #tool_bar in the scene that
      // initRootLayout sets.
      initRootLayout(stage);
      initToolbar();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    launch(args);
  }

  public void setSelectedChipsetFileList(List<File> selectedChipsetFileList) {
    this.selectedChipsetFileList = selectedChipsetFileList;
    // Only the first file's name is recorded as the chipset to edit; a null or empty list leaves
    // the property unchanged.
    if (this.selectedChipsetFileList != null && !this.selectedChipsetFileList.isEmpty()) {
      FlowBuilderProperties
          .setProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, this.selectedChipsetFileList.get(0).getName());
    }
  }

  private void initProjectsController() {
    ProjectsListController controller = ProjectsListController.getInstance();
    controller.setSelectedChipsetFileList(selectedChipsetFileList);
    controller.importChipsetFiles();
    // lookup returns null when the loaded FXML has no node with this id, and the cast and
    // setContent would then throw a NullPointerException.
    TitledPane projectsPane = (TitledPane) primaryStage.getScene().lookup("#exp-menu");
    projectsPane.setContent(controller.getLayout());
  }

  private void initToolbar() {
    ToolbarController controller = ToolbarController.get(primaryStage);
    controller.setMainStage(primaryStage);
    controller.setHostServices(getHostServices());
    AnchorPane toolbarPane = (AnchorPane) primaryStage.getScene().lookup("#tool_bar");
    toolbarPane.getChildren().add(controller.getLayout());
  }

  private void initProperties() {
    NodePropertiesController controller = NodePropertiesController.get();
    TitledPane propertiesPane = (TitledPane) primaryStage.getScene().lookup("#action_list_layout");
    propertiesPane.setContent(controller.getLayout());
  }

  private void setUpIcons() {
    primaryStage.getIcons()
        .add(new Image(getClass().getResourceAsStream("/flowimages/img_qualcomm.png")));
  }

  private void initRootLayout(Stage stage) {
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/RootLayout.fxml"));
    fxmlLoader.setController(this);
    fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));
    BorderPane rootLayout;
    try {
      rootLayout = fxmlLoader.load();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
    Scene scene = new Scene(rootLayout);
    scene.setFill(Color.TRANSPARENT);
    // JavaFX accepts initStyle, initModality and initOwner only before the stage is first shown,
    // which is why they come before showApplication.
    primaryStage.initStyle(StageStyle.TRANSPARENT);
    primaryStage.setScene(scene);
    //If there is no selected chipset show main window in the task bar (default case)
    //Otherwise, it must be a modal dialog window
    if (selectedChipsetFileList != null && !selectedChipsetFileList.isEmpty()) {
      primaryStage.initModality(Modality.WINDOW_MODAL);
      primaryStage.initOwner(stage);
    }
    showApplication();
  }

  public void showApplication() {
    // A maximized or full-screen window is reset to a centered 900 by 700 window before it is
    // shown.
    if (primaryStage.isMaximized() || primaryStage.isFullScreen()) {
      primaryStage.setMaximized(false);
      primaryStage.setFullScreen(false);
      primaryStage.setWidth(900);
      primaryStage.setHeight(700);
      primaryStage.centerOnScreen();
    }

    // The properties and projects panes are attached only after show, and each call to this public
    // method repeats that work, including re-importing the chipset files.
    primaryStage.show();
    initProperties();
    initProjectsController();
    setUpIcons();
  }

  /**
   * Listen to receive an {@link CloseApplicationEvent}. When the user publish the event, the
   * application will be closed.
   *
   */
  @Subscribe
  public void onEvent(CloseApplicationEvent event) {
    // Closes only the main stage; the shutdown hook registered in start runs separately when the
    // JVM exits.
    primaryStage.close();
  }

}
