package kz.gov.quaberex.knca.applet;

/**
 * Wrapper для возврата результата выполнения метода.
 * Позволяет возвращать два результата одновременно.
 * Первый результат - это значение возвращаемое методом getResult().
 * Второй результат - это значение возвращаемое методом getSecondResult()
 * в случае необходимости. По умолчанию null.
 */

public class ResultWrapper {
 
	/**
	 * Stays null when the one-argument constructor is given null. Only the no-argument constructor
	 * sets "NONE".
	 */
	private String errorCode;
	private Object result;
	private Object secondResult;
	
	public ResultWrapper(String errorCode, Object result) {
		this.errorCode = errorCode;
		this.result = result;
	}
	
	/**
	 * Leaves result and secondResult null until the setters are called.
	 */
	public ResultWrapper(String errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * "NONE" marks a result without an error. The other constructors store whatever code they are
	 * given.
	 */
	public ResultWrapper() {
		this.errorCode = "NONE";
		this.result = null;
		
	}

	public Object getResult() {
		return result;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Object getSecondResult() {
		return secondResult;
	}

	public void setSecondResult(Object secondResult) {
		this.secondResult = secondResult;
	}

	public void setResult(Object result) {
		this.result = result;
	}
	
	/**
	 * Null members are printed as the text "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Wrapped result:\n");
		sb.append("\t Result: " + getResult() + "\n");
		sb.append("\t Second result: " + getSecondResult() + "\n");
		sb.append("\t Error code: " + getErrorCode() + "\n");
		
		return sb.toString();
	}
}
