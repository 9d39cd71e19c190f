/*
 * Hosts one diagram workspace: a palette of four node kinds in workspaceComponents and a drawing
 * pane, workspaceDrawer, whose children are the placed DraggableNode and NodeLink objects. A
 * palette drag copies the node onto a shared overlay icon and starts the gesture from it. The drop
 * handler then adds the drop point to the dragboard, and the drawer's drag-done handler turns that
 * data into a new DraggableNode or, for link data, a NodeLink. Saving walks the drawer's children
 * into a SchemeFlow written as JSON, and hasChanges tracks unsaved edits.
 */
package com.qualcomm.flowbuilder.controller;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.NodeLinkRemovedEvent;
import com.qualcomm.flowbuilder.eventbus.events.OptionTypeEvent;
import com.qualcomm.flowbuilder.eventbus.events.UpdateTabPathEvent;
import com.qualcomm.flowbuilder.model.adapter.LinkAdapterImpl;
import com.qualcomm.flowbuilder.model.triage.CommandNode;
import com.qualcomm.flowbuilder.model.triage.IssueNode;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.model.triage.MessageNode;
import com.qualcomm.flowbuilder.model.triage.OptionNode;
import com.qualcomm.flowbuilder.model.triage.SchemeFlow;
import com.qualcomm.flowbuilder.util.DialogsUtil;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.flowbuilder.view.DragContainer;
import com.qualcomm.flowbuilder.view.DragIcon;
import com.qualcomm.flowbuilder.view.DragIconTriage;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.NodeLink;
import com.qualcomm.triage.chipset.TriageJsonParser;
import com.qualcomm.triage.chipset.model.CommandModel;
import com.qualcomm.triage.chipset.model.Issue;
import com.qualcomm.triage.chipset.model.Message;
import com.qualcomm.triage.chipset.model.Option;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The FXML-built layout, not this AnchorPane itself, holds the visible UI; callers use getLayout.
 */
public class WorkspaceController extends AnchorPane {

    /**
     * Main layout of Workspace
     */
    private Pane layout;

    @FXML
    private Button saveWorkspace;

    @FXML
    private TitledPane workspaceScroll;

    @FXML
    private SplitPane drawerRootView;

    @FXML
    private VBox workspaceComponents;

    @FXML
    private AnchorPane workspaceDrawer;

    /**
     * Shared overlay that follows the cursor during palette drags; it lives in workspaceDrawer and
     * is the source of every palette drag gesture.
     */
    private DragIcon mDragOverIcon = null;

    private EventHandler<DragEvent> mIconDragOverRoot = null;

    private EventHandler<DragEvent> mIconDragDropped = null;

    private EventHandler<DragEvent> mIconDragOverRightPane = null;

    private ResourceBundle resourceBundle;

    /**
     * Cleared only by a successful save; set by every drag-done and by option-type changes, and
     * settable through setHasChanges.
     */
    private boolean hasChanges = false;

    /**
     * Null for an unsaved workspace, in which case saveDiagram asks for a file; kept in step with
     * folder renames by the UpdateTabPathEvent subscriber.
     */
    private File projectFile;

    public WorkspaceController(File currentActiveFile) {
        this.projectFile = currentActiveFile;
        resourceBundle = ResourceBundle.getBundle("flowresources/strings");

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/WorkspaceLayout.fxml"));
        fxmlLoader.setResources(resourceBundle);
        fxmlLoader.setController(this);

        try {
            // load calls initialize before it returns, so initialize runs while layout is still
            // null.
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @FXML
    private void initialize() {
        // A false result, from a cancelled chooser or an IOException already reported by
        // saveDiagram, shows nothing; any other exception reaches the catch below and is shown
        // with the saveError prefix.
        saveWorkspace.setOnMouseClicked(event -> {
            try {
                if (saveDiagram()) {
                    DialogsUtil.showConfirmDialog(JavaFxUtil.getStage(layout),
                            resourceBundle.getString("savedSuccefully"));
                }
            } catch (Exception e) {
                DialogsUtil.showErrorDialog(JavaFxUtil.getStage(layout),
                        String.format("%s : %s", resourceBundle.getString("saveError"), e.getMessage()));
            }
        });

        // Each workspace registers on the bus, so every open workspace receives each posted link,
        // path and option event.
        QcEventBus.register(this);

        addNodeElement();

        //If the current project has a file associated, read it and show it in the workspace area
        if (projectFile != null) {
            // This reads the file only after addNodeElement, so the palette, drag overlay and drag
            // handlers already exist when loaded nodes arrive. It runs later, once layout is
            // assigned and shown in its tab, so the read-error dialogs get the window as owner.
            Platform.runLater(() -> FileUtils.readDiagramFromFile(this, projectFile, JavaFxUtil.getStage(layout)));
        }
    }

    /**
     * Writes the workspace diagram as JSON; does nothing if no output file is chosen.
     *
     * @return true if the file was written
     */
    boolean saveDiagram() {

        File outputFile = null;
        //If there is already a file created, don't show the output dialog again.
        if (projectFile != null) {
            // With a project file, the target is rebuilt as WORKSPACE_PATH joined with what
            // getRelativePath returns for that file, so no chooser is shown.
            outputFile = new File(FileUtils.WORKSPACE_PATH + File.separator
                    + FileUtils.getRelativePath(FileUtils.WORKSPACE_PATH, projectFile.getAbsolutePath()));
        } else {
            outputFile = FileUtils.jsonFileChooser(JavaFxUtil.getStage(layout));
        }
        // A cancelled chooser leaves hasChanges untouched.
        if (outputFile == null) {
            return false;
        }

        SchemeFlow schemeFlow = getSchemeNodes();

        try {
            TriageJsonParser.toJson(schemeFlow, outputFile);
            // Unsaved state is cleared only after the JSON write succeeds.
            this.hasChanges = false;
            return true;
        } catch (IOException ioEx) {
            DialogsUtil.showErrorDialog(JavaFxUtil.getStage(layout), ioEx.getMessage());
            return false;
        }
    }

    private SchemeFlow getSchemeNodes() {
        // Every list starts empty, so an empty drawer still serializes with empty lists rather
        // than nulls.
        SchemeFlow schemeFlow = new SchemeFlow();
        schemeFlow.setIssueList(new ArrayList<Issue>());
        schemeFlow.setOptionList(new ArrayList<Option>());
        schemeFlow.setCommandList(new ArrayList<CommandModel>());
        schemeFlow.setMessageList(new ArrayList<Message>());
        schemeFlow.setLinkList(new ArrayList<LinkInfo>());

        // Children that are neither DraggableNode nor NodeLink, such as the overlay icon, are
        // skipped, as are nodes of any other type.
        workspaceDrawer.getChildren().forEach(obj -> {
            // Caso o oobject seja um Draggable Node
            if (obj instanceof DraggableNode) {
                com.qualcomm.flowbuilder.model.Node node = ((DraggableNode) obj).getNode();
                if (node instanceof IssueNode) {
                    schemeFlow.getIssueList().add(IssueNode.parse(node));
                } else if (node instanceof OptionNode) {
                    schemeFlow.getOptionList().add(OptionNode.parse(node));
                } else if (node instanceof CommandNode) {
                    schemeFlow.getCommandList().add(CommandNode.parse(node));
                } else if (node instanceof MessageNode) {
                    schemeFlow.getMessageList().add(MessageNode.parse(node));
                }
            } else if (obj instanceof NodeLink) {
                LinkInfo linkInfo = (new LinkAdapterImpl()).parse((NodeLink) obj);
                // Links are put at index 0 of the drawer, so they sit there newest first. Adding
                // each at the front keeps the order they were made or read in.
                schemeFlow.getLinkList().add(0, linkInfo);
            }
        });

        return schemeFlow;
    }

    public AnchorPane getWorkspaceDrawer() {
        return this.workspaceDrawer;
    }

    private void addNodeElement() {
        // The overlay is created once, hidden and semi-transparent, and reused for each palette
        // drag.
        mDragOverIcon = new DragIcon();
        mDragOverIcon.setVisible(false);
        mDragOverIcon.setOpacity(0.65);

        workspaceDrawer.getChildren().add(mDragOverIcon);

        // One prototype per kind, named after its enum constant (for example Issue); each becomes
        // one palette icon, in this order.
        IssueNode issueNode = new IssueNode();
        OptionNode optionNode = new OptionNode();
        CommandNode commandNode = new CommandNode();
        MessageNode messageNode = new MessageNode();

        issueNode.setNodeName(DragIconTriage.Issue.name());
        issueNode.setNodeType(DragIconTriage.Issue);

        optionNode.setNodeName(DragIconTriage.Option.name());
        optionNode.setNodeType(DragIconTriage.Option);

        commandNode.setNodeName(DragIconTriage.Command.name());
        commandNode.setNodeType(DragIconTriage.Command);

        messageNode.setNodeName(DragIconTriage.Message.name());
        messageNode.setNodeType(DragIconTriage.Message);

        addNodeToWorkspace(issueNode);
        addNodeToWorkspace(optionNode);
        addNodeToWorkspace(commandNode);
        addNodeToWorkspace(messageNode);

        buildDragHandlers();
    }

    private void addNodeToWorkspace(com.qualcomm.flowbuilder.model.Node node) {
        DragIcon icon = new DragIcon();
        icon.setNode(node);

        addNodeElementDragDetections(icon);

        workspaceComponents.getChildren().add(icon);
    }

    private void addNodeElementDragDetections(DragIcon dragIcon) {
        // The root and drawer handlers are installed each time a drag starts, using the handler
        // objects built by buildDragHandlers.
        dragIcon.setOnDragDetected(event -> {
            // add mouse event handlers for the drag target (right pane),
            // on drag detected
            drawerRootView.setOnDragOver(mIconDragOverRoot);
            workspaceDrawer.setOnDragOver(mIconDragOverRightPane);
            workspaceDrawer.setOnDragDropped(mIconDragDropped);

            // make a copy of the fx node on the drag overlay,
            // note only the node is copied not the
            // event handlers on that node
            mDragOverIcon.setNode(dragIcon.getNode());
            mDragOverIcon.relocateToPoint(new Point2D(event.getSceneX(), event.getSceneY()));

            ClipboardContent content = new ClipboardContent();

            DragContainer container = new DragContainer();

            // The node is stored under key node in a container under ADD_NODE. The gesture is then
            // started from the overlay, which sits in workspaceDrawer, so DRAG_DONE, delivered to
            // the gesture source, bubbles to the drawer's onDragDone handler that creates the
            // node.
            container.addData("node", mDragOverIcon.getNode());
            content.put(DragContainer.ADD_NODE, container);

            // start a drag-and-drop gesture
            // allow any transfer mode
            mDragOverIcon.startDragAndDrop(TransferMode.ANY).setContent(content);

            // Making the overlay mouse transparent keeps it from intercepting drag events while it
            // sits under the cursor.
            mDragOverIcon.setVisible(true);
            mDragOverIcon.setMouseTransparent(true);
            event.consume();
        });
    }

    private void buildDragHandlers() {
        // drag over transition to move the mDragOverIcon
        // to the current mouse position
        mIconDragOverRoot = event -> {
            // Relocate Icon only, when cursor is out of draw area ;)
            Point2D p = workspaceDrawer.sceneToLocal(new Point2D(event.getSceneX(), event.getSceneY()));

            // turn on transfer mode and track in the icon
            if (!workspaceDrawer.boundsInLocalProperty().get().contains(p)) {
                event.acceptTransferModes(TransferMode.ANY);
                mDragOverIcon.relocateToPoint(new Point2D(event.getSceneX(), event.getSceneY()));
                return;
            }

            event.consume();
        };

        // drag over the drawing area: accept the transfer and track the icon
        mIconDragOverRightPane = event -> {
            event.acceptTransferModes(TransferMode.ANY);
            mDragOverIcon.relocateToPoint(new Point2D(event.getSceneX(), event.getSceneY()));
            event.consume();
        };

        mIconDragDropped = (DragEvent event) -> {
            // store the drop coordinates in the drag container

            DragContainer container = (DragContainer) event.getDragboard().getContent(DragContainer.ADD_NODE);
            // The drop point is added to the same container and the content is written back,
            // because drag-done reads it from the dragboard; a drop outside the drawer leaves no
            // scene_coords, so no node is created.
            container.addData("scene_coords", new Point2D(event.getSceneX(), event.getSceneY()));

            ClipboardContent content = new ClipboardContent();
            content.put(DragContainer.ADD_NODE, container);

            event.getDragboard().setContent(content);
            event.setDropCompleted(true);
        };

        //Handler to respond when "dragdone' is called
        workspaceDrawer.setOnDragDone(event -> {
            // Marks unsaved changes for every finished drag, whether or not anything was added.
            this.hasChanges = true;

            workspaceDrawer.removeEventHandler(DragEvent.DRAG_OVER, mIconDragOverRightPane);
            workspaceDrawer.removeEventHandler(DragEvent.DRAG_DROPPED, mIconDragDropped);
            drawerRootView.removeEventHandler(DragEvent.DRAG_OVER, mIconDragOverRoot);

            mDragOverIcon.setVisible(false);

            //Add node
            DragContainer container = (DragContainer) event.getDragboard().getContent(DragContainer.ADD_NODE);

            if (container != null) {
                if (container.getValue("scene_coords") != null) {
                    com.qualcomm.flowbuilder.model.Node node = (com.qualcomm.flowbuilder.model.Node) container
                            .getValue("node");
                    DraggableNode draggableNode = new DraggableNode(this, node);
                    // A fresh id is taken from the high 64 bits of a random UUID.
                    draggableNode.getNode().setNodeId(UUID.randomUUID().getMostSignificantBits());

                    workspaceDrawer.getChildren().add(draggableNode);

                    Point2D cursorPoint = (Point2D) container.getValue("scene_coords");

                    //Offset the drop point so the node appears under the cursor
                    draggableNode.setUserData(workspaceDrawer.getParent().sceneToLocal(new Point2D(cursorPoint.getX() - 32, cursorPoint.getY() - 32)));

                    // For a drop at scene point (200, 150) the node is placed at (168, 118).
                    draggableNode.relocateToPoint(new Point2D(cursorPoint.getX() - 32, cursorPoint.getY() - 32));

                    ActionController.getInstance(null).notifyActionNode(draggableNode);
                }
            }
            //Add link
            container = (DragContainer) event.getDragboard().getContent(DragContainer.ADD_LINK);

            if (container != null) {
                // Link data holds the two node ids as strings; both must be present for a link to
                // be made.
                String sourceId = (String) container.getValue("source");
                String targetId = (String) container.getValue("target");

                if (sourceId != null && targetId != null) {
                    NodeLink link = new NodeLink();
                    // Inserting at index 0 draws the link behind every node, since earlier
                    // children are painted first; getSchemeNodes relies on this order.
                    workspaceDrawer.getChildren().add(0, link);
                    DraggableNode sourceNode = null;
                    DraggableNode targetNode = null;
                    // Scans all children by id; any child whose id matches is cast to
                    // DraggableNode, and if an id occurs twice the last match wins.
                    for (Node item : workspaceDrawer.getChildren()) {
                        if (item.getId() == null) {
                            continue;
                        }
                        if (item.getId().equals(sourceId)) {
                            sourceNode = (DraggableNode) item;
                        }
                        if (item.getId().equals(targetId)) {
                            targetNode = (DraggableNode) item;
                        }
                    }
                    if (sourceNode != null && targetNode != null) {
                        link.bindEnds(sourceNode, targetNode);
                    }
                }
            }

            event.consume();
        });
    }

    public Pane getLayout() {
        return layout;
    }

    boolean hasChanges() {
        return hasChanges;
    }

    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    File getProjectFile() {
        return projectFile;
    }

    //Event subscribers

    @Subscribe
    public void onEvent(NodeLinkRemovedEvent event) {
        if (event != null) {
            if (event.getNodeLink() != null) {
                // Removing the link from the drawer also drops it from the next save.
                workspaceDrawer.getChildren().remove(event.getNodeLink());
            }
        }
    }

    @Subscribe
    public void onEvent(UpdateTabPathEvent tabEvent) {
        if (tabEvent == null || this.projectFile == null) {
            return;
        }

        // The old path is matched anywhere in the absolute path, not only as a prefix; the new
        // location is the new path joined with getRelativePath of the old path and the project
        // file.
        if (this.projectFile.getAbsolutePath().contains(tabEvent.getOldPath())) {
            String newFileLocation = tabEvent.getNewPath() + File.separator
                    + FileUtils.getRelativePath(tabEvent.getOldPath(), this.projectFile.getAbsolutePath());

            this.projectFile = new File(newFileLocation);
        }
    }

    @Subscribe
    public void onEvent(OptionTypeEvent event) {
        if (event != null) {
            if (event.getLinkId() != null && event.getOptionType() != null) {
                // Every link whose id equals the event's id, ignoring case, gets the label, and
                // each match marks unsaved changes.
                workspaceDrawer.getChildren().forEach(obj -> {
                    if (obj instanceof NodeLink) {
                        NodeLink nodeLink = (NodeLink) obj;
                        if (nodeLink.getId().equalsIgnoreCase(event.getLinkId())) {
                            nodeLink.setOptionTypeLabel(event.getOptionType());
                            this.hasChanges = true;
                        }
                    }
                });
            }
        }
    }

}
