package com.qualcomm.suapp.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Copies resource folders of the application to the file system.
 */
public class ExportFiles {

	/**
	 * Copies a classpath folder with all of its content to the target folder, whether the folder
	 * is inside a jar or on disk. Existing files are overwritten.
	 * @param classpathDir the classpath folder, e.g. "/issues".
	 * @param target the folder that receives the content; it is created if needed.
	 * @throws IOException if a file cannot be read or written.
	 * @throws URISyntaxException if the resource location is not a valid URI.
	 */
	public static void copyFromJar(String classpathDir, Path target) throws IOException, URISyntaxException {
		URI uri = ExportFiles.class.getResource(classpathDir).toURI();
		FileSystem fileSystem = null;
		Path source;
		// Jar resources need a zip file system; one opened here is closed again at the end.
		if (uri.getScheme().equals("jar")) {
			try {
				source = FileSystems.getFileSystem(uri).getPath(classpathDir);
			} catch (FileSystemNotFoundException e) {
				fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
				source = fileSystem.getPath(classpathDir);
			}
		} else {
			source = Paths.get(uri);
		}
		try {
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(source)) {
				paths = walk.collect(Collectors.toList());
			}
			for (Path path : paths) {
				// The relative path is resolved as a string, since source and target may belong
				// to different file systems.
				Path destination = target.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(destination);
				} else {
					Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			if (fileSystem != null) {
				fileSystem.close();
			}
		}
	}
}
