/*
 * Holds one search condition: a condition key and value, an optional type key and value, an
 * entered value, an input type, a JSONObject of types and two default list positions. Two
 * constructors fill different subsets, and toString returns the entered value, so anything that
 * renders the object through toString, such as a plain ArrayAdapter, shows that value.
 */
package com.elbefen.medicalcenter.content;

import org.json.JSONObject;

public class SearchConditions {
	String condition_value = "";
	String condition_key = "";
	String type_value = "";
	/**
	 * type_key and inputType have no initializer, so they start as null, while the other strings
	 * start empty.
	 */
	String type_key ;
	String value = "";
	
	String inputType;
	
	/**
	 * Both default positions start at 0 and change only through their setters; neither constructor
	 * sets them.
	 */
	int defaultConditionPosition = 0;
	
	int defaultTypePosition = 0;

	JSONObject typeObj;
	public SearchConditions(String condition_key, String condition_value,
			String type_key, String type_value, String value,String inputType,JSONObject typeObj) {
		super();
		this.condition_value = condition_value;
		this.condition_key = condition_key;
		this.type_value = type_value;
		this.type_key = type_key;
		this.value = value;
		this.inputType = inputType;
		this.typeObj = typeObj;
	}
	/**
	 * The short constructor leaves type_key null and type_value and value at their empty initial
	 * values, so toString returns that empty value until setValue is called.
	 */
	public SearchConditions(String condition_key, String condition_value,
			String inputType,JSONObject typeObj) {
		super();
		this.condition_value = condition_value;
		this.condition_key = condition_key;
		this.typeObj = typeObj;
		this.inputType = inputType;
	}
	public String getCondition_value() {
		return condition_value;
	}
	public void setCondition_value(String condition_value) {
		this.condition_value = condition_value;
	}
	public String getCondition_key() {
		return condition_key;
	}
	public void setCondition_key(String condition_key) {
		this.condition_key = condition_key;
	}
	public String getType_value() {
		return type_value;
	}
	public void setType_value(String type_value) {
		this.type_value = type_value;
	}
	public String getType_key() {
		return type_key;
	}
	public void setType_key(String type_key) {
		this.type_key = type_key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public JSONObject getTypeObj() {
		return typeObj;
	}
	public void setTypeObj(JSONObject typeObj) {
		this.typeObj = typeObj;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public int getDefaultConditionPosition() {
		return defaultConditionPosition;
	}

	public void setDefaultConditionPosition(int defaultConditionPosition) {
		this.defaultConditionPosition = defaultConditionPosition;
	}

	public int getDefaultTypePosition() {
		return defaultTypePosition;
	}

	public void setDefaultTypePosition(int defaultTypePosition) {
		this.defaultTypePosition = defaultTypePosition;
	}
	@Override
	public String toString() {
		return value;
	}
	
	
}
