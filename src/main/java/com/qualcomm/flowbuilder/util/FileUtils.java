package com.qualcomm.flowbuilder.util;

import com.google.common.base.Strings;
import com.google.gson.JsonSyntaxException;
import com.qualcomm.flowbuilder.controller.ActionController;
import com.qualcomm.flowbuilder.controller.ProjectsListController;
import com.qualcomm.flowbuilder.controller.WorkspaceController;
import com.qualcomm.flowbuilder.controller.dialog.util.AddNodeUtil;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.ChipsetUpdatedEvent;
import com.qualcomm.flowbuilder.eventbus.events.CleanTabProjectEvent;
import com.qualcomm.flowbuilder.eventbus.events.CloseApplicationEvent;
import com.qualcomm.flowbuilder.eventbus.events.DeleteFileEvent;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.flowbuilder.eventbus.events.ExportDiagramEvent;
import com.qualcomm.flowbuilder.eventbus.events.ImportDiagramEvent;
import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.triage.CommandNode;
import com.qualcomm.flowbuilder.model.triage.IssueNode;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.model.triage.MessageNode;
import com.qualcomm.flowbuilder.model.triage.OptionNode;
import com.qualcomm.flowbuilder.model.triage.OptionType;
import com.qualcomm.flowbuilder.model.triage.SchemeFlow;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.view.DragIconTriage;
import com.qualcomm.flowbuilder.view.JsonEditorController;
import com.qualcomm.suapp.util.ZipUtil;
import com.qualcomm.triage.chipset.TriageJsonParser;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.IssueSet;
import com.qualcomm.triage.chipset.model.Message;
import com.qualcomm.triage.chipset.model.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The FileUtils class Handles diagrams creation, validation and exportation.
 *
 */
public class FileUtils {

    /**
     * This is the fixed workspace under the process's current directory. It is deleted entirely
     * when an export closes the application.
     */
    public static final String WORKSPACE_PATH = System.getProperty("user.dir") + File.separator + "workspace";

    /**
     * Set when a chipset file of the current export could not be written. The close that comes
     * with the last chipset file is then skipped, so the workspace and its diagrams stay.
     */
    private static boolean chipsetWriteFailed;

    private static final String USER_ACTIONS_FILE_NAME = "user_actions.log";
    private static final String ZIP_FILE_NAME = "backup_logs.zip";
    private static final String BACKUP_FOLDER_NAME = "backup";
    private static final String LOG_FOLDER_NAME = "log";
    //Strings resource bundle
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");

    /**
     * Creates a zip file in the backup folder with the content of the log folder.
     */
    public static void zipLogFile() {
        // The backup folder must exist before the zip is written into it.
        checkBackupFolder();
        // The user actions log is copied into the log folder before zipping so that it ends up
        // inside the archive. If the log folder does not exist, the copy throws, an error event is
        // posted, and no zip is made.
        backupFile(USER_ACTIONS_FILE_NAME);
        String logFolder = getLogWorkingDir();
        String destZipFile = getZipBackupPath();
        ZipUtil zipUtil = new ZipUtil();
        if (!isLogFolderEmpty(logFolder)) {
            zipUtil.zipFiles(logFolder, destZipFile);
        }
    }

    /**
     * Backup file in the logs folder.
     *
     * @param fileName the name of the file to be backuped
     */
    private static void backupFile(String fileName) {
        String originPath = getWorkingDir() + java.io.File.separator + fileName;
        String logPath = getLogWorkingDir() + fileName;

        try {
            Files.copy(Paths.get(originPath), Paths.get(logPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("copyFileError")));
        }
    }

    /**
     * Checks if the backup folder exists, if not then creates it
     */
    private static void checkBackupFolder() {
        File f = new File(getBackupDir());
        if (!f.exists() || !f.isDirectory()) {
            f.mkdir();
        }
    }

    /**
     * Checks if the log folder has anything inside.
     *
     * @param logFolder the path to the log folder
     * @return true if the folder is missing or has nothing inside
     */
    private static boolean isLogFolderEmpty(String logFolder) {
        if (logFolder == null) {
            return true;
        } else {
            File file = new File(logFolder);
            return !file.exists() || !file.isDirectory() || file.list().length <= 0;
        }
    }

    /**
     * Gets the workspace working directory.
     */
    private static String getWorkingDir() {
        String home = System.getProperty("user.dir");
        // The last workspace path saved in the properties is used, falling back to the process's
        // current directory.
        return FlowBuilderProperties.getProperty(FlowBuilderProperties.WORKSPACE_LAST_PATH_KEY, home);
    }

    /**
     * Gets the log folder inside the working directory.
     */
    private static String getLogWorkingDir() {
        String workingDir = getWorkingDir();
        if (!workingDir.endsWith(File.separator)) {
            workingDir += File.separator;
        }
        // The result always ends with a separator, so backupFile can append a file name directly.
        // For example, working dir "/w" gives "/w/log/".
        return workingDir + LOG_FOLDER_NAME + File.separator;
    }

    /**
     * Gets the backup folder inside the working directory.
     */
    private static String getBackupDir() {
        String workingDir = getWorkingDir();
        if (!workingDir.endsWith(File.separator)) {
            workingDir += File.separator;
        }
        // Unlike the log path, this has no trailing separator; getZipBackupPath adds one. For
        // example, "/w/backup" gives "/w/backup/backup_logs.zip".
        return workingDir + BACKUP_FOLDER_NAME;
    }

    private static String getZipBackupPath() {
        String backupDir = getBackupDir();
        if (!backupDir.endsWith(File.separator)) {
            backupDir += File.separator;
        }
        return backupDir + ZIP_FILE_NAME;
    }

    /**
     * Deletes a file or a folder and its content
     */
    public static void deleteDirectoryAndContent(File file) {
        if (file.isDirectory()) {
            // Children are removed first because File.delete does not remove a folder that still
            // has content.
            Arrays.asList(file.listFiles()).forEach(FileUtils::deleteDirectoryAndContent);
            file.delete();
        } else {
            //close the file's tab before deleting it
            if (file.exists()) {
                // The file's tab is closed before the file is deleted, and DeleteFileEvent is
                // posted only after the delete. A path that does not exist is ignored.
                QcEventBus.post(new CleanTabProjectEvent(file));
                ActionController.getInstance(null).notifyActionCleanProperties();
                file.delete();
                QcEventBus.post(new DeleteFileEvent(file));
            }
        }
    }

    /**
     * Displays a system dialog in order to select a file to save.
     *
     * @param stage stage reference
     * @return the selected file
     */
    public static File jsonFileChooser(Stage stage) {
        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("JSON files (*.json)", "*.json");
        fileChooser.getExtensionFilters().add(extFilter);

        // Without a stage, no dialog is shown and null is returned. A cancelled dialog also
        // returns null.
        return (stage != null) ? fileChooser.showSaveDialog(stage) : null;
    }

    /**
     * Displays a system dialog in order to select a file to open.
     *
     * @param stage stage reference
     * @return the file
     */
    public static File jsonOpenFileChooser(Stage stage) {
        FileChooser fileChooser = new FileChooser();

        //Set extension filter
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("JSON files (*.json)", "*.json");
        fileChooser.getExtensionFilters().add(extFilter);

        return (stage != null) ? fileChooser.showOpenDialog(stage) : null;
    }

    /**
     * Creates a use-case diagram file in the selected chipset/oem/project.
     *
     * @param projectFile  file reference for selected project to edit
     * @param useCaseName  the use-case name
     * @return the use-case json file
     */
    public static File createDiagramFile(File projectFile, String useCaseName) {
        File createdDiagram;
        // When given a file rather than a folder, the new diagram is created next to it. For
        // example, "/w/p/a.json" with use case "b" gives "/w/p/b.json".
        createdDiagram = new File((projectFile.isDirectory() ? projectFile : projectFile.getParentFile()) +
                File.separator + useCaseName + ".json");
        createdDiagram.getParentFile().mkdirs();
        try {
            // If the file already exists, createNewFile leaves it untouched and the existing file
            // is returned. Null is returned only when creation throws.
            createdDiagram.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return createdDiagram;
    }

    /**
     * Reads use-case diagram file and converts nodes from json
     *
     * @param projectFile    diagram file
     * @param workspaceController The Workspace Controller Instance
     * @param primaryStage   Primary Stage
     */
    public static void readDiagramFromFile(WorkspaceController workspaceController,
                                           File projectFile, Stage primaryStage) {
        try {
            SchemeFlow schemeFlow = TriageJsonParser.fromJson(SchemeFlow.class, new FileInputStream(projectFile));
            if (schemeFlow != null) {
                AddNodeUtil addNodeUtil = new AddNodeUtil();
                // The four node groups are imported in a fixed order, and links are imported only
                // after all of them.
                addIssuesNodes(workspaceController, addNodeUtil, schemeFlow);
                addOptionsNodes(workspaceController, addNodeUtil, schemeFlow);
                addCommandNodes(workspaceController, addNodeUtil, schemeFlow);
                addMessageNodes(workspaceController, addNodeUtil, schemeFlow);
                addNodeUtil.addLinksImport(workspaceController, schemeFlow.getLinkList());
            }
        } catch (JsonSyntaxException jsonSyntaxException) {
            JsonEditorController jsonEditor = new JsonEditorController();
            jsonEditor.validate(projectFile);
            jsonEditor.show(primaryStage);
        } catch (Exception e) {
            DialogsUtil.showErrorDialog(primaryStage, e.getMessage());
        }
    }

    /**
     * Add Issue Nodes to workspace
     *
     * @param workspaceController The Workspace Controller Instance
     * @param addNodeUtil   addNodeUtil object
     * @param schemeFlow   schemeFlow Object
     */
    private static void addIssuesNodes(WorkspaceController workspaceController, AddNodeUtil addNodeUtil,
                                       SchemeFlow schemeFlow) {
        List<Node> issueNodes = new ArrayList<>();
        Double x = 50.0;
        Double y = 50.0;
        if (schemeFlow.getIssueList() != null && !schemeFlow.getIssueList().isEmpty()) {
            schemeFlow.getIssueList().forEach(issue -> {
                IssueNode node = new IssueNode();
                // When the name is null or empty, the displayed name falls back to the type name.
                // The "nodeName" property below still receives the raw, possibly null, name.
                if (!Strings.isNullOrEmpty(issue.getName()))
                    node.setNodeName(issue.getName());
                else
                    node.setNodeName(DragIconTriage.Issue.name());
                node.setNodeId(issue.getId());
                node.setNodeType(DragIconTriage.Issue);
                node.setPositionX(issue.getPositionX());
                node.setPositionY(issue.getPositionY());
                node.setPropertyValue(node, "nodeName", issue.getName());
                node.setPropertyValue(node, "nodeDescription", issue.getDescription());
                node.setPropertyMultiValues(node, "nodeActionItems",
                        issue.getActionItems());
                issueNodes.add(node);
            });
        }
        // Each node type gets its own band: issues use y 50, options 150, commands 250 and
        // messages 350, all at x 50. An empty or missing list still makes the call with an empty
        // list.
        addNodeUtil.addNodeImport(workspaceController, issueNodes, x, y);
    }

    /**
     * Add Option Nodes to workspace
     *
     * @param workspaceController The Workspace Controller Instance
     * @param addNodeUtil   addNodeUtil object
     * @param schemeFlow   schemeFlow Object
     */
    private static void addOptionsNodes(WorkspaceController workspaceController, AddNodeUtil addNodeUtil,
                                        SchemeFlow schemeFlow) {
        List<Node> optionNodes = new ArrayList<>();
        Double x = 50.0;
        Double y = 150.0;
        if (schemeFlow.getOptionList() != null && !schemeFlow.getOptionList().isEmpty()) {
            schemeFlow.getOptionList().forEach(option -> {
                OptionNode node = new OptionNode();
                if (!Strings.isNullOrEmpty(option.getName()))
                    node.setNodeName(option.getName());
                else
                    node.setNodeName(DragIconTriage.Option.name());
                node.setNodeId(option.getId());
                node.setNodeType(DragIconTriage.Option);
                node.setPositionX(option.getPositionX());
                node.setPositionY(option.getPositionY());
                // The option's name is stored under "nodeText", not "nodeName".
                node.setPropertyValue(node, "nodeText", option.getName());
                node.setPropertyValue(node, "nodeAnchor", option.getAnchor());
                node.setPropertyBooleanValue(node, "nodeSystrace",
                        option.isSystraceEnabled());
                node.setPropertyMultiValues(node, "nodeDescription",
                        option.getDescription());
                node.setPropertyMultiValues(node, "nodeExpectedErrors",
                        option.getExpectedErrors());
                node.setPropertyMultiValues(node, "nodeActionItems",
                        option.getActionItems());
                optionNodes.add(node);
            });
        }
        addNodeUtil.addNodeImport(workspaceController, optionNodes, x, y);
    }

    /**
     * Add Command Nodes to workspace
     *
     * @param workspaceController The Workspace Controller Instance
     * @param addNodeUtil   addNodeUtil object
     * @param schemeFlow   schemeFlow Object
     */
    private static void addCommandNodes(WorkspaceController workspaceController, AddNodeUtil addNodeUtil,
                                        SchemeFlow schemeFlow) {
        List<Node> commandNodes = new ArrayList<>();
        Double x = 50.0;
        Double y = 250.0;
        if (schemeFlow.getCommandList() != null &&
                !schemeFlow.getCommandList().isEmpty()) {
            schemeFlow.getCommandList().forEach(command -> {
                CommandNode node = new CommandNode();
                if (!Strings.isNullOrEmpty(command.getName()))
                    node.setNodeName(command.getName());
                else
                    node.setNodeName(DragIconTriage.Command.name());
                node.setNodeId(command.getId());
                node.setNodeType(DragIconTriage.Command);
                node.setPositionX(command.getPositionX());
                node.setPositionY(command.getPositionY());
                // The displayed name comes from getName, but the "nodeName" property holds the
                // command name.
                node.setPropertyValue(node, "nodeName",
                        command.getCommandName());
                node.setPropertyValue(node, "nodeConfirmationMessage",
                        command.getConfirmationMessage());
                node.setPropertyValue(node, "nodeParser",
                        command.getParser());
                node.setPropertyValue(node, "nodeParamMessage",
                        command.getParamMessage());
                node.setPropertyMultiValues(node, "nodeAttributes",
                        command.getAttributes());
                node.setPropertyMultiValues(node, "nodeParamProperties",
                        command.getParametersProperties());
                node.setPropertyMultiValues(node, "nodeData",
                        command.getCommands());
                node.setPropertyMultiValues(node, "nodeActionItems",
                        command.getActionItems());
                node.setPropertyMultiValues(node, "nodeOnErrorFound",
                        command.getErrorFoundList());
                node.setPropertyMultiValues(node, "nodeOnErrorNotFound",
                        command.getErrorNotFoundList());
                node.setPropertyMultiValues(node, "nodeExpectedErrors",
                        command.getExpectedErrorList());
                commandNodes.add(node);
            });
        }
        addNodeUtil.addNodeImport(workspaceController, commandNodes, x, y);
    }

    /**
     * Add Message Nodes to workspace
     *
     * @param workspaceController The Workspace Controller Instance
     * @param addNodeUtil   addNodeUtil object
     * @param schemeFlow   schemeFlow Object
     */
    private static void addMessageNodes(WorkspaceController workspaceController, AddNodeUtil addNodeUtil,
                                        SchemeFlow schemeFlow) {
        List<Node> messageNodes = new ArrayList<>();
        Double x = 50.0;
        Double y = 350.0;
        if (schemeFlow.getMessageList() != null &&
                !schemeFlow.getMessageList().isEmpty()) {
            schemeFlow.getMessageList().forEach(message -> {
                MessageNode node = new MessageNode();
                // Messages have no name, so their text is used as the displayed name.
                if (!Strings.isNullOrEmpty(message.getText()))
                    node.setNodeName(message.getText());
                else
                    node.setNodeName(DragIconTriage.Message.name());
                node.setNodeId(message.getId());
                node.setNodeType(DragIconTriage.Message);
                node.setPositionX(message.getPositionX());
                node.setPositionY(message.getPositionY());
                node.setPropertyValue(node, "nodeText", message.getText());
                node.setPropertyValue(node, "nodeEvent", message.getEvent());
                messageNodes.add(node);
            });
        }
        addNodeUtil.addNodeImport(workspaceController, messageNodes, x, y);
    }

    /**
     * Requests the export of the diagram file.
     */
    public static void generateDiagramFile(boolean isToCloseApplication) {
        QcEventBus.post(new ExportDiagramEvent(isToCloseApplication));
    }

    /**
     * Import diagram file
     */
    public static void importDiagramFile() {
        QcEventBus.post(new ImportDiagramEvent(null));
    }

    /**
     * Validate file before to import
     */
    public static boolean validateFileName(File file, Stage primaryStage) {
        // File.length is 0 for a missing file as well as an empty one, so both are reported as
        // empty.
        if (file.length() == 0) {
            DialogsUtil.showErrorDialog(primaryStage, resourceBundle.getString("emptyFile"));
            return false;
        }

        // Names starting with a dot are rejected, including a bare ".json".
        if (file.getName().startsWith(".")) {
            DialogsUtil.showErrorDialog(primaryStage, resourceBundle.getString("nameInvalid"));
            return false;
        }
        return true;
    }

    /**
     * Called before the chipset files are exported one after another.
     */
    public static void startChipsetExport() {
        chipsetWriteFailed = false;
    }

    /**
     * Validates that there are no nodes without links.
     * Creates an IssueSet object and exports it.
     */
    public static void exportProject(Stage primaryStage, File projectFile,
                                     boolean isToCloseApplication) {
        // readFiles returns every entry of the project folder, or of the file's parent folder.
        // Exporting a single diagram therefore exports all diagrams beside it.
        List<File> fullDiagramFiles = readFiles(projectFile);

        if (fullDiagramFiles.isEmpty() && !projectFile.isDirectory()) {
            fullDiagramFiles.add(projectFile);
        }

        if (fullDiagramFiles.isEmpty()) {
            DialogsUtil.showErrorDialog(primaryStage, resourceBundle.getString("emptySelectedProject"));
            return;
        }

        IssueSet issueSet = new IssueSet();
        // The log capture is attached only after every file has prepared without error and at
        // least one issue was collected.
        boolean hasErrors = prepareData(primaryStage, fullDiagramFiles, issueSet);
        if (!hasErrors) {
            if (issueSet.getIssues() != null && issueSet.getIssues().size() > 0) {
                insertLogCapture(issueSet);
                //Verify chipset-to-edit.
                if (!Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
                    String chipsetDirectory = ProjectsListController.getInstance().
                            getSelectedChipsetFileList().get(0).getParent();
                    String chipsetBaseDirectory = "chipsets";
                    // The chipset root is cut at the last "chipsets" segment. For example,
                    // "/a/chipsets/x/y" becomes "/a/chipsets". The parent of the first selected
                    // chipset file must contain "chipsets" followed by a separator, and the
                    // selected chipset list must not be empty.
                    String chipsetMainDirectory = chipsetDirectory.substring(0,
                            chipsetDirectory.lastIndexOf(chipsetBaseDirectory + File.separator)
                                    + chipsetBaseDirectory.length());
                    String workspaceDirectory = projectFile.getParent();
                    String workspaceBaseDirectory = "workspace" + File.separator;
                    // This keeps everything after the last "workspace" segment. For example,
                    // "/u/workspace/oem/proj" gives "oem/proj". The project's parent path must
                    // contain "workspace" followed by a separator.
                    String workspacePath = workspaceDirectory.substring(workspaceDirectory
                                    .lastIndexOf(workspaceBaseDirectory) + workspaceBaseDirectory.length(),
                            workspaceDirectory.length());
                    // The workspace-relative folder is mirrored under the chipset root, with
                    // ".json" appended to the project name. With the values above and a project
                    // named "uc", the output is "/a/chipsets/oem/proj/uc.json".
                    String path = chipsetMainDirectory.concat(File.separator).concat(workspacePath)
                            .concat(File.separator).concat(projectFile.getName()).concat(".json");
                    File outputFile = new File(path);
                    //Create JSON
                    try {
                        TriageJsonParser.toJson(issueSet, outputFile);
                    } catch (IOException ioEx) {
                        // Nothing was written back, so the workspace is kept and the window stays
                        // open, also when a later chipset file of this export is written.
                        DialogsUtil.showErrorDialog(primaryStage, ioEx.getMessage());
                        chipsetWriteFailed = true;
                        return;
                    }
                    if (isToCloseApplication && !chipsetWriteFailed) {
                        // On close, the update event is posted first, using the output's folder
                        // name and its file name without ".json". After that the whole workspace
                        // folder is deleted and the close event is posted last.
                        QcEventBus.post(new ChipsetUpdatedEvent(outputFile.getParentFile().getName(),
                                outputFile.getName().replace(".json", "")));
                        deleteDirectoryAndContent(new File(WORKSPACE_PATH));
                        QcEventBus.post(new CloseApplicationEvent());
                    }
                } else {
                    openFileChooseExportFile(primaryStage, issueSet);
                }
            } else {
                DialogsUtil.showErrorDialog(primaryStage, resourceBundle.getString("exportNoIssues"));
            }
        }
    }

    /**
     * Checks every readable use case of the directory list for nodes without link
     *
     * @param projectFile file or folder name
     * @return true when no use case has a node without link
     *
     */
    public static boolean validateListFiles(File projectFile) {
        List<File> fullDiagramFiles = readFiles(projectFile);
        if (fullDiagramFiles.isEmpty() && !projectFile.isDirectory()) {
            fullDiagramFiles.add(projectFile);
        }

        // Every file that parses to a non-null flow is checked. A node without link or a parse
        // failure returns false, and so does a list with no parseable file.
        boolean checked = false;
        for (File diagramFile : fullDiagramFiles) {
            SchemeFlow schemeFlow;
            try {
                schemeFlow = TriageJsonParser.fromJson(SchemeFlow.class, new FileInputStream(diagramFile));
                if (schemeFlow == null) continue;
                if (hasNodesWithoutLink(schemeFlow)) return false;
                checked = true;
            } catch (Exception e) {
                return false;
            }
        }
        return checked;
    }

    /**
     * Read all the files from the project.
     * Verify if is there any node without link.
     * Parse the Options, Commands.
     * Remove ID and position from all nodes.
     * Add all parsed issues nodes to the IssueSet object.
     *
     * @return true if there's some error, otherwise false
     */
    private static boolean prepareData(Stage primaryStage, List<File> fullDiagramFiles, IssueSet issueSet) {
        // Processing stops at the first file that has unlinked nodes or fails to parse, and the
        // method reports an error. Issues already added from earlier files stay in issueSet, but
        // the caller exports nothing when an error is returned.
        for (File diagramFile : fullDiagramFiles) {
            SchemeFlow schemeFlow;
            try {
                schemeFlow = TriageJsonParser.fromJson(SchemeFlow.class, new FileInputStream(diagramFile));
                if (schemeFlow == null) continue;
                if (!hasNodesWithoutLink(schemeFlow)) {
                    parseIssues(schemeFlow);
                    parseOptions(schemeFlow);
                    parseCommands(schemeFlow);
                    parseMessage(schemeFlow);
                    // Ids and positions are cleared only after all four parse steps, because every
                    // step pairs nodes with links by comparing ids. Clearing them earlier would
                    // leave nothing to match.
                    removePositionsAndIds(schemeFlow);
                    addIssuesToIssueSet(schemeFlow, issueSet);
                } else {
                    DialogsUtil.showErrorDialog(primaryStage, resourceBundle.getString("exportMissingLinks"));
                    return true;
                }
            } catch (Exception e) {
                DialogsUtil.showErrorDialog(primaryStage, e.getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * Verify if is there any node without link.
     *
     * @return true if is there some node without link, otherwise false
     */
    private static boolean hasNodesWithoutLink(SchemeFlow schemeFlow) {
        if (schemeFlow.getIssueList().stream().anyMatch(i ->
                schemeFlow.getLinkList().stream().noneMatch(l -> l.getSrcPort().getNodeId() == i.getId())) &&
                schemeFlow.getIssueList().stream().anyMatch(i ->
                        schemeFlow.getLinkList().stream().noneMatch(l ->
                                l.getDstPort().stream().anyMatch(p -> p.getNodeId() == i.getId())))) {
            return true;
        } else if (schemeFlow.getOptionList().stream().anyMatch(i ->
                schemeFlow.getLinkList().stream().noneMatch(l -> l.getSrcPort().getNodeId() == i.getId())) &&
                schemeFlow.getOptionList().stream().anyMatch(i ->
                        schemeFlow.getLinkList().stream().noneMatch(l ->
                                l.getDstPort().stream().anyMatch(p -> p.getNodeId() == i.getId())))) {
            return true;
        } else if (schemeFlow.getCommandList().stream().anyMatch(i ->
                schemeFlow.getLinkList().stream().noneMatch(l -> l.getSrcPort().getNodeId() == i.getId())) &&
                schemeFlow.getCommandList().stream().anyMatch(i ->
                        schemeFlow.getLinkList().stream().noneMatch(l ->
                                l.getDstPort().stream().anyMatch(p -> p.getNodeId() == i.getId())))) {
            return true;
        } else return schemeFlow.getMessageList().stream().anyMatch(i ->
                schemeFlow.getLinkList().stream().noneMatch(l -> l.getSrcPort().getNodeId() == i.getId())) &&
                schemeFlow.getMessageList().stream().anyMatch(i ->
                        schemeFlow.getLinkList().stream().noneMatch(l ->
                                l.getDstPort().stream().anyMatch(p -> p.getNodeId() == i.getId())));
    }

    /**
     * Read all the files from the project.
     *
     * @return list of files
     */
    private static List<File> readFiles(File projectFile) {
        // If the project is a folder, all of its entries are returned; otherwise the entries of
        // its parent folder are returned. Subfolders are included as entries and are not descended
        // into.
        if (projectFile.isDirectory()) return Arrays.asList(projectFile.listFiles());

        File file = projectFile.getParentFile();
        if (file.isDirectory()) return Arrays.asList(file.listFiles());

        // An empty list means the parent is not a folder. The callers then fall back to the single
        // file.
        return new ArrayList<>();
    }

    /**
     * Parse and add the Options connected to the issues nodes.
     */
    private static void parseIssues(SchemeFlow schemeFlow) {
        if (schemeFlow.getIssueList() != null) {
            schemeFlow.getIssueList().forEach(issue -> {
                List<Option> issueOptions = new ArrayList<>();
                // Links are matched by their source node id. Only the first destination port of
                // each link is used to find the target.
                List<LinkInfo> issueLinks = schemeFlow.getLinkList().stream()
                        .filter(f -> f.getSrcPort().getNodeId() == issue.getId())
                        .collect(Collectors.toList());
                issueLinks.forEach(link -> {
                    Optional<Option> optional = schemeFlow.getOptionList().stream()
                            .filter(f -> f.getId() == link.getDstPort().get(0).getNodeId()).findFirst();
                    if (optional.isPresent()) {
                        issueOptions.add(optional.get());
                    }
                });
                //Replaces the character '_' with '/'
                if (issue.getName() != null && issue.getName().contains("_")) {
                    issue.setName(issue.getName().replace("_",
                            "/"));
                }
                issue.setOptions(issueOptions);
            });
        }
    }

    /**
     * Parse and add the Commands connected to the options nodes.
     */
    private static void parseOptions(SchemeFlow schemeFlow) {
        if (schemeFlow.getOptionList() != null) {
            schemeFlow.getOptionList().forEach(option -> {
                List<CommandModel> optionCommands = new ArrayList<>();
                List<LinkInfo> optionLinks = schemeFlow.getLinkList().stream()
                        .filter(f -> f.getSrcPort().getNodeId() == option.getId())
                        .collect(Collectors.toList());
                optionLinks.forEach(link -> {
                    Optional<CommandModel> optional = schemeFlow.getCommandList().stream()
                            .filter(f -> f.getId() == link.getDstPort().get(0).getNodeId()).findFirst();
                    if (optional.isPresent()) {
                        optionCommands.add(optional.get());
                    }
                });
                option.setCommands(optionCommands);
            });
        }
    }

    /**
     * Parse and add the Message connected to the command nodes.
     */
    private static void parseCommands(SchemeFlow schemeFlow) {
        if (schemeFlow.getCommandList() != null) {
            schemeFlow.getCommandList().forEach(command -> {
                List<LinkInfo> commandLinks = schemeFlow.getLinkList().stream()
                        .filter(f -> f.getSrcPort().getNodeId() == command.getId())
                        .collect(Collectors.toList());
                commandLinks.forEach(link -> {
                    Optional<Message> optional = schemeFlow.getMessageList().stream()
                            .filter(f -> f.getId() == link.getDstPort().get(0).getNodeId()).findFirst();
                    if (optional.isPresent()) {
                        // If a command links to several messages, each one overwrites the
                        // previous, so the last link wins.
                        command.setMessage(optional.get());
                    }
                });
            });
        }
    }

    /**
     * Parse and add the Option YES or NO connected to the message nodes.
     */
    private static void parseMessage(SchemeFlow schemeFlow) {
        if (schemeFlow.getMessageList() != null) {
            schemeFlow.getMessageList().forEach(message -> {
                List<LinkInfo> messageLinks = schemeFlow.getLinkList().stream()
                        .filter(f -> f.getSrcPort().getNodeId() == message.getId())
                        .collect(Collectors.toList());
                messageLinks.forEach(link -> {
                    Optional<Option> optional = schemeFlow.getOptionList().stream()
                            .filter(f -> f.getId() == link.getDstPort().get(0).getNodeId())
                            .findFirst();
                    if (optional.isPresent()) {
                        // Only links typed YESOPTION set the yes branch; every other link type
                        // sets the no branch. Later links of the same kind overwrite earlier ones.
                        if (link.getOptionType() == OptionType.YESOPTION) {
                            message.setYesOption(optional.get());
                        } else {
                            message.setNoOption(optional.get());
                        }
                    }
                });
            });
        }
    }

    /**
     * Remove the ids and the positions from the nodes.
     */
    private static void removePositionsAndIds(SchemeFlow schemeFlow) {
        if (schemeFlow.getIssueList() != null) {
            schemeFlow.getIssueList().forEach(issue -> {
                issue.setId(null);
                issue.setPositionX(null);
                issue.setPositionY(null);
            });
        }
        if (schemeFlow.getOptionList() != null) {
            schemeFlow.getOptionList().forEach(option -> {
                option.setId(null);
                option.setPositionX(null);
                option.setPositionY(null);
            });
        }

        if (schemeFlow.getCommandList() != null) {
            schemeFlow.getCommandList().forEach(command -> {
                command.setId(null);
                command.setPositionX(null);
                command.setPositionY(null);
            });
        }

        if (schemeFlow.getMessageList() != null) {
            schemeFlow.getMessageList().forEach(message -> {
                message.setId(null);
                message.setPositionX(null);
                message.setPositionY(null);
            });
        }
    }

    /**
     * Added the log capture record to the IssueSet object
     * and the version and log capture.
     */
    private static void insertLogCapture(IssueSet issueSet) {
        CommandModel logCapture = new CommandModel();
        logCapture.setCommandName("Obtain logcat logs");
        logCapture.setCommands(Collections.singletonList("adb shell \"logcat -v time -f /dev/kmsg | cat /proc/kmsg\""));
        logCapture.setActionItems(Collections.singletonList("Obtain logcat logs"));
        // Every export gets version "1.0" and the same fixed log capture command, whatever the
        // diagrams contain.
        issueSet.setIssueSetVersion("1.0");
        issueSet.setLogCapture(logCapture);
    }

    /**
     * Added parsed the nodes to IssueSet object.
     */
    private static void addIssuesToIssueSet(SchemeFlow schemeFlow, IssueSet issueSet) {
        if (issueSet.getIssues() == null) {
            issueSet.setIssues(new ArrayList<>());
        }

        // Issues are appended rather than replaced, so issues from every diagram file accumulate
        // in one set. They carry the options, commands and messages wired in by the parse steps.
        schemeFlow.getIssueList().forEach(issue -> {
            issueSet.getIssues().add(issue);
        });
    }

    /**
     * Asks for an output file and writes the IssueSet object to it as JSON.
     */
    private static void openFileChooseExportFile(Stage primaryStage, IssueSet issueSet) {
        File outputFile = jsonFileChooser(primaryStage);
        // A cancelled dialog or a null stage returns null, and nothing is written.
        if (outputFile == null) return;

        //Create JSON
        try {
            TriageJsonParser.toJson(issueSet, outputFile);
        } catch (IOException ioEx) {
            DialogsUtil.showErrorDialog(primaryStage, ioEx.getMessage());
        }
    }

    /**
     * Get Relative Path given an absolute Path
     *
     * @param basePath base path
     * @param absolutePath path
     * @return Relative Path
     */
    public static String getRelativePath(String basePath, String absolutePath) {
        // The path is relative in URI form, with "/" separators. For example, base "/w" and
        // "/w/p/a.json" give "p/a.json". A path outside the base comes back unrelativized.
        return new File(basePath).toURI().relativize(new File(absolutePath).toURI()).getPath();
    }

    /**
     * check if there are invalid characters in a name
     *
     * @param name file name
     * @return true when found special character
     */
    public static boolean isThereSpecialCharacter(String name) {
        // ASCII letters, digits and any whitespace pass; anything else returns true. For example,
        // "my flow 2" gives false and "a-b" gives true.
        Pattern p = Pattern.compile("[^a-z0-9\\s]", Pattern.CASE_INSENSITIVE);
        return p.matcher(name).find();
    }

    /**
     * Check if there special characters or empty space
     *
     * @param name file name
     * @return true when found space or special character
     */
    public static boolean isThereSpecialCharacterOrEmptySpace(String name) {
        // Only ASCII letters, digits and the plain space pass. A tab or any other whitespace
        // returns true, as does "a-b".
        Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        return p.matcher(name).find();
    }

    /**
     * Check for invalid characters in a file name
     *
     * @param name file name
     * @return true when found invalid char
     */
    public static boolean isThereInvalidFileCharacter(String name) {
        Pattern p = Pattern.compile("[/:*?\"<>|]", Pattern.CASE_INSENSITIVE);
        return p.matcher(name).find();
    }
}
