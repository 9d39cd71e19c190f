package com.qualcomm.flowbuilder.view;

import com.google.common.base.Strings;
import com.qualcomm.flowbuilder.controller.ActionController;
import com.qualcomm.flowbuilder.controller.WorkspaceController;
import com.qualcomm.flowbuilder.controller.dialog.ConfirmDialogController;
import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.adapter.LinkAdapterImpl;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.flowbuilder.util.LinkConstraints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * This class represents the Node component that can be used to build workflows.
 */
public class DraggableNode extends AnchorPane {
    @FXML
    private HBox titleView;

    @FXML
    private AnchorPane leftLink;

    @FXML
    private AnchorPane rightLink;

    @FXML
    private Label title;

    @FXML
    private Button closeButton;

    @FXML
    private HBox contentView;

    @FXML
    private AnchorPane content;

    private EventHandler<MouseEvent> mLinkHandleDragDetected;
    private EventHandler<DragEvent> mLinkHandleDragDropped;
    private EventHandler<DragEvent> mContextLinkDragOver;
    private EventHandler<DragEvent> mContextLinkDragDropped;
    private EventHandler<DragEvent> mContextLinkDragExited;

    private EventHandler<DragEvent> mContextDragOver;
    private EventHandler<DragEvent> mContextDragDropped;

    private Point2D mDragOffset = new Point2D(0.0, 0.0);

    /**
     * Kept so the anonymous handler below can reach this node; inside that class, this is the
     * handler.
     */
    private final DraggableNode self;
    private NodeLink nodeLink = null;
    private AnchorPane workspaceDrawer = null;

    // Connections will need to change on a move
    private final List<String> mLinkIds = new ArrayList<String>();

    private Node node;

    private WorkspaceController workspaceController;

    private ResourceBundle resourceBundle;

    public DraggableNode(WorkspaceController workspaceController, Node node) {
        resourceBundle = ResourceBundle.getBundle("flowresources/strings");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/flowviews/DraggableNode.fxml"));
        loader.setRoot(this);
        loader.setController(this);
        // Set before load(), which calls initialize() and wires handlers that refer to self.
        this.self = this;

        try {
            loader.load();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // A random UUID, so that no two nodes share it. The id identifies this node as a link
        // source or target.
        setId(UUID.randomUUID().toString());
        this.node = node;
        this.workspaceController = workspaceController;
        // node and workspaceController are assigned after load(), so initialize() must not use
        // them. The handlers read them only when events fire.
        title.setText(node.getNodeName());
    }

    /**
     * Field initializers run before the constructor body, so this handler already exists when
     * initialize() runs during load().
     */
    private EventHandler<MouseEvent> onTitleMouseClicked = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent me) {
            ActionController.getInstance(null).notifyActionNode(self);
        }
    };

    @FXML
    private void initialize() {

        buildNodeDragHandlers();
        buildLinkDragHandlers();

        rightLink.setOnDragDetected(mLinkHandleDragDetected);
        rightLink.setOnDragDropped(mLinkHandleDragDropped);

        leftLink.setOnDragDetected(mLinkHandleDragDetected);
        leftLink.setOnDragDropped(mLinkHandleDragDropped);

        title.setOnMouseClicked(onTitleMouseClicked);

        nodeLink = new NodeLink();
        nodeLink.setVisible(false);

        // Tracks the current parent. A parent that is not an AnchorPane makes this cast throw.
        parentProperty().addListener((observable, oldValue, newValue) -> workspaceDrawer = (AnchorPane) getParent());
    }

    /**
     * Ids registered here name the NodeLinks that are removed when this node is closed.
     */
    void registerLink(String linkId) {
        mLinkIds.add(linkId);
    }

    void removeLink(String linkId) {
        mLinkIds.remove(linkId);
        if (workspaceController != null)
            workspaceController.setHasChanges(true);
    }

    public void relocateToPoint(Point2D p) {

        // Relocate the object
        Point2D localCoords = getParent().sceneToLocal(p);

        // mDragOffset keeps the grab point under the pointer. For example, a grab at (10, 5) with
        // the pointer at local (200, 100) places the node at (190, 95).
        relocate((int) (localCoords.getX() - mDragOffset.getX()), (int) (localCoords.getY() - mDragOffset.getY()));

    }

    private void userDataLocation(Point2D p) {
        // The node's position (the drop point less the grab offset, as in relocateToPoint) is
        // stored in parent coordinates. getNode() copies it into the model.
        setUserData(getParent().sceneToLocal(p).subtract(mDragOffset));
    }

    private void buildNodeDragHandlers() {

        //
        // This portion of the code handles the node being dragged
        //
        // Node's parent (the ContentPane currently) exposes over/drop
        // events.
        //

        // Drag over
        mContextDragOver = event -> {
            event.acceptTransferModes(TransferMode.ANY);

            relocateToPoint(new Point2dSerial(event.getSceneX(), event.getSceneY()));

            event.consume();
        };

        // Drag dropped
        mContextDragDropped = event -> {

            // Remove our handlers
            getParent().setOnDragOver(null);
            // The parent's handlers are unhooked so that later drags over the pane no longer move
            // this node.
            getParent().setOnDragDropped(null);

            userDataLocation(new Point2dSerial(event.getSceneX(), event.getSceneY()));

            event.setDropCompleted(true);
            event.consume();
        };

        // Closing removes this node, then every child of the same parent whose id matches a
        // registered link. Removal goes through the iterators to avoid
        // ConcurrentModificationException.
        closeButton.setOnMouseClicked(event -> {
            AnchorPane anchorPane = (AnchorPane) self.getParent();
            anchorPane.getChildren().remove(self);
            if (workspaceController != null)
                workspaceController.setHasChanges(true);

            // Remove all of the remnant NodeLinks
            ListIterator<String> iterId = mLinkIds.listIterator();
            ListIterator<javafx.scene.Node> iterNode;
            while (iterId.hasNext()) {
                String id = iterId.next();
                iterNode = anchorPane.getChildren().listIterator();

                while (iterNode.hasNext()) {
                    javafx.scene.Node child = iterNode.next();
                    if (child.getId() == null)
                        continue;
                    if (child.getId().equals(id))
                        iterNode.remove();
                }
                iterId.remove();
            }
            ActionController.getInstance(null).notifyActionNodeDelete(self);
        });

        // A drag on the body carries the model under the "node" key, and a drag on the title
        // carries it under "type".
        setOnDragDetected(createDragDetectedHandler("node"));

        titleView.setOnDragDetected(createDragDetectedHandler("type"));
    }

    private EventHandler<MouseEvent> createDragDetectedHandler(String key) {
        return event -> {
            toFront();

            // Any handlers left by another node's drag are replaced by this node's handlers.
            getParent().setOnDragOver(null);
            getParent().setOnDragDropped(null);

            // Listen for drag events over the parent pane
            getParent().setOnDragOver(mContextDragOver);
            getParent().setOnDragDropped(mContextDragDropped);

            // The press point in this node's local coordinates becomes the grab offset for
            // relocateToPoint.
            mDragOffset = new Point2D(event.getX(), event.getY());

            relocateToPoint(new Point2D(event.getSceneX(), event.getSceneY()));
            ClipboardContent content = new ClipboardContent();
            DragContainer container = new DragContainer();

            container.addData(key, node);

            content.put(DragContainer.ADD_NODE, container);

            startDragAndDrop(TransferMode.ANY).setContent(content);
            event.consume();
        };
    }

    private void buildLinkDragHandlers() {
        //
        // Drag detected means that drag was detected on the parent
        //

        mLinkHandleDragDetected = event -> {
            getParent().setOnDragOver(null);
            getParent().setOnDragDropped(null);

            getParent().setOnDragOver(mContextLinkDragOver);
            getParent().setOnDragDropped(mContextLinkDragDropped);
            getParent().setOnDragExited(mContextLinkDragExited);

            // Start a drag-and-drop gesture
            // Add the nodeLink to the background so that the mouse events continue to be
            // processed by the UI
            workspaceDrawer.getChildren().add(0, nodeLink);

            nodeLink.setVisible(false);

            // The link starts at this node's centre, in parent coordinates.
            Point2D p = new Point2D(getLayoutX() + getWidth() / 2.0, getLayoutY() + getHeight() / 2.0);

            nodeLink.setStart(p);

            ClipboardContent content = new ClipboardContent();
            DragContainer container = new DragContainer();

            // The source id and model travel with the drag so the drop target can validate the
            // link.
            container.addData("source", getId());
            container.addData("source_type", node);

            content.put(DragContainer.ADD_LINK, container);

            startDragAndDrop(TransferMode.ANY).setContent(content);

            event.consume();
        };

        //
        // Drag dropped means that the pointer has been released
        //

        mLinkHandleDragDropped = event -> {
            // Take the Drag container; without link data there is nothing to do, and the drop
            // goes on to the parent's handler (a node dragged over this handle)
            DragContainer container = (DragContainer) event.getDragboard().getContent(DragContainer.ADD_LINK);

            if (container == null)
                return;

            // To get to this point, the nodeLink has been connected into the
            // WorkspaceDrawer as the first entry
            getParent().setOnDragOver(null);
            getParent().setOnDragDropped(null);

            // Remove it
            nodeLink.setVisible(false);
            // Removes the preview link before existing links are collected, so the preview is not
            // counted.
            workspaceDrawer.getChildren().remove(0);

            ClipboardContent content = new ClipboardContent();


            List<LinkInfo> linkList = new ArrayList<>();

            workspaceDrawer.getChildren().forEach(obj -> {
                if (obj instanceof NodeLink)
                    linkList.add(new LinkAdapterImpl().parse((NodeLink) obj));
            });

            Node sourceNode = (Node) container.getValue("source_type");

            // verify link validation on basis of triage workflow
            String linkError = LinkConstraints.validateLink(sourceNode, node, linkList);

            // Only a valid link puts target data back on the dragboard. On failure the content
            // stays empty and a warning is shown.
            if (Strings.isNullOrEmpty(linkError)) {
                container.addData("target", getId());
                container.addData("target_data", node);

                content.put(DragContainer.ADD_LINK, container);
            } else {
                showWarningDialog(JavaFxUtil.getStage(event), resourceBundle.getString(linkError));
                // The drag ends when this handler returns. On Linux (GTK) a window that is set up
                // after that leaves the pointer grabbed by this one, and the warning gets no
                // clicks, so the drop waits a few frames for the warning to appear.
                Object settled = new Object();
                PauseTransition pause = new PauseTransition(Duration.millis(100));
                pause.setOnFinished(done -> Platform.exitNestedEventLoop(settled, null));
                pause.play();
                Platform.enterNestedEventLoop(settled);
            }

            event.getDragboard().setContent(content);
            event.setDropCompleted(true);
            event.consume();
        };

        mContextLinkDragOver = event -> {
            event.acceptTransferModes(TransferMode.ANY);

            // Force it on, regardless...
            if (!nodeLink.isVisible())
                nodeLink.setVisible(true);

            // The event belongs to the parent, so the end point is in parent coordinates.
            nodeLink.setEnd(new Point2D(event.getX(), event.getY()));

            event.consume();
        };

        mContextLinkDragDropped = event -> {
            // If this event hits, then the drag was on the parent
            // Unhook the handlers
            getParent().setOnDragOver(null);
            getParent().setOnDragDropped(null);
            nodeLink.setVisible(false);

            // A drop on empty space discards the preview, and no link is created.
            workspaceDrawer.getChildren().remove(0);

            event.setDropCompleted(true);
            event.consume();
        };

        mContextLinkDragExited = event -> {
            getParent().setOnDragOver(null);
            getParent().setOnDragDropped(null);
            getParent().setOnDragExited(null);

            // The preview is removed by reference here, not by index.
            if (nodeLink.isVisible()) {
                nodeLink.setVisible(false);
                workspaceDrawer.getChildren().remove(nodeLink);
            }

            event.consume();
        };
    }

    // Getters & Setter
    public Node getNode() {
        // userData is set only after a drop; until then the model keeps its previous position.
        if (this.getUserData() != null) {
            Point2D nodePosition = (Point2D) this.getUserData();
            node.setPositionX(String.valueOf(nodePosition.getX()));
            node.setPositionY(String.valueOf(nodePosition.getY()));
        }
        return node;
    }

    Double getContentViewHeight() {
        // Preferred heights are summed, not the laid-out height.
        return contentView.getPrefHeight() + titleView.getPrefHeight();
    }

    Double getContentViewWidth() {
        return leftLink.getPrefWidth() + rightLink.getPrefWidth() + content.getPrefWidth();
    }

    public WorkspaceController getWorkspaceController() {
        return workspaceController;
    }

    public void setNodeTitle(String name) {
        title.setText(name);
    }

    private void showWarningDialog(Stage stage, String description) {
        ConfirmDialogController confirmDialogController = new ConfirmDialogController();
        confirmDialogController.setTitle(resourceBundle.getString("warning"));
        confirmDialogController.setDescription(description);
        confirmDialogController.setButtonText(resourceBundle.getString("ok"));
        confirmDialogController.setOnMouseClicked(event -> {
            Stage dialogStage = JavaFxUtil.getStage(event);
            if (dialogStage != null)
                dialogStage.close();
        });
        confirmDialogController.show(stage);
    }
}
