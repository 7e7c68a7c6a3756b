/*
 * Creates or edits one fuel purchase for a vehicle. onCreate opens a DBAdapter and reads the
 * intent extras. For a new purchase it suggests the odometer from the vehicle's latest reading and
 * today's date; otherwise it shows the stored odometer, quantity, cost and date. Save sends the
 * parsed fields to insertGasPurchase or updateGasPurchase, depending on whether mRowId is still
 * -1.
 */
package com.synevex.tripsnmiles;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synevex.tripsnmiles.premium.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ActivityEditGas extends Activity {

    DBAdapter mDbHelper = null;
    DatePicker gasDatePicker = null;
    EditText gasOdometer = null;
    EditText gasQuantity = null;
    EditText gasCost = null;

    /**
     * -1 marks a new purchase; onCreate replaces it only when editing an existing row.
     */
    long mRowId = -1;
    /**
     * Must be set from the extras before getNewStartOdo runs, because that query is keyed on it.
     */
    long mVehicleId = -1;
   
   
    // Called when the activity is first created. 
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editgas);			
        
        // Create data helper
		mDbHelper = new DBAdapter(this);
	    mDbHelper.open();	    
 
        gasDatePicker = (DatePicker) findViewById(R.id.GasDatePicker);
        gasOdometer = (EditText) findViewById(R.id.GasOdometer);
        gasQuantity = (EditText) findViewById(R.id.GasQuantity);
        gasCost = (EditText) findViewById(R.id.GasCost);
 
        Bundle extras = getIntent().getExtras();
   
        // When a new purchase is created, only the odometer is calculated;
        // otherwise the values come from the existing purchase.
        
        if (extras != null) {
        	        	
        	int odoReading = 0;
        	// Cost is held in hundredths as a long: a stored 1234 shows as "12.34" after the
        	// division below.
        	long cost = 0;
        	float quantity = 0;
        	Date purchaseDate = new Date();	// Default to today
        	
        	// Pull the vehicle ID from the "parent" activity
        	mVehicleId = extras.getLong("VehicleId");
        	
        	boolean isBeingCreated = extras.getBoolean("IsNew");
        	 
        	if (isBeingCreated)
        	{
        		// get the starting odometer
        		odoReading = this.getNewStartOdo();
        		// Odometer comes from DBAdapter.newTripStartOdo, the same query the trip editor
        		// uses for its starting reading.
        		purchaseDate = new Date();
        	}
        	else
        	{
        		odoReading = extras.getInt("odo_gas");
        		cost = extras.getLong("cost");
        		quantity = extras.getFloat("quantity");
        		String date = extras.getString("purchase_date");
        		mRowId = extras.getLong("_id");
        		
        		Resources res = this.getResources();
        		String format = res.getString(R.string.db_date_format);
        		// The date string is parsed with the app's database date format; the resulting
        		// Date then sets up the picker below.
        		purchaseDate = Util.databaseDate(format, date);
        		
        		TextView titleView = (TextView)findViewById(R.id.EditTitle);
                titleView.setText("Edit an existing purchase");
        	}
        
        	this.gasOdometer.setText(Integer.toString(odoReading));            
            this.gasQuantity.setText(Float.toString(quantity));
            this.gasCost.setText(Double.toString((double) cost/100));
           
     		// Fill in date
     		Calendar cal = new GregorianCalendar();
     		cal.setTime(purchaseDate);
     		this.gasDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
      
        }

        // Set up the buttons        
        Button btnCancel = (Button)findViewById(R.id.CancelGasButton);
        btnCancel.setOnClickListener(onCancel);
        Button btnSave = (Button)findViewById(R.id.SaveGasButton);
        btnSave.setOnClickListener(onSave);
     
    }	

    
    @Override
	protected void onDestroy(){
    	super.onDestroy();
    	mDbHelper.close();
    }
    
    private View.OnClickListener onCancel = new View.OnClickListener() {
		
		public void onClick(View v) {
		   // The user cancelled - just exit
		   finish();
		}
	};
	
	private View.OnClickListener onSave = new View.OnClickListener() {
		
		public void onClick(View v) { 
			 // The activity stays open when parsing fails, so the user can correct the fields.
			 if (UpdateGas())
				 finish();
		}
	};
    
	
	private boolean UpdateGas () {
		
		try {
			// A NumberFormatException from any of the three fields is thrown while building the
			// arguments, so no row is written. The cost is scaled by 100 and cast, which
			// truncates; for example, "12.345" becomes 1234.
			if (mRowId == -1)
			{
				// Insert a new purchase
				this.mDbHelper.insertGasPurchase(mVehicleId, Util.dateToDatabaseDate(Util.datepickerDate(gasDatePicker)),
						Float.parseFloat(gasQuantity.getText().toString()), 
						Integer.parseInt(gasOdometer.getText().toString()),
						(long) (Float.parseFloat(gasCost.getText().toString()) * 100));
				
			}
			else
			{
				// Update an existing purchase
				this.mDbHelper.updateGasPurchase(mRowId, mVehicleId, Util.dateToDatabaseDate(Util.datepickerDate(gasDatePicker)),
						Float.parseFloat(gasQuantity.getText().toString()), 
						Integer.parseInt(gasOdometer.getText().toString()),
						(long) (Float.parseFloat(gasCost.getText().toString()) * 100));
			}
		
			return true;	
						
		}
		catch (NumberFormatException ex) {
			Toast.makeText(getBaseContext(), "You must enter numeric values in the odometer, quantity, and amount fields.", Toast.LENGTH_SHORT).show();
			return false;
		}

	}
	
	
	private int getNewStartOdo()
	{
		// The suggested odometer for a new purchase comes from this per-vehicle query.
		return this.mDbHelper.newTripStartOdo(mVehicleId);
	
	}
}
