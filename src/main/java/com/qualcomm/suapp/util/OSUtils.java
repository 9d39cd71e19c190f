package com.qualcomm.suapp.util;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Operating system dependent helpers for the shell commands and the system tray.
 */
public class OSUtils {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	/**
	 * @return true when running on Windows.
	 */
	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	/**
	 * Joins two arrays, the first one in front.
	 * @param first first elements.
	 * @param second elements appended after the first ones.
	 * @return a new array with both.
	 */
	public static String[] concat(String[] first, String[] second) {
		String[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Makes a path with spaces usable as one argument of a shell command line: quoted on Windows,
	 * spaces escaped with a backslash elsewhere. A path without spaces is returned as is.
	 * @param path file or directory path.
	 * @return the path ready for the command line.
	 */
	public static String getScapedSpacePath(String path) {
		if (path == null || !path.contains(" ")) {
			return path;
		}
		if (isWindows()) {
			return "\"" + path + "\"";
		}
		return path.replace(" ", "\\ ");
	}

	/**
	 * Same as {@link #getScapedSpacePath(String)} for the file name inside a directory.
	 * @param directory directory path, ending with a separator.
	 * @param fileName name of the file in the directory.
	 * @return the joined path ready for the command line.
	 */
	public static String getScapedSpacePath(String directory, String fileName) {
		return getScapedSpacePath(directory + fileName);
	}

	/**
	 * @return the text shown after the directory in the terminal prompt.
	 */
	public static String getTerminalDirSeparator() {
		return isWindows() ? ">" : "$ ";
	}

	/**
	 * @return the shell command that prints the current directory.
	 */
	public static String getCurrentDirCommand() {
		return isWindows() ? "cd" : "pwd";
	}

	/**
	 * Shows a message balloon from a system tray icon. The icon stays in the tray until the
	 * application exits.
	 * @param title title of the message.
	 * @param text text of the message.
	 * @throws AWTException if the icon cannot be added to the tray.
	 * @throws IOException if the icon image cannot be read.
	 */
	public static void displayTray(String title, String text) throws AWTException, IOException {
		Image image = ImageIO.read(OSUtils.class.getResourceAsStream("/images/img_qualcomm_2.png"));
		TrayIcon trayIcon = new TrayIcon(image, title);
		trayIcon.setImageAutoSize(true);
		SystemTray.getSystemTray().add(trayIcon);
		trayIcon.displayMessage(title, text, TrayIcon.MessageType.INFO);
	}
}
