/*
 * Relays diagram actions on nodes and links, such as selection, deletion and clearing the
 * properties view, to one CommandClickListener held by a single shared instance. Callers fire the
 * notify methods, and each of them does nothing while the listener is null.
 */
package com.qualcomm.flowbuilder.controller;

import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.NodeLink;

public class ActionController {

  private CommandClickListener mCommandClickListener;

  private static ActionController mActionController;

  /**
   * Lazily creates the shared instance; the listener from the first call is kept and listeners
   * passed on later calls are ignored, so the first caller decides where all notifications go.
   */
  public static ActionController getInstance(CommandClickListener commandClickListener) {
    if (mActionController == null) {
      mActionController = new ActionController(commandClickListener);
    }
    return mActionController;
  }

  private ActionController(CommandClickListener commandClickListener) {
    mCommandClickListener = commandClickListener;
  }

  public void notifyActionNode(DraggableNode draggableNode) {
    // A null listener given at creation makes every notify method silently do nothing.
    if (mCommandClickListener != null) {
      mCommandClickListener.notifyActionNode(draggableNode);
    }
  }

  public void notifyActionLink(NodeLink link) {
    if (mCommandClickListener != null) {
      mCommandClickListener.notifyActionLink(link);
    }
  }

  public void notifyActionLinkDelete(NodeLink nodeLink) {
    if (mCommandClickListener != null) {
      mCommandClickListener.notifyActionLinkDelete(nodeLink);
    }
  }

  public void notifyActionNodeDelete(DraggableNode draggableNode) {
    if (mCommandClickListener != null) {
      mCommandClickListener.notifyActionNodeDelete(draggableNode);
    }
  }

  public void notifyActionCleanProperties() {
    if (mCommandClickListener != null) {
      mCommandClickListener.notifyActionCleanProperties();
    }
  }

  /**
   * Implemented by the receiver of the relayed actions; each method matches one notify method of
   * the controller.
   */
  public interface CommandClickListener {

    void notifyActionNode(DraggableNode draggableNode);

    void notifyActionLink(NodeLink link);

    void notifyActionNodeDelete(DraggableNode draggableNode);

    void notifyActionLinkDelete(NodeLink link);

    void notifyActionCleanProperties();
  }
}
