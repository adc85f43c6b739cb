/*
 * Shows a dialog that collects a storage, a folder path or token terminal, and a password for a
 * certificate import. The first allowed storage in the ImportCertRequest shapes the dialog: it
 * decides whether a password confirmation field is added and, for a FileStorage, prefills the path
 * and the chooser's starting folder. On submit, non-token storages must have a matching
 * confirmation, token key stores are opened to check the password, and file storages must meet a
 * password pattern. A new storage object holding the container and password then becomes an
 * InnerImportCertResponse in the inherited response field, and the stage closes.
 */
package kz.gov.quaberex.osgi.layer.basics.fx;

import java.io.File;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Alert;

import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.knca.basics.data.AllowedStorage;
import kz.gov.quaberex.knca.basics.data.FileStorage;
import kz.gov.quaberex.knca.basics.data.SmartcardStorage;
import kz.gov.quaberex.knca.basics.data.request.ImportCertRequest;
import kz.gov.quaberex.knca.basics.data.request.LayerRequest;
import kz.gov.quaberex.knca.basics.data.response.InnerImportCertResponse;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;

import lombok.NonNull;

public class ImportCertStage extends AbstractStage {

    public ImportCertStage(@NonNull LayerRequest layerRequest, Locale locale) {
        super(layerRequest, locale);

        // Any LayerRequest other than an ImportCertRequest throws ClassCastException here.
        ImportCertRequest request = (ImportCertRequest) layerRequest;

        // init ui
        addStorageControls();
        // Only the first allowed storage drives the setup below; an empty list throws
        // IndexOutOfBoundsException.
        AllowedStorage allowedStorage = request.getAllowedStorages().get(0);

        addPasswordControls();
        // add password confirm field if selected allowed storage is not token
        if(!allowedStorage.getStorage().isToken()) {
            // A second entry field is added only when that first storage is not a token.
            addPasswordConfirmControls();
        }
        headerLabel.setText(localise("ui.label.import_cert"));
        addButtons();

        // configure path accessibility
        configurePathAccessibility(
                localise("ui.a11y.key_storage_folder"),
                localise("ui.a11y.choose_key_storage_folder"),
                localise("ui.a11y.key_storage_folder_selected")
        );

        // Prefilling the path from the request lets the user submit without browsing.
        if(allowedStorage instanceof FileStorage) {
            pathTextField.setText(((FileStorage) allowedStorage).getPath());
        }
        // configure openFileButton
        openFileBtn.setOnAction(e -> {
            String initPath = null;
            if(allowedStorage instanceof FileStorage) {
                initPath = ((FileStorage) allowedStorage).getPath();
            }

            // The chooser starts at the request's path for a FileStorage, otherwise with no
            // starting folder.
            File file = chooseFolder(initPath);
            if (file != null) {
                container = file.getPath();
                pathTextField.setText(container);
                focusSelectedPathButton();
            }
        });
        submitButton.setText(localise("ui.button.confirm"));

        storageComboBox.valueProperty().addListener((obsValue, oldValue, newValue) -> {
            if (newValue != null) {
                // Unlike CsrStage, no password is preset or hidden here: a token's PIN and a file's
                // new password are both typed, so the field stays enabled.
                passwordField.setDisable(false);
            }
        });

        BooleanBinding booleanBinding = passwordField.textProperty().isEmpty()
                .or(storageComboBox.disabledProperty());
        submitButton.disableProperty().bind(booleanBinding);

        submitButton.setOnAction(e -> {

            AllowedStorage selectedStorage = storageComboBox.getSelectionModel().getSelectedItem();
            // Tokens skip the comparison; for other storages the two fields must match exactly, so
            // "Abc123" against "Abc124" shows the mismatch alert.
            if (selectedStorage.getStorage().isToken() || passwordField.getText().equals(passwordConfirmField.getText())) {
                try {
                    // if selected storage is token - take name of smart-card
                    if (selectedStorage.getStorage().isToken()) {
                        // With no terminal selected this throws and ends in the error alert below.
                        container = terminalNameComboBox.getSelectionModel().getSelectedItem().getTerminalName();
                    } else {
                        container = pathTextField.getText();
                    }
                    char[] password = passwordField.getText().toCharArray();
                    if(selectedStorage instanceof SmartcardStorage){
                        // Opening the key store here only checks that the token accepts this
                        // password; on failure the catch shows an alert and the stage stays open.
                        KeyStoreUtil.getKeyStore(selectedStorage.getStorage(), container,
                                password, provider);
                        // The response gets a new SmartcardStorage limited to this one card on the
                        // selected terminal.
                        Smartcard smartcard = new Smartcard(selectedStorage.getStorage().getName(), container);
                        SmartcardStorage smartcardStorage = new SmartcardStorage(selectedStorage.getStorage());
                        List<Smartcard> smartcards = new ArrayList<>();
                        smartcards.add(smartcard);
                        smartcardStorage.setSmartcards(smartcards);
                        selectedStorage = smartcardStorage;
                    }else{
                        //validate password
                        CharSequence passSeq = CharBuffer.wrap(password);
                        // The password needs an uppercase letter, a lowercase letter and a digit,
                        // with 6 to 32 characters in total: "abc123" fails because it has no
                        // uppercase letter, while "Abc123" passes.
                        Pattern pattern = Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{6,32}$");
                        Matcher matcher = pattern.matcher(passSeq);
                        if(!matcher.matches()){
                            showAlertWithHeader(
                                    Alert.AlertType.ERROR,
                                    localise("ui.text.error.user_password_pattern_mismatch")
                            );
                            // Returning keeps the dialog open and leaves response unset, so the
                            // user can enter a new password.
                            return;
                        }

                        selectedStorage = new FileStorage(selectedStorage.getStorage(), container);
                    }
                    selectedStorage.setPassword(password);
                    // Unlike CsrStage, the single storage is handed back directly rather than
                    // inside a list.
                    response = new InnerImportCertResponse(selectedStorage);
                    stage.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    showAlertWithMessage(
                            Alert.AlertType.ERROR,
                            localise("ui.text.error.keystore_not_loaded"),
                            e1.getMessage());
                }
            } else {
                showAlertWithHeader(
                        Alert.AlertType.ERROR,
                        localise("ui.text.error.passwords_mismatch")
                );
            }
        });
    }

}
