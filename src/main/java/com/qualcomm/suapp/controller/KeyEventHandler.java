/*
 * Base class that controllers extend to install keyboard and mouse handling on their inputs. Text
 * fields get paste blocked, both by a key handler and by an empty context menu. List views get
 * clipboard and find shortcuts, plus a click filter that passes the clicked list to
 * TextFocusEvent.get().setTextInFocus. Both setup methods skip a null varargs array, and every
 * key-typed and key-pressed event on a list view goes through one dispatch method that runs the
 * matching ClipBoardUtil or Finder action.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.TextFocusEvent;
import com.qualcomm.suapp.util.listviewutil.ClipBoardUtil;
import com.qualcomm.suapp.view.Finder;

import java.util.Arrays;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class KeyEventHandler {

  private final KeyCombination ctrlX = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
  private final KeyCombination ctrlC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
  private final KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
  private final KeyCombination ctrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
  private final KeyCombination ctrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

  protected void setUpTextFieldsEvents(final TextField... textFields) {
    if (textFields != null) {
      Arrays.asList(textFields).forEach(this::addEventHandler);
    }
  }

  void setupListViewEvents(final ListView... listViews) {
    if (listViews != null) {
      Arrays.asList(listViews).forEach(listView -> {
        addEventFilter(listView);
        addEventHandler(listView);

      });
    }
  }

  private void handleListViewEventFilter(final KeyEvent keyEvent, final Stage stage,
      final ListView listView) {
    // KEY_TYPED events carry KeyCode.UNDEFINED, so they never match these combinations; only
    // KEY_PRESSED events can trigger an action, and typed characters fall through to the consume
    // branch.
    if (ctrlF.match(keyEvent)) {
      new Finder(stage, listView);
    } else if (ctrlX.match(keyEvent)) {
      ClipBoardUtil.cutListView(listView);
    } else if (ctrlC.match(keyEvent)) {
      ClipBoardUtil.copyListView(listView);
    } else if (ctrlV.match(keyEvent)) {
      ClipBoardUtil.pasteListView(listView);
    } else if (ctrlA.match(keyEvent)) {
      ClipBoardUtil.selectAllListView(listView);
    } else {
      // Any key that is not one of the five shortcuts is consumed, so it goes no further along the
      // event dispatch chain.
      keyEvent.consume();
    }
  }

  private void handleTextFieldEventFilter(final KeyEvent keyEvent) {
    // Only Ctrl+V is consumed; other key presses reach the field as usual.
    if (ctrlV.match(keyEvent)) {
      keyEvent.consume();
    }
  }

  private void addEventFilter(final ListView listView) {
    listView.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->
        TextFocusEvent.get().setTextInFocus(listView));
  }

  private void addEventHandler(final ListView listView) {
    if (listView != null) {
      // Both event types go to the same dispatcher, with the owning stage looked up from the event
      // so Finder can open over it.
      listView.addEventHandler(KeyEvent.KEY_TYPED, event -> {
        handleListViewEventFilter((KeyEvent) event, JavaFxUtil.getStage(event),
            listView);
      });
      listView.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
        handleListViewEventFilter((KeyEvent) event, JavaFxUtil.getStage(event),
            listView);
      });
    }
  }

  private void addEventHandler(final TextField textField) {
    if (textField != null) {
      textField.addEventHandler(KeyEvent.KEY_PRESSED, this::handleTextFieldEventFilter);
      //an empty contextMenu disables the paste menu
      textField.setContextMenu(new ContextMenu());
    }
  }
}
