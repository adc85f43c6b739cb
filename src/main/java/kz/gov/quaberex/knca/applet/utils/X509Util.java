package kz.gov.quaberex.knca.applet.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.reference.KNCACertificateType;

/**
 * Вспомогательный класс для работы с объектом X509Certificate
 */
public class X509Util {

    /**
     * Парсит представление PEM сертификата в объект X509Certificate
     *
     * @param pem строка содержащая представление PEM сертификата
     * @param p экземпляр JCE провайдера
     * @return возвращает объект X509Certificate
     * @throws CertificateException если не удается перобразовать
     *                              PEM представление в объект X509Certificate
     */
    public static X509Certificate parsePemToX509Certificate(String pem, Provider p)
            throws CertificateException {
        // The default charset is enough because PEM text is ASCII.
        ByteArrayInputStream stream = new ByteArrayInputStream(pem.getBytes());
        // Parsing uses the given provider, not the platform default.
        CertificateFactory cf = CertificateFactory.getInstance("X509", p);
        return (X509Certificate) cf.generateCertificate(stream);
    }

    /**
     * Получает Индентификатор открытого ключа Х509 сертификата
     * @param x509Certificate экземпляр X509Certificate
     * @param provider экземпляр JCE провайдера
     * @return Индентификатор открытого ключа Х509 сертификата 
     * @throws CertificateException
     *             если не удалось прочитать Х509 сертификат
     * @throws IOException
     *             стандартная ошибка ввода вывода
     */
    public static String getKeyId(X509Certificate x509Certificate, Provider provider)
            throws CertificateException, IOException {

        ByteArrayInputStream inStream = new ByteArrayInputStream(x509Certificate.getExtensionValue("2.5.29.14"));
        ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
        DEROctetString os = (DEROctetString)asnInputStream.readObject();
        inStream = new ByteArrayInputStream(os.getOctets());
        asnInputStream = new ASN1InputStream(inStream);
        os = (DEROctetString) asnInputStream.readObject();
        // Hex of the raw identifier bytes; a 20-byte identifier gives 40 characters.
        String res = Hex.encodeStr(os.getOctets());
        if (inStream != null) {
            inStream.close();
        }
        if (asnInputStream != null) {
            asnInputStream.close();
        }
        return res;
    }

    /**
     * Проверка экземпляра на наличия конкретной расширеной области
     * применения ключа
     *
     * @param cert          проверяемый экземпляр X509Certificate
     * @param extKeyUsageOid OID расширенной области применения ключа
     * @return true если экземпляр X509Certificate содержит расширеную
     *         область применения ключа
     * @throws CertificateParsingException 
     *             Ошибка извлечения данных сертификата при переобразовании в
     *             ASN объекты
     */
    public static boolean containsExtKeyUsage(X509Certificate cert, String extKeyUsageOid)
            throws CertificateParsingException {
        // Null means the certificate has no extended key usage extension, which counts as not
        // containing the OID.
        if (cert.getExtendedKeyUsage() != null) {
            for (String exKeyUsage : cert.getExtendedKeyUsage()) {
                // Exact match on dotted OID strings.
                if (exKeyUsage.equals(extKeyUsageOid))
                    return true;
            }
        }
        return false;
    }

    /**
     * Проверяет явлется ли данный сертификат сертификатом аунтефикации
     *
     * @param cert       проверяемый сертификат
     * @return true если это сертификат аутентификации
     */
    public static boolean isAuthCert(X509Certificate cert)
            throws CertificateParsingException, IOException, ProviderUtilException {

        // The type set comes from the provider utility of the same class name. A certificate may
        // carry several types, so this check and isSignKey are independent.
        Set<KNCACertificateType> types = kz.gov.quaberex.provider.utils.X509Util.getKNCACertificateType(cert);
        for (KNCACertificateType type : types) {
            if (type.equals(KNCACertificateType.AUTHENTICATION)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Проверяет явлется ли данный сертификат сертификатом подписи ключа
     *
     * @param cert       проверяемый сертификат
     * @return true если это сертификат ЭЦП
     */
    public static boolean isSignKey(X509Certificate cert) throws ProviderUtilException,
            CertificateParsingException, IOException {

        // Only SIGNATURE counts; a certificate typed only AUTHENTICATION returns false.
        Set<KNCACertificateType> types = kz.gov.quaberex.provider.utils.X509Util.getKNCACertificateType(cert);
        for (KNCACertificateType type : types) {
            if (type.equals(KNCACertificateType.SIGNATURE))
                return true;
        }

        return false;
    }


    /**
     * Получить Х509 сертификат алиаса ключа сховища ключей носителя ключей.
     *
     * @param storage     тип носителя ключей.
     * @param storagePath путь к носителю ключей.
     * @param alias       алиас ключа.
     * @param password    пароль для доступа к ключам.
     * @param p           экземпляр JCE провайдера.
     * @return Х509 сертификат.
     * @throws AppletException
     *         кастомное исключение для аплета.         
     */
    public static X509Certificate getX509CertificateFromKeystore(Storage storage, String storagePath, String alias, char[] password, Provider p) throws AppletException {
        try {
            // A KeyStoreException is logged and rethrown as an AppletException with code COMMON;
            // the original exception is not attached.
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, storagePath, password, p);
            // Null when the alias is absent. Throws ClassCastException if the entry holds a
            // certificate that is not X.509.
            X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
            return x509Certificate;

        } catch (KeyStoreException ex) {
            Logger.getLogger(X509Util.class.getName()).log(Level.SEVERE, null, ex);
            throw new AppletException(AECodes.COMMON.name());
        }
    }  
    
        /**
         * Получить значение (value) конкретного объекта
         * (identifier) Distinguished Name (DN) по его позиции.
         * Например, для CN первого значения:
         * X509Util.getRdn(x509Name, X509Name.CN, 0)
         * 
         * @param x509Name
         *            - Distinguished Name (DN).
         * @param identifier
         *           - конкретный объект (identifier) DN.
         * @param index 
         *           - позиция в массиве.
         * @return значение (value) для X509Name.identifier по позиции index.
         */
        public static String getRdn(X509Name x509Name, DERObjectIdentifier identifier, int index){
            
            // The index is zero-based and counts only the values of the given attribute; an index
            // past the last value makes the list lookup throw.
            return x509Name.getValues(identifier).get(index).toString();
        }  
}
