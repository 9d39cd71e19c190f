package com.qualcomm.suapp;

import com.qualcomm.suapp.controller.ToolbarController;
import com.qualcomm.suapp.controller.WorkspaceController;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.suapp.util.AppLock;
import com.qualcomm.testsupport.Fx;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S1 (start, single instance), S18 (About, Help), S19 (window move, resize, maximize, minimize)
 * and S20 (close, log backup, lock) through the real main class. The start and close of S1 and
 * S20 run suapp in a second process, as a user starts it. The public helpers here are used by the
 * other suapp test classes of these jobs.
 */
public class MainAppTest extends WithMainWindow {

    public static final ResourceBundle STRINGS = ResourceBundle.getBundle("resources/strings");

    /**
     * Starts suapp's main window as MainApp.start does. The toolbar is a singleton bound to the
     * first stage of the JVM, so it is dropped first and this stage gets its own.
     */
    public static Stage startMain() {
        return startMain(() -> setStatic(ToolbarController.class, "instance", null));
    }

    /**
     * Starts suapp's main window with the shipped default chipset (Android 12, sm8150), after
     * forget has dropped the singletons that the caller needs fresh.
     */
    public static Stage startMain(Runnable forget) {
        Fx.start();
        SmartUtilityProperties.setProperty("current_android_version", "12");
        SmartUtilityProperties.setProperty("current_chipset", "sm8150.json");
        forget.run();
        return showMain();
    }

    /** Starts the real main class on a new stage, as the launcher does, and waits for its window. */
    public static Stage showMain() {
        Stage stage = Fx.call(Stage::new);
        Fx.run(() -> new MainApp().start(stage));
        Fx.waitUntil("main window", () -> stage.isShowing() && stage.getScene().lookup("#deviceStatus") != null);
        return stage;
    }

    public static List<Window> openWindows() {
        Fx.start();
        return Fx.call(() -> new ArrayList<>(Window.getWindows()));
    }

    public static void closeWindowsOpenedSince(List<Window> before) {
        Fx.run(() -> new ArrayList<>(Window.getWindows()).stream()
                .filter(w -> !before.contains(w) && w instanceof Stage)
                .forEach(w -> ((Stage) w).close()));
    }

    /** A primary click with the given click count, fired at the node. */
    public static void click(Node node, int count) {
        Fx.run(() -> Event.fireEvent(node, mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, count)));
    }

    public static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY,
                                   double screenX, double screenY, int count) {
        return new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, count,
                false, false, false, false, type != MouseEvent.MOUSE_MOVED, false, false, false, false, true, null);
    }

    /** The menu item of the main toolbar with this id. */
    public static MenuItem menuItem(Stage stage, String id) {
        return Fx.call(() -> ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> id.equals(i.getId())).findFirst().get());
    }

    /** Opens the menu of the item, as a user does, and fires the item. */
    public static void fire(MenuItem item) {
        Fx.run(() -> {
            Menu menu = item.getParentMenu();
            menu.show();
            item.fire();
            menu.hide();
        });
    }

    /** Waits for a new window holding the selector. */
    public static Stage dialogWith(String selector) {
        Fx.waitForNode(selector);
        return Fx.windowsWith(selector).get(Fx.windowsWith(selector).size() - 1);
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theWindowShowsEveryPartAndASecondStartExitsAtOnce() throws Exception {
        Fx.run(() -> {
            Scene scene = main.getScene();
            ToolBar toolBar = (ToolBar) ((AnchorPane) scene.lookup("#tool_bar")).getChildren().get(0);
            List<String> menus = ((MenuBar) toolBar.lookup(".menu-bar")).getMenus().stream()
                    .map(Menu::getText).collect(Collectors.toList());
            assertEquals(Arrays.asList(STRINGS.getString("menuFile"), STRINGS.getString("menuEdit"),
                    STRINGS.getString("menuHelp")), menus);
            assertEquals(Arrays.asList("DISPLAY", "AUDIO"), titles(scene, "#exp-menu"));
            assertEquals(Arrays.asList("TOOLS"), titles(scene, "#exp-menu-utility"));
            assertNotNull(((TitledPane) scene.lookup("#action_list_layout")).getContent());
            assertEquals(STRINGS.getString("disconnected"), ((Label) scene.lookup("#deviceStatus")).getText());
            assertNotNull(((TitledPane) scene.lookup("#workspace-container")).getContent().lookup("#importLog"));
            assertEquals(Arrays.asList("actions", "console", "error"), ((TabPane) scene.lookup("#output-tabs"))
                    .getTabs().stream().map(Tab::getId).collect(Collectors.toList()));
            assertEquals(7, ((ListView<?>) scene.lookup("#rootView").lookup("#listView")).getItems().size());
        });

        // The test holds the lock, as a first instance does; a second start must leave at once.
        assertTrue(AppLock.lockApplication());
        try {
            Process second = suapp(Paths.get(System.getProperty("user.dir")), "com.qualcomm.suapp.MainApp");
            assertTrue(second.waitFor(40, TimeUnit.SECONDS), "the second start is still running");
            assertEquals(0, second.exitValue());
        } finally {
            AppLock.unlockApplication();
        }
    }

    private static List<String> titles(Scene scene, String selector) {
        return ((Accordion) ((TitledPane) scene.lookup(selector)).getContent()).getPanes().stream()
                .map(TitledPane::getText).collect(Collectors.toList());
    }

    @Test
    void theWindowMovesResizesMaximizesRestoresAndMinimizes() {
        ToolBar toolBar = Fx.call(() -> (ToolBar) ((AnchorPane) main.getScene().lookup("#tool_bar")).getChildren().get(0));
        Fx.run(() -> {
            main.setX(100);
            main.setY(100);
        });
        Fx.waitUntil("window at 100,100", () -> main.getX() == 100 && main.getY() == 100);

        // Drag by the toolbar: pressed at scene (300, 10), dragged to screen (450, 160).
        Fx.run(() -> {
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_MOVED, 300, 10, 400, 110, 0));
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_PRESSED, 300, 10, 400, 110, 1));
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_DRAGGED, 350, 60, 450, 160, 1));
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_RELEASED, 350, 60, 450, 160, 1));
        });
        // The native window reports its place back later, so the new place is awaited.
        Fx.waitUntil("window moved to 150,150", () -> main.getX() == 150 && main.getY() == 150);

        // Resize by the bottom right corner, and from the top edge, which lies on the toolbar.
        double width = Fx.call(main::getWidth);
        double height = Fx.call(main::getHeight);
        Fx.run(() -> {
            Node root = main.getScene().getRoot();
            Event.fireEvent(root, mouse(MouseEvent.MOUSE_MOVED, width - 1, height - 1, 150 + width - 1, 150 + height - 1, 0));
            Event.fireEvent(root, mouse(MouseEvent.MOUSE_PRESSED, width - 1, height - 1, 150 + width - 1, 150 + height - 1, 1));
            Event.fireEvent(root, mouse(MouseEvent.MOUSE_DRAGGED, width - 41, height - 21, 150 + width - 41, 150 + height - 21, 1));
            Event.fireEvent(root, mouse(MouseEvent.MOUSE_RELEASED, width - 41, height - 21, 150 + width - 41, 150 + height - 21, 1));
        });
        // The native window reports its size back later, so the new size is awaited.
        Fx.waitUntil("smaller window", () -> main.getWidth() == width - 41 && main.getHeight() == height - 21);
        double shorter = height - 21;
        Fx.run(() -> {
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_MOVED, 300, 1, 450, 151, 0));
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_PRESSED, 300, 1, 450, 151, 1));
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_DRAGGED, 300, -29, 450, 121, 1));
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_RELEASED, 300, -29, 450, 121, 1));
        });
        Fx.waitUntil("taller window", () -> main.getY() == 121 && main.getHeight() == shorter + 29 && main.getX() == 150);

        // Maximize by the button, restore by a double click on the toolbar, then minimize. The
        // states the program sets are recorded: without a window manager, the native window
        // reports itself maximized again right after a restore.
        Button maximize = Fx.call(() -> (Button) toolBar.lookup("#buttonMaximize"));
        List<String> states = new ArrayList<>();
        Fx.run(() -> {
            main.maximizedProperty().addListener((o, was, is) -> states.add((is ? "maximized" : "restored")
                    + (maximize.getStyleClass().contains("btn-restore") ? " restore-icon" : " maximize-icon")));
            Event.fireEvent(maximize, mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1));
            Event.fireEvent(toolBar, mouse(MouseEvent.MOUSE_CLICKED, 300, 10, 450, 160, 2));
        });
        assertEquals(Arrays.asList("maximized restore-icon", "restored maximize-icon"), states.subList(0, 2));
        assertTrue(Fx.call(() -> {
            Event.fireEvent(toolBar.lookup("#buttonMinimize"), mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1));
            return main.isIconified();
        }));
        Fx.run(() -> main.setIconified(false));
    }

    @Test
    void aboutShowsItsTextAndHelpOpensTheHelpPage() throws Exception {
        fire(menuItem(main, "about"));
        Stage about = dialogWith("#versionLabel");
        Fx.run(() -> {
            assertEquals(STRINGS.getString("aboutDescription"), ((Label) about.getScene().lookup("#description")).getText());
            assertEquals(STRINGS.getString("aboutVersion"), ((Label) about.getScene().lookup("#versionLabel")).getText());
            about.close();
        });

        // Help goes to the host's document opener; a stand-in opener records the address.
        List<String> opened = new ArrayList<>();
        Field hostField = ToolbarController.class.getDeclaredField("hostServices");
        hostField.setAccessible(true);
        HostServices host = (HostServices) hostField.get(ToolbarController.get(null));
        Fx.recordDocuments(host, opened);
        fire(menuItem(main, "openHelp"));
        Path help = Paths.get(System.getProperty("user.dir"), ".help", "index.html");
        assertEquals(Arrays.asList(help.toString()), opened);
        assertTrue(Files.isRegularFile(help));
    }

    @Test
    void fileCloseEndsTheProgramAndTheHookZipsTheLogsAndFreesTheLock() throws Exception {
        Path dir = Files.createTempDirectory(Paths.get(System.getProperty("user.dir")), "close");
        Fx.copyTree(Paths.get(System.getProperty("basedir", "."), ".config"), dir.resolve(".config"));
        Process run = suapp(dir, CloseDriver.class.getName());
        assertTrue(run.waitFor(50, TimeUnit.SECONDS), "suapp did not end after File > Close");
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, run.exitValue(), out);
        assertTrue(out.contains("DIALOG " + STRINGS.getString("backupLog")), out);

        try (ZipFile zip = new ZipFile(dir.resolve("backup").resolve("backup_logs.zip").toFile())) {
            ZipEntry suLog = zip.getEntry("su_log.txt");
            assertNotNull(suLog);
            assertEquals("a line of the log" + System.lineSeparator(),
                    new String(zip.getInputStream(suLog).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(AppLock.lockApplication(), "the lock is still held");
        AppLock.unlockApplication();
    }

    /**
     * Starts a class of the test class path in a new JVM with JavaFX on the module path, the way
     * the build's javafx:run starts suapp, in the given working directory and this JVM's lock
     * folder.
     */
    static Process suapp(Path workingDir, String mainClass) throws IOException {
        List<String> fx = new ArrayList<>();
        for (Class<?> type : new Class<?>[]{javafx.beans.Observable.class, Platform.class, Button.class,
                FXMLLoader.class, javafx.embed.swing.SwingFXUtils.class}) {
            fx.add(Paths.get(type.getProtectionDomain().getCodeSource().getLocation().getPath()).toString());
        }
        // The class path of this test run: the test class loader's, or the JVM's under surefire.
        ClassLoader loader = MainAppTest.class.getClassLoader();
        String classPath = loader instanceof URLClassLoader
                ? Arrays.stream(((URLClassLoader) loader).getURLs()).map(url -> {
                    try {
                        return Paths.get(url.toURI()).toString();
                    } catch (URISyntaxException e) {
                        throw new IllegalStateException(e);
                    }
                }).collect(Collectors.joining(File.pathSeparator))
                : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String rest = Arrays.stream(classPath.split(File.pathSeparator))
                .filter(entry -> !Paths.get(entry).getFileName().toString().startsWith("javafx-"))
                .collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", String.join(File.pathSeparator, fx),
                "--add-modules", "javafx.controls,javafx.fxml,javafx.swing",
                "--add-exports", "javafx.graphics/com.sun.javafx.util=ALL-UNNAMED",
                "--add-exports", "javafx.graphics/com.sun.glass.ui=ALL-UNNAMED",
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                "-cp", rest, mainClass));
        return new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true).start();
    }

    /**
     * Runs suapp's main, writes a line to the workspace log as a command does, and chooses
     * File > Close in the window; prints the title of each window that then opens.
     */
    public static class CloseDriver {
        public static void main(String[] args) {
            Thread user = new Thread(() -> {
                Stage stage = null;
                while (stage == null) {
                    Fx.sleep(200);
                    try {
                        stage = Fx.call(() -> Window.getWindows().stream()
                                .filter(w -> w instanceof Stage && w.isShowing() && w.getScene().lookup("#deviceStatus") != null)
                                .map(w -> (Stage) w).findFirst().orElse(null));
                    } catch (IllegalStateException notStarted) {
                        // the toolkit is not up yet
                    }
                }
                WorkspaceController.get().onCommandInputStream("a line of the log");
                MenuItem close = menuItem(stage, "fileClose");
                Platform.runLater(() -> {
                    close.getParentMenu().show();
                    close.fire();
                });
                // The closing dialog is looked for until it shows, and no more during the exit.
                Label title = null;
                while (title == null) {
                    Fx.sleep(200);
                    title = Fx.call(() -> Window.getWindows().stream()
                            .filter(w -> w.isShowing() && w.getScene().lookup("#dialogTitle") != null)
                            .map(w -> (Label) w.getScene().lookup("#dialogTitle")).findFirst().orElse(null));
                }
                System.out.println("DIALOG " + title.getText());
            });
            user.setDaemon(true);
            user.start();
            MainApp.main(args);
        }
    }
}
