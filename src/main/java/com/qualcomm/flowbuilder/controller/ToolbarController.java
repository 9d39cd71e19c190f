/*
 * Builds the custom title toolbar from Toolbar.fxml and binds its menu items and window buttons to
 * window actions and event-bus posts. A single shared instance is created lazily by get. The
 * constructor stores the stage and loads the FXML, which runs initialize against the injected
 * fields. It then adds the mouse, maximize and Windows style hooks and registers on QcEventBus.
 * Close requests go out as CheckForUnsavedTabs rather than closing anything directly; the real
 * close happens when a CloseApplicationEvent arrives and closes mainStage, which setMainStage must
 * have supplied.
 */
package com.qualcomm.flowbuilder.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.flowbuilder.QFlowBuilderMainApp;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.CheckForUnsavedTabs;
import com.qualcomm.flowbuilder.eventbus.events.CloseApplicationEvent;
import com.qualcomm.flowbuilder.eventbus.events.SaveAllEvent;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.suapp.util.ResizeScreenHelper;
import com.qualcomm.flowbuilder.util.ScreenDragHelper;
import com.sun.glass.ui.Window;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class ToolbarController {

    @FXML
    private MenuItem importDiagram;

    @FXML
    private MenuItem exportDiagram;

    @FXML
    private MenuItem fileClose;

    @FXML
    private MenuItem saveAll;

    @FXML
    private MenuItem openHelp;

    @FXML
    private Button buttonMinimize;

    @FXML
    private Button buttonMaximize;

    @FXML
    private Button buttonClose;

    @FXML
    private ImageView qcIcon;

    @FXML
    private ProgressIndicator progressRunningProcess;

    private static ToolbarController instance;

    private ToolBar layout;

    private HostServices hostServices;

    private Stage stage;

    private Stage mainStage;

    /**
     * Only the first call builds the controller; the stage passed on later calls is ignored, and
     * the first stage stays in use.
     */
    public static ToolbarController get(Stage stage) {
        if (instance == null) {
            instance = new ToolbarController(stage);
        }

        return instance;
    }

    private ToolbarController(Stage stage) {
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/Toolbar.fxml"));
        // The controller must be set before load so the @FXML fields are injected into this object
        // and initialize runs on it during load.
        fxmlLoader.setController(this);

        //Get resourceBundle property names.
        fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));

        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or unreadable Toolbar.fxml aborts construction with an unchecked
            // exception, and instance stays null.
            throw new RuntimeException(exception);
        }

        // Runs after load because the drag and click hooks need the loaded layout.
        loadToolbarClick();

        QcEventBus.register(this);
    }

    public void setMainStage(Stage stage) {
        this.mainStage = stage;
    }

    private void loadToolbarClick() {
        ResizeScreenHelper.prepareStageListeners(stage);
        ScreenDragHelper.prepareDragListener(stage, layout);

        // Open/Restore the window when double clicking the title bar.
        layout.setOnMouseClicked(event -> {
            // Ignore right-click.
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                // A double primary click toggles between maximized and restored, just like the
                // maximize button.
                if (event.getClickCount() == 2) {
                    maximizeOrRestoreScreen(event);
                }
            }
        });

        // Change the maximize button icon when the window's size changes.
        if (stage != null) {
            // Keeps the maximize button's style class in step with the stage however its maximized
            // state changes, whether by double click, by the button or by the OS.
            stage.maximizedProperty().addListener((observable, oldValue, newValue) -> changeMaximizeButton(newValue));
        }
        if (OSUtils.isWindows()) {
            setWindowsToolbarClick();
        }
    }

    @FXML
    private void initialize() {
        // Button event binding.
        fileClose.setOnAction(event -> QcEventBus.post(new CheckForUnsavedTabs()));
        buttonClose.setOnAction(event -> QcEventBus.post(new CheckForUnsavedTabs()));

        // When a chipset to edit is set, minimize, import and export are hidden. setManaged(false)
        // also removes the minimize button's space from the layout, while the menu items are only
        // made invisible.
        if (!Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
            buttonMinimize.setVisible(false);
            buttonMinimize.setManaged(false);
            importDiagram.setVisible(false);
            exportDiagram.setVisible(false);
        }

        buttonMinimize.setOnAction(event -> {
            Stage stage = JavaFxUtil.getStage(event);

            // Ignore event if the stage is null.
            if (stage == null) {
                return;
            }

            // Minimize the stage.
            stage.setIconified(true);
            // Both flags are set, so the stage also leaves the maximized state as it is minimized.
            stage.setMaximized(false);
        });

        buttonMaximize.setOnAction(event -> maximizeOrRestoreScreen(event));

        openHelp.setOnAction(event -> {
            String dir = System.getProperty("user.dir");
            // The help page is looked up under the working directory; with a working directory of
            // /opt/app on Unix this gives /opt/app/.flowbuilderhelp/index.html.
            String url = dir + File.separatorChar + ".flowbuilderhelp" + File.separatorChar + "index.html";
            hostServices.showDocument(url);
        });

        exportDiagram.setOnAction((event) -> FileUtils.generateDiagramFile(false));
        importDiagram.setOnAction((event) -> FileUtils.importDiagramFile());

        saveAll.setOnAction(event -> {
            QcEventBus.post(new SaveAllEvent());
        });

        // The spinner starts hidden; showProgressRunningProcess and stopProgressRunningProcess
        // toggle it later.
        if (progressRunningProcess != null) {
            stopProgressRunningProcess();
        }
        ResizeScreenHelper.prepareStageListeners(stage);

        BufferedImage bufferedImage = null;

        try {
            // The logo is decoded with ImageIO and converted to a JavaFX Image; on an IOException
            // the trace is printed and the icon stays empty.
            bufferedImage = ImageIO.read(QFlowBuilderMainApp.class.getResourceAsStream("/flowimages/img_qualcomm.png"));
            Image image = SwingFXUtils.toFXImage(bufferedImage, null);
            qcIcon.setImage(image);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void showProgressRunningProcess() {
        progressRunningProcess.setVisible(true);
    }

    void stopProgressRunningProcess() {
        progressRunningProcess.setVisible(false);
    }

    public ToolBar getLayout() {
        return layout;
    }

    /**
     * Restore the window to the previous maximized or non-maximized state.
     */
    private void maximizeOrRestoreScreen(Event event) {
        Stage stage = JavaFxUtil.getStage(event);

        // Ignore event if the stage is null.
        if (stage == null) {
            return;
        }
        // Toggles the stage the event came from, which is looked up from the event rather than
        // taken from the field.
        stage.setMaximized(!stage.isMaximized());
    }

    /**
     * Change the maximize button icon depending on the given parameter.
     *
     * @param maximized If true, this function will set the restore icon, the
     *                  maximize icon otherwise.
     */
    private void changeMaximizeButton(Boolean maximized) {
        if (buttonMaximize == null) {
            return;
        }

        // For maximized true, btn-maximize is removed and btn-restore added; for false, the
        // reverse.
        String removeClass = maximized ? "btn-maximize" : "btn-restore";
        String addClass = maximized ? "btn-restore" : "btn-maximize";
        buttonMaximize.getStyleClass().remove(removeClass);
        buttonMaximize.getStyleClass().add(addClass);}

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    private void setWindowsToolbarClick() {
        // Takes the native handle of the first Glass window, wraps it as an HWND and ORs
        // WS_MINIMIZEBOX into its style, so Windows treats the window as minimizable while its
        // other style bits are kept.
        if (Window.getWindows().get(0) != null) {
            long nativeWindow = Window.getWindows().get(0).getNativeWindow();
            Pointer pointer = new Pointer(nativeWindow);
            WinDef.HWND hwnd = new WinDef.HWND(pointer);
            // Add the minimize-box flag to the window style.
            int oldStyle = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_STYLE);
            int newStyle = oldStyle | WinUser.WS_MINIMIZEBOX;
            User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_STYLE, newStyle);
        }
    }

    @Subscribe
    public void onEvent(CloseApplicationEvent event) {
        // The chipset property is cleared before the main stage closes, so later reads get the
        // empty string.
        FlowBuilderProperties
            .setProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, "");

        mainStage.close();
    }

}
