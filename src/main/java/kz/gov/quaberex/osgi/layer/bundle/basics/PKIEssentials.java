/*
 * Handles two PKI requests that each open a JavaFX dialog: generating key pairs with certificate
 * signing requests, and importing certificates into a key store. Each method parses its JSON
 * arguments into a request object and builds the dialog stage inside a FutureTask. It queues that
 * task on the JavaFX thread and blocks until the dialog's response arrives. It then does the key
 * store work in the storage the user chose, through the instance's shared provider. An
 * EmptyResponse from the dialog is returned unchanged. Callers must not be on the JavaFX
 * application thread, because get() would then wait for a task that thread can never run.
 */
package kz.gov.quaberex.osgi.layer.bundle.basics;

import static kz.gov.quaberex.knca.applet.osgi.BundleLog.LOG;
import static kz.gov.quaberex.osgi.layer.bundle.basics.exception.BasicsFailure.CERTIFICATE_IMPORTING_FAILURE;
import static kz.gov.quaberex.osgi.layer.bundle.basics.exception.BasicsFailure.CSR_GENERATING_FAILURE;
import static kz.gov.quaberex.osgi.layer.bundle.basics.exception.BasicsFailure.INVALID_IMPORTING_CERTIFICATE;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ASN1EncodableVector;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.knca.applet.utils.NaturalOrderComparator;
import kz.gov.quaberex.knca.basics.data.AllowedStorage;
import kz.gov.quaberex.knca.basics.data.FileStorage;
import kz.gov.quaberex.knca.basics.data.SmartcardStorage;
import kz.gov.quaberex.knca.basics.data.request.CsrRequest;
import kz.gov.quaberex.knca.basics.data.request.ImportCertRequest;
import kz.gov.quaberex.knca.basics.data.response.CsrResponse;
import kz.gov.quaberex.knca.basics.data.response.EmptyResponse;
import kz.gov.quaberex.knca.basics.data.response.ImportCertResponse;
import kz.gov.quaberex.knca.basics.data.response.InnerCsrResponse;
import kz.gov.quaberex.knca.basics.data.response.InnerImportCertResponse;
import kz.gov.quaberex.knca.basics.data.response.LayerResponse;
import kz.gov.quaberex.osgi.layer.annotations.NCALayerClass;
import kz.gov.quaberex.osgi.layer.annotations.NCALayerMethod;
import kz.gov.quaberex.osgi.layer.basics.fx.CsrStage;
import kz.gov.quaberex.osgi.layer.basics.fx.ImportCertStage;
import kz.gov.quaberex.osgi.layer.bundle.basics.exception.ProviderUtilFailure;
import kz.gov.quaberex.osgi.layer.exception.CommonException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.utils.CSRUtil;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.X509Util;

import org.json.JSONArray;
import org.json.JSONObject;

@NCALayerClass
public class PKIEssentials {

   /**
    * Looked up once per instance and passed to every key store, CSR and certificate utility call;
    * Security.getProvider gives null if no provider of that name is installed.
    */
   private final Provider provider = Security.getProvider("KALKAN");

   /**
    * Requires allowedStorages (storage names), dn (OID string to value) and params (objects with
    * algorithm and length). Optional keys are defaultPassword, email, subjectAltNames,
    * omittedKeyIds and locale. Returns one PEM per params entry, in params order, or the dialog's
    * EmptyResponse.
    */
   @NCALayerMethod
   public LayerResponse generateCsr(String jsonString) {
      JSONObject jsonArgs = new JSONObject(jsonString);

      String defaultPassword = jsonArgs.optString("defaultPassword");
      JSONArray jsonAllowedStorages = jsonArgs.getJSONArray("allowedStorages");
      // Names that Storage.get does not know map to null and are dropped by the filter, so they
      // are ignored rather than rejected. Only file storages get a password, and an absent
      // defaultPassword gives them an empty one.
      List<AllowedStorage> allowedStorages = jsonAllowedStorages.toList().stream().map((e) -> {
         Storage storage = Storage.get((String) e);

         if (storage == null) {
            return null;
         }

         if (storage.isToken()) {
            return new SmartcardStorage(storage);
         } else {
            FileStorage fileStorage = new FileStorage(storage);
            fileStorage.setPassword(defaultPassword.toCharArray());
            return fileStorage;
         }
      }).filter(Objects::nonNull).collect(Collectors.toList());

      JSONObject jsonDn = jsonArgs.getJSONObject("dn");
      // Values go through toString, so a numeric DN value becomes its text form.
      Map<DERObjectIdentifier, String> oidToValue = jsonDn
              .toMap()
              .entrySet()
              .stream()
              .collect(Collectors.toMap(e -> new DERObjectIdentifier(e.getKey()), e -> e.getValue().toString()));

      String email = jsonArgs.optString("email");

      JSONArray jsonSubjectAltNames = jsonArgs.optJSONArray("subjectAltNames");
      Set<String> subjectAltNames = Collections.emptySet();
      // When alternative names are given, dn must hold the CN OID key (getString throws
      // otherwise), and the set must contain that exact value. For example, CN srv1 with names
      // srv1 and srv2 passes, while srv2 alone throws.
      if((jsonSubjectAltNames != null) && !jsonSubjectAltNames.isEmpty()){
         subjectAltNames = jsonSubjectAltNames.toList().stream().map(Object::toString).collect(Collectors.toSet());
         String commonName = jsonDn.getString(X509Name.CN.getId());

         if (!subjectAltNames.contains(commonName)){
            throw new IllegalArgumentException("Subject alternative names do not " +
                    "contain corresponding common name");
         }
      }

      // Read before the dialog opens, so a missing params array fails without showing any UI.
      JSONArray jsonParams = jsonArgs.getJSONArray("params");

      // to omit already generated keys
      JSONArray jsonKeyIds = jsonArgs.optJSONArray("omittedKeyIds");
      // This set is passed to every key generation call below and can grow inside the loop.
      Set<String> omittedKeyIds = new HashSet<>();
      if (jsonKeyIds != null && !jsonKeyIds.isEmpty()) {
         for (int i=0; i < jsonKeyIds.length(); i++) {
            omittedKeyIds.add(jsonKeyIds.getString(i));
         }
      }

      // Defaults to Kazakh when the caller sends no locale.
      String localeArg = jsonArgs.optString("locale", "kk");

      final Locale locale = new Locale(localeArg);

      CsrRequest layerRequest = new CsrRequest(allowedStorages);

      FutureTask<LayerResponse> query = new FutureTask<>(() -> {
         CsrStage stage = new CsrStage(layerRequest, locale);
         stage.showStage();

         LayerResponse response = stage.getResponse();
         if (response instanceof InnerCsrResponse) {
            return stage.getResponse();
         }
         return response;
      });

      // Any interruption or exception thrown inside the task is wrapped as CSR_GENERATING_FAILURE.
      Platform.runLater(query);
      LayerResponse ret = null;
      try {
         ret = query.get();
      } catch (InterruptedException | ExecutionException e) {
         throw new CommonException(CSR_GENERATING_FAILURE, e);
      }

      try {
         if (ret instanceof EmptyResponse) {
            return ret;
         } else {
            // Any response other than EmptyResponse is treated as InnerCsrResponse. Only its first
            // storage is used: the container is the first smartcard's terminal name for a token,
            // or the file path otherwise.
            InnerCsrResponse response = (InnerCsrResponse) ret;
            AllowedStorage selectedStorage = response.getAllowedStorages().get(0);

            String container;
            if (selectedStorage instanceof SmartcardStorage) {
               container = ((SmartcardStorage) selectedStorage).getSmartcards().get(0).getTerminalName();
            } else {
               container = ((FileStorage) selectedStorage).getPath();
            }

            // The X509Name constructor used here takes an ordering Vector plus a Hashtable of
            // values. Sorting with NaturalOrderComparator fixes the attribute order instead of
            // leaving it to map iteration order.
            List<DERObjectIdentifier> oids = oidToValue.entrySet().stream()
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            Hashtable<DERObjectIdentifier, String> hashtable = new Hashtable<>(oidToValue);
            Collections.sort(oids, new NaturalOrderComparator());

            Vector<DERObjectIdentifier> vOids = new Vector<>(oids);

            X509Name x509Name = new X509Name(vOids, hashtable);
            List<String> pems = new ArrayList<>();
            // Each params entry yields one key pair and CSR with the same subject. A fresh
            // extensions generator is filled each time: the DNS names first, then the email as an
            // rfc822Name.
            for (int i = 0; i < jsonParams.length(); i++) {
               X509ExtensionsGenerator extensionsGenerator = new X509ExtensionsGenerator();
               ASN1EncodableVector sanVector = new ASN1EncodableVector();

               for (String altName : subjectAltNames) {
                  GeneralName generalName = new GeneralName(GeneralName.dNSName, altName);
                  sanVector.add(generalName);
               }

               // optString returns an empty string for a missing email, so no rfc822Name is added.
               if (!email.trim().isEmpty()) {
                  GeneralName generalName = new GeneralName(GeneralName.rfc822Name, email);
                  sanVector.add(generalName);
               }

               // The subject alternative name extension is added, non-critical, only when there is
               // at least one name.
               if (sanVector.size() > 0) {
                  DERSequence san = new DERSequence(sanVector);
                  GeneralNames generalNames = new GeneralNames(san);
                  extensionsGenerator.addExtension(X509Extensions.SubjectAlternativeName, false, generalNames);
               }

               JSONObject jsonParam = jsonParams.getJSONObject(i);

               String algorithm = jsonParam.getString("algorithm");
               int length = jsonParam.getInt("length");

               String pem = KeyStoreUtil.genKeyPairAndGetCSR(selectedStorage.getStorage(), container,
                       selectedStorage.getPassword(), algorithm, length, x509Name, extensionsGenerator,
                       omittedKeyIds, this.provider);
               pems.add(pem);

               // to omit already generated keys
               if (selectedStorage.getStorage() == Storage.KZIDCARD) {
                  // The key id is computed from the public key in the PEM just produced and
                  // hex-encoded. This way the next params entry's call already knows about the key
                  // made in this one.
                  byte[] keyId = KALKANUtils.createKeyId(CSRUtil.getPKCS10CertificationRequest(pem).getPublicKey());
                  omittedKeyIds.add(Hex.encodeStr(keyId));
               }
            }

            return new CsrResponse(pems);
         }
      } catch (ProviderUtilException pe) {
         pe.printStackTrace();
         throw new CommonException(new ProviderUtilFailure(pe.getCode().name(), pe.getMessage()), pe);
      } catch (Exception e) {
         e.printStackTrace();
         throw new CommonException(CSR_GENERATING_FAILURE, e);
      }
   }

   /**
    * Requires allowedStorage (one storage name) and certificates (strings parsed by X509Util).
    * Optional keys are defaultPassword, keystorePath and locale. Returns ImportCertResponse(true)
    * after every certificate is written, or the dialog's EmptyResponse.
    */
   @NCALayerMethod
   public LayerResponse importCertificate(String jsonString) {
      JSONObject jsonArgs = new JSONObject(jsonString);

      String defaultPassword = jsonArgs.optString("defaultPassword");
      String jsonAllowedStorage = jsonArgs.getString("allowedStorage");
      String keystorePath = jsonArgs.optString("keystorePath");
      JSONArray jsonCertificates = jsonArgs.getJSONArray("certificates");

      Storage storage = Storage.get(jsonAllowedStorage);
      // An unknown storage name throws NullPointerException with this message before any dialog is
      // shown.
      Objects.requireNonNull(storage, "Unsupported storage: " + jsonAllowedStorage);
      AllowedStorage allowedStorage;
      if (storage.isToken()) {
         allowedStorage = new SmartcardStorage(storage);
      } else {
         allowedStorage = new FileStorage(storage, keystorePath);
         allowedStorage.setPassword(defaultPassword.toCharArray());
      }
      // One unparsable entry aborts the whole call with INVALID_IMPORTING_CERTIFICATE. The filter
      // drops any null the parser returns.
      List<X509Certificate> certificates = jsonCertificates.toList().stream().map((e) -> {
         try {
            return X509Util.getX509Certificate(e.toString(), this.provider);
         } catch (Exception ex) {
            throw new CommonException(INVALID_IMPORTING_CERTIFICATE);
         }
      }).filter(Objects::nonNull).collect(Collectors.toList());

      String localeArg = jsonArgs.optString("locale", "kk");
      Locale locale = new Locale(localeArg);

      List<AllowedStorage> allowedStorages = new ArrayList<>();
      allowedStorages.add(allowedStorage);
      ImportCertRequest layerRequest = ImportCertRequest.builder().allowedStorages(allowedStorages).
              certificates(certificates).build();

      FutureTask<LayerResponse> query = new FutureTask<>(() -> {
         ImportCertStage stage = new ImportCertStage(layerRequest, locale);
         stage.showStage();

         LayerResponse response = stage.getResponse();
         if (response instanceof InnerImportCertResponse) {
            return stage.getResponse();
         }
         return response;
      });

      Platform.runLater(query);

      LayerResponse ret = null;
      try {
         ret = query.get();
      } catch (InterruptedException | ExecutionException ie) {
         throw new CommonException(CERTIFICATE_IMPORTING_FAILURE, ie);
      }

      if (ret instanceof EmptyResponse) {
         return ret;
      } else {
         // The storage comes from the dialog, and its container is picked the same way as in
         // generateCsr.
         InnerImportCertResponse response = (InnerImportCertResponse) ret;
         AllowedStorage importStorage = response.getStorage();

         LOG.info("Importing certificate(s) to " + importStorage);

         String container;
         if (importStorage instanceof SmartcardStorage) {
            container = ((SmartcardStorage) importStorage).getSmartcards().get(0).getTerminalName();
         } else {
            container = ((FileStorage) importStorage).getPath();
         }

         // Certificates are written in list order, and the first failure throws. Certificates
         // written before that failure are not removed by this method.
         for (X509Certificate certificate : certificates) {
            try {
               char[] importPassword;

               // Tokens are opened with the password from the dialog's storage. File key stores
               // are written with defaultPassword and then switched to the dialog's password
               // below.
               if (importStorage.getStorage().isToken()) {
                  importPassword = importStorage.getPassword();
               } else {
                  importPassword = defaultPassword.toCharArray();
               }

               LOG.info("Importing certificate " + Hex.encodeStr(certificate.getSerialNumber().toByteArray()));

               String keyStorePath = KeyStoreUtil.setX509Certificate(importStorage.getStorage(), container, importPassword,
                       certificate, this.provider);

               LOG.info("Certificate imported into " + keyStorePath);

               // Only file key stores change their password here. The change is made on the path
               // returned by setX509Certificate, from defaultPassword to the password held by the
               // dialog's storage.
               if (!importStorage.getStorage().isToken()) {
                  LOG.info("Changing default password...");

                  KeyStoreUtil.changePassword(importStorage.getStorage(), keyStorePath, importPassword, importStorage.getPassword(), this.provider);

                  LOG.info("Password changed.");
               }
            } catch (ProviderUtilException pe) {
               pe.printStackTrace();
               // The serial number is prefixed in brackets to identify the failing certificate.
               // For serial 255, toByteArray yields the two bytes 0x00 0xFF, which are
               // hex-encoded.
               throw new CommonException(new ProviderUtilFailure(pe.getCode().name(), "[" + Hex.encodeStr(certificate.getSerialNumber().toByteArray()) + "] " + pe.getMessage()), pe);
            }
            catch (CertificateException | NoSuchProviderException | KeyStoreException | NoSuchAlgorithmException | IOException ce) {
               ce.printStackTrace();
               throw new CommonException(CERTIFICATE_IMPORTING_FAILURE, ce);
            } catch (Exception e) {
               e.printStackTrace();
               throw new CommonException(CERTIFICATE_IMPORTING_FAILURE, e);
            }
         }
         return new ImportCertResponse(true);
      }
   }
}
