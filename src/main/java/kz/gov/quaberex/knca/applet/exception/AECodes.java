package kz.gov.quaberex.knca.applet.exception;

/**
 * Enum для описания кодов возникающих ошибок в приложении
 */

public enum AECodes {
 
	/**
	 * Inserting a constant shifts the ordinal() of every later one. Add new codes at the end if
	 * anything stores or compares ordinals.
	 */
	COMMON,
	WRONG_PASSWORD,
	
	LOAD_KEYSTORE_ERROR,
	UNKNOWN_SIG_ALG,
	
	
	//------------------------//
	// Генерация ключей CODES //
	//------------------------//
	
	GENKEY_UNKNOWN_ALG,
	GENKEY_EMPTY_DN,
	GENKEY_INCORRECT_DN_VALUE,
	GENKEY_COMMON,
	GENKEY_VERIFY_PKCS10,
	GENKEY_EMPTY_PKCS10,
	GENKEY_EMPTY_KEYID,
	GENKEY_WRONG_PASSWORD,
	GENKEY_CANCEL,
	
	//-------------------//
	// PKCS#12 CODES //
	//-------------------//

    SETCERT_CANCEL,
    SETCERT_WRONG_PASSWORD,
    SETCERT_COMMON,
    
    SETCERT_P12_FILE_NOT_FOUND,
    
	//---------------------//
	// ChangePass CODES //
	//---------------------//
	
	CHANGEPASS_WRONG_PASSWORD,
	CHANGEPASS_EMPTY_NEWPASS,
	CHANGEPASS_COMMON,
	
	CHANGEPASS_INCORRECT_NEWPASS_PATTERN,
	
	CHANGEPASS_CONTAINS_EMPTY_ALIAS,
	
	CHANGEPASS_NULL_KEYSTORE,
	
	
	//--------------//
	// SIGN CODES //
	//--------------//
	
	SIGN_NULL_KEYSTORE,
	SIGN_EMPTY_STORAGE, 
	SIGN_EMPTY_PKCS12_STORAGE,
	SIGN_WRONG_PASSWORD,
	SIGN_COMMON,
	SIGN_CANCEL,
	
	//--------------------//
	// TOKEN CHOOSE CODES //
	//--------------------//
	TOKEN_CHOOSE_CANCEL,
	COMMON_CHOOSE_TOKEN_ERROR,
	

	XML_PARSE_EXCEPTION,
	BAD_XML_FORMAT,
	SIGNATURE_ELEMENT_NOT_FOUND_WITHIN_XML,
	
	//--------------------//
	// PKCS#11 CODES	  //
	//--------------------//
	EMPTY_SLOT,
	/**
	 * Has the same name as AppletConstants.UNKNOWN_SMARTCARD, so AECodes.valueOf on that string
	 * returns this constant.
	 */
	UNKNOWN_SMARTCARD,

	//--------------------//
	// Кодировщик         //
	//--------------------//
	UNKNOWN_STORAGE,
	
	//--------------------//
	// Генератор ключа    //
	//--------------------//
	EXTENSIONS_AUTHORITY_INFORMATION_ACCESS_COMMON,
	EXTENSIONS_AUTHORITY_KEY_IDENTIFIER_COMMON,
	EXTENSIONS_BASIC_CONSTRAINTS_COMMON,
	EXTENSIONS_CRL_DISTRIBUTION_POINT_COMMON,
	EXTENSIONS_CERTIFICATE_POLICY_COMMON,
	EXTENSIONS_EXTENDED_KEY_USAGE_COMMON,
	EXTENSIONS_FRESHEST_CRL_COMMON,
	EXTENSIONS_KNCA_ADMIN_COMMON,
	EXTENSIONS_KNCA_MANAGER_COMMON,
	EXTENSIONS_KNCA_TRUSTED_OPERATOR_COMMON,
	EXTENSIONS_KEY_USAGE_COMMON,
	GENEXTENSION_CANCEL,

	//--------------------//
	// Прочее             //
	//--------------------//
	LOAD_SLOT_LIST_EXCEPTION,
	RDN_NOT_FOUND,
	
	EMPTY_KEY_LIST,
	GETPUBLICPART_EXCEPTION,
	SIGNATURE_VALIDATION_ERROR,
	/**
	 * Возникает при возникновении ошибки во время исполнения метода в котором вызван Java Native
	 * функция Java AccessController.doPrivileged()
	 */
	PRIVILEGED_ACTION_EXCEPTION,
	// Разное
	FILE_READ_ERROR,
	// Регистрация
	GENKEY_KZIDCARD_INCORRECT_PERSONALINFO,
	UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION,
	// Поиск сертификата по alias
	ALIAS_NOT_FOUND,
	UNKNOWN_KNCA_CERTIFICATE_TYPE,
	BLOCKED_KEYSTORE_PASSWORD,
	KEYSTORE_FILE_NOT_FOUND,
	INAPPROPRIATE_CERT,  // Неуместный сертификат
	/**
	 * Generic cancel code. It sits alongside the per-operation ones: GENKEY_CANCEL,
	 * SETCERT_CANCEL, SIGN_CANCEL, TOKEN_CHOOSE_CANCEL and GENEXTENSION_CANCEL.
	 */
	CANCEL,
}
