package com.synevex.tripsnmiles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.synevex.tripsnmiles.premium.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Creates or edits a trip. New trips are prefilled from the last odometer reading and the profile
 * defaults.
 */
public class ActivityEditTrip extends Activity {

    static final int ADD_CATEGORY = 0;
    
    DBAdapter mDbHelper = null;
    DatePicker tripDatePicker = null;
    EditText tripOdoStart = null;
    EditText tripOdoEnd = null;
    EditText tripComment = null;
    CheckBox tripIsBusiness = null;
    Spinner tripCategory = null;
    Cursor spinnerCursor = null;
    TextView distanceLabel = null;

   
    /**
     * -1 marks a new trip, and UpdateTrip inserts instead of updating while it stays -1.
     */
    long mRowId = -1;
    long mVehicleId = -1;
    int mileageMode = 0;
    int mileageIncrement = 0;
    String unit;	// Unit of distance (miles, kilometers)
   
    /**
     * The default category id from the profile, used only when creating a trip.
     */
    int iCategory;
    String mCategory;	// Per-trip category
    
   
    // Called when the activity is first created. 
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edittrip);			
        
        // Create data helper
		mDbHelper = new DBAdapter(this);
	    mDbHelper.open();	    
	    
	    // Retrieve miles/km
	    getSetup();

	    
        tripDatePicker = (DatePicker) findViewById(R.id.TripDatePicker);
        tripOdoStart = (EditText) findViewById(R.id.OdoStart);
        tripOdoEnd = (EditText) findViewById(R.id.OdoEnd);
        tripComment = (EditText) findViewById(R.id.TripComment);
        tripIsBusiness = (CheckBox) findViewById(R.id.IsBusiness);
        tripCategory = (Spinner) findViewById(R.id.CategorySpinner);
        distanceLabel=(TextView)findViewById(R.id.DistanceLabel);

        Bundle extras = getIntent().getExtras();
   
        // When a new trip is created, only certain values are pulled from last
        // trip, or calculated.
        
        if (extras != null) {
        	        	
        	int odoStart = 0, odoEnd = 0;
        	Date tripDate = new Date();	// Default to today
        	boolean isBusiness = true; 	// Default to yes
        	
        	// Pull the vehicle ID from the "parent" activity
        	mVehicleId = extras.getLong("VehicleId");
        	
        	boolean isBeingCreated = extras.getBoolean("IsNew");
        	 
        	if (isBeingCreated)
        	{
        		// get just the starting odometer
        		odoStart = this.getNewStartOdo();
        		// The suggested end is start plus the profile increment. For example, a start of
        		// 12000 with an increment of 15 gives 12015.
        		odoEnd = mileageIncrement + this.getNewStartOdo();
        		tripDate = new Date();
        		isBusiness = true;
        		
        		// Get the default category based on setup
        		Cursor categoryCursor = mDbHelper.getCategory(iCategory);
        		// Exactly one matching row is required. No match, several matches or a null cursor
        		// all fall back to "(no category)".
        		if (categoryCursor == null || categoryCursor.getCount() != 1)
        		{
        			mCategory = "(no category)";
        		}
        		else
        		{
        			mCategory = categoryCursor.getString(categoryCursor.getColumnIndex("category"));
        		}
        		if (categoryCursor != null) {
        			categoryCursor.close();
        		}
        		
        	}
        	else
        	{
        		String comment = extras.getString("comment");
        		odoStart = extras.getInt("odostart");
        		odoEnd = extras.getInt("odoend");
        		isBusiness = extras.getBoolean("isbusiness", true);
        		String date = extras.getString("tripdate");
        		mRowId = extras.getLong("_id");
        		mCategory = extras.getString("category");
        		
        		Resources res = this.getResources();
        		String format = res.getString(R.string.db_date_format);
        		tripDate = Util.databaseDate(format, date);
        		
        		// Fill in the values
        		if (comment != null)
        		{
        			this.tripComment.setText(comment);
        		}
        		
        		TextView titleView = (TextView)findViewById(R.id.EditTitle);
                titleView.setText("Edit an existing trip");
        	}
        
        	// Prepopulate the new trip with some values
        	this.updateDistanceLabel(odoEnd - odoStart);
        	this.tripOdoStart.setText(Integer.toString(odoStart));            
            // In any mode other than MILAGEMODE_LASTPLUSONE, the end reading is left blank for the
            // user to enter. The label above still uses the computed distance.
            if (mileageMode == DBAdapter.MILAGEMODE_LASTPLUSONE)
            {
                this.tripOdoEnd.setText(Integer.toString(odoEnd));
            }

            
            this.tripIsBusiness.setChecked(isBusiness);
           
     		// Fill in date
     		Calendar cal = new GregorianCalendar();
     		cal.setTime(tripDate);
     		this.tripDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
      
        }

        // Set up the buttons        
        Button btnCancel = (Button)findViewById(R.id.CancelTripButton);
        btnCancel.setOnClickListener(onCancel);
        Button btnSave = (Button)findViewById(R.id.SaveTripButton);
        btnSave.setOnClickListener(onSave);
        Button btnCategories = (Button)findViewById(R.id.categoriesbutton);
        btnCategories.setOnClickListener(onCategories);
        
         // Trip comment field gets context menu
        registerForContextMenu(tripComment);
        
        // Set up the category spinner
        fillSpinner(mCategory);
        tripCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				Cursor categoryCursor = (Cursor)tripCategory.getSelectedItem();
				if (categoryCursor != null)
				{
					// Set the member field from the current selection
					mCategory = categoryCursor.getString(categoryCursor.getColumnIndex("category"));
				}
			
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
        
        });
        
        // Set up listeners to handle changes to odometer readings
        this.tripOdoStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                onOdoFocusChange();
            }
        });
        this.tripOdoEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                onOdoFocusChange();
            }
        });
        
    }	
    
    protected void onOdoFocusChange() {
        String startSt = this.tripOdoStart.getText().toString();
        String endSt = this.tripOdoEnd.getText().toString();
        // The label is left unchanged until both readings are present.
        if(!startSt.isEmpty() && !endSt.isEmpty()) {
            try {
                // Values beyond the int range, e.g. "3000000000", also land in the catch below.
                int odo_start = Integer.parseInt(startSt);
                int odo_end = Integer.parseInt(endSt);
                updateDistanceLabel(odo_end - odo_start);
            }catch(NumberFormatException ex){
                Toast.makeText(getBaseContext(), "Please enter valid odometer readings. No car has that many miles.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Get settings
    private void getSetup()  
    {
    	Resources res=this.getResources();
    	Util util=new Util();
    	Profile profile = util.getSetup(res,mDbHelper,this);

    	this.unit = profile.getDistanceString();
    	this.mileageMode = profile.getMileageMode();
    	this.mileageIncrement = profile.getMileageIncrement();
    	this.iCategory = profile.getDefaultCategoryId();
    }
 
    // The distance label should be constructed from display format string
    // with the distance units appended to the distance
    private void updateDistanceLabel(int distance)
    {
        Resources res = this.getResources();
        // The format resource receives the distance and the unit as strings, in that order.
        distanceLabel.setText(String.format(
                res.getString(R.string.trip_view_distance_label)
                , Integer.toString(distance), this.unit));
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
			 if (UpdateTrip())	// Attempt to update the trip
				 finish();
		}
	};
    

	private View.OnClickListener onCategories = new View.OnClickListener() {
		
		public void onClick(View v) {
        	Intent intent = new Intent(ActivityEditTrip.this
        			, ActivityCategories.class);
            ActivityEditTrip.this.startActivity(intent);
		}
	};
	
	
	// Manage the spinner that displays categories
	@Override
	protected void onResume() {
		
		// onCreate has already run fillSpinner, so spinnerCursor is set by this point. Requerying
		// here picks up categories added in ActivityCategories.
		super.onResume();
		
		// Tell the cursor to re-run the query
		spinnerCursor.requery();
	}
	
	/**
	 * Selects the given category name in the spinner. Null or empty leaves the default selection.
	 */
	private void fillSpinner(String category) {
		// Only find the cursor once
		if (spinnerCursor == null)
		{
			spinnerCursor = mDbHelper.getAllCategories();
			startManagingCursor(spinnerCursor);
			spinnerCursor.moveToFirst();
		}
		
        // Set creation parameters
        String[] from = new String[] { "category" };
        int[] to = new int[] { android.R.id.text1 };

        // Store them in the adapter
        SimpleCursorAdapter categories = 
        	new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, spinnerCursor, from, to);
		        
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       
        tripCategory.setAdapter(categories);
        
        // Display the specific category that's being viewed
		if (category != null && !category.isEmpty())
		{
			long activeId = mDbHelper.categoryIndex(category);
            // The value from categoryIndex is used directly as a spinner position.
            this.tripCategory.setSelection((int) activeId);
		}
    }
	
		
	private boolean UpdateTrip() {
		
		try {
			// Parsed as long only for the order check. An end reading equal to the start is
			// allowed, which gives a zero-length trip.
			long newOdoStart = Long.parseLong(tripOdoStart.getText().toString());
			long newOdoEnd = Long.parseLong(tripOdoEnd.getText().toString());
			if (newOdoEnd < newOdoStart)
			{
				Toast.makeText(getBaseContext(), "The start odometer reading cannot be greater than the end reading", Toast.LENGTH_SHORT).show();
				return false;
			}
			
			Cursor categoryCursor = (Cursor)tripCategory.getSelectedItem();
			String category = null;
			if (categoryCursor != null)
			{
				category = categoryCursor.getString(categoryCursor.getColumnIndex("category"));
			}
		
			if (mRowId == -1)
			{
				// Insert trip
				this.mDbHelper.insertTrip(mVehicleId, 
						Util.dateToDatabaseDate(Util.datepickerDate(tripDatePicker)),
						Integer.parseInt(tripOdoStart.getText().toString()), 
						Integer.parseInt(tripOdoEnd.getText().toString()), 
						tripIsBusiness.isChecked() ? 1 : 0, 
						tripComment.getText().toString(),
						category);
			}
			else
			{
				// Update trip
				this.mDbHelper.updateTrip(mRowId, mVehicleId, Util.dateToDatabaseDate(Util.datepickerDate(tripDatePicker)),
						Integer.parseInt(tripOdoStart.getText().toString()), 
						Integer.parseInt(tripOdoEnd.getText().toString()), 
						tripIsBusiness.isChecked() ? 1 : 0, 
						tripComment.getText().toString(),
						category);
			}
		
			return true;	
						
		}
		catch (NumberFormatException ex) {
			Toast.makeText(getBaseContext(), "You must enter a numeric value for both odometer readings", Toast.LENGTH_SHORT).show();
			return false;
		}

	}
	
	private int getNewStartOdo()
	{
		// Ask the database for the end odo from the latest trip
		return this.mDbHelper.newTripStartOdo(mVehicleId);
	
	}
	
	
	// Provide a context menu for reusing trip comments
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
       
		menu.setHeaderTitle(R.string.menu_title_trip_comment);
		Cursor cc = mDbHelper.getRecentTripComments();
		startManagingCursor(cc);
		cc.moveToFirst();
        while (cc.isAfterLast() == false) {
        	// All menu groups have an id of ADD_CATEGORY
        	// All menu items have an id equal to the position in
        	// the dataset
        	// Order in the group is 0
        	
			menu.add(ADD_CATEGORY, cc.getPosition(),
					0, "< " + cc.getString(cc.getColumnIndex ("comment")));
			
			cc.moveToNext();
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item){
	
		tripComment = (EditText)findViewById(R.id.TripComment);
		// Populate the edit field with the item selected, without the "< " prefix
		tripComment.setText(item.getTitle().subSequence(2, item.getTitle().length()));
		
		return true;
	}
	
}
