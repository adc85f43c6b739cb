/*
 * Shows a dialog where the user picks a key storage, then a folder path for file storages or a
 * terminal for tokens, plus a password. The constructor lays out inherited controls and then wires
 * three parts: the folder button, which fills the inherited container field and the path text
 * field; a storage listener that shows or hides the password field; and the submit handler. Submit
 * builds a new storage object holding the container and password, stores it as the only element of
 * an InnerCsrResponse in the inherited response field, and closes the stage; a thrown error shows
 * an alert instead.
 */
package kz.gov.quaberex.osgi.layer.basics.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Alert;

import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.knca.basics.data.AllowedStorage;
import kz.gov.quaberex.knca.basics.data.FileStorage;
import kz.gov.quaberex.knca.basics.data.SmartcardStorage;
import kz.gov.quaberex.knca.basics.data.request.LayerRequest;
import kz.gov.quaberex.knca.basics.data.response.InnerCsrResponse;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;

import lombok.NonNull;

public class CsrStage extends AbstractStage {

    public CsrStage(@NonNull LayerRequest layerRequest, Locale locale) {
        super(layerRequest, locale);

        // init ui
        addStorageControls();
        addPasswordControls();
        headerLabel.setText(localise("ui.label.generate_csr"));
        addButtons();

        // configure path accessibility
        configurePathAccessibility(
                localise("ui.a11y.key_storage_folder"),
                localise("ui.a11y.choose_key_storage_folder"),
                localise("ui.a11y.key_storage_folder_selected")
        );

        // configure openFileButton
        openFileBtn.setOnAction(e -> {
            File file = chooseFolder(null);
            if (file != null) {
                // The chosen folder goes into both container and pathTextField; submit rereads
                // pathTextField for file storages, so the text field is what counts.
                container = file.getPath();
                pathTextField.setText(container);
                focusSelectedPathButton();
            }
        });
        submitButton.setText(localise("ui.button.confirm"));

        // Applies the listener's show/hide rule to the storage that is already selected, because
        // the listener below fires only on later changes.
        AllowedStorage selectedItem = storageComboBox.getSelectionModel().getSelectedItem();
        if(selectedItem != null){
            if(!selectedItem.getStorage().isToken()) {
                passwordField.setDisable(true);
                // A non-token storage brings its own password, which is copied into the hidden
                // field so the submit binding sees non-empty text.
                passwordField.setText(new String(selectedItem.getPassword()));
                passwordLabel.setVisible(false);
                passwordHBox.setVisible(false);
            }else{
                passwordLabel.setVisible(true);
                passwordHBox.setVisible(true);
            }
        }

        storageComboBox.valueProperty().addListener((obsValue, oldValue, newValue) -> {
            if (newValue != null) {
                boolean isToken = newValue.getStorage().isToken();
                passwordField.setDisable(!isToken);
                if (isToken) {
                    // Switching to a token clears the field, so submit stays disabled until a
                    // password is typed for that token.
                    passwordField.setText("");
                    passwordLabel.setVisible(true);
                    passwordHBox.setVisible(true);
                } else {
                    passwordField.setText(new String(newValue.getPassword()));
                    passwordLabel.setVisible(false);
                    passwordHBox.setVisible(false);
                }
            }
        });

        // For a file storage the preset password keeps submit enabled; for a token it is enabled
        // only once text is entered.
        BooleanBinding booleanBinding = passwordField.textProperty().isEmpty()
                .or(storageComboBox.disabledProperty());
        submitButton.disableProperty().bind(booleanBinding);

        submitButton.setOnAction(e -> {
            AllowedStorage selectedStorage = storageComboBox.getSelectionModel().getSelectedItem();

            // For file storages an empty path makes the click do nothing, with no alert; tokens
            // skip this check because their container comes from the terminal combo box.
            if (selectedStorage.getStorage().isToken() || !pathTextField.getText().isEmpty()) {
                try {
                    // if selected storage is token - take name of smart-card
                    if (selectedStorage.getStorage().isToken()) {
                        // With no terminal selected this throws, which the catch turns into an
                        // error alert while the dialog stays open.
                        container = terminalNameComboBox.getSelectionModel().getSelectedItem().getTerminalName();
                    } else {
                        container = pathTextField.getText();
                    }
                    char[] password = passwordField.getText().toCharArray();
                    if(selectedStorage instanceof SmartcardStorage){
                        // Opening the key store only checks that the token accepts this password;
                        // the returned store is not kept, and a failure skips straight to the
                        // alert.
                        KeyStoreUtil.getKeyStore(selectedStorage.getStorage(), container,
                                password, provider);
                        // The result is a new SmartcardStorage holding just this one card, named
                        // by the storage and the terminal, not the storage object that was
                        // offered.
                        Smartcard smartcard = new Smartcard(selectedStorage.getStorage().getName(), container);
                        SmartcardStorage smartcardStorage = new SmartcardStorage(selectedStorage.getStorage());
                        List<Smartcard> smartcards = new ArrayList<>();
                        smartcards.add(smartcard);
                        smartcardStorage.setSmartcards(smartcards);
                        selectedStorage = smartcardStorage;
                    }else{
                        // File storages are likewise replaced by a new FileStorage bound to the
                        // chosen path.
                        selectedStorage = new FileStorage(selectedStorage.getStorage(), container);
                    }
                    // The password is set after the replacement so that it lands on the object
                    // that is handed back.
                    selectedStorage.setPassword(password);
                    List<AllowedStorage> selectedStorages = new ArrayList<>();
                    selectedStorages.add(selectedStorage);
                    // The inherited response field is filled before closing; the list always holds
                    // exactly one storage.
                    response = new InnerCsrResponse(selectedStorages);
                    stage.close();
                } catch (Exception e1) {
                    // Any failure leaves response unset and the stage open, so the user can
                    // correct the input and submit again.
                    e1.printStackTrace();
                    showAlertWithMessage(
                            Alert.AlertType.ERROR,
                            localise("ui.text.error.keystore_not_loaded"),
                            e1.getMessage());
                }
            }
        });
    }
}
