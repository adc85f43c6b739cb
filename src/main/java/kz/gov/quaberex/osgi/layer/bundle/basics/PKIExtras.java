/*
 * Turns a JSON signing request into a signed result. The public sign parses the arguments and
 * extra info into a SigningRequest carrying storages, signing parameters, data, logo and signer
 * filters. It then runs two JavaFX stages in turn on the FX thread, a storage stage and then a key
 * stage, while the calling thread blocks on a FutureTask for their outcome. The chosen keystore,
 * password and alias map are written back into that same request, which the private sign overload
 * reads to produce CMS, XML or raw signatures. Afterwards any keystore whose type is not PKCS12 is
 * stored with null arguments.
 */
package kz.gov.quaberex.osgi.layer.bundle.basics;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.openssl.PEMWriter;
import kz.gov.quaberex.knca.applet.osgi.BundleLog;
import kz.gov.quaberex.knca.basics.data.AllowedStorage;
import kz.gov.quaberex.knca.basics.data.FileStorage;
import kz.gov.quaberex.knca.basics.data.SignerParams;
import kz.gov.quaberex.knca.basics.data.SmartcardStorage;
import kz.gov.quaberex.knca.basics.data.ViewableCert;
import kz.gov.quaberex.knca.basics.data.request.SigningRequest;
import kz.gov.quaberex.knca.basics.data.response.EmptyResponse;
import kz.gov.quaberex.knca.basics.data.response.KeystoreResponse;
import kz.gov.quaberex.knca.basics.data.response.LayerResponse;
import kz.gov.quaberex.knca.basics.data.response.RawSigningResult;
import kz.gov.quaberex.knca.basics.data.response.SigningResponse;
import kz.gov.quaberex.knca.basics.data.response.StorageResponse;
import kz.gov.quaberex.osgi.layer.annotations.NCALayerClass;
import kz.gov.quaberex.osgi.layer.annotations.NCALayerMethod;
import kz.gov.quaberex.osgi.layer.basics.fx.KeystoreStage;
import kz.gov.quaberex.osgi.layer.basics.fx.StorageStage;
import kz.gov.quaberex.osgi.layer.bundle.basics.exception.BasicsFailure;
import kz.gov.quaberex.osgi.layer.bundle.basics.exception.ProviderUtilFailure;
import kz.gov.quaberex.osgi.layer.exception.CommonException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.utils.CMSUtil;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.X509Util;
import kz.gov.quaberex.provider.utils.XMLUtil;
import kz.gov.quaberex.provider.utils.model.CmsSigningParams;
import kz.gov.quaberex.provider.utils.model.RawSigningParams;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.provider.utils.model.SigningParams;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.provider.utils.model.XmlSigningParams;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

@NCALayerClass
public class PKIExtras {
    /**
     * Looked up once by name at construction and passed to every certificate parse, CMS, XML and
     * Signature call here; Security.getProvider returns null when no provider with that name is
     * registered.
     */
    private final Provider provider;

    public PKIExtras() {
        this.provider = Security.getProvider("KALKAN");
    }

    /**
     * Builds one entry per Storage constant, in declaration order: token storages become
     * SmartcardStorage, the rest FileStorage seeded with the path remembered by Settings, or the
     * empty string if none.
     */
    private List<AllowedStorage> obtainAllStorages() {
        return Arrays.asList(Storage.values())
                .stream()
                .map(storage -> {
                    if (storage.isToken()) {
                        return new SmartcardStorage(storage);
                    } else {
                        return new FileStorage(storage, Settings.INSTANCE.loadRecentPath());
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * jsonString must hold format, signingParams, signerParams with extKeyUsageOids, and data, or
     * org.json throws JSONException before any dialog opens. Returns an EmptyResponse unchanged,
     * otherwise the result of the private overload; signing failures surface as CommonException.
     */
    @NCALayerMethod
    public LayerResponse sign(String jsonString, String addInfoString) {
        JSONObject jsonArgs = new JSONObject(jsonString);
        JSONObject jsonAddInfo = new JSONObject(addInfoString);

        //extract for request
        JSONArray jsonAllowedStorages = jsonArgs.optJSONArray("allowedStorages");
        List<AllowedStorage> allowedStorages;
        // With no list, every storage type is offered; names in a supplied list that Storage.get
        // does not know are dropped by the null filter, so a list of only such names gives an
        // empty list.
        if (jsonAllowedStorages == null) {
            allowedStorages = obtainAllStorages();
        } else {
            allowedStorages = jsonAllowedStorages.toList()
                    .stream()
                    .map(storageName -> {
                        Storage storage = Storage.get((String) storageName);
                        if (storage == null) {
                            return null;
                        } else if (storage.isToken()) {
                            return new SmartcardStorage(storage);
                        } else {
                            return new FileStorage(storage, Settings.INSTANCE.loadRecentPath());
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        String origin = jsonAddInfo.optString("origin", "UNIDENTIFIED");

        // The locale comes from the request, with "kk" as the default; Settings.loadLocale is not
        // consulted here.
        String localeArg = jsonArgs.optString("locale", "kk");
        Locale locale = new Locale(localeArg);

        String format = jsonArgs.getString("format");

        String jsonLogo = jsonArgs.optString("logo", null);
        byte[] logo = null;
        // Logo strings of 50000 characters or more are ignored. A Base64 decoding error is logged
        // and leaves logo null, so the request goes on without a logo.
        if (jsonLogo != null && jsonLogo.length() < 50000) {
            try {
                logo = Base64.getDecoder().decode(jsonLogo);
            } catch (Exception e) {
                BundleLog.LOG.error("Logo decoding failed!", e);
            }
        } else {
            logo = null;
        }

        jsonArgs.optString("type", "file");

        JSONObject jsonSigningParams = jsonArgs.getJSONObject("signingParams");
        // When decode is true each data item is Base64-decoded before signing, otherwise its UTF-8
        // bytes are signed; only the CMS and raw builders receive it.
        boolean decode = jsonSigningParams.optBoolean("decode", false);
        SigningParams signingParams;
        if (format.equals("xml")) {
            boolean allowRevoked = jsonSigningParams.optBoolean("allowRevoked", false);
            boolean allowExpired = jsonSigningParams.optBoolean("allowExpired", false);

            signingParams = XmlSigningParams.builder()
                    .allowExpired(allowExpired)
                    .allowRevoked(allowRevoked)
                    .build();
        } else if (format.equals("cms")) {
            // The timestamp profile is fixed to the 2015 hash and policy; it is attached only when
            // the request carries a tsaProfile object.
            TSAProfile tsaProfile = new TSAProfile();
            tsaProfile.setHashAlgorithm(KalkanHashAlgorithm.HASH_GOST3411_2015_512);
            tsaProfile.setTsaPolicy(TSAPolicy.TSA_GOST_2015);
            // Encapsulation defaults to true, so the signed content is embedded in the CMS unless
            // the caller turns it off.
            boolean encapsulate = jsonSigningParams.optBoolean("encapsulate", true);
            boolean digested = jsonSigningParams.optBoolean("digested", false);
            boolean allowRevoked = jsonSigningParams.optBoolean("allowRevoked", false);

            JSONObject jsonTsaProfile = jsonSigningParams.optJSONObject("tsaProfile");

            signingParams = CmsSigningParams.builder()
                    .decode(decode)
                    .encapsulate(encapsulate)
                    .digested(digested)
                    .tsaProfile(jsonTsaProfile != null ? tsaProfile : null)
                    .allowRevoked(allowRevoked)
                    .build();
        } else {
            // Any format other than xml, cms or raw fails with INVALID_SIGNING_PARAMS.
            if (format.equals("raw")) {
                boolean outputCert = jsonSigningParams.optBoolean("outputCert", false);
                signingParams = RawSigningParams.builder()
                        .decode(decode)
                        .outputCert(outputCert)
                        .build();
            } else {
                throw new CommonException(BasicsFailure.INVALID_SIGNING_PARAMS);
            }
        }

        // data may be a JSON array of strings or a single string, and either way becomes an array:
        // "abc" gives {"abc"}. An empty array gives zero items and so an empty result.
        JSONArray jsonArray = jsonArgs.optJSONArray("data");
        String[] data = null;
        if (jsonArray != null) {
            data = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                data[i] = jsonArray.getString(i);
            }
        } else {
            data = new String[] { jsonArgs.getString("data") };
        }

        final SigningRequest layerRequest = SigningRequest.builder()
                .allowedStorages(allowedStorages)
                .origin(origin)
                .data(data)
                .signingParams(signingParams)
                .logo(logo)
                .build();

        JSONObject jsonSignerParams = jsonArgs.getJSONObject("signerParams");
        List<X509Certificate> chain;
        // Each chain entry is parsed with the provider; one bad entry aborts the whole request
        // with CERTIFICATE_PARSING_FAILURE. Without a chain, the default CA certificates are used.
        JSONArray jsonChain = jsonSignerParams.optJSONArray("chain");
        if (jsonChain != null) {
            chain = jsonChain.toList()
                    .stream()
                    .map(certString -> {
                        try {
                            return X509Util.getX509Certificate((String) certString, provider);
                        } catch (CertificateException | IOException e) {
                            throw new CommonException(BasicsFailure.CERTIFICATE_PARSING_FAILURE, e);
                        }
                    })
                    .collect(Collectors.toList());
        } else {
            chain = KeyStoreUtil.getDefaultCACerts();
        }

        // extKeyUsageOids is required; duplicate OIDs collapse because they are collected into a
        // Set.
        Set<String> extKeyUsages = jsonSignerParams.getJSONArray("extKeyUsageOids")
                .toList()
                .stream()
                .map(Object::toString)
                .collect(Collectors.toSet());

        // optString gives the empty string when a key is missing.
        String iin = jsonSignerParams.optString("iin");
        String bin = jsonSignerParams.optString("bin");
        String serialNumber = jsonSignerParams.optString("serialNumber");

        SignerParams signerParams = new SignerParams(extKeyUsages, chain, iin, bin, serialNumber);
        layerRequest.setSignerParams(signerParams);

        // Runs on the JavaFX application thread. Each stage's response is read right after
        // showStage returns, and only a StorageResponse leads on to the key stage; any other
        // response is returned as it is.
        final FutureTask<LayerResponse> query = new FutureTask<>(() -> {
            StorageStage stage = new StorageStage(layerRequest, locale);
            stage.showStage();

            LayerResponse response = stage.getResponse();

            if (response instanceof StorageResponse) {
                StorageResponse storageResponse = (StorageResponse) response;
                // The request object is shared with the key stage and later with the signing
                // overload, so the keystore, password and alias map must be set before
                // KeystoreStage is built.
                layerRequest.setAliasToEntry(storageResponse.getAliasToEntry());
                layerRequest.setKeyStore(stage.getKeyStore());
                layerRequest.setPassword(stage.getPassword());

                KeystoreStage ksStage = new KeystoreStage(layerRequest, locale);
                ksStage.showStage();

                return ksStage.getResponse();
            }

            return response;
        });

        // Queues the task on the FX thread. Calling this method from the FX thread itself would
        // make the get below wait on a task that cannot start.
        Platform.runLater(query);

        LayerResponse ret;
        try {
            ret = query.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new CommonException(BasicsFailure.SIGNING_FAILURE, e);
        }

        try {
            // Any response that is not an EmptyResponse is cast to KeystoreResponse; a response of
            // another type fails the cast and is reported as SIGNING_FAILURE by the generic catch.
            if (ret instanceof EmptyResponse) {
                return ret;
            } else {
                return sign(layerRequest, ((KeystoreResponse) ret).getViewableCert());
            }
        } catch (ProviderUtilException pe) {
            pe.printStackTrace();
            throw new CommonException(new ProviderUtilFailure(pe.getCode().name(), pe.getMessage()), pe);
        } catch (Exception e) {
            BundleLog.LOG.error("Signing failed!", e);
            throw new CommonException(BasicsFailure.SIGNING_FAILURE, e);
        } finally {
            // release the token; file keystores are left as they are
            if (layerRequest != null && layerRequest.getKeyStore() != null) {
                // Runs on success, failure and empty response alike. Errors here are only logged,
                // so they never replace the method's result or exception.
                if (!"PKCS12".equals(layerRequest.getKeyStore().getType())) {
                    try {
                        layerRequest.getKeyStore().store(null, null);
                    } catch (Exception e) {
                        BundleLog.LOG.error("Token disconnect failed!", e);
                    }
                }
            }
        }
    }

    @SneakyThrows
    private LayerResponse sign(SigningRequest request, ViewableCert viewableCert)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException, IOException {
        LayerResponse response = null;
        SigningEntity signingEntity =
                KeyStoreUtil.getSigningEntity(request.getKeyStore(), viewableCert.getAlias(), request.getPassword());

        SigningParams signingParams = request.getSigningParams();
        if (signingParams instanceof CmsSigningParams) {
            CmsSigningParams params = (CmsSigningParams) signingParams;

            String[] results = new String[request.getData().length];
            for (int i = 0; i < results.length; i++) {
                byte[] data;
                if (params.isDecode()) {
                    data = Base64.getDecoder().decode(request.getData()[i]);
                } else {
                    data = request.getData()[i].getBytes(StandardCharsets.UTF_8);
                }
                // Each item gets its own CMS. With a TSA profile, applyCAdEST then adds a
                // timestamp to it before it is written out.
                CMSSignedData cms = CMSUtil.createCAdES(signingEntity, data, params.isEncapsulate(), params.isDigested(), provider);
                if (params.getTsaProfile() != null) {
                    cms = CMSUtil.applyCAdEST(cms, signingEntity, params.getTsaProfile(), provider);
                }

                StringWriter stringWriter = new StringWriter();
                // A fresh writer per item, so each result string holds exactly one PEM block.
                try (PEMWriter pemWriter = new PEMWriter(stringWriter)) {
                    pemWriter.writeObject(cms);
                    pemWriter.flush();
                    results[i] = stringWriter.toString();
                }
            }

            response = new SigningResponse<String[]>(results);
        } else if (signingParams instanceof XmlSigningParams) {
            // XML items are passed on as strings, untouched; no decoding step applies in this
            // branch.
            String[] data = request.getData();
            String[] results = new String[data.length];
            for (int i = 0; i < data.length; i++) {
                results[i] = XMLUtil.createXmlSignature(signingEntity, data[i], provider);
            }
            response = new SigningResponse<String[]>(results);
        } else if (signingParams instanceof RawSigningParams) {
            RawSigningParams params = (RawSigningParams) signingParams;

            String[] signatures = new String[request.getData().length];
            for (int i = 0; i < request.getData().length; i++) {
                byte[] data;
                if (params.isDecode()) {
                    data = Base64.getDecoder().decode(request.getData()[i]);
                } else {
                    data = request.getData()[i].getBytes(StandardCharsets.UTF_8);
                }

                // RSA keys map to SHA256withRSA. Any other key algorithm name is used directly as
                // the Signature algorithm, so the provider must offer a Signature under that name.
                String keyAlg = signingEntity.getKey().getAlgorithm();
                keyAlg = "RSA".equals(keyAlg) ? "SHA256withRSA" : keyAlg;
                final Signature signature = Signature.getInstance(keyAlg, provider);

                byte[] signedData;
                try {
                    signature.initSign(signingEntity.getKey());
                    signature.update(data);
                    signedData = signature.sign();
                } catch (SignatureException | InvalidKeyException e) {
                    throw new CommonException(BasicsFailure.SIGNING_FAILURE);
                }

                signatures[i] = Base64.getEncoder().encodeToString(signedData);
            }

            // With outputCert, the result holds the signatures and the PEM of the first chain
            // certificate. Otherwise one item gives a bare string, and any other count, zero
            // included, gives a string array.
            if (params.isOutputCert()) {
                String cert = X509Util.getPem((X509Certificate) signingEntity.getCertificateChain().get(0));
                response = new SigningResponse<RawSigningResult>(new RawSigningResult(signatures, cert));
            } else {
                if (signatures.length == 1) {
                    response = new SigningResponse<String>(signatures[0]);
                } else {
                    response = new SigningResponse<String[]>(signatures);
                }
            }
        } else {
            throw new CommonException(BasicsFailure.INVALID_SIGNING_PARAMS);
        }

        return response;
    }
}
