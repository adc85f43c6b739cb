/*
 * Collects a storage type, container and password, opens the keystore and reads its entries. On
 * success it stores a StorageResponse with the alias-to-entry map, remembers the file path for
 * PKCS12, and closes the stage. Load failures and empty keystores show an error alert and leave
 * the stage open for another try. The opened keystore and password stay readable through getters.
 */
package kz.gov.quaberex.osgi.layer.basics.fx;

import java.io.File;
import java.nio.CharBuffer;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.text.TextAlignment;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.knca.basics.data.AllowedStorage;
import kz.gov.quaberex.knca.basics.data.FileExtensions;
import kz.gov.quaberex.knca.basics.data.request.LayerRequest;
import kz.gov.quaberex.knca.basics.data.request.SigningRequest;
import kz.gov.quaberex.knca.basics.data.response.StorageResponse;
import kz.gov.quaberex.osgi.layer.bundle.basics.Settings;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.reference.KeyStoreEntry;

import lombok.Getter;
import lombok.NonNull;

public class StorageStage extends AbstractStage {
    /**
     * Prefix matched against the requested extended key usage OIDs to decide whether the password
     * pattern check applies.
     */
    private static final String NCA_USERS_OID_BRANCH = "1.2.398.3.3.4.2";

    /**
     * Created on the first link click and reused afterwards, so the data text is built only once.
     */
    private SigningDataPreviewDialog previewDialog;

    @Getter
    private KeyStore keyStore;
    @Getter
    private char[] password;

    public StorageStage(@NonNull LayerRequest layerRequest, Locale locale) {
        super(layerRequest, locale);
        SigningRequest request = (SigningRequest) layerRequest;

        // Controls are added in row order; addViewSigningDataLabel advances lastControlIndex, so
        // this call order decides the layout.
        addActionTypeLabels();
        addViewSigningDataLabel(request.getData());
        addStorageControls();
        addPasswordControls();
        
        headerLabel.setGraphic(loadImageFromBytes(request.getLogo()));
        headerLabel.setText(MessageFormat.format(localise("ui.label.origin"), request.getOrigin()));

        // A required clientAuth usage labels the action as authentication; anything else is
        // labelled as signing.
        if (request.getSignerParams().getExtKeyUsages().contains(KeyPurposeId.id_kp_clientAuth.getId())) {
            actionNameLabel.setText(localise("ui.text.authentication"));
        } else {
            actionNameLabel.setText(localise("ui.text.signing"));
        }

        addButtons();

        openFileBtn.setOnAction(e -> {
            File file = chooseFile(pathTextField.getText(), FileExtensions.PKCS12);
            if (file != null) {
                pathTextField.setText(file.getPath());
                pathTextField.setTooltip(new Tooltip(file.getPath()));
            }
        });

        submitButton.setText(localise("ui.button.open"));
        // Submit stays disabled while the password is empty or the storage combo box is disabled.
        BooleanBinding booleanBinding = passwordField.textProperty().isEmpty()
                .or(storageComboBox.disabledProperty());
        submitButton.disableProperty().bind(booleanBinding);

        submitButton.setOnAction(e -> {
            AllowedStorage storage = storageComboBox.getSelectionModel().getSelectedItem();

            try {
                // Tokens use the selected terminal name as the container, other storages use the
                // file path. A missing selection throws inside the try and ends in the generic
                // error alert.
                if (storage.getStorage().isToken()) {
                    container = terminalNameComboBox.getSelectionModel().getSelectedItem().getTerminalName();
                } else {
                    container = pathTextField.getText();
                }
                password = passwordField.getText().toCharArray();

                // Keys under the NCA users OID branch require a strong password
                if (request.getSignerParams().getExtKeyUsages().stream().anyMatch(o -> o.startsWith(NCA_USERS_OID_BRANCH))) {
                    CharSequence passSeq = CharBuffer.wrap(password);
                    // Requires 8 to 32 characters with at least one upper-case letter, one
                    // lower-case letter, one digit and one listed special character. "Abcdef1!"
                    // passes; "abcdef1!" fails for lack of an upper-case letter.
                    Pattern pattern = Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#$^+=!*()@%&_-]).{8,32}$");
                    Matcher matcher = pattern.matcher(passSeq);
        
                    if (!matcher.matches()) {
                        showAlertWithHeader(Alert.AlertType.ERROR, localise("ui.text.error.inner_password_pattern_mismatch"));
                        return;
                    }
                }
            
                // The ID card keystore is opened twice; the first result is discarded
                if (storage.getStorage() == Storage.KZIDCARD) {
                    KeyStoreUtil.getKeyStore(storage.getStorage(), container, password, provider);
                }

                keyStore = KeyStoreUtil.getKeyStore(storage.getStorage(), container, password, provider);
                Map<String, KeyStoreEntry> aliasToEntry = KeyStoreUtil.getKeyStoreEntries(keyStore, password);
                // An empty keystore leaves the response unset and the stage open.
                if (aliasToEntry.isEmpty()) {
                    showAlertWithHeader(Alert.AlertType.ERROR, localise("ui.text.error.empty_storage"));
                    return;
                }
                response = StorageResponse.builder()
                        .aliasToEntry(aliasToEntry)
                        .build();

                // Only file-based PKCS12 paths are saved as recent; token terminal names are not.
                if (storage.getStorage() == Storage.PKCS12) {
                    Settings.INSTANCE.saveRecentPath(container);
                }

                stage.close();
            } catch (ProviderUtilException e1) {
                e1.printStackTrace();
                // For PKCS12, any provider failure is reported as a wrong password; other storages
                // show the exception message.
                if (storage.getStorage() == Storage.PKCS12) {
                    showAlertWithMessage(Alert.AlertType.ERROR, localise("ui.text.error.keystore_not_loaded"), localise("ui.text.error.incorrect_password_p12"));
                }
                else {
                    showAlertWithMessage(Alert.AlertType.ERROR, localise("ui.text.error.keystore_not_loaded"), e1.getMessage());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                showAlertWithMessage(Alert.AlertType.ERROR, localise("ui.text.error.keystore_not_loaded"), e1.toString());
                return;
            }
        });
    }

    private void addViewSigningDataLabel(String[] data) {
        // The link sits in column 1 of the next row. It is kept out of focus traversal and given a
        // plain node role with no accessible text.
        Hyperlink link = new Hyperlink(localise("ui.label.view_signing_data"));
        link.setTextAlignment(TextAlignment.CENTER);
        link.setAccessibleRole(AccessibleRole.NODE);
        link.setAccessibleText(null);
        link.setFocusTraversable(false);

        link.setOnAction((ActionEvent e) -> {
            if (previewDialog == null) {
                previewDialog = new SigningDataPreviewDialog(stage, localise("ui.label.signing_data"), data);
            }
            previewDialog.showAndWait();
        });

        gridPane.add(link, 1, lastControlIndex);
        lastControlIndex++;
    }
}
