/*
 * Fadeable bar with a single text view that starts fully transparent and fades with alpha
 * ObjectAnimators: show fades in over 250 ms, while hide and hideAfterDelay fade out over 125 ms.
 * On the first show its height is set to the system status bar height, which needs FrameLayout
 * layout params from its parent.
 */
package nl.brinemex.BestDealsBySodexo.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;

import nl.brinemex.BestDealsBySodexo.R;

@SuppressLint("NewApi")
public class Statusbar extends LinearLayout {
	
	/************************************* FIELDS ***************************************/
	private TextView _textView;
	private boolean	_init;
	
	/************************************* CONSTRUCTOR **********************************/
	public Statusbar(Context context) {
		super(context);
		_init = false;
	}

	public Statusbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init = false;
	}

	public Statusbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init = false;
	}
	
	/************************************* EVENTS ***************************************/
	protected void onFinishInflate() {
		_textView = (TextView)findViewById(R.id.statusbar_text);
		
		// A 1 ms fade to alpha 0 makes the bar start out invisible.
		ObjectAnimator a = ObjectAnimator.ofFloat(this, "alpha", 0);
		a.setDuration(1);
		a.start();
	}
	
	/************************************* METHODS **************************************/
	public void hide() {
		hideAfterDelay(0);
	}
	
	public void hideAfterDelay(int delay) {
		ObjectAnimator a = ObjectAnimator.ofFloat(this, "alpha", 0);
		a.setDuration(125);
		// The delay is in milliseconds; hide passes 0 to fade at once.
		a.setStartDelay(delay);
		a.start();
	}
	
	public void show() {
		// The height is set only once, on the first show.
		if(!_init) {
			_init = true;
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
			lp.height = getStatusbarHeight();
			setLayoutParams(lp);
		}
		
		ObjectAnimator a = ObjectAnimator.ofFloat(this, "alpha", 1);
		a.setDuration(250);
		a.start();
	}
	
	public void setText(String text) {
		_textView.setText(text);
	}
	
	public int getStatusbarHeight() {
	      int result = 0;
	      // Looks the platform dimension up by name; an id of 0 means it was not found, and the
	      // height stays 0.
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      }
	      return result;
	}
}
