/*
 * Flags that a command or option can carry in its JSON "attributes" list, matched by constant
 * name; CommandModel reads TOGGLEABLE, SELECTABLE and RUNNABLE_COMMAND when styling its row.
 */
package com.qualcomm.triage.chipset.model;

public enum Attributes {
    SELECTABLE,
    SELECTABLE_MERGED,
    DISABLE_LOG_INSPECTION,
    HAS_CURRENT_TIME,
	ENABLE_TIME_TASK,
	RUNNABLE_COMMAND,
	TOGGLEABLE,
	OPEN_SYSTRACE,
    HAS_PARAMS,
	FASTBOOT_AUTO_CONNECT,
	REBOOT_AUTO_CONNECT,
	SEMICOLON_PARAM,
	CONFIRMATION_COMMAND
}
