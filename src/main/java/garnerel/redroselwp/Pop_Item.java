package garnerel.redroselwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * A text or an image left for a moment where an item popped. Life is counted in the same
 * milliseconds that update is given.
 */
public class Pop_Item
{
	private String mText;
	private Bitmap mImage;
	private PointF mPos;
	private long mLife;
	private Paint mPaint;
	
	public Pop_Item(String text, PointF pos, int life, Paint paint)
	{
		mText = text;
		mPos = pos;
		mLife = life;
		mPaint = paint;
	}
	
	public Pop_Item(Bitmap image, PointF pos, int life)
	{
		mImage = image;
		mPos = pos;
		mLife = life;
	}
	
	public void update(long elapsed)
	{
		mLife -= elapsed;
	}
	
	public boolean isAlive()
	{
		return mLife > 0;
	}
	
	// pos is the top left corner, so text is drawn one ascent below it.
	public void draw(Canvas c)
	{
		if(mImage != null) c.drawBitmap(mImage, mPos.x, mPos.y, null);
		else c.drawText(mText, mPos.x, mPos.y - mPaint.ascent(), mPaint);
	}
}
