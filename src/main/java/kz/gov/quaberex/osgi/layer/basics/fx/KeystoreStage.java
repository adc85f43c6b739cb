/*
 * Shows the signing request's certificates in a list and lets the user pick one to sign with. Each
 * certificate with a non-null entry is checked against the signer filters: required extended key
 * usages, chain validation, OCSP revocation when revoked certificates are not allowed, and IIN,
 * BIN and serial number matches. A certificate that fails any check stays visible but is marked
 * disabled; an OCSP revocation also marks it revoked. The first enabled certificate in sorted
 * order is preselected, and the header text follows the count of enabled certificates. Submitting
 * stores the selection as the response and closes the stage.
 */
package kz.gov.quaberex.osgi.layer.basics.fx;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.knca.applet.utils.ExceptionUtils;
import kz.gov.quaberex.knca.basics.data.SignerParams;
import kz.gov.quaberex.knca.basics.data.ViewableCert;
import kz.gov.quaberex.knca.basics.data.request.LayerRequest;
import kz.gov.quaberex.knca.basics.data.request.SigningRequest;
import kz.gov.quaberex.knca.basics.data.response.KeystoreResponse;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.utils.PKIXUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.provider.utils.model.SigningParams;
import kz.gov.quaberex.reference.KeyUsageType;

import lombok.NonNull;

public class KeystoreStage extends AbstractStage {
    /**
     * Pattern gives a two-digit day and month, a four-digit year and a 24-hour time; the cell
     * labels and the accessible description both use it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    
    private SigningRequest request;
    /**
     * Holds the number of non-disabled certificates; the header binding listens to it, and the
     * constructor sets it once after the list is built.
     */
    private IntegerProperty correspondingKeysCount = new SimpleIntegerProperty(0);

    public KeystoreStage(@NonNull LayerRequest layerRequest, Locale locale) {
        super(layerRequest, locale);
        // The cast assumes the caller passed a SigningRequest; any other LayerRequest throws
        // ClassCastException here.
        request = (SigningRequest) layerRequest;

        boolean isAllowExpired = request.getSigningParams().isAllowExpired();
        // Entries with a null value or a null certificate are dropped entirely rather than shown
        // disabled.
        List<ViewableCert> certs = FXCollections.observableArrayList(
            request.getAliasToEntry().entrySet().stream()
                .filter(m -> m.getValue() != null && m.getValue().getX509Certificate() != null)
                .map(e -> {
                    X509Certificate cert = e.getValue().getX509Certificate();
                    SignerParams signerParams = request.getSignerParams();
                    Set<String> extKeyUsages = signerParams.getExtKeyUsages();

                    boolean disabled = false;
                    boolean revoked = false;

                    try {
                        Set<String> currentExtKeyUsages;
                        // Java returns null when the certificate has no extended key usage
                        // extension, so an empty set stands in for it; copying into a new set also
                        // lets the clientAuth OID be added below.
                        if (cert.getExtendedKeyUsage() == null) {
                            currentExtKeyUsages = new HashSet<>();
                        } else {
                            currentExtKeyUsages = new HashSet<>(cert.getExtendedKeyUsage());
                        }
                        
                        // Older authentication certificates carry no clientAuth EKU
                        if (isObsoleteAuthType(extKeyUsages, cert)) {
                            currentExtKeyUsages.add(KeyPurposeId.id_kp_clientAuth.getId());
                        }

                        // An empty required set passes every certificate; with required
                        // {clientAuth} and a certificate holding only emailProtection, the entry
                        // is disabled.
                        if (!currentExtKeyUsages.containsAll(extKeyUsages)) {
                            disabled = true;
                        }
                    } catch (CertificateParsingException ex) {
                        // A parse failure aborts the whole stream, so the stage is not built at
                        // all.
                        throw new IllegalStateException(ex);
                    }

                    List<X509Certificate> chain = signerParams.getChain();

                    // With an empty chain, both path validation and the OCSP check are skipped.
                    if (!chain.isEmpty()) {
                        // Chain validation ignores expiry; a failure only disables the entry, and
                        // expiry is checked separately at submit time.
                        PKIXUtil pkixUtil = new PKIXUtil(cert, chain).allowExpired();

                        try {
                            pkixUtil.validate();
                        } catch (ProviderUtilException ex) {
                            ex.printStackTrace();
                            disabled = true;
                        }
                    }

                    SigningParams signingParams = request.getSigningParams();
                    // The OCSP pass runs only when revoked certificates are not allowed. Only a
                    // root cause carrying STATUS_REVOKED marks the entry revoked and disabled; any
                    // other failure here is printed and leaves both flags unchanged.
                    if (!signingParams.isAllowRevoked() && !chain.isEmpty()) {
                        PKIXUtil pkixUtil = new PKIXUtil(cert, chain).withOCSP().allowExpired();

                        try {
                            pkixUtil.validate();
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Throwable cause = ExceptionUtils.getRootCause(ex);
                            if (cause instanceof KalkanException) {
                                KalkanException ke = (KalkanException) cause;
                                if (ke.getErrorCode() == OCSPCode.STATUS_REVOKED) {
                                    revoked = true;
                                    disabled = true;
                                }
                            }
                        }
                    }

                    String iin = signerParams.getIin();
                    X509Name x509Name = X509Util.getSubjectDN(cert);
                    String certIin = X509Util.getRdn(x509Name, X509Name.SERIALNUMBER, 0);
                    // The IIN filter applies only when the requested IIN is non-empty, so a null
                    // value would fail at isEmpty. The "IIN" prefix is stripped before comparing,
                    // so "IIN123456789012" matches "123456789012". A missing SERIALNUMBER RDN
                    // disables the entry.
                    if (!iin.isEmpty() && (certIin == null || !iin.equals(certIin.replace("IIN", "")))) {
                        disabled = true;
                    }

                    String bin = signerParams.getBin();
                    String certBin = X509Util.getRdn(x509Name, X509Name.OU, 0);
                    // The BIN filter works the same way, using the OU RDN and the "BIN" prefix.
                    if (!bin.isEmpty() && (certBin == null || !bin.equals(certBin.replace("BIN", "")))) {
                        disabled = true;
                    }

                    String serialNumber = signerParams.getSerialNumber();
                    // BigInteger.toByteArray is two's complement, so a serial whose top bit is set
                    // gains a leading zero byte (128 becomes bytes 00 80), and the requested value
                    // must include it. Only the requested value is lowercased before the
                    // comparison.
                    String certSerialNumber = Hex.encodeStr(cert.getSerialNumber().toByteArray());
                    if (!serialNumber.isEmpty() && !serialNumber.toLowerCase().equals(certSerialNumber)) {
                        disabled = true;
                    }

                    return ViewableCert.builder()
                        .certificate(cert)
                        .alias(e.getKey())
                        .commonName(e.getValue().getSubjectCn())
                        .revoked(revoked)
                        .disabled(disabled)
                        .build();
                }).collect(Collectors.toList()));
        // Sorting uses ViewableCert's natural ordering, and preselection below follows this sorted
        // order.
        Collections.sort(certs);
        ListView<ViewableCert> listView = new ListView<>(FXCollections.observableList(certs));
        initialFocusNode = listView;
        listView.setAccessibleText(localise("ui.a11y.certificate_list"));

        // If no entry is enabled, nothing is selected, the submit button stays disabled, and the
        // header shows the not-found text.
        correspondingKeysCount.set((int) certs.stream().filter(cert -> !cert.isDisabled()).count());
        certs.stream().filter(cert -> !cert.isDisabled()).findFirst().ifPresent(cert -> {
            listView.getSelectionModel().select(cert);
        });

        // The list spans both grid columns on the current row; the index is advanced so later
        // controls go below it.
        gridPane.add(listView, 0, lastControlIndex, 2, 1);
        lastControlIndex++;
    
        listView.setCellFactory(param -> new KeystoreEntriesListCell());

        // The binding lists correspondingKeysCount as a dependency, so the header text is
        // recomputed whenever the count changes.
        headerLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (correspondingKeysCount.get() > 0) {
                return localise("ui.label.choose_key");
            }
            else {
                return localise("ui.label.corresponding_key_not_found");
            }
        }, correspondingKeysCount));
        
        addButtons();

        submitButton.setText(localise("ui.button.sign"));
        // The button is enabled while anything is selected; the handler repeats the disabled check
        // because this binding does not look at the flag.
        submitButton.disableProperty().bind(Bindings.isEmpty(listView.getSelectionModel().getSelectedItems()));
        submitButton.setOnAction(e -> {
            if (listView.getItems().isEmpty()) {
                return;
            }

            ViewableCert selectedItem = listView.getSelectionModel().getSelectedItem();
            if (selectedItem == null || selectedItem.isDisabled()) {
                return;
            }
            X509Certificate cert = selectedItem.getCertificate();
            if (cert == null) {
                return;
            }
            
            // Expiry is enforced only here, and only when the request disallows expired
            // certificates; a not-yet-valid certificate is rejected the same way.
            if (!isAllowExpired && !isWithinValidityPeriod(cert)) {
                showAlertWithHeader(Alert.AlertType.ERROR, localise("ui.text.error.cert_expired"));
                return;
            }

            // Setting the response before closing makes the selection available to whoever reads
            // the result after the stage closes.
            response = new KeystoreResponse(selectedItem);
            stage.close();
        });
    }

    /**
     * Builds the screen-reader text: common name label and name, ". ", validity label and the
     * from–to range, plus ". " and the revoked label when the entry is revoked.
     */
    private String certificateDescription(ViewableCert item, X509Certificate cert) {
        return new StringBuilder()
            .append(localise("ui.label.cert.common_name")).append(item.getCommonName())
            .append(".").append(" ")
            .append(localise("ui.label.cert.validity_period")).append(dateFormat.format(cert.getNotBefore())).append(" - ").append(dateFormat.format(cert.getNotAfter()))
            .append(item.isRevoked() ? ". " + localise("ui.label.cert.revoked") : "")
            .toString();
    }

    private boolean isWithinValidityPeriod(X509Certificate cert) {
        Date now = new Date();
        Date notBefore = cert.getNotBefore();
        Date notAfter = cert.getNotAfter();
        // The comparisons are strict, so the exact notBefore or notAfter instant counts as outside
        // the period.
        if (now.after(notBefore) && now.before(notAfter)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when clientAuth is required and the certificate is either GOST 2015 512 signed
     * with keyAgreement usage, or sha256WithRSA signed with keyEncipherment or keyAgreement usage.
     * Such certificates are then treated as carrying clientAuth.
     */
    private boolean isObsoleteAuthType(Set<String> extKeyUsages, X509Certificate cert) {
        String sigAlgOID = cert.getSigAlgOID();
        if (extKeyUsages.contains(KeyPurposeId.id_kp_clientAuth.getId())
                && (
                        (sigAlgOID.equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())
                                &&  X509Util.containsKeyUsage(cert, KeyUsageType.KEY_AGREEMENT))
                            || (sigAlgOID.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())
                                && (X509Util.containsKeyUsage(cert, KeyUsageType.KEY_ENCIPHERMENT)
                                    || X509Util.containsKeyUsage(cert, KeyUsageType.KEY_AGREEMENT)))
                )) {
                return true;
        }
        return false;
    }

    /**
     * Renders one certificate as stacked labels and greys out entries flagged disabled.
     */
    private class KeystoreEntriesListCell extends ListCell<ViewableCert> {
        @Override
        protected void updateItem(ViewableCert item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused for different items, so an empty cell must clear its graphic, its
            // accessible text and its disabled state left from the previous item.
            if (empty || item == null) {
                setAccessibleText(null);
                setGraphic(null);
                setDisable(false);
            } else {
                X509Certificate cert = item.getCertificate();

                Label commonName = new Label(new StringBuilder()
                    .append(localise("ui.label.cert.common_name")).append(item.getCommonName())
                    .toString());
                Label validityPeriod = new Label(new StringBuilder()
                    .append(localise("ui.label.cert.validity_period"))
                    .append(dateFormat.format(cert.getNotBefore())).append(" - ").append(dateFormat.format(cert.getNotAfter()))
                    .toString());

                // An expired or not-yet-valid period is only coloured dark red here; the entry
                // stays selectable, and the expiry check happens at submit.
                if (!isWithinValidityPeriod(cert)) {
                    validityPeriod.setTextFill(Color.DARKRED);
                }

                VBox vbox = new VBox();
                vbox.setSpacing(1.0);
                vbox.setPadding(new Insets(3.0, 3.0, 3.0, 3.0));
                vbox.getChildren().addAll(commonName);
                
                X509Name x509Name = X509Util.getSubjectDN(cert);
                // An OU RDN is treated as a sign of an organisation certificate; only then are the
                // organisation (O) and BIN labels added, in that order, before the validity
                // period.
                String bin = X509Util.getRdn(x509Name, X509Name.OU, 0);
                if (bin != null) {
                    Label binLabel = new Label(new StringBuilder()
                        .append(localise("ui.label.cert.bin")).append(bin)
                        .toString());
                    Label organizationName = new Label(new StringBuilder()
                        .append(localise("ui.label.cert.organization_name")).append(X509Util.getRdn(x509Name, X509Name.O, 0))
                        .toString());
                    vbox.getChildren().addAll(organizationName, binLabel);
                }
                vbox.getChildren().add(validityPeriod);

                if (item.isRevoked()) {
                    Label revoked = new Label(localise("ui.label.cert.revoked"));
                    revoked.setTextFill(Color.DARKRED);
                    vbox.getChildren().addAll(revoked);
                }

                setAccessibleText(certificateDescription(item, cert));
                setGraphic(vbox);
                // Disabling the cell keeps mouse clicks from selecting entries that failed the
                // filters.
                setDisable(item.isDisabled());
            }
        }
    }
}
