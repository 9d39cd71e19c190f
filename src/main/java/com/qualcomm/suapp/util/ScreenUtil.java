package com.qualcomm.suapp.util;

import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

/**
 * Utility class for common logic of {@link Screen} usage.
 */
public class ScreenUtil {
	
	/**
	 * Checks if screen is a dual screen mode.
	 * @return true if is dual screen, false otherwise.
	 */
	public static boolean isDualScreen() {
		return Screen.getScreens().size() > 1;
	}
	
	/**
	 * Returns a {@link Rectangle2D} spanning the combined width of all screens and
	 * the visual max Y of the specified monitor.
	 * @param monitorId id of monitor {@link Screen}.
	 * @return {@link Rectangle2D} for the specified id, or null on failure.
	 */
	public static Rectangle2D getBounds(int monitorId) {
		try {
			ObservableList<Screen> screens = Screen.getScreens();
			double width = 0;
			for (Screen screen : screens) {
				width += screen.getBounds().getWidth();
			}
			// The width is the sum of all screen widths from x 0; two 1920-wide screens give 3840.
			// The height is only this monitor's visual max Y.
			return new Rectangle2D(0, 0, width, Screen.getScreens().get(monitorId).getVisualBounds().getMaxY());
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns current screen {@link Screen} id of specified x axis.
	 * @param currentXPosition x position in a screen.
	 * @return id of {@link Screen}.
	 */
	public static int getCurrentMonitorId(double currentXPosition) {
		int monitorId = 0;
		for (Screen screen : Screen.getScreens()) {
			// Both ends are inclusive, so an x on the shared edge of two screens goes to the
			// earlier screen in the list.
			if (screen.getVisualBounds().getMinX() <= currentXPosition
					&& currentXPosition <= screen.getVisualBounds().getMinX() + screen.getVisualBounds().getWidth()) {
				break;
			}
			monitorId++;
		}
		// Prevent case where monitorId is bigger than available monitors.
		if (monitorId > Screen.getScreens().size() - 1) {
			monitorId = getSmallerMonitorId();
		}
		return monitorId;
	}
	
	/**
	 * Returns minimum X of the {@link Screen} list regarding of device screen mode.
	 * @return minimum X.
	 */
	public static double getMinX() {
		double minX;
		ObservableList<Screen> screenList = Screen.getScreens();
		// get(0) throws if no screens are listed.
		minX = screenList.get(0).getVisualBounds().getMinX();
		for (Screen screen : screenList) {
			if (screen.getVisualBounds().getMinX() < minX) {
				minX = screen.getVisualBounds().getMinX();
			}
		}
		return minX;
	}
	
	/**
	 * Returns maximum X of the {@link Screen} list regarding of device screen mode.
	 * @return maximum X.
	 */
	public static double getMaxX() {
		double maxX;
		ObservableList<Screen> screenList = Screen.getScreens();
		maxX = screenList.get(0).getVisualBounds().getMaxX();
		for (Screen screen : screenList) {
			if (screen.getVisualBounds().getMaxX() > maxX) {
				maxX = screen.getVisualBounds().getMaxX();
			}
		}
		return maxX;
	}
	
	/**
	 * Returns the id of the monitor with the smallest visual height from {@link Screen}.
	 * @return Smallest monitor id.
	 */
	private static int getSmallerMonitorId() {
		int monitorId = 0;
		double minHeight;
		ObservableList<Screen> screenList = Screen.getScreens();
		minHeight = screenList.get(0).getVisualBounds().getHeight();
		for (int i = 1; i < screenList.size(); i++) {
			// The comparison is strict, so a tie keeps the lower index.
			if (screenList.get(i).getVisualBounds().getHeight() < minHeight) {
				minHeight = screenList.get(i).getVisualBounds().getHeight();
				monitorId = i;
			}
		}
		return monitorId;
	}
}
