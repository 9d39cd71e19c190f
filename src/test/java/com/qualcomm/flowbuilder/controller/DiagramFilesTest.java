/*
 * Drives the real flow builder window to check saving and reopening diagrams, the unsaved-changes
 * questions asked on tab close and on quit, importing a chipset JSON into one diagram per issue,
 * and exporting a project back to a chipset file. One Stage and the TabsController singleton are
 * started once in startApp and shared by every test, so most tests end by clearing the tab pane to
 * leave no tabs for the next one. Diagrams are opened through open, which builds a
 * WorkspaceController and announces it with a TabListEvent. Scene work runs on the FX thread
 * through Fx.run and Fx.call, while dialogs are awaited from the test thread by the #description
 * label of the window holding a given button. Files live in a fresh directory or in import folders
 * listed in imported, and closeApp removes both.
 */
package com.qualcomm.flowbuilder.controller;

import com.qualcomm.flowbuilder.eventbus.events.CheckForUnsavedTabs;
import com.qualcomm.flowbuilder.eventbus.events.CheckUnsavedProjectsEvent;
import com.qualcomm.flowbuilder.eventbus.events.SaveAllEvent;
import com.qualcomm.flowbuilder.eventbus.events.TabListEvent;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.model.triage.OptionType;
import com.qualcomm.flowbuilder.model.triage.SchemeFlow;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.NodeLink;
import com.qualcomm.suapp.parsers.ParsersTest;
import com.qualcomm.testsupport.Fx;
import com.qualcomm.triage.chipset.TriageJsonParser;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.IssueSet;
import com.qualcomm.triage.chipset.model.Message;
import com.qualcomm.triage.chipset.model.Option;
import com.qualcomm.triage.chipset.model.ParamProperty;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static com.qualcomm.flowbuilder.controller.DiagramCanvasTest.links;
import static com.qualcomm.flowbuilder.controller.DiagramCanvasTest.node;
import static com.qualcomm.flowbuilder.controller.DiagramCanvasTest.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * F7 (save, reopen, save all, unsaved changes on close and quit), F8 (import of a chipset JSON
 * file) and F9 (export of a project) in the real main window. The import is driven from
 * TabsController.importDiagram, the method the Import menu runs after its file chooser; the export
 * from FileUtils.exportProject, the method the Export menu runs, with the path typed into its save
 * chooser. Bus events that every open flowbuilder window hears (Save all, quit, export) go to this
 * window's TabsController only.
 */
class DiagramFilesTest {

    /**
     * Expected messages come from the same bundle the window uses, so the assertions follow the
     * bundle's wording instead of repeating it.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("flowresources/strings");
    /**
     * Resolved against the basedir system property when it is set, else the working directory; the
     * file is both copied as import input and parsed as the reference the imports and exports are
     * compared with.
     */
    private static final File CHIPSET = new File(System.getProperty("basedir", "."),
            "src/main/resources/issues/Audio/12/sm8150.json");

    /** One node of each kind with every kind of property set, linked, with a "no" branch. */
    private static final String FULL = "{\"issue_list\":[{\"id\":1,\"position_x\":\"40.0\",\"position_y\":\"40.0\",\"name\":\"Wifi\",\"description\":\"No scan\",\"action_items\":[\"check wifi\",\"reboot\"]}],"
            + "\"option_list\":[{\"id\":2,\"position_x\":\"40.0\",\"position_y\":\"200.0\",\"text\":\"Scan fails\",\"systrace\":true,\"anchor\":\"scan\","
            + "\"expected_errors\":[\"E1\"],\"description\":[\"line one\",\"line two\"],\"action_items\":[\"a1\"]},"
            + "{\"id\":5,\"position_x\":\"40.0\",\"position_y\":\"360.0\",\"text\":\"Driver\"}],"
            + "\"command_list\":[{\"id\":3,\"position_x\":\"330.0\",\"position_y\":\"200.0\",\"name\":\"Read log\",\"data\":[\"adb shell dmesg\"],"
            + "\"attributes\":[\"RUNNABLE_COMMAND\",\"HAS_PARAMS\"],\"action_items\":[\"x\"],\"on_error_not_found\":[\"nf\"],\"on_error_found\":[\"f\"],"
            + "\"expected_errors\":[\"wlan fail\"],\"param_message\":\"Seconds?\",\"parser\":\"COMMON_PULL_LS_FILES\","
            + "\"param_properties\":[{\"title\":\"Seconds\",\"type\":\"NUMBER\"}],\"confirmation_message\":\"Sure?\"}],"
            + "\"message_list\":[{\"id\":4,\"position_x\":\"330.0\",\"position_y\":\"360.0\",\"text\":\"Still failing?\",\"event\":\"show_on_command_click\"}],"
            + "\"link_list\":[" + link(1, 2, null) + "," + link(2, 3, null) + "," + link(3, 4, null) + "," + link(4, 5, "NOOPTION") + "]}";

    /**
     * The one main window shared by all tests; opened in startApp and closed in closeApp.
     */
    private static Stage stage;
    private static TabsController tabs;
    /**
     * Fresh directory for every file a test writes; removed with its content after all tests.
     */
    private static File dir;
    /**
     * Project folders that imports create under the workspace path; each is added before or as it
     * is created so closeApp deletes it even when a test fails midway.
     */
    private static final List<File> imported = new ArrayList<>();

    @BeforeAll
    static void startApp() {
        // The workspace directory is made before the app starts.
        dir = DiagramCanvasTest.freshWorkspaceDir("filesTest");
        stage = DiagramCanvasTest.startFlowBuilder();
        // Bus events are sent straight to this instance so only this window reacts to them.
        tabs = TabsController.getInstance();
    }

    @AfterAll
    static void closeApp() {
        // Closing the stage must happen on the FX thread, hence Fx.run.
        Fx.run(() -> stage.close());
        FileUtils.deleteDirectoryAndContent(dir);
        imported.forEach(FileUtils::deleteDirectoryAndContent);
    }

    @Test
    void savedDiagramReopensAsItWasAndUnsavedWorkIsOfferedForSaving() throws IOException {
        // FULL holds one issue, two options, one command and one message, linked 1→2→3→4→5, with
        // the last link a "no" branch.
        File file = write(dir, "f7", FULL);
        WorkspaceController w = open(file);
        // Nodes are looked up by their title text, here the message node.
        DraggableNode message = Fx.call(() -> node(w, "Still failing?"));
        // Dragging by the #title label moves the node; the message starts at x 330, so a 90 pixel
        // drag takes it to about 420, past the 400 the wait checks.
        Point2D grab = center(message.lookup("#title"));
        Fx.drag(grab, grab.add(90, 40));
        Fx.waitUntil("message moved", () -> message.getLayoutX() > 400);
        // Snapshot of every node, property and link, taken on the FX thread after the move so the
        // saved positions include it.
        List<String> before = Fx.call(() -> describe(w));
        // Positions sorted by node id, so index i refers to the same node after reopening.
        List<Point2D> places = Fx.call(() -> places(w));

        // The save button inside the workspace layout; success is reported in a dialog with a
        // single #button.
        Fx.click(w.getLayout().lookup("#saveWorkspace"));
        assertEquals(BUNDLE.getString("savedSuccefully"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));
        // Even a tab just saved asks for confirmation on close, with the closeTabConfirm message
        // and Yes and No buttons.
        closeTab(w);
        assertEquals(BUNDLE.getString("closeTabConfirm"), dialogText("#btnYes"));
        Fx.click(Fx.waitForNode("#btnYes"));
        Fx.waitUntil("tab closed", () -> tab(w) == null);

        // Reopening reads the file just written, so any property or link lost in saving would show
        // in the comparison.
        WorkspaceController again = open(file);
        Fx.run(() -> {
            assertEquals(before, describe(again));
            List<Point2D> now = places(again);
            // A tolerance of 1.5 pixels allows for rounding in the stored coordinates; the failure
            // message names old and new position.
            for (int i = 0; i < places.size(); i++) {
                assertTrue(places.get(i).distance(now.get(i)) < 1.5, places.get(i) + " reopened at " + now.get(i));
            }
        });

        // Save all writes each changed tab.
        WorkspaceController other = open(write(dir, "f7other", FULL));
        // Deleting a node through its close button marks a tab as changed; one node goes from each
        // of the two tabs so Save all has two files to write.
        Fx.click(Fx.call(() -> node(again, "Driver")).lookup("#closeButton"));
        Fx.click(Fx.call(() -> node(other, "Wifi")).lookup("#closeButton"));
        // Sent to this window only, as other windows on the bus would otherwise react too.
        Fx.run(() -> tabs.onEvent(new SaveAllEvent()));
        assertEquals(BUNDLE.getString("savedSuccefully"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));
        // Both files no longer hold the deleted node, and both tabs report no changes afterwards.
        assertFalse(read(file).contains("Driver"));
        assertFalse(read(new File(dir, "f7other.json")).contains("Wifi"));
        assertFalse(again.hasChanges() || other.hasChanges());

        // Quitting with a changed tab asks first; "No" keeps the window.
        Fx.click(Fx.call(() -> node(other, "Scan fails")).lookup("#closeButton"));
        // The event the quit path sends; with a changed tab it asks before closing the window.
        Fx.run(() -> tabs.onEvent(new CheckForUnsavedTabs()));
        // The question lists the changed tabs' names without the .json extension, formatted as a
        // list, here "[f7other]".
        assertEquals(String.format(BUNDLE.getString("quitUnsavedMessage"), "[f7other]"), dialogText("#btnYes"));
        // Answering No must leave the main stage showing.
        Fx.click(Fx.waitForNode("#btnNo"));
        Fx.waitUntil("question closed", () -> Fx.windowsWith("#btnNo").isEmpty());
        assertTrue(Fx.call(stage::isShowing));
        closeAllTabs();
    }

    @Test
    void closingAChangedTabBehindTheSelectedOneAsksForItAndSavesIt() throws IOException {
        // Two files with identical content, so the untouched one can be compared with FULL byte
        // for byte later.
        File backFile = write(dir, "f7back", FULL);
        File frontFile = write(dir, "f7front", FULL);
        // Opened second, the front tab is the selected one and the back tab the one behind it.
        WorkspaceController back = open(backFile);
        WorkspaceController front = open(frontFile);
        // Only the back tab gets a change; the two assertions confirm which tab is dirty.
        Fx.click(Fx.call(() -> node(back, "Driver")).lookup("#closeButton"));
        assertTrue(back.hasChanges());
        assertFalse(front.hasChanges());

        // The close request targets the back tab even though it is not selected, and the question
        // must be about that tab.
        closeTab(back);
        // The unsaved-content question uses its Yes button as the save action, labelled btnSave.
        assertEquals(BUNDLE.getString("unsavedContentMessage"), dialogText("#btnYes"));
        Button save = Fx.waitForNode("#btnYes");
        assertEquals(BUNDLE.getString("btnSave"), Fx.call(save::getText));
        Fx.click(save);
        Fx.waitUntil("back tab closed", () -> tab(back) == null);
        // The back file is saved without Driver while the front file stays exactly FULL and its
        // tab stays open, so the save went to the right tab.
        assertFalse(read(backFile).contains("Driver"));
        assertEquals(FULL, read(frontFile));
        assertNotNull(Fx.call(() -> tab(front)));
        closeAllTabs();
    }

    @Test
    void aSaveThatCannotWriteShowsOnlyItsErrorAndKeepsTheTab() throws IOException {
        // write creates the folder, so the deletes below can remove file and folder in turn.
        File folder = new File(dir, "gone");
        File file = write(folder, "lost", FULL);
        WorkspaceController w = open(file);
        Fx.click(Fx.call(() -> node(w, "Driver")).lookup("#closeButton"));
        // The project folder goes away behind the open tab, so the file cannot be written.
        Files.delete(file.toPath());
        // The folder can only be deleted after the file inside it.
        Files.delete(folder.toPath());

        // The failed write must produce the file's error message alone, with no success dialog
        // after it.
        Fx.click(w.getLayout().lookup("#saveWorkspace"));
        // shownDialogs returns every dialog open at that moment, so a one-element list proves a
        // single dialog.
        assertEquals(List.of(file.getAbsolutePath() + " (No such file or directory)"), shownDialogs());
        // Save all on the same dirty tab reports the same single error.
        Fx.run(() -> tabs.onEvent(new SaveAllEvent()));
        assertEquals(List.of(file.getAbsolutePath() + " (No such file or directory)"), shownDialogs());

        // Choosing save when closing also fails to write, so the tab stays open and keeps its
        // changes.
        closeTab(w);
        Fx.click(Fx.waitForNode("#btnYes"));
        assertEquals(List.of(file.getAbsolutePath() + " (No such file or directory)"), shownDialogs());
        assertNotNull(Fx.call(() -> tab(w)));
        assertTrue(w.hasChanges());
        closeAllTabs();
    }

    @Test
    void aBrokenDiagramOpensTheJsonViewerOverTheWindow() throws IOException {
        // A doubled comma makes the diagram unparseable.
        File broken = write(dir, "brokenDiagram", "{\"issue_list\": [{\"id\": 1 ,, }]}");
        WorkspaceController w = open(broken);
        // The JSON viewer opens in its own window, found by its #fileContent list.
        ListView<?> lines = Fx.waitForNode("#fileContent");
        // Its window is owned by the main stage, which keeps it over the window.
        assertEquals(stage, Fx.call(() -> ((Stage) lines.getScene().getWindow()).getOwner()));
        // Closing the viewer leaves the tab of the broken diagram open.
        Fx.click(lines.getScene().lookup("#buttonClose"));
        Fx.waitUntil("viewer closed", () -> Fx.windowsWith("#fileContent").isEmpty());
        assertNotNull(Fx.call(() -> tab(w)));
        closeAllTabs();
    }

    @Test
    void aChipsetExportThatCannotBeWrittenKeepsTheWorkspaceAndTheWindow() throws IOException {
        // The chipset folder has no folder for this project, so the chipset file cannot be written.
        File project = new File(dir, "chipsetProject");
        // The project holds one valid diagram so only the chipset write can fail.
        write(project, "flow", FULL);
        // The singleton's selected chipset list is saved here and put back in finally, as later
        // tests share it.
        ProjectsListController projects = ProjectsListController.getInstance();
        List<File> chipsets = projects.getSelectedChipsetFileList();
        // The selected chipset file lies under a chipsets folder inside the test directory, and
        // chipset_to_edit names it.
        projects.setSelectedChipsetFileList(List.of(new File(dir, "chipsets/Audio/sm8150.json")));
        FlowBuilderProperties.setProperty("chipset_to_edit", "sm8150.json");
        try {
            // With true the export finishes the chipset export; the error names the chipset file
            // to be written, whose folder does not exist yet.
            Fx.run(() -> FileUtils.exportProject(stage, project, true));
            assertEquals(new File(dir, "chipsets/filesTest/chipsetProject.json").getPath()
                    + " (No such file or directory)", dialogText("#button"));
            Fx.click(Fx.waitForNode("#button"));
            // Several chipset files: the first cannot be written, the last one, which carries the
            // close, can.
            File written = new File(dir, "writtenProject");
            write(written, "flow", FULL);
            // Makes a directory at the chipsetProject.json path itself, so that name still cannot
            // be written as a file while its parent folder now exists for writtenProject.json.
            assertTrue(new File(dir, "chipsets/filesTest/chipsetProject.json").mkdirs());
            Fx.run(() -> {
                // A chipset export is started and the failing project is exported with false, so
                // the run is not finished and its error dialog is dismissed below.
                FileUtils.startChipsetExport();
                FileUtils.exportProject(stage, project, false);
            });
            Fx.click(Fx.waitForNode("#button"));
            // The second project, exported with true, is the one that closes the run, and its
            // chipset file is written.
            Fx.run(() -> FileUtils.exportProject(stage, written, true));
            assertTrue(new File(dir, "chipsets/filesTest/writtenProject.json").isFile());
        } finally {
            // Runs even on failure so the chipset property and selection do not leak into other
            // tests.
            FlowBuilderProperties.setProperty("chipset_to_edit", "");
            projects.setSelectedChipsetFileList(chipsets);
        }
        // The failed export leaves the project's own diagram in place and the window open.
        assertTrue(new File(project, "flow.json").isFile());
        assertTrue(Fx.call(stage::isShowing));
    }

    @Test
    void importMakesOneDiagramPerIssueKeepingMessageYesAndNoApart() throws IOException {
        // Imports a copy, so the reference file is never touched; the workspace project folder of
        // the same name is cleared first.
        File input = copyChipset("importTest");
        // The method the Import menu runs after its file chooser.
        Fx.run(() -> tabs.importDiagram(stage, input, null));
        // The same chipset parsed directly, the reference for what each diagram must contain.
        IssueSet source = TriageJsonParser.getIssueFromFile(new FileInputStream(CHIPSET));
        // Import writes its diagrams into a workspace folder named after the input file without
        // extension.
        File project = new File(FileUtils.WORKSPACE_PATH, "importTest");
        // One diagram per issue, with each slash in the issue name replaced by an underscore, for
        // example "Audio/Speaker" becomes "Audio_Speaker.json".
        assertEquals(source.getIssues().stream().map(i -> i.getName().replace("/", "_") + ".json").sorted()
                        .collect(Collectors.toList()),
                Arrays.stream(project.list()).sorted().collect(Collectors.toList()));

        for (Issue issue : source.getIssues()) {
            File diagram = new File(project, issue.getName().replace("/", "_") + ".json");
            // Diagrams are read back with the same parser as a SchemeFlow.
            SchemeFlow flow = TriageJsonParser.fromJson(SchemeFlow.class, new FileInputStream(diagram));
            List<Option> options = new ArrayList<>();
            List<CommandModel> commands = new ArrayList<>();
            List<Message> messages = new ArrayList<>();
            // collect walks each option tree, through commands, messages and both branches, to
            // count what the diagram must hold.
            issue.getOptions().forEach(o -> collect(o, options, commands, messages));
            assertEquals(1, flow.getIssueList().size());
            assertEquals(options.size(), flow.getOptionList().size());
            assertEquals(commands.size(), flow.getCommandList().size());
            assertEquals(messages.size(), flow.getMessageList().size());
            // Links equal options plus commands plus messages, the number of nodes below the
            // issue.
            assertEquals(options.size() + commands.size() + messages.size(), flow.getLinkList().size());
            for (Message message : messages) {
                // Message ids in the diagram are found by message text.
                long id = flow.getMessageList().stream().filter(m -> m.getText().equals(message.getText()))
                        .findFirst().get().getId();
                for (LinkInfo link : flow.getLinkList()) {
                    // For each link leaving this message, the label must be YESOPTION when its
                    // target is named like the message's yes option and NOOPTION otherwise; the
                    // target name is the failure message.
                    if (link.getSrcPort().getNodeId() == id) {
                        String target = link.getDstPort().get(0).getNodeName();
                        assertEquals(target.equals(message.getYesOption().getName()) ? OptionType.YESOPTION
                                : OptionType.NOOPTION, link.getOptionType(), target);
                    }
                }
            }
        }

        // Opened, the diagram shows every node and link, the message branches labelled.
        Issue first = source.getIssues().get(0);
        // The first issue's diagram is opened in a tab to check what the canvas draws.
        WorkspaceController w = open(new File(project, first.getName().replace("/", "_") + ".json"));
        SchemeFlow flow = TriageJsonParser.fromJson(SchemeFlow.class,
                new FileInputStream(new File(project, first.getName().replace("/", "_") + ".json")));
        Fx.run(() -> {
            // One issue node plus every option, command and message node.
            assertEquals(1 + flow.getOptionList().size() + flow.getCommandList().size() + flow.getMessageList().size(),
                    nodes(w).size());
            assertEquals(flow.getLinkList().size(), links(w).size());
            // Links without a branch show an empty label; those are filtered out.
            List<String> labels = links(w).stream().map(l -> ((Label) l.lookup("#optionTypeLabel")).getText())
                    .filter(t -> !t.isEmpty()).sorted().collect(Collectors.toList());
            // Every message draws one NOOPTION and one YESOPTION label.
            assertEquals(flow.getMessageList().size(), labels.stream().filter("NOOPTION"::equals).count());
            assertEquals(flow.getMessageList().size(), labels.stream().filter("YESOPTION"::equals).count());
        });
        closeAllTabs();
    }

    @Test
    void importRefusesBrokenEmptyIssuelessAndBadlyNamedInput() throws IOException {
        // The doubled comma is on the options line, which the viewer must mark.
        File broken = write(dir, "broken", "{\n  \"app_version\": \"1.0\",\n  \"issues\": [\n    {\"name\": \"A\",\n"
                + "     \"options\": [ {\"text\": \"x\" ,, } ]\n    }\n  ]\n}\n");
        Fx.run(() -> tabs.importDiagram(stage, broken, null));
        // Broken import input opens the JSON viewer instead of creating diagrams.
        ListView<?> lines = Fx.waitForNode("#fileContent");
        Fx.run(() -> {
            // The viewer title is the file's path.
            assertEquals(broken.getPath(), ((Label) lines.getScene().lookup("#dialogTitle")).getText());
            // Only the line carrying the error has the .qc-editor-error-line style.
            List<String> marked = lines.lookupAll(".qc-editor-error-line").stream()
                    .map(l -> ((Label) l).getText()).collect(Collectors.toList());
            assertEquals(List.of("     \"options\": [ {\"text\": \"x\" ,, } ]"), marked);
        });
        Fx.click(lines.getScene().lookup("#buttonClose"));
        Fx.waitUntil("viewer closed", () -> Fx.windowsWith("#fileContent").isEmpty());

        // An empty file is refused by validateFileName before any parsing, with the emptyFile
        // message.
        File empty = write(dir, "empty", "");
        assertFalse(Fx.call(() -> FileUtils.validateFileName(empty, stage)));
        assertEquals(BUNDLE.getString("emptyFile"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));

        File noIssues = write(dir, "noIssues", "{\"app_version\": \"1.0\", \"issues\": []}");
        Fx.run(() -> tabs.importDiagram(stage, noIssues, null));
        // A file with an empty issues list shows importError joined with importWrongFile by ": ",
        // and creates no project folder.
        assertEquals(BUNDLE.getString("importError") + ": " + BUNDLE.getString("importWrongFile"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));
        assertFalse(new File(FileUtils.WORKSPACE_PATH, "noIssues").exists());

        // One issue name contains a colon, the other a slash.
        File badName = write(dir, "badNameTest", "{\"issues\": [{\"name\": \"Wifi: scan\"}, {\"name\": \"Audio/Speaker\"}]}");
        // Registered before the import, as the import creates this folder.
        imported.add(new File(FileUtils.WORKSPACE_PATH, "badNameTest"));
        Fx.run(() -> tabs.importDiagram(stage, badName, null));
        // The name with a colon is refused with invalidImportNodeName, while the slashed one is
        // still written as Audio_Speaker.json.
        assertEquals(BUNDLE.getString("invalidImportNodeName"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));
        assertEquals(List.of("Audio_Speaker.json"), Arrays.asList(new File(FileUtils.WORKSPACE_PATH, "badNameTest").list()));
    }

    @Test
    void exportedProjectReadsBackAsTheSameIssues() throws Exception {
        File input = copyChipset("exportTest");
        Fx.run(() -> tabs.importDiagram(stage, input, null));
        File project = new File(FileUtils.WORKSPACE_PATH, "exportTest");
        // A diagram opened and saved again is exported the same.
        WorkspaceController w = open(project.listFiles()[0]);
        Fx.click(w.getLayout().lookup("#saveWorkspace"));
        Fx.click(Fx.waitForNode("#button"));
        closeAllTabs();

        // The export asks where to write the chipset file; the path is typed into its chooser.
        File output = new File(dir, "exported.json");
        // Set on the FX thread once exportProject returns, which happens only after the save
        // chooser closes.
        AtomicBoolean exported = new AtomicBoolean();
        // runLater rather than Fx.run, because exportProject waits in its save chooser and the
        // test thread must stay free to fill it.
        Platform.runLater(() -> {
            FileUtils.exportProject(stage, project, false);
            exported.set(true);
        });
        // Types the output path into the chooser window found by the given window-search
        // arguments.
        ParsersTest.chooseFile(output.toPath(), "--onlyvisible", "--class", "^java$");
        Fx.waitUntil("export written", exported::get);

        IssueSet back = TriageJsonParser.getIssueFromFile(new FileInputStream(output));
        IssueSet source = TriageJsonParser.getIssueFromFile(new FileInputStream(CHIPSET));
        // Issues sorted by name with their full option, command and message trees must match the
        // reference.
        assertEquals(outline(source), outline(back));
        // The export also carries the issue set version and a log capture section.
        assertEquals("1.0", back.getIssueSetVersion());
        assertNotNull(back.getLogCapture());
    }

    @Test
    void exportRefusesEmptyNestedUnlinkedAndUnsavedProjects() throws IOException {
        // An empty folder is refused with exportEmpty.
        File empty = new File(dir, "emptyProject");
        empty.mkdirs();
        // The event the export runs first; with false it checks the project before writing.
        Fx.run(() -> tabs.onEvent(new CheckUnsavedProjectsEvent(empty, false)));
        assertEquals(BUNDLE.getString("exportError") + ": " + BUNDLE.getString("exportEmpty"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));

        File nested = new File(dir, "nested");
        // A folder holding a folder is refused with exportNotProject.
        new File(nested, "inner").mkdirs();
        Fx.run(() -> tabs.onEvent(new CheckUnsavedProjectsEvent(nested, false)));
        assertEquals(BUNDLE.getString("exportError") + ": " + BUNDLE.getString("exportNotProject"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));

        File unlinked = new File(dir, "unlinked");
        // Dropping the 4→5 link leaves the Driver option reached by no link, refused with
        // exportMissingLinks.
        write(unlinked, "lonely", FULL.replace("," + link(4, 5, "NOOPTION"), ""));
        Fx.run(() -> tabs.onEvent(new CheckUnsavedProjectsEvent(unlinked, false)));
        assertEquals(BUNDLE.getString("exportMissingLinks"), dialogText("#button"));
        Fx.click(Fx.waitForNode("#button"));

        File unsaved = new File(dir, "unsaved");
        // A project with an open changed diagram asks first, naming the changed file as
        // "[changed]"; No cancels.
        WorkspaceController w = open(write(unsaved, "changed", FULL));
        Fx.click(Fx.call(() -> node(w, "Driver")).lookup("#closeButton"));
        Fx.run(() -> tabs.onEvent(new CheckUnsavedProjectsEvent(unsaved, false)));
        assertEquals(String.format(BUNDLE.getString("exportFilesUnsavedMessage"), "[changed]"), dialogText("#btnNo"));
        Fx.click(Fx.waitForNode("#btnNo"));
        Fx.waitUntil("question closed", () -> Fx.windowsWith("#btnNo").isEmpty());
        closeAllTabs();
    }

    // --- helpers

    private static String link(long from, long to, String type) {
        // Builds link JSON with node names "n" plus id; for example link(4, 5, "NOOPTION") gives a
        // src_port n4 id 4, a dst_port list with n5 id 5, and option_type NOOPTION; a null type
        // leaves option_type out.
        return "{\"src_port\":{\"node_name\":\"n" + from + "\",\"node_id\":" + from + "},\"dst_port\":[{\"node_name\":\"n" + to
                + "\",\"node_id\":" + to + "}]" + (type != null ? ",\"option_type\":\"" + type + "\"" : "") + "}";
    }

    private static File write(File folder, String name, String json) throws IOException {
        // Creates the folder when missing, so tests may write into new project folders.
        folder.mkdirs();
        File file = new File(folder, name + ".json");
        // Overwrites any file of that name.
        Files.writeString(file.toPath(), json);
        return file;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static File copyChipset(String name) throws IOException {
        // The copy goes into the test directory; Files.copy without options refuses an existing
        // target, so each name is used once per run.
        File copy = new File(dir, name + ".json");
        Files.copy(CHIPSET.toPath(), copy.toPath());
        File project = new File(FileUtils.WORKSPACE_PATH, name);
        // Any folder from an earlier run is removed so the import starts from an empty project.
        FileUtils.deleteDirectoryAndContent(project);
        imported.add(project);
        return copy;
    }

    private static WorkspaceController open(File file) {
        WorkspaceController w = Fx.call(() -> {
            // The controller is built on the FX thread, and the TabListEvent is what adds its
            // layout as a tab.
            WorkspaceController controller = new WorkspaceController(file);
            tabs.onEvent(new TabListEvent(file, controller.getLayout()));
            return controller;
        });
        // Waits until the drawer is in a scene and laid out with a width, and then a short pause
        // so nodes and links are placed before a test reads or drags them.
        Fx.waitUntil("diagram shown", () -> w.getWorkspaceDrawer().getScene() != null
                && w.getWorkspaceDrawer().getWidth() > 0);
        Fx.sleep(300);
        return w;
    }

    private static TabPane tabPane() {
        return (TabPane) stage.getScene().lookup("#tabPane");
    }

    private static Tab tab(WorkspaceController w) {
        // Tabs are matched by content identity with the controller's layout; null once the tab is
        // closed.
        return tabPane().getTabs().stream().filter(t -> t.getContent() == w.getLayout()).findFirst().orElse(null);
    }

    /** What a click on the tab's close button does. */
    private static void closeTab(WorkspaceController w) {
        // Firing the close-request event runs the tab's handlers and their questions, which
        // removing the tab would skip.
        Fx.run(() -> Event.fireEvent(tab(w), new Event(Tab.TAB_CLOSE_REQUEST_EVENT)));
    }

    private static void closeAllTabs() {
        // Clearing the list removes tabs without close requests, so no question appears.
        Fx.run(() -> tabPane().getTabs().clear());
    }

    /** Waits for the dialog holding the node and returns its message. */
    private static String dialogText(String node) {
        javafx.scene.Node found = Fx.waitForNode(node);
        // Every dialog shows its message in a #description label in the same scene as its button.
        return Fx.call(() -> ((Label) found.getScene().lookup("#description")).getText());
    }

    /** Waits a moment for dialogs to appear, returns the message of each one shown and closes them. */
    private static List<String> shownDialogs() {
        // The first dialog is awaited, then a pause lets any further dialog appear before they are
        // counted.
        Fx.waitForNode("#button");
        Fx.sleep(500);
        return Fx.call(() -> Fx.windowsWith("#button").stream().map(d -> {
            String text = ((Label) d.getScene().lookup("#description")).getText();
            // Each dialog is closed after reading so the next check starts with none.
            d.close();
            return text;
        }).collect(Collectors.toList()));
    }

    /** Each node with its title and properties, and each link with its ends and label, sorted. */
    private static List<String> describe(WorkspaceController w) {
        List<String> lines = new ArrayList<>();
        for (DraggableNode n : nodes(w)) {
            // Each node line begins with type, id and shown title, then every property as
            // name=value plus its multi-values, with parameter properties written as type:title.
            StringBuilder line = new StringBuilder(n.getNode().getNodeType() + " " + n.getNode().getNodeId() + " "
                    + ((Label) n.lookup("#title")).getText());
            n.getNode().getProperties().forEach(p -> line.append(" | ").append(p.getName()).append('=')
                    .append(p.getValue()).append(p.getMultiValues() == null ? "" : p.getMultiValues().stream()
                            .map(v -> v instanceof ParamProperty ? ((ParamProperty) v).getType() + ":"
                                    + ((ParamProperty) v).getTitle() : String.valueOf(v))
                            .collect(Collectors.toList()).toString()));
            lines.add(line.toString());
        }
        // Links are described by their end node ids and branch label.
        for (NodeLink l : links(w)) {
            lines.add(l.getSourceNode().getNode().getNodeId() + " -> " + l.getTargetNode().getNode().getNodeId()
                    + " " + ((Label) l.lookup("#optionTypeLabel")).getText());
        }
        // Sorting makes the lists comparable whatever order the canvas holds nodes in.
        lines.sort(Comparator.naturalOrder());
        return lines;
    }

    private static List<Point2D> places(WorkspaceController w) {
        // Sorted by node id so positions line up between two openings of the same file.
        return nodes(w).stream().sorted(Comparator.comparing(n -> n.getNode().getNodeId()))
                .map(n -> new Point2D(n.getLayoutX(), n.getLayoutY())).collect(Collectors.toList());
    }

    private static Point2D center(javafx.scene.Node node) {
        // Screen coordinates, as the drag works in screen space.
        Bounds b = Fx.call(() -> node.localToScreen(node.getBoundsInLocal()));
        return new Point2D(b.getCenterX(), b.getCenterY());
    }

    /**
     * Adds in preorder: the option, then each command, its message, and the yes and no branch
     * trees.
     */
    private static void collect(Option option, List<Option> options, List<CommandModel> commands, List<Message> messages) {
        options.add(option);
        if (option.getCommands() == null) {
            return;
        }
        for (CommandModel command : option.getCommands()) {
            commands.add(command);
            Message message = command.getMessage();
            if (message != null) {
                messages.add(message);
                if (message.getYesOption() != null) {
                    collect(message.getYesOption(), options, commands, messages);
                }
                if (message.getNoOption() != null) {
                    collect(message.getNoOption(), options, commands, messages);
                }
            }
        }
    }

    /** The tree of issues, options, commands, messages and their yes/no branches, in order. */
    private static List<String> outline(IssueSet set) {
        List<String> lines = new ArrayList<>();
        // Issues are sorted by name, so only their order in the file may differ between source and
        // export.
        set.getIssues().stream().sorted(Comparator.comparing(Issue::getName)).forEach(issue -> {
            lines.add("issue " + issue.getName());
            issue.getOptions().forEach(o -> outline(o, "  ", lines));
        });
        return lines;
    }

    private static void outline(Option option, String indent, List<String> lines) {
        lines.add(indent + "option " + option.getName());
        if (option.getCommands() == null) {
            return;
        }
        for (CommandModel command : option.getCommands()) {
            // Indentation marks depth; each command also lists its command text.
            lines.add(indent + " command " + command.getName() + " " + command.getCommands());
            Message message = command.getMessage();
            if (message != null) {
                lines.add(indent + "  message " + message.getText());
                if (message.getYesOption() != null) {
                    // Yes and no markers keep the two branches apart, so swapped branches change
                    // the outline.
                    lines.add(indent + "   yes");
                    outline(message.getYesOption(), indent + "    ", lines);
                }
                if (message.getNoOption() != null) {
                    lines.add(indent + "   no");
                    outline(message.getNoOption(), indent + "    ", lines);
                }
            }
        }
    }
}
