package com.qualcomm.suapp.model;

import com.google.common.collect.ImmutableMap;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The class implements the Systrace interface based on JellyBean version 4.3
 * 
 */
public class SystraceJellyBeanUpper implements SystraceCommand {

	static final String OUTPUT = "output";
	static final String DURATION = "duration";
	static final String BUFFER = "buffer";

	/**
	 * Same prefixes as the lower builder: --time= and --buf-size= take the value directly, -o
	 * takes a space.
	 */
	private static final Map<String, String> options = ImmutableMap.of(OUTPUT, "-o", DURATION, "--time=", BUFFER,
			"--buf-size=");
	/**
	 * Every name, including sched, freq, idle and load, is passed by name on the single command
	 * line.
	 */
	private static final Map<String, String> tags = ImmutableMap.<String, String> builder().put("gfx", "gfx")
			.put("input", "input").put("view", "view").put("webview", "webview").put("wm", "wm").put("am", "am")
			.put("audio", "audio").put("video", "video").put("camera", "camera").put("hal", "hal").put("res", "res")
			.put("dalvik", "dalvik").put("rs", "rs").put("sched", "sched").put("freq", "freq").put("membus", "membus")
			.put("idle", "idle").put("disk", "disk").put("load", "load").put("sync", "sync").put("workq", "workq")
			.build();
	private List<String> selectedTags;
	private StringBuilder cmdBuilder;

	/**
	 * Constructor to initialize the systrace with the selected tags
	 * 
	 * @param path
	 * @param duration
	 * @param buffer
	 * @param output
	 * @param selectedTags
	 */
	public SystraceJellyBeanUpper(String path, String output, String duration, String buffer, List<String> selectedTags) {
		// Fixed options come first and tag names follow, e.g. python systrace.py --time=5
		// --buf-size=2048 -o out.html gfx view.
		cmdBuilder = new StringBuilder();
		cmdBuilder.append("python " + path + " ");
		cmdBuilder.append(options.get(DURATION) + duration + " ");
		cmdBuilder.append(options.get(BUFFER) + buffer + " ");
		cmdBuilder.append(options.get(OUTPUT) + " " + output + " ");
		this.selectedTags = selectedTags;
	}

	@Override
	public CommandModel generate() {
		// Null tags still give a command with only the fixed options; unknown tag names are
		// skipped. Tags go to a copy, so each call gives the same command.
		final StringBuilder cmd = new StringBuilder(cmdBuilder);
		if (selectedTags != null) {
			selectedTags.forEach((tag) -> {
				String tagValue = tags.get(tag);
				if (tagValue != null && !tagValue.isEmpty()) {
					cmd.append(tagValue + " ");
				}
			});
		}
		List<String> commands = new ArrayList<>();
		commands.add(cmd.toString());
		CommandModel model = new CommandModel();
		model.setCommandName(ResourceBundle.getBundle("resources/strings").getString("systrace"));
		model.setCommands(commands);
		return model;
	}
}
