package com.elbefen.mynciclib.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;

/** The picker the avatar screens start for result 6: the chosen file's path comes back as "data". */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTabActivityTest {

	@Test
	public void returnsChosenPicturePath() throws Exception {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		File pic = new File(dcim, "face.jpg");
		pic.createNewFile();
		new File(dcim, "notes.txt").createNewFile();

		Intent intent = new Intent().putExtra("ischoosePic", true);
		FileExplorerTabActivity activity = Robolectric
				.buildActivity(FileExplorerTabActivity.class, intent).setup().get();
		ListView list = findList(activity);
		click(list, "DCIM/");
		assertEquals(2, list.getAdapter().getCount()); // "..", face.jpg; notes.txt is not a picture
		click(list, "face.jpg");

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(pic.getAbsolutePath(), shadow.getResultIntent().getStringExtra("data"));
	}

	private static ListView findList(Activity activity) {
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof ListView)
				return (ListView) root.getChildAt(i);
		}
		throw new AssertionError("no list");
	}

	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
