/*
 * Reacts to a clicked option by reading its attributes and notifying a listener. It keeps the base
 * command of the last merged-selectable option in a static field that every instance shares and
 * that other code reads through the static getter.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.controller.interfaces.OptionsAttributesInterface;
import com.qualcomm.triage.chipset.model.Attributes;
import com.qualcomm.triage.chipset.model.Option;

import java.util.List;

public class OptionsController implements OptionsAttributesInterface {

  private static String currentBaseCommand;

  private OptionsControllerListener mListener;

  public static String getOptionCurrentBaseCommand() {
    return currentBaseCommand;
  }

  public static void setOptionCurrentBaseCommand(String baseCommand) {
    currentBaseCommand = baseCommand;
  }

  public OptionsController(OptionsControllerListener listener) {
    mListener = listener;
  }

  @Override
  public void handleOptionAttributes(Option option) {
    final List<Attributes> attrs = option.getAttributes();

    // An option carrying both attributes triggers both callbacks, the plain selectable one first.
    if (attrs != null && !attrs.isEmpty() && attrs.contains(Attributes.SELECTABLE)) {
      mListener.onSelectableOptionClicked();
    }

    if (attrs != null && !attrs.isEmpty() && attrs.contains(Attributes.SELECTABLE_MERGED)) {
      // A merged option without a base command is rejected before the static value is changed or
      // the listener is called.
      if (option.getBaseCommand() == null) {
        throw new IllegalArgumentException(
            "SELECTABLE_MERGED Attribute should have a base command for this option");
      }
      setOptionCurrentBaseCommand(option.getBaseCommand());
      mListener.onSelectableMergedOptionClicked();
    }
  }

  public interface OptionsControllerListener {

    void onSelectableOptionClicked();

    void onSelectableMergedOptionClicked();

  }
}
