/*
 * Builds a two-step adb command model: the first command captures the screen to a fixed file on
 * the device, and the second pulls that file into the given directory under a timestamped name.
 */
package com.qualcomm.suapp.factory;

import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

public class ScreencapFactory {

	public static CommandModel generate(String directoryPath) {
		// A null or empty directory gives null instead of a model.
		if (directoryPath == null || directoryPath.isEmpty()) {
			return null;
		}
		// The stamp has second precision, so two captures in the same second get the same file
		// name.
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String fileName = "screencap-" + date + ".png";
		List<String> commands = new ArrayList<>();
		commands.add("adb shell screencap -p /sdcard/smartutility_screencap.png");
		directoryPath = OSUtils.getScapedSpacePath(directoryPath, fileName);
		commands.add("adb pull /sdcard/smartutility_screencap.png " + directoryPath);
		CommandModel commandModel = new CommandModel();
		commandModel.setCommandName(ResourceBundle.getBundle(
				"resources/strings").getString("screencap"));
		commandModel.setCommands(commands);
		return commandModel;
	}
}
