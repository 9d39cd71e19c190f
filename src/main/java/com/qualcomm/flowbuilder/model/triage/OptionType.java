package com.qualcomm.flowbuilder.model.triage;

/**
 * Branch of a Message that a link leads to: the yes option or the no option.
 */
public enum OptionType {
  YESOPTION,
  NOOPTION
}
