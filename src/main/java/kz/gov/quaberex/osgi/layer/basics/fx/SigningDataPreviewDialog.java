/*
 * Modal dialog that shows the signing data read-only in a resizable text area with a single OK
 * button. When there are two or more blocks, each block gets a numbered header line. On show,
 * focus moves to the text area; on hide, focus returns to the owner stage and, if still usable, to
 * the control that had focus before.
 */
package kz.gov.quaberex.osgi.layer.basics.fx;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SigningDataPreviewDialog extends Dialog<ButtonType> {
    public SigningDataPreviewDialog(Stage primaryStage, String header, String[] signingData) {
        // Captured before the dialog is shown, because showing it moves focus away from the owner
        // scene.
        Node previousFocusOwner = primaryStage.getScene() == null ? null : primaryStage.getScene().getFocusOwner();

        getDialogPane().setHeaderText(header);
        setResizable(true);
        initOwner(primaryStage);

        VBox vBox = new VBox(5);
        vBox.setAlignment(Pos.CENTER);
        Insets insets = new Insets(5, 5, 5, 5);
        vBox.setPadding(insets);
        
        TextArea textArea = new TextArea();
        textArea.setEditable(false);
        for (int i = 0; i < signingData.length; i++) {
            // Headers appear only for two or more blocks; two blocks A and B give
            // "[1-блок]\nA\n[2-блок]\nB", while one block is shown bare.
            if (signingData.length >= 2) {
                if (i != 0) {
                    textArea.appendText("\n");
                }
                textArea.appendText("[" + (i + 1) + "-блок]");
                textArea.appendText("\n");
            }
            textArea.appendText(signingData[i]);
        }
        // The whole text is set once as accessible text, so screen readers read the full content.
        textArea.setAccessibleText(textArea.getText());
        vBox.getChildren().addAll(textArea);
        VBox.setVgrow(textArea, Priority.ALWAYS);
        
        getDialogPane().setContent(vBox);
    
        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().add(okButton);

        // Focus requests are deferred with runLater so they run after the window has actually been
        // shown.
        setOnShown(e -> Platform.runLater(() -> {
            if (getDialogPane().getScene() != null && getDialogPane().getScene().getWindow() != null) {
                getDialogPane().getScene().getWindow().requestFocus();
            }
            textArea.requestFocus();
        }));
        // Give focus back to the control that had it before the dialog opened
        setOnHidden(e -> Platform.runLater(() -> {
            primaryStage.requestFocus();
            // The old owner is refocused only if it is still in a scene, visible and enabled;
            // otherwise focus stays on the stage.
            if (previousFocusOwner != null && previousFocusOwner.getScene() != null
                    && previousFocusOwner.isVisible() && !previousFocusOwner.isDisabled()) {
                previousFocusOwner.requestFocus();
            }
        }));
    }
}
