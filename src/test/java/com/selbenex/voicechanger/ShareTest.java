/*
 * Tests the four buttons of the Share screen, opened with a filePath extra as Effects opens it.
 * Share offers a chooser, Again opens Main, and Save shows the path in a dialog. Set as lists
 * three sound types plus a close item; each type must insert the file into the content resolver
 * flagged as that type only and point the matching system setting at the new row.
 */
package com.selbenex.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.zeronemobileapps.voicechanger.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private String path;
	private Share share;

	@Before
	public void setUp() {
		// The file is never created; the tests only check where Share passes the path.
		path = new File(Environment.getExternalStorageDirectory(), "VoiceChanger/123_Robot.wav").getPath();
		Intent intent = new Intent().putExtra("filePath", path);
		share = Robolectric.buildActivity(Share.class, intent).setup().get();
	}

	@Test
	public void shareOffersAChooserForTheFileAndTheText() {
		share.findViewById(R.id.Button_share).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent under EXTRA_INTENT; one file gives ACTION_SEND with a
		// single stream Uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(share.getString(R.string.funnySound), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void againOpensMain() {
		share.findViewById(R.id.Button_again).performClick();
		assertEquals(Main.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveShowsThePath() {
		share.findViewById(R.id.Button_save).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(share.getString(R.string.audioPath), shadowOf(dialog).getTitle().toString());
		assertEquals(path, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void setAsMakesTheFileTheDefaultSoundOfEachType() {
		String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		ShadowContentResolver resolver = shadowOf(share.getContentResolver());
		// The list order is ringtone, notification, alarm, so item index type matches settings and
		// flags at that index.
		for (int type = 0; type < settings.length; type++) {
			share.findViewById(R.id.Button_setas).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);

			List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
			// Only the newest insert belongs to this click, as the resolver keeps the earlier
			// rounds' inserts.
			ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
			ContentValues row = insert.getContentValues();
			assertEquals(path, row.getAsString(MediaStore.MediaColumns.DATA));
			for (int flag = 0; flag < flags.length; flag++) {
				// Exactly the chosen type's flag must be true and the other two false.
				assertEquals(flags[flag], flag == type, row.getAsBoolean(flags[flag]));
			}
			String defaultSound = Settings.System.getString(share.getContentResolver(), settings[type]);
			// The setting must be a URI under the one the insert returned, that URI followed by a
			// slash and more.
			assertTrue(defaultSound, defaultSound.startsWith(insert.getUri() + "/"));
		}
	}

	@Test
	public void closeOnlyClosesTheSetAsList() {
		share.findViewById(R.id.Button_setas).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, shadowOf(dialog).getItems().length);
		// Item 3 is the fourth entry, after the three sound types; it only closes the dialog and
		// inserts nothing.
		shadowOf(dialog).clickOnItem(3);
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(share.getContentResolver()).getInsertStatements().isEmpty());
	}
}
