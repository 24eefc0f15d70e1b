package garnerel.redroselwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * One floating image. An ALIVE item moves by its speed each update; a touched item stops and
 * fades while DYING, then is DEAD until the engine resets it.
 */
public class Item
{
	private final static long DYING_TIME = 200;
	
	private PointF mPos;
	private PointF mSpeed;
	private Bitmap mImage;
	private State mState = State.ALIVE;
	private int mStreak = 0;
	private long mDyingLeft = 0;
	private final Paint mPaint = new Paint();
	
	public Item(PointF pos, PointF speed, Bitmap image)
	{
		mPos = pos;
		mSpeed = speed;
		mImage = image;
	}
	
	public void setPosition(PointF pos)
	{
		mPos = pos;
	}
	
	public void setImage(Bitmap image)
	{
		mImage = image;
	}
	
	public void setSpeed(PointF speed)
	{
		mSpeed = speed;
	}
	
	// The item's own PointF, not a copy: the engine reads it before update and tests it after.
	public PointF getPos()
	{
		return mPos;
	}
	
	public int getWidth()
	{
		return mImage.getWidth();
	}
	
	public int getHeight()
	{
		return mImage.getHeight();
	}
	
	public State getState()
	{
		return mState;
	}
	
	public int getStreak()
	{
		return mStreak;
	}
	
	public void setAliveState()
	{
		mState = State.ALIVE;
	}
	
	// Keeps the streak the touch reached, so the engine can pop a "+N" once the item is dead.
	public void setDyingState(int streak)
	{
		mState = State.DYING;
		mStreak = streak;
		mDyingLeft = DYING_TIME;
	}
	
	public void update(long elapsed)
	{
		if(mState == State.ALIVE)
			mPos.offset(mSpeed.x, mSpeed.y);
		else if(mState == State.DYING)
		{
			mDyingLeft -= elapsed;
			if(mDyingLeft <= 0) mState = State.DEAD;
		}
	}
	
	// Only a DEAD item counts as not alive; a DYING one is still on screen.
	public boolean isAlive()
	{
		return mState != State.DEAD;
	}
	
	public void draw(Canvas c)
	{
		if(mState == State.DEAD) return;
		
		mPaint.setAlpha((mState == State.DYING) ? (int)(255 * mDyingLeft / DYING_TIME) : 255);
		c.drawBitmap(mImage, mPos.x, mPos.y, mPaint);
	}
}
