/*
 * Runs the Systrace capture dialog: the constructor loads the FXML layout with this object as
 * controller, and show fills the fields from saved properties and blocks until the window closes.
 * OK checks the output file's folder and the script path, collects the ids of the ticked boxes as
 * tags, and has SystraceFactory build a command for the selected device's SDK. It then hands that
 * command to the workspace, saves the form and closes. Cancel, the close button and Escape close
 * the window and post a SystraceCancelEvent. The checkbox map links the form, the saved properties
 * and the tag list.
 */
package com.qualcomm.suapp.controller;

import com.google.common.base.Strings;
import com.qualcomm.suapp.controller.dialog.ConfirmDialogController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.eventbus.events.SystraceCancelEvent;
import com.qualcomm.suapp.factory.SystraceFactory;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.LoadFile;
import com.qualcomm.suapp.util.ScreenDragHelper;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class SystraceController {

    /**
     * Root node loaded from the FXML; showErrorDialog also uses it to find the stage that owns its
     * warnings.
     */
    private VBox layout;

    @FXML
    private ToolBar toolBar;
    @FXML
    private Button buttonClose;
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button selectSystraceFolder;
    @FXML
    private Button selectOutputFolder;

    @FXML
    private TextField systracePath;
    @FXML
    private TextField outputPath;
    @FXML
    private TextField duration;
    @FXML
    private TextField buffer;

    @FXML
    private CheckBox gfx;
    @FXML
    private CheckBox input;
    @FXML
    private CheckBox view;
    @FXML
    private CheckBox webview;
    @FXML
    private CheckBox wm;
    @FXML
    private CheckBox am;
    @FXML
    private CheckBox audio;
    @FXML
    private CheckBox video;
    @FXML
    private CheckBox camera;
    @FXML
    private CheckBox hal;
    @FXML
    private CheckBox res;
    @FXML
    private CheckBox dalvik;
    @FXML
    private CheckBox rs;

    @FXML
    private CheckBox sched;
    @FXML
    private CheckBox freq;
    @FXML
    private CheckBox membus;
    @FXML
    private CheckBox idle;
    @FXML
    private CheckBox disk;
    @FXML
    private CheckBox load;
    @FXML
    private CheckBox sync;
    @FXML
    private CheckBox workq;

    /**
     * Given to the FXMLLoader so the layout's resource keys resolve, and used for every warning
     * text in this class.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");
    /**
     * Built lazily by getCheckBoxMap and keyed by each box's id; the same key names the saved
     * property "systrace_<id>" and becomes the tag passed to SystraceFactory, so two boxes with
     * the same id would share one entry.
     */
    private Map<String, CheckBox> checkBoxesMap;

    SystraceController() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/Systrace.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(resourceBundle);

        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Uses a new stage on each call; initOwner is only applied when an owner is given, so with
     * null the window has no owner. loadSystraceState runs before showAndWait, so the fields show
     * saved values and any script-path warning appears before the dialog itself.
     */
    public void show(Stage ownerStage) {
        final Stage dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        final Scene scene = new Scene(layout);

        if (ownerStage != null) {
            dialogStage.initOwner(ownerStage);
        }

        dialogStage.setScene(scene);
        dialogStage.initStyle(StageStyle.TRANSPARENT);
        loadSystraceState();
        dialogStage.showAndWait();
    }

    public VBox getLayout() {
        return layout;
    }

    private Map<String, CheckBox> getCheckBoxMap() {
        if (checkBoxesMap == null) {
            checkBoxesMap = new HashMap<String, CheckBox>() {{
                put(gfx.getId(), gfx);
                put(input.getId(), input);
                put(view.getId(), view);
                put(webview.getId(), webview);
                put(wm.getId(), wm);
                put(am.getId(), am);
                put(audio.getId(), audio);
                put(video.getId(), video);
                put(camera.getId(), camera);
                put(hal.getId(), hal);
                put(res.getId(), res);
                put(dalvik.getId(), dalvik);
                put(rs.getId(), rs);
                put(sched.getId(), sched);
                put(freq.getId(), freq);
                put(membus.getId(), membus);
                put(idle.getId(), idle);
                put(disk.getId(), disk);
                put(load.getId(), load);
                put(sync.getId(), sync);
                put(workq.getId(), workq);
            }};
        }
        return checkBoxesMap;
    }

    /**
     * Called by FXMLLoader after injection. The handlers are set with setOnMouseClicked, so only
     * mouse clicks trigger them and each handler checks for the primary button itself.
     */
    @FXML
    public void initialize() {
        // Button actions
        okButton.setOnMouseClicked(this::handleOk);
        cancelButton.setOnMouseClicked(this::handleCancel);

        // Browse dialog actions
        selectSystraceFolder.setOnMouseClicked(this::handleSystrace);
        selectOutputFolder.setOnMouseClicked(this::handleOutput);

        ScreenDragHelper.prepareDragListener(toolBar);

        // Key events reach the toolbar only while it or one of its children has focus; Escape then
        // behaves like the close button.
        toolBar.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                Stage stage = JavaFxUtil.getStage(event);
                if (stage != null) {
                    stage.close();
                }
                QcEventBus.post(new SystraceCancelEvent());
            }
        });

        buttonClose.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(event);
                if (stage != null) {
                    stage.close();
                }
                QcEventBus.post(new SystraceCancelEvent());
            }
        });

    }

    /**
     * Only a regular file is accepted; a cancelled chooser (null) or a directory leaves the field
     * as it was. The name is checked later by isSystraceConfigured.
     */
    private void handleSystrace(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            Window window = ((Node) event.getTarget()).getScene().getWindow();
            File file = LoadFile.getInstance().getFile(window, "Systrace Path", null);

            if (file != null && file.isFile()) {
                String path = file.getAbsolutePath();
                systracePath.setText(path);
            }
        }
    }

    /**
     * The save chooser is filtered to *.html; a cancelled chooser returns null and keeps the
     * previous text.
     */
    private void handleOutput(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            Window window = ((Node) event.getTarget()).getScene().getWindow();
            FileChooser.ExtensionFilter extension = new FileChooser.ExtensionFilter("HTML", "*.html");
            File file = LoadFile.getInstance().save(window, "Output Trace", extension);
            if (file != null) {
                String path = file.getAbsolutePath();
                outputPath.setText(path);
            }
        }
    }

    /**
     * Returns true when the output path is unusable: the field is empty or the parent directory
     * (the working directory for a bare file name) does not exist. handleOk treats true as an error.
     */
    private boolean isOutputInvalid() {
        // Example: "trace.html" resolves under the working directory, whose folder exists, so it
        // is valid; "/nope/x/trace.html" is invalid when "/nope/x" is missing.
        return outputPath.getText().isEmpty() || !new File(outputPath.getText()).getAbsoluteFile().getParentFile().exists();
    }

    /**
     * The output check runs first, then the script check, which shows its own warning; on either
     * failure the method returns and the dialog stays open. Without a selected device only an
     * ErrorEvent is posted, but the form is still saved and the window still closes.
     */
    private void handleOk(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            // Check if input fields are valid
            if (isOutputInvalid()) {
                showErrorDialog(resourceBundle.getString("invalidSystraceOutputPath"));
                return;
            }
            if (!isSystraceConfigured()) {
                return;
            }

            // Gather checked tags
            final List<String> tags = getCheckBoxMap().keySet().stream()
                    .filter(key -> checkBoxesMap.get(key).isSelected())
                    .collect(Collectors.toList());
            if (DeviceChoiceController.get().isDeviceSelected()) {
                final int sdk = DeviceChoiceController.get().getSelectedDeviceSDK();
                final CommandModel command = SystraceFactory.getCommand(sdk, systracePath.getText(),
                        outputPath.getText(), duration.getText(), buffer.getText(), tags);
                // Whatever command the workspace is running is stopped before the new Systrace
                // command starts.
                WorkspaceController.get().stopCurrentCommand();
                WorkspaceController.get().executeCommand(command, null);
            } else {
                QcEventBus.post(new ErrorEvent(resourceBundle.getString("selectOneDeviceSystrace")));
            }
            saveSystraceState();
            Stage stage = JavaFxUtil.getStage(event);
            if (stage != null) {
                stage.close();
            }
        }
    }

    /**
     * Nothing is saved here, so edits made before Cancel are replaced by the stored values the
     * next time show calls loadSystraceState.
     */
    private void handleCancel(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            Stage stage = JavaFxUtil.getStage(event);
            if (stage != null) {
                stage.close();
            }
            QcEventBus.post(new SystraceCancelEvent());
        }
    }

    /**
     * Each box is stored as "systrace_<id>" with the text "true" or "false"; the four text fields
     * are saved only when all of them were injected, otherwise an ErrorEvent is posted instead.
     */
    private void saveSystraceState() {
        getCheckBoxMap().keySet()
                .forEach(key -> {
                    SmartUtilityProperties.setProperty("systrace_" + key,
                            String.valueOf(getCheckBoxMap().get(key).isSelected()));
                });
        if (systracePath != null && outputPath != null && duration != null && buffer != null) {
            SmartUtilityProperties.setProperty("systrace_path", systracePath.getText());
            SmartUtilityProperties.setProperty("systrace_output_path", outputPath.getText());
            SmartUtilityProperties.setProperty("systrace_duration", duration.getText());
            SmartUtilityProperties.setProperty("systrace_buffer", buffer.getText());
        } else {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("systraceConfigError")));
        }
    }

    /**
     * A missing box property defaults to "false", and Boolean.valueOf treats any text other than
     * "true" (ignoring case) as false. An empty output path falls back to the working directory
     * plus "trace.html". The result of the final isSystraceConfigured call is ignored; it is
     * called only for its warning, e.g. on first use, with no saved path, the systraceEmptyPath
     * warning appears.
     */
    private void loadSystraceState() {
        getCheckBoxMap().keySet()
                .forEach(key -> {
                    String value = SmartUtilityProperties.getProperty("systrace_" + key, "false");
                    getCheckBoxMap().get(key).setSelected(Boolean.valueOf(value));
                });
        systracePath.setText(SmartUtilityProperties.getProperty("systrace_path", ""));
        outputPath.setText(SmartUtilityProperties.getProperty("systrace_output_path", ""));
        duration.setText(SmartUtilityProperties.getProperty("systrace_duration", ""));
        buffer.setText(SmartUtilityProperties.getProperty("systrace_buffer", ""));
        if (Strings.isNullOrEmpty(outputPath.getText())) {
            outputPath.setText(FileUtils.getWorkingDir().concat(File.separator).concat("trace.html"));
        }
        isSystraceConfigured();
    }

    /**
     * The only check is whether the file name contains "systrace.py": "/tools/systrace.py" passes
     * and "/tools/run.sh" gets systraceWrongFile. The file's existence is not checked, and
     * whenever the result is false a warning dialog has been shown.
     */
    private boolean isSystraceConfigured() {
        String errorMessage = "";
        if (Strings.isNullOrEmpty(systracePath.getText())) {
            errorMessage = resourceBundle.getString("systraceEmptyPath");
        } else {
            File file = new File(systracePath.getText());
            if (!file.getName().contains("systrace.py")) {
                errorMessage = resourceBundle.getString("systraceWrongFile");
            }

        }

        if (!Strings.isNullOrEmpty(errorMessage)) {
            showErrorDialog(errorMessage);
            return false;
        }
        return true;
    }

    /**
     * The warning is owned by the stage holding layout; its button closes the warning's own stage
     * on a primary click and leaves the Systrace dialog open.
     */
    private void showErrorDialog(String errorMessage) {
        ConfirmDialogController controller = new ConfirmDialogController(JavaFxUtil.getStage(layout));
        controller.setTitle(resourceBundle.getString("warning"));
        controller.setDescription(errorMessage);
        controller.setButtonText(resourceBundle.getString("ok"));
        controller.setOnMouseClicked(event -> {
            if (((MouseEvent) event).getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(event);
                if (stage != null) {
                    stage.close();
                }
            }
        });
        controller.show();
    }
}
