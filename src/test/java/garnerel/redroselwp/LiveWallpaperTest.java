/*
 * Robolectric tests that drive the engine through the calls a wallpaper host makes, then inspect
 * what it draws through the shadow canvas. They reach the engine's items directly and its private
 * fields by reflection. startEngine, drawn, texts, resId and field are shared with the other test
 * classes.
 */
package garnerel.redroselwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LiveWallpaperTest
{
	/** As the host does it: bind the service, take its engine, create it and give it a 1080x1920 surface. */
	static SBLiveWallpaper.LwpEngine startEngine()
	{
		// CustomImagePath is static and written by LwpSettings, so it is reset before each engine
		// is built.
		SBLiveWallpaper.CustomImagePath = "";
		SBLiveWallpaper service = Robolectric.setupService(SBLiveWallpaper.class);
		SBLiveWallpaper.LwpEngine engine = (SBLiveWallpaper.LwpEngine) service.onCreateEngine();
		// onCreate comes before onSurfaceChanged, as on a device; 1080x1920 is 360dp x 640dp at
		// xxhdpi's factor of 3.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
		return engine;
	}
	
	static ShadowCanvas drawn(SBLiveWallpaper.LwpEngine engine)
	{
		// twice the width: Robolectric's canvas fails on a bitmap wholly past its right edge
		Canvas c = new Canvas(Bitmap.createBitmap(2160, 1920, Bitmap.Config.ARGB_8888));
		engine.draw(c);
		// The shadow keeps every draw call, so callers can read its description or text history
		// afterwards.
		return shadowOf(c);
	}
	
	static List<String> texts(ShadowCanvas c)
	{
		List<String> texts = new ArrayList<String>();
		// Collects every drawText made on this canvas, in order.
		for(int t = 0; t < c.getTextHistoryCount(); t++)
			texts.add(c.getDrawnTextEvent(t).text);
		return texts;
	}
	
	static int resId(Bitmap b)
	{
		// A scaled bitmap records the bitmap it came from, which holds the resource id; an
		// unscaled one holds it itself.
		Bitmap source = shadowOf(b).getCreatedFromBitmap();
		return shadowOf(source == null ? b : source).getCreatedFromResId();
	}
	
	static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	
	@Test
	public void startsWithResourcesAndAssetFont()
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		assertEquals(8, engine.mItems.length);
		
		ShadowCanvas c = drawn(engine);
		ShadowLegacyTypeface font = Shadow.extract(c.getDrawnTextEvent(0).paint.getTypeface());
		assertEquals("fonts/font.ttf", font.getFontDescription().getFamilyName());
		assertEquals(0xFFFFFFFF, c.getDrawnTextEvent(0).paint.getColor());
		
		// lwp_settings' defaults land in the preferences the engine reads
		assertEquals("standard", RuntimeEnvironment.getApplication().getSharedPreferences(SBLiveWallpaper.SHARED_PREFS_NAME, 0).getString("speed_settings", null));
	}
	
	@Test
	public void asksForAdNotificationOnServiceAndEngineCreate()
	{
		startEngine();
		// AdController logs once per loadNotification, so two entries mean one request from the
		// service and one from the engine.
		assertEquals(2, ShadowLog.getLogsForTag("AdController").size());
	}
	
	@Test
	public void backgroundCoversDoubleWidthScreenAndScrolls()
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		Bitmap bg = engine.getWallpaperResource();
		assertEquals(R.drawable.wallpaper_hdpi, resId(bg));
		assertEquals(Arrays.asList(2160, 1920), Arrays.asList(bg.getWidth(), bg.getHeight()));
		
		engine.onVisibilityChanged(true);
		// xOffset 0.5 with xPixels -540 is the middle of the double-width background, hence drawn
		// at x -540.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -540, 0);
		assertTrue(drawn(engine).getDescription().contains("wallpaper_hdpi scaled to 2160 x 1920 with filter true at (-540,0)"));
		
		// 1440x1920: the double width is nearer 4:3, and covering its height crops 120 px top and bottom
		RuntimeEnvironment.setQualifiers("w480dp-h640dp-xxhdpi");
		bg = engine.getWallpaperResource();
		assertEquals(R.drawable.wallpaper_mdpi, resId(bg));
		assertEquals(Arrays.asList(2880, 2160), Arrays.asList(bg.getWidth(), bg.getHeight()));
		// The earlier offsets still hold, so x stays -540 while y becomes -120 to centre the
		// taller image.
		engine.onVisibilityChanged(true);
		assertTrue(drawn(engine).getDescription().contains("wallpaper_mdpi scaled to 2880 x 2160 with filter true at (-540,-120)"));
	}
	
	@Test
	public void itemsSpawnOffTheirEdgeMoveAndAreReset() throws Exception
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		List<Integer> images = Arrays.asList(R.drawable.rose1, R.drawable.rose2, R.drawable.rose3);
		float[] ys = new float[engine.mItems.length];
		for(int k = 0; k < ys.length; k++)
		{
			Item i = engine.mItems[k];
			assertTrue(images.contains(resId((Bitmap) field(i, "mImage"))));
			// the default direction is down: spawned 1 to 3 heights above the top, across the width
			ys[k] = i.getPos().y;
			// With items 120 px square, y spans -360 to -120 and x spans 0 to 1080 - 120 = 960.
			assertTrue(ys[k] >= -360 && ys[k] <= -120 && i.getPos().x >= 0 && i.getPos().x <= 960);
		}
		float x0 = engine.mItems[0].getPos().x;
		engine.update();
		for(int k = 0; k < ys.length; k++)
			assertTrue(engine.mItems[k].getPos().y > ys[k]);
		// Moving down leaves x untouched.
		assertEquals(x0, engine.mItems[0].getPos().x, 0);
		
		// Puts the item's top more than one item height below the bottom edge, so the next update
		// must reset it.
		engine.mItems[0].getPos().y = 1920 + 121;
		engine.update();
		assertTrue(engine.mItems[0].getPos().y < 0);
	}
	
	@Test
	public void frameLoopRunsOnlyWhileVisible()
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		engine.onVisibilityChanged(true);
		// Becoming visible queues the next frame 10 ms ahead.
		assertEquals(Duration.ofMillis(10), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(android.os.SystemClock.uptimeMillis()));
		engine.onVisibilityChanged(false);
		// Duration.ZERO means nothing is queued, so hiding cancels the loop; destroying the
		// surface does the same below.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		engine.onVisibilityChanged(true);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
	
	/** Touches item 0 where the test puts it, then runs the 21 frames it takes to die and pop. */
	static void pop(SBLiveWallpaper.LwpEngine engine)
	{
		Item i = engine.mItems[0];
		// The touch at (410, 810) lands 10 px inside the item's top left corner.
		i.getPos().set(400, 800);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 410, 810, 0));
		assertEquals(State.DYING, i.getState());
		// DYING lasts 200 ms, and 20 updates of 10 ms each use it up; the 21st update then resets
		// the dead item.
		for(int f = 0; f < 20; f++)
			engine.update();
		assertEquals(State.DEAD, i.getState());
		engine.update();
		assertEquals(State.ALIVE, i.getState());
	}
	
	@Test
	public void touchPopsItemsAndEveryFifthHitPopsTheStreak() throws Exception
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		// Showing the counter makes the streak drawn as text.
		RuntimeEnvironment.getApplication().getSharedPreferences(SBLiveWallpaper.SHARED_PREFS_NAME, 0).edit().putString("counter_settings", "show").commit();
		// The engine's own list, not a copy, so its size follows later updates.
		List<?> pops = (List<?>) field(engine, "mPopItems");
		
		pop(engine);
		assertEquals(1, pops.size());
		// After the first hit the counter reads 1.
		assertTrue(texts(drawn(engine)).contains("1"));
		for(int hit = 2; hit <= 5; hit++)
			pop(engine);
		// The fifth consecutive hit pops a "+5" text.
		assertTrue(texts(drawn(engine)).contains("+5"));
		
		// a touch that hits nothing ends the streak
		for(Item i : engine.mItems)
			i.getPos().set(-500, -500);
		// The screen centre misses every item, which were all moved off screen, so the counter
		// drops to 0.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
		assertTrue(texts(drawn(engine)).contains("0"));
	}
}
