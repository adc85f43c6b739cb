/*
 * Maps requests that name a storage by string onto Swing dialogs and key store helpers. Most
 * methods return a ResultWrapper that holds either a result or an error code string. Most
 * operations first resolve the storage through getStorage. Token storages then prompt for a PIN
 * through setPassword, which keeps the characters in the password field, while file storages take
 * the password passed in. The helpers then read that shared field. Wrong-password failures in
 * several methods record the remaining attempts in tryCount, which a caller reads later through
 * getTryCount. Exceptions are caught and turned into error codes rather than thrown to the caller.
 */
package kz.gov.quaberex.knca.applet;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.smartcardio.CardException;
import javax.swing.JFrame;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken5110;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken72K;
import kz.gov.quaberex.kalkan.pcsc.tokens.JaCarta;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.knca.applet.extension.gui.AuthorityInformationAccessDialog;
import kz.gov.quaberex.knca.applet.extension.gui.BasicConstraintsDialog;
import kz.gov.quaberex.knca.applet.extension.gui.CRLDistributionPointDialog;
import kz.gov.quaberex.knca.applet.extension.gui.CertificatePolicyDialog;
import kz.gov.quaberex.knca.applet.extension.gui.ExtendedKeyUsageDialog;
import kz.gov.quaberex.knca.applet.extension.gui.ExtensionDialog;
import kz.gov.quaberex.knca.applet.extension.gui.FreshestCRLDialog;
import kz.gov.quaberex.knca.applet.extension.gui.KeyUsageDialog;
import kz.gov.quaberex.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.quaberex.knca.applet.osgi.BundleLog;
import kz.gov.quaberex.knca.applet.passwordframe.gui.PasswordDialog;
import kz.gov.quaberex.knca.applet.signer.gui.SignerDialog;
import kz.gov.quaberex.knca.applet.tokenchooser.gui.TokenChooserDialog;
import kz.gov.quaberex.knca.applet.utils.KeyStoreUtil;
import kz.gov.quaberex.knca.applet.utils.TokenLoader;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.X509Util;

import org.osgi.service.log.LogService;

/**
 * Holds three pieces of state shared across calls (provider, pending password, last retry count),
 * so one instance's methods see each other's effects.
 */
public class Applet {

    /**
     * Handed to the extension dialogs, the signer dialog and the key store helpers; setProvider
     * swaps it for all later calls.
     */
    private Provider provider = null;    
    
    /**
     * Filled by setPassword when the user confirms, or from a default password for file storages,
     * then read by the generation, install and delete helpers; genKeyPairAndGetPKCS10 sets it back
     * to null before each of its returns.
     */
    private char[] password = null;

    /**
     * Stays -1 until a wrong-password failure stores the remaining attempt count reported by the
     * helpers.
     */
    private int tryCount = -1;

    /**
     * A failure to set the look and feel is only logged, so construction itself never fails for
     * that reason.
     */
    public Applet(Provider provider) {
        this.provider = provider;
        try {
            // The look and feel applies to Swing components created after this call, so it runs
            // before any of this class's dialogs are built.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
        }
    }
 
    public void setProvider(Provider provider) {
        this.provider = provider;
    }
    
    /**
     * The path is read straight after the dialog is constructed, with no separate setVisible call
     * here, and is wrapped as the result unchanged.
     */
    public ResultWrapper showFileChooser(String fileExtension, String currentDirectory) {
        FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(), fileExtension, currentDirectory);
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(fileChooserDialog.getSelectedFilePath());
        return rw;
    }

    /**
     * The dialog is shown first and the wrapper it returns from getSelectedStorage is passed back
     * as is, without being rebuilt here.
     */
    public ResultWrapper showTokenChooser(Storage storage) {
        TokenChooserDialog dialog = new TokenChooserDialog(storage);
        dialog.setVisible(true);
        return dialog.getSelectedStorage();
    }

    /**
     * Tokens open the token chooser and file storages open the file chooser; an unknown name
     * returns UNKNOWN_STORAGE without showing anything.
     */
    public ResultWrapper browseKeyStore(String storageName, String fileExtension, String currentDirectory) {
        Storage storage;
        try {
            storage = getStorage(storageName);
        } catch (AppletException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }
        ResultWrapper rw;

        if (storage.isToken()) {
            rw = showTokenChooser(storage);
        } else {
            String newFileExt = fileExtension;

            // fileExtension must be non-null for file storages. The placeholder "KEYSTORE" becomes
            // "P12" for PKCS12 and "JKS" for JKS; for example ("PKCS12", "KEYSTORE") opens a
            // chooser filtered on "P12", while any other file storage keeps "KEYSTORE" as passed.
            if (fileExtension.equals("KEYSTORE")) {
                if (storage.equals(Storage.PKCS12)) {
                    newFileExt="P12";
                }
                if (storage.equals(Storage.JKS)) {
                    newFileExt="JKS";
                }
            }
            rw = showFileChooser(newFileExt, currentDirectory);
        }
        return rw;

    }

    /**
     * Same as the one-argument form with a null message.
     */
    public ResultWrapper setPassword() {
        return setPassword(null);
       }

    /**
     * The result is a Boolean that callers cast from getResult: true only when OK was pressed.
     * Cancelling leaves any earlier password in the field untouched.
     */
    public ResultWrapper setPassword(String message) {
        PasswordDialog passDialog = new PasswordDialog(message);
        // The dialog is disposed before its answer is read, so only the state it already holds at
        // that point is used.
        passDialog.dispose();
        ResultWrapper rw;
        boolean result = passDialog.isOkPressed();

        if (result) {
            this.password = passDialog.getPassword();
        }

        rw = new ResultWrapper();
        rw.setResult(result);
        return rw;
    }

    /**
     * Maps the slot list text to outcomes: null or empty gives EMPTY_SLOT, the literal
     * "UNKNOWN_SMARTCARD" gives its own code, and any other text becomes the result, for example a
     * non-empty list returned as is; a CardException gives LOAD_SLOT_LIST_EXCEPTION and is logged.
     */
    public ResultWrapper loadSlotList(String storageName) {
        ResultWrapper rw = null;
        try {
            String result = TokenLoader.loadSlotList(storageName);
            if (result == null || result.isEmpty()) {
                rw = new ResultWrapper(AECodes.EMPTY_SLOT.toString());
            } else if (result.equals("UNKNOWN_SMARTCARD")) {
                rw = new ResultWrapper(AECodes.UNKNOWN_SMARTCARD.toString());
            } else {
                rw = new ResultWrapper();
                rw.setResult(result);
            }
        } catch (CardException ce) {
            rw = new ResultWrapper(AECodes.LOAD_SLOT_LIST_EXCEPTION.toString());
            BundleLog.LOG.log(LogService.LOG_ERROR, null, ce);
        }
        return rw;
    }

    /**
     * Delegates entirely to TokenLoader; no error mapping or password handling happens here.
     */
    public ResultWrapper getPublicPartInfo(String container) {
        return TokenLoader.getPublicPartInfo(container);
    }
    
    /**
     * Opens the editor dialog matching the extension OID. The two OIDs checked after the chain
     * match none of its branches, so no dialog is built for them and a fixed precomputed value is
     * returned instead. Any other OID answers COMMON.
     */
    public ResultWrapper genExt(String extOid) {
        // A null dialog after the chain means no editor exists for the OID.
        ExtensionDialog dialog = null;
        // extOid must be non-null; equalsIgnoreCase makes no difference for dotted digit strings
        // but keeps the lookup tolerant.
        if (extOid.equalsIgnoreCase("2.5.29.15"))
            dialog = new KeyUsageDialog(420,230, ProgramSettings.getInstance().getDictionary("label.keyUsage.title"), provider);
        else if (extOid.equalsIgnoreCase("2.5.29.37"))
            dialog = new ExtendedKeyUsageDialog(750,350, ProgramSettings.getInstance().getDictionary("label.extendedKeyUsage.title"), provider);
        else if (extOid.equalsIgnoreCase("2.5.29.31"))
            dialog = new CRLDistributionPointDialog(430,190, ProgramSettings.getInstance().getDictionary("label.CRLDistributionPoint.title"), provider);
        else if (extOid.equalsIgnoreCase("2.5.29.46")) //freshest CRL
            dialog = new FreshestCRLDialog(430,190,ProgramSettings.getInstance().getDictionary("label.freshestCRL.title"), provider);
        else if (extOid.equalsIgnoreCase("2.5.29.19")) //basic constraints
            dialog = new BasicConstraintsDialog(450,180,ProgramSettings.getInstance().getDictionary("label.basicConstraints.title"), provider);
        else if (extOid.equalsIgnoreCase("1.3.6.1.5.5.7.1.1")) //authority info access
            dialog = new AuthorityInformationAccessDialog(630,210,ProgramSettings.getInstance().getDictionary("label.authorityInfoAccess.title"), provider);
        else if (extOid.equalsIgnoreCase("2.5.29.32")) //certificate policy
            dialog = new CertificatePolicyDialog(751,492, ProgramSettings.getInstance().getDictionary("label.certificatePolicy.title"), provider);
        else dialog = null;
        
        if (extOid.equalsIgnoreCase("2.5.29.17")) {
           ResultWrapper rw = new ResultWrapper();
           rw.setResult("E");
           return rw;        
        }

        // Compared against the OCSP library constant rather than a literal, and case-sensitively,
        // unlike the checks above.
        if (extOid.equals(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId())) {
            ResultWrapper rw = new ResultWrapper();
            rw.setResult("BQA=");
            return rw;
        }
        
        return (dialog == null) ? new ResultWrapper(AECodes.COMMON.toString()) : dialog.gen();
    }
    
    /**
     * Runs in three phases: resolve the storage, obtain and check the password, then generate. rw
     * stays null while every phase succeeds, so the first phase that sets it skips the rest and
     * its code is returned.
     */
    public ResultWrapper  genKeyPairAndGetPKCS10(String storageName, String container, String newDefaultPassword, String[] aliasArray, String[] algArray, int[] keyLengthArray, String oidStr, String valueList, String subjectAlternativeNames) {
        Storage storage = null;
        ResultWrapper rw = null;
        
        try {
            storage = getStorage(storageName);
        } catch (AppletException e) {
            rw = new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }
        
        if (rw == null) {
            try {
                if (storage.isToken()) {
                    // The prompt label key is built from the storage name, with a colon appended
                    // to the text. Cancelling clears the password and returns GENKEY_CANCEL at
                    // once.
                    if (!(Boolean) setPassword(ProgramSettings.getInstance().getDictionary("label.enterPassGenKey." + storage.getName()) + ":").getResult()) {
                        this.password = null;
                        return new ResultWrapper(AECodes.GENKEY_CANCEL.toString());
                    }
                    // The PIN is checked before generation so a wrong one ends early with
                    // GENKEY_WRONG_PASSWORD. When the check also reports a retry count in the
                    // second result, it is stored in tryCount.
                    ResultWrapper prw = KeyStoreUtil.checkKeyStorePassword(storage, container, password, provider);
                    if (!(Boolean)prw.getResult()) {
                        if (prw.getSecondResult() != null)
                            this.setTryCount((Integer)prw.getSecondResult());
                        this.password = null;
                        return new ResultWrapper(AECodes.GENKEY_WRONG_PASSWORD.toString());
                    }

                    // On KZIDCARD a key pair is generated only if an existing alias starts with
                    // aliasArray[0], so aliasArray needs at least one element. For example "AUTH"
                    // matches an alias "AUTH_1"; if nothing matches, ALIAS_NOT_FOUND stops the
                    // call.
                    if (storage.equals(Storage.KZIDCARD)) {
                        KeyStore ks = KeyStoreUtil.getKeyStore(storage, container, password, provider);
                        Enumeration<String> aliases = ks.aliases();
                        boolean aliasExists = false;
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            if (alias.startsWith(aliasArray[0])) {
                                aliasExists = true;
                                break;
                            }
                        }
                        if (!aliasExists) {
                            rw = new ResultWrapper(AECodes.ALIAS_NOT_FOUND.toString());
                        }
                    }
                } else {
                    // For file storages a null default password becomes the empty string, so the
                    // field is never null when generation runs.
                    if (newDefaultPassword == null) {
                        newDefaultPassword = "";
                    }
                    this.password = newDefaultPassword.toCharArray();
                }
            } catch (Exception e) {
                BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
                rw = new ResultWrapper(AECodes.GENKEY_COMMON.toString());
            }
        }
        
        if (rw == null) {
            try {
                rw = KeyStoreUtil.genKeyPairAndGetPKCS10(storage, container, password, aliasArray, algArray, keyLengthArray, oidStr, valueList, subjectAlternativeNames, provider);
            } catch (KalkanException ice) {
                BundleLog.LOG.log(LogService.LOG_ERROR, null, ice);                
                if (ice.getErrorCode() == PCSCCode.WRONG_PIN) {
                    if (storage.equals(Storage.KAZTOKEN) || storage.equals(Storage.KZIDCARD))
                        this.setTryCount((Integer)ice.get("RetryCount"));
                    rw = new ResultWrapper(AECodes.GENKEY_WRONG_PASSWORD.toString());
                }
                
                if (rw == null)
                    rw = new ResultWrapper(AECodes.GENKEY_COMMON.toString());
            } catch (AppletException appe) {
                rw = new ResultWrapper(appe.getMessage());
            }
        }
        
        // Reached on every path after the early returns, including failures, so the password is
        // cleared whether generation succeeded or not.
        this.password = null;
                
        return rw;
    }
   
    /**
     * Installs each certificate in certPems in order. For example "A<@>B" runs two installs and
     * returns "ra<@>rb", joining the per-certificate results with the same separator. The first
     * exception stops the loop and drops the partial result in favour of an error code.
     */
    public ResultWrapper setX509CertToKeyStore(String storageName, String container, String newDefaultPassword, String certPems) {
        Storage storage = null;
        ResultWrapper rw = null;
        // The split happens before the storage lookup, so certPems must be non-null even when the
        // storage name is unknown.
        String certPemArray [] = certPems.split("<@>");
        
        try {
            storage = getStorage(storageName);
        } catch (AppletException e){
          // The message here is the UNKNOWN_STORAGE code thrown by getStorage.
          rw = new ResultWrapper(e.getMessage());
        }
        
        if (rw == null) {
            if (storage.isToken()) {
                // A fresh token context is set up before prompting; if that fails it is only
                // logged and the prompt still appears.
                try { TokenLoader.establishNewContext(); } catch (Exception e) { BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e); }
                if (!(Boolean) setPassword(ProgramSettings.getInstance().getDictionary("label.enterPassGenKey." + storage.getName()) + ":").getResult()) {
                    rw = new ResultWrapper(AECodes.SETCERT_CANCEL.toString());
                } 
            } else {
                // File storages take newDefaultPassword as the password and show no prompt.
                this.password = newDefaultPassword.toCharArray();
            }
        }

        if (rw == null) {
            try {
                String result = null;
                for (String certPem : certPemArray) {
                    X509Certificate cert = X509Util.getX509Certificate(certPem,provider);
                    String ir = kz.gov.quaberex.provider.utils.KeyStoreUtil.setX509Certificate(storage, container, password, cert, provider);
                    
                    result = (result == null) ? ir : result + "<@>" + ir; 
                
                }
                rw = new ResultWrapper();
                rw.setResult(result);
            } catch (ProviderUtilException pue) {
                BundleLog.LOG.log(LogService.LOG_ERROR, null, pue);
                if (pue.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                    this.setTryCount(pue.getTryCount());
                    rw = new ResultWrapper(AECodes.SETCERT_WRONG_PASSWORD.toString());
                }
                
                if (pue.getCode().equals(ProviderUtilExceptionCode.INAPPROPRIATE_CERT))
                    rw = new ResultWrapper(AECodes.INAPPROPRIATE_CERT.toString());

                if (pue.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE))
                    rw = new ResultWrapper(AECodes.UNKNOWN_KNCA_CERTIFICATE_TYPE.toString());
                
                if (pue.getCode().equals(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND))
                    rw = new ResultWrapper(AECodes.KEYSTORE_FILE_NOT_FOUND.toString());

                if (pue.getCode().equals(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD))
                    rw = new ResultWrapper(AECodes.BLOCKED_KEYSTORE_PASSWORD.toString());

                if (rw == null)
                    rw = new ResultWrapper(AECodes.SETCERT_COMMON.toString());
            } catch (Exception e) {
                BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
                rw = new ResultWrapper(AECodes.SETCERT_COMMON.toString());
            }            
        }
                       
        return rw;
    }

    /**
     * Resolves the storage, gets the password and installs certificates as setX509CertToKeyStore
     * does, including the "<@>" split and join; for a file storage each key store file it installed
     * into then takes newPassword.
     */
    public ResultWrapper setX509CertToKeyStoreAndChangePassword(String storageName, String container, String newDefaultPassword, String newPassword, String certPems) {
        Storage storage = null;
        ResultWrapper rw = null;
        String certPemArray [] = certPems.split("<@>");
        
        try {
            storage = getStorage(storageName);
        } catch (AppletException e){
          rw = new ResultWrapper(e.getMessage());
        }
        
        if (rw == null) {
            if (storage.isToken()) {
                // A fresh token context is set up before prompting; a failure is logged and the
                // prompt goes ahead.
                try { TokenLoader.establishNewContext(); } catch (Exception e) { BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e); }
                if (!(Boolean) setPassword(ProgramSettings.getInstance().getDictionary("label.enterPassGenKey." + storage.getName()) + ":").getResult()) {
                    rw = new ResultWrapper(AECodes.SETCERT_CANCEL.toString());
                } 
            } else {
                // File storages use newDefaultPassword as the current password for both the
                // install and the password change.
                this.password = newDefaultPassword.toCharArray();
            }
        }

        if (rw == null) {
            try {
                String result = null;
                for (String certPem : certPemArray) {
                    X509Certificate cert = X509Util.getX509Certificate(certPem,provider);
                    String ir = kz.gov.quaberex.provider.utils.KeyStoreUtil.setX509Certificate(storage, container, password, cert, provider);
                    // For file storages the value setX509Certificate returns is passed as the
                    // container of changePassword, moving that file from the current password to
                    // newPassword, so newPassword must be non-null there. Tokens keep their PIN.
                    if (!storage.isToken()) {
                        kz.gov.quaberex.provider.utils.KeyStoreUtil.changePassword(storage, ir, password, newPassword.toCharArray(), provider);
                    }
                    
                    result = (result == null) ? ir : result + "<@>" + ir; 
                
                }
                rw = new ResultWrapper();
                rw.setResult(result);
            } catch (ProviderUtilException pue) {
                // Mapped the same way as in setX509CertToKeyStore, including a failure from
                // changePassword, which can also stop the loop.
                BundleLog.LOG.log(LogService.LOG_ERROR, null, pue);
                if (pue.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                    this.setTryCount(pue.getTryCount());
                    rw = new ResultWrapper(AECodes.SETCERT_WRONG_PASSWORD.toString());
                }
                
                if (pue.getCode().equals(ProviderUtilExceptionCode.INAPPROPRIATE_CERT)) {
                    rw = new ResultWrapper(AECodes.INAPPROPRIATE_CERT.toString());
                }
                if (pue.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
                    rw = new ResultWrapper(AECodes.UNKNOWN_KNCA_CERTIFICATE_TYPE.toString());
                }
                if (pue.getCode().equals(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND)) {
                    rw = new ResultWrapper(AECodes.KEYSTORE_FILE_NOT_FOUND.toString());
                }
                if (pue.getCode().equals(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD)) {
                    rw = new ResultWrapper(AECodes.BLOCKED_KEYSTORE_PASSWORD.toString());
                }

                if (rw == null) {
                    rw = new ResultWrapper(AECodes.SETCERT_COMMON.toString());
                }
            } catch (Exception e) {
                BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
                rw = new ResultWrapper(AECodes.SETCERT_COMMON.toString());
            }
        }
        return rw;
    }

    /**
     * Success returns an empty wrapper. oldPassword and newPassword must be non-null: a null makes
     * toCharArray fail, and the general catch below turns that into CHANGEPASS_COMMON.
     */
    public ResultWrapper changePassword(String storageName, String container, String oldPassword, String newPassword) {
        try {
            Storage storage = getStorage(storageName);
           
            kz.gov.quaberex.provider.utils.KeyStoreUtil.changePassword(storage, container, oldPassword.toCharArray(), newPassword.toCharArray(), provider);
            return new ResultWrapper();
        } catch (ProviderUtilException pue) {
            // Logs the code, message and try count as text only, without the exception itself.
            BundleLog.LOG.log(LogService.LOG_ERROR,"Code = "+pue.getCode()+" Message = "+pue.getMessage()+" TryCount ="+pue.getTryCount());
            if (pue.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION)) {
                return new ResultWrapper(AECodes.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION.toString());
            } else if (pue.getCode().equals(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN)){
                return new ResultWrapper(AECodes.CHANGEPASS_INCORRECT_NEWPASS_PATTERN.toString());
            } else if (pue.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                this.setTryCount(pue.getTryCount());
                return new ResultWrapper(AECodes.CHANGEPASS_WRONG_PASSWORD.toString());
            } else if (pue.getCode().equals(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT)) {
                // A CHANGE_PASSWORD_CONSTRAINT failure is reported to the caller as
                // CHANGEPASS_CONTAINS_EMPTY_ALIAS.
                return new ResultWrapper(AECodes.CHANGEPASS_CONTAINS_EMPTY_ALIAS.toString());
            } else {
                return new ResultWrapper(AECodes.CHANGEPASS_COMMON.toString());
            }
        } catch (AppletException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e);
            return new ResultWrapper(e.getMessage());
        } catch (Exception e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, e.getMessage(), e);
            return new ResultWrapper(AECodes.CHANGEPASS_COMMON.toString());
        }
    }
    
    /**
     * The dialog is shown first and then sign() produces the wrapper. On SIGN_WRONG_PASSWORD with
     * a retry count, the count moves into tryCount and is cleared from the wrapper, so the caller
     * reads it through getTryCount.
     */
    public ResultWrapper signXml(String storageName, String container, String keyType, String xmlString) {
        try {
            Storage storage = getStorage(storageName);
            
            SignerDialog signerDialog = new SignerDialog(storage, container, keyType, xmlString, provider);
            signerDialog.setVisible(true);
            ResultWrapper rw = signerDialog.sign();
            if (rw.getErrorCode().equals(AECodes.SIGN_WRONG_PASSWORD.toString()) && rw.getSecondResult() != null) {
                this.setTryCount((Integer)rw.getSecondResult());
                rw.setSecondResult(null);
            }
            return rw;
        } catch (AppletException e) {
            return new ResultWrapper(e.getMessage());
        }
    }
    
    /**
     * Needs a token PIN, so file storages and KZIDCARD are refused with
     * UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION before any prompt appears.
     */
    public ResultWrapper deleteEntry(String storageName, String container, String alias) {
        Storage storage;
        
        try {
            storage = getStorage(storageName);
        } catch (AppletException e) {
            return new ResultWrapper(e.getMessage());
        }

        if (!storage.isToken() || storage.equals(Storage.KZIDCARD)) {
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION.toString());
        }

        // Uses the generic "label.enterPass" prompt; cancelling returns CANCEL without touching
        // the key store.
        if (!(Boolean) setPassword(ProgramSettings.getInstance().getDictionary("label.enterPass")).getResult()) {
            return new ResultWrapper(AECodes.CANCEL.toString());
        }
        try {
            kz.gov.quaberex.provider.utils.KeyStoreUtil.deleteEntry(storage, container, password, alias, provider);
        } catch (NoSuchProviderException | NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, e);
            return new ResultWrapper(AECodes.COMMON.toString());            
        } catch (ProviderUtilException pue) {
            ResultWrapper rw;
            BundleLog.LOG.log(LogService.LOG_ERROR, null, pue);

            // Unlike the other methods, the retry count goes back in the wrapper's second result
            // and tryCount is left unchanged.
            if (pue.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                rw = new ResultWrapper(AECodes.WRONG_PASSWORD.toString());
                rw.setSecondResult(pue.getTryCount());
                return rw;
            } else {
                return new ResultWrapper(AECodes.COMMON.toString());
            }
        }
        return new ResultWrapper();
    }

    /**
     * Only ETOKEN_72K, JACARTA and ETOKEN_5110 can be reset; every other storage returns
     * UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION, and no password is asked for here.
     */
    public ResultWrapper resetStorage(String storageName, String container) {
        try {
            Storage storage = getStorage(storageName);
            
            if (storage.equals(Storage.ETOKEN_72K)) {
                EToken72K eToken72K = new EToken72K(container, null);
                eToken72K.formatAndResetPwd();
            } else if (storage.equals(Storage.JACARTA)) {
                JaCarta jaCarta = new JaCarta(container, null);
                jaCarta.formatAndResetPwd();
            } else if (storage.equals(Storage.ETOKEN_5110)) {
                EToken5110 eToken5110 = new EToken5110(container, null);
                eToken5110.formatAndResetPwd();
            } else {
                return new ResultWrapper(AECodes.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION.toString());
            }      
        } catch (AppletException e) {
            return new ResultWrapper(e.getMessage());
        } catch (KalkanException ke) {
            BundleLog.LOG.log(LogService.LOG_ERROR, null, ke);
            // The null check comes first so an exception without an error code falls to COMMON
            // instead of failing on equals. WRONG_PIN and INVALID_PIN_VALUE both map to
            // WRONG_PASSWORD, with RetryCount copied into the second result only when present.
            if (ke.getErrorCode() != null && (ke.getErrorCode().equals(PCSCCode.WRONG_PIN) || ke.getErrorCode().equals(PCSCCode.INVALID_PIN_VALUE)) ) {
                ResultWrapper rw = new ResultWrapper(AECodes.WRONG_PASSWORD.toString());
                if (ke.get("RetryCount") != null)
                    rw.setSecondResult(ke.get("RetryCount"));
                return rw;
            } else {
                return new ResultWrapper(AECodes.COMMON.toString());
            }
        }
        return new ResultWrapper();
    }
    
    public Provider getProvider() {
        return provider;
    }
    
    /**
     * Returns -1 until a wrong password has been recorded. Successful calls never reset the field,
     * so the value stays from the most recent recorded failure.
     */
    public ResultWrapper getTryCount() {
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(tryCount);
        return rw;
    }
    
    private void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }
    
    /**
     * Storage.get returning null is the only rejection. The thrown message is the UNKNOWN_STORAGE
     * code, which callers pass back through getMessage as their error code.
     */
    private Storage getStorage(String storageName) throws AppletException {
	Storage storage = Storage.get(storageName);
	if (storage == null) {
	    BundleLog.LOG.log(LogService.LOG_INFO, "Unknown storage name : " + storageName);
	    throw new AppletException(AECodes.UNKNOWN_STORAGE.toString());
	}
 	return storage;
    }
  
}
