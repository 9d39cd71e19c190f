/*
 * Builds a four-command systrace sequence for SDK levels below 18. generate() turns the selected
 * names into a --set-tags command using the tags map, then adds adb shell stop and adb shell
 * start, then a capture command that maps the selected names through the options map, adds
 * --no-cpu-sched unless sched is selected, and appends duration, buffer size and output file. Both
 * commands read the same selected list, so each name lands in whichever one knows it.
 */
package com.qualcomm.suapp.model;

import com.google.common.collect.ImmutableMap;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The class implements the Systrace interface based on JellyBean version
 * 
 */
public class SystraceJellyBeanLower implements SystraceCommand {

	private static final String OUTPUT = "output";
	private static final String DURATION = "duration";
	private static final String BUFFER = "buffer";
	private static final String ADB_SHELL_START = "adb shell start";
	private static final String ADB_SHELL_STOP = "adb shell stop";

	/**
	 * Prefixes for the constructor values: --time= and --buf-size= take the value joined directly,
	 * while -o takes it after a space.
	 */
	private static final Map<String, String> paramOptions = ImmutableMap.<String, String> builder().put(OUTPUT, "-o")
			.put(DURATION, "--time=").put(BUFFER, "--buf-size=").build();
	/**
	 * Selected names found here become standalone options on the second command instead of going
	 * into --set-tags. The scheduler is traced unless --no-cpu-sched is given, so that option is
	 * added when sched is not selected.
	 */
	private static final String NO_CPU_SCHED = "--no-cpu-sched";
	private static final Map<String, String> options = ImmutableMap.<String, String> builder()
			.put("freq", "--cpu-freq").put("membus", "--bus-utilization")
			.put("idle", "--cpu-idle").put("disk", "--disk").put("load", "--cpu-load").put("workq", "--workqueue")
			.build();
	/**
	 * Identity mapping that acts as the allowlist for --set-tags; names such as sched or freq are
	 * not in it and never reach the first command.
	 */
	private static final Map<String, String> tags = ImmutableMap.<String, String> builder().put("gfx", "gfx")
			.put("input", "input").put("view", "view").put("webview", "webview").put("wm", "wm").put("am", "am")
			.put("sync", "sync").put("audio", "audio").put("video", "video").put("camera", "camera").build();

	private List<String> selectedTags;
	private String path;
	private String output;
	private String duration;
	private String buffer;

	/**
	 * Constructor to initialize the systrace with selected tags and path.
	 * 
	 * @param path
	 * @param selectedTags
	 */
	public SystraceJellyBeanLower(String path, String output, String duration, String buffer, List<String> selectedTags) {
		this.selectedTags = selectedTags;
		this.path = path;
		this.output = output;
		this.duration = duration;
		this.buffer = buffer;
	}

	@Override
	public CommandModel generate() {
		// A null list gives null, not a model with default options.
		if (selectedTags != null) {
			final StringBuilder tagsBuilder = new StringBuilder();
			tagsBuilder.append("python ").append(this.path).append(" ");
			tagsBuilder.append("--set-tags  ");
			selectedTags.forEach((option) -> {
				String optionValue = tags.get(option);
				if (optionValue != null && !optionValue.isEmpty()) {
					tagsBuilder.append(optionValue).append(",");
				}
			});

			// Removes the last comma, which after at least one matched tag is the trailing
			// separator, e.g. gfx,input, becomes gfx,input.
			int indexComma = tagsBuilder.lastIndexOf(",");
			if (indexComma != -1) {
				tagsBuilder.replace(indexComma, indexComma + 1, "");
			}

			final StringBuilder optionsBuilder = new StringBuilder();
			optionsBuilder.append("python ").append(this.path).append(" ");
			// Example: tags gfx, freq and sched with duration 5, buffer 2048 and output out.html
			// give python <path> --set-tags  gfx and python <path> --cpu-freq --time=5
			// --buf-size=2048 -o out.html with a trailing space.
			selectedTags.forEach((option) -> {
				String optionValue = options.get(option);
				if (optionValue != null && !optionValue.isEmpty()) {
					optionsBuilder.append(optionValue).append(" ");
				}
			});
			if (!selectedTags.contains("sched")) {
				optionsBuilder.append(NO_CPU_SCHED).append(" ");
			}

			optionsBuilder.append(paramOptions.get(DURATION)).append(duration).append(" ");
			optionsBuilder.append(paramOptions.get(BUFFER)).append(buffer).append(" ");
			optionsBuilder.append(paramOptions.get(OUTPUT)).append(" ").append(output).append(" ");

			// The list keeps this order: tags set, stop, start, then capture.
			List<String> commands = new ArrayList<>();
			commands.add(tagsBuilder.toString());
			commands.add(ADB_SHELL_STOP);
			commands.add(ADB_SHELL_START);
			commands.add(optionsBuilder.toString());
			CommandModel model = new CommandModel();
			model.setCommandName(ResourceBundle.getBundle("resources/strings").getString("systrace"));
			model.setCommands(commands);
			return model;
		}

		return null;
	}

}
