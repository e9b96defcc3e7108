package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * STAND-IN for the SlidingMenu library (not served by any registry): a small working side menu
 * with the members the app calls. The activity's content slides aside to show the menu behind
 * it, leaving the behind offset of the content in view; toggle opens and closes it, and a
 * horizontal swipe does the same where the touch modes and setSlidingEnabled allow.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		public void onOpened();
	}

	public interface OnCloseListener {
		public void onClose();
	}

	private final FrameLayout _behind;
	private final FrameLayout _above;
	private int _mode = LEFT;
	private int _touchModeAbove = TOUCHMODE_MARGIN;
	private int _behindOffset = 0;
	private boolean _open = false;
	private boolean _slidingEnabled = true;
	private OnOpenedListener _openedListener;
	private OnCloseListener _closeListener;
	private float _downX = -1;

	public SlidingMenu(Activity activity) {
		super(activity);
		_behind = new FrameLayout(activity);
		_above = new FrameLayout(activity);
		_behind.setVisibility(View.INVISIBLE);
		addView(_behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(_above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) { _mode = mode; }
	public void setTouchModeAbove(int mode) { _touchModeAbove = mode; }
	/** Touches on the open menu itself always reach its views here. */
	public void setTouchModeBehind(int mode) { }
	public void setBehindOffset(int offset) { _behindOffset = offset; }
	public void setSlidingEnabled(boolean enabled) { _slidingEnabled = enabled; }
	public void setOnOpenedListener(OnOpenedListener listener) { _openedListener = listener; }
	public void setOnCloseListener(OnCloseListener listener) { _closeListener = listener; }

	/**
	 * SLIDING_CONTENT moves the activity's content view into the menu's above view and puts the
	 * menu in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so SLIDING_WINDOW also moves only the content view; in the
		// library it moves the whole window, title bar included.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = content.getChildAt(0);
		content.removeView(view);
		_above.addView(view);
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layout) {
		_behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layout, _behind, true);
	}

	/**
	 * animate is ignored and the content jumps at once; the library slides it.
	 */
	public void toggle(boolean animate) {
		_setOpen(!_open);
	}

	private void _setOpen(boolean open) {
		_open = open;
		_behind.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
		int distance = open ? getWidth() - _behindOffset : 0;
		_above.setTranslationX(_mode == RIGHT ? -distance : distance);
		if (open && _openedListener != null) _openedListener.onOpened();
		if (!open && _closeListener != null) _closeListener.onClose();
	}

	/**
	 * While open, the content's visible edge belongs to the menu: a tap there closes it. A swipe
	 * towards the menu opens it, from the edge only in TOUCHMODE_MARGIN; a swipe back closes it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean onContent = _mode == RIGHT ? event.getX() < _behindOffset : event.getX() > getWidth() - _behindOffset;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			boolean fromEdge = _mode == RIGHT ? event.getX() > getWidth() - _behindOffset : event.getX() < _behindOffset;
			_downX = (_open ? onContent : _slidingEnabled && (fromEdge || _touchModeAbove == TOUCHMODE_FULLSCREEN)) ? event.getX() : -1;
			return _open && onContent;
		case MotionEvent.ACTION_MOVE:
			if (_downX < 0) return false;
			float dx = (event.getX() - _downX) * (_mode == RIGHT ? -1 : 1);
			// The content does not follow the finger as it does in the library; once the swipe
			// passes twice the touch slop, the menu opens in one step.
			if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2 && !_open) {
				_downX = -1;
				_setOpen(true);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && _open && _downX >= 0) {
			_downX = -1;
			_setOpen(false);
		}
		return true;
	}
}
