package com.qualcomm.suapp.parsers.audio;

import com.qualcomm.suapp.controller.WorkspaceController;
import com.qualcomm.suapp.parsers.StrategyParser;
import com.qualcomm.suapp.parsers.TemplateParser;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a registers CSV and loads the registers to the codec driver.
 *
 * This implementation accepts semicolon or comma separated values with 0x prefix for the registers addresses.
 */
@StrategyParser.ParserInfo(name = "REGISTER_CSV")
public class RegistersCSVParserImpl extends TemplateParser {
  /**
   * Needs "0x" plus hex digits, then ";" or ",", then "0x".
   */
  private static final String CSV_REGISTER_FILTER = "0x[0-9a-f]*[;,]0x[0-9a-f]*";
  // characters that could break out of the quoted shell command
  private static final Pattern UNSAFE_SHELL_CHARS = Pattern.compile("['\"`$\\\\]");

  @Override
  protected void prepare() {
    // Nothing to prepare.
  }

  /**
   * The lines become adb commands that run directly instead of a dispatched result.
   */
  @Override
  protected synchronized boolean decompose() {
    if (content == null || content.isEmpty()) {
      return false;
    } else {
      // The list always ends with the rm command, so it runs even when no line produced a register
      // write.
      List<String> commandToExecuteList = new ArrayList<>();

      for (String line : content) {
        if (line != null && !line.trim().isEmpty()) {
          Pattern pattern = Pattern.compile(CSV_REGISTER_FILTER, Pattern.CASE_INSENSITIVE);
          Matcher matcher = pattern.matcher(line);

          if (matcher.find()) {
            // Semicolons are tried first; a comma split is used only when the line has no
            // semicolon.
            String[] splitRegister = line.split(";");

            if (splitRegister.length == 1) {
              splitRegister = line.split(",");
            }

            // Only the first two fields are used; extra fields are ignored.
            if (splitRegister.length > 1 && isShellSafe(splitRegister[0]) && isShellSafe(splitRegister[1])) {
              // Each value sits in single quotes inside a double-quoted command, which is why
              // isShellSafe rejects quotes, backticks, "$" and backslashes.
              commandToExecuteList.add("adb shell \"echo \'" + splitRegister[0] + "\' \'" +
                  splitRegister[1] + "\' > /sys/kernel/debug/regmap/tasha-slim-pgd/registers" + "\"");
            }
          }
        }
      }

      // delete the parameter file from /sdcard/
      commandToExecuteList.add("adb shell rm /sdcard/wcd_registers_params.csv");

      CommandModel cmd = new CommandModel();
      cmd.setCommands(commandToExecuteList);

      WorkspaceController.get().executeCommand(cmd, null);
    }
    return true;
  }

  private boolean isShellSafe(String value) {
    return !UNSAFE_SHELL_CHARS.matcher(value).find();
  }

  /**
   * result is never filled here, and this override keeps a WorkspaceEvent from ever being posted.
   */
  @Override
  protected void dispatch() {
    /* Avoids dispatching content */
  }
}
