package garnerel.redroselwp;

import static garnerel.redroselwp.LiveWallpaperTest.field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: does the part of Android's wallpaper picker and home screen that Robolectric can't,
 * binding SBLiveWallpaper, attaching its engine and drawing frames as drawFrame would. Run it with
 * mvn -q test -Dtest=StartWallpaper; surefire's default patterns leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartWallpaper
{
	@Test
	public void start() throws Exception
	{
		SBLiveWallpaper.LwpEngine engine = LiveWallpaperTest.startEngine();
		engine.onVisibilityChanged(true);
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -540, 0);
		
		// lockCanvas() gives null under Robolectric, so frames are drawn on a bitmap of the screen's size
		Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		for(int f = 0; f < 60; f++)
			engine.update();
		report("after 60 frames", engine);
		
		Item item = engine.mItems[0];
		PointF p = item.getPos();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x + 10, p.y + 10, 0));
		System.out.println("touched item 0 at " + p + ": " + item.getState() + ", streak " + field(engine, "mStreakCounter"));
		for(int f = 0; f < 21; f++)
			engine.update();
		report("after 21 more frames", engine);
		engine.draw(canvas);
		
		new File("target").mkdirs();
		try(FileOutputStream out = new FileOutputStream("target/frame.png"))
		{
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("last frame: target/frame.png");
	}
	
	private static void report(String when, SBLiveWallpaper.LwpEngine engine) throws Exception
	{
		System.out.println(when + ":");
		for(Item i : engine.mItems)
			System.out.println("  item at " + i.getPos() + " " + i.getWidth() + "x" + i.getHeight() + " " + i.getState());
		System.out.println("  pops: " + ((List<?>) field(engine, "mPopItems")).size() + ", streak " + field(engine, "mStreakCounter"));
	}
}
