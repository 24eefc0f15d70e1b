/*
 * Binds the preference screen to the wallpaper's own preferences file and listens to one checkbox.
 * Checking it starts an image pick, and the picked row's file path is copied into a static field
 * the engine reads.
 */
package garnerel.redroselwp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

/**
 * The wallpaper's settings screen, writing to SBLiveWallpaper.SHARED_PREFS_NAME. Turning the
 * custom background on opens the image picker; the picked image's file becomes
 * SBLiveWallpaper.CustomImagePath, which the engine loads when next shown.
 */
public class LwpSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	private final static int PICK_IMAGE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource so the inflated preferences read and write
		// the engine's file, not the default one.
		getPreferenceManager().setSharedPreferencesName(SBLiveWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.lwp_settings);
		findPreference("Background_ads").setOnPreferenceChangeListener(this);
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Boolean.TRUE.equals is also false for null, so only checking the box starts a pick;
		// returning true stores the value whatever the pick's outcome.
		if(Boolean.TRUE.equals(newValue))
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or another request leaves CustomImagePath unchanged.
		if(requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) return;
		
		Cursor c = getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if(c == null) return;
		// An empty cursor also leaves the path unchanged.
		if(c.moveToFirst()) SBLiveWallpaper.CustomImagePath = c.getString(0);
		c.close();
	}
}
