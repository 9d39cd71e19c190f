package com.qualcomm.suapp.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.AutoConnectEvent;
import com.qualcomm.suapp.eventbus.events.DeviceEvent;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.suapp.model.Device;
import com.qualcomm.suapp.system.QcRuntime;
import com.qualcomm.suapp.system.QcThread;
import com.qualcomm.suapp.system.QcThreadStateListener;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.UserActionsLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * This is responsible to control list of devices connected.
 */
public class DeviceChoiceController {

    /**
     * Both listings come back as one result; the monitor tells adb lines from fastboot lines by
     * DEVICE_PATTERN and FASTBOOT_PATTERN.
     */
    public static final String COMMAND_ADB_DEVICES = "adb devices -l && fastboot devices";
    private static DeviceChoiceController instance;
    private final long ONE_SECOND_DELAY = 1000L;
    private final String ADB_GET_SDK = "adb shell getprop ro.build.version.sdk";
    private final String ADB_ROOT = "adb root";
    private final String ADB_WAIT_FOR_DEVICE = "adb wait-for-device";
    private final String ADB_REMOUNT = "adb remount";
    /**
     * A line counts as an adb device only if it starts with a letters-and-digits serial, then
     * whitespace, then the word "device". Lines in any other state, such as "offline" or
     * "unauthorized", are never listed.
     */
    private final String DEVICE_PATTERN = "^([0-9]+[a-zA-Z]+|[a-zA-Z]+[0-9]+|[0-9]+)+\\s+(\\bdevice\\b).*";
    private final String FASTBOOT_PATTERN = "^([0-9]+[a-zA-Z]+|[a-zA-Z]+[0-9]+|[0-9]+)+\\s+(\\bfastboot\\b).*";
    /**
     * Groups 1 to 3 become product, model and name. For "product:p1 model:M2 device:d3", model is
     * "M2". Because .* is greedy, group 3 takes everything after "device:" up to the end of the
     * line.
     */
    private final String DEVICE_MODEL_PATTERN = "product:(.*) model:(.*) device:(.*)";
    /**
     * This is the first run of non-space characters at the start of the line, taken as the serial.
     */
    private final String DEVICE_ID_PATTERN = "^([^ ]+)";
    /**
     * This is matched case-insensitively against the whole remount output. A hit posts
     * deviceRootError.
     */
    private final String PREPARE_DEVICE_ERROR = "(cannot run as root|not running as root|denied)";
    @FXML
    private CustomToolBar customToolBar;
    @FXML
    private Label description;
    @FXML
    private ListView<Device> listView;
    @FXML
    private Button cancelButton;
    @FXML
    private Button okButton;
    private VBox layout;
    private Stage stage;
    private Map<String, Device> devicesConnected = null;
    private boolean isConnected = false;
    private Device selectedDevice;
    /**
     * This stays -1 until getprop output has been parsed as an integer.
     */
    private int selectedDeviceSDK = -1;
    private Timer timer;
    private Timer checkPrepareDeviceTimer;
    private Pattern prepareErrorPattern;
    private PrepareDevice prepareDevice;
    private ResourceBundle resourceBundle;

    private DeviceChoiceController() {
        QcEventBus.register(this);
    }

    /**
     * The first call creates the single instance and registers it on the event bus. Every later
     * call returns that same object.
     */
    public static DeviceChoiceController get() {
        if (instance == null) {
            instance = new DeviceChoiceController();
        }
        return instance;
    }

    /**
     * Load the layout and show it on the Stage
     */
    public void show(Stage stageOwner) {
        // The window is built on the FX thread, so show may be called from any thread. Each call
        // loads a new layout and stage with this same controller, so the FXML fields and
        // initialize() are bound again every time.
        Platform.runLater(() -> {
            try {
                resourceBundle = ResourceBundle.getBundle("resources/strings");
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(DeviceChoiceController.class.getResource("/views/DeviceChoice.fxml"));
                loader.setController(this);
                loader.setResources(resourceBundle);
                layout = loader.load();
                stage = new Stage();
                if (stageOwner != null) stage.initOwner(stageOwner);
                Scene scene = new Scene(layout);
                scene.setFill(Color.TRANSPARENT);
                stage.initStyle(StageStyle.TRANSPARENT);
                stage.initModality(Modality.WINDOW_MODAL);
                stage.setScene(scene);
                stage.showAndWait();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Initialize buttons, titles and all the components import for the View
     */
    @FXML
    private void initialize() {
        // Device polling starts as soon as the view is loaded, once per second. The known set is
        // forgotten, so the first poll fills this new list view.
        devicesConnected = null;
        initTimerTask(ONE_SECOND_DELAY);
        loadEnableButton();
        preparePatterns();
        QcEventBus.register(this);
    }

    private void preparePatterns() {
        prepareErrorPattern = Pattern.compile(PREPARE_DEVICE_ERROR, Pattern.CASE_INSENSITIVE);
    }

    int getSelectedDeviceSDK() {
        return selectedDeviceSDK;
    }

    public String getSelectedDeviceId() {
        if (selectedDevice == null) {
            return null;
        }
        return selectedDevice.getDeviceId();
    }

    private void setSelectedDevice(Device device) {
        selectedDevice = device;
    }

    boolean isDeviceSelected() {
        return selectedDevice != null;
    }

    private void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Load ListView of devices based on the paramter List of devices connected and show it on the layout Stage
     *
     * @param devices list of devices connected
     */
    private void loadListView(List<Device> devices) {
        // The list passed in is wrapped, not copied, so callers hand in a fresh list each time.
        ObservableList<Device> observableDevices = FXCollections.observableList(devices);
        listView.setItems(observableDevices);
        listView.setCellFactory(new Callback<ListView<Device>, ListCell<Device>>() {
            @Override
            public ListCell<Device> call(ListView<Device> param) {
                return new ListCell<Device>() {
                    @Override
                    protected void updateItem(Device element, boolean empty) {
                        super.updateItem(element, empty);
                        if (element != null) {
                            String deviceModel = element.getDeviceModel();
                            // For example, a fastboot device with no model shows "Fastboot
                            // <1234abcd>", and an adb device shows "M2 <1234abcd>".
                            setText(element.isFastboot() ?
                                    "Fastboot" + ((deviceModel != null && !deviceModel.isEmpty()) ? " - " + deviceModel : "") + " <" + element.getDeviceId() + ">" :
                                    deviceModel + " <" + element.getDeviceId() + ">");

                            getStyleClass().add("qc-list-item");
                        }
                    }
                };
            }
        });
    }

    /**
     * Extract SDK version from the result lines of the command adb shell getprop
     *
     * @param result command result
     */
    private boolean extractSDKVersion(List<String> result) {
        try {
            // Lines are joined with no separator, so ["33"] gives 33. Empty or non-numeric output
            // throws, posts sdkError and returns false.
            selectedDeviceSDK = Integer.parseInt(String.join("", result));
            return true;
        } catch (Exception e) {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("sdkError")));
            return false;
        }
    }

    /**
     * Load layout elements
     */
    private void loadEnableButton() {
        customToolBar.setTitle(resourceBundle.getString("availableDevices"));
        description.setText(resourceBundle.getString("selectOneDevice"));
        cancelButton.setOnMouseClicked(this::destroyDeviceChoiceView);
        // Only a primary click with a list selection continues. The device is configured before
        // the window closes.
        okButton.setOnMouseClicked((event) -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                final Device device = listView.getSelectionModel().getSelectedItem();
                if (device != null) {
                    setSelectedDevice(device);
                    configureSelectedDevice();
                    destroyDeviceChoiceView(event);
                }
            }
        });
    }

    /**
     * Start prepare device process by checking what is the version of the selected device and start the command to prepare the device
     * In case is in fastboot mode just keep checking the device
     */
    private void configureSelectedDevice() {
        // Polling is paused while the preparation chain runs. The chain, or its failure path,
        // restarts it.
        stopTimerTask();
        if (!selectedDevice.isFastboot()) {
            prepareDevice = new PrepareDevice();
            prepareDevice.runCommand(ADB_GET_SDK);
        } else {
            // A fastboot device needs no preparation. It is reported straight away and polling
            // resumes.
            isConnected = true;
            notifyStatusChanged();
            initTimerTask(ONE_SECOND_DELAY);
        }
    }

    /**
     * A fastboot selection always reports FASTBOOT, whatever isConnected holds. With no selection,
     * the event carries a null device.
     */
    private void notifyStatusChanged() {
        final DeviceEvent.ConnectionStatus status;
        if (selectedDevice != null && selectedDevice.isFastboot()) {
            status = DeviceEvent.ConnectionStatus.FASTBOOT;
        } else {
            status = isConnected ? DeviceEvent.ConnectionStatus.CONNECTED : DeviceEvent.ConnectionStatus.DISCONNECTED;
        }

        QcEventBus.post(new DeviceEvent(selectedDevice, status));
        if (selectedDevice != null) {
            UserActionsLogger.i("DEVICE new device selected " + selectedDevice.toString());
        }
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.getConnectionStatus()) {
            case OFFLINE:
            case DISCONNECTED:
                setSelectedDevice(null); // make sure this null
                break;
            case CONNECTED:
                SmartUtilityProperties.setProperty("execution_mode", "online");
                break;
            default:
                break;
        }
    }

    /**
     * Compare the line with regex pattern <product:.............. model:.................. device:..................>
     * if the line match the pattern, extract the device information
     *
     * @param line from the result of the command adb devices -l
     * @return device parsed from the line
     */
    private Device getDeviceModel(String line) {
        // If the line has no product/model/device fields, the returned Device has only its id set
        // and its model is null.
        Pattern p = Pattern.compile(DEVICE_MODEL_PATTERN);
        Matcher m = p.matcher(line);
        Device device = extractData(m);
        device.setDeviceId(extractDeviceId(line));
        device.setFastboot(false);
        return device;
    }

    private Device getFastbootDeviceModel(String line) {
        Device device = new Device();
        // Every occurrence of "fastboot" is removed. For example, "1234abcd  fastboot" becomes
        // "1234abcd".
        device.setDeviceId(line.replace("fastboot", "").trim());
        device.setFastboot(true);
        return device;
    }

    /**
     * Extract the device id from the line that match the scheme
     *
     * @param line result of the command adb devices -l
     * @return deviceId
     */
    private String extractDeviceId(String line) {
        String deviceId = null;
        Pattern p = Pattern.compile(DEVICE_ID_PATTERN);
        Matcher m = p.matcher(line);
        if (m.find()) {
            deviceId = m.group(0);
        }
        return deviceId;
    }

    /**
     * Extract all information of the device from the line that match the scheme <product:.............. model:.................. device:..................>
     *
     * @param m matcher over the line that contains the information of each device connected on the SmartUtility
     * @return Device class contains valuable information of the connected device
     */
    private Device extractData(Matcher m) {
        Device device = new Device();
        if (m.find()) {
            device.setDeviceProduct(m.group(1));
            device.setDeviceModel(m.group(2));
            device.setDeviceName(m.group(3));
        }
        return device;
    }

    /**
     * Run the given command
     *
     * @param listener target to be called whe the command is finished
     * @param command  command to be executed
     */
    private QcThread startCommand(QcThreadStateListener listener, String command) {
        // On failure this posts retrieveDeviceError and returns null, so callers must accept a
        // null thread.
        try {
            return QcRuntime.get().executeCommand(command, listener);
        } catch (Exception e) {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("retrieveDeviceError")));
        }
        return null;
    }

    /**
     * Each call builds a new Timer and task, because a cancelled Timer cannot schedule again and a
     * TimerTask can be scheduled only once. A negative delay is clamped to 0, since Timer rejects
     * it.
     */
    private void initTimerTask(long delay) {
        final DeviceMonitorTask task = new DeviceMonitorTask();
        stopTimerTask();
        timer = new Timer();
        // Schedule to run at every 1 second
        timer.scheduleAtFixedRate(task, delay >= 0L ? delay : 0L, ONE_SECOND_DELAY);
    }

    /**
     * This closes the window holding the clicked control, on a primary click only.
     */
    private void destroyDeviceChoiceView(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            final Stage stage = JavaFxUtil.getStage(event);
            if (stage != null) stage.close();
        }
    }

    @Subscribe
    public void onAutoConnectEvent(AutoConnectEvent event) {
        // Polling stops here. It resumes after 20 s for REBOOT and 3 s for FASTBOOT. With no
        // event, no selected device, no type, or any other type, it stays stopped.
        stopTimerTask();
        if (event != null && selectedDevice != null && event.getAutoConnectType() != null) {
            selectedDevice.setFastboot(event.isFastboot());

            long FASTBOOT_REBOOT_SECONDS_DELAY = 3 * 1000;
            long REBOOT_SECONDS_DELAY = 20 * 1000;
            switch (event.getAutoConnectType()) {
                case REBOOT:
                    initTimerTask(REBOOT_SECONDS_DELAY);
                    break;
                case FASTBOOT:
                    notifyStatusChanged();
                    initTimerTask(FASTBOOT_REBOOT_SECONDS_DELAY);
                    break;
            }
        }
    }

    /**
     * This is a watchdog for one preparation command. On its first run it cancels its own timer,
     * so it fires once. It then stops the command if it is still marked as running.
     */
    public class CheckPrepareDeviceTimerTask extends TimerTask {
        @Override
        public void run() {
            if (checkPrepareDeviceTimer != null) {
                checkPrepareDeviceTimer.cancel();
            }
            if (prepareDevice != null) {
                prepareDevice.checkCommand();
            }
        }
    }

    /**
     * This runs getprop sdk, then adb root, then wait-for-device, then remount. Each step is
     * started from the previous step's onFinish, and each gets its own 3 s watchdog.
     */
    class PrepareDevice implements QcThreadStateListener {

        private String currentCommand;
        private boolean commandIsRunning = false;
        private QcThread currentThread;

        void checkCommand() {
            if (commandIsRunning && currentThread != null) {
                QcRuntime.get().stopCommand(currentThread);
            }
        }

        /**
         * The previous watchdog is cancelled before the next command starts, so at most one
         * watchdog is active.
         */
        void runCommand(String command) {
            currentCommand = command;
            cancelCheckDevice();
            commandIsRunning = true;
            currentThread = startCommand(this, currentCommand);
            checkPrepareDevice();
        }

        /**
         * Execute commands to prepare the device
         */
        @Override
        public void onFinish(QcThread thread, List<String> result) {
            // A null result, or no current command, ends the chain here without restarting
            // polling.
            if (result != null && currentCommand != null) {
                commandIsRunning = false;
                if (ADB_GET_SDK.equalsIgnoreCase(currentCommand)) {
                    // If the SDK cannot be read, the device is reported disconnected and polling
                    // resumes.
                    if (!extractSDKVersion(result)) {
                        isConnected = false;
                        notifyStatusChanged();
                        cancelCheckDevice();
                        initTimerTask(ONE_SECOND_DELAY);
                        return;
                    } else {
                        isConnected = true;
                        notifyStatusChanged();
                        runCommand(ADB_ROOT);
                    }
                } else if (ADB_ROOT.equalsIgnoreCase(currentCommand)) {
                    runCommand(ADB_WAIT_FOR_DEVICE);
                } else if (ADB_WAIT_FOR_DEVICE.equalsIgnoreCase(currentCommand)) {
                    runCommand(ADB_REMOUNT);
                } else if (ADB_REMOUNT.equalsIgnoreCase(currentCommand)) {
                    // result.toString() gives "[line1, line2]", so the error search covers every
                    // line at once.
                    final Matcher matcher = prepareErrorPattern.matcher(result.toString());
                    if (matcher.find()) {
                        QcEventBus.post(new ErrorEvent(resourceBundle.getString("deviceRootError")));
                    }
                    cancelCheckDevice();
                    initTimerTask(ONE_SECOND_DELAY);
                }
            }
        }

        @Override
        public void onCommandInputStream(String result) {
            // Not used for this command
        }

        private void checkPrepareDevice() {
            // The first check comes after 3 s. The period never matters, because the task cancels
            // its timer on that first run.
            long DELAY = 3 * 1000; // 3 seconds
            final CheckPrepareDeviceTimerTask task = new CheckPrepareDeviceTimerTask();
            checkPrepareDeviceTimer = new Timer();
            // Schedule to run at every 3 seconds
            checkPrepareDeviceTimer.scheduleAtFixedRate(task, DELAY, DELAY);
        }

        private void cancelCheckDevice() {
            if (checkPrepareDeviceTimer != null) {
                checkPrepareDeviceTimer.cancel();
            }
        }
    }

    /**
     * Each tick lists the devices; the parsing happens in onFinish when the command ends.
     */
    class DeviceMonitorTask extends TimerTask implements QcThreadStateListener {

        @Override
        public void run() {
            startCommand(this, COMMAND_ADB_DEVICES);
        }

        /**
         * Method to be fired when run command finishes
         * Filter devices information, looking for connected devices
         */
        @Override
        public synchronized void onFinish(QcThread thread, List<String> result) {
            if (devicesConnected == null) {
                devicesConnected = new HashMap<>();
            }
            List<Device> deviceList = new ArrayList<>();
            if (result != null) {
                for (String line : result) {
                    Device device = null;
                    if (Strings.isNullOrEmpty(line)) continue;
                    if (line.matches(DEVICE_PATTERN)) {
                        device = getDeviceModel(line);
                    } else if (line.matches(FASTBOOT_PATTERN)) {
                        device = getFastbootDeviceModel(line);
                    }
                    // Duplicates are judged by Device equality.
                    if (device != null && !deviceList.contains(device)) {
                        deviceList.add(device);
                    }
                }
            }

            // The two containsAll checks compare the lists as sets. The list view is reloaded only
            // when the set of devices changes.
            if (!devicesConnected.values().containsAll(deviceList) || !deviceList.containsAll(devicesConnected.values())) {
                devicesConnected.clear();
                // Collectors.toMap throws on two devices with the same id, so ids must be unique
                // within one listing.
                devicesConnected.putAll(deviceList.stream().collect(Collectors.toMap(Device::getDeviceId, d -> d)));
                // If the selected device is gone, the selection is cleared and DISCONNECTED is
                // posted.
                if (selectedDevice != null && !devicesConnected.values().contains(selectedDevice)) {
                    selectedDevice = null;
                    isConnected = false;
                    notifyStatusChanged();
                    // stage is null if the window was never shown, and then polling keeps running.
                    if (stage != null && !stage.isShowing())
                        stopTimerTask(); // if the choice window is closed and the device is disconnected, cancel the timer
                }
                // The list is copied and sorted on the FX thread, because the view may only be
                // changed there. It is copied from this poll's own list, since the next poll may
                // already be changing the map.
                Platform.runLater(() -> {
                    List<Device> listToUpdate = new ArrayList<>(deviceList);
                    listToUpdate.sort(Comparator.comparing(Device::getDeviceName, Comparator.nullsFirst(Comparator.naturalOrder())));
                    loadListView(listToUpdate);
                });
            }
        }

        @Override
        public void onCommandInputStream(String result) {
            // Nothing to do here
        }
    }
}
