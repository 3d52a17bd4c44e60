/*
 * Checked exception holding an ErrorCode, a Done result, an optional description and an optional
 * nested ServiceError. Every constructor fills these through assign. toString renders the nested
 * chain recursively through appendTo, and printStackTrace walks the same chain.
 */
package com.pelvitec.util;

@SuppressWarnings("PublicInnerClass")
public final class ServiceError extends Exception {

	private ServiceError nested = null;
	private Done result;
	private String description = null;
	private transient String[] params = null;
	private ErrorCode code;
	private Throwable cause;

	public ServiceError(ErrorCode code) {
		// Identity check: only the shared ERROR_0 object yields Done.OK. A deserialized code with
		// value 0 yields FAILED.
		assign(code, code == ErrorCode.ERROR_0 ? Done.OK : Done.FAILED, null, null);
	}

	public ServiceError(ErrorCode code, Done result, String description, ServiceError nested) {
		assign(code, result, description, nested);
	}

	public ServiceError(ErrorCode code, Done result, String description) {
		assign(code, result, description, null);
	}

	public ServiceError(ErrorCode code, Done result) {
		assign(code, result, null, null);
	}

	public ServiceError(ErrorCode code, String description) {
		assign(code, code == ErrorCode.ERROR_0 ? Done.OK : Done.FAILED, description, null);
	}

	private void assign(ErrorCode code, Done result, String description, ServiceError nested) {
		this.code = code;
		this.result = result;
		this.description = description;
		this.nested = nested;
	}

	public ErrorCode getCode() {
		return code;
	}

	/**
	 * Produces text such as Error(code=101, result=R, description='d', nested=Error(...)). The
	 * description and nested parts are left out when null.
	 */
	public void appendTo(StringBuffer buf) {
		buf.append("Error(code=");
		buf.append(code);
		buf.append(", result=");
		buf.append(result);
		if (description != null) {
			buf.append(", description='");
			buf.append(description);
			buf.append('\'');
		}
		if (nested != null) {
			buf.append(", nested=");
			nested.appendTo(buf);
		}
		buf.append(')');
	}

	public Done getResult() {
		return result;
	}

	public ServiceError getNested() {
		return nested;
	}

	public String getDescription() {
		String theOut = description;
		// When params has entries they replace the description, each in braces: {a},{b}.
		if (params != null && params.length > 0) {
			String buf = '{' + params[0] + '}';
			for (int i = 1; i < params.length; i++) {
				buf += (",{" + params[i] + '}');
			}
			theOut = buf;
		}
		return theOut;
	}

	public Throwable getCause() {
		return cause;
	}

	public void printStackTrace() {
		ServiceError outerMost = this;
		// Prints each error's own trace down the nested chain. The walk stops at the first error
		// with a cause, whose trace is printed unless its class is javax.mail.MessagingException.
		while (true) {
			outerMost.printOwnStackTrace();
			if (outerMost.cause != null) {
				if (!"javax.mail.MessagingException"
						.equals(outerMost.cause.getClass().getName())) {
					outerMost.cause.printStackTrace();
				}
				break;
			}
			if (outerMost.nested != null) {
				outerMost = outerMost.nested;
				continue;
			}
			break;
		}
	}

	// Prints only this error's own stack trace, without walking the nested chain.
	private void printOwnStackTrace() {
		super.printStackTrace();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(100);
		appendTo(buffer);
		return buffer.toString();
	}

}
