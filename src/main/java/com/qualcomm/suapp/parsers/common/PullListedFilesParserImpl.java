package com.qualcomm.suapp.parsers.common;

import com.qualcomm.suapp.controller.WorkspaceController;
import com.qualcomm.suapp.parsers.StrategyParser;
import com.qualcomm.suapp.parsers.TemplateParser;
import com.qualcomm.suapp.util.OSUtils;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to pull the files listed in the parsed output.
 */

@StrategyParser.ParserInfo(name = "COMMON_PULL_LS_FILES")
public class PullListedFilesParserImpl extends TemplateParser {
    /**
     * <code>BLACK_LIST_FILTER</code> The invalid string
     */
    private static final String BLACK_LIST_FILTER = ":.*(no such file or directory)";

    @Override
    protected void prepare() {
    }

    @Override
    protected synchronized boolean decompose() {
        if (content != null && !content.isEmpty()) {

            List<String> filesToPull = new ArrayList<String>();

            for (String line : content) {

                if(line != null && !line.trim().isEmpty()){

                    // The pattern is compiled for every line; it drops lines with a colon followed
                    // later by "no such file or directory", in any letter case, so error lines
                    // from a listing are not pulled.
                    Pattern p = Pattern.compile(BLACK_LIST_FILTER, Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(line);
                    if(!m.find()){
                        // Trimmed first so surrounding whitespace is not quoted into the path. A
                        // null result drops just this line; the other lines are still pulled.
                        String path = quoteArgument(line.trim());
                        if (path != null) {
                            filesToPull.add("adb pull " + path);
                        }
                    }

                }

            }

            // execute the pull commands
            if (!filesToPull.isEmpty()) {
                // All pull commands go into one CommandModel, so one call to executeCommand
                // handles them all.
                CommandModel cmd = new CommandModel();
                cmd.setCommands(filesToPull);
                WorkspaceController.get().executeCommand(cmd,null);
                return true;
            }
        }
        // Returned for null or empty content, and when every line was blank, filtered out or could
        // not be quoted.
        return false;
    }

    @Override
    protected void dispatch() {

    }

    /**
     * Quotes a file path so that the command shell passes it to adb as a single literal argument.
     * Returns null when the path cannot be expressed as a quoted argument for the current shell.
     */
    private static String quoteArgument(String value) {
        if (OSUtils.isWindows()) {
            // A path containing a double quote cannot be wrapped in double quotes, so null is
            // returned instead of a command.
            return value.indexOf('"') < 0 ? "\"" + value + "\"" : null;
        }
        // Single-quote wrapping for POSIX shells: each ' ends the quote, adds an escaped quote and
        // reopens it. For example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
