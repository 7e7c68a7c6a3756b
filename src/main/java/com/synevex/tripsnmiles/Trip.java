/*
 * Holds one trip as a date, a comment, start and end odometer readings, a business flag and a row
 * id, each starting from the defaults below. toString formats the date and joins the odometer
 * range. For example, start 100, end 142 and comment x give the date followed by "100-142 x".
 */
package com.synevex.tripsnmiles;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Trip {

	private Date tripdate = new Date();
	private String comment = "";
	private int start_odometer = 0;
	private int end_odometer = 0;	
	private boolean is_business = true;
	
	/**
	 * No setter exists in this class, so getRowId returns -1 for every Trip built here.
	 */
	private Long rowId = -1L; 


	public Date getTripDate() {
		return tripdate;
	}
	
	public String getTripDateString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(tripdate);
	}
	public void setTripDate(Date tripDate) {
		this.tripdate = tripDate;
	}
	
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getStartOdometer() {
		return start_odometer;
	}
	public void setStartOdometer(int start_odometer) {
		this.start_odometer = start_odometer;
	}
	
	public int getEndOdometer() {
		return end_odometer;
	}
	public void setEndOdometer(int end_odometer) {
		this.end_odometer = end_odometer;
	}
	
	public boolean getIsBusiness() {
		return is_business;
	}
	public void setIsBusiness(boolean is_business) {
		this.is_business = is_business;
	}
	
	public Long getRowId() {
		return rowId;
	}

	@Override
	public String toString() {
		return getTripDateString() + " " + Integer.toString(getStartOdometer()) + "-" + Integer.toString(getEndOdometer()) + " " + getComment();
	}
}
