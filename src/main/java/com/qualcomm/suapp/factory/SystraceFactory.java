/*
 * Chooses the systrace command builder by device SDK level after passing the script path and
 * output file through OSUtils.getScapedSpacePath, then returns the model that builder generates.
 */
package com.qualcomm.suapp.factory;

import com.qualcomm.suapp.model.SystraceJellyBeanLower;
import com.qualcomm.suapp.model.SystraceJellyBeanUpper;
import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.util.List;

public class SystraceFactory {
	static final int JELLY_BEAN_43_SDK = 18;

	public static CommandModel getCommand(int sdkVersion, String systracePath, String outputFile, String time, String size, List<String> tags) {
		systracePath = OSUtils.getScapedSpacePath(systracePath);
		outputFile = OSUtils.getScapedSpacePath(outputFile);
		// SDK 18 and above uses the single-command upper builder, 3 to 17 the lower builder, and
		// anything below 3 gives null; SDK 17, for example, goes to the lower builder.
		if (sdkVersion >= JELLY_BEAN_43_SDK) {
			SystraceJellyBeanUpper jbUpper = new SystraceJellyBeanUpper(systracePath, outputFile, time, size, tags);
			return jbUpper.generate();
		} else if (sdkVersion >= 3 && sdkVersion < JELLY_BEAN_43_SDK) {
			SystraceJellyBeanLower jbLower = new SystraceJellyBeanLower(systracePath, outputFile, time, size, tags);
			return jbLower.generate();
		} else {
			return null;
		}
	}
}
