/*
 * Builds and runs a modal JavaFX dialog for choosing a key storage and typing a password, and
 * hands the outcome back through a response field. The constructor creates the window and a
 * two-column grid with a header row. Subclasses then call the add*Controls methods in row order;
 * each one fills the row at lastControlIndex and moves it on. loadSlotList matches the request's
 * allowed storages against the card readers found, and the storage combo box's value listener
 * switches between reader and file-path views and sets container. showStage blocks until the
 * window closes and then gives focus back to the window that last held it, which is tracked in
 * static fields shared by all instances.
 */
package kz.gov.quaberex.osgi.layer.basics.fx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import kz.gov.quaberex.kalkan.pcsc.PCSCUtils;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.knca.basics.data.AllowedStorage;
import kz.gov.quaberex.knca.basics.data.FileExtensions;
import kz.gov.quaberex.knca.basics.data.FileStorage;
import kz.gov.quaberex.knca.basics.data.SmartcardStorage;
import kz.gov.quaberex.knca.basics.data.request.LayerRequest;
import kz.gov.quaberex.knca.basics.data.response.EmptyResponse;
import kz.gov.quaberex.knca.basics.data.response.LayerResponse;

import lombok.Getter;
import lombok.NonNull;

/**
 * Subclasses call addActionTypeLabels, addStorageControls, addPasswordControls,
 * addPasswordConfirmControls and addButtons in the order their rows should appear, because each
 * takes the row at lastControlIndex. addStorageControls has to run before the refresh button or
 * loadSlotList is used, since it creates the combo boxes and path field those rely on.
 */
public abstract class AbstractStage {

    /**
     * Picks the i18n/Basics bundle on every localise call; the one-argument constructor sets it to
     * Kazakh.
     */
    private Locale locale;
    /**
     * Backs storageComboBox's items, so any change made here in loadSlotList shows up in the combo
     * box at once.
     */
    private ObservableList<AllowedStorage> actualAllowedStorages;
    protected Stage stage;
    protected GridPane gridPane;
    protected Button submitButton;
    protected Button cancelButton;
    protected ComboBox<AllowedStorage> storageComboBox;
    protected ComboBox<Smartcard> terminalNameComboBox;
    protected TextField pathTextField;
    protected Button openFileBtn;
    protected PasswordField passwordField;
    protected PasswordField passwordConfirmField;
    protected Label passwordLabel;
    protected HBox passwordHBox;
    /**
     * Next free grid row. It is 1 after the header row, and each add*Controls method except
     * addButtons raises it by one.
     */
    protected int lastControlIndex;
    protected List<AllowedStorage> allowedStorages = new ArrayList<>();
    /**
     * Where the key is read from: the terminal name of the chosen reader for token storages, or
     * the path text for other storages.
     */
    protected String container;
    /**
     * The control focused first when the stage is shown. The storage combo box takes it if it is
     * built, otherwise the password field.
     */
    protected Node initialFocusNode;
    /**
     * Links each PasswordField to the plain TextField that shares its text, so the toggle can swap
     * one for the other.
     */
    private final Map<PasswordField, TextField> visiblePasswordFields = new HashMap<>();
    private String pathAccessibleName;
    private String choosePathButtonAccessibleName;
    private String selectedPathButtonAccessibleName;
    /**
     * Static, so every dialog instance shares it. These two fields always hold the window and node
     * that most recently received focus.
     */
    private static Window lastFocusedWindow;
    private static Node lastFocusOwner;
    private LayerRequest request;
    @Getter
    protected LayerResponse response;
    /**
     * Looked up by name once, at construction. The security API gives null here when no provider
     * with that name is registered.
     */
    protected Provider provider = Security.getProvider("KALKAN");
    protected Label headerLabel;
    protected Label actionNameLabel;

    protected AbstractStage(@NonNull LayerRequest layerRequest) {
        this(layerRequest, new Locale("kk"));
    }

    /**
     * createStage has to run before addPaneControls, because it sets gridPane, which the header
     * row is added to.
     */
    protected AbstractStage(@NonNull LayerRequest layerRequest, Locale locale) {
        this.locale = locale;
        this.request = layerRequest;
        this.stage = createStage();
        this.actualAllowedStorages = FXCollections.observableArrayList();
        addPaneControls();
    }

    /**
     * Saves the previously focused window and node before showing. While this stage is open, its
     * own focus listeners overwrite the shared statics. showAndWait blocks until the stage is
     * hidden and has to be called on the JavaFX application thread.
     */
    public void showStage() {
        Window previousFocusedWindow = lastFocusedWindow;
        Node previousFocusOwner = lastFocusOwner;
        focusStageOnShow();
        stage.showAndWait();
        restoreFocus(previousFocusedWindow, previousFocusOwner);
    }

    /**
     * Rebuilds the storage list from the readers plugged in now; the refresh button calls it too.
     * A token storage is kept only while at least one reader reports a type equal to its storage
     * name, and it takes those readers as its smartcards. Any other storage is cast to
     * FileStorage, added once, and its path fills the path field if that field is empty. For
     * example, if the only token storage's reader is unplugged, it is removed and the combo box
     * falls back to its first remaining entry.
     */
    protected final void loadSlotList() {
        List<Smartcard> smartcards = PCSCUtils.loadSlotList();
        for (AllowedStorage allowedStorage : allowedStorages) {
            if (allowedStorage instanceof SmartcardStorage) {
                SmartcardStorage smartcardStorage = (SmartcardStorage) allowedStorage;
                List<Smartcard> foundSmartcards = smartcards.stream()
                        .filter(e -> e.getType().equals(smartcardStorage.getStorage().getName()))
                        .collect(Collectors.toList());
                if (foundSmartcards.isEmpty()) {
                    actualAllowedStorages.remove(smartcardStorage);
                    continue;
                }
                if (!actualAllowedStorages.contains(smartcardStorage)) {
                    actualAllowedStorages.add(smartcardStorage);
                }
                smartcardStorage.setSmartcards(foundSmartcards);
                continue;
            }
            if (!actualAllowedStorages.contains(allowedStorage)) {
                actualAllowedStorages.add(allowedStorage);
                if (pathTextField.getText().isEmpty()) {
                    String path = ((FileStorage) allowedStorage).getPath();
                    pathTextField.setText(path);
                }
                if (!pathTextField.getText().isEmpty()) {
                    pathTextField.setTooltip(new Tooltip(pathTextField.getText()));
                }

            }
        }

        // Reads the items through the combo box, which shares the actualAllowedStorages list, so a
        // list with no usable storage leaves the box disabled.
        if (storageComboBox.getItems().isEmpty()) {
            storageComboBox.setDisable(true);
        } else {
            storageComboBox.setDisable(false);
            // Selection is reset to the first item on every refresh. This fires the value
            // listeners, which set container, only when the selection changes. A token storage that
            // stays selected gets the readers found now here, so a typed password is kept.
            AllowedStorage selected = storageComboBox.getValue();
            storageComboBox.getSelectionModel().selectFirst();
            if (selected instanceof SmartcardStorage && selected.equals(storageComboBox.getValue())) {
                listReaders((SmartcardStorage) selected);
            }
        }
    }

    /** Lists the storage's readers; the first one is selected and becomes container. */
    private void listReaders(SmartcardStorage smartcardStorage) {
        // setAll replaces the items from the earlier refresh. When the list is empty, container
        // keeps the value it had before.
        terminalNameComboBox.getItems().setAll(smartcardStorage.getSmartcards());
        if (!smartcardStorage.getSmartcards().isEmpty()) {
            terminalNameComboBox.setValue(terminalNameComboBox.getItems().get(0));
            container = terminalNameComboBox.getItems().get(0).getTerminalName();
        }
    }

    /**
     * Puts the header in row 0 across both columns, and keeps its accessible text in step with
     * whatever text a subclass sets later.
     */
    private void addPaneControls() {
        // First row: pane label
        headerLabel = new Label("Base Header");
        headerLabel.setId("headerLabel");
        headerLabel.setWrapText(true);
        headerLabel.setTextAlignment(TextAlignment.CENTER);
        headerLabel.setFocusTraversable(false);
        headerLabel.textProperty().addListener((obsValue, oldValue, newValue) -> headerLabel.setAccessibleText(newValue));
        gridPane.add(headerLabel, 0, 0, 2, 1);
        GridPane.setHalignment(headerLabel, HPos.CENTER);
        GridPane.setMargin(headerLabel, new Insets(10, 0, 10, 0));
        lastControlIndex++;
    }

    /**
     * The red action name label gets its accessible text as "<action label>: <name>" whenever its
     * text changes.
     */
    protected void addActionTypeLabels() {
        // Second row: action type
        Label actionTypeLabel = new Label(localise("ui.label.action"));
        actionTypeLabel.setFocusTraversable(false);
        actionTypeLabel.setAccessibleText(actionTypeLabel.getText());
        gridPane.add(actionTypeLabel, 0, lastControlIndex);
        actionNameLabel = new Label();
        actionNameLabel.setTextFill(Color.RED);
        actionNameLabel.setId("actionNameLabel");
        actionNameLabel.setFocusTraversable(false);
        actionNameLabel.textProperty().addListener((obsValue, oldValue, newValue)
                -> actionNameLabel.setAccessibleText(localise("ui.label.action") + ": " + newValue));
        gridPane.add(actionNameLabel, 1, lastControlIndex);
        lastControlIndex++;
    }

    /**
     * Lays out the storage type row and the location row. The location row holds both a reader
     * combo box and a path box in the same cell, and only one of them is visible at a time. The
     * value listener is registered before loadSlotList runs, so the first selection made there
     * already sets visibility and container.
     */
    protected void addStorageControls() {
        // Third row: certificate type, changeable, comboBox width: 250px, min: 200, max: auto
        Label keystoreLabel = new Label(localise("ui.label.keystore_type"));
        gridPane.add(keystoreLabel, 0, lastControlIndex);
        storageComboBox = new ComboBox<>(actualAllowedStorages);
        initialFocusNode = storageComboBox;
        keystoreLabel.setLabelFor(storageComboBox);
        storageComboBox.setAccessibleText(localise("ui.label.keystore_type"));
        // The image comes back empty if the resource cannot be read, so the button is shown
        // without an icon and no error is raised.
        Button refreshButton = new Button("", loadImageFromResource("/imgs/refresh.png"));
        refreshButton.setTooltip(new Tooltip(localise("ui.button.refresh")));
        refreshButton.setAccessibleText(localise("ui.a11y.refresh_storages"));
        refreshButton.setOnAction(e -> loadSlotList());
        HBox storageHBox = new HBox();
        storageHBox.setSpacing(5);
        storageHBox.getChildren().addAll(storageComboBox, refreshButton);
        gridPane.add(storageHBox, 1, lastControlIndex);
        lastControlIndex++;

        // Fourth row: certificate location, view locationBox / pathBox
        Label locationLabel = new Label(localise("ui.label.keystore_location"));
        locationLabel.setWrapText(true);
        gridPane.add(locationLabel, 0, lastControlIndex);
        terminalNameComboBox = new ComboBox<>();
        terminalNameComboBox.setAccessibleText(localise("ui.label.keystore_location"));
        HBox.setHgrow(terminalNameComboBox, Priority.ALWAYS);
        GridPane.setHgrow(terminalNameComboBox, Priority.ALWAYS);
        gridPane.add(terminalNameComboBox, 1, lastControlIndex);

        pathTextField = new TextField();
        pathTextField.setEditable(false);
        HBox.setHgrow(pathTextField, Priority.ALWAYS);
        openFileBtn = new Button("", loadImageFromResource("/imgs/open.png"));
        // Enter activates the open button; by default only Space does that for a focused button.
        enableEnterActivation(openFileBtn);
        // With no selected-file name given, the open button keeps its "choose file" accessible
        // name even after a path is set.
        configurePathAccessibility(localise("ui.a11y.selected_certificate_file"),
                localise("ui.a11y.choose_certificate_file"), null);
        pathTextField.textProperty().addListener((obsValue, oldValue, newValue) -> updatePathAccessibility());
        HBox pathHBox = new HBox();
        pathHBox.setSpacing(5);
        pathHBox.getChildren().addAll(pathTextField, openFileBtn);
        gridPane.add(pathHBox, 1, lastControlIndex);

        // Set converters
        storageComboBox.setConverter(new StringConverter<AllowedStorage>() {
            @Override
            public String toString(AllowedStorage object) {
                return object == null ? "" : localiseStorage(object);
            }

            @Override
            public AllowedStorage fromString(String string) {
                return null;
            }
        });

        terminalNameComboBox.setConverter(new StringConverter<Smartcard>() {
            @Override
            public String toString(Smartcard object) {
                return object == null ? "" : object.getTerminalName();
            }

            @Override
            public Smartcard fromString(String string) {
                return null;
            }
        });

        // Cells show the same localised name as the button cell, so the popup list and the
        // selected value match.
        storageComboBox.setCellFactory((ListView<AllowedStorage> listView) -> new ListCell<AllowedStorage>() {
            @Override
            public void updateItem(AllowedStorage item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(localiseStorage(item));
                    setGraphic(null);
                }
            }
        });
        // isToken decides which location control is shown, but the readers are filled in only when
        // the value is a SmartcardStorage. Any other storage takes container from the current path
        // text. Clearing the readers first makes sure a new selection never shows readers left
        // over from the earlier one.
        storageComboBox.valueProperty().addListener((obsValue, oldValue, newValue) -> {
            if (newValue != null) {
                boolean isToken = newValue.getStorage().isToken();
                storageComboBox.setAccessibleText(localise("ui.label.keystore_type") + ": " + localiseStorage(newValue));
                pathHBox.setVisible(!isToken);
                terminalNameComboBox.setVisible(isToken);
                locationLabel.setLabelFor(isToken ? terminalNameComboBox : pathTextField);

                terminalNameComboBox.getItems().clear();
                if (newValue instanceof SmartcardStorage) {
                    listReaders((SmartcardStorage) newValue);
                } else {
                    container = pathTextField.getText();
                }
            } else {
                terminalNameComboBox.getItems().clear();
            }
        });
        // The request's storages have to be copied in before loadSlotList, which reads only
        // allowedStorages.
        allowedStorages.addAll(request.getAllowedStorages());
        loadSlotList();

        lastControlIndex++;
    }

    /**
     * Focus goes to the password field first only when no storage row was added before it.
     */
    protected void addPasswordControls() {
        // Fifth row: password
        passwordLabel = new Label(this.localise("ui.label.password"));
        gridPane.add(passwordLabel, 0, lastControlIndex);
        passwordField = new PasswordField();
        passwordLabel.setLabelFor(passwordField);
        if (initialFocusNode == null) {
            initialFocusNode = passwordField;
        }
        ToggleButton showPasswordButton = new ToggleButton("", loadImageFromResource("/imgs/eye.png"));
        passwordHBox = new HBox();
        passwordHBox.setSpacing(5);
        passwordHBox.getChildren().addAll(passwordField, showPasswordButton);
        configurePasswordVisibilityToggle(passwordField, passwordHBox, showPasswordButton, passwordLabel);
        gridPane.add(passwordHBox, 1, lastControlIndex);
        lastControlIndex++;
    }

    protected void addPasswordConfirmControls() {
        // Sixth row: password confirm
        Label passwordConfirmLabel = new Label(this.localise("ui.label.password_confirm"));
        gridPane.add(passwordConfirmLabel, 0, lastControlIndex);
        passwordConfirmField = new PasswordField();
        passwordConfirmLabel.setLabelFor(passwordConfirmField);
        ToggleButton passwordConfirmButton = new ToggleButton("", loadImageFromResource("/imgs/eye.png"));
        HBox passwordConfirmHBox = new HBox();
        passwordConfirmHBox.setSpacing(5);
        passwordConfirmHBox.getChildren().addAll(passwordConfirmField, passwordConfirmButton);
        configurePasswordVisibilityToggle(passwordConfirmField, passwordConfirmHBox, passwordConfirmButton, passwordConfirmLabel);
        gridPane.add(passwordConfirmHBox, 1, lastControlIndex);
        lastControlIndex++;
    }

    /**
     * This row does not move lastControlIndex forward, so it is meant to be the last row.
     * setDefaultButton lets Enter trigger submit and setCancelButton lets Escape trigger cancel.
     * Cancel fires a close request, so it goes through the same handler as closing the window,
     * which sets an EmptyResponse.
     */
    protected void addButtons() {
        // Buttons: submitButton
        submitButton = new Button(this.localise("ui.button.ok"));
        submitButton.setDefaultButton(true);
        submitButton.setPrefWidth(100);

        cancelButton = new Button(this.localise("ui.button.cancel"));
        cancelButton.setPrefWidth(100);
        cancelButton.setCancelButton(true);
        cancelButton.getStyleClass().add("custom-cancel-button");
        cancelButton.setOnAction(e -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));

        // Create the button panel with OK and cancelButton
        HBox buttonsHBox = new HBox(20, submitButton, cancelButton);
        buttonsHBox.setAlignment(Pos.CENTER);
        gridPane.add(buttonsHBox, 0, lastControlIndex, 2, 1);
        GridPane.setMargin(buttonsHBox, new Insets(10, 0, 10, 0));
    }

    /**
     * Any failure in opening, decoding or closing the resource gives an empty ImageView, so a
     * missing image never stops the dialog from being built.
     */
    protected ImageView loadImageFromResource(String imageFilePath) {
        try {
            try (InputStream resourceAsStream = getClass().getResourceAsStream(imageFilePath)) {
                return new ImageView(new Image(resourceAsStream));
            }
        } catch (Exception e) {
            return new ImageView();
        }
    }

    /**
     * Null input, or an IOException from the stream, gives an empty ImageView in place of an
     * image.
     */
    protected ImageView loadImageFromBytes(byte[] bytes) {
        if (bytes == null) {
            return new ImageView();
        }

        try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
            return new ImageView(new Image(inputStream));
        } catch (IOException e) {
            return new ImageView();
        }
    }

    /**
     * Column one is fixed at 150 pixels for labels. Column two starts at 250 pixels, never goes
     * below 200, and takes all extra width.
     */
    private GridPane createGridPane() {
        // Use a gridPane layout to align the components vertically
        GridPane gridPane = new GridPane();
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(new Insets(10, 20, 10, 20));
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        ColumnConstraints columnOneConstraints = new ColumnConstraints(150, 150, Double.MAX_VALUE);
        columnOneConstraints.setHalignment(HPos.LEFT);
        ColumnConstraints columnTwoConstrains = new ColumnConstraints(200, 250, Double.MAX_VALUE);
        columnTwoConstrains.setHgrow(Priority.ALWAYS);
        gridPane.getColumnConstraints().addAll(columnOneConstraints, columnTwoConstrains);
        return gridPane;
    }

    /**
     * The scene's focus owner and the stage's focus gain both feed rememberFocus, so the shared
     * statics follow focus inside this dialog while it is open.
     */
    private Stage createStage() {
        Stage stage = new Stage();
        stage.setAlwaysOnTop(true);
        addIcon(stage);
        stage.setTitle("NCALayer");

        gridPane = createGridPane();

        Scene scene = new Scene(gridPane);
        scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm());
        scene.focusOwnerProperty().addListener((obsValue, oldValue, newValue) -> rememberFocus(stage, newValue));
        stage.focusedProperty().addListener((obsValue, oldValue, newValue) -> {
            if (newValue) {
                rememberFocus(stage, scene.getFocusOwner());
            }
        });
        stage.setScene(scene);
        stage.setResizable(false);
        stage.centerOnScreen();
        // Each close request, from the title bar or from the cancel button, records an
        // EmptyResponse. A subclass that has already set a response sees it replaced if the window
        // is closed this way.
        stage.setOnCloseRequest(e -> this.response = new EmptyResponse());

        return stage;
    }

    private void focusStageOnShow() {
        // Deferred with runLater, so the focus requests run after the window has actually appeared
        // and are not lost during the show.
        stage.setOnShown(e -> Platform.runLater(() -> {
            stage.toFront();
            stage.requestFocus();
            Node node = findInitialFocusNode();
            if (node != null) {
                node.requestFocus();
            }
        }));
    }

    /**
     * Subclasses call this to rename the path field and the open button for screen readers; it
     * also applies the names right away.
     */
    protected final void configurePathAccessibility(String fieldName, String chooseButtonName, String selectedButtonName) {
        pathAccessibleName = fieldName;
        choosePathButtonAccessibleName = chooseButtonName;
        selectedPathButtonAccessibleName = selectedButtonName;
        updatePathAccessibility();
    }

    /**
     * Exits early when called before addStorageControls has created the controls. With a path set,
     * the field reads "<name>: <path>", for example "File: C:\keys\a.p12".
     */
    private void updatePathAccessibility() {
        if (pathTextField == null || openFileBtn == null) {
            return;
        }

        String path = pathTextField.getText();
        boolean pathSelected = path != null && !path.isEmpty();
        pathTextField.setAccessibleText(pathSelected ? pathAccessibleName + ": " + path : pathAccessibleName);
        openFileBtn.setAccessibleText(pathSelected && selectedPathButtonAccessibleName != null
                ? selectedPathButtonAccessibleName : choosePathButtonAccessibleName);
    }

    /**
     * Deferred so it runs after the current event, for instance after a file chooser has closed.
     */
    protected final void focusSelectedPathButton() {
        Platform.runLater(() -> openFileBtn.requestFocus());
    }

    private void enableEnterActivation(Button button) {
        // Added as a filter so that Enter is handled before the button gets it; consuming it stops
        // any further handling of the key.
        button.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                button.fire();
                e.consume();
            }
        });
    }

    /**
     * The plain field mirrors the password text both ways and is disabled whenever the password
     * field is, so either one can stand in the box without losing input.
     */
    private void configurePasswordVisibilityToggle(PasswordField passwordField, HBox passwordBox,
            ToggleButton toggleButton, Label passwordLabel) {

        TextField visibleField = new TextField();
        visibleField.textProperty().bindBidirectional(passwordField.textProperty());
        visibleField.disableProperty().bind(passwordField.disableProperty());
        visiblePasswordFields.put(passwordField, visibleField);
        toggleButton.setAccessibleText(localise("ui.a11y.show_password"));
        toggleButton.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                toggleButton.fire();
                e.consume();
            }
        });
        toggleButton.setOnAction(e -> togglePasswordVisibility(passwordField, passwordBox,
                toggleButton, passwordLabel));
    }

    private void togglePasswordVisibility(PasswordField passwordField, HBox passwordBox,
            ToggleButton toggleButton, Label passwordLabel) {
        // When the action runs, the toggle's selected state has already flipped, so selected means
        // "show the text now". The node currently in the box is the one being replaced.
        TextField visibleField = visiblePasswordFields.get(passwordField);
        boolean passwordIsVisible = toggleButton.isSelected();

        Node currentNode = passwordIsVisible ? passwordField : visibleField;
        Node replacementNode = passwordIsVisible ? visibleField : passwordField;
        int index = passwordBox.getChildren().indexOf(currentNode);
        int anchor = ((TextField) currentNode).getAnchor();
        int caretPosition = ((TextField) currentNode).getCaretPosition();

        // Swaps the field at the same index so the button stays on the right, and points the label
        // at the field that is now visible.
        passwordBox.getChildren().set(index, replacementNode);
        passwordLabel.setLabelFor(replacementNode);
        // Keep the selection within the replacement field's text length.
        ((TextField) replacementNode).selectRange(Math.min(anchor, ((TextField) replacementNode).getLength()),
                Math.min(caretPosition, ((TextField) replacementNode).getLength()));
    }

    /**
     * A null window or node is ignored, so the last real focus is kept.
     */
    private void rememberFocus(Window window, Node focusOwner) {
        if (window == null || focusOwner == null) {
            return;
        }

        lastFocusedWindow = window;
        lastFocusOwner = focusOwner;
    }

    /**
     * Tries the preferred node first, then falls back in a fixed order: storage, reader, path,
     * password, submit, cancel. It returns null if none is visible and enabled.
     */
    private Node findInitialFocusNode() {
        if (isFocusable(initialFocusNode)) {
            return initialFocusNode;
        }
        if (isFocusable(storageComboBox)) {
            return storageComboBox;
        }
        if (isFocusable(terminalNameComboBox)) {
            return terminalNameComboBox;
        }
        if (isFocusable(pathTextField)) {
            return pathTextField;
        }
        if (isFocusable(passwordField)) {
            return passwordField;
        }
        if (isFocusable(submitButton)) {
            return submitButton;
        }
        if (isFocusable(cancelButton)) {
            return cancelButton;
        }
        return null;
    }

    private boolean isFocusable(Node node) {
        return node != null && node.isVisible() && !node.isDisabled();
    }

    /**
     * Does nothing if no window had focus before, if that window was this dialog, or if it has
     * since been closed. The old focus owner is focused again only if it is still in a scene,
     * visible and enabled.
     */
    private void restoreFocus(Window previousFocusedWindow, Node previousFocusOwner) {
        if (previousFocusedWindow == null || previousFocusedWindow == stage
                || !previousFocusedWindow.isShowing()) {
            return;
        }

        Platform.runLater(() -> {
            previousFocusedWindow.requestFocus();
            if (previousFocusOwner != null && previousFocusOwner.getScene() != null
                    && previousFocusOwner.isVisible() && !previousFocusOwner.isDisabled()) {
                previousFocusOwner.requestFocus();
            }
        });
    }

    /**
     * FileExtensions.ALL, like null, adds no filter. A path that is not a directory is replaced by
     * its parent. For example, "/home/u/key.p12" opens in "/home/u" if that folder exists;
     * otherwise the chooser uses its own default. The result is null when the user cancels.
     */
    public File chooseFile(String initialFilePath, FileExtensions fileExtension) {
        FileChooser fileChooser = new FileChooser();
        if (fileExtension != null && !fileExtension.equals(FileExtensions.ALL)) {
            FileChooser.ExtensionFilter extFilter
                    = new FileChooser.ExtensionFilter(fileExtension.getDesc(), fileExtension.getExts());
            fileChooser.getExtensionFilters().add(extFilter);
        }

        if (initialFilePath != null && !initialFilePath.trim().isEmpty()) {
            File initialDir = new File(initialFilePath);
            if (!initialDir.isDirectory()) {
                initialDir = initialDir.getParentFile();
            }

            if (initialDir != null && Files.exists(initialDir.toPath())) {
                fileChooser.setInitialDirectory(initialDir);
            }
        }

        fileChooser.setTitle(this.localise("ui.window.title.choose_file"));
        // A tiny, always-on-top, transparent owner window keeps the dialog above other windows. It
        // is closed once the dialog returns.
        Stage stage = createTransparentStage();
        File f = fileChooser.showOpenDialog(stage);
        stage.close();
        return f;
    }

    public File chooseFolder(String initialFolderPath) {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle(this.localise("ui.window.title.choose_folder"));
        // The folder path is used only if something exists there; a blank path leaves the
        // chooser's own default.
        if (initialFolderPath != null && !initialFolderPath.trim().isEmpty()) {
            File initialDir = new File(initialFolderPath);
            if (Files.exists(initialDir.toPath())) {
                dirChooser.setInitialDirectory(initialDir);
            }
        }
        Stage stage = createTransparentStage();
        File f = dirChooser.showDialog(stage);
        stage.close();
        return f;
    }

    /**
     * Shown at once, so it can act as an owner window. The caller has to close it.
     */
    private Stage createTransparentStage() {
        Stage stage = new Stage();
        stage.setWidth(10);
        stage.setHeight(10);
        stage.setAlwaysOnTop(true);
        addIcon(stage);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.show();
        return stage;
    }

    private void addIcon(Stage stage) {
        // If closing the stream throws an IOException, it is printed and the stage is left without
        // an icon.
        try (InputStream icon = getClass().getResourceAsStream("/imgs/icon.png")) {
            stage.getIcons().add(new Image(icon));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bundle is looked up again on each call. A key missing from it is returned unchanged, so
     * "ui.button.ok" shows as that literal text.
     */
    protected String localise(String key) {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n/Basics", this.locale);
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }

    /**
     * The key comes from the storage constant's name in lower case; a constant named FOO_BAR, for
     * example, looks up "ui.text.storage.foo_bar".
     */
    final String localiseStorage(AllowedStorage object) {
        return localise("ui.text.storage." + object.getStorage().name().toLowerCase());
    }

    /**
     * The text goes into a read-only, focusable TextArea instead of the header, so screen readers
     * and copy-paste can reach it. A null or empty message shows only the header. show does not
     * block, and the alert is owned by this stage.
     */
    protected void showAlert(Alert.AlertType alertType, String title, String header, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        String errorText = message == null || message.isEmpty() ? header : header + System.lineSeparator() + message;
        TextArea errorTextArea = new TextArea(errorText);
        errorTextArea.setEditable(false);
        errorTextArea.setWrapText(true);
        errorTextArea.setFocusTraversable(true);
        errorTextArea.setAccessibleText(errorText);
        // Splitting with limit -1 keeps trailing empty lines. "a\nb" counts 2 lines and still gets
        // 4 rows; 6 lines get 6 rows.
        errorTextArea.setPrefRowCount(Math.max(4, errorText.split("\\R", -1).length));
        alert.setHeaderText(null);
        alert.getDialogPane().setContent(errorTextArea);
        alert.initOwner(this.stage);
        // The caret goes back to the start after showing, so reading begins at the first line.
        alert.setOnShown(e -> Platform.runLater(() -> {
            errorTextArea.requestFocus();
            errorTextArea.positionCaret(0);
        }));
        alert.show();
    }

    protected void showAlertWithHeader(Alert.AlertType alertType, String header) {
        showAlert(alertType, "NCALayer", header, null);
    }

    protected void showAlertWithMessage(Alert.AlertType alertType, String header, String message) {
        showAlert(alertType, "NCALayer", header, message);
    }
}
