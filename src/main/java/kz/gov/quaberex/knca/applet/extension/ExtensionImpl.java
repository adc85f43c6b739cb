package kz.gov.quaberex.knca.applet.extension;

import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.x509.AccessDescription;
import kz.gov.quaberex.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.quaberex.kalkan.asn1.x509.BasicConstraints;
import kz.gov.quaberex.kalkan.asn1.x509.CRLDistPoint;
import kz.gov.quaberex.kalkan.asn1.x509.DisplayText;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPoint;
import kz.gov.quaberex.kalkan.asn1.x509.DistributionPointName;
import kz.gov.quaberex.kalkan.asn1.x509.ExtendedKeyUsage;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.KeyUsage;
import kz.gov.quaberex.kalkan.asn1.x509.PolicyInformation;
import kz.gov.quaberex.kalkan.asn1.x509.PolicyQualifierId;
import kz.gov.quaberex.kalkan.asn1.x509.PolicyQualifierInfo;
import kz.gov.quaberex.kalkan.asn1.x509.UserNotice;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.kalkan.x509.extension.AuthorityKeyIdentifierStructure;
import kz.gov.quaberex.knca.applet.utils.X509Util;

/**
 * Данный класс предназначен для способствует формированию расширения сертификата
 * для создаваемого запроса на формирование сертификата.
 */
public class ExtensionImpl {
 
	/**
	 * Базовый префикс, для всех OID специфических для РК.
	 */
	public static final String KNCA_OID = "1.2.398.3.3";
	
	/**
	 * Список поддерживаемых расширений
	 */
	public static final List<String> extensionList = Arrays.asList(
			"2.5.29.15",
			"2.5.29.37",
			"2.5.29.35",
			"2.5.29.31",
			"2.5.29.46",
			"2.5.29.19",
			"1.3.6.1.5.5.7.1.1",
			KNCA_OID+".3.2.1",
			KNCA_OID+".3.2.4",
			KNCA_OID+".3.2.2",
			"2.5.29.32"
			);
	/**
	 * Провадйер
	 */
	protected Provider provider;
	/**
	 * These are plain HashMaps: public, mutable, with unspecified iteration order.
	 */
	public static final Map<String, String> aiaOidMap;
	public static final Map<String, String> extendedKeyUsageMap;
	public static final Map<String, Integer> keyUsageMap;
	static {
		// Keys are short names. Values are the access method OIDs that AccessDescriptionParam
		// expects.
		aiaOidMap = new HashMap<String, String>();
		aiaOidMap.put("caIssuers", "1.3.6.1.5.5.7.48.2");
		aiaOidMap.put("ocsp", "1.3.6.1.5.5.7.48.1");
		
		extendedKeyUsageMap = new HashMap<String, String>();
		extendedKeyUsageMap.put("01_id_kp_serverAuth", KeyPurposeId.id_kp_serverAuth.getId());
		extendedKeyUsageMap.put("02_id_kp_clientAuth", KeyPurposeId.id_kp_clientAuth.getId());
		extendedKeyUsageMap.put("03_id_kp_codeSigning", KeyPurposeId.id_kp_codeSigning.getId());
		extendedKeyUsageMap.put("04_id_kp_emailProtection", KeyPurposeId.id_kp_emailProtection.getId());
		extendedKeyUsageMap.put("08_id_kp_timeStamping", KeyPurposeId.id_kp_timeStamping.getId());
		extendedKeyUsageMap.put("09_id_kp_OCSPSigning", KeyPurposeId.id_kp_OCSPSigning.getId());
		extendedKeyUsageMap.put("10_id_fl", "1.2.398.3.3.4.1.1");
		extendedKeyUsageMap.put("11_id_fl_is", "1.2.398.3.3.4.1.1.1");
		extendedKeyUsageMap.put("20_id_ul", "1.2.398.3.3.4.1.2");
		extendedKeyUsageMap.put("21_id_ul_head", "1.2.398.3.3.4.1.2.1");
		extendedKeyUsageMap.put("22_id_ul_signer", "1.2.398.3.3.4.1.2.2");
		extendedKeyUsageMap.put("23_id_ul_finance_signer", "1.2.398.3.3.4.1.2.3");
		extendedKeyUsageMap.put("24_id_ul_pd", "1.2.398.3.3.4.1.2.4");
		extendedKeyUsageMap.put("25_id_ul_employee", "1.2.398.3.3.4.1.2.5");
		extendedKeyUsageMap.put("26_id_ul_is", "1.2.398.3.3.4.1.2.6");
		extendedKeyUsageMap.put("51_id_knca_admin", "1.2.398.3.3.4.2.1");
		extendedKeyUsageMap.put("52_id_knca_manager", "1.2.398.3.3.4.2.2");
		extendedKeyUsageMap.put("53_id_knca_operator", "1.2.398.3.3.4.2.3");
		// The prefix "01" is used on three keys, so the number alone does not identify an entry.
		// Look entries up by the whole key.
		extendedKeyUsageMap.put("01_id_remote_identification", "1.2.398.3.3.4.3.2");
		extendedKeyUsageMap.put("01_id_digital_id", "1.2.398.3.3.4.3.2.1");
		extendedKeyUsageMap.put("70_id_is_k2", "1.2.398.5.19.1.2.2.1");
		extendedKeyUsageMap.put("80_id_rf_selected", "1.2.643.6.3.1.1");
		extendedKeyUsageMap.put("81_id_rf_person", "1.2.643.6.3.1.2.2");
		extendedKeyUsageMap.put("82_id_rf_company", "1.2.643.6.3.1.2.1");
		extendedKeyUsageMap.put("83_id_rf_order_placeMember", "1.2.643.6.3.1.3.1");
		extendedKeyUsageMap.put("84_id_rf_auth_administrator", "1.2.643.6.3.1.4.1");
		extendedKeyUsageMap.put("85_id_rf_auth_specialist", "1.2.643.6.3.1.4.2");
		extendedKeyUsageMap.put("86_id_rf_auth_specialistSignContract", "1.2.643.6.3.1.4.3");
		
		
		// Values are KeyUsage bit masks. OR the chosen ones together and pass the sum to
		// genKeyUsage.
		keyUsageMap = new HashMap<String, Integer>();
		keyUsageMap.put("digitalSignature", KeyUsage.digitalSignature);
		keyUsageMap.put("nonRepudiation", KeyUsage.nonRepudiation);
		keyUsageMap.put("keyEncipherment", KeyUsage.keyEncipherment);
		keyUsageMap.put("dataEncipherment", KeyUsage.dataEncipherment);
		keyUsageMap.put("keyAgreement", KeyUsage.keyAgreement);
		keyUsageMap.put("keyCertSign", KeyUsage.keyCertSign);
		keyUsageMap.put("cRLSign", KeyUsage.cRLSign);
		keyUsageMap.put("encipherOnly", KeyUsage.encipherOnly);
		keyUsageMap.put("decipherOnly", KeyUsage.decipherOnly);
	}
	
	/**
	 * Only genAuthorityKeyIdentifier uses the provider, to parse the PEM certificate.
	 */
	public ExtensionImpl(Provider provider) {
		this.provider = provider;
	}
	
	/**
	 * Метод предназначен для преобразования списка ссылок на сертификат издателя
	 * и http-ссылок на онлайн-сервис статуса сертификата в двоичное и закодированное в Base64 представление
	 * расширения сертификата.
	 * Элементом в списке выступает класс {@link AccessDescriptionParam}, который
	 * определяет OID. Оба варианта OID собраны в карте {@linkplain ExtensionImpl#aiaOidMap}
	 * Человек на который рассчитан {@linkplain ExtensionImpl данный класс} должен выбирать необходимый.
	 * @param params Параметры расширения
	 * @return Закодированное расширение
	 * @throws IOException
	 */
	public String genAuthorityInformationAccess(List<AccessDescriptionParam> params) throws IOException {
			// One AccessDescription per parameter, kept in list order. A null list fails at
			// size().
			ASN1Encodable[] ae = new ASN1Encodable[params.size()];
			int counter = 0;
			for (AccessDescriptionParam param : params) {
				DERObjectIdentifier doi = new DERObjectIdentifier(param.getAccessMethodOid());
				// The URI text is not checked here; it is stored as given.
				GeneralName gn = new GeneralName(GeneralName.uniformResourceIdentifier, param.getAccessURI());
				ae[counter] = new AccessDescription(doi, gn);
				counter++;
			}
			AuthorityInformationAccess aia = new AuthorityInformationAccess(new DERSequence(ae));
			
			// Base64 output is ASCII, so decoding it with the platform default charset gives the
			// same text on ASCII-compatible platforms.
			return new String(Base64.encode(aia.getEncoded()));
	}
	
	/**
	 * Метод предназначен для формирования бинарного представления расширения AuthorityKeyIdentifier, используемого для предоставления идентификатора пары ключей, принадлежащих издателю сертификата.
	 * Как правило, для получения данного расширения используется сертификат издателя, из которого расширение SubjectKeyIdentifier извлекается и переносится в соответствующее расширение AuthorityKeyIdentifier.
	 * @param caCertPem сертификат издателя в формате PEM
	 * @return Закодированное в Base64 расширение
	 * @throws CertificateParsingException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public String genAuthorityKeyIdentifier(String caCertPem) throws CertificateParsingException, CertificateException, IOException {
		// The PEM is parsed through the provider. Parse errors propagate as CertificateException.
		AuthorityKeyIdentifierStructure akis = new AuthorityKeyIdentifierStructure(X509Util.parsePemToX509Certificate(caCertPem, provider));
		
		return new String(Base64.encode(akis.getEncoded()));
	}
	
	/**
	 * Метод предназначен для формирования бинарного представления расширения BasicConstraints,
	 * используемого для обозначения политики в отношении цепи сертификации.
	 * @param isCa <code>true</code> - если сертификат принадлежит центру сертификации.
	 * @param count Максимальная цепочка сертификатов, для которой от текущего сертификата
	 * является удостоверяющим. Для сертификата конечного субъекта - <code>null</code>.
	 * @return Закодированное в Base64 расширение
	 * @throws IOException
	 */
	public String genBasicConstraints(boolean isCa, Integer count) throws  IOException {
		BasicConstraints bc;
		// Whenever count is set, isCa is ignored, even for (false, 0).
		if (count != null) {
			bc = new BasicConstraints(count);
		} else {
			// Without count, the constraint carries no path length.
			bc = new BasicConstraints(isCa);
		}
		return new String(Base64.encode(bc.getEncoded()));
	}
	/**
	 * Метод предназначен для формирования бинарного представления расширения CertificatePolicies,
	 * имеющего следующую структуру:
	 * <pre>
	 * CertificatePolicies ::= Sequence SIZE (1..MAX) OF PolicyInformation
	 * </pre>
	 * Текущий метод получает список документов в формате {@linkplain CertificatePoliciesParam}.
	 * @param params список объектов {@linkplain CertificatePoliciesParam}  
	 * @return Закодированное в Base64 расширение
	 * @throws IOException
	 */
	public String genCertificatePolicies(List<CertificatePoliciesParam> params) throws IOException {
		// One PolicyInformation per parameter, in list order.
		ASN1Encodable[] aeArray = new ASN1Encodable[params.size()];
		int c = 0;
		for (CertificatePoliciesParam param : params) {
			ASN1Sequence ias = null;
			// With null or empty details, ias stays null and no qualifiers are written.
			if (param.getDetails() != null && param.getDetails().size() > 0) {
				ASN1Encodable[] iaeArray = new ASN1Encodable[param.getDetails().size()];
				int ic = 0;
				for (CertificatePoliciesParamDetail pd : param.getDetails()) {
					PolicyQualifierInfo pqi;
					// Only the CPS qualifier is passed as a bare value. Any other type becomes a
					// user notice with explicit text and no notice reference.
					if (pd.getType().getId().equals(PolicyQualifierId.id_qt_cps.toString())) {
						pqi = new PolicyQualifierInfo(pd.getValue());
					} else {
						pqi =  new PolicyQualifierInfo(new DERObjectIdentifier(pd.getType().getId()), new UserNotice(null, pd.getValue()));
					}
					iaeArray[ic] = pqi;
					ic++;
				}
				ias = new DERSequence(iaeArray);
			}
			PolicyInformation pi = new PolicyInformation(new DERObjectIdentifier(param.getObjectId()), ias);
			aeArray[c] = pi;
			c++;
		}
		
		
		return new String(Base64.encode(new DERSequence(aeArray).getEncoded()));
	}
	
	public String genCrlDistributionPoint(List<String> uris) throws IOException, CertificateParsingException {
		// All URIs go into the fullName of a single DistributionPoint rather than one point per
		// URI.
		GeneralName[] names = new GeneralName[uris.size()];
		int counter = 0;
		for (String uri : uris) {
			names[counter] = new GeneralName(GeneralName.uniformResourceIdentifier, uri);
			counter++;
		}
		GeneralNames generalNames = new GeneralNames(new DERSequence(names));
		DistributionPointName dpn = new DistributionPointName(generalNames);
		// Reasons and cRLIssuer are left absent.
		DistributionPoint dp = new DistributionPoint(dpn, null, null);
		
		DistributionPoint[] dpoints = {dp};
		CRLDistPoint crldp = new CRLDistPoint(dpoints);
		
		return new String(Base64.encode(crldp.getEncoded()));
	}
	
	/**
	 * Each value must be a dotted OID string, such as a value of extendedKeyUsageMap, not its key.
	 * The Vector keeps input order.
	 */
	public String genExtendedKeyUsage(List<String> values) throws IOException {
		Vector<KeyPurposeId> vector = new Vector<KeyPurposeId>(); 
		for (String value : values) {
			vector.add(new KeyPurposeId(value));
		}
		
		ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(vector);
		return new String(Base64.encode(extendedKeyUsage.getEncoded()));
	}
	
	/**
	 * For the same URIs this yields bytes identical to genCrlDistributionPoint. Only the extension
	 * OID the result is placed under differs.
	 */
	public String genFreshestCrl(List<String> uris) throws IOException, CertificateParsingException {
		GeneralName[] names = new GeneralName[uris.size()];
		int counter = 0;
		for (String uri : uris) {
			names[counter] = new GeneralName(GeneralName.uniformResourceIdentifier, uri);
			counter++;
		}
		GeneralNames generalNames = new GeneralNames(new DERSequence(names));
		DistributionPointName dpn = new DistributionPointName(generalNames);
		DistributionPoint dp = new DistributionPoint(dpn, null, null);
		
		DistributionPoint[] dpoints = {dp};
		CRLDistPoint crldp = new CRLDistPoint(dpoints);
		
		return new String(Base64.encode(crldp.getEncoded()));
	}
	
	/**
	 * The same DisplayText encoding is produced whatever extension the value is used for.
	 */
	public String genKNCAUserExt(String value) throws IOException {
		DisplayText displayText = new DisplayText(DisplayText.CONTENT_TYPE_UTF8STRING, value);
		return new String(Base64.encode(displayText.getEncoded()));
	}
	
	/**
	 * val is a bit mask built from keyUsageMap values, e.g. digitalSignature | nonRepudiation.
	 */
	public String genKeyUsage(int val) throws IOException {
		KeyUsage keyUsage = new KeyUsage(val);
		return new String(Base64.encode(keyUsage.getEncoded()));
	}
	
}
