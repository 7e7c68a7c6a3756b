package com.synevex.tripsnmiles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.synevex.tripsnmiles.premium.R;

/**
 * Lists every category with a per-row icon showing whether it can be deleted, plus a field and
 * button to add new categories.
 */
public class ActivityCategories extends Activity {
    
	private static final String TAG = "ActivityCategories";
    
    DBAdapter mDbHelper = null;
    
    Cursor cc = null;

   
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editcategories);			
        
       
		mDbHelper = new DBAdapter(this);
	    mDbHelper.open();	    
	    
	    fillCategoryList();
	    
    }
    
    
    @Override
	protected void onDestroy(){
    	super.onDestroy();
    	mDbHelper.close();
    }
    
    
    private void fillCategoryList() {
        
	    	// The cursor is used only from here, so every later requery goes through this field.
	    	cc = mDbHelper.getAllCategories();
	        // The activity deactivates, requeries and closes this managed cursor with its own
	        // lifecycle, so it is never closed by hand.
	        startManagingCursor(cc);

	        // Set creation parameters
	        String[] from = new String[] {"_id", "_id", "category"};
	        // "_id" is bound twice: once to the delete icon and once to the visible id text.
	        // SimpleCursorAdapter needs an "_id" column in the cursor.
	        int[] to = new int[] {R.id.deletecategory, R.id.categoryid, R.id.categoryrowname};

	        // Store them in the adapter
	        SimpleCursorAdapter categories = 
	        	new SimpleCursorAdapter(this, R.layout.categoryrow, cc, from, to);
				        
	        // Have the adapter update the view
	        categories.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

	        	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	                
	        		// The delete icon gets an on/off image instead of text. Every other bound view
	        		// is treated as a TextView.
	        		if (view.getId() == R.id.deletecategory ) {
	        			long rowId = cursor.getLong(columnIndex);
	        			showCheckMark((ImageView)view, mDbHelper.canDeleteCategory(rowId));
	        			((CategoryListItem)view.getParent()).mRowId = rowId;
	        					
	        			return true;	// True because binding was handled.
	        		} 
	        		else 
	        		{
	        			((TextView)view).setText(cursor.getString(columnIndex));
	        			return true;	// True because binding was handled.
	        		}
	        		
	        	}
	        });
	        
	        // Set and populate list of categories
	        ListView list = (ListView) findViewById(R.id.categorylistview);
	        list.setAdapter(categories);
	        list.setOnItemClickListener(onCategoryListClick);
	        
	       
	        // Set new category button
	        Button btnNew = (Button)findViewById(R.id.newcategorybutton);
	    	btnNew.setOnClickListener(onNewCategory);
	    	 
    }
    
    
    // Update the visual "delete" checkbox: off indicates we cannot delete
    // the category, on means we can
    public void showCheckMark(ImageView iv, boolean isOn)
    {
    	Resources res = getApplicationContext().getResources();
    	
    	if (isOn)
    		iv.setImageDrawable(res.getDrawable(R.drawable.btn_delete_buttonless_dark_on));
    	else
    		iv.setImageDrawable(res.getDrawable(R.drawable.btn_delete_buttonless_dark_off));
    }
 
    
    private View.OnClickListener onNewCategory = new View.OnClickListener() {

		public void onClick(View v) {
			// Get the new category text from the GUI

			EditText et = (EditText)findViewById(R.id.NewCategoryEditText);
			
			// Only a zero-length entry is rejected here.
			if (et.getText().length() == 0)
			{
				Toast.makeText(getBaseContext(), "Cannot add an empty category.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The duplicate check runs before the insert, so a rejected name never reaches the
			// database.
			if (mDbHelper.categoryExists(et.getText().toString()))
			{
				Toast.makeText(getBaseContext(), "Cannot create a duplicate category.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			mDbHelper.insertCategory(et.getText().toString());

			// Rebuild the screen, as a delete does, so every row holds the id of the category it shows
			restart();
						
		}
	};
	
	private AdapterView.OnItemClickListener onCategoryListClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    

			// Deleting is done through the icon, not the row itself
			Toast.makeText(getBaseContext(), "Click on the red icon to delete a category.", Toast.LENGTH_SHORT).show();
			
		}
	};
	
	
	/**
	 * Relaunches this activity and closes the current one, so the screen is rebuilt from scratch.
	 */
	public void restart() {

		Intent intent = new Intent(this, ActivityCategories.class);
		startActivity(intent);
        finish();
    }
	

}
