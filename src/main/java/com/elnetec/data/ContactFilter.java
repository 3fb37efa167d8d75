package com.elnetec.data;

/**
 * Fields are package-private, so only code in com.elnetec.data can set them.
 */
public class ContactFilter{
	String name;
	String phone;

	public ContactFilter(){
	}
}
