/*
 * Shows a JSON file in an undecorated modal dialog as rows of text beside a list of line numbers,
 * and marks the row where parsing reported an error. The constructor loads the FXML layout with
 * this object as controller, and the loader's call to initialize wires the title-bar dragging,
 * maximize and close controls and keeps the two lists' selections in step. validate fills both
 * lists from a file, and show opens the stage on the FX thread and then ties the two vertical
 * scroll bars together. The toolbar's press and drag handlers share the mouse and stage Y recorded
 * on press.
 */
package com.qualcomm.flowbuilder.view;

import com.google.gson.JsonSyntaxException;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.util.DialogsUtil;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.triage.chipset.TriageJsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class JsonEditorController {
  private VBox layout;

  @FXML
  private ToolBar toolBar;
  @FXML
  private Label dialogTitle;
  @FXML
  private Button buttonMaximize;
  @FXML
  private Button buttonClose;
  @FXML
  private ListView<String> lineNumbers;
  @FXML
  private ListView<HBoxCell> fileContent;

  /**
   * Recorded on toolbar press so the drag handler can move the stage by the vertical distance the
   * mouse has travelled since then.
   */
  private double initMouseY;
  private double initStageY;


  /**
   * Pairs a message with a line number; for a parse failure the number comes from findErrorLine
   * and is 0 when the message names no line.
   */
  public class Log
  {
      String message;
      int line;

    public Log(String message, int line)
    {
        this.message=message;
        this.line=line;
    }
  }

  /**
   * One row: the text label grows to fill the width, and the small marker box is added only when a
   * Log is passed, which validate always does.
   */
  public static class HBoxCell extends HBox {
    Label label = new Label();
    HBox button = new HBox();

    HBoxCell(String labelText, Log log)
    {
      super();
      label.setText(labelText);
      label.setMaxWidth(Double.MAX_VALUE);
      label.getStyleClass().add("qc-editor-line");
      HBox.setHgrow(label, Priority.ALWAYS);
      getChildren().add(label);
      if(log!=null)
      {
        button.getStyleClass().add("editor-warn-button");
        button.setPrefWidth(6);
        button.setPrefHeight(10);
        button.setAlignment(Pos.CENTER_RIGHT);
        getChildren().add(button);
      }
    }

    /**
     * Swaps the normal style classes for the error ones on both the label and the marker; if the
     * marker was never added, its class still changes but nothing shows it.
     */
    void setErrorLineStyle()
    {
      label.getStyleClass().remove("qc-editor-line");
      label.getStyleClass().add("qc-editor-error-line");
      button.getStyleClass().remove("editor-warn-button");
      button.getStyleClass().add("editor-error-button");
    }

  }

  /**
   * FXMLLoader calls initialize during load, so the injected fields are ready when the constructor
   * returns; an unreadable layout becomes an unchecked exception.
   */
  public JsonEditorController() {
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/JsonEditor.fxml"));
    fxmlLoader.setController(this);
    fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));

    try {
      layout = fxmlLoader.load();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  public void show(Stage ownerStage) {
    // The stage is transparent; the title bar is part of the dialog content
    // and the title text is displayed by a label.

    Platform.runLater(() -> {
      Stage dialogStage = new Stage();
      // Modality only blocks the owner window, so without an owner there is nothing for it to
      // block.
      dialogStage.initModality(Modality.WINDOW_MODAL);

      Scene scene = new Scene(layout);

      if (ownerStage != null) {
        dialogStage.initOwner(ownerStage);
      }
      dialogStage.setScene(scene);
      dialogStage.initStyle(StageStyle.TRANSPARENT);
      dialogStage.showAndWait();
    });

    // Also queued with runLater, after the dialog runnable, so it runs inside showAndWait's nested
    // event loop once the lists have skins and scroll bars.
    bindVerticalScrolls();
  }

  @FXML
  private void initialize() {
    QcEventBus.register(this);
    addToolBarBehavior();
    // Clicking a row in either list selects the same index in the other.
    lineNumbers.setOnMouseClicked((e) ->
    {
      int lineIndex = lineNumbers.getSelectionModel().getSelectedIndex();
      fileContent.getSelectionModel().select(lineIndex);
    });
    fileContent.setOnMouseClicked((e) ->
    {
      int lineIndex = fileContent.getSelectionModel().getSelectedIndex();
      lineNumbers.getSelectionModel().select(lineIndex);
    });
  }

  private void addToolBarBehavior() {
    toolBar.setOnMousePressed((event) -> {
      final Stage stage = JavaFxUtil.getStage(event);
      if (stage != null) {
        initMouseY = event.getScreenY();
        initStageY = stage.getY();
      }
    });

    toolBar.setOnMouseDragged((event) -> {
      final Stage stage = JavaFxUtil.getStage(event);
      if (stage == null) {
        return;
      }
      if(stage.isMaximized())
      {
        stage.setMaximized(false);
      }
      // After leaving the maximized state, the stage is centred horizontally on the cursor: with a
      // width of 800 and the cursor at screen X 1000, X becomes 600.
      stage.setX(event.getScreenX() - stage.getWidth() / 2);
      // Y keeps the offset from the press: pressed at mouse Y 200 with stage Y 150, then dragged
      // to 260, gives stage Y 210.
      stage.setY(initStageY + (event.getScreenY() - initMouseY));
    });

    // Escape closes the dialog only while the toolbar holds keyboard focus, since the handler sits
    // on the toolbar.
    toolBar.setOnKeyPressed((event) -> {
      if (event.getCode() == KeyCode.ESCAPE) {
        final Stage stage = JavaFxUtil.getStage(event);
        if (stage != null) {
          stage.close();
        }
      }
    });

    buttonMaximize.setOnAction(this::maximizeOrRestoreScreen);
    buttonClose.setOnMouseClicked((event) -> {
      final Stage stage = JavaFxUtil.getStage(event);
      if (stage != null) {
        stage.close();
      }
    });
  }

  /**
   * The button shows the restore style while maximized and the maximize style otherwise; the null
   * check covers a call before injection.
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

  private void maximizeOrRestoreScreen(Event e) {
    final Stage stage = JavaFxUtil.getStage(e);
    if (stage == null) {
      return;
    }
    stage.setMaximized(!stage.isMaximized());
    changeMaximizeButton(stage.isMaximized());

    // When maximized, the bounds are set to the primary screen's visual bounds, which exclude
    // areas such as a taskbar, whatever screen the dialog was on.
    if (stage.isMaximized()) {
      Screen screen = Screen.getPrimary();
      Rectangle2D bounds = screen.getVisualBounds();
      stage.setX(bounds.getMinX());
      stage.setY(bounds.getMinY());
      stage.setWidth(bounds.getWidth());
      stage.setHeight(bounds.getHeight());
    }
  }

  /**
   * A null file does nothing. The parse runs first so its error line is known while rows are
   * added. If reading fails, an error dialog says why and the rows added so far stay.
   */
  public void validate(File file)
  {
    if (file != null) {
      Path path = Paths.get(file.getPath());
      dialogTitle.setText(file.getPath());
      Log log=parseDocument(file);
      try {
        List<String> fileLines = Files.readAllLines(path);
        // Counts from 1 to match the parser's line numbers; a log line of 0 matches no row, so
        // nothing is highlighted.
        int lineCounter=1;
        for (String fileLine: fileLines) {
          // Each row's Log holds its 0-based index and an empty message; here its only effect is
          // that every row gets a marker box.
          Log lineLog=new Log("", fileContent.getItems().size());
          HBoxCell hBoxCell = new HBoxCell(fileLine,lineLog);
          fileContent.getItems().add(hBoxCell);
          // The number is the list size after the append, so the third line shows "3"; a second
          // call appends after existing rows and numbering continues.
          lineNumbers.getItems().add(""+fileContent.getItems().size());
          if(log!=null && log.line==lineCounter)
            hBoxCell.setErrorLineStyle();
          lineCounter++;
        }
      } catch (Exception ex) {
        DialogsUtil.showErrorDialog(JavaFxUtil.getStage(layout), ex.getMessage());
      }
    }
  }

  /**
   * The parser's result is discarded and serves only as a syntax check; a Log is returned only for
   * I/O or JSON syntax failures, and null on success or when another exception was shown in a
   * dialog.
   */
  private Log  parseDocument(File file)
  {
    Log log=null;
    try (FileInputStream input = new FileInputStream(file)) {
      TriageJsonParser.getIssueFromFile(input);
    }
    catch (IOException | JsonSyntaxException e)
    {
      log = new Log(e.getMessage(),findErrorLine(e.getMessage()));
    }
    catch (Exception e) {
      DialogsUtil.showErrorDialog(JavaFxUtil.getStage(layout), e.getMessage());
    }
    return log;
  }
  private int findErrorLine(String errorMessage)
  {
    int errorLine=0;
    Pattern pattern = Pattern.compile("line [0-9]+");
    Matcher matcher = pattern.matcher(errorMessage);
    if(matcher.find())
    {
      String lineNumber=matcher.group(0).replaceAll("\\D+","");
      errorLine =Integer.valueOf(lineNumber);
    }

    return errorLine;
  }

  /**
   * lookup returns the first node with the scroll-bar class, so when that is a horizontal bar
   * nothing is bound; the bidirectional binding makes either list scroll the other.
   */
  private void bindVerticalScrolls() {
    Platform.runLater(() -> {
      Node editorNode = fileContent.lookup(".scroll-bar");
      if (editorNode instanceof ScrollBar) {
        ScrollBar editorScroll = (ScrollBar) editorNode;
        if (editorScroll.getOrientation().equals(Orientation.VERTICAL)) {
          Node lineNumbersNode = lineNumbers.lookup(".scroll-bar");
          if (lineNumbersNode instanceof ScrollBar) {
            ScrollBar lineIndexScroll = (ScrollBar) lineNumbersNode;
            if (lineIndexScroll.getOrientation().equals(Orientation.VERTICAL)) {
              lineIndexScroll.valueProperty().bindBidirectional(editorScroll.valueProperty());
            }
          }
        }
      }
    });
  }


}
