package com.synevex.tripsnmiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.synevex.tripsnmiles.premium.R;

public class ActivitySplash extends Activity {
	
	// Splash is shown until _splashTime milliseconds have passed or the user touches the screen.
	protected boolean _active = true;
	protected int _splashTime = 3000;

	@Override
	public void onCreate(Bundle icicle) {		super.onCreate(icicle);
	    setContentView(R.layout.splash);
	    
        TextView versionTextview = (TextView) this.findViewById(R.id.versionstring);
        // Use this way to get the AppName and Version so we don't
        // have to hard code it.
        String text = getString(R.string.app_name) + " " + Util.getVersionName(this);
        versionTextview.setText(text);

	    /* thread for displaying the SplashScreen */
	    Thread splashTread = new Thread() {
	    	
	        @Override
	        public void run() {
	        	int waited = 0;
	        	try {
	        		// Polls in 100 ms steps so a touch ends the wait within about 100 ms; with
	        		// 3000 ms that is at most 30 sleeps.
	        		while(_active && (waited < _splashTime)) {
						sleep(100);

						if(_active) {
							waited += 100;
						}
	        		}
	        	} catch(InterruptedException e) {
	        		// do nothing
                } finally {
	        		// Runs on timeout, touch and interrupt alike, so the splash always closes and
	        		// the main activity is always started.
	        		finish();
	        		startActivity(new Intent("com.synevex.tripsnmiles.ActivityMain"));
				}
	        }
			};
		splashTread.start();
	}

	// This will let the user cancel out of splash page and get to main page.
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
	    if(evt.getAction() == MotionEvent.ACTION_DOWN)
	    {
	    	// Only a press ends the splash; the thread sees the cleared flag on its next check.
	    	_active = false;
	    }
	    return true;
	}
}
