package com.qualcomm.suapp.parsers;

import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.WorkspaceEvent;

import java.util.List;

import javafx.stage.Window;

/**
 * Creates the Template of parsers
 */
public abstract class TemplateParser implements StrategyParser {
  /**
   * Content file
   */
  protected List<String> content;

  /**
   * Filled by subclasses in prepare or decompose; dispatch posts it to the workspace.
   */
  protected List<String> result;
  protected Window context;

  /**
   * {@inheritDoc}
   */
  @Override
  public void parse(List<String> content, Window context) {
    // Stored before prepare because subclasses may read content or context there, such as using
    // context as a dialog owner.
    this.content = content;
    this.context = context;
    prepare();
    // Nothing is dispatched when decompose returns false.
    if (decompose()) {
      dispatch();
    }
  }

  /**
   * Specifies preProcess method
   */
  protected abstract void prepare();

  /**
   * Specifies the decompose method
   */
  protected abstract boolean decompose();

  /**
   * Specifies the dispatch method
   */
  protected void dispatch() {
    // A null or empty result posts no WorkspaceEvent.
    if (result != null && !result.isEmpty()) {
      QcEventBus.post(new WorkspaceEvent(result));
    }
  }

  /**
   * gets the content of the file
   *
   * @return list of string representing all the line in the file
   */
  public List<String> getContent() {
    return content;
  }

  /**
   * gets the result of a parsing operation
   *
   * @return list of string representing the parsed content.
   */
  public List<String> getResult() {
    return result;
  }
}
