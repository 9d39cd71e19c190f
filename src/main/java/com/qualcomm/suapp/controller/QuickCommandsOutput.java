/*
 * Runs the commands of one QuickCommands value one after another and shows their output in a list
 * view, optionally appending it to a log file. Constructing the object loads the FXML with this
 * instance as controller, and initialize then registers on the event bus and starts the first
 * command. Each command runs on a QcThread with this object as its listener. onFinish starts the
 * next queued command until the queue is empty, then posts a stop event carrying the tab id. Tab
 * menu events with the same id clear, restart or stop the run.
 */
package com.qualcomm.suapp.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.LogDirectoryChangedEvent;
import com.qualcomm.suapp.eventbus.events.QuickCommandStopEvent;
import com.qualcomm.suapp.eventbus.events.TabMenuEvent;
import com.qualcomm.suapp.model.QuickCommands;
import com.qualcomm.suapp.system.QcRuntime;
import com.qualcomm.suapp.system.QcThread;
import com.qualcomm.suapp.system.QcThreadStateListener;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.task.CommandTimerTask;
import com.qualcomm.suapp.tracer.FileTracer;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.UserActionsLogger;
import com.qualcomm.suapp.util.listviewutil.ListViewContextMenu;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.VBox;

public class QuickCommandsOutput extends KeyEventHandler implements QcThreadStateListener {

  /**
   * True from the start of a command until onFinish finds the queue empty or a STOP tab event
   * arrives.
   */
  private boolean running;
  private QcThread commandThread;
  private VBox layout;
  private QuickCommands quickCommands;
  /**
   * Queue of commands still to run; runNextCommand removes from its head.
   */
  private List<String> commands;
  private String id;
  private boolean isSaveLog;
  private String runningTime;
  private FileTracer fileTracer;

  @FXML
  private ListView<String> listView;

  QuickCommandsOutput(QuickCommands quickCommands, boolean isSaveLog, String id,
      String runningTime) {

    this.quickCommands = quickCommands;
    this.isSaveLog = isSaveLog;
    this.id = id;
    this.runningTime = runningTime;

    final FXMLLoader loader = new FXMLLoader();
    loader.setLocation(QuickCommandsOutput.class.getResource("/views/QuickCommandsOutput.fxml"));
    loader.setController(this);
    try {
      // FXMLLoader calls initialize during load, so the commands start here; on IOException the
      // layout stays null.
      layout = loader.load();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @FXML
  public void initialize() {
    QcEventBus.register(this);
    listView.getItems().addListener((ListChangeListener) c -> {
      int listSize = listView.getItems().size();
      if (listSize != 0) {
        listView.scrollTo(listSize);
        int contentSize = SmartUtilityProperties.getProperty("quick_commands_buffer_size", 100);
        // Only one line is dropped per change: with the default buffer of 100, adding the 101st
        // line removes the oldest and brings the list back to 100.
        if (listSize > contentSize) {
          listView.getItems().remove(0);
        }
      }
    });
    listView.setCellFactory(list -> new ListCell<String>() {
      @Override
      public void updateItem(String element, boolean empty) {
        super.updateItem(element, empty);
        // Cells are reused, so empty or null rows must reset their text to an empty string.
        setText(empty ? "" : element != null ? element : "");
        setGraphic(null);
      }
    });
    // Multiple selection lets the clipboard shortcuts from the base class act on several lines.
    listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    listView.setContextMenu(new ListViewContextMenu().createContextMenu(listView));
    setupListViewEvents(listView);
    startCommand();
  }

  public VBox getLayout() {
    return layout;
  }

  public boolean isRunning() {
    return running;
  }

  private void createFileTracer() {
    FileUtils.checkLogFolder();
    final String fileTracerPath = FileUtils.getLogWorkingDir() + generateLogFileName();
    fileTracer = new FileTracer(fileTracerPath);
    fileTracer.clear();
  }

  void startCommand() {

    if (quickCommands == null) {
      clear();
      printToListView(ResourceBundle.getBundle("resources/strings").getString("emptyCommandTab"));
      return;
    } else if (commandThread != null) {
      // Any earlier command thread is stopped before the queue is rebuilt.
      QcRuntime.get().stopCommand(commandThread);
    }

    if (quickCommands != null && quickCommands.getCommands() != null) {
      // Copied into an ArrayList because Arrays.asList is fixed-size and runNextCommand removes
      // from it.
      commands = new ArrayList<>(Arrays.asList(quickCommands.getCommands()));
    }

    UserActionsLogger.i("Starting quickCommands " + quickCommands.getCommandName()
        + " Saving Log:" + isSaveLog
        + (Strings.isNullOrEmpty(runningTime) ? "" : " Running time: " + runningTime));

    if (isSaveLog) {
      createFileTracer();
    }
    scheduleTimerTask();
    runNextCommand();
  }

  public void stopCommand() {
    if (commandThread != null) {
      // The queue is emptied before the thread is stopped, so if onFinish is then called it finds
      // nothing to run and ends the run.
      commands.clear();
      QcRuntime.get().stopCommand(commandThread);
    }
    UserActionsLogger.i(quickCommands.getCommandName() + " stopped");
  }

  private void scheduleTimerTask() {

    // The pattern also matches an empty string, hence the blank check; a value such as 30
    // schedules the task, while 1.5 or -5 does not.
    if (runningTime == null
        || !runningTime.matches("[0-9]*") || runningTime.trim().isEmpty()) {
      return;
    }
    final CommandTimerTask commandTimerTask = new CommandTimerTask(this);
    commandTimerTask.scheduleTimerTask(runningTime);
  }

  private void printToListView(String message) {
    if (!message.trim().isEmpty()) {
      // Posted with runLater so the list changes on the JavaFX application thread whichever thread
      // delivers the output; blank lines are dropped.
      Platform.runLater(() -> listView.getItems().add(message));
    }
  }

  private String generateLogFileName() {
    return quickCommands.getCommandName().replace(" ", "").toLowerCase().concat(".log");
  }

  private void clear() {
    listView.getItems().clear();
  }

  private void runNextCommand() {

    try {
      String cmd;
      if (commands != null && !commands.isEmpty()) {
        cmd = commands.remove(0);
        if (cmd != null) {
          // The {path} placeholder becomes the log working directory, after checkLogFolder is
          // called.
          if (cmd.contains("{path}")) {
            FileUtils.checkLogFolder();
            cmd = cmd.replace("{path}", FileUtils.getLogWorkingDir());
          }
          printToListView(cmd);
          commandThread = QcRuntime.get().executeCommand(cmd, this);
          running = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void setRunningTime(String runningTime) {
    this.runningTime = runningTime;
  }

  void setSaveLog(boolean saveLog) {
    isSaveLog = saveLog;
  }

  @Override
  public void onFinish(final QcThread thread, final List<String> result) {
    if (commands != null && !commands.isEmpty()) {
      runNextCommand();
    } else {
      running = false;
      Platform.runLater(() -> QcEventBus.post(new QuickCommandStopEvent(id)));
    }
  }

  @Override
  public void onCommandInputStream(String result) {
    // Output is appended to the file only when saving is on and a tracer has been created by
    // startCommand or by a directory change.
    if (isSaveLog && fileTracer != null) {
      fileTracer.write(result, StandardOpenOption.APPEND);
    }
    printToListView(result);
  }

  @Subscribe
  public void onTabMenuEvent(TabMenuEvent event) {
    if (event != null && event.getTarget() != null && event.getTarget().equals(id)) {
      TabMenuEvent.Option option = event.getOption();
      if (TabMenuEvent.Option.CLEAR.equals(option)) {
        clear();
      } else if (TabMenuEvent.Option.START.equals(option)) {
        // START is ignored while running; otherwise any leftover thread is stopped and the queue
        // is refilled from the beginning.
        if (!running) {
          if (commandThread != null) {
            QcRuntime.get().stopCommand(commandThread);
          }
          if (quickCommands != null && quickCommands.getCommands() != null) {
            commands.clear();
            commands = new ArrayList<>(Arrays.asList(quickCommands.getCommands()));
          }
          runNextCommand();
        }
      } else if (TabMenuEvent.Option.STOP.equals(option) && running) {
        stopCommand();
        running = false;
      }
    }
  }

  @Subscribe
  public void onLogDirectoryChanged(LogDirectoryChangedEvent event) {
    if (event != null && isSaveLog) {
      // Later output goes to a file of the same name on a path built from log; lines already
      // written stay in the previous file.
      fileTracer = FileUtils.getFileTracer("log" + File.separator + generateLogFileName());
      fileTracer.clear();
    }
  }
}
