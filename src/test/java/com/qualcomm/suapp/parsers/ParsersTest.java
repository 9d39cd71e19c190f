package com.qualcomm.suapp.parsers;

import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.controller.ActionListTest;
import com.qualcomm.testsupport.Fx;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.qualcomm.suapp.controller.ActionListTest.ALPHA;
import static com.qualcomm.suapp.controller.ActionListTest.STRINGS;
import static com.qualcomm.suapp.controller.ActionListTest.clearWorkspace;
import static com.qualcomm.suapp.controller.ActionListTest.deviceFile;
import static com.qualcomm.suapp.controller.ActionListTest.doubleClick;
import static com.qualcomm.suapp.controller.ActionListTest.ensureOnline;
import static com.qualcomm.suapp.controller.ActionListTest.fillParameters;
import static com.qualcomm.suapp.controller.ActionListTest.items;
import static com.qualcomm.suapp.controller.ActionListTest.openOption;
import static com.qualcomm.suapp.controller.ActionListTest.read;
import static com.qualcomm.suapp.controller.ActionListTest.restoreDeviceFile;
import static com.qualcomm.suapp.controller.ActionListTest.run;
import static com.qualcomm.suapp.controller.ActionListTest.waitWorkspaceLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * S9: the four parsers, each reached through a command of the shipped chipset files (Android 12,
 * sm8150) on the stand-in device Alpha; also hex register addresses in the CSV (they were skipped)
 * and the calibration parser's errors (they were posted as java.lang.Error and lost).
 */
public class ParsersTest {

    private static final String REGISTERS = "sys/kernel/debug/regmap/tasha-slim-pgd/registers";
    private static final String CSV = "sdcard/wcd_registers_params.csv";

    private static List<Window> before;
    private static Stage main;

    @BeforeAll
    static void startApp() {
        before = MainAppTest.openWindows();
        main = ActionListTest.startMain();
    }

    @AfterAll
    static void closeApp() throws IOException {
        restoreDeviceFile(ALPHA, REGISTERS);
        restoreDeviceFile(ALPHA, CSV);
        MainAppTest.closeWindowsOpenedSince(before);
    }

    @Test
    void eachParserOfTheShippedFilesGivesItsResult() throws IOException {
        ensureOnline(main);
        // REGISTER_CSV: a pushed CSV with a hex address is written to the codec, then removed.
        Path csv = Files.createTempFile("registers", ".csv");
        Files.write(csv, "0x0011;0x04\n0x021F,0x0A\n".getBytes(StandardCharsets.UTF_8));
        openOption(main, "AUDIO", "Speaker calibration and codec registers", "Codec registers and calibration");
        doubleClick(main, "Push register CSV");
        fillParameters(main, csv.toString());
        Path deviceCsv = deviceFile(ALPHA, CSV);
        Fx.waitUntil("CSV pushed", () -> read(deviceCsv).contains("0x021F,0x0A"));
        doubleClick(main, "Load registers from CSV");
        Path registers = deviceFile(ALPHA, REGISTERS);
        Fx.waitUntil("registers written and the CSV removed", () -> read(registers).contains("021f: 0a")
                && !Files.exists(deviceCsv));

        // AUDIO_CHECK_SVS2_MODE: 021F = 0A is not an SVS2 value; the shipped 05 is.
        openOption(main, "AUDIO", "No sound from speaker", "Speaker checks");
        clearWorkspace(main);
        doubleClick(main, "Check SVS2 mode");
        waitWorkspaceLine(main, STRINGS.getString("wsdpModeSVS2Off"));
        restoreDeviceFile(ALPHA, REGISTERS);
        doubleClick(main, "Check SVS2 mode");
        waitWorkspaceLine(main, STRINGS.getString("wsdpModeSVS2On"));

        // COMMON_PULL_LS_FILES: every listed file is pulled into the working directory.
        Path workDir = Paths.get(System.getProperty("user.dir"));
        for (String f : new String[]{"audio_dump_1.txt", "audio_dump_2.txt"}) {
            Files.deleteIfExists(workDir.resolve(f));
        }
        openOption(main, "AUDIO", "Speaker calibration and codec registers", "Audio dumps");
        doubleClick(main, "Pull audio dumps");
        Fx.waitUntil("dumps pulled", () -> Files.exists(workDir.resolve("audio_dump_1.txt"))
                && Files.exists(workDir.resolve("audio_dump_2.txt")));
    }

    @Test
    void theCalibrationFileIsReadAndAWrongSizeIsReported() throws IOException {
        ensureOnline(main);
        Path cal = Files.createTempFile("audio", ".cal");
        Files.write(cal, new byte[]{0, 0, 0, 7, 0x40, 6, 0, 0});
        Path wrong = Files.createTempFile("wrong", ".cal");
        Files.write(wrong, new byte[]{1, 2, 3});
        openOption(main, "AUDIO", "Speaker calibration and codec registers", "Codec registers and calibration");

        doubleClick(main, "Read speaker calibration");
        chooseFile(cal, "--name", "Audio Calibration File Path");
        waitWorkspaceLine(main, "Left speaker R0 = 7.0");
        waitWorkspaceLine(main, "\nLeft speaker T0 = 25.0");

        doubleClick(main, "Read speaker calibration");
        chooseFile(wrong, "--name", "Audio Calibration File Path");
        Fx.waitUntil("size error in the Error tab", () -> items(main, "#errorContent")
                .equals(Collections.singletonList("The audio.cal file size should be 8 or 16 bytes")));

        // A cancelled chooser reads nothing and reports nothing.
        doubleClick(main, "Read speaker calibration");
        chooseFile(null, "--name", "Audio Calibration File Path");
        Fx.sleep(1500);
        assertEquals(Collections.singletonList("The audio.cal file size should be 8 or 16 bytes"), items(main, "#errorContent"));
    }

    /**
     * Types the path into the platform file chooser that xdotool finds with the search arguments
     * (for instance "--name", its title), as a user does. While the chooser is open the FX thread
     * runs no other task, so this polls the display only. A null file cancels the chooser.
     */
    public static void chooseFile(Path file, String... search) {
        List<String> command = new ArrayList<>(List.of("xdotool", "search"));
        command.addAll(List.of(search));
        chooseInWindow(file, command.toArray(new String[0]));
    }

    /** As chooseFile, for the chooser whose window id the given command prints. */
    public static void chooseInWindow(Path file, String... finder) {
        String window = "";
        for (long end = System.currentTimeMillis() + 20000; window.isEmpty() && System.currentTimeMillis() < end; ) {
            Fx.sleep(200);
            window = run(finder).trim();
        }
        assertFalse(window.isEmpty(), "file chooser not shown");
        run("xdotool", "windowfocus", "--sync", window.split("\\s+")[0]);
        Fx.sleep(300);
        if (file == null) {
            run("xdotool", "key", "Escape");
            return;
        }
        run("xdotool", "key", "ctrl+l");
        Fx.sleep(300);
        run("xdotool", "type", "--delay", "20", file.toString());
        Fx.sleep(300);
        run("xdotool", "key", "Return");
    }
}
