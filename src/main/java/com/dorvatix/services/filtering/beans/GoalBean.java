/*
 * Holds a conid and conp fixed at construction, plus a currency and value that start as an empty
 * string and zero and can be set afterwards.
 */
package com.dorvatix.services.filtering.beans;

public class GoalBean {

	private String conCurrency="";
	private float conValue=0;
	private String conid;
	private String conp;
	
	
	public GoalBean(String conid, String conp) {
		this.conid = conid;
		this.conp = conp;
	}
	public String getConid() {
		return conid;
	}
	public String getConp() {
		return conp;
	}
	public String getConCurrency() {
		return conCurrency;
	}
	public void setConCurrency(String conCurrency) {
		this.conCurrency = conCurrency;
	}
	public float getConValue() {
		return conValue;
	}
	public void setConValue(float conValue) {
		this.conValue = conValue;
	}
	
}
