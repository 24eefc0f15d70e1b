/*
 * Tests the settings activity against a running engine. Preferences set on the screen must reach
 * the engine at once, the background checkbox must run an image pick whose path the engine
 * decodes, and hiding or disabling options must change drawing and touches.
 */
package garnerel.redroselwp;

import static garnerel.redroselwp.LiveWallpaperTest.drawn;
import static garnerel.redroselwp.LiveWallpaperTest.startEngine;
import static garnerel.redroselwp.LiveWallpaperTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LwpSettingsTest
{
	@Test
	public void choicesOnTheScreenChangeTheRunningEngine()
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		// setup runs the activity through create, start and resume, so onCreate has wired the
		// checkbox listener.
		LwpSettings screen = Robolectric.buildActivity(LwpSettings.class).setup().get();
		assertEquals(7, screen.getPreferenceScreen().getPreferenceCount());
		
		((ListPreference) screen.findPreference("direction_settings")).setValue("left");
		((ListPreference) screen.findPreference("speed_settings")).setValue("fast");
		((ListPreference) screen.findPreference("counter_settings")).setValue("show");
		((EditTextPreference) screen.findPreference("userName")).setText("Hello");
		
		// reset to enter from the right edge and move left at 0.91% to 1.18% of the height (17.5 to 22.7 px) a frame
		for(Item i : engine.mItems)
		{
			// getPos returns the item's live PointF, so a copy is taken before updating.
			PointF before = new PointF(i.getPos().x, i.getPos().y);
			// With direction left, each reset item starts at least one item width (120) past the
			// right edge.
			assertTrue(before.x >= 1080 + 120);
			// An ALIVE item moves by its speed whatever elapsed is.
			i.update(10L);
			float dx = i.getPos().x - before.x;
			// With a 1920 px height, 0.91% is 17.47 px and 1.18% is 22.66 px a frame, moving left.
			assertTrue(dx < -17.4f && dx > -22.7f);
			assertEquals(before.y, i.getPos().y, 0);
		}
		// The userName text is copied into the static MESSAGE.
		assertEquals("Hello", SBLiveWallpaper.MESSAGE);
		// The message is drawn along with the counter at streak 0.
		assertTrue(texts(drawn(engine)).containsAll(Arrays.asList("Hello", "0")));
		
		// a destroyed engine no longer follows the settings
		engine.onDestroy();
		PointF kept = new PointF(engine.mItems[0].getPos().x, engine.mItems[0].getPos().y);
		((ListPreference) screen.findPreference("direction_settings")).setValue("up");
		// A changed direction would reset the items, so an unchanged position shows the destroyed
		// engine ignored it.
		assertEquals(kept, engine.mItems[0].getPos());
	}
	
	@Test
	public void customBackgroundIsPickedAndFallsBackWhenItDoesNotDecode() throws Exception
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		LwpSettings screen = Robolectric.buildActivity(LwpSettings.class).setup().get();
		((CheckBoxPreference) screen.findPreference("Background_ads")).performClick(screen.getPreferenceScreen());
		// Clicking checks the box, the listener sees true and starts the pick, which the shadow
		// records instead of launching.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		
		// the media store (Robolectric's) holds the image a user picks
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "custom.png");
		// Robolectric's media store returns a row URI that stands for the picked image.
		Uri picked = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Runs the queued work so onActivityResult has stored the path.
		shadowOf(Looper.getMainLooper()).idle();
		File png = new File(SBLiveWallpaper.CustomImagePath);
		assertTrue(png.getPath().endsWith(".png"));
		png.getParentFile().mkdirs();
		// A real 300x200 PNG at the stored path lets the engine's decode succeed.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		Bitmap bg = engine.getWallpaperResource();
		// The background was scaled from a bitmap decoded from exactly that path.
		assertEquals(png.getPath(), shadowOf(shadowOf(bg).getCreatedFromBitmap()).getCreatedFromPath());
		
		Files.write(png.toPath(), "not an image".getBytes());
		// Makes the shadow decoder return null for bad data rather than a placeholder bitmap, so
		// the engine takes its fallback.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// An undecodable file falls back to the built-in xxhdpi-sized background.
		assertEquals(R.drawable.wallpaper_hdpi, LiveWallpaperTest.resId(engine.getWallpaperResource()));
	}
	
	@Test
	public void hiddenItemsAreNotDrawnAndDisabledInteractionIgnoresTouches()
	{
		SBLiveWallpaper.LwpEngine engine = startEngine();
		LwpSettings screen = Robolectric.buildActivity(LwpSettings.class).setup().get();
		((CheckBoxPreference) screen.findPreference("hide_items")).setChecked(true);
		// No rose drawable appears among the draw calls once items are hidden.
		assertFalse(drawn(engine).getDescription().contains("drawable/rose"));
		
		((CheckBoxPreference) screen.findPreference("disable_interaction")).setChecked(true);
		Item i = engine.mItems[0];
		i.getPos().set(400, 800);
		// The touch lands inside item 0, yet with interaction disabled it stays ALIVE.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 410, 810, 0));
		assertEquals(State.ALIVE, i.getState());
	}
}
