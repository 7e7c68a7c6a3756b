/*
 * Gathers static helpers for parsing dates, reading package metadata, copying files and checking
 * external storage, plus an instance method that turns the setup row into a Profile. Exporter's
 * import and export tasks rely on copyFile to move the database file to and from its backup.
 * getSetup needs resources holding the unit, distance and mileage-mode string arrays, which it
 * indexes with the stored codes.
 */
package com.synevex.tripsnmiles;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.widget.DatePicker;

import com.synevex.tripsnmiles.premium.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	/**
	 * Parses leniently with the caller's pattern, so an out-of-range field rolls over; for
	 * example, month 13 becomes the first month of the next year. On a ParseException the trace is
	 * printed and null is returned.
	 */
	public static Date databaseDate (String format, String dateString) {
	    SimpleDateFormat sdf = new SimpleDateFormat ( "" ); 
	    sdf.applyPattern ( format );
	    sdf.setLenient ( true );
	    Date tempDate = null;
     
	    try 
		{
			tempDate = sdf.parse(dateString);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
	     
	    return tempDate;
	}

	public static Date datepickerDate (DatePicker datepicker) {
   
		     // DatePicker months count from 0, hence the added 1; unpadded values such as month 3
		     // still parse against MM and dd.
		     String datestring =
		         datepicker.getYear() + "/" + (datepicker.getMonth() + 1) + "/" + datepicker.getDayOfMonth();
		     Date date = null;
		     try {
		         date = new SimpleDateFormat("yyyy/MM/dd").parse(datestring);
		     }
		     catch (ParseException e) {
		         System.out.println(e.toString());
		         e.printStackTrace();
		     }
		     
		     return date;
}

	public static java.sql.Date dateToDatabaseDate (Date date) {
		     // Only the millisecond timestamp is carried over.
		     return new java.sql.Date(date.getTime());
	}
	

	public static String getVersionName(ActivitySplash splash) {
	    PackageInfo pinfo = null;
		try {
			pinfo = splash.getPackageManager().getPackageInfo(splash.getApplicationInfo().packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    return pinfo.versionName;
	}

	/**
	 * True if "premium" appears anywhere in the package name, for example
	 * com.synevex.tripsnmiles.premium.
	 */
	public static boolean isPremium(Context activityContext) {
		String packagename = activityContext.getApplicationInfo().packageName;
		if (packagename.contains("premium")) return true;
		return false;
	}

	/**
	 * dest is truncated by FileOutputStream. Both channels are closed in finally even if dest
	 * cannot be opened or the transfer throws.
	 */
	public static void copyFile(File source, File dest) throws IOException {
		// The source is opened before the try, so a missing source throws before dest is created
		// or truncated.
		FileChannel inChannel = new FileInputStream(source).getChannel();
		FileChannel outChannel = null;
		try
		{
		   outChannel = new FileOutputStream(dest).getChannel();
		   inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
		   if (inChannel != null)
		      inChannel.close();
		   if (outChannel != null)
		      outChannel.close();
		}
	}

	public static boolean isExternalStorageAvail()	{
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts as available; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    mExternalStorageAvailable = true;
		} else {
		    // Any other state means the media is not writable
		    mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}

	/**
	 * Reads setup values from the cursor at the position dbAdapter.getSetup leaves it.
	 * unit_system_id and mileage_mode_id serve as array indexes, so a unit code of 1 selects the
	 * second entry of both unit arrays.
	 */
	public Profile getSetup(Resources resources, DBAdapter dbAdapter, Activity activity) {
		Profile profile = new Profile();
		Cursor cursor = dbAdapter.getSetup();
		activity.startManagingCursor(cursor);
		if (cursor != null) {
			try {
				if ((cursor != null) && (cursor.getCount() > 0)) 
				{
					profile.setUnitSystem(cursor.getInt(cursor.getColumnIndex("unit_system_id")));
					profile.setEmail(cursor.getString(cursor.getColumnIndex("email_address")));
					profile.setUnitSystemString(resources.getStringArray(R.array.units_array_selected)[profile.getUnitSystem()]);
					profile.setMileageMode(cursor.getInt(cursor.getColumnIndex("mileage_mode_id")));
					profile.setMileageModeString(resources.getStringArray(R.array.mileagemode_array)[profile.getMileageMode()]);
					profile.setMileageIncrement(cursor.getInt(cursor.getColumnIndex("mileage_increment")));	        
					profile.setDefaultCategoryId(cursor.getInt(cursor.getColumnIndex("default_category_id")));  
					profile.setDistanceString(resources.getStringArray(R.array.units_array_distance)[profile.getUnitSystem()]);
				}
				else
				{
					// With no rows, the codes get DBAdapter's metric and last-plus-one constants,
					// while each display string takes entry 0 of its array.
					profile.setUnitSystem(DBAdapter.UNIT_SYSTEM_METRIC);
					profile.setMileageMode(DBAdapter.MILAGEMODE_LASTPLUSONE);
					profile.setEmail("");              		
					profile.setUnitSystemString(resources.getStringArray(R.array.units_array_selected)[0]);
					profile.setMileageModeString(resources.getStringArray(R.array.mileagemode_array)[0]);
					profile.setMileageIncrement(1);
					profile.setDefaultCategoryId(1);
					profile.setDistanceString(resources.getStringArray(R.array.units_array_distance)[0]);       		
				}
			} finally {
	            if (cursor != null) {
	                // The activity must not requery a cursor that is closed here.
	                activity.stopManagingCursor(cursor);
	                cursor.close();
	            } // if cursor
			} // try-finally
		} // if cursor
		// If getSetup gave a null cursor, nothing is read and the Profile keeps its field
		// defaults, such as category 3 and empty strings.
		return profile;
	}
	
}
