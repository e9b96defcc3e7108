/*
 * Base activity that links every screen's lifecycle to analytics tracking and to shared state on
 * MainActivity. onStart and onStop open and close the EasyTracker activity session, and onStart
 * also sends a view for _screenName when a subclass has set it. onPause records the activity in
 * the static pausedActivity, and onResume and onStop clear it. The resume timer on MainActivity is
 * cancelled when MainActivity resumes from its own pause, or when any other activity is destroyed.
 * Brightness goes through MainActivity.self on every resume and pause, so MainActivity.self must
 * be set before any subclass resumes.
 */
package nl.brinemex.BestDealsBySodexo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

public class DefaultActivity extends FragmentActivity {

	/**
	 * Shared by all instances. It holds the last activity that paused until some activity resumes
	 * or stops. If A pauses and B then resumes, the field is already null when A comes back.
	 */
	public static DefaultActivity pausedActivity = null;
	
	/**
	 * Subclasses set this in onCreate, which runs before onStart. Left null, no view is sent.
	 */
	protected String _screenName = null;
	
	protected float _defaultBrightness = 1.f;
	protected boolean _automaticBrightness = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        GoogleAnalytics.getInstance(this).setDebug(true);
        // Gives EasyTracker its context before activityStart is called in onStart.
        EasyTracker.getInstance().setContext(this);
    }
	
	@Override
    public void onStart() {
    	super.onStart();
    	Log.d("bestdeals", this + ": onStart()");
        GoogleAnalytics.getInstance(this).setDebug(true);
        EasyTracker.getInstance().activityStart(this);
        if (_screenName != null)
        	EasyTracker.getTracker().sendView(_screenName);
    }
	
	@Override
    public void onStop() {
        super.onStop();
        
        Log.d("bestdeals", this + ": onStop()");
        
        EasyTracker.getInstance().activityStop(this);
        
        pausedActivity = null;
        
    }
	
	@Override
    public void finish() {
		Log.d("bestdeals", this + ": finish()");
		super.finish();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
        MainActivity.self.setBrightness(true);
        
        Log.d("bestdeals", this + ": onResume()");
        
		// When MainActivity itself resumes after being paused, stop the resume timer
		if (pausedActivity != null) {
			// This holds only when MainActivity pauses and resumes with no other activity resuming
			// in between. Another activity's onResume would have cleared pausedActivity first.
			if (this.getClass().equals(MainActivity.class) && pausedActivity.equals(this))
				_stopResumeTimer();		
		}
		
		pausedActivity = null;
		
    }
	
	@Override
	protected void onPause(){
		super.onPause();
		
        MainActivity.self.setBrightness(false);
        
		// Recorded after the pause so the next onResume can tell whether the same instance came
		// back.
		pausedActivity = this;
		
		Log.d("bestdeals", this + ": onPause()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        
        Log.d("bestdeals", this + ": onDestroy()");
		
		// Any activity other than MainActivity stops the resume timer when destroyed
        if (!this.getClass().equals(MainActivity.class))
			_stopResumeTimer();
	}

	private void _stopResumeTimer() {
		// The null check lets this run repeatedly; the timer is cleared after it is cancelled.
		if (MainActivity.self.resumeTimer != null) {
			Log.w("bestdeals", "~~ halt resume timer");
			MainActivity.self.resumeTimer.cancel();
			MainActivity.self.resumeTimer = null;
		}
	}
	
}
