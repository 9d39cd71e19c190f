/*
 * Dialog for choosing an Android version and a chipset from a map of versions to chipset file
 * names, read from FileUtils. Loading the FXML calls initialize, which fills the version box on a
 * later FX pulse. Choosing a version refills the chipset box with names stripped of ".json". Save
 * stores both choices as properties, with ".json" added back, then posts a ChipsetChangedEvent,
 * logs the choice, closes the window and re-enables chipset editing in the toolbar. Closing clears
 * the singleton, so the next get builds a new controller.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ChipsetChangedEvent;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.UserActionsLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 *
 * Chipset and android version selector view.
 *
 */
public class ChipsetChoiceController
{
    /**
     * The constant for the JSON extension files.
     */
    static final String JSON_EXTENSION = ".json";

    /**
     * Cleared when the window closes, so a reopened dialog gets a fresh instance and fresh FXML
     * injection.
     */
    private static ChipsetChoiceController instance;

    @FXML
    private CustomToolBar customToolBar;
    @FXML
    private ComboBox<String> versionCb;
    @FXML
    private ComboBox<String> chipsetCb;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveButton;
    private VBox layout;

    /**
     * Keys are Android versions. Values are chipset names that still carry the ".json" suffix.
     */
    private Map<String, Set<String>> chipsetMap;
    private List<String> versionList = null;
    /**
     * Both are set only by a save click and hold plain names without the extension.
     */
    private String versionSelected;
    private String chipsetSelected;
    private ResourceBundle resourceBundle;
    private Stage stage;

    /**
     * Use this method to get an instance to this class.
     * @return the current ChipsetChoiceController instance.
     */
    public static ChipsetChoiceController get()
    {
        if (instance == null)
        {
            instance = new ChipsetChoiceController();
        }
        return instance;
    }

    /**
     * The given stage owner of this window stays blocked until this Chipset Selector Window once again is closed.
     *
     * @param stageOwner The stage owner of the Controller.
     */
    public void show(Stage stageOwner)
    {
        // Unlike showAndWait, show does not block, so the owner is blocked only for input while
        // the caller keeps running.
        Platform.runLater(() -> {
            try
            {
                resourceBundle = ResourceBundle.getBundle("resources/strings");
                final FXMLLoader loader = new FXMLLoader();
                loader.setLocation(ChipsetChoiceController.class.getResource("/views/ChipsetChoice.fxml"));
                loader.setController(this);
                loader.setResources(resourceBundle);
                layout = loader.load();

                stage = new Stage();
                if (stageOwner != null)
                {
                    stage.initOwner(stageOwner);
                }

                final Scene scene = new Scene(layout);
                scene.setFill(Color.TRANSPARENT);
                stage.initStyle(StageStyle.TRANSPARENT);
                stage.initModality(Modality.WINDOW_MODAL);
                stage.setScene(scene);

                stage.show();

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        });
    }

    @FXML
    private void initialize()
    {
        // initChipsetList defers filling the version box, so the listener added below already
        // exists when the first version value is set and loads its chipsets.
        initChipsetList();

        // Only a primary-button click closes the window.
        this.cancelButton.setOnMouseClicked(this::destroyChipsetChoiceView);

        this.saveButton.setOnMouseClicked(event -> {
            // Clicks with any other mouse button are ignored.
            if (event.getButton().equals(MouseButton.PRIMARY))
            {
                versionSelected = this.versionCb.getSelectionModel().getSelectedItem();
                chipsetSelected = this.chipsetCb.getSelectionModel().getSelectedItem();

                // Nothing is saved if either box has no selection, and the window stays open.
                if (versionSelected == null || chipsetSelected == null)
                {
                    return;
                }

                SmartUtilityProperties.setProperty("current_android_version", versionSelected);
                // The chipset is stored with the extension added back, e.g. "chipA" becomes
                // "chipA.json", the form loadChipsets expects when reading it.
                SmartUtilityProperties.setProperty("current_chipset", chipsetSelected + ChipsetChoiceController.JSON_EXTENSION);

                QcEventBus.post(new ChipsetChangedEvent(versionSelected, chipsetSelected));
                UserActionsLogger.i("CHIPSET new chipset selected " + chipsetSelected + " (Android: " + versionSelected + ")");
                // Closing also clears the singleton before the toolbar is told to re-enable
                // chipset editing.
                destroyChipsetChoiceView(event);
                ToolbarController.get(stage).setEditChipsetsDisabled(false);
            }
        });

        chipsetCb.setVisibleRowCount(5);
        versionCb.setVisibleRowCount(5);
        // Each new selection must be a key of chipsetMap. Its set of chipsets is copied into a
        // list for loadChipsets.
        versionCb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> loadChipsets(new ArrayList<>(chipsetMap
                .get(newValue))));

        customToolBar.setTitle(resourceBundle.getString("availableChipsetWithoutDots"));
    }

    private void loadVersions(List<String> versionList)
    {
        if (versionList != null)
        {

            // A sorted view in natural string order; the combo box shows this view.
            final ObservableList<String> sortedList = FXCollections.observableList(versionList).sorted();
            versionCb.setItems(sortedList);
            if (!sortedList.isEmpty())
            {
                final String version = SmartUtilityProperties.getProperty("current_android_version");
                // Prefers the saved version when listed, else the first sorted one; e.g. with [P,
                // Q, R] and saved "S", P is chosen. Setting the value fires the listener that
                // loads chipsets.
                versionCb.setPromptText(sortedList.contains(version) ? version : sortedList.get(0));
                versionCb.setValue(sortedList.contains(version) ? version : sortedList.get(0));
            }

        }
    }

    private void loadChipsets(List<String> chipList)
    {
        if (chipList != null)
        {
            // Removes every ".json" occurrence, e.g. "chipA.json" becomes "chipA".
            chipList = chipList.stream().map(entry -> entry.replace(JSON_EXTENSION, "")).collect(Collectors.toList());
            final ObservableList<String> chipsetList = FXCollections.observableList(chipList).sorted();
            chipsetCb.setItems(chipsetList);

            if (!chipsetList.isEmpty())
            {
                String chipset = SmartUtilityProperties.getProperty("current_chipset");
                if (chipset != null)
                {
                    // A saved chipset without the extension leaves the box filled but with no
                    // value chosen.
                    if (!chipset.contains(JSON_EXTENSION))
                    {
                        //This never should happen.
                        return;
                    }
                    // Cuts at the first ".json", so "chipA.json" becomes "chipA" before it is
                    // matched against the list.
                    chipset = chipset.substring(0, chipset.indexOf(JSON_EXTENSION));
                    this.chipsetCb.setPromptText(chipsetList.contains(chipset) ? chipset : chipsetList.get(0));
                    this.chipsetCb.setValue(chipsetList.contains(chipset) ? chipset : chipsetList.get(0));
                }
                else
                {
                    // With no saved chipset, the first name in sorted order is chosen.
                    this.chipsetCb.setPromptText(chipsetList.get(0));
                    this.chipsetCb.setValue(chipsetList.get(0));
                }
            }
        }
    }

    private void initChipsetList()
    {
        // Reread every time a dialog instance initializes, so file changes show up on the next
        // open.
        this.chipsetMap = FileUtils.getChipsetSet();
        this.versionList = new ArrayList<>(this.chipsetMap.keySet());
        Platform.runLater(() -> loadVersions(this.versionList));
    }

    private void destroyChipsetChoiceView(MouseEvent mouseEvent)
    {
        if (mouseEvent.getButton().equals(MouseButton.PRIMARY))
        {
            // Cleared before closing so that later get calls create a new controller and view.
            instance = null;
            // Finds the window from the clicked node, which covers both the cancel and save
            // buttons.
            final Stage stage = JavaFxUtil.getStage(mouseEvent);
            if (stage != null)
            {
                stage.close();
            }
        }
    }
}
