/*
 * Generates key pairs on hardware tokens or in PKCS#12/JKS files and returns PEM-style PKCS#10
 * requests for them; it also loads key stores to list certificates, read private keys or check
 * passwords. genKeyPairAndGetPKCS10 builds and validates a subject DN from parallel
 * "<:>"-separated OID and value lists. Then, for each requested algorithm, it generates a key,
 * wraps it in a self-verified request, stores the key store and appends the request and key id to
 * a ResultWrapper. getKeyStore is the shared loader that the readers call, and it turns load
 * failures into AppletException codes. The static mapRDNs table is only read after class
 * initialisation.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.kalkan.util.io.Streams;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.knca.applet.osgi.BundleLog;

public class KeyStoreUtil {

	/**
	 * Maps attribute OID strings to the short names genSubjectDN writes into the DN string; OIDs
	 * missing from this table are dropped from the subject without an error.
	 */
	private static final HashMap<String, String> mapRDNs;
	static {
		mapRDNs = new HashMap<String, String>();
		mapRDNs.put("2.5.4.3", "CN");
		mapRDNs.put("2.5.4.4", "SURNAME");
		mapRDNs.put("2.5.4.5", "SERIALNUMBER");
		mapRDNs.put("2.5.4.6", "C");
		mapRDNs.put("2.5.4.7", "L");
		mapRDNs.put("2.5.4.8", "S");
		mapRDNs.put("2.5.4.10", "O");
		mapRDNs.put("2.5.4.11", "OU");
		mapRDNs.put("2.5.4.42", "G");
		mapRDNs.put("2.5.4.15", "BusinessCategory");
		mapRDNs.put("1.2.840.113549.1.9.1", "E");
		mapRDNs.put("0.9.2342.19200300.100.1.25", "DC");
		mapRDNs.put("0.9.2342.19200300.100.1.1", "UID");
	}

	/**
	 * algArray, keyLengthArray and, for ID cards, aliasArray are read in parallel, and the loop
	 * runs keyLengthArray.length times, so the other arrays must be at least that long. Results
	 * are joined with "<:>" in loop order, e.g. two keys give "P1<:>P2" and "K1<:>K2". A failure
	 * in a later iteration ends the call even though keys from earlier iterations were already
	 * stored.
	 */
	public static ResultWrapper genKeyPairAndGetPKCS10(final Storage storage, String container, char[] password,
			String[] aliasArray, String[] algArray, int[] keyLengthArray, String oidStr, String valueList, String subjectAlternativeNames,
			Provider provider) throws AppletException, KalkanException {

		// Generating subjectDN
		X509Name subjectDN = genSubjectDN(oidStr, valueList);
		// Runs once before any storage is opened, so a bad IIN, BIN or country aborts before any
		// key is created.
		validateSubjectDN(subjectDN);
		
		// Accumulates the PKCS#10 requests and key ids of all generated keys, separated by "<:>"
		ResultWrapper result = new ResultWrapper();
		
		for (int i = 0; i < keyLengthArray.length; i++) {
			String pkcs10 = null, keyId = null;
			String newContainer = container;

			// Generating an instance of a signature OID
			DERObjectIdentifier algOid = new DERObjectIdentifier(algArray[i]);
			// Only these four signature OIDs are accepted; the file branch below repeats the same
			// four cases to choose initialisation and a file name prefix.
			if(!(algOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption) ||
					algOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption) ||
					algOid.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004) ||
					algOid.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004))) {
				throw new AppletException(AECodes.GENKEY_UNKNOWN_ALG.toString());
			}

			try {
				// Getting KeyStore instance
				KeyStore keyStore = KeyStore.getInstance(storage.getName(), provider.getName());
				KeyPair keyPair = null;

				if(storage.isToken()) {

					// For an ID card, the card owner's IIN and full name must match the applicant's
					if(storage.equals(Storage.KZIDCARD)) {
						StringBuilder fullName = new StringBuilder();
						// The full name is the first CN, a space and the first G value, trimmed
						// later, so a subject without G compares by CN alone; a subject without CN
						// makes get(0) throw, which ends in GENKEY_COMMON.
						fullName.append(subjectDN.getValues(X509Name.CN).get(0).toString()).append(" ");
						if(subjectDN.getValues(X509Name.G).size() - 1 >= 0) {
							fullName.append(subjectDN.getValues(X509Name.G).get(0).toString());
						}
						String cardOwnerIin = null;
						String cardOwnerFullName = null;
						ResultWrapper res = TokenLoader.getPublicPartInfo(container);
						if(!res.getErrorCode().equals("NONE")) {
							throw new AppletException(res.getErrorCode());
						} else {
							// The card data is read as the IIN as first space-separated token
							// followed by the name, e.g. "X Y Z" gives IIN "X" and name "Y Z";
							// replace removes every occurrence of the IIN before trimming.
							cardOwnerIin = res.getResult().toString().split(" ")[0];
							cardOwnerFullName = res.getResult().toString().replace(cardOwnerIin, "").trim();
							System.out.println(cardOwnerFullName);
							System.out.println(fullName.toString().trim());
							// The SERIALNUMBER value has already passed validateSubjectDN and been
							// upper-cased, and must equal the card's first token ignoring case.
							if(!subjectDN.getValues(X509Name.SERIALNUMBER).get(0).toString().equalsIgnoreCase(cardOwnerIin)) {
								System.err.println("ИИН владельца удостоверения личности не совпадает с ИИН заявителя");
								throw new AppletException(AECodes.GENKEY_KZIDCARD_INCORRECT_PERSONALINFO.toString());
							}
							if(!fullName.toString().trim().equalsIgnoreCase(cardOwnerFullName)) {
								System.err.println("ФИО владельца удостоверения личности не совпадает с ФИО заявителя");
								throw new AppletException(AECodes.GENKEY_KZIDCARD_INCORRECT_PERSONALINFO.toString());
							}
						}
					}
					// Token key stores are loaded from a stream built from the container string
					// rather than from a file.
					keyStore.load(Streams.fromString(container), password);
					BundleLog.LOG.info(container + " loaded.");
					SecureRandom sr = new SecureRandom();
					// Draws 12 random bytes until none is zero: the inner loop breaks with hasZero
					// true on the first zero byte and ends false only when every byte is non-zero;
					// hex-encoding gives a 24-character key id.
					boolean hasZero = true;
					byte[] rnd = new byte[12];
					while (hasZero) {
						sr.nextBytes(rnd);
						for(int j = 0; j < rnd.length; j++) {
							if(rnd[j] == 0) {
								hasZero = true;
								break;
							} else {
								hasZero = false;
							}
						}
					}
					keyId = Hex.encodeStr(rnd);
					try {
						KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(algOid.getId());
						Smartcard smartcard = new Smartcard(storage.getName(), container);
						// On an ID card the alias is aliasArray[i] followed by the key id; other
						// tokens use the key id alone, and the password is handed to the spec
						// together with the smartcard.
						AKAlgorithmParameterSpec spec = new AKAlgorithmParameterSpec(smartcard, storage.equals(Storage.KZIDCARD) ? (aliasArray[i] + keyId) : keyId, password);
						spec.setKeyLength(keyLengthArray[i]);
						keyPairGen.initialize(spec);
						BundleLog.LOG.info("Generating a key pair on " + storage + " with alias " + spec.getAlias());
						keyPair = keyPairGen.genKeyPair();
					} catch (Exception e) {
						// A KalkanException carried as the cause is rethrown so token error codes
						// reach the caller; any other failure becomes COMMON.
						if (e.getCause() instanceof KalkanException) {
							throw (KalkanException) e.getCause();
						}
						e.printStackTrace();
						throw new AppletException(AECodes.COMMON.toString());
					}

				} else { // case if generating on file system

					// Empty in-memory key store and a placeholder certificate chain
					Certificate[] chain = { null };
					keyStore.load(null);
					
					// Generating KeyPairGenerator with specified algorithm and provider
					KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(algOid.getId(), provider.getName());
					String fileName = null;

					if(algOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
						keyPairGen.initialize(keyLengthArray[i]);
						fileName = "RSA_";
					} else if(algOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
						keyPairGen.initialize(keyLengthArray[i]);
						fileName = "RSA256_";
					} else if(algOid.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004)) {
						keyPairGen.initialize(null);
						fileName = "GOSTGT_";
					} else if(algOid.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004)) {
						keyPairGen.initialize(new ECGenParameterSpec("Gost34310-2004-PKIGOVKZ-A"));
						fileName = "GOSTKNCA_";
					} else {
						throw new AppletException(AECodes.GENKEY_UNKNOWN_ALG.toString());
					}

					keyPair = keyPairGen.genKeyPair();
					// File keys take their id from the public key, unlike the random ids used on
					// tokens; the id is both the entry alias and the file name suffix, e.g.
					// "RSA256_" plus id plus ".p12".
					keyId = KALKANUtils.getKeyIdFromPK(keyPair.getPublic());
					fileName += keyId;

					keyStore.setKeyEntry(keyId, keyPair.getPrivate(), password, chain);
					// Appends the separator unless the container already ends with it: with "/",
					// "/data/keys" (last index 5, length 10) becomes "/data/keys/", while
					// "/data/keys/" (last index 10, length 11) is unchanged.
					if(newContainer.lastIndexOf(System.getProperty("file.separator")) < newContainer.length() - System.getProperty("file.separator").length()) {
						newContainer += System.getProperty("file.separator");
					}
					// JKS storage produces a .jks file; every other file storage produces .p12.
					if(storage.getName().equals(Storage.JKS.getName())) {
						newContainer += (fileName + ".jks");
					} else {
						newContainer += (fileName + ".p12");
					}
				}
				String[] sanArray = null;
				// When alternative names are given, getSubjectAlternativeNameArray makes sure the
				// first CN is among them.
				if(subjectAlternativeNames != null && !subjectAlternativeNames.isEmpty()) {
					sanArray = getSubjectAlternativeNameArray(subjectAlternativeNames, subjectDN.getValues(X509Name.CN).get(0).toString());
				}
				// The key id is put in the request's extension set together with any alternative
				// names.
				ASN1Set extensionSet = KALKANUtils.getExtensionReqSet(keyId, sanArray);
				PKCS10CertificationRequest p10cr = new PKCS10CertificationRequest(algOid.getId(), subjectDN, keyPair.getPublic(), extensionSet, keyPair.getPrivate());

				// The request is checked against its own public key before anything is written to
				// storage.
				if (!p10cr.verify()) {
					throw new AppletException(AECodes.GENKEY_VERIFY_PKCS10.toString());
				}
				pkcs10 = formatPKCS10(p10cr.getDEREncoded());
				try {
					// Only PKCS12 and JKS stores are written to the computed file path; token
					// stores call store with null stream and password.
					if(keyStore.getType().equals(Storage.PKCS12.getName()) || keyStore.getType().equals(Storage.JKS.getName())) {
						try (FileOutputStream ous = new FileOutputStream(newContainer)) {
							keyStore.store(ous, password);
						}
					} else {
						keyStore.store(null, null);
					}
				} catch (Exception e) {
					if (e.getCause() instanceof KalkanException) {
						throw (KalkanException) e.getCause();
					}
					e.printStackTrace();
					throw new AppletException(AECodes.COMMON.toString());
				}
				// These checks run after the store was saved, so a failure here still leaves the
				// new key in storage.
				if(pkcs10 == null || pkcs10.isEmpty()) {
					throw new AppletException(AECodes.GENKEY_EMPTY_PKCS10.toString());
				}

				if(keyId == null || keyId.isEmpty()) {
					throw new AppletException(AECodes.GENKEY_EMPTY_KEYID.toString());
				}
				// The first key sets both results; each later key is appended after "<:>".
				if(i == 0) {
					result.setResult(pkcs10);
					result.setSecondResult(keyId);
				} else {
					result.setResult(result.getResult() + "<:>" + pkcs10);
					result.setSecondResult(result.getSecondResult() + "<:>" + keyId);
				}
			} catch (KalkanException pae) {
				throw pae;
			} catch (AppletException e) {
				throw e;
			} catch (Exception e) {
				if (e.getCause() instanceof KalkanException) {
					throw (KalkanException) e.getCause();
				}
				Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e);
				throw new AppletException(AECodes.GENKEY_COMMON.toString());
			}
		}
		return result;
	}

	/**
	 * Tokens are loaded from a stream built from the container string and files through a
	 * FileInputStream, which the finally block closes; only the file stream is closed there.
	 */
	public static KeyStore getKeyStore(final Storage storage, String container, char[] password, Provider provider) throws AppletException {
		try {
			KeyStore store = KeyStore.getInstance(storage.getName(), provider.getName());
			InputStream inputStream = null;
			if(storage.isToken()) {
				inputStream = Streams.fromString(container);
			} else {
				inputStream = new FileInputStream(container);
			}
			
			try {
				store.load(inputStream, password);
			} finally {
				if(!storage.isToken()) {
					inputStream.close();
				}
			}
			return store;
		} catch(java.io.IOException e) {
			// Matches the exact provider message for a bad PKCS12 MAC and reports a wrong password
			// with try count -1, the value callers treat as "no count".
			if(e.getMessage().equals("PKCS12 key store mac invalid - wrong password or corrupted file.")){
				throw new AppletException(AECodes.WRONG_PASSWORD.name(), -1);
			} else {
				Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e);
				// A WRONG_PIN cause yields the card's remaining tries from its "RetryCount" value
				// for the three token types listed, and -1 for the rest; other causes become
				// LOAD_KEYSTORE_ERROR.
				if(e.getCause() != null && e.getCause() instanceof KalkanException) {
					KalkanException kce = (KalkanException) e.getCause();
					if(kce.getErrorCode() == PCSCCode.WRONG_PIN) {
						if(storage.equals(Storage.KAZTOKEN) || storage.equals(Storage.KZIDCARD) || storage.equals(Storage.AKEY)){
							throw new AppletException(AECodes.WRONG_PASSWORD.name(), (Integer) kce.get("RetryCount"));
						} else {
							throw new AppletException(AECodes.WRONG_PASSWORD.name(), -1);
						}
					} else {
						throw new AppletException(AECodes.LOAD_KEYSTORE_ERROR.name());
					}
				} else {
					throw new AppletException(AECodes.LOAD_KEYSTORE_ERROR.name());
				}
			}
		} catch (Exception e) {
			// Non-IO failures, such as an unknown store type or provider, become
			// LOAD_KEYSTORE_ERROR without being logged.
			throw new AppletException(AECodes.LOAD_KEYSTORE_ERROR.name());
		}
	}

	/**
	 * Uses the same password for the store and the key entry; every failure, including a
	 * wrong-password code from getKeyStore, is replaced by COMMON, and an entry that is not a
	 * private key fails the cast and ends in COMMON too.
	 */
	public static PrivateKey getPrivateKey(final Storage storage, String storagePath, String alias, char[] password, Provider p) throws AppletException {
		KeyStore store = null;
		try {
			store = getKeyStore(storage, storagePath, password, p);
			return (PrivateKey) store.getKey(alias, password);
		} catch (Exception ex) {
			Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, ex);
			throw new AppletException(AECodes.COMMON.name());
		} finally {
			store = null;
		}
	}
	
	/**
	 * Reports rather than throws: result is TRUE when the store loads and FALSE on any load
	 * failure, not only a wrong password; the second result holds the retry count only when
	 * getKeyStore supplied one other than -1.
	 */
	public static ResultWrapper checkKeyStorePassword(final Storage storage, String container, char[] password, Provider provider) {
		KeyStore store = null;
		ResultWrapper rw = new ResultWrapper();
		try {
			store = getKeyStore(storage, container, password, provider);
			rw.setResult(Boolean.TRUE);
		} catch (AppletException e) {
			rw.setResult(Boolean.FALSE);
			Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e);
			if(e.getTryCount() != -1) {
				rw.setSecondResult(e.getTryCount());
			}
		} finally {
			store = null;
		}
		return rw;
	}

	/**
	 * Returns entries joined by "<:>", each holding signature algorithm, subject CN, alias, hex
	 * serial and issuer CN joined by "<@>"; keyType "ALL" keeps every entry, otherwise it must
	 * equal "AUTH", "SIGN" or "UNKNOWN". Order follows HashMap iteration, not key store order.
	 */
	public static String getKeyList(final Storage storage, String container, char[] password, Provider provider, String keyType) 
	throws AppletException, KalkanException {
		StringBuilder sb = new StringBuilder();
		try {
			KeyStore store = getKeyStore(storage, container, password, provider);

			if(store == null) {
				throw new AppletException(AECodes.SIGN_NULL_KEYSTORE.toString());
			}
			
			Map<String, X509Certificate> aliasCertMap = getAliasCertMapFromKeyStore(store);
			
			// Only entries with a certificate count, so a store holding just key entries is
			// reported as empty.
			if(aliasCertMap.isEmpty()) {
				System.err.println("Key Store has no certificates set.");
				throw new AppletException(AECodes.SIGN_EMPTY_STORAGE.toString());
			}
			
			Iterator<String> it = aliasCertMap.keySet().iterator();
			int counter = 0;
			while(it.hasNext()) {
				String alias = it.next();
				X509Certificate x509Certificate = aliasCertMap.get(alias);
				X509Name dn = new X509Name(x509Certificate.getSubjectDN().getName());
				X509Name issuer = new X509Name(x509Certificate.getIssuerDN().getName());

				if(!storage.equals(Storage.PKCS12) && counter == 0 && x509Certificate == null) {
					System.err.println("PKCS12 Key Store has no certificates set.");
					throw new AppletException(AECodes.SIGN_EMPTY_PKCS12_STORAGE.toString());
				}

				String algName = x509Certificate.getSigAlgName();
				String currentKeyType = "UNKNOWN";
				// The SIGN check runs after AUTH, so a certificate passing both is classed as
				// SIGN.
				if(X509Util.isAuthCert(x509Certificate)) {
					currentKeyType = "AUTH";
				}
				if(X509Util.isSignKey(x509Certificate)) {
					currentKeyType = "SIGN";
				}

				if(!(keyType.equals("ALL") || keyType.equals(currentKeyType))) {
					continue;
				}
				// counter counts only emitted entries, so the separator goes before every kept
				// entry except the first, even when earlier ones were filtered out.
				if(counter != 0) {
					sb.append("<:>");
				}
				sb.append(algName).append("<@>");
				sb.append(dn.getValues(X509Name.CN).get(0).toString()).append("<@>");
				sb.append(alias).append("<@>");
				// BigInteger.toString(16) gives lowercase hex without leading zeros.
				sb.append(x509Certificate.getSerialNumber().toString(16)).append("<@>");
				sb.append(issuer.getValues(X509Name.CN).get(0).toString());
				counter++;
			}
		} catch(AppletException e) {
			throw e;
		} catch (Exception e) {
			if (e.getCause() instanceof KalkanException) {
				throw (KalkanException) e.getCause();
			}
			Logger.getLogger(KeyStoreUtil.class.getName()).log(Level.SEVERE, null, e);
			throw new AppletException(AECodes.SIGN_COMMON.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Null or empty is rejected first; then the whole string must be ASCII letters and digits with
	 * a length limit of 8, or 32, 10 or 31 for the three named token types, e.g. the
	 * nine-character "abc123XYZ" fails on a storage with the default limit.
	 */
	private static void validateNewPassword(String newPassword, Storage storage) throws AppletException {
		if(newPassword == null || newPassword.isEmpty()) {
			System.err.println("Пустой пароль не допускается.");
			throw new AppletException(AECodes.CHANGEPASS_EMPTY_NEWPASS.toString());
		}
		
		Pattern pattern = Pattern.compile("[a-zA-Z0-9]*$"); 
		Matcher matcher = pattern.matcher(newPassword);
		int maxPinLen = 8;
		if(storage.getName().equals(Storage.KAZTOKEN.getName())){
			maxPinLen = 32;
		} else if(storage.getName().equals(Storage.ETOKEN_72K.getName())){
			maxPinLen = 10;
		} else if(storage.getName().equals(Storage.JACARTA.getName())){
			maxPinLen = 31;
		}
		if(newPassword.length() > maxPinLen || !matcher.matches()){
			System.err.println("Пароль должен содержать латинские буквы нижнего и верхнего регистров, а также цифры. Максимальная длина - " + maxPinLen + " символов.");
			throw new AppletException(AECodes.CHANGEPASS_INCORRECT_NEWPASS_PATTERN.toString());
		}
	}

	/**
	 * Only attributes that are present are checked: the first SERIALNUMBER must start with "IIN"
	 * and be 15 characters, every OU starting with "BIN" must be 15 characters while other OU
	 * values are ignored, and the first C must be exactly "KZ"; since genSubjectDN upper-cases the
	 * DN, input "kz" passes.
	 */
	private static void validateSubjectDN(X509Name dn) throws AppletException {
		final Vector<String> iinV = dn.getValues(X509Name.SERIALNUMBER);
		final Vector<String> binV = dn.getValues(X509ObjectIdentifiers.organizationalUnitName);
		final Vector<String> countryV = dn.getValues(X509ObjectIdentifiers.countryName);
		
		if (iinV.size() > 0) {
			final String iin = iinV.get(0);
			if (!(iin.startsWith("IIN") && iin.length() == 15)) {
				System.err.println("Incorrect values within DN:\nIIN = " + iin);
				throw new AppletException(AECodes.GENKEY_INCORRECT_DN_VALUE.toString());
			}
		}
		
		if (binV.size() > 0) {
			// Only OU values that start with "BIN" are checked for length
			for (String bin : binV) {
				if (bin.startsWith("BIN") && bin.length() != 15) {
					System.err.println("Incorrect values within DN:\nBIN = " + bin);
					throw new AppletException(AECodes.GENKEY_INCORRECT_DN_VALUE.toString());
				}
			}
		}
		
		if (countryV.size() > 0) {
			String country = countryV.get(0);
			if (!country.equals("KZ")) {
				System.err.println("Error: Incorrect values within DN:\nC = " + country);
				throw new AppletException(AECodes.GENKEY_INCORRECT_DN_VALUE.toString());
			}
		}
	}

	private static X509Name genSubjectDN(String oidStr, String valueStr) throws AppletException {
		String[] oids = oidStr.split("<:>");
		String[] values = valueStr.split("<:>");
		String dnStr = "";
		for (int i = 0; i < oids.length; i++) {
			if (mapRDNs.containsKey(oids[i])) {
				if(values[i].contains("\n")) {
					values[i] = values[i].replaceAll("\n", "");
				}
				dnStr += mapRDNs.get(oids[i]) + "=" + escape(values[i].trim()) + ",";
			}
		}
		if (dnStr.length() > 0) {
			dnStr = dnStr.substring(0, dnStr.length() - 1);
			dnStr = dnStr.trim().toUpperCase();
			System.out.println("DN: " + dnStr);
		} else {
			System.err.println("Error: SubjectDN is empty.");
			throw new AppletException(AECodes.GENKEY_EMPTY_DN.toString());
		}
		return new X509Name(dnStr);
	}

	private static String escape(String value) {
		// Puts a backslash before each character in the class, with $0 standing for the matched
		// character, e.g. "a.b,c" becomes "a\.b\,c".
		return value.replaceAll("[-\\[\\]{}()*+?.,\\\\^$|#\\\"]", "\\\\$0");
	}

	/**
	 * Writes the Base64 text in lines of at most 64 characters between the BEGIN and END markers,
	 * with a newline after each line but none after END; 150 Base64 characters give lines of 64,
	 * 64 and 22.
	 */
	private static String formatPKCS10(byte[] encoded) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] b64 = Base64.encode(encoded);
		int offset = 0;
		baos.write("-----BEGIN NEW CERTIFICATE REQUEST-----".getBytes());
		baos.write('\n');
		while (offset < b64.length) {
			final int len = b64.length - offset < 64 ? b64.length - offset : 64;
			baos.write(b64, offset, len);
			baos.write('\n');
			offset += len;
		}
		baos.write("-----END NEW CERTIFICATE REQUEST-----".getBytes());
		baos.close();
		return new String(baos.toByteArray());
	}

	/**
	 * Prefixes "AUTH_" to the file name unless it already starts with "AUTH_" or "auth_", e.g.
	 * "/data/k.p12" becomes "/data/AUTH_k.p12"; an already prefixed name is returned as an
	 * absolute path instead.
	 */
	private static String getRSAAUTHFileName(String s) {
		File f = new File(s);
		if (!f.getName().startsWith("AUTH_") && !f.getName().startsWith("auth_")) {
			return f.getParent() + File.separator + "AUTH_" + f.getName();
		} else {
			return f.getAbsolutePath();
		}
	}
	
	/**
	 * Aliases without a certificate are skipped, so key entries saved with the null chain from
	 * generation do not appear.
	 */
	private static Map<String, X509Certificate> getAliasCertMapFromKeyStore(KeyStore keyStore) throws IOException, KeyStoreException, NoSuchProviderException, FileNotFoundException, NoSuchAlgorithmException, CertificateException {
		Map<String, X509Certificate> result = new HashMap<String, X509Certificate>();
		Enumeration<String> aliases = keyStore.aliases();
		while(aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			if(cert != null) {
				result.put(alias, cert);
			}
		}
		return result;
	}
	
	/**
	 * Splits on commas and trims each name; if none equals cn ignoring case, cn is put first, e.g.
	 * "a.kz, b.kz" with "c.kz" gives ["c.kz", "a.kz", "b.kz"], and null or empty input gives just
	 * {cn}.
	 */
	private static String[] getSubjectAlternativeNameArray(String names, String cn) {
		if(names != null && !names.isEmpty()) {
			String[] nameArray = names.split(",");
			boolean contains = false;
			for(int i = 0; i < nameArray.length; i++) {
				nameArray[i] = nameArray[i].trim();
				if(nameArray[i].equalsIgnoreCase(cn)) {
					contains = true;
				}
			}
			if(contains) {
				return nameArray;
			} else {
				String[] newResult = new String[nameArray.length + 1];
				newResult[0] = cn;
				for(int i = 1; i < newResult.length; i++) {
					newResult[i] = nameArray[i - 1];
				}
				return newResult;
			}
		} else {
			return new String[]{cn};
		}
	}
	
}
