package com.qualcomm.suapp.tracer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A line-oriented text file used as a log. Text is written as UTF-8. I/O errors are printed and
 * otherwise ignored, so a log that cannot be written never stops the caller.
 */
public class FileTracer {

	private final Path path;

	public FileTracer(String path) {
		this.path = Paths.get(path);
	}

	/**
	 * Creates the file, with its missing parent folders, or empties it if it exists.
	 */
	public synchronized void clear() {
		try {
			Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.write(path, new byte[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the text as one line, adding the line separator.
	 * @param text a line without its terminator.
	 * @param option how the file is opened, usually {@link StandardOpenOption#APPEND}.
	 */
	public void write(String text, OpenOption option) {
		write(text, option, false);
	}

	/**
	 * Writes the text; the file is created if it is missing.
	 * @param text the text to write.
	 * @param option how the file is opened, usually {@link StandardOpenOption#APPEND}.
	 * @param hasLineSeparator true if the text already ends with its line separator, so it is
	 * written as is; false to add one.
	 */
	public synchronized void write(String text, OpenOption option, boolean hasLineSeparator) {
		String line = hasLineSeparator ? text : text + System.lineSeparator();
		try {
			Files.write(path, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, option);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads all lines of the file.
	 * @param charsetName charset the file is decoded with.
	 * @return the lines, or an empty list if the file cannot be read.
	 */
	public synchronized List<String> read(String charsetName) {
		try {
			return Files.readAllLines(path, Charset.forName(charsetName));
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * @return true if the file is missing or has no content.
	 */
	public boolean isEmpty() {
		File file = path.toFile();
		return !file.exists() || file.length() == 0;
	}
}
