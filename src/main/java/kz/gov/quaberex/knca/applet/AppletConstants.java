package kz.gov.quaberex.knca.applet;

/**
 * Класс объединяет в себе все используемые значения констант
 */
public class AppletConstants {
	
	/**
	 * Версия апплета
	 */
	public static final int APPLET_VERSION = 1;
	
	/**
	 * Разделитель данных в токенах, используемых при подписи
	 */
	public static final String TOKEN_SEPERATOR = "<:>";
	
	/**
	 * Разделитель атрибутов распределенных имен (RDN)
	 */
	public static final String RDN_SEPERATOR = TOKEN_SEPERATOR;
	
	/**
	 * Same value as TOKEN_SEPERATOR ("<:>"), so a list joined with this marker splits at the same
	 * places as a token. Entries must not themselves contain "<:>", or splitting yields extra
	 * parts.
	 */
	public static final String KEY_LIST_SEPERATOR = "<:>";
	/**
	 * Details inside one list entry use a different marker ("<@>"). A key list can then be split
	 * on "<:>" first and each entry on "<@>" without the two levels mixing.
	 */
	public static final String KEY_DETAILS_SEPERATOR = "<@>";

	
	/**
	 * Маркер для всех возможных ключей
	 */
	public static final String KEY_TYPE_ALL = "ALL";

	/**
	 * Маркер для поиска ключей аутентификаци
	 */
	public static final String KEY_TYPE_AUTH = "AUTH";
	
	/**
	 * Маркер для поиска ключей подписи
	 */
	public static final String KEY_TYPE_SIGN = "SIGN";
	
	/**
	 * Маркер для поиска ключей входа
	 */
	public static final String KEY_TYPE_INAUTH = "INAUTH";
	
	/**
	 * Маркер для поиска ключей подписи с целью входа
	 */
	public static final String KEY_TYPE_INSIGN = "INSIGN";
	
	/**
	 * Маркер для неизвестных ключей
	 */
	public static final String KEY_TYPE_UNKNOWN = "UNKNOWN";
	
	/**
	 * Идентификатор для неизвестного смарт-карт носителя
	 */
	public static final String UNKNOWN_SMARTCARD = "UNKNOWN_SMARTCARD";
	
	/**
	 * Кодировка в байтовой последовательности
	 */
	public static final String UTF_8_ENCODING = "UTF-8";
	
	/**
	 * Расширение файла p12
	 */
	public static final String P12_EXTENSION = ".p12";
	
	/**
	 * Расширение файла jks
	 */
	public static final String JKS_EXTENSION = ".jks";
	
	/**
	 * Префикс названия файла c ключом RSA
	 */
	public final static String RSA_FILE_PREFIX = "RSA_";
	
	/**
	 * Префикс названия файла c ключом GOST
	 */
	public final static String GOSTKZ_FILE_PREFIX = "GOSTKZ_";
	
	/**
	 * Стартовый маркер запроса на сертификат
	 */
	public final static String BEGIN_NEW_CR = "-----BEGIN NEW CERTIFICATE REQUEST-----";
	
	/**
	 * Финальный маркер запроса на сертификат
	 */
	public final static String END_NEW_CR = "-----END NEW CERTIFICATE REQUEST-----";

	/**
	 * OID расширения Extended Key Usage идентифицирующий ключ аутентификации  
	 */
	public final static String EXT_KEY_USAGE_SSL_CLIENT_OID = "1.3.6.1.5.5.7.3.2";
	
	/**
	 * Паттерн пароля контейнера ключа
	 */
	public final static String INTERNAL_SYSTEM_PASSWORD_TEMPLATE = "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#$^+=!*()@%&_-]).{8,32}$";
	
	/**
	 * Паттерн пароля контейнера ключа с целью ввода человеком
	 */
	public final static String USER_PASSWORD_TEMPLATE = "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{6,32}$";
	
}
