/*
 * Drives the flow builder main window through whole diagram edits. Each UI test writes a diagram
 * JSON file into a fresh workspace folder, opens it as a tab through TabsController, then acts
 * with real pointer drags and clicks or with fired events. It reads the results back from the
 * workspace drawer's children and the property tables. All tests share one stage and one folder,
 * made in startApp and removed in closeApp, and each test uses its own file name. The link rules
 * are also checked directly on model nodes through LinkConstraints, without any UI.
 */
package com.qualcomm.flowbuilder.controller;

import com.qualcomm.flowbuilder.QFlowBuilderMainApp;
import com.qualcomm.flowbuilder.eventbus.events.TabListEvent;
import com.qualcomm.flowbuilder.model.Node;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.flowbuilder.model.triage.CommandNode;
import com.qualcomm.flowbuilder.model.triage.IssueNode;
import com.qualcomm.flowbuilder.model.triage.LinkInfo;
import com.qualcomm.flowbuilder.model.triage.MessageNode;
import com.qualcomm.flowbuilder.model.triage.OptionNode;
import com.qualcomm.flowbuilder.model.triage.PortInfo;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.flowbuilder.util.LinkConstraints;
import com.qualcomm.flowbuilder.view.DragIcon;
import com.qualcomm.flowbuilder.view.DragIconTriage;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.NodeLink;
import com.qualcomm.testsupport.Fx;
import com.qualcomm.triage.chipset.model.Attributes;
import com.qualcomm.triage.chipset.model.ParamProperty;
import com.qualcomm.triage.chipset.model.ParamType;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * F4 (palette drops, moving and closing nodes), F5 (links and their rules) and F6 (properties)
 * on a diagram tab of the real main window. Drags go through the platform's drag-and-drop with
 * the real pointer (Fx.drag).
 */
class DiagramCanvasTest {

    /**
     * Warning and menu texts are compared against this bundle's values rather than literal
     * strings.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("flowresources/strings");

    /** Issue, two options, two commands and a message, not linked. */
    private static final String NODES = "{\"issue_list\":[{\"id\":1,\"position_x\":\"40\",\"position_y\":\"40\",\"name\":\"Issue\"}],"
            + "\"option_list\":[{\"id\":2,\"position_x\":\"40\",\"position_y\":\"200\",\"text\":\"Option\"},"
            + "{\"id\":5,\"position_x\":\"40\",\"position_y\":\"360\",\"text\":\"Option 2\"}],"
            + "\"command_list\":[{\"id\":3,\"position_x\":\"330\",\"position_y\":\"200\",\"name\":\"Command\"},"
            + "{\"id\":6,\"position_x\":\"330\",\"position_y\":\"40\",\"name\":\"Command 2\"}],"
            + "\"message_list\":[{\"id\":4,\"position_x\":\"330\",\"position_y\":\"360\",\"text\":\"Message\"}],"
            + "\"link_list\":[%s]}";

    private static Stage stage;
    private static TabsController tabs;
    private static File dir;

    @BeforeAll
    static void startApp() {
        // freshWorkspaceDir also starts the toolkit and clears chipset_to_edit, so it must run
        // before startFlowBuilder.
        dir = freshWorkspaceDir("canvasTest");
        stage = startFlowBuilder();
        // The singleton that open() hands each new diagram tab to.
        tabs = TabsController.getInstance();
    }

    /** An empty folder of this name in flowbuilder's workspace, with no chipset to edit set. */
    static File freshWorkspaceDir(String name) {
        Fx.start();
        FlowBuilderProperties.setProperty("chipset_to_edit", "");
        File fresh = new File(FileUtils.WORKSPACE_PATH, name);
        // Deleting first drops files left from an earlier run, so the tests always write into an
        // empty folder.
        FileUtils.deleteDirectoryAndContent(fresh);
        fresh.mkdirs();
        return fresh;
    }

    /** Starts flowbuilder's main class on a new stage and waits for its project tree. */
    static Stage startFlowBuilder() {
        QFlowBuilderMainApp app = new QFlowBuilderMainApp();
        Fx.run(() -> app.start(new Stage()));
        // The stage is taken from the project pane's window once that pane shows.
        javafx.scene.Node tree = Fx.waitForNode("#exp-menu");
        return Fx.call(() -> (Stage) tree.getScene().getWindow());
    }

    @AfterAll
    static void closeApp() {
        Fx.run(() -> stage.close());
        // Removes the folder together with every diagram file the tests wrote into it.
        FileUtils.deleteDirectoryAndContent(dir);
    }

    @Test
    void paletteNodesAreDroppedMovedAndClosedWithTheirLinks() throws IOException {
        // An empty file opens as an empty diagram; the count checks below start from zero nodes.
        WorkspaceController w = open("f4", "");
        Bounds area = screenBounds(w.getLayout().lookup(".scroll-pane"));
        DragIconTriage[] types = {DragIconTriage.Issue, DragIconTriage.Option, DragIconTriage.Command,
                DragIconTriage.Message};
        List<Point2D> drops = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Drops are 200 px apart across and alternate 80 and 230 px down, so no drop lands on
            // an earlier node. For example, the third drop (i = 2) lands at the area's minimum
            // plus (500, 80).
            Point2D drop = new Point2D(area.getMinX() + 100 + 200 * i, area.getMinY() + 80 + 150 * (i % 2));
            drops.add(drop);
            Fx.drag(center(paletteIcon(w, types[i])), drop);
            int count = i + 1;
            // Waiting for i + 1 nodes makes each drop finish before the next drag starts. count is
            // a copy because the lambda needs an effectively final value.
            Fx.waitUntil(types[i] + " dropped", () -> nodes(w).size() == count);
        }
        List<DraggableNode> nodes = Fx.call(() -> nodes(w));
        for (int i = 0; i < types.length; i++) {
            DraggableNode node = nodes.get(i);
            assertEquals(types[i], node.getNode().getNodeType());
            Point2D topLeft = Fx.call(() -> node.localToScreen(0, 0));
            // A dropped node's top-left corner sits 32 px up and left of its drop point, within
            // 1.5 px.
            assertEquals(drops.get(i).getX() - 32, topLeft.getX(), 1.5);
            assertEquals(drops.get(i).getY() - 32, topLeft.getY(), 1.5);
        }
        // Each of the four dropped nodes has its own id.
        assertEquals(4, nodes.stream().map(n -> n.getNode().getNodeId()).distinct().count());

        DraggableNode option = nodes.get(1);
        Point2D before = Fx.call(() -> new Point2D(option.getLayoutX(), option.getLayoutY()));
        Point2D grab = center(option.lookup("#title"));
        Fx.drag(grab, grab.add(60, 150));
        // This wait only shows that the move has landed. The exact position is checked next, with
        // tolerances.
        Fx.waitUntil("option moved", () -> option.getLayoutY() > before.getY() + 100);
        Fx.run(() -> {
            // The node follows the pointer from where the drag was detected, one step of the
            // drag (6, 15) in at most.
            assertEquals(before.getX() + 57, option.getLayoutX(), 4);
            assertEquals(before.getY() + 142, option.getLayoutY(), 9);
            // The position kept for saving is where the node now is.
            Node model = option.getNode();
            assertEquals(option.getLayoutX(), Double.parseDouble(model.getPositionX()), 1.0);
            assertEquals(option.getLayoutY(), Double.parseDouble(model.getPositionY()), 1.0);
        });

        // Links are drawn from the source's right handle to the target's left handle.
        Fx.drag(center(nodes.get(0).lookup("#rightLink")), center(option.lookup("#leftLink")));
        Fx.waitUntil("issue linked to option", () -> links(w).size() == 1);
        // The flag is cleared first, so only the close below can set it again.
        w.setHasChanges(false);
        Fx.click(option.lookup("#closeButton"));
        Fx.run(() -> {
            assertFalse(w.getWorkspaceDrawer().getChildren().contains(option));
            assertEquals(3, nodes(w).size());
            // Closing a node also removes the link attached to it.
            assertTrue(links(w).isEmpty());
            assertTrue(w.hasChanges());
        });
    }

    @Test
    void handlesLinkNodesWithinTheRulesAndLinksBendAndDelete() throws IOException {
        WorkspaceController w = open("f5", String.format(NODES, ""));
        // Issue to Option, Option to Command, Command to Message and Message to Option 2 form a
        // chain that the rules accept, so all four links must appear.
        link(w, "Issue", "Option");
        link(w, "Option", "Command");
        link(w, "Command", "Message");
        link(w, "Message", "Option 2");
        Fx.waitUntil("four links", () -> links(w).size() == 4);
        Fx.run(() -> {
            for (NodeLink link : links(w)) {
                // Both ends sit at the centres of their nodes.
                assertNear(centreInParent(link.getSourceNode()), start((Line) link.lookup("#nodeLink")));
                assertNear(centreInParent(link.getTargetNode()), end((Line) link.lookup("#nodeLink2")));
                String label = ((Label) link.lookup("#optionTypeLabel")).getText();
                // Only the link leaving the Message node carries a label, YESOPTION; every other
                // link's label is blank.
                assertEquals(link.getSourceNode() == node(w, "Message") ? "YESOPTION" : "", label);
            }
        });

        // Issue straight to a Command breaks the rules. A warning with the linkNotValid text
        // appears and no fifth link is added.
        link(w, "Issue", "Command 2");
        Label warning = Fx.waitForNode("#description");
        assertEquals(BUNDLE.getString("linkNotValid"), Fx.call(warning::getText));
        // OK is pressed with the real pointer, which the drag must have let go of.
        Fx.press(center(Fx.waitForNode("#button")));
        // The warning counts as closed once no window holds a #description node.
        Fx.waitUntil("warning closed", () -> Fx.windowsWith("#description").isEmpty());
        assertEquals(4, Fx.call(() -> links(w).size()));

        NodeLink messageLink = Fx.call(() -> linkFrom(w, "Message"));
        // The Circle child is the link's bend handle. #nodeLink runs from the source to it, and
        // #nodeLink2 runs from it to the target.
        Circle circle = Fx.call(() -> (Circle) messageLink.getChildrenUnmodifiable().stream()
                .filter(c -> c instanceof Circle).findFirst().get());
        Line toCircle = (Line) messageLink.lookup("#nodeLink");
        Point2D bendBefore = Fx.call(() -> end(toCircle));
        Point2D grab = center(circle);
        Fx.drag(grab, grab.add(80, 60));
        // The X wait asks for 60 of the 80 px moved, which leaves room for where the drag was
        // picked up; Y is then checked within 8 px.
        Fx.waitUntil("link bent", () -> end(toCircle).getX() > bendBefore.getX() + 60);
        Fx.run(() -> {
            assertEquals(bendBefore.getY() + 60, end(toCircle).getY(), 8);
            // Both segments still meet at the handle after the bend; rounding in end and start
            // lets the points compare as equal.
            assertEquals(end(toCircle), start((Line) messageLink.lookup("#nodeLink2")));
            // The label follows the circle, just right of it.
            assertEquals(end(toCircle).getX() + 10, messageLink.lookup("#optionTypeLabel").getLayoutX(), 3);
        });

        // No link has been clicked in this JVM's properties pane yet.
        LinkInfoPropertiesController.get().setId(null);
        NodeLink optionLink = Fx.call(() -> linkFrom(w, "Option"));
        Line segment = (Line) optionLink.lookup("#nodeLink2");
        Point2D at = center(segment);
        // The menu request is fired at the segment's screen centre instead of using a right click.
        Fx.run(() -> Event.fireEvent(segment, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0,
                at.getX(), at.getY(), false, null)));
        // The context menu opens as a window of its own, so it is looked up among all showing
        // windows.
        Fx.waitUntil("link menu", () -> Window.getWindows().stream().anyMatch(x -> x instanceof ContextMenu && x.isShowing()));
        Fx.run(() -> {
            ContextMenu menu = (ContextMenu) Window.getWindows().stream()
                    .filter(x -> x instanceof ContextMenu && x.isShowing()).findFirst().get();
            assertEquals(BUNDLE.getString("delete"), menu.getItems().get(0).getText());
            menu.getItems().get(0).fire();
            // Hidden after firing so no menu window stays showing.
            menu.hide();
            assertFalse(w.getWorkspaceDrawer().getChildren().contains(optionLink));
            // Deleting one of the four links leaves three.
            assertEquals(3, links(w).size());
        });
    }

    @Test
    void nodesDroppedFromThePaletteHaveIdsThatLinksCanTellApart() {
        // The ids that links use to find their ends; a diagram may hold hundreds of nodes.
        long distinct = Fx.call(() -> IntStream.range(0, 500)
                .mapToObj(i -> new DraggableNode(null, new OptionNode()).getId()).distinct().count());
        // All 500 ids must differ; a single repeat would make the count 499.
        assertEquals(500, distinct);
    }

    @Test
    void eachLinkRuleGoesByNodeTypeAndHasItsWarning() {
        IssueNode issue = model(new IssueNode(), DragIconTriage.Issue, 1, "No sound");
        OptionNode linked = model(new OptionNode(), DragIconTriage.Option, 2, "Speaker checks");
        // Imported messages and options are named by their text, and nodes can be renamed.
        MessageNode message = model(new MessageNode(), DragIconTriage.Message, 4, "Is the speaker on?");
        OptionNode yes = model(new OptionNode(), DragIconTriage.Option, 5, "Codec state");
        OptionNode no = model(new OptionNode(), DragIconTriage.Option, 6, "Back to the checks");
        OptionNode third = model(new OptionNode(), DragIconTriage.Option, 7, "Third branch");
        OptionNode withCommands = model(new OptionNode(), DragIconTriage.Option, 8, "Has commands");
        CommandNode unlinked = model(new CommandNode(), DragIconTriage.Command, 9, "Not linked yet");
        // Existing links are 1→2 (Issue to linked), 2→3, 3→4 and 8→3 (withCommands to a command).
        // Each result below is a bundle key, or empty when the link is allowed.
        List<LinkInfo> links = new ArrayList<>(List.of(linkInfo(1, 2), linkInfo(2, 3), linkInfo(3, 4), linkInfo(8, 3)));

        // Message to an option with no links is allowed.
        assertEquals("", LinkConstraints.validateLink(message, yes, links));
        // Issue to Command is refused even though the command has no links, so the refusal comes
        // from the node types.
        assertEquals("linkNotValid", LinkConstraints.validateLink(issue, unlinked, links));
        // One option may not link to another.
        assertEquals("linkNotValid", LinkConstraints.validateLink(yes, no, links));
        // linked (id 2) already has the incoming link 1→2.
        assertEquals("destAlreadyLinked", LinkConstraints.validateLink(message, linked, links));
        // withCommands (id 8) already links out to 3.
        assertEquals("optionAlreadyLinked", LinkConstraints.validateLink(message, withCommands, links));
        links.add(linkInfo(4, 5));
        links.add(linkInfo(4, 6));
        // After 4→5 and 4→6, the message already has two outgoing links, so a third is refused.
        assertEquals("messageAlreadyHaveTwoLinks", LinkConstraints.validateLink(message, third, links));
    }

    @Test
    void eachPropertyKindIsEditedInItsDialogAndALinkYesNoRelabelsIt() throws IOException {
        // One YESOPTION link runs from Message (id 4) to Option 2 (id 5).
        WorkspaceController w = open("f6", String.format(NODES,
                "{\"src_port\":{\"node_name\":\"Message\",\"node_id\":4},\"dst_port\":[{\"node_name\":\"Option 2\",\"node_id\":5}],\"option_type\":\"YESOPTION\"}"));
        TableView<Property> table = Fx.call(() -> nodeTable());

        DraggableNode issue = Fx.call(() -> node(w, "Issue"));
        Fx.click(issue.lookup("#title"));
        // An Issue node shows exactly these three rows, in this order.
        Fx.run(() -> assertEquals(List.of("nodeName", "nodeDescription", "nodeActionItems"),
                table.getItems().stream().map(Property::getName).collect(Collectors.toList())));
        // The flag is cleared so the rename alone must set it again.
        w.setHasChanges(false);
        openRow(table, "nodeName");
        TextArea text = Fx.waitForNode("#valueTextArea");
        Fx.run(() -> text.setText("Wifi"));
        // save clicks the dialog's button and waits until no window holds the text area.
        save("#valueTextArea", "#saveBtn");
        Fx.run(() -> {
            assertEquals("Wifi", property(table, "nodeName").getValue());
            // The new name shows both in the table and on the node's title.
            assertEquals("Wifi", ((Label) issue.lookup("#title")).getText());
            assertTrue(w.hasChanges());
        });

        openRow(table, "nodeActionItems");
        TextField item = Fx.waitForNode("#propertyValueTextField");
        Fx.run(() -> item.setText("check wifi"));
        // Adding keeps the list dialog open; closeBtn then shuts it.
        Fx.click(Fx.waitForNode("#addBtn"));
        save("#addBtn", "#closeBtn");
        Fx.run(() -> {
            // The row shows the bundle's propertyQuantity text followed by the count, here 1 for
            // one item.
            assertEquals(BUNDLE.getString("propertyQuantity") + "1", property(table, "nodeActionItems").getValue());
            assertEquals(List.of("check wifi"), property(table, "nodeActionItems").getMultiValues());
        });

        Fx.click(Fx.call(() -> node(w, "Option")).lookup("#title"));
        openRow(table, "nodeSystrace");
        ComboBox<String> bool = Fx.waitForNode("#valueComboBox");
        // The boolean property is picked from a combo box holding "true" and "false" text.
        Fx.run(() -> bool.getSelectionModel().select("true"));
        save("#valueComboBox", "#saveBtn");
        Fx.run(() -> assertEquals("true", property(table, "nodeSystrace").getValue()));

        Fx.click(Fx.call(() -> node(w, "Command")).lookup("#title"));
        openRow(table, "nodeAttributes");
        VBox boxes = Fx.waitForNode("#checkBoxesValues");
        // The first and third attributes are ticked, so the saved value is their two names joined
        // by a comma in that order.
        List<String> chosen = List.of(Attributes.values()[0].name(), Attributes.values()[2].name());
        Fx.run(() -> boxes.getChildren().stream().map(b -> (CheckBox) b)
                .filter(b -> chosen.contains(b.getText())).forEach(b -> b.setSelected(true)));
        save("#checkBoxesValues", "#saveBtn");
        Fx.run(() -> assertEquals(String.join(",", chosen), property(table, "nodeAttributes").getValue()));

        openRow(table, "nodeParamProperties");
        ComboBox<String> paramType = Fx.waitForNode("#nodePropertyDataType");
        TextField title = Fx.waitForNode("#propertyValueTextField");
        Fx.run(() -> {
            paramType.getSelectionModel().select(ParamType.NUMBER.name());
            title.setText("Seconds");
        });
        // saveBtn adds the parameter, and closeBtn then shuts the dialog; the entry kept is a
        // ParamProperty.
        Fx.click(Fx.waitForNode("#saveBtn"));
        save("#nodePropertyDataType", "#closeBtn");
        Fx.run(() -> {
            ParamProperty param = (ParamProperty) property(table, "nodeParamProperties").getMultiValues().get(0);
            assertEquals(ParamType.NUMBER, param.getType());
            assertEquals("Seconds", param.getTitle());
            assertEquals(BUNDLE.getString("propertyQuantity") + "1", property(table, "nodeParamProperties").getValue());
        });

        NodeLink messageLink = Fx.call(() -> linkFrom(w, "Message"));
        // Clicking a link's bend handle loads that link into the link properties table.
        Fx.click(Fx.call(() -> messageLink.getChildrenUnmodifiable().stream().filter(c -> c instanceof Circle)
                .findFirst().get()));
        @SuppressWarnings("unchecked")
        TableView<Property> linkTable = Fx.call(() -> (TableView<Property>) LinkInfoPropertiesController.get()
                .getLayout().lookup("#propertiesTableView"));
        Fx.run(() -> {
            // A link has a single row, holding its option type.
            assertEquals(1, linkTable.getItems().size());
            assertEquals("YESOPTION", linkTable.getItems().get(0).getValue());
        });
        w.setHasChanges(false);
        Fx.run(() -> {
            linkTable.getSelectionModel().select(0);
            // The selected row is opened by clicking the table itself, as openRow does for nodes.
            Event.fireEvent(linkTable, click());
        });
        RadioButton no = Fx.waitForNode("#noOption");
        Fx.run(no::fire);
        save("#noOption", "#saveBtn");
        Fx.run(() -> {
            // Choosing NOOPTION relabels the link and updates its message property.
            assertEquals("NOOPTION", ((Label) messageLink.lookup("#optionTypeLabel")).getText());
            assertEquals("NOOPTION", messageLink.getMessageProperty().getValue());
            assertTrue(w.hasChanges());
        });
    }

    // --- helpers

    private static WorkspaceController open(String name, String json) throws IOException {
        // Writes the JSON to name.json in the shared folder, builds a controller for it and posts
        // it to TabsController as a tab event.
        File file = new File(dir, name + ".json");
        Files.writeString(file.toPath(), json);
        WorkspaceController w = Fx.call(() -> {
            WorkspaceController controller = new WorkspaceController(file);
            tabs.onEvent(new TabListEvent(file, controller.getLayout()));
            return controller;
        });
        // The tab counts as shown once the drawer is in a scene and has a width; after that a
        // short pause follows.
        Fx.waitUntil("diagram shown", () -> w.getWorkspaceDrawer().getScene() != null
                && w.getWorkspaceDrawer().getWidth() > 0);
        Fx.sleep(300);
        return w;
    }

    /**
     * Keeps the drawer's child order, which the first test relies on matching the order of its
     * drops.
     */
    static List<DraggableNode> nodes(WorkspaceController w) {
        return w.getWorkspaceDrawer().getChildren().stream().filter(c -> c instanceof DraggableNode)
                .map(c -> (DraggableNode) c).collect(Collectors.toList());
    }

    /**
     * NodeLink children with no source node are left out of the count.
     */
    static List<NodeLink> links(WorkspaceController w) {
        return w.getWorkspaceDrawer().getChildren().stream()
                .filter(c -> c instanceof NodeLink && ((NodeLink) c).getSourceNode() != null)
                .map(c -> (NodeLink) c).collect(Collectors.toList());
    }

    /**
     * First node with this exact name; get throws if no node has it.
     */
    static DraggableNode node(WorkspaceController w, String name) {
        return nodes(w).stream().filter(n -> n.getNode().getNodeName().equals(name)).findFirst().get();
    }

    private static NodeLink linkFrom(WorkspaceController w, String name) {
        return links(w).stream().filter(l -> l.getSourceNode() == node(w, name)).findFirst().get();
    }

    private static void link(WorkspaceController w, String from, String to) {
        DraggableNode source = Fx.call(() -> node(w, from));
        DraggableNode target = Fx.call(() -> node(w, to));
        // Drags from the source's right handle to the target's left handle, then pauses so the
        // link can form.
        Fx.drag(center(source.lookup("#rightLink")), center(target.lookup("#leftLink")));
        Fx.sleep(200);
    }

    private static DragIcon paletteIcon(WorkspaceController w, DragIconTriage type) {
        // Finds the palette icon whose node type matches, among the children of
        // #workspaceComponents.
        return Fx.call(() -> ((VBox) w.getLayout().lookup("#workspaceComponents")).getChildren().stream()
                .map(c -> (DragIcon) c).filter(i -> i.getNode().getNodeType() == type).findFirst().get());
    }

    private static Bounds screenBounds(javafx.scene.Node node) {
        return Fx.call(() -> node.localToScreen(node.getBoundsInLocal()));
    }

    /**
     * Centre in screen coordinates, the form Fx.drag, Fx.press and the menu event take.
     */
    private static Point2D center(javafx.scene.Node node) {
        Bounds b = screenBounds(node);
        return new Point2D(b.getCenterX(), b.getCenterY());
    }

    /**
     * Centre in drawer coordinates, where link line ends are measured.
     */
    private static Point2D centreInParent(DraggableNode node) {
        return new Point2D(node.getLayoutX() + node.getWidth() / 2, node.getLayoutY() + node.getHeight() / 2);
    }

    /**
     * Passes when the points are less than 3 px apart, and reports both points if not.
     */
    private static void assertNear(Point2D expected, Point2D actual) {
        assertTrue(expected.distance(actual) < 3, "expected " + expected + " but was " + actual);
    }

    private static Point2D start(Line line) {
        // Rounded to whole pixels so line ends can be compared with equals.
        return new Point2D(Math.round(line.getStartX()), Math.round(line.getStartY()));
    }

    private static Point2D end(Line line) {
        return new Point2D(Math.round(line.getEndX()), Math.round(line.getEndY()));
    }

    @SuppressWarnings("unchecked")
    private static TableView<Property> nodeTable() {
        return (TableView<Property>) NodeInfoPropertiesController.get().getLayout().lookup("#propertiesTableView");
    }

    private static Property property(TableView<Property> table, String name) {
        return table.getItems().stream().filter(p -> p.getName().equals(name)).findFirst().get();
    }

    /** Selects the property's row and clicks the table, as a click on the row does. */
    private static void openRow(TableView<Property> table, String name) {
        Fx.run(() -> {
            table.getSelectionModel().select(property(table, name));
            Event.fireEvent(table, click());
        });
    }

    /** Clicks the dialog's button and waits until the dialog (known by one of its nodes) closes. */
    private static void save(String dialogNode, String button) {
        Fx.click(Fx.waitForNode(button));
        Fx.waitUntil("dialog closed", () -> Fx.windowsWith(dialogNode).isEmpty());
    }

    private static javafx.scene.input.MouseEvent click() {
        // A synthetic single primary click at (0, 0), not flagged as a popup trigger.
        return new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, false, false, false,
                false, false, true, null);
    }

    /**
     * Builds a model node with only its type, id and name set, which is enough for
     * LinkConstraints.
     */
    private static <T extends Node> T model(T node, DragIconTriage type, long id, String name) {
        node.setNodeType(type);
        node.setNodeId(id);
        node.setNodeName(name);
        return node;
    }

    /**
     * A link from one node id to a single destination id, with no names or option type.
     */
    private static LinkInfo linkInfo(long from, long to) {
        PortInfo source = new PortInfo();
        source.setNodeId(from);
        PortInfo target = new PortInfo();
        target.setNodeId(to);
        LinkInfo link = new LinkInfo();
        link.setSrcPort(source);
        link.setDstPort(Collections.singletonList(target));
        return link;
    }
}
