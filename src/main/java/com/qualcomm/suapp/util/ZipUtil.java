package com.qualcomm.suapp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the content of a folder.
 */
public class ZipUtil {

	/**
	 * Zips every file under the source folder into the destination zip, with entry names relative
	 * to the folder. The parent folder of the zip is created if needed, and an existing zip is
	 * overwritten.
	 * @param srcFolder folder whose files are zipped.
	 * @param destZipFile path of the zip file to write.
	 * @return true if the zip was written, false otherwise.
	 */
	public boolean zipFiles(String srcFolder, String destZipFile) {
		Path source = Paths.get(srcFolder);
		File destination = new File(destZipFile);
		if (destination.getParentFile() != null) {
			destination.getParentFile().mkdirs();
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(source)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destination))) {
			for (Path file : files) {
				// Zip entries always use "/" as separator.
				String entryName = source.relativize(file).toString().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(entryName));
				Files.copy(file, zip);
				zip.closeEntry();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
