package com.synevex.tripsnmiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.synevex.tripsnmiles.premium.R;

public class CarListItem extends LinearLayout{
	private ActivityMain amContext;
    private DBAdapter dbAdapter;

    long mRowId;
    
    private boolean mCachedViewPositions;
	private int mCheckRight;
	private static final float CHECKMARK_PAD = 10;
	private boolean mDownEvent;
	
	public CarListItem(Context context) {
		super(context);
	}
	
	public CarListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(amContext==null){
            amContext = (ActivityMain) context;
    		dbAdapter = amContext.mDbHelper;
    		// Reads the id at the cursor's current position when the row is inflated. The list reuses
    		// rows as it scrolls, so ActivityMain's binder sets it again each time the row is bound.
    		mRowId = amContext.cc.getLong(amContext.cc.getColumnIndex("_id"));
    	}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int)ev.getX();
		boolean handled = false;
		// The hot spot edge is computed once, on the first touch: the right edge of selectedcar
		// plus 10 dp in pixels, rounded. At density 1.5 that is 15 px.
		if (!mCachedViewPositions) {
			int buffer = (int) (CHECKMARK_PAD
					* getContext().getResources().getDisplayMetrics().density + 0.5);
		mCheckRight = findViewById(R.id.selectedcar).getRight() + buffer;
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
		// A vehicle is chosen only if a press was seen and the release is still inside the hot
		// spot.
		case MotionEvent.ACTION_UP:
			if (mDownEvent) {
				if (x < mCheckRight){
					dbAdapter.setActiveVehicle(mRowId);

					amContext.restart(amContext.getTabHost().getCurrentTab());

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
