/*
 * Helpers that drive the bundle's Swing and JavaFX windows from the test thread. Swing work is
 * posted to the event dispatch thread and JavaFX work is run through Platform.runLater. Finding a
 * window is done by polling, and every wait ends after WAIT_MS. Requests go to another thread
 * through async because modal windows block the caller, and answer collects the result.
 */
package kz.gov.quaberex.it;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.json.JSONObject;

/** Drives the bundle's Swing and JavaFX windows as a user would, from the test thread. */
public final class Ui {

    /**
     * 20 seconds: the limit for every answer, dialog, stage and JavaFX task wait in this class.
     */
    private static final long WAIT_MS = 20_000;

    private Ui() {
    }

    /** Sends a request on another thread, since a modal dialog blocks the caller until it closes. */
    public static CompletableFuture<JSONObject> async(Supplier<JSONObject> request) {
        // Runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(request);
    }

    public static JSONObject answer(CompletableFuture<JSONObject> pending) throws Exception {
        // Throws TimeoutException when no answer comes within WAIT_MS.
        return pending.get(WAIT_MS, TimeUnit.MILLISECONDS);
    }

    /** Waits for a showing Swing dialog and returns it. */
    public static JDialog dialog() throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                // Returns the first showing JDialog in the order getWindows gives them, after
                // another 300 ms so the dialog is settled before it is used.
                if (w instanceof JDialog && w.isShowing()) {
                    Thread.sleep(300);
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog showed");
    }

    /**
     * Depth-first and recursive: the root itself is never included, and a matching container is
     * added along with any matches inside it.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    public static AbstractButton button(Container root, String text) {
        // The first button whose text equals the given text exactly; otherwise an AssertionError
        // names the missing text.
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + text));
    }

    public static void onEdt(Runnable action) throws Exception {
        // Blocks until the action has run on the event dispatch thread; invokeAndWait throws an
        // Error if called from that thread.
        EventQueue.invokeAndWait(action);
    }

    public static void click(AbstractButton button) throws Exception {
        // Only queues the click and returns at once, so callers must wait for its effect
        // themselves.
        EventQueue.invokeLater(button::doClick);
    }

    /** Texts of the labels and buttons of a Swing container. */
    public static String texts(Container root) {
        // Only JLabel and AbstractButton texts are kept, one per line; tests check them with
        // contains.
        return all(root, Component.class).stream().map(c -> c instanceof javax.swing.JLabel
                ? ((javax.swing.JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null)
                .filter(t -> t != null).collect(Collectors.joining("\n"));
    }

    /** Runs on the JavaFX thread and waits for the result. */
    public static <T> T fx(Callable<T> action) throws Exception {
        // A FutureTask lets the test thread wait for a result computed on the JavaFX thread; an
        // exception from the action surfaces as an ExecutionException.
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(WAIT_MS, TimeUnit.MILLISECONDS);
    }

    /** Waits for a showing JavaFX stage whose scene holds a node of the given type. */
    public static Stage stage(Class<? extends Node> holding) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // Each poll searches the windows on the JavaFX thread and takes the first showing
            // Stage whose scene holds a node of the type.
            Stage found = fx(() -> javafx.stage.Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing() && w.getScene() != null
                            && !nodes(w.getScene().getRoot(), holding).isEmpty())
                    .map(w -> (Stage) w).findFirst().orElse(null));
            if (found != null) {
                Thread.sleep(300);
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No stage showed");
    }

    public static <T extends Node> List<T> nodes(Parent root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Unlike all, the root is included. Parents are recursed into, where their own match is
        // added by that call's first check, and leaf nodes are checked directly.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (Node n : root.getChildrenUnmodifiable()) {
            if (n instanceof Parent) {
                found.addAll(nodes((Parent) n, type));
            } else if (type.isInstance(n)) {
                found.add(type.cast(n));
            }
        }
        return found;
    }

    public static <T extends Node> List<T> nodes(Stage stage, Class<T> type) throws Exception {
        return fx(() -> nodes(stage.getScene().getRoot(), type));
    }

    public static javafx.scene.control.Button fxButton(Stage stage, String text) throws Exception {
        // When no button matches, the error lists every button text on the stage to show what was
        // there.
        return nodes(stage, javafx.scene.control.Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + text + " in " + Arrays.toString(
                        nodes(stage.getScene().getRoot(), javafx.scene.control.Button.class).stream()
                                .map(javafx.scene.control.Button::getText).toArray())));
    }

    public static void fire(javafx.scene.control.ButtonBase button) {
        // Queues the press without waiting for it to be handled.
        Platform.runLater(button::fire);
    }

    /** Presses the refresh button of a basics stage shown in ru. */
    public static void refresh(Stage stage) throws Exception {
        // The button is found by its tooltip, so this needs the ru locale that TokenBasicsIT.send
        // sets. get() throws NoSuchElementException if no such button exists.
        fire(nodes(stage, javafx.scene.control.Button.class).stream()
                .filter(b -> b.getTooltip() != null && b.getTooltip().getText().equals("Обновить")).findFirst().get());
    }
}
