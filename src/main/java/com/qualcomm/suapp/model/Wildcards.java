/*
 * Placeholder strings and regex patterns for command text substitution.
 */
package com.qualcomm.suapp.model;

/**
 * The class defines the wild cards.
 * 
 */
public final class Wildcards {

	public static final String PARAMS = "{params}";
	public static final String CURRENT_TIME = "{current_time}";
	public static final String PATH = "{path}";
	/**
	 * A regex whose two groups capture the text on either side of the pipe; MULTIPLE_PARAMS
	 * matches only a single digit, 0 to 9.
	 */
	public static final String TOGGLE = "\\{toggle:(.*)\\|(.*)\\}";
	public static final String MULTIPLE_PARAMS = "(\\{params-[0-9]\\})";
}
