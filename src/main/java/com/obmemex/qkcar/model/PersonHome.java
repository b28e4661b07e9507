/*
 * Carries one user's home-page data in public string fields, counts included, plus a list of
 * Communityitem entries; it is Serializable.
 */
package com.obmemex.qkcar.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PersonHome implements Serializable{
	public String  result;
	public String userId;
	public String userName;
	public String myInfo;
	public String sex;
	public String isAction;
	public String myActionCount;
	public String fansCount;
	public String clubCount;
	public String url;
	public ArrayList<Communityitem> List;

}
