package com.synevex.tripsnmiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.synevex.tripsnmiles.premium.R;

public class CategoryListItem extends LinearLayout{
	private ActivityCategories amContext;
    private DBAdapter dbAdapter;

    long mRowId;
    
    private boolean mCachedViewPositions;
	private int mCheckRight;
	private static final float CHECKMARK_PAD = 10;
	private boolean mDownEvent;
	
	public CategoryListItem(Context context) {
		super(context);
	}
	
	public CategoryListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(amContext==null){
            amContext = (ActivityCategories) context;
    		dbAdapter = amContext.mDbHelper;
    		// Reads the id at the cursor's current position when the row is inflated. The list reuses
    		// rows as it scrolls, so ActivityCategories' binder sets it again each time the row is bound.
    		mRowId = amContext.cc.getLong(amContext.cc.getColumnIndex("_id"));
    	}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int)ev.getX();
		boolean handled = false;
		// Computed once, on the first touch: the right edge of deletecategory plus 10 dp in
		// pixels, rounded. At density 2 that is 20 px.
		if (!mCachedViewPositions) {
			int buffer = (int) (CHECKMARK_PAD
					* getContext().getResources().getDisplayMetrics().density + 0.5);
		mCheckRight = findViewById(R.id.deletecategory).getRight() + buffer;
		mCachedViewPositions = true;
		}
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			mDownEvent = false; // Fall through
		default:
			break;
		case MotionEvent.ACTION_DOWN:				
			mDownEvent = true;
			// If the press is in the hot spot, choose the record directly.
			if (x < mCheckRight) {
				// Change the background color when the user touches the left
				// part of the row.
				// Since this is custom built there is no set
				// color change in these rows by default.
				setBackgroundColor(0xffe77a26);

				handled = true;
			}			
			break;
		// A delete needs both a seen press and a release inside the hot spot.
		case MotionEvent.ACTION_UP:
			if (mDownEvent) {
				if (x < mCheckRight){
					// Refused deletes still count as handled, so the row's own click does not
					// fire.
					if(dbAdapter.canDeleteCategory(mRowId)){
						dbAdapter.deleteCategory(mRowId);
						amContext.restart();
					}
					else{
						Toast.makeText(amContext, "The default category and categories that are in use cannot be deleted.", Toast.LENGTH_SHORT).show();						
					}
					handled = true;
				}
			}
			break;
		}
		if (handled) {
			// Request a refresh when the touch event is handled. (So the click
			// event isn't handled.)
			postInvalidate();
		} else {
			// If not handled by child views make the row handle the touch
			// event.
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}
}
