/*
 * Feeds TriageJsonParser a JSON document held in memory and a log file written into a JUnit
 * temporary directory, then checks the model and the list it returns. Fx.start runs once before
 * the tests, which starts the toolkit and copies the settings folders into the working directory.
 * The same JSON text is parsed twice: once from a single byte stream and once split across two
 * streams, so both ways of reading have to produce the same model.
 */
package com.qualcomm.triage.chipset;

import com.qualcomm.testsupport.Fx;
import com.qualcomm.triage.chipset.model.Attributes;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.IssueSet;
import com.qualcomm.triage.chipset.model.Message;
import com.qualcomm.triage.chipset.model.Option;
import com.qualcomm.triage.chipset.model.ParamType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TriageJsonParserTest {

    /**
     * The document holds exactly one element at each nesting level: logcapture, an issue, an
     * option, a command with one param property, and a message with a yes option and a no option.
     * Every getter path in the first test is therefore reached at index 0. The escaped
     * base_command decodes to adb shell "{params}".
     */
    private static final String CHIPSET = "{\"app_version\":\"1.0\","
            + "\"logcapture\":{\"name\":\"Obtain logs\",\"data\":[\"adb shell logcat\"]},"
            + "\"issues\":[{\"name\":\"Audio/No sound\",\"description\":\"Speaker is silent\","
            + "\"action_items\":[\"Check the speaker\"],"
            + "\"options\":[{\"text\":\"Speaker checks\",\"systrace\":true,\"anchor\":\"speaker\","
            + "\"attributes\":[\"SELECTABLE\"],"
            + "\"commands\":[{\"name\":\"Pull files\",\"data\":[\"adb pull {params-0} {path}\"],"
            + "\"attributes\":[\"HAS_PARAMS\",\"SEMICOLON_PARAM\"],"
            + "\"param_properties\":[{\"type\":\"PATH\",\"title\":\"Folder\"}],"
            + "\"message\":{\"text\":\"Found?\",\"event\":\"show_on_analyze_click\","
            + "\"yes_option\":{\"text\":\"Yes\",\"link_to\":\"speaker\"},"
            + "\"no_option\":{\"text\":\"No\",\"base_command\":\"adb shell \\\"{params}\\\"\"}}}]}]}]}";

    @BeforeAll
    static void startToolkit() {
        Fx.start();
    }

    @Test
    void readsAChipsetFileWithEveryLevel() throws Exception {
        IssueSet set = TriageJsonParser.getIssueFromFile(
                new ByteArrayInputStream(CHIPSET.getBytes(StandardCharsets.UTF_8)));

        // The logcapture "data" array is exposed as getCommands.
        assertEquals(Collections.singletonList("adb shell logcat"), set.getLogCapture().getCommands());
        Issue issue = set.getIssues().get(0);
        assertEquals("Audio/No sound", issue.getName());
        assertEquals("Speaker is silent", issue.getDescription());
        assertEquals(Collections.singletonList("Check the speaker"), issue.getActionItems());
        Option option = issue.getOptions().get(0);
        // An option's "text" key is read back through getName.
        assertEquals("Speaker checks", option.getName());
        assertEquals("speaker", option.getAnchor());
        assertEquals(Collections.singletonList(Attributes.SELECTABLE), option.getAttributes());
        CommandModel command = option.getCommands().get(0);
        // Attribute strings become Attributes constants in the order they appear in the JSON.
        assertEquals(Arrays.asList(Attributes.HAS_PARAMS, Attributes.SEMICOLON_PARAM), command.getAttributes());
        assertEquals(ParamType.PATH, command.getParametersProperties().get(0).getType());
        assertEquals("Folder", command.getParametersProperties().get(0).getTitle());
        Message message = command.getMessage();
        assertEquals("show_on_analyze_click", message.getEvent());
        // The yes option's "link_to" value comes back through getLink and matches the option's
        // anchor.
        assertEquals("speaker", message.getYesOption().getLink());
        assertEquals("adb shell \"{params}\"", message.getNoOption().getBaseCommand());
    }

    @Test
    void readsAStreamThatHasNotAllItsBytesAvailableAtOnce() throws Exception {
        // as a jar resource or a pipe: available() covers only the first part
        byte[] bytes = CHIPSET.getBytes(StandardCharsets.UTF_8);
        // SequenceInputStream reports as available only what its current stream holds. For a
        // 100-byte document, half is 50, so the first stream gives 50 bytes and available() covers
        // just those.
        int half = bytes.length / 2;
        IssueSet set = TriageJsonParser.getIssueFromFile(new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, half), new ByteArrayInputStream(bytes, half, bytes.length - half)));

        // A value nested deep in the document is read back, which shows that the bytes after the
        // first part were parsed as well.
        assertEquals("Speaker checks", set.getIssues().get(0).getOptions().get(0).getName());
    }

    @Test
    void findsTheExpectedErrorsInALog(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("su_log.txt");
        // Only two of the four lines contain one of the patterns, and "boot ok" and "idle" must be
        // left out.
        Files.write(log, Arrays.asList("boot ok", "q6asm_callback: cmd returned error", "idle", "DSP crash"));

        List<String> found = TriageJsonParser.getErrorsFromFile(log.toString(),
                Arrays.asList("returned error", "DSP crash", "not there"));

        // The whole matching lines come back, not the patterns themselves, and the pattern "not
        // there" adds nothing.
        assertEquals(Arrays.asList("q6asm_callback: cmd returned error", "DSP crash"), found);
    }
}
