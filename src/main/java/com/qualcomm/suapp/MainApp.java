/*
 * Starts the desktop tool as a JavaFX application when it can take the application lock, and
 * otherwise shows a tray message and exits. On startup it registers a shutdown hook and loads the
 * root layout from FXML into a transparent, undecorated stage. It then finds named containers in
 * that scene by id and fills each with a layout from its controller. The root layout must load
 * first, because every later step looks up nodes in the stage's scene. Resize listeners and window
 * icons are added after the containers are filled.
 */
package com.qualcomm.suapp;

import com.qualcomm.suapp.controller.ActionListController;
import com.qualcomm.suapp.controller.DeviceStatusController;
import com.qualcomm.suapp.controller.ExpandableMenuController;
import com.qualcomm.suapp.controller.ToolbarController;
import com.qualcomm.suapp.controller.UtilityMenuController;
import com.qualcomm.suapp.controller.WorkspaceController;
import com.qualcomm.suapp.system.QcShutdownHook;
import com.qualcomm.suapp.util.AppLock;
import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.suapp.util.ResizeScreenHelper;
import com.sun.javafx.util.Utils;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 *  Basic init class
 */
public class MainApp extends Application
{
    /**
     * Set once in start and used by every init method to look up nodes in the scene.
     */
    private Stage primaryStage;

    @Override
    public void start(Stage primaryStage)
    {
        // This lookup sits outside the try, so a missing bundle escapes start. It also runs before
        // initRootLayout sets the English default locale, so the title may come from another
        // locale's bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/strings");
        try
        {
            // Registered before the UI is built, so it is in place even if a later step fails or
            // the process exits.
            Runtime.getRuntime().addShutdownHook(new QcShutdownHook());
            this.primaryStage = primaryStage;
            this.primaryStage.setTitle(bundle.getString("snapdragonTriageTool"));
            // If this catches an IOException, the stage has no scene, and the first lookup below
            // throws a NullPointerException that the catch at the end reports.
            initRootLayout();

            initToolbar();
            initExpandableMenu();
            initUtilityExpandableMenu();
            initActionList();
            initDeviceStatus();
            initWorkspace();
            // The border-resize handlers were attached when the toolbar was created, before these
            // parts were in the scene; the parts consume mouse events, so they need them too.
            ResizeScreenHelper.prepareStageListeners(this.primaryStage);
            setUpIcons();

        }
        catch (Exception e)
        {
            // Any failure stops the remaining init steps, which can leave a shown but partly
            // filled window.
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
        // JavaFX is launched only when the lock is obtained; otherwise no stage is ever created.
        if (AppLock.lockApplication())
        {
            launch(args);
        }
        else
        {
            if (SystemTray.isSupported())
            {
                try
                {
                    OSUtils
                            .displayTray(
                                    ResourceBundle.getBundle("resources/strings").getString(
                                            "applicationRunningTitle"),
                                    ResourceBundle.getBundle("resources/strings").getString("applicationRunningDescription"));
                }

                catch (AWTException | IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Reached whether or not the tray message could be shown, so the process ends with
            // status 0.
            System.exit(0);
        }
    }

    private void initExpandableMenu()
    {
        // Casts the node with this id; if the node is absent, the listener line throws.
        final TabPane tabPane = (TabPane) this.primaryStage.getScene().lookup("#output-tabs");
        tabPane
                .getSelectionModel()
                .selectedItemProperty()
                .addListener((observable, oldTab, newTab) -> changeContainer(tabPane));
        ExpandableMenuController expandableController = new ExpandableMenuController();
        TitledPane titledPane = (TitledPane) this.primaryStage.getScene().lookup("#exp-menu");
        // Finds the header by its style class. Hiding it leaves only the menu content visible with
        // no clickable title. If no header node exists yet, this throws.
        Pane title = (Pane) titledPane.lookup(".title");
        title.setVisible(false);
        titledPane.setContent(expandableController.getLayout());
    }

    private void initUtilityExpandableMenu()
    {
        UtilityMenuController expandableController = new UtilityMenuController();
        TitledPane titledPane = (TitledPane) this.primaryStage.getScene().lookup("#exp-menu-utility");

        Pane title = (Pane) titledPane.lookup(".title");
        title.setVisible(false);
        titledPane.setContent(expandableController.getLayout());
    }

    private void initActionList()
    {
        ActionListController controller = new ActionListController();
        TitledPane titlePane = (TitledPane) this.primaryStage.getScene().lookup("#action_list_layout");

        titlePane.setContent(controller.getLayout());
    }

    private void initDeviceStatus()
    {
        DeviceStatusController controller = new DeviceStatusController();
        TitledPane titledPane = (TitledPane) this.primaryStage.getScene().lookup("#device-status-container");

        titledPane.setContent(controller.getLayout());
    }

    private void initWorkspace()
    {
        // Unlike the other parts, the workspace controller comes from a shared accessor rather
        // than a new instance.
        WorkspaceController controller = WorkspaceController.get();
        TitledPane titledPane = (TitledPane) this.primaryStage.getScene().lookup("#workspace-container");

        titledPane.setContent(controller.getLayout());
    }

    private void initToolbar()
    {
        ToolbarController controller = ToolbarController.get(this.primaryStage);
        controller.setHostServices(getHostServices());
        AnchorPane toolBar = (AnchorPane) this.primaryStage.getScene().lookup("#tool_bar");
        // Appends the toolbar layout to the anchor pane's existing children rather than replacing
        // them.
        toolBar.getChildren().add(controller.getLayout());
    }

    private void setUpIcons()
    {
        try
        {
            // A missing image resource makes ImageIO.read throw an unchecked exception that this
            // catch does not handle; it propagates to the catch in start.
            final BufferedImage bufferedImage = ImageIO.read(MainApp.class.getResourceAsStream("/images/img_qualcomm_2.png"));
            final Image image = SwingFXUtils.toFXImage(bufferedImage, null);
            this.primaryStage.getIcons().add(image);

            // On macOS the dock icon is set separately, from an AWT image built from the same
            // buffered image.
            if (Utils.isMac())
            {
                com.apple.eawt.Application.getApplication().setDockIconImage(new ImageIcon(bufferedImage).getImage());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    private String getTabTitle(TabPane tabPane)
    {
        // Throws if no tab is selected, such as when the listener receives a null new tab.
        return tabPane.getSelectionModel().getSelectedItem().getText();
    }

    /**
     * If there is a tab change, then change the text in the left bar.
     * 
     * @param tabPane target pane.
     */
    private void changeContainer(TabPane tabPane)
    {
        TitledPane titledPane = (TitledPane) this.primaryStage.getScene().lookup("#issues-menu-label");
        // Skips the update when the root layout has no node with this id.
        if (titledPane != null)
        {
            titledPane.setText(getTabTitle(tabPane));
        }
    }

    private void initRootLayout()
    {
        try
        {
            // Set before the FXML and its bundle load, so those and every later default-locale
            // bundle lookup resolve as English.
            Locale.setDefault(Locale.ENGLISH);
            // Load root layout from fxml file.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("/views/RootLayout.fxml"));
            loader.setResources(ResourceBundle.getBundle("resources/strings"));
            final BorderPane rootLayout = loader.load();
            final Scene scene = new Scene(rootLayout);
            scene.setFill(Color.TRANSPARENT);
            // Must run before show; a stage's style cannot change once it has been shown. The
            // transparent fill and transparent style leave all window chrome to the layout.
            this.primaryStage.initStyle(StageStyle.TRANSPARENT);
            this.primaryStage.setScene(scene);
            // Shown before the controllers fill the containers, so the parts appear in an already
            // visible window.
            this.primaryStage.show();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

}
