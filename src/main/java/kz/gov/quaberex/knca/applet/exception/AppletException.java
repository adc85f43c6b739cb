package kz.gov.quaberex.knca.applet.exception;

import kz.gov.quaberex.kalkan.exception.GeneralException;

/**
 * Исключитель включает в себя в качестве поля описание кода ошибки и описание ошибки.
 * 
 */
public class AppletException extends GeneralException {
	
	/**
	 * Количество оставшихся неправильных попыток ввода пароля
	 */
	private int tryCount;
	
	/**
	 * Базовый конструктор наследник от класса GeneralException
	 * @param id описание id ошибки
	 * @param classname класс в котором произошла ошибка
	 * @param method метод в котором произошла ошибка
	 * @param message описание ошибки
	 * @param previous исключитель, которое послужило причиной возникновения данного исключителя
	 */
	public AppletException(String id, String classname, String method, String message, GeneralException previous) {
		// Chains the previous exception as the cause of this one.
		super(id, classname, method, message, previous);
	}
	
	/**
	 * tryCount stays 0 here, so 0 does not tell "no attempts left" apart from "not set".
	 */
	public AppletException(String message) {
		super(message);
	}

	/**
	 * tryCount is the number of password attempts still allowed.
	 */
	public AppletException(String message, int tryCount) {
		super(message);
		this.tryCount = tryCount;
	}

	public int getTryCount() {
		return tryCount;
	}
}
