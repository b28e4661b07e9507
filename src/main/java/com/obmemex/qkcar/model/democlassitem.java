/*
 * Holds a club name and a number, both as strings, with plain getters and setters.
 */
package com.obmemex.qkcar.model;

public class democlassitem {

	private String num;
	private String clubname;
	public String getClubname() {
		return clubname;
	}
	public void setClubname(String clubname) {
		this.clubname = clubname;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
}
