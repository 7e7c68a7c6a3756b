/*
 * Holds one user's settings: an email, numeric unit-system and mileage-mode codes with their
 * display strings, a distance label, a mileage increment and a default category id. Every setter
 * only stores its value, so a display string is never derived from its code here; Util.getSetup
 * sets each code and its string together from the same array index.
 */
package com.synevex.tripsnmiles;

public class Profile {
	private String email = "";
	private String unit_system_string = "";
	private String mileage_mode_string = "";
	private String distance_string = "";
	/**
	 * Stays 3 only when a Profile is used without Util.getSetup, which stores the database value,
	 * or 1 when no setup row exists.
	 */
	private int default_category_id = 3;
	private int unit_system = 0;
	private int mileage_mode = 0;
	private int mileage_increment = 1;
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public int getUnitSystem() {
		return unit_system;
	}
	public int getMileageMode() {
		return mileage_mode;
	}
	public int getMileageIncrement() {
		return mileage_increment;
	}
	public int getDefaultCategoryId() {
		return default_category_id;
	}
	public void setUnitSystem(int unit_system) {
		this.unit_system = unit_system;
	}
	public void setMileageMode(int mileage_mode) {
		this.mileage_mode = mileage_mode;
	}
	public void setMileageIncrement(int mileage_increment) {
		this.mileage_increment = mileage_increment;
	}
	public void setDefaultCategoryId(int default_category_id) {
		this.default_category_id = default_category_id;
	}
	public String getDistanceString() {
		return distance_string;
	}
	public void setDistanceString(String distance_string) {
		this.distance_string = distance_string;
	}
	
	public String getUnitSystemString() {
		return unit_system_string;
	}
	public void setUnitSystemString(String unit_system_string) {
		this.unit_system_string = unit_system_string;
	}
	public String getMileageModeString() {
		return mileage_mode_string;
	}
	public void setMileageModeString(String mileage_mode_string) {
		this.mileage_mode_string = mileage_mode_string;
	}
	
	@Override
	public String toString() {
		// Only the email and the numeric unit code appear, separated by one space.
		return email + " " + unit_system;
	}
}
