/*
 * Serializable holder for a license contract's status (a color, an expiry date, a day count and a
 * popup duration in seconds), with helpers that derive milliseconds and whether the contract still
 * holds.
 */
package com.peldatec.common.data;

import java.io.Serializable;
import java.util.Date;

public class LicenseContractResponse implements Serializable{
	
	public static final String RED	  		= "red";	public static final String YELLOW	 	= "yellow";
	public static final String BLACK			= "black";	public static final String GREEN 	 	= "green";
	
	private String color;
	private Date dateExpired;
	private int days;
	private int seconds;
	
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public Date getDateExpired() {
		return dateExpired;
	}
	public void setDateExpired(Date dateExpired) {
		this.dateExpired = dateExpired;
	}
	public int getDays() {
		return days;
	}
	public void setDays(int days) {
		this.days = days;
	}
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}	
	/**
	 * Converts the stored seconds to milliseconds, e.g. 5 gives 5000.
	 */
	public int getPopupMilliSeconds() {
		return getSeconds()*1000;
	}

	/**
	 * True only for green or yellow, compared ignoring case; red, black, any other text or a null
	 * color give false.
	 */
	public boolean inContract() {
		return (GREEN.equalsIgnoreCase(getColor()) || YELLOW.equalsIgnoreCase(getColor()));
	}
}
