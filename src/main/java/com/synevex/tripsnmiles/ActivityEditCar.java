/*
 * Lets the user create or edit a vehicle record and, when editing, delete it. onCreate opens a
 * DBAdapter that every handler shares and, when the launching intent carries extras, fills the
 * form from them and treats the screen as an edit of row mRowId. Save goes through UpdateCar,
 * which validates the mileage limit before writing. Delete first asks the database whether removal
 * is allowed. The adapter is closed in onDestroy.
 */
package com.synevex.tripsnmiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synevex.tripsnmiles.premium.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ActivityEditCar extends Activity {

    DBAdapter mDbHelper = null;
    DatePicker carDatePicker = null;
    EditText carName = null;
    EditText carAnnualLimit = null;
    CheckBox carIsActive = null;
    EditText carComment = null;
   
    /**
     * Active state as loaded from the extras; it lets UpdateCar refuse to clear the check box on
     * the vehicle that is currently active.
     */
    boolean mWasActive = false;
    /**
     * Stays null while creating a vehicle; onCreate uses that to hide Delete, and UpdateCar uses
     * it to choose insert over update.
     */
    Long mRowId = null;
 
    
   
    // Called when the activity is first created. 
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editcar); 

	    mDbHelper = new DBAdapter(this);
	    mDbHelper.open();	    
 
        carDatePicker = (DatePicker) findViewById(R.id.CarDatePicker);
        carName = (EditText) findViewById(R.id.CarName);
        carComment = (EditText) findViewById(R.id.CarComment);
        carAnnualLimit = (EditText) findViewById(R.id.CarLimit);
        carIsActive = (CheckBox) findViewById(R.id.IsActive);
 
        Bundle extras = getIntent().getExtras();
   
        if (extras != null) {
        	
        	// Initialize the Car Edit dialog
        	mRowId = extras.getLong("_id");
        	String carName = extras.getString("name");
        	String carComment = extras.getString("comment");
        	int carLimit = extras.getInt("annual_limit");
        	boolean isActive = extras.getBoolean("is_active");
        	String purchaseDate = extras.getString("acquired_date");
        	
        	if (carComment != null){
        		this.carComment.setText(carComment);
        	}
        	
        	if (carName != null){
        		this.carName.setText(carName);
        	}
        	
        	this.carName.setText(carName);
            this.carComment.setText(carComment);
            this.carAnnualLimit.setText(Integer.toString(carLimit));
            this.carIsActive.setChecked(isActive);
            this.mWasActive = isActive;
            
            
        	// The stored date string is parsed with the app's database date format, then split
        	// into year, zero-based month and day, which DatePicker.init expects.
        	Context ctx = this.getApplicationContext();
            
    		
    		// Handle Date
    		Date pdate = Util.databaseDate(ctx.getString(R.string.db_date_format), purchaseDate);
       		Calendar cal = new GregorianCalendar();
       		cal.setTime(pdate);
       		carDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
            
            TextView titleView = (TextView)findViewById(R.id.EditCarTitle);
            titleView.setText("Edit a vehicle");
        }

        // Set up the buttons        
        Button btnCancel = (Button)findViewById(R.id.CancelCarButton);
        btnCancel.setOnClickListener(onCancel);
        
        Button btnSave = (Button)findViewById(R.id.SaveCarButton);          
        btnSave.setOnClickListener(onSave);
        
        Button btnDel = (Button)findViewById(R.id.DeleteCarButton);
   
        // mRowId is still null here only when no extras arrived.
        if (mRowId == null) {
        	// edge-case: there is no delete for a car being created
        	btnDel.setVisibility(View.GONE);
        }
        else
        {
        	btnDel.setOnClickListener(onDelete);
        }
    }	

    
    @Override
	protected void onDestroy(){
    	super.onDestroy();
    	mDbHelper.close();
    }
    
    
    private View.OnClickListener onCancel = new View.OnClickListener() {
		
		public void onClick(View v) {
		   // Closes the adapter before finishing; onDestroy also calls close when the activity is
		   // torn down.
		   mDbHelper.close();
		   finish();
		}
	};
	
	private View.OnClickListener onSave = new View.OnClickListener() {
		
		public void onClick(View v) { 
			
			 // UpdateCar finishes the activity itself, either directly or from the activation
			 // dialog, so a false result just leaves the form open after its toast.
			 if (!UpdateCar())
				 return;
		}
	};
    

	private View.OnClickListener onDelete = new View.OnClickListener() {

		public void onClick(View v) {
			// The status code decides the outcome: only VEHICLE_CAN_DELETE removes the row. Each
			// of the other three known codes shows its reason, and any other code does nothing.
			int iDeleteStatus = mDbHelper.canDeleteVehicle(mRowId);
			
			
			if (iDeleteStatus == DBAdapter.VEHICLE_CAN_DELETE)
			{
				Toast.makeText(getBaseContext(), "The vehicle was deleted", Toast.LENGTH_SHORT).show();
				mDbHelper.deleteVehicle(mRowId);
				finish();
			}
			else
			{
				if (iDeleteStatus == DBAdapter.VEHICLE_HAS_TRIPS)
					Toast.makeText(getBaseContext(), "A vehicle with trips cannot be deleted", Toast.LENGTH_SHORT).show();
				else
				if (iDeleteStatus == DBAdapter.VEHICLE_HAS_GAS)
						Toast.makeText(getBaseContext(), "A vehicle with gas purchases cannot be deleted", Toast.LENGTH_SHORT).show();
				else
				if (iDeleteStatus == DBAdapter.VEHICLE_IS_ACTIVE)
							Toast.makeText(getBaseContext(), "The active vehicle cannot be deleted", Toast.LENGTH_SHORT).show();
				
			}
    	
		}
	};
	
		
	private boolean UpdateCar() {
		
		// Every number is parsed while building the call arguments, before the DBAdapter method
		// runs, so a NumberFormatException writes nothing. For example, "3000000000" passes
		// Long.parseLong but fails Integer.parseInt, and the toast below is shown.
		try {
			// Proactively test the value
			Long.parseLong(carAnnualLimit.getText().toString());
			
			if (mRowId == null)
			{
				// Insert vehicle
				this.mRowId = mDbHelper.insertVehicle(
						Util.dateToDatabaseDate(Util.datepickerDate(carDatePicker)),
						Integer.parseInt(carAnnualLimit.getText().toString()),
						0,	// Not active yet
						carName.getText().toString(), 
						carComment.getText().toString());
				
				//The car was inserted - make it the active vehicle?
				AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage("Do you want to make this vehicle active?");
				// The dialog is asynchronous: UpdateCar returns true right after show(), and the
				// result code and finish come from whichever button is pressed. Yes gives
				// RESULT_OK after marking the new row active.
				dialog.setPositiveButton("Yes",	new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface arg0, int arg1) {					
						mDbHelper.setActiveVehicle(mRowId);
						setResult(RESULT_OK);
						ActivityEditCar.this.finish();
					}
				});

				dialog.setNegativeButton("No",	new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface arg0, int arg1) {					
						
						setResult(RESULT_CANCELED);
					    ActivityEditCar.this.finish();
					}
				});
				
				dialog.show();
			}
			else
			{
				// Update vehicle
				
				if (carIsActive.isChecked())
						mDbHelper.setActiveVehicle(mRowId);
				else if (mWasActive)
						{
							Toast.makeText(getBaseContext(), "You cannot deactivate the active car. ", Toast.LENGTH_SHORT).show();
							return false;
						}
				
								
				mDbHelper.updateVehicle(mRowId,
						Util.dateToDatabaseDate(Util.datepickerDate(carDatePicker)),
						Integer.parseInt(carAnnualLimit.getText().toString()),
						carIsActive.isChecked() ? 1 : 0, 
						carName.getText().toString(), 
						carComment.getText().toString());
				
				// Edits report RESULT_CANCELED; only activating a newly inserted vehicle reports
				// RESULT_OK.
				setResult(RESULT_CANCELED);
				finish();
			}		

		}
		catch (NumberFormatException ex) {
			Toast.makeText(getBaseContext(), "You must enter a numeric value for annual mileage limit (0 for none)", Toast.LENGTH_SHORT).show();
			return false;
		}	
		
		return true;
	}
	
}
