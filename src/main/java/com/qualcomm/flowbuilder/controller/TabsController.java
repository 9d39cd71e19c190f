/*
 * Keeps the JavaFX tab pane of open diagram projects in step with event-bus events: it opens,
 * selects, renames and removes tabs, and it guards tab closing, export, save-all and quit against
 * unsaved changes. The code treats each tab's content user data as a WorkspaceController, and uses
 * it to read the project file, test hasChanges and call saveDiagram. Importing reads a triage JSON
 * file and writes one diagram file per issue. Each file flattens the issue's nested options,
 * commands, messages and yes/no options into flat lists joined by LinkInfo records. FXML loading
 * must call initialize before any handler runs, since it sets the shared instance and the string
 * bundle and registers on the bus.
 */
package com.qualcomm.flowbuilder.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonSyntaxException;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.CheckForUnsavedTabs;
import com.qualcomm.flowbuilder.eventbus.events.CheckUnsavedProjectsEvent;
import com.qualcomm.flowbuilder.eventbus.events.CleanTabProjectEvent;
import com.qualcomm.flowbuilder.eventbus.events.CloseApplicationEvent;
import com.qualcomm.flowbuilder.eventbus.events.DeleteFileEvent;
import com.qualcomm.flowbuilder.eventbus.events.ImportDiagramEvent;
import com.qualcomm.flowbuilder.eventbus.events.ProjectListEvent;
import com.qualcomm.flowbuilder.eventbus.events.SaveAllEvent;
import com.qualcomm.flowbuilder.eventbus.events.TabListEvent;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.model.triage.OptionType;
import com.qualcomm.flowbuilder.model.triage.PortInfo;
import com.qualcomm.flowbuilder.model.triage.SchemeFlow;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.DialogsUtil;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.flowbuilder.view.DragIconTriage;
import com.qualcomm.flowbuilder.view.JsonEditorController;
import com.qualcomm.triage.chipset.TriageJsonParser;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.IssueSet;
import com.qualcomm.triage.chipset.model.Message;
import com.qualcomm.triage.chipset.model.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * All the tabs of the application are managed by
 * <code>TabsController</code>.
 */
public class TabsController {

	/**
	 * Set by initialize, so it is null until the FXML view has loaded, and it points at the most
	 * recently loaded controller.
	 */
	private static TabsController instance;
	@FXML
	private TabPane tabPane;

	@FXML
	private VBox vboxLayout;

	private ResourceBundle resourceBundle;

	public static TabsController getInstance() {
		return instance;
	}

	@FXML
	private void initialize() {
		// Registration comes last so that events arrive only after the instance and the strings
		// exist.
		instance = this;
		resourceBundle = ResourceBundle.getBundle("flowresources/strings");
		QcEventBus.register(this);
	}

	@Subscribe
	public void onEvent(ImportDiagramEvent event) {
		Stage stage = JavaFxUtil.getStage(tabPane);
		ToolbarController toolbarController = ToolbarController.get(stage);

		// The progress indicator is stopped both when the chooser is cancelled and after the
		// import attempt, whether or not the name passed validation.
		toolbarController.showProgressRunningProcess();

		File inputFile = FileUtils.jsonOpenFileChooser(stage);
		if (inputFile == null) {
			toolbarController.stopProgressRunningProcess();
			return;
		}
		if (FileUtils.validateFileName(inputFile, stage)) {
			importDiagram(stage, inputFile, event.getFile());
		}

		toolbarController.stopProgressRunningProcess();

	}

	/**
	 * Writes into a folder named after the input file without its extension, under parentFile or
	 * the workspace root. For example, with no parent and an input of wifi.json holding an issue
	 * named "a/b", the result is WORKSPACE_PATH/wifi/a_b.json.
	 */
	void importDiagram(Stage stage, File inputFile, File parentFile) {
		try (FileInputStream input = new FileInputStream(inputFile)) {

			// A name with no dot makes lastIndexOf return -1, and substring then throws; the
			// generic catch below reports that as an import error.
			String projectName = inputFile.getName().substring(0, inputFile.getName().lastIndexOf("."));
			IssueSet issueSet = TriageJsonParser.getIssueFromFile(input);

			String projectFolder = String.format("%s/%s", (parentFile != null ? parentFile.getAbsolutePath() : FileUtils.WORKSPACE_PATH),
					projectName);
			if (issueSet != null && issueSet.getIssues() != null && !issueSet.getIssues().isEmpty()) {
				issueSet.getIssues().forEach(issue -> {
					// Backslashes and slashes become underscores, so an issue name cannot add
					// folder levels under the project folder.
					if (issue.getName() != null && issue.getName().contains("\\")) {
						issue.setName(issue.getName().replace("\\", "_"));
					}
					if (issue.getName() != null && issue.getName().contains("/")) {
						issue.setName(issue.getName().replace("/", "_"));
					}
					// An issue with no name takes the Issue constant's name as its file name.
					String fileName = issue.getName() != null ? issue.getName() : DragIconTriage.Issue.name();
					if (FileUtils.isThereInvalidFileCharacter(fileName)) {
						DialogsUtil.showErrorDialog(stage, resourceBundle.getString("invalidImportNodeName"));
						// This return leaves only the lambda, so the issue is skipped and the
						// remaining issues are still written.
						return;
					}
					String fileToCreate = String.format("%s/%s.json", projectFolder, fileName);
					try {
						File fileProject = new File(fileToCreate);
						// mkdirs creates the project folder for the first issue; createNewFile
						// returns false without error if the file exists, so issues with equal
						// names target the same path.
						fileProject.getParentFile().mkdirs();
						fileProject.createNewFile();
						SchemeFlow schemeFlow = parseImportedFile(issue);
						TriageJsonParser.toJson(schemeFlow, fileProject);
					} catch (IOException e) {
						DialogsUtil.showErrorDialog(stage,
								String.format("%s: %s", resourceBundle.getString("importError"), e.getMessage()));
					}

				});
				// The project list is refreshed from the workspace root even if some issues
				// failed, but not when the set has no issues.
				QcEventBus.post(new ProjectListEvent(new File(FileUtils.WORKSPACE_PATH)));
			} else {
				DialogsUtil.showErrorDialog(stage,
						String.format("%s: %s", resourceBundle.getString("importError"),
								resourceBundle.getString("importWrongFile")));
			}
		} catch (JsonSyntaxException e) {
			// A syntax error in the input opens the JSON editor on the file instead of showing a
			// plain error; this catch must stay ahead of the generic one.
			JsonEditorController jsonEditor = new JsonEditorController();
			jsonEditor.validate(inputFile);
			jsonEditor.show(stage);
		} catch (Exception e) {
			DialogsUtil.showErrorDialog(stage,
					String.format("%s: %s", resourceBundle.getString("importError"), e.getMessage()));
		}
	}

	@Subscribe
	public void onEvent(CleanTabProjectEvent tabEvent) {
		if (tabPane != null) {
			// The copy lets tabs be removed while iterating, and every tab whose text equals the
			// event's name is removed.
			new ArrayList<>(tabPane.getTabs()).forEach(tab -> {
				if (tab.getText() != null && tab.getText().equals(tabEvent.getTabName())) {
					tabPane.getTabs().remove(tab);
				}
			});
		}
	}

	/**
	 * <b>Project File</b> is the unique identity of a open project, it's
	 * returned from <code>WorkspaceController</code><br>
	 * <b>Tab Name</b> is equals to <b>Project File</b> relative path.<br>
	 * This helps to rename one tab if a directory was modified<br>
	 */

	@Subscribe
	public void onEvent(TabListEvent tabEvent) {
		if (tabEvent == null) {
			return;
		}
		Tab tabOpen = null;
		String newName = "";
		// If any tab already holds the event's file (same path), that tab is selected and nothing
		// is added. Otherwise a tab whose text equals the event name without .json is remembered,
		// so two same-named files from different folders can be told apart.
		for (Tab tab : tabPane.getTabs()) { // get the current project opened
			File tabFileContent = ((WorkspaceController) tab.getContent().getUserData()).getProjectFile();
			String nameTabEvent = tabEvent.getFile().getPath();

			if (tabFileContent.getPath().equals(nameTabEvent)) {
				tabPane.getSelectionModel().select(tab);
				return;
			} else if (tab.getText().equals(tabEvent.getTabName().replaceAll(".json", ""))) {
				tabOpen = tab;
				newName = FileUtils.getRelativePath(FileUtils.WORKSPACE_PATH, tabFileContent.getAbsolutePath());
			}

		}
		String tabName = null;
		if (tabOpen != null) {
			// The clashing tab is renamed to its own path relative to the workspace, and the new
			// tab gets the relative path of the event node's project file.
			tabOpen.setText(newName);
			File projectFile = ((WorkspaceController) tabEvent.getNodeComponent().getUserData()).getProjectFile();
			if (projectFile != null) {
				tabName = FileUtils.getRelativePath(FileUtils.WORKSPACE_PATH, projectFile.getAbsolutePath());
			}
		}

		// fall back to the event's tab name when no name was derived from an open tab
		if (tabEvent.getTabName() != null && Strings.isNullOrEmpty(tabName)) {
			tabName = tabEvent.getTabName().replace(".json", "");
		}

		// Without a node component no tab is added, although a clashing tab may already have been
		// renamed above.
		if (tabEvent.getNodeComponent() != null) {
			Node tabComponent = tabEvent.getNodeComponent();
			Tab workspaceTab = new Tab(tabName, tabComponent);
			// Closing goes through closeRequest, which consumes the event, so a tab is removed
			// only by the dialog handlers.
			workspaceTab.setOnCloseRequest(this::closeRequest);
			workspaceTab.setOnSelectionChanged(event -> {
				// This fires both when the tab is selected and when it is deselected, and each
				// time it clears the action properties.
				ActionController.getInstance(null).notifyActionCleanProperties();
			});
			tabPane.getTabs().add(workspaceTab);
			tabPane.getSelectionModel().select(workspaceTab);
		}
	}

	/**
	 * The lists start empty so the recursive parse methods can append to them without null checks.
	 */
	private SchemeFlow parseImportedFile(Issue issue) {
		SchemeFlow schemeFlow = new SchemeFlow();
		schemeFlow.setIssueList(new ArrayList<>());
		schemeFlow.setOptionList(new ArrayList<>());
		schemeFlow.setCommandList(new ArrayList<>());
		schemeFlow.setMessageList(new ArrayList<>());
		schemeFlow.setLinkList(new ArrayList<>());

		parseSchemeIssues(issue, schemeFlow);
		return schemeFlow;
	}

	private void parseSchemeIssues(Issue issue, SchemeFlow schemeFlow) {

		if (issue != null) {
			// A missing or zero id is replaced by the high 64 bits of a random UUID, so links
			// always have an id to point to; ids from the file are kept.
			if (issue.getId() == null || issue.getId() == 0L) {
				issue.setId(UUID.randomUUID().getMostSignificantBits());
			}

			// Recursion runs before the issue is added, so each flat list holds deeper nodes ahead
			// of their parents.
			parseSchemeOptions(issue.getName(), issue.getId(), issue.getOptions(), schemeFlow);
			issue.setOptions(null); //null options because we will add later
			schemeFlow.getIssueList().add(issue);
		}

	}

	/**
	 * Runs for options under an issue and for a message's yes/no options, so the recursion
	 * alternates options, commands and messages until a level has no children.
	 */
	private void parseSchemeOptions(String nodeName, long nodeId, List<Option> optionList, SchemeFlow schemeFlow) {
		if (optionList != null && optionList.size() > 0) {
			optionList.forEach(option -> {
				if (option != null) {
					if (option.getId() == null || option.getId() == 0L) {
						option.setId(UUID.randomUUID().getMostSignificantBits());
					}

					// The option's subtree is parsed and linked before the parent-to-option link,
					// so child links come earlier in the link list.
					parseSchemeCommands(option.getName(), option.getId(), option.getCommands(), schemeFlow);
					option.setCommands(null); //null commands because we will add later
					addLink(nodeName, nodeId, option.getName(), option.getId(), schemeFlow);
					schemeFlow.getOptionList().add(option);
				}
			});
		}
	}

	private void parseSchemeCommands(String nodeName, long nodeId, List<CommandModel> commandList,
			SchemeFlow schemeFlow) {
		if (commandList != null && commandList.size() > 0) {
			commandList.forEach(command -> {
				if (command != null) {
					if (command.getId() == null || command.getId() == 0L) {
						command.setId(UUID.randomUUID().getMostSignificantBits());
					}

					// getCommandName names the command as the source of its message link, while
					// getName labels it as the destination in its parent's link.
					parseSchemeMessages(command.getCommandName(), command.getId(), command.getMessage(), schemeFlow);
					command.setMessage(null); //null messages because we will add later
					addLink(nodeName, nodeId, command.getName(), command.getId(), schemeFlow);
					schemeFlow.getCommandList().add(command);
				}
			});
		}
	}

	/**
	 * The message text serves as the message's name on both sides of its links.
	 */
	private void parseSchemeMessages(String nodeName, long nodeId, Message message, SchemeFlow schemeFlow) {

		if (message != null) {
			if (message.getId() == null || message.getId() == 0L) {
				message.setId(UUID.randomUUID().getMostSignificantBits());
			}

			// A null yes or no option becomes a one-element list holding null, and
			// parseSchemeOptions skips it through its null check.
			parseSchemeOptions(message.getText(), message.getId(), Collections.singletonList(message.getYesOption()),
					schemeFlow);
			parseSchemeOptions(message.getText(), message.getId(), Collections.singletonList(message.getNoOption()),
					schemeFlow);

			// The links from the message to its options carry which one is yes and which is no.
			Long yesId = message.getYesOption() != null ? message.getYesOption().getId() : null;
			// This runs after both options are linked and before they are cleared. Each link out
			// of the message is tagged YESOPTION when its target id equals the yes option's id,
			// and NOOPTION otherwise. For example, with yes id 5 and no id 9, the link to 5 is
			// YESOPTION and the link to 9 is NOOPTION; with no yes option, yesId is null and every
			// link is NOOPTION.
			schemeFlow.getLinkList().stream().filter(link -> link.getSrcPort().getNodeId() == message.getId())
					.forEach(link -> link.setOptionType(Long.valueOf(link.getDstPort().get(0).getNodeId()).equals(yesId)
							? OptionType.YESOPTION : OptionType.NOOPTION));

			message.setYesOption(null);
			message.setNoOption(null);

			addLink(nodeName, nodeId, message.getText(), message.getId(), schemeFlow);
			schemeFlow.getMessageList().add(message);

		}

	}

	/**
	 * Each link has one source port and a one-element destination list, both holding only a node
	 * name and an id.
	 */
	private void addLink(String sourceName, long sourceId, String destName, long destId, SchemeFlow schemeFlow) {
		PortInfo source = new PortInfo();
		source.setNodeName(sourceName);
		source.setNodeId(sourceId);

		PortInfo destination = new PortInfo();
		destination.setNodeName(destName);
		destination.setNodeId(destId);

		LinkInfo linkInfo = new LinkInfo();
		linkInfo.setSrcPort(source);
		linkInfo.setDstPort(Collections.singletonList(destination));

		schemeFlow.getLinkList().add(linkInfo);

	}

	private void closeRequest(Event event) {
		// Consuming the event stops the tab pane from removing the tab; a tab with no content
		// therefore stays open.
		event.consume(); //to validate before close
		if (event.getSource() != null) {
			Node node = ((Tab) event.getSource()).getContent();
			if (node != null) {
				WorkspaceController controller = (WorkspaceController) node.getUserData();
				if (controller != null) {
					checkUnsavedItems(event, controller);
				} else {
					// A tab with no workspace controller gets only the plain confirm dialog.
					showYesNoDialog(event);
				}
			}
		}
	}

	private void checkUnsavedItems(Event event, WorkspaceController controller) {
		// if have unsaved changes, show dialog saving
		Tab currentTab = (Tab) event.getSource();
		if (controller.hasChanges()) {
			DialogsUtil.showYesNoDialog(resourceBundle.getString("unsavedContentTitle"),
					resourceBundle.getString("unsavedContentMessage"), resourceBundle.getString("btnSave"),
					resourceBundle.getString("btnClose"), JavaFxUtil.getStage(currentTab.getContent()),
					(positiveClickEvent -> {
						// Changes are saved before the tab is removed; a failed save keeps the tab.
						closeDialogAndTabs(controller.saveDiagram() ? currentTab : null, positiveClickEvent);
					}), (negativeClickEvent -> {
						// Close discards the changes and removes the tab without saving.
						closeDialogAndTabs(currentTab, negativeClickEvent);
					}));

		} else {
			// else just show previous dialog
			showYesNoDialog(event);
		}
	}

	/**
	 * Closes the dialog window the click came from, then removes the tab; a null tab leaves the
	 * tab open.
	 */
	private void closeDialogAndTabs(Tab currentTab, Event event) {
		Stage stage = JavaFxUtil.getStage(event);
		if (stage != null) {
			stage.close();
		}
		if (tabPane != null && currentTab != null) {
			tabPane.getTabs().remove(currentTab);
		}
	}

	private void showYesNoDialog(Event event) {
		Tab currentTab = (Tab) event.getSource();
		// Null button labels leave the dialog's defaults, and the null negative handler means
		// declining does nothing here.
		DialogsUtil.showYesNoDialog(resourceBundle.getString("confirmClose"), resourceBundle.getString("closeTabConfirm"), null,
				null, JavaFxUtil.getStage(currentTab.getContent()), (positiveClickEvent -> {
					final Stage stage = JavaFxUtil.getStage(positiveClickEvent);
					if (stage != null) {
						stage.close();
					}
					if (tabPane != null) {
						tabPane.getTabs().remove(currentTab);
					}
					// Properties are cleared after removal, so they don't show the closed tab's
					// data.
					ActionController.getInstance(null).notifyActionCleanProperties();
				}), null);

	}

	@Subscribe
	public void onEvent(CheckUnsavedProjectsEvent event) {
		// The export runs on the project file's folder, or on the file itself if it is a
		// directory. An empty folder or one with subfolders is rejected. Otherwise the folder's
		// bare file names are compared with the tab texts to find unsaved diagrams.
		Stage stage = JavaFxUtil.getStage(vboxLayout);
		ToolbarController toolbarController = ToolbarController.get(stage);
		if (event != null && event.getProjectFile() != null) {
			File exportDirectory = event.getProjectFile().isDirectory() ? event.getProjectFile()
					: event.getProjectFile().getParentFile();

			// validating if the directory is empty
			if (Arrays.asList(exportDirectory.listFiles()).isEmpty()) {
				DialogsUtil.showErrorDialog(stage,
						String.format("%s: %s", resourceBundle.getString("exportError"), resourceBundle.getString("exportEmpty")));
				toolbarController.stopProgressRunningProcess();
				return;
			}
			// validating if the directory contain another one directory
			if (Arrays.stream(exportDirectory.listFiles()).anyMatch(File::isDirectory)) {
				DialogsUtil.showErrorDialog(stage, String.format("%s: %s", resourceBundle.getString("exportError"), resourceBundle.getString("exportNotProject")));
				toolbarController.stopProgressRunningProcess();
				return;
			}

			List<String> projectFileList = Arrays.stream(exportDirectory.listFiles()).map(File::getName)
					.collect(Collectors.toList());
			List<String> diagramNames = new ArrayList<>();
			projectFileList.forEach(project -> diagramNames.add(project.replace(".json", "")));
			// Only tabs whose text equals one of the folder's file names without .json count, so a
			// tab renamed to a relative path does not match.
			List<String> tabNames = tabPane.getTabs().stream() // tabs with unsaved changes
					.filter(tab -> ((WorkspaceController) tab.getContent().getUserData()).hasChanges()
							&& diagramNames.contains(tab.getText()))
					.map(Tab::getText).collect(Collectors.toList());

			// With no unsaved tabs it exports. When closing the application it posts the close
			// event without exporting. With no chipset-to-edit value it asks before exporting, and
			// when that value is set it exports nothing.
			if (tabNames.isEmpty()) {
				FileUtils.exportProject(stage, exportDirectory, event.isToCloseApplication());
			} else if (event.isToCloseApplication()) {
				QcEventBus.post(new CloseApplicationEvent());
			} else if (Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {

				String message = resourceBundle.getString("exportFilesUnsavedMessage");
				DialogsUtil.showYesNoDialog(resourceBundle.getString("exportUnsavedTitle"),
						String.format(message, tabNames.toString()), null, null, stage,
						(positiveClickEvent -> {
							final Stage eventStage = JavaFxUtil.getStage(positiveClickEvent);
							if (eventStage != null) {
								eventStage.close();
							}
							FileUtils.exportProject(stage, exportDirectory, event.isToCloseApplication());
						}), (negativeClickEvent -> {
							final Stage eventStage = JavaFxUtil.getStage(negativeClickEvent);
							if (eventStage != null) {
								eventStage.close();
							}
						}));
			}
		}
		// Reached on every path except the two validation returns, which stop the indicator
		// themselves.
		toolbarController.stopProgressRunningProcess();
	}

	/**
	 * Validate and close the application
	 */
	@Subscribe
	public void onEvent(CheckForUnsavedTabs event) {
		// Any tab with changes is listed by its text in the quit prompt; yes quits without saving,
		// and no just closes the dialog.
		List<String> tabNames = tabPane.getTabs().stream() // tabs with unsaved changes
				.filter(tab -> ((WorkspaceController) tab.getContent().getUserData()).hasChanges()).map(Tab::getText)
				.collect(Collectors.toList());

		if (!tabNames.isEmpty()) {
			String message = resourceBundle.getString("quitUnsavedMessage");
			DialogsUtil.showYesNoDialog(resourceBundle.getString("quitUnsavedTitle"),
					String.format(message, tabNames.toString()), null, null, JavaFxUtil.getStage(vboxLayout),
					(positiveClickEvent -> {
						// With a chipset-to-edit value the diagram file is generated instead of
						// posting the close event directly; the no-changes branch below makes the
						// same choice.
						if (!Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
							FileUtils.generateDiagramFile(true);
						} else {
							QcEventBus.post(new CloseApplicationEvent());
						}
						final Stage eventStage = JavaFxUtil.getStage(positiveClickEvent);
						if (eventStage != null) {
							eventStage.close();
						}
					}), (negativeClickEvent -> {
						final Stage eventStage = JavaFxUtil.getStage(negativeClickEvent);
						if (eventStage != null) {
							eventStage.close();
						}
					}));
		} else {
			if (!Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
				FileUtils.generateDiagramFile(true);
			} else {
				QcEventBus.post(new CloseApplicationEvent());
			}
		}
	}

	/**
	 * Saving all opened tabs when the Save All button is clicked.<br>
	 * An information dialog is open informing the user whether the files
	 * were saved successfully or not.<br>
	 */
	@Subscribe
	public void onEvent(SaveAllEvent event) {
		if (tabPane == null) {
			return;
		}
		try {
			// Only changed tabs are saved. An exception stops the remaining saves and shows the
			// error dialog instead of the success dialog; a save that fails shows its own error
			// and no success dialog.
			boolean saved = tabPane.getTabs().stream() // tabs with unsaved changes
					.filter(t -> ((WorkspaceController) t.getContent().getUserData()).hasChanges())
					.map(t -> ((WorkspaceController) t.getContent().getUserData()).saveDiagram())
					.reduce(true, (a, b) -> a && b);
			// The mapped saveDiagram runs once for each changed tab before its result is combined,
			// so one false result does not skip later saves. For example, true, false, true
			// reduces to false. With no changed tabs, reduce returns its identity, true.
			if (saved) {
				DialogsUtil.showConfirmDialog(JavaFxUtil.getStage(getCurrentNodeTab().getContent()), resourceBundle.getString("savedSuccefully"));
			}
		} catch (Exception e) {
			DialogsUtil.showErrorDialog(JavaFxUtil.getStage(getCurrentNodeTab().getContent()), String.format("%s : %s", resourceBundle.getString("saveError"), e.getMessage()));
		}
	}

	private Tab getCurrentNodeTab() {
		// Null when no tab is selected.
		return tabPane.getSelectionModel().getSelectedItem();
	}

	@Subscribe
	public void onEvent(DeleteFileEvent event) {
		if (tabPane != null) {
			new ArrayList<>(tabPane.getTabs()).forEach(tab -> {
				File tabFileContent = ((WorkspaceController) tab.getContent().getUserData()).getProjectFile();
				// Both sides are compared as workspace-relative paths, so absolute and relative
				// forms of the same file match; the copied list allows removal while iterating.
				String nameTabEvent = FileUtils.getRelativePath(FileUtils.WORKSPACE_PATH, event.getFile().getAbsolutePath());

				if (FileUtils.getRelativePath(FileUtils.WORKSPACE_PATH, tabFileContent.getAbsolutePath()).equals(nameTabEvent)) {
					tabPane.getTabs().remove(tab);
				}
			});
		}
	}
}
