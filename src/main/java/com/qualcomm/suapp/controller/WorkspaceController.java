/*
 * Drives the workspace pane as one shared controller whose FXML layout is bound to it on first
 * use. Command strings from executeCommand run one at a time through QcRuntime. Each command is
 * echoed into the list view, its output is shown there while the show-log toggle is on, and the
 * output is appended to a FileTracer log in the chosen working directory. An imported log file is
 * instead paged through in fixed-size byte chunks, with a row of numbered page buttons rebuilt
 * around the selected page. The file, lastLogPage and commands fields carry state between the
 * button handlers, the paging methods and the command callbacks.
 */
package com.qualcomm.suapp.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.controller.dialog.ConfirmDialogController;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.CleanWorkspaceEvent;
import com.qualcomm.suapp.eventbus.events.CommandExecutionEvent;
import com.qualcomm.suapp.eventbus.events.DeviceEvent;
import com.qualcomm.suapp.eventbus.events.LogDirectoryChangedEvent;
import com.qualcomm.suapp.eventbus.events.MessageEvent;
import com.qualcomm.suapp.eventbus.events.SystraceDialogEvent;
import com.qualcomm.suapp.eventbus.events.WorkspaceEvent;
import com.qualcomm.suapp.factory.ScreencapFactory;
import com.qualcomm.suapp.system.QcRuntime;
import com.qualcomm.suapp.system.QcThread;
import com.qualcomm.suapp.system.QcThreadStateListener;
import com.qualcomm.suapp.system.SmartUtilityMessages;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.tracer.FileTracer;
import com.qualcomm.suapp.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.LoadFile;
import com.qualcomm.suapp.util.listviewutil.ListViewContextMenu;
import com.qualcomm.triage.chipset.model.CommandModel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class WorkspaceController extends KeyEventHandler
		implements QcThreadStateListener {
	/**
	 * Imported log file being paged; null while the list shows live command output, which
	 * hasLogImported reports and the list trimming relies on.
	 */
	private File file = null;
	/**
	 * Listener given to executeCommand; it is told only when the last command of its sequence
	 * finishes.
	 */
	private QcThreadStateListener commandListener;
	/**
	 * Commands still waiting to run; runNextCommand takes them from the front.
	 */
	private List<String> commands;
	/**
	 * Thread of the command now running; onFinish ignores finish calls from any other thread.
	 */
	private QcThread commandThread;
	private Pane layout;

	private static WorkspaceController instance;
	/**
	 * Log file that receives command output; it is replaced whenever the log directory changes.
	 */
	private FileTracer tracer;

	@FXML
	private ComboBox<String> logDirectory;

	@FXML
	private ListView<String> workspaceContent;

	@FXML
	private Button clearWorkspace;

	@FXML
	private Button importLog;

	@FXML
	private Button selectFolder;

	@FXML
	private Button systrace;

	@FXML
	private Button screencap;
	
	@FXML
	private HBox workspaceMessageView;
	
	@FXML
	private Label workspaceMessageLabel;
	
	@FXML
	private Label workspaceLogMessage;
	
	@FXML
	private ToggleButton showLog;
	
	@FXML
	private VBox paginationLayout;
	
	@FXML
	private HBox paginationContent;
	
	/**
	 * When false, command output is still written to the tracer but no longer added to the list.
	 */
	private boolean showLogState = true;
	
	private ResourceBundle resourceBundle;
	
	/**
	 * Page shown last; 0 means none, so the first loadLogPage call after an import is never
	 * skipped.
	 */
	private int lastLogPage;
	/**
	 * Number of consecutive page buttons shown before the ellipsis and the last-page button.
	 */
	private int maxPagesShown = 5;
	/**
	 * Bytes read per page; a page break can fall inside a line.
	 */
	private int logPageSize = 209715;
	
	private WorkspaceController() {
		resourceBundle = ResourceBundle.getBundle("resources/strings");

		FXMLLoader fxmlLoader = new FXMLLoader(
				getClass().getResource("/views/WorkspaceLayout.fxml"));

		fxmlLoader.setController(this);
		fxmlLoader.setResources(resourceBundle);

		try {
			this.layout = fxmlLoader.load();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static WorkspaceController get() {
		if (instance == null) {
			instance = new WorkspaceController();
		}

		return instance;
	}

	@FXML
	private void initialize() {
		loadPathList();

		importLog.setOnMouseClicked(new EventHandler() {
			@Override
			public void handle(Event event) {
				MouseEvent mouseEvent = (MouseEvent) event;

				if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					return;
				} else {
					new Thread(() -> {
						LoadFile loadFile = LoadFile.getInstance();
						Stage stage = JavaFxUtil.getStage(layout);
						// A cancelled dialog keeps the log already imported, which the page
						// buttons still read.
						File chosenFile = null;

						if (stage != null) {
							chosenFile = loadFile.getFilePath(stage);
						}
		
						// A new file replaces the current one and clears the list before the copy;
						// a failed copy is reported as a workspace message and nothing is paged.
						if (chosenFile != null) {
							file = chosenFile;
							clearListViewContent();
							
							boolean isFileImported = FileUtils.copyFile(file
									.getPath());

							if (isFileImported) {
								// Resetting to 0 keeps loadLogPage(1) from being skipped when page
								// 1 of the previous log was the one shown.
								lastLogPage = 0;
								paginationContent.getChildren().clear();
								
								createPagination(false);
								
								loadLogPage(1, false);
								
								// In offline mode the log message label is cleared once the tracer
								// log has content.
								if ("offline".equals(SmartUtilityProperties
										.getProperty("execution_mode"))) {
									if (isLogFileEmpty() == false)
										workspaceLogMessage.setText("");
								}
							} else {
								QcEventBus.post(new WorkspaceEvent(
										SmartUtilityMessages.ERROR_ON_FILE_COPY));
							}
						}
					}).run();
				}
			}
		});

		clearWorkspace.setOnMouseClicked(new EventHandler() {
			@Override
			public void handle(Event event) {
				MouseEvent mouseEvent = (MouseEvent) event;

				if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					return;
				} else {
					// Hides and unmanages the page row so it takes no space while no log is
					// imported.
					paginationLayout.setVisible(false);
					paginationLayout.setManaged(false);

					clear();
				}
			}
		});

		logDirectory.setPromptText(FileUtils.getWorkingDir());
		logDirectory.getSelectionModel().select(FileUtils.getWorkingDir());
		logDirectory.setTooltip(new Tooltip(FileUtils.getWorkingDir()));

		// Attached after the initial selection above, so that selection builds no tracer; each
		// later change of the selected directory builds a fresh, emptied tracer there.
		logDirectory.getSelectionModel().selectedItemProperty()
				.addListener(listener -> {
					createNewFileTracer(logDirectory.getSelectionModel()
							.selectedItemProperty().getValue());
				});

		selectFolder.setOnMouseClicked(new EventHandler() {
			@Override
			public void handle(Event event) {
				MouseEvent mouseEvent = (MouseEvent) event;

				if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					return;
				} else {
					// A cancelled dialog keeps the current tracer and its log.
					if (loadSavePathList()) {
						// loadSavePathList has set the prompt text to the new working directory,
						// so the tracer follows the chosen folder.
						createNewFileTracer(logDirectory.getPromptText());
					}
				}
			}
		});

		systrace.setOnMouseClicked(new EventHandler() {
			@Override
			public void handle(Event event) {
				MouseEvent mouseEvent = (MouseEvent) event;

				if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					return;
				} else {
					QcEventBus.post(new SystraceDialogEvent());
				}
			}
		});

		systrace.setVisible(false);
		systrace.setManaged(false);
		
		showLog.setOnMouseClicked(new EventHandler() {
			@Override
			public void handle(Event event) {
				MouseEvent mouseEvent = (MouseEvent) event;

				if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					return;
				} else {
					// Only display is affected; onCommandInputStream writes to the tracer either
					// way.
					showLogState = !showLogState;

					// Both classes are removed before one is added, so the button carries exactly
					// one of them after each click.
					showLog.getStyleClass().remove("showlog-pressed-btn");
					showLog.getStyleClass().remove("showlog-released-btn");
					
					showLog.getStyleClass().add(showLogState ? "showlog-pressed-btn" : "showlog-released-btn");
				}
			}
		});

		showLog.setSelected(showLogState);

		screencap.setOnMouseClicked(new EventHandler() {
			@Override
			public void handle(Event event) {
				MouseEvent mouseEvent = (MouseEvent) event;
				
				if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					return;
				} else {
					String path = null;
					// Defaults to asking for a folder when the property is unset.
					boolean ask = Boolean.valueOf(SmartUtilityProperties
							.getProperty("workspace_screencap_select_path",
									String.valueOf(true)));
					
					if (ask == true) {
						LoadFile loadFile = LoadFile.getInstance();
						Stage stage = JavaFxUtil.getStage(layout);
						String directoryPath = null;

						if (stage != null) {
							directoryPath = loadFile.getDirectory(stage);
						}

						// A chosen folder is stored as workspace_screencap, which the no-ask
						// branch reads later; a cancelled dialog or missing stage leaves path null
						// for ScreencapFactory.
						if (directoryPath != null) {
							path = directoryPath + File.separator;
							
							SmartUtilityProperties.setProperty(
									"workspace_screencap", path);
						}
					} else {
						path = SmartUtilityProperties.getProperty(
								"workspace_screencap",
								SmartUtilityProperties.Constants.DEFAULT_WORKSPACE_SCREENCAP_PATH);
					}
					
					CommandModel commandModel = ScreencapFactory.generate(path);

					// executeCommand already disables the workspace controls, screencap among
					// them; onFinish enables them again after the last command.
					if (commandModel != null) {
						executeCommand(commandModel, null);
						screencap.setDisable(true);
					}
				}
			}
		});

		setupListViewEvents(workspaceContent);
		
		workspaceContent.getItems().addListener(
				(ListChangeListener<String>) change -> {
					// Trimming applies only to live command output; an imported page is shown
					// whole.
					if (hasLogImported() == false) {
						int listSize = workspaceContent.getItems().size();

						if (listSize != 0) {
							workspaceContent.scrollTo(listSize);

							// Example with a limit of 100: adding the 101st line removes index 0,
							// leaving 100, and the removal fires this listener again but finds the
							// size equal to the limit. With a limit of 1, index 1 is removed
							// instead, so the list keeps its first line.
							int contentSize = SmartUtilityProperties
									.getProperty("workspace_buffer_size", 100);
							
							if (listSize > contentSize) {
								workspaceContent.getItems().remove(contentSize == 1 ? 1 : 0);
							}
						}
					}
		});

		workspaceContent.setCellFactory(
				item -> new ListCell<String>() {
					@Override
					public void updateItem(String element, boolean empty) {
						super.updateItem(element, empty);

						// Empty and null cells render as blank text with no graphic, so reused
						// cells do not keep old content.
						setText(empty ? "" : element != null ? element : "");
						setGraphic(null);
					}
				});

		workspaceContent.getSelectionModel().setSelectionMode(
				SelectionMode.MULTIPLE);
		workspaceContent.setContextMenu(new ListViewContextMenu()
				.createContextMenu(workspaceContent));

		// Systrace and screencap start disabled until a CONNECTED device event arrives.
		disableUIElements();
		// Creates the initial tracer in the start directory; it is emptied on creation.
		createNewFileTracer(FileUtils.getWorkingDir());
		
		// Registering last means bus events reach the @Subscribe handlers only after every control
		// above is wired.
		QcEventBus.register(this);
	}

	/**
	 * <p>
	 * Method that generates the pagination according to the maximum size to
	 * display on each button of the View already cutted.
	 * </p>
	 * 
	 */
	private void createPagination(boolean isReverse) {
		paginationContent.getChildren().clear();
		
		// Example: a 1,000,000-byte file gives 1000000 / 209715 = 4, plus 1, so 5 pages; an empty
		// file still gives 1 page.
		int totalPages = (int) file.length() / logPageSize + 1;

		// Forward trace for 12 pages: buttons 1 to 5 with separators between, then an ellipsis and
		// 12. Reverse is reached only from rearrangePagination, which needs more than
		// maxPagesShown pages; for 12 pages it gives 1, an ellipsis, 8 to 11 each followed by a
		// separator, then 12.
		for (int i = 0; i < totalPages; i++) {
			if (i < maxPagesShown) {
				Button pageButton = new Button();
				pageButton.getStyleClass().add("qc-custom-button");
				// Each button loads the page named by its text; isReverse is passed on as the
				// middle-pagination flag, so the second button of a reversed row can shift the row
				// backward.
				pageButton.setOnMouseClicked(mouseEvent -> {
					try {
						if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
							int selectedPage = Integer
									.parseInt(((Button) mouseEvent.getSource())
											.getText());

							loadLogPage(selectedPage, isReverse);
						}
					} catch (NumberFormatException exception) {
						throw new RuntimeException(exception);
					}
				});

				Label label = new Label();
				label.setText("...");
				label.getStyleClass().add("pagination-ellipsis-label");

				if (isReverse && i == 0) {
					pageButton.setText(String.valueOf(1));

					paginationContent.getChildren().add(pageButton);
					paginationContent.getChildren().add(label);
				} else {
					// Reverse text is totalPages + i - maxPagesShown, e.g. 12 + 1 - 5 = 8 for i =
					// 1.
					pageButton.setText(String.valueOf(isReverse ? totalPages
							+ i - maxPagesShown : i + 1));

					paginationContent.getChildren().add(pageButton);

					// In this branch i never reaches maxPagesShown, so every reversed button gets
					// a separator; forward rows skip it after the last page and after the fifth
					// button.
					if ((isReverse && i != maxPagesShown)
							|| (i != totalPages - 1 && i != maxPagesShown - 1)) {
						addButtonSeparator();
					}
				}
			} else {
				// Reached only when there are more pages than maxPagesShown: adds the last-page
				// button, preceded by an ellipsis in forward mode, and ends the loop.
				Button pageButton = new Button();
				pageButton.getStyleClass().add("qc-custom-button");
				pageButton.setOnMouseClicked(mouseEvent -> {
					try {
						if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
							int selectedPage = Integer
									.parseInt(((Button) mouseEvent.getSource())
											.getText());

							loadLogPage(selectedPage, isReverse);
						}
					} catch (NumberFormatException exception) {
						throw new RuntimeException(exception);
					}
				});

				Label label = new Label();
				label.setText("...");
				label.getStyleClass().add("pagination-ellipsis-label");

				pageButton.setText(String.valueOf(totalPages));

				if (isReverse == false) {
					paginationContent.getChildren().add(label);
				}

				paginationContent.getChildren().add(pageButton);
				
				break;
			}
		}

		// Makes the row visible and managed again after a clear hid it.
		paginationLayout.setVisible(true);
		paginationLayout.setManaged(true);
	}

	/**
	 * <p>
	 * Method that generates the pagination according to the maximum size to
	 * display on each button of the View already cutted. Is similar to
	 * {@link #createPagination}s <i>isReverse</i> parameter but in this case this
	 * method handles with any page between <i>1</i> and
	 * <i>calculated quantity of pages</i> at any time.
	 * </p>
	 * 
	 * @param selectedPage
	 *            A value for the {@link Button} to be selected.
	 * 
	 * @param isBack
	 *            A flag to tell the method if is going backward between page to
	 *            manage the range between each Button of the Pagination View.
	 */
	private void createMiddlePagination(final int selectedPage, boolean isBack) {
		paginationContent.getChildren().clear();

		int firstPage = selectedPage;

		int totalPages = (int) file.length() / logPageSize + 1;

		// Trace for 12 pages: moving forward from 5 gives 1, ellipsis, 3 to 6, ellipsis, 12, since
		// the text is selectedPage + i - 3; moving back from 8 gives 7 to 10, since it is
		// selectedPage + i - 2. The loop reaches i == maxPagesShown because callers require more
		// pages than that.
		for (int i = 0; i < totalPages; i++) {
			Button pageButton = new Button();
			pageButton.getStyleClass().add("qc-custom-button");
			// Buttons of a middle row always pass true, so their second button can move the row
			// back.
			pageButton.setOnMouseClicked(mouseEvent -> {
				try {
					if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
						int selectedPageValue = Integer
								.parseInt(((Button) mouseEvent.getSource())
										.getText());

						loadLogPage(selectedPageValue, true);
					}
				} catch (NumberFormatException exception) {
					throw new RuntimeException(exception);
				}
			});

			Label label = new Label();
			label.setText("...");
			label.getStyleClass().add("pagination-ellipsis-label");

			if (i == 0) {
				pageButton.setText(String.valueOf(1));

				paginationContent.getChildren().add(pageButton);
				paginationContent.getChildren().add(label);
			} else if (i == maxPagesShown) {
				pageButton.setText(String.valueOf(totalPages));

				paginationContent.getChildren().add(label);
				paginationContent.getChildren().add(pageButton);

				break;
			} else {
				pageButton.setText(String.valueOf(isBack ? firstPage + i - 2
						: selectedPage - maxPagesShown + i + 2));

				paginationContent.getChildren().add(pageButton);

				// Separators fall between the four middle buttons but not after the fourth.
				if (i != maxPagesShown - 1) {
					addButtonSeparator();
				}
			}
		}
	}

	/**
	 * <p>
	 * Method to search for the requested log section just by specifying
	 * a page number.
	 * </p>
	 * 
	 * @param selectedPage
	 *            Page value to be load.
	 * 
	 * @param isMiddlePagination
	 *            A flag tell this method if a have middle pagination.
	 */
	private void loadLogPage(int selectedPage, boolean isMiddlePagination) {
		// A click on the page already shown does nothing.
		if (selectedPage != lastLogPage) {
			// The list is cleared at once while the new lines are queued with runLater, so they
			// land after the clear.
			clearListViewContent();

			final int totalPages = (int) file.length() / logPageSize + 1;
			final byte[] buffer = new byte[logPageSize];

			lastLogPage = selectedPage;

			try (RandomAccessFile randomAccessFile = new RandomAccessFile(
					file, "r")) {
				// Page n starts at byte (n - 1) * logPageSize, e.g. page 3 at 419430.
				randomAccessFile.seek((selectedPage - 1) * logPageSize);

				// read can return fewer bytes than the buffer holds, as on the last page, and -1
				// at end of file.
				final int bytesRead = randomAccessFile.read(buffer);

				// Nothing to show when the page lies at or past the end of the file
				if (bytesRead > 0) {
					// Decoded with the platform default charset and split only on CRLF, so text
					// with bare LF line ends stays one entry; a character cut by a page boundary
					// is split across two pages.
					final String logText = new String(buffer, 0, bytesRead);
					final String[] logLines = logText.split("\r\n");

					for (String line : logLines) {
						// Since file is set, the list listener does not trim these lines.
						printToWorkspace(line);
					}
				}
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
			
			// Rows are rebuilt only when there are more pages than buttons; selecting totalPages -
			// 1, e.g. 11 of 12, leaves the row unchanged.
			if (selectedPage != totalPages - 1) {
				if (totalPages > maxPagesShown) {
					rearrangePagination(selectedPage, totalPages, isMiddlePagination);
				}
			}
		}
	}

	/**
	 * <p>
	 * Method that selects the pagination style for the selected page: pages
	 * near the start or the end rebuild the regular (or reversed) pagination,
	 * while the edge buttons of the visible range rebuild it as a middle
	 * pagination around the selected page.
	 * </p>
	 * 
	 * @param selectedPage
	 *            The page that was selected.
	 * @param totalPages
	 *            A variable to temporarily store the total pages of the loaded
	 *            file.
	 * @param isMiddlePagination
	 *            Whether the current pagination is a middle pagination.
	 */
	private void rearrangePagination(final int selectedPage,
			final int totalPages, boolean isMiddlePagination) {
		// Pages near either end snap back to a full row: 1 and 3 give the forward row, totalPages
		// and totalPages - 2 the reversed one.
		if (selectedPage == 1 || selectedPage == 3) {
			createPagination(false);
		} else if (selectedPage == totalPages
				|| selectedPage == totalPages - 2) {
			createPagination(true);
		} else {
			// Only Buttons are collected, skipping ellipsis labels and separators; the second and
			// second-to-last buttons are the edges of the visible run.
			List<Button> pageButtonList = new ArrayList<Button>();

			for (Node node : paginationContent.getChildren()) {
				if (node instanceof Button) {
					pageButtonList.add((Button) node);
				}
			}

			if (pageButtonList.size() > 1) {
				Button lastButtonOnPagination = pageButtonList
						.get(pageButtonList.size() - 2);
				Button firstButtonOnPagination = pageButtonList.get(1);

				try {
					// Example with row 1, 2 to 5, 12: the second-to-last button is 5, so selecting
					// 5 gives the middle row 3 to 6. In 1, 4 to 7, 12, selecting 4 with the middle
					// flag set gives 3 to 6. Forward rows pass the flag as false, so their second
					// button never shifts the row.
					if (Integer.valueOf(lastButtonOnPagination.getText())
							.intValue() == selectedPage) {
						createMiddlePagination(selectedPage, false);
					} else if (isMiddlePagination == true
							&& Integer.valueOf(firstButtonOnPagination.getText()).intValue() == selectedPage) {
						createMiddlePagination(selectedPage, true);
					}
				} catch (NumberFormatException exception) {
					throw new RuntimeException(exception);
				}
			}
		}
	}

	/**
	 * <p>
	 * Method to facility the add of a separator between {@link Button}s
	 * belonging to the pagination elements.
	 * </p>
	 */
	private void addButtonSeparator() {
		// Builds a vertical separator styled qc-vseparator and appends it to the page row.
		Separator separator = new Separator();
		separator.setOrientation(Orientation.VERTICAL);
		separator.getStyleClass().add("qc-vseparator");

		paginationContent.getChildren().add(separator);
	}

	/**
	 * Forgets the imported file, so live output is trimmed again; lastLogPage keeps its value, and
	 * the next import resets it.
	 */
	private void clear() {
		if (tracer != null) {
			tracer.clear();
		}

		if (workspaceContent != null) {
			clearListViewContent();
		}

		file = null;
	}

	private void clearListViewContent() {
		workspaceContent.getItems().clear();
	}

	public Pane getLayout() {
		return layout;
	}

	/**
	 * True while the list shows an imported log page rather than command output.
	 */
	boolean hasLogImported() {
		return file != null;
	}

	/**
	 * A missing tracer counts as an empty log.
	 */
	boolean isLogFileEmpty() {
		return tracer == null || tracer.isEmpty();
	}

	@Override
	public void onCommandInputStream(String result) {
		// Null and empty results are not shown, and shown results depend on the show-log toggle.
		if (result != null && !result.isEmpty()) {

			if (showLogState == true) {
				printToWorkspace(result);
			}
		}

		// Each result is appended to the tracer log whether or not it was shown.
		if (tracer != null) {
			tracer.write(result, StandardOpenOption.APPEND);
		}
	}

	private void printToWorkspace(final String message) {
		// Null or empty messages are dropped; the add is queued on the JavaFX thread with
		// runLater.
		if (workspaceContent != null && !Strings.isNullOrEmpty(message)) {
			Platform.runLater(() -> {
				workspaceContent.getItems().add(message);
			});
		}
	}

	@Subscribe
	public void onDeviceEvent(DeviceEvent event) {
		// OFFLINE and DISCONNECTED disable systrace and screencap; CONNECTED enables them and
		// hides the message view; any other status changes nothing.
		switch (event.getConnectionStatus()) {
		case OFFLINE:
		case DISCONNECTED:
			disableUIElements();
			break;
		case CONNECTED:
			enableUIElements();
			break;
		default:
			break;
		}
	}

	@Subscribe
	public void onCleanWorkspaceEvent(CleanWorkspaceEvent event) {
		// Hidden but still managed, unlike the clear button's handler, so the row keeps its layout
		// space.
		paginationLayout.setVisible(false);
		
		clear();
	}

	public QcThread executeCommand(CommandModel command,
			QcThreadStateListener commandListener) {
		// A null command returns null and leaves all state unchanged.
		if (command != null) {
			disableWorkspaceControls(true);

			// Replaces any earlier listener, so only the latest caller is told of the finish.
			this.commandListener = commandListener;
			// A copy, since runNextCommand removes entries as it goes.
			this.commands = new ArrayList<>(command.getCommands());

			QcEventBus.post(new CommandExecutionEvent(true));

			// Returns the first command's thread, or null when the command has no entries.
			return runNextCommand();
		} else {
			return null;
		}
	}

	public void stopCurrentCommand() {
		// Stops the running thread and drops the queue, then enables the controls directly.
		QcRuntime.get().stopCommand(commandThread);
		this.commands = new ArrayList<>();

		disableWorkspaceControls(false);
	}

	private void disableWorkspaceControls(boolean disabled) {
		logDirectory.setDisable(disabled);
		selectFolder.setDisable(disabled);
		importLog.setDisable(disabled);
		screencap.setDisable(disabled);
		systrace.setDisable(disabled);
	}

	private QcThread runNextCommand() {
		if (commands != null && !commands.isEmpty()) {
			// Each command is echoed to the list before it runs; this instance is its listener, so
			// output and finish come back to onCommandInputStream and onFinish.
			String cmd = commands.remove(0);

			printToWorkspace(cmd);

			commandThread = QcRuntime.get().executeCommand(cmd,
					WorkspaceController.this);

			return commandThread;
		}
		return null;
	}

	@Override
	public void onFinish(QcThread thread, List<String> result) {
		// A thread stopped for a newer command ends after that command has started; its end must
		// neither run the newer command's next line nor tell the listener, which would stop it.
		if (commandThread != thread) {
			return;
		}
		// runNextCommand replaces commandThread before the check below, so the finish event is
		// posted only after the last command of the sequence.
		if (commands != null && !commands.isEmpty()) {
			runNextCommand();
		} else {
			// Example with commands a and b: a's finish starts b; b's finish enables the controls,
			// passes b's thread and result to the listener, and posts
			// CommandExecutionEvent(false).
			disableWorkspaceControls(false);

			if (commandListener != null) {
				commandListener.onFinish(thread, result);
			}
		}

		if (commandThread == thread) {
			QcEventBus.post(new CommandExecutionEvent(false));
		}
	}

	private void disableUIElements() {
		// Queued with runLater, as in enableUIElements.
		Platform.runLater(() -> {
			systrace.setDisable(true);
			screencap.setDisable(true);
		});
	}

	private void enableUIElements() {
		Platform.runLater(() -> {
			systrace.setDisable(false);
			screencap.setDisable(false);
			
			// Both message labels are cleared and the view hidden until a MessageEvent with a
			// color shows it again.
			workspaceMessageLabel.setText("");
			workspaceLogMessage.setText("");
			
			workspaceMessageView.setVisible(false);
			workspaceMessageView.setManaged(false);
		});
	}

	/**
	 * Returns false when the directory dialog is cancelled.
	 */
	private boolean loadSavePathList() {
		LoadFile loadFile = LoadFile.getInstance();
		Stage stage = JavaFxUtil.getStage(layout);
		String directoryPath = null;

		if (stage != null) {
			directoryPath = loadFile.getDirectory(stage);
		}

		// A new directory is added to the combo box and the whole list saved under
		// systrace_path_list, which loadPathList reads at startup; a known directory is only
		// selected.
		if (directoryPath != null) {
			if (logDirectory.getItems().contains(directoryPath) == false) {
				logDirectory.getItems().add(directoryPath);

				SmartUtilityProperties.saveList(logDirectory.getItems(),
						"systrace_path_list");
			}

			FileUtils.setWorkingDir(directoryPath);
		}

		if (logDirectory != null) {
			// Runs even when the dialog is cancelled, resyncing the combo box with the working
			// directory; selecting a different item fires the selection listener, which builds a
			// tracer.
			logDirectory.getSelectionModel().select(FileUtils.getWorkingDir());
			logDirectory.setPromptText(FileUtils.getWorkingDir());
			logDirectory.setTooltip(new Tooltip(FileUtils.getWorkingDir()));
		}

		return directoryPath != null;
	}

	private void loadPathList() {
		// Saved directories that no longer exist are skipped; with no saved list, only the working
		// directory is offered.
		List<String> pathList = SmartUtilityProperties
				.getList("systrace_path_list");

		if (pathList != null) {
			pathList.forEach(dir -> {
				File file = new File(dir);

				if (file.exists()) {
					logDirectory.getItems().add(dir);
				}

			});
		} else {
			logDirectory.getItems().add(FileUtils.getWorkingDir());
		}
	}

	private void createNewFileTracer(String path) {
		// Example: "/tmp/logs" becomes "/tmp/logs/su_log.txt"; a null or empty path, or one ending
		// with the separator, keeps the default su log path.
		String fileTracerPath = FileUtils.getSuLogPath();

		if (path != null && !Objects.equals(path, "")) {
			if (!path.endsWith(File.separator)) {
				fileTracerPath = path + File.separator + "su_log.txt";
			}
		}

		// The new tracer is emptied at once, so each directory change starts a blank log.
		tracer = new FileTracer(fileTracerPath);
		tracer.clear();
		// The working directory takes the given path as is, even when the log went to the default
		// path.
		FileUtils.setWorkingDir(path);
		logDirectory.setTooltip(new Tooltip(FileUtils.getWorkingDir()));

		// Posted after the tracer is replaced, so subscribers see the new log.
		QcEventBus.post(new LogDirectoryChangedEvent());
	}

	@Subscribe
	public void onSystraceDialogEvent(SystraceDialogEvent event) {
		if (event != null) {
			try {
				// Only a failure to start the process counts as missing Python; the exit status
				// and output are not read.
				Runtime.getRuntime().exec("python -V");
			} catch (IOException ex) {
				ConfirmDialogController controller = new ConfirmDialogController(
						JavaFxUtil.getStage(layout));
				controller.setTitle(resourceBundle.getString("warning"));
				controller.setDescription(resourceBundle.getString("pythonError"));
				controller.setButtonText(resourceBundle.getString("ok"));
				// The OK handler closes the dialog's own stage on a primary click only.
				controller.setOnMouseClicked(clickEvent -> {
					MouseEvent mouseEvent = (MouseEvent) clickEvent;
					
					if (!mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
						return;
					} else {
						Stage stage = JavaFxUtil.getStage(clickEvent);
						
						if (stage != null) {
							stage.close();
						}
					}
				});
				controller.show();

				return;
			}

			// Reached only when the probe started, and opens the systrace window over the
			// workspace's stage.
			SystraceController systraceController = new SystraceController();
			systraceController.show(JavaFxUtil.getStage(layout));
		}
	}
	
	@Subscribe
	public void onMessageEvent(MessageEvent event) {
		if (event != null) {
			// The main label always takes the message; the log label is replaced only when the log
			// is empty or the new log message is empty, so an empty log message clears it.
			workspaceMessageLabel.setText(event.getMessage());
			
			if (isLogFileEmpty() == true || event.getLogMessage().isEmpty()) {
				workspaceLogMessage.setText(event.getLogMessage());
			}
			
			// The message view is shown only when the event carries a color, which is applied as a
			// style class, removed first so that repeated events do not stack it.
			if (event.getColor() != null) {
				workspaceMessageLabel.getStyleClass().remove(event.getColor());
				workspaceLogMessage.getStyleClass().remove(event.getColor());
				workspaceMessageLabel.getStyleClass().add(event.getColor());
				workspaceLogMessage.getStyleClass().add(event.getColor());
				
				workspaceMessageView.setVisible(true);
				workspaceMessageView.setManaged(true);
			}
		}
	}
	
	@Subscribe
	public void onWorkspaceEvent(WorkspaceEvent event) {
		if (event != null) {
			// The single message and the message list are both printed, in that order;
			// printToWorkspace drops blank entries.
			if (event.getMessage() != null && event.getMessage().isEmpty() == false) {
				printToWorkspace(event.getMessage());
			}
			
			if (event.getMessages() != null && event.getMessages().isEmpty() == false) {
				event.getMessages().forEach(message -> printToWorkspace(message));
			}
		}
	}
}
