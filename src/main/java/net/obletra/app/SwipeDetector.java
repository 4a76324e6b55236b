package net.obletra.app;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that remembers whether the last touch was a horizontal swipe. It never consumes
 * the event, so the click that follows still fires and can ask getAction which way it went.
 */
public class SwipeDetector implements View.OnTouchListener
{
	public static enum Action
	{
		LR, // Left to right
		RL  // Right to left
	}

	// Horizontal distance in pixels a touch must travel to count as a swipe.
	private static final int MIN_DISTANCE = 100;
	private float downX, downY;
	private Action mSwipeDetected = null;

	/**
	 * The direction of the last touch, or null when it was not a swipe.
	 */
	public Action getAction()
	{
		return mSwipeDetected;
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				downX = event.getX();
				downY = event.getY();
				mSwipeDetected = null;
				return false;
			}
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			{
				float deltaX = event.getX() - downX;
				float deltaY = event.getY() - downY;
				// Only a move that is mostly horizontal counts.
				if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY))
				{
					if (deltaX > 0) mSwipeDetected = Action.LR;
					else mSwipeDetected = Action.RL;
				}
				return false;
			}
		}
		return false;
	}
}
