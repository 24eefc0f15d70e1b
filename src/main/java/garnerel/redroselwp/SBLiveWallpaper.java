/*
 * Animates a live wallpaper. It draws a scaled background bitmap and a centered user message, and
 * moves a set of items across the screen in one configured direction; tapping an item makes it
 * leave a short-lived pop item behind. The service looks up resources by name, returning empty or
 * zero values on failure, and returns a new LwpEngine from each onCreateEngine call. The engine
 * reads shared preferences into speed, direction and visibility settings, creates its items once
 * the surface size is known, and then runs a loop of drawFrame calls posted on a Handler while
 * visible; each frame calls update and then draw on a locked canvas. Touches hit-test the items
 * and drive a streak counter, which decides whether a dying item spawns a streak pop or a text or
 * image pop.
 */
package garnerel.redroselwp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pad.android.xappad.AdController;

import java.util.ArrayList;

public class SBLiveWallpaper extends WallpaperService
{
	/**
	 * Name of the preferences file that each engine reads and listens to, and that Engine.onCreate
	 * seeds with default values.
	 */
	public static final String SHARED_PREFS_NAME = "RedRoseLiveWallpaperPrefs";
	Paint mPaint_PopText;
	/**
	 * Decoded as the background when customImage is set; if decoding gives null, the bundled
	 * drawable is used instead.
	 */
	public static  String CustomImagePath="";
	public static int WALLPAPER_HDPI=R.drawable.wallpaper_hdpi;
	public static int WALLPAPER_MDPI=R.drawable.wallpaper_mdpi;
	/**
	 * customImage and MESSAGE are static, so every engine in the process sees whatever value any
	 * engine's preference listener wrote last.
	 */
	public static boolean customImage=false;
	public static String MESSAGE="";

	private AdController myController;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Create the ad controller and load the ad notification
		myController = new AdController(getApplicationContext(), "YOUR_PUBLISHER_ID");
		myController.loadNotification();
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public Engine onCreateEngine()
	{
		return new LwpEngine();
	}

	/**
	 * Screen y grows downward, so "up" is (0, -1). Any string other than the four names gives (1,
	 * 0), the same as "right". A null dir throws NullPointerException.
	 */
	public PointF getDirectionVector(String dir)
	{
		float x = 1, y = 0;
		
		if(dir.equals("left")) { x = -1; y = 0; }
		if(dir.equals("right")) { x = 1; y = 0; }
		if(dir.equals("up")) { x = 0; y = -1; }
		if(dir.equals("down")) { x = 0; y = 1; }
		
		return new PointF(x, y);
	}
	
	/**
	 * Resolves the string by its resource name at run time. An unknown name gives id 0, and
	 * getString then throws; that exception is swallowed and "" is returned.
	 */
	public String getStringResource(String id)
	{
		String value = "";
		
		try
		{
			int resId = getResources().getIdentifier(id, "string", getPackageName());
			value = getResources().getString(resId);
		}
		catch(Exception e) {}
		
		return value;
	}
	
	/**
	 * True only when the named string resource is exactly "true"; a missing resource reads as ""
	 * and so gives false.
	 */
	public boolean getBooleanResource(String id)
	{
		boolean value = false;
		
		try
		{
			value = getStringResource(id).equals("true");
		}
		catch(Exception e) {}
		
		return value;
	}
	
	/**
	 * A missing integer reads as 0, which callers treat as "none": zero items, or no streak pops.
	 */
	public int getIntegerResource(String id)
	{
		int value = 0;
		
		try
		{
			int resId = getResources().getIdentifier(id, "integer", getPackageName());
			value = getResources().getInteger(resId);
		}
		catch(Exception e) {}
		
		return value;
	}
	
	/**
	 * Returns 0 on failure, which is a fully transparent color.
	 */
	public int getColorResource(String id)
	{
		int value = 0;
		
		try
		{
			int resId = getResources().getIdentifier(id, "color", getPackageName());
			value = getResources().getColor(resId);
		}
		catch(Exception e) {}
		
		return value;
	}
	
	/**
	 * Never returns null, so callers can read length directly; an empty array means the resource
	 * is missing or empty.
	 */
	public String[] getStringArrayResource(String id)
	{
		String[] array = new String[0];
		
		try
		{
			int resId = getResources().getIdentifier(id, "array", getPackageName());
			array = getResources().getStringArray(resId);
		}
		catch(Exception e) {}
		
		return array;
	}
	
	public int[] getIntegerArrayResource(String id)
	{
		int[] array = new int[0];
		
		try
		{
			int resId = getResources().getIdentifier(id, "array", getPackageName());
			array = getResources().getIntArray(resId);
		}
		catch(Exception e) {}
		
		return array;
	}
	
	/**
	 * Uniform over the inclusive range. For example (0, 3) gives range 4, and Math.random() * 4
	 * truncates to 0..3. With (0, -1) the range is 0, so lowerBound is always returned.
	 */
	public static int randomInt(int lowerBound, int upperBound)
	{
		int range = upperBound - lowerBound + 1;
		return (int)(Math.random() * range) + lowerBound;
	}
	
	/**
	 * Both bounds are truncated toward zero first, so (2.7, 5.9) behaves like (2, 5). Calls with
	 * two ints resolve to the int overload instead.
	 */
	public static int randomInt(float lowerBound, float upperBound)
	{
		int irange = (int)upperBound - (int)lowerBound + 1;
		return (int)lowerBound + (int)(Math.random() * irange);
	}
	
	/**
	 * Decodes, in array order, each drawable whose name is listed in the string array idArray.
	 */
	public Bitmap[] getBitmaps(String idArray)
	{
		String[] resNames = getStringArrayResource(idArray);
		Bitmap[] bitmaps;
		
		if(resNames.length == 0) bitmaps = new Bitmap[0];
		else
		{
			bitmaps = new Bitmap[resNames.length];
			
			for(int i = 0; i < resNames.length; i++)
			{
				int resId = getResources().getIdentifier(resNames[i], "drawable", getPackageName());
				bitmaps[i] = BitmapFactory.decodeResource(getResources(), resId);
			}
		}
		
		return bitmaps;
	}

	/**
	 * Names are built by appending 1..size to a base name. For example, base "leaf" with size 3
	 * loads leaf1, leaf2 and leaf3; a size of 0 gives an empty array.
	 */
	public Bitmap[] getBitmapsArray(String idArrayName, String idArraySize)
	{
		String srcName = getStringResource(idArrayName);
		int size = getIntegerResource(idArraySize);
		Bitmap[] bitmaps = new Bitmap[size];
		
		for(int i = 0; i < size; i++)
		{
			String name = srcName + (i + 1);
			int resId = getResources().getIdentifier(name, "drawable", getPackageName());
			bitmaps[i] = BitmapFactory.decodeResource(getResources(), resId);
		}
		
		return bitmaps;
	}
	
	// Need this function to determine number of items without loading images
	public int getStringArrayResourceCount(String id)
	{
		String[] names = getStringArrayResource(id);
		return names.length;
	}

	// Live wallpaper engine
	class LwpEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Carries mDrawLWP; drawFrame re-posts it after each frame, which is the whole animation
		 * loop.
		 */
		private final Handler mHandler = new Handler();
		private boolean mVisible;
		private float mTouchX = -1;
		private float mTouchY = -1;
		private final static int FPS = 100;
		
		private SharedPreferences mPrefs;
		
		// Resources
		private DisplayMetrics mDisplayMetrics;
		private Resources mResources;
		
		private int mCanvasWidth = 0;
		private int mCanvasHeight = 0;
		private int mItem_count = 0;
		private Bitmap[] mItemBitmaps;
		
		// Items and popup items        
        Item[] mItems;
        /**
         * Set by getWallpaperResource and subtracted in draw, so the scaled background is centered
         * on the double-width target.
         */
        private Point mBackgroundOffset = new Point(0, 0);
        private Bitmap[] mPopImages;
		private String[] mPopText;
		private Paint mPaint_PopText;
		
		// Streak, streak counter, streak pop counts
		private boolean mShowStreakCounter = false;
		private Paint mPaint_StreakCounter, mPaint_StreakPop;
		/**
		 * Counts consecutive hits: each ALIVE item hit adds one, and a tap that hits no ALIVE item
		 * resets it to 0.
		 */
		private int mStreakCounter = 0;
		private int mShowStreakEvery = 0;
		private boolean isStreak = false;
		/**
		 * xPixels from onOffsetsChanged, added to the background's x so the background scrolls
		 * across home screen pages.
		 */
		private int mPixelsX_offset;
		
		private Bitmap mBackground;
	
		/**
		 * Live pop items; update advances and prunes them, and draw paints them above the items.
		 */
		private ArrayList<Pop_Item> mPopItems = new ArrayList<Pop_Item>();
		private String mPopStyle;
		
		// Speed and direction
		private PointF mDirectionVector;
		private String mDirectionString;
		/**
		 * Spread around a chosen speed; see getRandomSpeed for how it skews the range.
		 */
		private final int SPEED_VARIANCE = 18;
		private int[] mSpeedValues;
		private String mSelectedSpeedValue;
		
		// Settings
		private boolean mIsDemo;
		private boolean mDisableInteraction = false;
		private boolean mDisableInteractionChecked = false;
		private boolean mHideItemsChecked = false;
		
		/**
		 * How many item widths a horizontally moving item may pass beyond the far edge before it
		 * is recycled, matching the spawn distance of up to three widths in getRandomPosition.
		 */
		private final int POSITIONAL_VARIANCE = 3;
		
		/**
		 * mIsDemo and mItems must be set before the listener runs at 279: the first chooses
		 * between fixed and stored settings, and the listener iterates mItems, whose slots are
		 * still null here, so no item is reset before its bitmaps exist.
		 */
		LwpEngine()  
		{
			super();
			
			mIsDemo = getBooleanResource("isDemo");
			int numOfItems = getIntegerResource("num_of_items");
			mItem_count = getStringArrayResourceCount("screen_items");
			
			// With no item images there are no items, so getRandomBitmap is never asked to pick
			// from an empty array.
			if(mItem_count == 0) numOfItems = 0;
			mItems = new Item[numOfItems];
			
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// A null key makes every key-filtered branch run, so all settings are loaded once.
			onSharedPreferenceChanged(mPrefs, null);

			mResources = SBLiveWallpaper.this.getResources();
			mDisplayMetrics = mResources.getDisplayMetrics();
			// If loading fails, mBackground stays null; onVisibilityChanged tries again each time
			// the wallpaper becomes visible.
			try {
				mBackground = getWallpaperResource();
			} catch (Exception e) {
			}
			mItemBitmaps = getBitmaps("screen_items");
			mPopImages = getBitmaps("action_items");
			mPopText = getStringArrayResource("pop_text");
			mPopStyle = getStringResource("pop_style"); // Either text, image, both or none. both is randomly picked
			mShowStreakEvery = getIntegerResource("show_streak_every");
			mDisableInteraction = getBooleanResource("disableInteraction");
	
			//Paints
			mPaint_PopText = new Paint();
			mPaint_PopText.setAntiAlias(true);
			mPaint_PopText.setColor(Color.WHITE);
			mPaint_PopText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"));
			mPaint_PopText.setTextSize(70);
			initPaintObjects();
		}
		
		/**
		 * Runs for each changed key and once with null from the constructor. Only customImage and
		 * MESSAGE are filtered by key; every other setting is re-read on each call, and every
		 * existing item is re-randomized with the new speed and direction, so any preference
		 * change sends all items back off-screen.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			if(key == null || key.contentEquals("Background_ads") )
				customImage=prefs.getBoolean("Background_ads", false);
			if(key == null || key.contentEquals("userName") )
				MESSAGE=prefs.getString("userName", "");
			
			
			// Stays "" in demo mode, so the streak counter is never shown there.
			String counter_settings = "";
			
			if(mIsDemo)
			{
				mSelectedSpeedValue = "slow";
			}
			else
			{				
				mHideItemsChecked = prefs.getBoolean("hide_items", false);
				mDisableInteractionChecked = prefs.getBoolean("disable_interaction", false);
				mSelectedSpeedValue = prefs.getString("speed_settings", "standard");
				counter_settings = prefs.getString("counter_settings", "hide");
			}

			mDirectionString = prefs.getString("direction_settings", getResources().getString(R.string.direction));
			
			// The speed setting's name is also the name of an integer-array resource holding the
			// candidate speeds.
			mSpeedValues = getIntegerArrayResource(mSelectedSpeedValue); 
			// The counter is shown only when items exist and can be both seen and tapped.
			mShowStreakCounter = ((counter_settings.equals("show")) && mItem_count > 0 && !mHideItemsChecked && !mDisableInteractionChecked);
			mDirectionVector = getDirectionVector(mDirectionString);
			
			for(Item i : mItems)
				if(i != null)
					resetItem(i);
		}
		

		/**
		 * Replaces every slot with a new Item at a random off-screen position. It needs the canvas
		 * size, which is why onSurfaceChanged calls it.
		 */
		void initItems()
		{
			for(int i = 0; i < mItems.length; i++)
			{
				Bitmap b = getRandomBitmap(mItemBitmaps);
				mItems[i] = new Item(getRandomPosition(b), getRandomSpeed(), b);
			}
		}
		
		/**
		 * Recycles the existing Item object with a new image, position and speed, and returns it
		 * to the alive state.
		 */
		void resetItem(Item i)
		{
			Bitmap b = getRandomBitmap(mItemBitmaps);
			i.setPosition(getRandomPosition(b));
			i.setImage(b);
			i.setSpeed(getRandomSpeed());
			i.setAliveState();
		}

		private Bitmap getRandomBitmap(Bitmap[] images)
		{
			// Requires a non-empty array.
			return images[randomInt(0, images.length - 1)];
		}
		
		private PointF getRandomSpeed()
		{
			// Pick one of the defined speed settings then add random variance to it
			int speedValue = mSpeedValues[randomInt(0, mSpeedValues.length - 1)];
			// Example with speedValue 50: on the first branch the upper bound is 50 + (int)(-9) =
			// 41, so the result is exactly 41; otherwise it is uniform in 41..68.
			speedValue = randomInt(speedValue - 9, speedValue + (int)((Math.random() > .5 ? -.5 : 1) * SPEED_VARIANCE));
			// For example, 50 on a canvas 1920 pixels high gives 0.5 * 1920 / 100 = 9.6.
			float s = (((float)speedValue / 100) * mCanvasHeight) / 100; // Scale the speed by the canvas height
			// Return a PointF object containing the final speed vector
			return (mDirectionVector.x == 0) ? new PointF(0, mDirectionVector.y * s) : new PointF(mDirectionVector.x * s, 0);
		}
		
		private String getRandomText()
		{
			// Requires a non-empty pop_text array whenever pop_style is "text" or "both".
			return mPopText[randomInt(0, mPopText.length - 1)];
		}

		/**
		 * Puts the image fully outside the edge it enters from, one to three image sizes away, at
		 * a random position along that edge. For example, moving down with a bitmap 100 pixels
		 * high gives y in -300..-100.
		 */
		public PointF getRandomPosition(Bitmap b)
		{
			PointF pos = new PointF();
			
			if(mDirectionVector.x == 0) // Vertical direction
			{
				pos.x = randomInt(0, mCanvasWidth - b.getWidth());
				pos.y = randomInt(b.getHeight(), b.getHeight() * 3);
				pos.y = (mDirectionVector.y == 1) ? (-1 * pos.y) : (mCanvasHeight +  pos.y);
			}
			else // Horizontal direction
			{
				pos.x = randomInt(b.getWidth(), b.getWidth() * 3);
				pos.x = (mDirectionVector.x == 1) ? -1 * pos.x : mCanvasWidth + pos.x;
				pos.y = randomInt(0, mCanvasHeight - b.getHeight());
			}

			return pos;
		}

		/**
		 * The canvas is unlocked in finally, so it is posted even if update or draw throws.
		 * Nothing is updated while no canvas is available.
		 */
		void drawFrame()
		{
	        final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			
			try
			{
				c = holder.lockCanvas();
				
				if (c != null)
				{
					update();
					draw(c);
				}
			}
			finally
			{
				if (c != null) holder.unlockCanvasAndPost(c);
			}

			// Removes previous runnable then schedules the next frame while visible
			mHandler.removeCallbacks(mDrawLWP);
			// Removing the pending callback first keeps at most one frame queued, even though
			// offset, surface and visibility callbacks also call drawFrame directly.
			if (mVisible) mHandler.postDelayed(mDrawLWP, 10L);
		}

		private final Runnable mDrawLWP = new Runnable()
		{
			public void run()
			{
				drawFrame();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			
			setTouchEventsEnabled(true);
			// With readAgain false, defaults from lwp_settings are written only if they have not
			// been applied before, so user choices are kept.
			PreferenceManager.setDefaultValues(SBLiveWallpaper.this.getBaseContext(), SHARED_PREFS_NAME, MODE_PRIVATE, R.xml.lwp_settings, false);
			
			// Create the ad controller and load the ad notification
			myController = new AdController(getApplicationContext(), "YOUR_PUBLISHER_ID");
			myController.loadNotification();
			System.gc();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// Stops listening and cancels the pending frame, so nothing draws after destruction.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			mHandler.removeCallbacks(mDrawLWP);
			System.gc();
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			mVisible = visible;
			// The background is reloaded each time the wallpaper becomes visible, so a changed
			// custom-image setting takes effect; drawFrame then restarts the loop.
			if (visible) {
				try {
					System.gc();
					mBackground = getWallpaperResource();
				} catch (Exception e) {
				}
				drawFrame();
			} else {
				System.gc();
				mHandler.removeCallbacks(mDrawLWP);
			}			
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			// Positions and speeds depend on these sizes, which are 0 until now, so the items are
			// rebuilt with the real size.
			mCanvasWidth = width;
			mCanvasHeight = height;
			System.gc();
			initItems();
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible keeps any frame already running from posting another one.
			mVisible = false;
			mHandler.removeCallbacks(mDrawLWP);			
			System.gc();
		}

		@Override
		public void onOffsetsChanged(float x_offset, float y_offset, float xStep, float yStep, int xPixels, int yPixels)
		{
			// Only the horizontal pixel offset is used; drawing at once makes the background
			// follow the swipe.
			mPixelsX_offset = xPixels;
			drawFrame();
		}	

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			// Interaction is off if either the resource flag or the preference is set; the event
			// is still passed to super.
			if(!mDisableInteraction && !mDisableInteractionChecked)
			{
				mTouchX = event.getX();
				mTouchY = event.getY();
				
				// Press down at a specific point
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					boolean isHit = false;
					
					// Only the first ALIVE item in array order that contains the touch is hit, so
					// one tap kills at most one item. Dying items under the touch do not count, so
					// tapping only them resets the streak.
					for(Item i : mItems)
					{
						PointF p = i.getPos();
						
						if(mTouchX >= p.x && mTouchX <= (p.x + i.getWidth()) && mTouchY >= p.y && mTouchY <= (p.y + i.getHeight()))
						{
							if(i.getState() == State.ALIVE)
							{
								mStreakCounter++;
								// The item keeps the streak number it died at; update reads it
								// back to decide on a streak pop.
								i.setDyingState(mStreakCounter);
								isHit = true; // We hit an item so we're not going to reset the streak
								break;
							}
						}
					}
					
					// If we didn't hit any items, reset streak counter
					if(!isHit) mStreakCounter = 0;
				}
			}
			
			super.onTouchEvent(event);
		}
		
		/**
		 * Pops are advanced and pruned first. Items are then walked from last to first: any item
		 * no longer alive spawns a pop and is reset before it moves, and any item past its exit
		 * bound is recycled.
		 */
		void update()
		{
			Bitmap popImage = null;
			String popText = "";
			PointF pos, poppos = null;
			
			// The step of 10 matches the 10 ms delay between posted frames.
			for(Pop_Item p : mPopItems)
				p.update(10L);
			
			// Remove dead pop items
			for(int p = 0; p < mPopItems.size();)
				if(!mPopItems.get(p).isAlive()) mPopItems.remove(p);
				else p++;
			
			for(int j = mItems.length - 1; j >= 0; j--)
			{
				Item i = mItems[j];
				pos = i.getPos();
				
				// Spawn pop item upon death
				if(!i.isAlive())
				{
					if(mPopStyle.equals("image") || mPopStyle.equals("both"))
					{
						popImage = getRandomBitmap(mPopImages);
						poppos = calcSpawnPosition(i, popImage); // Calculate position once based on image size
					}
					
					if(mPopStyle.equals("text") || mPopStyle.equals("both"))
						popText = getRandomText();
					
					// Check for streaks and spawn score pop instead of random pop
					if(mShowStreakEvery == 0)
						isStreak = false;
					else
						isStreak = i.getStreak() % mShowStreakEvery == 0;
					
					if(isStreak)
					{
						// A streak pop replaces the regular pop and uses its own paint and a
						// lifetime of 600 instead of 300 or 350.
						mPopItems.add(new Pop_Item("+" + i.getStreak(), calcSpawnPosition(i, "+" + i.getStreak(), mPaint_StreakPop), 600, mPaint_StreakPop));
						isStreak = false;
					}
					// If we get "none", no pop items will be displayed
					else if(!mPopStyle.equals("none"))
					{
						if(mPopStyle.equals("text"))
							mPopItems.add(new Pop_Item(popText, calcSpawnPosition(i, popText, mPaint_PopText), 300, mPaint_PopText));
						else if(mPopStyle.equals("image"))
							mPopItems.add(new Pop_Item(popImage, poppos, 350));
						else if(mPopStyle.equals("both"))
						{							
							// "both" picks text or image with even odds; both were prepared above,
							// so either is ready.
							if(Math.random() < 0.5)
								mPopItems.add(new Pop_Item(popText, calcSpawnPosition(i, popText, mPaint_PopText), 300, mPaint_PopText));
							else
								mPopItems.add(new Pop_Item(popImage, poppos, 350));
						}
					}

					resetItem(i);
				}

				i.update(10L);
				
				// When items go completely off screen, reset them
				if((mDirectionVector.x == 1 && pos.x > (mCanvasWidth + i.getWidth() * POSITIONAL_VARIANCE)) || 
				   (mDirectionVector.x == -1 && pos.x < (0 - i.getWidth() * POSITIONAL_VARIANCE)) ||
				   (mDirectionVector.y == 1 && pos.y > (mCanvasHeight + i.getHeight())) || 
				   (mDirectionVector.y == -1 && pos.y < (0 - i.getHeight())))
					resetItem(i);

			}
		}
		
		/**
		 * Centers the bitmap on the item. For example, an item 100 wide at x 40 with an image 60
		 * wide gives x = 40 + 20 = 60.
		 */
		private PointF calcSpawnPosition(Item relativeTo, Bitmap b)
		{
			PointF p = relativeTo.getPos();
			return new PointF(p.x + (relativeTo.getWidth() - b.getWidth()) / 2.0F, p.y + (relativeTo.getHeight() - b.getHeight()) / 2.0F);
		}
		
		/**
		 * Same centering, using the text's measured bounds from this paint.
		 */
		private PointF calcSpawnPosition(Item relativeTo, String t, Paint paint)
		{
			Rect r = new Rect(0, 0, 0, 0);
			PointF p = relativeTo.getPos();
			paint.getTextBounds(t, 0, t.length(), r);
			return new PointF(p.x + (relativeTo.getWidth() - r.width()) / 2.0F, p.y + (relativeTo.getHeight() - r.height()) / 2.0F);
		}
		
		/**
		 * Drawing order is background, message, streak counter, items, then pops on top. The
		 * background and message are drawn even when items are hidden.
		 */
		void draw(Canvas c)
		{          
            c.drawBitmap(mBackground, mPixelsX_offset - mBackgroundOffset.x, 0 - mBackgroundOffset.y, null);
            final DisplayMetrics displayMetrics=getResources().getDisplayMetrics();
            float messageWidth=mPaint_PopText.measureText(MESSAGE);
            // The message is centered on the display width, with its baseline at heightPixels / 3
            // + heightPixels / 2 - 50; a height of 1920 gives 640 + 960 - 50 = 1550.
            c.drawText(MESSAGE, displayMetrics.widthPixels / 2 - messageWidth / 2, displayMetrics.heightPixels / 3+displayMetrics.heightPixels/2-50, mPaint_PopText);
			if(!mHideItemsChecked)
			{
				if(mShowStreakCounter)
				{
					float t = mPaint_StreakCounter.measureText(mStreakCounter + "");
					// The counter is centered horizontally, with its baseline at one third of the
					// canvas height.
					c.drawText(mStreakCounter + "", mCanvasWidth / 2 - t / 2, mCanvasHeight / 3, mPaint_StreakCounter);
				}
				
				for(Item i : mItems)
					i.draw(c);

				for(Pop_Item p : mPopItems)
					p.draw(c);
			}

		}

		/**
		 * Builds the three text paints from resources: a color, an asset font "fonts/<name>.ttf"
		 * and a size. Pop and streak-pop sizes above 20 are reduced by 20, so 70 becomes 50 while
		 * 18 stays 18.
		 */
		public void initPaintObjects()
		
		{
			mPaint_PopText = new Paint();		
			mPaint_PopText.setAntiAlias(true);
			mPaint_PopText.setColor(getColorResource("font_color_pop"));
			mPaint_PopText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getStringResource("font_name_pop") + ".ttf"));
			mPaint_PopText.setTextSize((getIntegerResource("font_size_pop") > 20)? (getIntegerResource("font_size_pop") - 20): getIntegerResource("font_size_pop"));
			
			mPaint_StreakCounter = new Paint();
			mPaint_StreakCounter.setAntiAlias(true);
			mPaint_StreakCounter.setColor(getColorResource("font_color_streak"));
			mPaint_StreakCounter.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getStringResource("font_name_streak") + ".ttf"));
			mPaint_StreakCounter.setTextSize(getIntegerResource("font_size_streak"));
			
			mPaint_StreakPop = new Paint();
			mPaint_StreakPop.setAntiAlias(true);
			mPaint_StreakPop.setColor(getColorResource("font_color_streakPop"));
			mPaint_StreakPop.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getStringResource("font_name_streakPop") + ".ttf"));
			mPaint_StreakPop.setTextSize((getIntegerResource("font_size_streakPop") > 20)? (getIntegerResource("font_size_streakPop") - 20): getIntegerResource("font_size_streakPop"));
		}

	    /**
	     * The target is twice the display width by the display height. For example, 480x800 gives
	     * 960x800 and a ratio of 1.2, which is 0.075 from 9/8 and 0.133 from 4/3, so the 1080x960
	     * drawable is chosen.
	     */
	    public Bitmap getWallpaperResource() {
	        Point wallpaperSize = new Point(1, 1); 

	        Bitmap bg = null;
	        final DisplayMetrics displayMetrics=getResources().getDisplayMetrics();
	        final int tWidth = displayMetrics.widthPixels * 2;
	        final int tHeight = displayMetrics.heightPixels;
	        final float hdpiRatio = (float) 9 / 8, mdpiRatio = (float) 16 / 12;

	        float tRatio = (float) tWidth / tHeight;
	        
	        // Pick the wallpaper whose aspect ratio is closest to the double-width screen
	        if (Math.abs(hdpiRatio - tRatio) < Math.abs(mdpiRatio - tRatio)) {
	        	// A custom image that fails to decode falls back to the bundled drawable. Either
	        	// way it is scaled as if it had the fixed wallpaperSize.
	        	if(customImage) {
	        		try {
	        			bg = BitmapFactory.decodeFile(CustomImagePath);
	        		} catch(Exception e) {}

	        		if(bg == null)
	        			bg = BitmapFactory.decodeResource(getResources(), 
	        					R.drawable.wallpaper_hdpi);
	        	}else{

	        		bg = BitmapFactory.decodeResource(getResources(), 
	        				R.drawable.wallpaper_hdpi);

	        	}
	        	wallpaperSize.x = 1080;
	        	wallpaperSize.y = 960;

	        } else {
	        	if(customImage) {
	        		try {
	        			bg = BitmapFactory.decodeFile(CustomImagePath);
	        		} catch(Exception e) {}

	        		if(bg == null)
	        			bg = BitmapFactory.decodeResource(getResources(), 
	        					R.drawable.wallpaper_mdpi);
	        	}else{

	        		bg = BitmapFactory.decodeResource(getResources(), 
	        				R.drawable.wallpaper_mdpi);

	        	}
	        	wallpaperSize.x = 640; //width
	        	wallpaperSize.y = 480; //height
	        }
		    		    	 

		    // The scale first fills the width; if the height would then fall short, it fills the
		    // height instead, so the bitmap covers the target in both directions. Continuing the
		    // example: 960 / 1080 = 0.889, and 960 * 0.889 = 853, which is at least 800, so the
		    // width scale is kept.
		    float scale = (float) tWidth / wallpaperSize.x;

	        if (wallpaperSize.y * scale < tHeight) {
	        	scale = (float) tHeight / wallpaperSize.y;
	        }
	        
	        int scaledWidth  = (int) (wallpaperSize.x * scale + 0.5);
            int scaledHeight = (int) (wallpaperSize.y * scale + 0.5);

            // Half the overflow on each axis; in the example, a 960x853 bitmap gives an offset of
            // (0, 53 / 2 = 26).
            mBackgroundOffset = new Point(Math.abs(tWidth - scaledWidth) / 2, Math.abs(tHeight - scaledHeight) / 2);
	  
	        Bitmap scaled = Bitmap.createScaledBitmap(bg, scaledWidth, scaledHeight, true);
	        bg.recycle();        
	        return scaled;
	    }
	}
}
