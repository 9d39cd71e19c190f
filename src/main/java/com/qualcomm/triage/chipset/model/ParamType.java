/*
 * Kinds of parameter value, which JSON names by these constant names.
 */
package com.qualcomm.triage.chipset.model;

public enum ParamType {
	TEXT,
	NUMBER,
	PATH,
	FILE,
	NUMERATOR
}
