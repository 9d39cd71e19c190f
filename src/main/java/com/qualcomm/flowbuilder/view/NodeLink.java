/*
 * Draws a link between two DraggableNodes as two line segments meeting at a draggable white
 * circle, with an option-type label beside the circle. The constructor loads the FXML with this
 * pane as root and controller, creates an empty LinkInfo and gives the link a random UUID id that
 * the nodes use to register and remove it. bindEnds must be called with both nodes: it creates the
 * circle, binds the segment ends to the node centres and the circle, registers the id, builds the
 * delete menu and, for links from Message nodes, creates the optionType property. Clicks on the
 * segments or circle are reported to ActionController, and onEvent updates the label from bus
 * events.
 */
package com.qualcomm.flowbuilder.view;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.flowbuilder.controller.ActionController;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.NodeLinkRemovedEvent;
import com.qualcomm.flowbuilder.eventbus.events.OptionTypeEvent;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.model.triage.OptionType;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

public class NodeLink extends AnchorPane {
    private static final double CIRCLE_RADIUS = 5;

    /**
     * First segment, running from the source centre to the middle circle; nodeLink2 runs from the
     * circle to the target centre.
     */
    @FXML
    private Line nodeLink;

    @FXML
    private Line nodeLink2;

    @FXML
    private Label optionTypeLabel;

    /**
     * Set only by bindEnds and null before it is called.
     */
    private DraggableNode targetNode;
    private DraggableNode sourceNode;
    private LinkInfo linkInfo;
    /**
     * Stays null unless the source node is a Message node.
     */
    private Property messageProperty;

    public NodeLink() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/NodeLink.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // Created before load; setLinkInfo may replace it before bindEnds, which then reads its
        // option type.
        linkInfo = new LinkInfo();

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        setId(UUID.randomUUID().toString());
    }

    @FXML
    private void initialize() {
        // Clicks on empty parts of the pane's bounds pass through to what lies beneath, so only
        // the lines, circle and label catch them.
        setPickOnBounds(false);
        nodeLink.setOnMouseClicked(notifyActionLink());
        nodeLink2.setOnMouseClicked(notifyActionLink());
    }


    private EventHandler<Event> notifyActionLink() {
        return event -> {
            ActionController.getInstance(null).notifyActionLink(this);
        };
    }

    public void setStart(Point2D startPoint) {
        nodeLink.setStartX(startPoint.getX());
        nodeLink.setStartY(startPoint.getY());
    }

    /**
     * Places the segments directly without bindings, split at the midpoint: start (0,0) and end
     * (100,40) end nodeLink at (50,20), and nodeLink2 runs from there to (100,40).
     */
    void setEnd(Point2D endPoint) {
        Point2D startPoint = new Point2D(nodeLink.getStartX(), nodeLink.getStartY());
        Point2D middlePoint = startPoint.midpoint(endPoint);

        nodeLink.setEndX(middlePoint.getX());
        nodeLink.setEndY(middlePoint.getY());

        nodeLink2.setStartX(middlePoint.getX());
        nodeLink2.setStartY(middlePoint.getY());

        nodeLink2.setEndX(endPoint.getX());
        nodeLink2.setEndY(endPoint.getY());
    }

    /**
     * Half widths and heights are read once, so the ends follow node moves but not later size
     * changes. The circle starts at layout 0 with its centre at the midpoint, so layout plus
     * centre equals that point until a drag relocates it.
     */
    public void bindEnds(DraggableNode source, DraggableNode target) {
        Circle middleCircle = getMiddleCircle(source, target);

        nodeLink.startXProperty().bind(Bindings.add(source.layoutXProperty(), (source.getContentViewWidth() / 2)));
        nodeLink.startYProperty().bind(Bindings.add(source.layoutYProperty(), (source.getContentViewHeight() / 2)));

        nodeLink.endXProperty().bind(Bindings.add(middleCircle.layoutXProperty(), middleCircle.getCenterX()));
        nodeLink.endYProperty().bind(Bindings.add(middleCircle.layoutYProperty(), middleCircle.getCenterY()));

        nodeLink2.startXProperty().bind(Bindings.add(middleCircle.layoutXProperty(), middleCircle.getCenterX()));
        nodeLink2.startYProperty().bind(Bindings.add(middleCircle.layoutYProperty(), middleCircle.getCenterY()));


        nodeLink2.endXProperty().bind(Bindings.add(target.layoutXProperty(), (target.getContentViewWidth() / 2)));
        nodeLink2.endYProperty().bind(Bindings.add(target.layoutYProperty(), (target.getContentViewHeight() / 2)));


        source.registerLink(this.getId());
        target.registerLink(this.getId());

        buildContextMenu(source, middleCircle, target);

        this.targetNode = target;
        this.sourceNode = source;

        // For Message sources the option comes from LinkInfo when set, otherwise YESOPTION; for
        // other sources the label keeps its FXML text.
        if (source.getNode() != null && source.getNode().getNodeType() == DragIconTriage.Message) {
            messageProperty = new Property();
            messageProperty.setName("optionType");
            if(linkInfo != null && linkInfo.getOptionType() != null) {
                messageProperty.setValue(linkInfo.getOptionType().toString());
            }else {
                messageProperty.setValue(OptionType.YESOPTION.toString());
            }
            optionTypeLabel.setText(messageProperty.getValue());
        }
    }

    private Circle getMiddleCircle(DraggableNode source, DraggableNode target) {
        // Both centres are shifted down 15, so source (100,100) and target (300,200) put the
        // circle at (200,165), 15 px below the straight line between them.
        Point2D sourceCentre = new Point2D(source.getLayoutX() + (source.getContentViewWidth() / 2), source.getLayoutY() + (source.getContentViewHeight() / 2) + 15);
        Point2D targetCentre = new Point2D(target.getLayoutX() + (target.getContentViewWidth() / 2), target.getLayoutY() + (target.getContentViewHeight() / 2) + 15);
        Point2D middlePoint = sourceCentre.midpoint(targetCentre);
        return createMiddleControlPoint(middlePoint);
    }

    private Circle createMiddleControlPoint(Point2D middlePoint) {
        Circle middleCircle = new Circle(middlePoint.getX(), middlePoint.getY(), CIRCLE_RADIUS, Color.WHITE);
        getChildren().add(middleCircle);

        middleCircle.setOnMouseClicked(event -> {
            ActionController.getInstance(null).notifyActionLink(this);
        });

        middleCircle.setOnMouseDragged(event -> {
            double sceneX = event.getSceneX();
            double sceneY = event.getSceneY();

            Point2D scenePoint = new Point2D(sceneX, sceneY);
            // relocate positions the circle's bounds, not its centre, so a cursor at local X 300
            // puts the left edge at 300 and the line ends at 305.
            scenePoint = this.getParent().sceneToLocal(scenePoint);

            Circle circle = (Circle) event.getSource();
            circle.relocate(scenePoint.getX(), scenePoint.getY());

            optionTypeLabel.setLayoutX(scenePoint.getX() + 15);
            optionTypeLabel.setLayoutY(scenePoint.getY());
        });

        // The label starts 10 px right of and 5 px above the midpoint, and moves 15 px right of
        // the cursor while the circle is dragged.
        optionTypeLabel.setLayoutX(middlePoint.getX() + 10);
        optionTypeLabel.setLayoutY(middlePoint.getY() - 5);

        return middleCircle;
    }

    /**
     * A single menu serves both segments and the circle. Delete unregisters the id from both
     * nodes, tells ActionController and posts NodeLinkRemovedEvent; the "delete" key must exist in
     * the bundle.
     */
    private void buildContextMenu(DraggableNode source, Circle middleCircle, DraggableNode target) {
        final ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");
        MenuItem delete = new MenuItem(resourceBundle.getString("delete"));
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().add(delete);

        delete.setOnAction(event -> {
            source.removeLink(this.getId());
            target.removeLink(this.getId());
            ActionController.getInstance(null).notifyActionLinkDelete(this);
            QcEventBus.post(new NodeLinkRemovedEvent(this));
        });

        nodeLink.setOnContextMenuRequested(event -> contextMenu.show(this, event.getScreenX(), event.getScreenY()));
        nodeLink2.setOnContextMenuRequested(event -> contextMenu.show(this, event.getScreenX(), event.getScreenY()));

        middleCircle.setOnContextMenuRequested(event -> {
            contextMenu.show(this, event.getScreenX(), event.getScreenY());
        });

    }

    public DraggableNode getTargetNode() {
        return targetNode;
    }

    public DraggableNode getSourceNode() {
        return sourceNode;
    }

    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    public void setLinkInfo(LinkInfo linkInfo) {
        this.linkInfo = linkInfo;
    }

    public Property getMessageProperty() {
        return messageProperty;
    }

    /**
     * Changes only the shown text, not messageProperty or LinkInfo.
     */
    public void setOptionTypeLabel(String optionTypeLabel) {
        this.optionTypeLabel.setText(optionTypeLabel);
    }

    /**
     * Every NodeLink registered on the bus receives the same event, so each one relabels; a null
     * event or option type is ignored, and messageProperty and LinkInfo stay unchanged.
     */
    @Subscribe
    public void onEvent(OptionTypeEvent optionTypeEvent){
        if(optionTypeEvent != null && optionTypeEvent.getOptionType() != null) {
            this.optionTypeLabel.setText(optionTypeEvent.getOptionType());
        }
    }
}
