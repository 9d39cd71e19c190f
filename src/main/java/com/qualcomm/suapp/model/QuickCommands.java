package com.qualcomm.suapp.model;

/**
 * The enum defines all command.
 * 
 */
public enum QuickCommands {
	/**
	 * Each constant takes a display name followed by one or more command lines, kept in the order
	 * given.
	 */
	LOGCAT("Logcat", "adb shell logcat"), 
	KERNEL_LOG("Kernel Log", "adb shell \"cat /proc/kmsg\""), 
	XLOG("Xlog", 
	"adb shell \"echo 1 > /sys/kernel/debug/mdp/xlog/enable\"", 
	"adb shell \"echo 1 > /sys/kernel/debug/mdp/xlog/reg_dump\"",
	"adb shell \"echo 1 > /sys/kernel/debug/mdp/xlog/panic\"", 
	"adb shell \"cat /proc/kmsg\""), 
	/**
	 * The pipe sits inside the quotes, so the filtering runs on the device, whatever the host.
	 */
	DUMP_CLOCKS("Dump Clocks", "adb shell \"cat /d/clk/clk_summary | grep -i mdss\""), 
	DUMPSYS("Dumpsys", "adb shell \"dumpsys SurfaceFlinger\""),
	/**
	 * The {path} in the pull lines is the Wildcards.PATH placeholder for the local directory.
	 */
	DSI_DUMPS("DSI Dumps",
			"adb shell \"cat /d/dsi*/dsi-ctrl-0/state_info 2>&1 | tee /sdcard/dsi_ctrl_state_info_0.txt\"",
			"adb pull /sdcard/dsi_ctrl_state_info_0.txt \"{path}dsi_ctrl_state_info_0.txt \"",
			"adb shell \"cat /d/dsi*/dsi-ctrl-0/reg_dump 2>&1 | tee /sdcard/dsi_ctrl_reg_0.txt\"",
			"adb pull /sdcard/dsi_ctrl_reg_0.txt \"{path}dsi_ctrl_reg_0.txt \"",
			"adb shell \"cat /d/dsi*/dsi-ctrl-1/state_info 2>&1 | tee /sdcard/dsi_ctrl_state_info_1.txt\"",
			"adb pull /sdcard/dsi_ctrl_state_info_1.txt \"{path}dsi_ctrl_state_info_1.txt \"",
			"adb shell \"cat /d/dsi*/dsi-ctrl-1/reg_dump 2>&1 | tee /sdcard/dsi_ctrl_reg_1.txt\"",
			"adb pull /sdcard/dsi_ctrl_reg_1.txt \"{path}dsi_ctrl_reg_1.txt \""),
	ENABLE_SDM_LOGS("Enable SDM Logs",
			"adb shell \"vndservice call display.qservice 15 i32 0 i32 1 i32 1\"");

	private final String[] command;
	private final String commandName;
	/**
	 * Selection lives on the enum constant itself, so it is shared by every user of that constant.
	 */
	private boolean isSelected = false;

	/**
	 * This will initialize the command
	 * 
	 * @param commandName
	 * @param command
	 */
	QuickCommands(String commandName, String... command) {
		this.commandName = commandName;
		this.command = command;
	}

	/**
	 * Get Commands
	 * 
	 * @return
	 */
	public String[] getCommands() {
		return command;
	}

	/**
	 * Get command name.
	 * 
	 * @return
	 */
	public String getCommandName() {
		return commandName;
	}

	/**
	 * Get the selected command
	 * 
	 * @return
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Set the selected command.
	 * 
	 * @param isSelected
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
