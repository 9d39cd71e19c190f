/*
 * Builds the application's custom title toolbar from an FXML view and wires its menus, window
 * buttons and status labels. The constructor loads Toolbar.fxml with this object as controller, so
 * FXMLLoader injects the @FXML fields and runs initialize during load, before the constructor goes
 * on to the drag, resize and maximize wiring and registers on two event buses. Menu handlers open
 * dialogs through other controllers, forward edit actions to TextFocusEvent, and start or reshow
 * the flow builder. Bus subscribers toggle the progress indicator and rewrite the chipset and
 * Android version labels. One shared instance is created on the first get call.
 */
package com.qualcomm.suapp.controller;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.flowbuilder.QFlowBuilderMainApp;
import com.qualcomm.flowbuilder.eventbus.events.ChipsetUpdatedEvent;
import com.qualcomm.suapp.MainApp;
import com.qualcomm.suapp.controller.dialog.CloseProgressDialog;
import com.qualcomm.suapp.controller.settings.SettingsController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ChipsetChangedEvent;
import com.qualcomm.suapp.eventbus.events.CommandExecutionEvent;
import com.qualcomm.suapp.eventbus.events.QuickViewUpdateEvent;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.suapp.util.ResizeScreenHelper;
import com.qualcomm.suapp.util.ScreenDragHelper;
import com.qualcomm.suapp.util.TextFocusEvent;
import com.sun.glass.ui.Window;
import com.sun.javafx.util.Utils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.HostServices;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Manages the Toolbar
 */
public class ToolbarController {

    /**
     * Shared instance, created by the first get call and returned unchanged by every later one.
     */
    private static ToolbarController instance;

    @FXML
    private MenuItem fileSelectDevice;
    @FXML
    private MenuItem fileSelectChipset;
    @FXML
    private MenuItem fileClose;
    @FXML
    private MenuItem editCut;
    @FXML
    private MenuItem editCopy;
    @FXML
    private MenuItem editPaste;
    @FXML
    private MenuItem editSelectAll;
    @FXML
    private MenuItem openHelp;
    @FXML
    private MenuItem about;
    @FXML
    private MenuItem settings;
    @FXML
    private MenuItem editChipsets;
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
    @FXML
    private Label selectedChipsetName;
    @FXML
    private Label selectedAndroidVersionName;

    /**
     * Root node produced by the FXML load; the drag helper, the double-click handler and the
     * dialog lookups all use it.
     */
    private ToolBar layout;

    /**
     * Stays null until setHostServices is called; openHelpLinux does nothing while it is null.
     */
    private HostServices hostServices;
    private Stage stage;
    private ResourceBundle resourceBundle;
    /**
     * Created lazily by the first Edit Chipsets action and reused for every later one.
     */
    private QFlowBuilderMainApp flowBuilderMainApp;

    /**
     * The stage is stored before the FXML load because initialize runs inside load and installs
     * the close handler on it. The load also assigns layout, which loadToolbarClick then needs. A
     * load failure is rethrown unchecked, so no instance is stored.
     */
    private ToolbarController(Stage stage) {
        this.stage = stage;
        // The same bundle feeds the FXML text keys and the prefixes of the chipset and Android
        // version labels.
        resourceBundle = ResourceBundle.getBundle("resources/strings");
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/Toolbar.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(resourceBundle);
        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        loadToolbarClick();
        // Registered on both buses: the application bus delivers CommandExecutionEvent and
        // ChipsetChangedEvent, and the flow builder bus delivers ChipsetUpdatedEvent.
        QcEventBus.register(this);
        com.qualcomm.flowbuilder.eventbus.QcEventBus.register(this);
    }

    /**
     * There is no locking. The stage argument is only used on the call that creates the instance
     * and is ignored afterwards.
     */
    public static ToolbarController get(Stage stage) {
        if (instance == null) {
            instance = new ToolbarController(stage);
        }
        return instance;
    }

    /**
     * A primary double click anywhere on the toolbar toggles maximize. The maximized listener
     * keeps the maximize button's style in step, including when the state changes outside this
     * class.
     */
    private void loadToolbarClick() {
        ResizeScreenHelper.prepareStageListeners(stage);
        ScreenDragHelper.prepareDragListener(stage, layout);

        layout.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                maximizeOrRestoreScreen(event);
            }
        });
        stage.maximizedProperty().addListener((ov, oldValue, newValue) -> changeMaximizeButton(newValue));

        if (OSUtils.isWindows()) {
            setWindowsToolbarClick();
        }
    }

    @SuppressWarnings("Duplicates")
    @FXML
    private void initialize() {
        // Closing the window from the system routes through the same close dialog as the menu item
        // and the close button.
        stage.setOnCloseRequest(evt -> closeApplication(stage));

        fileClose.setOnAction(event -> {
            closeApplication(JavaFxUtil.getStage(event));
        });

        fileSelectDevice.setOnAction(event -> {
            // The stage is found from the toolbar node rather than the event source, and the
            // dialog is skipped if the toolbar is not in a window.
            final Stage stage = JavaFxUtil.getStage(layout);
            if (stage != null) {
                DeviceChoiceController.get().show(stage);
            }
        });

        fileSelectChipset.setOnAction(event -> {
            final Stage stage = JavaFxUtil.getStage(layout);
            if (stage != null) {
                ChipsetChoiceController.get().show(stage);
            }
        });

        editChipsets.setOnAction(event -> editChipsetAction());

        editCut.setOnAction(event -> TextFocusEvent.get().cutText());

        editCopy.setOnAction(event -> TextFocusEvent.get().copyText());

        editPaste.setOnAction(event -> TextFocusEvent.get().pasteText());

        editSelectAll.setOnAction(event -> TextFocusEvent.get().selectAllText());

        buttonMinimize.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(event);
                if (stage == null) {
                    return;
                }
                // After iconifying, the maximized flag is cleared, so the window comes back at its
                // normal size.
                stage.setIconified(true);
                stage.setMaximized(false);
            }
        });

        buttonMaximize.setOnMouseClicked(this::maximizeOrRestoreScreen);

        buttonClose.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                closeApplication(JavaFxUtil.getStage(event));
            }
        });

        openHelp.setOnAction(event -> {
            if (Utils.isWindows() || Utils.isMac()) {
                openHelpWinMac();
            } else {
                openHelpLinux();
            }
        });

        settings.setOnAction(event -> openSettings());

        // The About item and the progress indicator are null-checked because the FXML may omit
        // them; the other injected fields are used without checks.
        if (about != null) {
            about.setOnAction(event -> {
                final Stage stage = JavaFxUtil.getStage(layout);
                if (stage != null) {
                    AboutController.get().show(stage);
                }
            });
        }

        if (progressRunningProcess != null) {
            // The indicator starts hidden and unmanaged, so it takes no toolbar space until a
            // command starts.
            progressRunningProcess.setVisible(false);
            progressRunningProcess.setManaged(false);
        }

        // Each label is the bundle prefix plus the stored property with ".json" removed; for
        // example, "X.json" is shown as prefix + "X". A missing property yields just the prefix.
        selectedChipsetName.setText(resourceBundle.getString("selectedChipset")
                + SmartUtilityProperties.getProperty("current_chipset", "")
                .replace(".json", ""));
        selectedAndroidVersionName.setText(resourceBundle.getString("selectedAndroidVersion")
                + SmartUtilityProperties.getProperty("current_android_version", "")
                .replace(".json", ""));
        BufferedImage bufferedImage;
        try {
            // If reading the image fails with IOException, the trace is printed and the icon stays
            // empty.
            bufferedImage = ImageIO.read(MainApp.class.getResourceAsStream("/images/img_qualcomm.png"));
            Image image = SwingFXUtils.toFXImage(bufferedImage, null);
            qcIcon.setImage(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure while showing the close dialog is printed, and the close request raises nothing
     * further.
     */
    private void closeApplication(Stage stage) {
        try {
            new CloseProgressDialog(stage).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The copy to the external folder runs first; if it fails, the trace is printed and the folder
     * walk still runs. The walk is recursive and collects every file whose name equals the
     * current_chipset property, so the list may hold several files or none. If the property is
     * unset, nothing matches and the list is empty.
     */
    private void editChipsetAction() {
        try {
            FileUtils.copyFileToExternal();
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
        final List<File> chipsetList = new ArrayList<>();
        final String fileName = SmartUtilityProperties.getProperty("current_chipset");
        try (Stream<Path> walk = Files.walk(Paths.get(SmartUtilityProperties.EXTERNAL_CHIPSET_FOLDER))) {
            walk.filter(item -> item.getFileName().toString().equals(fileName)).forEach(file -> chipsetList.add(file.toFile()));
            // The first call creates the flow builder and starts it on the main stage. Later calls
            // only pass the new file list and show the existing application again.
            if (flowBuilderMainApp == null) {
                flowBuilderMainApp = new QFlowBuilderMainApp();
                flowBuilderMainApp.setSelectedChipsetFileList(chipsetList);
                flowBuilderMainApp.start(stage);
            } else {
                flowBuilderMainApp.setSelectedChipsetFileList(chipsetList);
                flowBuilderMainApp.showApplication();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @SuppressWarnings("Duplicates")
    private void openHelpLinux() {
        if (hostServices != null) {
            hostServices.showDocument(SmartUtilityProperties.Constants.HELP_DIRECTORY);
        }
    }

    /**
     * On Windows and macOS the help path is opened with the platform's default handler through
     * java.awt.Desktop.
     */
    private void openHelpWinMac() {
        try {
            Path helpPath = Paths.get(SmartUtilityProperties.Constants.HELP_DIRECTORY);
            if (helpPath != null) {
                Desktop.getDesktop().open(helpPath.toFile());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    public ToolBar getLayout() {
        return layout;
    }

    /**
     * Non-primary buttons are ignored. A position-refresh event is posted before the maximized
     * state is flipped.
     */
    private void maximizeOrRestoreScreen(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            Stage stage = JavaFxUtil.getStage(event);
            if (stage == null) {
                return;
            }
            QcEventBus.post(new QuickViewUpdateEvent(QuickViewUpdateEvent.QuickViewUpdateEnum.REFRESH_POSITION));
            stage.setMaximized(!stage.isMaximized());
        }
    }

    /**
     * When maximized is true, btn-maximize is swapped for btn-restore, and the reverse when it is
     * false.
     */
    private void changeMaximizeButton(Boolean maximized) {
        if (buttonMaximize == null) {
            return;
        }
        String removeClass = maximized ? "btn-maximize" : "btn-restore";
        String addClass = maximized ? "btn-restore" : "btn-maximize";
        buttonMaximize.getStyleClass().remove(removeClass);
        buttonMaximize.getStyleClass().add(addClass);
    }

    private void openSettings() {
        SettingsController controller = new SettingsController();
        controller.show(stage);
    }

    private void setWindowsToolbarClick() {
        // Takes the native handle of the first window in the Glass window list and wraps it as an
        // HWND for User32. The current style bits are read and ORed, so existing flags are kept.
        if (Window.getWindows().get(0) != null) {
            long nativeWindow = Window.getWindows().get(0).getNativeWindow();
            Pointer pointer = new Pointer(nativeWindow);
            WinDef.HWND hwnd = new WinDef.HWND(pointer);
            User32 user32 = User32.INSTANCE;
            // WS_MINIMIZEBOX lets the taskbar minimize the undecorated window.
            int style = user32.GetWindowLong(hwnd, User32.GWL_STYLE);
            style |= User32.WS_MINIMIZEBOX;
            user32.SetWindowLong(hwnd, User32.GWL_STYLE, style);
        }
    }

    /**
     * Besides external callers in the package, onChipsetUpdatedEvent calls this to disable the
     * menu when no chipset exists.
     */
    void setEditChipsetsDisabled(boolean isDisable) {
        editChipsets.setDisable(isDisable);
    }

    @Subscribe
    public void onCommandEvent(CommandExecutionEvent event) {
        // isStarted drives both visibility and layout membership, so the spinner only occupies
        // space while a command is running.
        if (event != null) {
            if (progressRunningProcess != null) {
                progressRunningProcess.setVisible(event.isStarted());
                progressRunningProcess.setManaged(event.isStarted());
            }
        }
    }

    @Subscribe
    public void onChipsetChangedEvent(ChipsetChangedEvent event) {
        // Both names must be non-null, so a ChipsetChangedEvent(null, null) leaves the labels
        // untouched. An empty pair reduces both labels to their bare prefixes.
        if (event != null && event.getVersionName() != null && event.getChipsetName() != null) {
            selectedAndroidVersionName.setText(resourceBundle.getString("selectedAndroidVersion")
                    + event.getVersionName());
            selectedChipsetName.setText(resourceBundle.getString("selectedChipset")
                    + event.getChipsetName());
        }
    }

    @Subscribe
    public void onChipsetUpdatedEvent(ChipsetUpdatedEvent event) {
        // The event comes from the flow builder bus. If no chipset remains, this posts empty names
        // (clearing the labels), disables Edit Chipsets and opens the chipset chooser. Otherwise
        // it posts a null pair, which this class's own handler ignores.
        if (event != null) {
            if (!FileUtils.verifyIfChipsetExists()) {
                QcEventBus.post(new ChipsetChangedEvent("", ""));
                setEditChipsetsDisabled(true);
                final Stage stage = JavaFxUtil.getStage(layout);
                if (stage != null) {
                    ChipsetChoiceController.get().show(stage);
                }
            } else {
                QcEventBus.post(new ChipsetChangedEvent(null, null));
            }
        }
    }
}
