/*
 * Reads and writes the triage JSON with Gson, and lists the issue-set folders found either on the
 * classpath, including inside a jar, or in an outside directory. It also scans text files for
 * lines that contain expected error strings. Every Gson instance here handles only fields marked
 * with @Expose, so reading fills only the annotated fields and writing emits only those. All
 * methods are static and share no state, so they can be called in any order.
 */
package com.qualcomm.triage.chipset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualcomm.suapp.MainApp;
import com.qualcomm.triage.chipset.model.IssueSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TriageJsonParser {
	
	/**
	 * Reads the whole stream into memory and decodes it as UTF-8 before Gson maps it onto an
	 * IssueSet. The stream is left open, so the caller still owns it and must close it.
	 */
	public static IssueSet getIssueFromFile(InputStream input) throws IOException {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        byte [] buffer = input.readAllBytes();
        
        return gson.fromJson(new String(buffer, "UTF-8"), IssueSet.class);
	}
    
    /**
     * Opens the file once for each expected error and appends every line that contains that error
     * to one shared result list. Results follow the order of the expected errors, so a line
     * holding two of them appears twice. ISO-8859-1 maps every byte to a char, so bytes that are
     * not valid UTF-8 cannot make the read fail. On an IOException the stack trace is printed and
     * the lines gathered so far are returned.
     */
    public static List<String> getErrorsFromFile(String filePath, List<String> expectedErrors) {
        List<String> result = new ArrayList<>();
        try {
            for (String error : expectedErrors) {
                Stream<String> lines = Files.lines(Paths.get(filePath), StandardCharsets.ISO_8859_1);
                // The supplier hands back the same result list each time, so matches pile up
                // across the loop instead of landing in a new list.
                lines.filter(x -> x.contains(error)).collect(Collectors.toCollection(() -> result));
                lines.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    
    /**
     * Returns the names of the entries directly under a classpath folder, leaving out "utilities"
     * and "issues" in any letter case and removing any '/' from each name. A depth of 1 yields the
     * folder itself as well as its direct children, files and folders alike. The result stays null
     * when no folder path is resolved or when a URI or IO error occurs.
     */
    public static List<String> getIssueSetList(String jsonPath) {
        List<String> directories = new ArrayList<>();
        Path folderPath;
        List<String> filteredResult = null;
        FileSystem fileSystem = null;
        try {
            URI uri = MainApp.class.getResource(jsonPath).toURI();
            folderPath = null;
            // A jar: URI can only be walked through a zip file system. getFileSystem reuses one
            // that is already open, and newFileSystem opens one when none exists yet.
            if (uri.getScheme().equals("jar")) {
                try {
                    fileSystem = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                if (fileSystem != null) {
                    // Inside the jar, the path is taken from jsonPath as given, not from the URI.
                    folderPath = fileSystem.getPath(jsonPath);
                }
            } else {
                folderPath = Paths.get(uri);
            }

            if (folderPath != null) {
                try (Stream<Path> walk = Files.walk(folderPath, 1)) {
                    walk.forEach(p -> directories.add(p.getFileName().toString()));
                }
                filteredResult = directories.stream()
                        .filter(s -> !s.equalsIgnoreCase("utilities") &&
                                !s.equalsIgnoreCase("issues"))
                        .map(s -> s.replace("/", ""))
                        .collect(Collectors.toList());
            }
            // Closes the jar file system whether this call opened it or found it already open, so
            // a later call opens it again.
            if (fileSystem != null) {
                fileSystem.close();
            }
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }
        return filteredResult;
    }

    public static void toJson(Object object, File outputFile) throws IOException {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting()
                .create();
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputFile),
                StandardCharsets.UTF_8);
        writer.write(gson.toJson(object));
        writer.close();
    }

    /**
     * Joins the lines without separators before parsing. JSON line breaks only separate tokens, so
     * the parsed value is unchanged. Closing the reader in try-with-resources also closes
     * inputFile.
     */
    public static <T> T fromJson(Class<T> bean, InputStream inputFile) throws IOException {

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        StringBuilder stringBuilder = new StringBuilder();
		String line;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile, "UTF-8"))) {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		}
		return gson.fromJson(stringBuilder.toString(), bean);
	}

    /**
     * Keeps only direct subdirectories, by name. listFiles returns null when the path is not a
     * readable directory, and the result is then an empty list.
     */
    public static List<String> getIssueSetListFromExternal(String chipsetPath) {
        List<String> directories = new ArrayList<>();
        File chipsetFile = new File(chipsetPath);
        File[] fileList = chipsetFile.listFiles();
        if (fileList != null) {
            directories = Arrays.stream(fileList)
                    .filter(f -> f != null && f.isDirectory())
                    .map(File::getName)
                    .collect(Collectors.toList());
        }
        return directories;
    }

}
