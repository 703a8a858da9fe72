package com.selbenex.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends files with a text through whatever app the user picks from a chooser.
 */
public class Sharer {
	/**
	 * One file goes as ACTION_SEND with its stream, several as ACTION_SEND_MULTIPLE. Empty texts
	 * are left out of the intent.
	 */
	public static void shareFile(Activity activity, String chooserTitle, String subject, String text,
			String email, List<String> files) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : files) {
			uris.add(Uri.fromFile(new File(path)));
		}
		Intent intent;
		if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType("audio/*");
		if (!subject.isEmpty()) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (!text.isEmpty()) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (!email.isEmpty()) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		}
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
