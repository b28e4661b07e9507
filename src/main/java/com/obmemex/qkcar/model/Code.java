/*
 * Holds a result string and a message string; the accessors are named Coderesult and Codemessage
 * while the fields are result and message.
 */
package com.obmemex.qkcar.model;

public class Code {

	private String message;
	private String result;
	public String getCoderesult() {
		return result;
	}
	public void setCoderesult(String coderesult) {
		this.result = coderesult;
	}
	public String getCodemessage() {
		return message;
	}
	public void setCodemessage(String codemessage) {
		this.message = codemessage;
	}
}
