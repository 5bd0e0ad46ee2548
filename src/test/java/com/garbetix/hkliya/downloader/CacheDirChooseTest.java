/*
 * Tests the cache directory chooser that the main screen's setup menu starts for result. The
 * chooser lists a parent entry and the subfolders of its current folder, moves into a clicked
 * folder or up one level, makes new folders through a name dialog, and hands its choice back to
 * the main screen, after which Config holds it. Each test opens the chooser with openChooser,
 * which must run first because it sets main and request, and ends with returnResult.
 */
package com.garbetix.hkliya.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.garbetix.hkliya.downloader.activity.CacheDirChooseActivity;
import com.garbetix.hkliya.downloader.activity.MainActivity;
import com.garbetix.hkliya.downloader.core.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The cache directory chooser, opened from the main screen's Setup menu. */
public class CacheDirChooseTest extends AppTestBase {
	private MainActivity main;
	/**
	 * The intent MainActivity started. It is reused both to build the chooser and to deliver the
	 * chooser's result back.
	 */
	private ShadowActivity.IntentForResult request;

	private CacheDirChooseActivity openChooser(String current) {
		// Set before the main screen starts, so the chooser opens at this folder.
		Config.getInstance().setCacheDir(current);
		main = startMain();
		shadowOf(main).clickMenuItem(R.id.menu_setup);
		request = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(CacheDirChooseActivity.class, request.intent).setup().get();
	}

	private static String current(CacheDirChooseActivity chooser) {
		return ((TextView) chooser.findViewById(R.id.current_choose_dir)).getText().toString();
	}

	private void returnResult(CacheDirChooseActivity chooser) {
		assertTrue(chooser.isFinishing());
		ShadowActivity result = shadowOf(chooser);
		// Hands the chooser's result code and intent to the main screen as the answer to its
		// request, after which the tests check Config's cache dir.
		shadowOf(main).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
	}

	@Test
	public void browsesMakesAFolderAndReturnsIt() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "a/inner").mkdirs();
		String parent = app.getString(R.string.btn_parent);
		CacheDirChooseActivity chooser = openChooser(root.getPath());
		// Row 0 is the parent entry and folders appear as full paths. Root holds only a, so the
		// rows are the parent entry and then root/a.
		assertEquals(List.of(parent, new File(root, "a").getPath()), texts(chooser, R.id.filename));

		clickRow(chooser, 1);
		assertEquals(new File(root, "a").getPath(), current(chooser));
		assertEquals(List.of(parent, new File(root, "a/inner").getPath()), texts(chooser, R.id.filename));
		clickRow(chooser, 0);
		assertEquals(root.getPath(), current(chooser));
		// Entering a again and then pressing the previous-step button returns to root, just as the
		// parent row did.
		clickRow(chooser, 1);
		chooser.findViewById(R.id.btn_preStep).performClick();
		assertEquals(root.getPath(), current(chooser));

		chooser.findViewById(R.id.btn_new).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("my music");
		click(name, AlertDialog.BUTTON_POSITIVE);
		// A name containing a space is refused with a toast, and neither the current folder nor
		// the disk changes.
		assertEquals("文件夹名称不合法", ShadowToast.getTextOfLatestToast());
		assertEquals(root.getPath(), current(chooser));
		assertFalse(new File(root, "my music").exists());

		chooser.findViewById(R.id.btn_new).performClick();
		name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("music01");
		click(name, AlertDialog.BUTTON_POSITIVE);
		// A valid name creates the folder and moves into it. The new folder is empty, so only the
		// parent row is listed.
		File made = new File(root, "music01");
		assertTrue(made.isDirectory());
		assertEquals(made.getPath(), current(chooser));
		assertEquals(List.of(parent), texts(chooser, R.id.filename));

		// The next-step button finishes the chooser with the current folder as its result.
		chooser.findViewById(R.id.btn_nextStep).performClick();
		returnResult(chooser);
		assertEquals(made.getPath(), Config.getInstance().getCacheDir());
	}

	@Test
	public void backGoesUpAndAtTheRootAsksBeforeLeaving() {
		// The same path as cacheDir from setUpApp; only the path string is used here.
		File start = new File(tmp.getRoot(), "music");
		CacheDirChooseActivity chooser = openChooser(start.getPath());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Each back press moves up one level, as File.getParent gives, until the filesystem root
		// /, which lists no parent row.
		while (!current(chooser).equals("/")) {
			String below = current(chooser);
			assertTrue(chooser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertEquals(new File(below).getParent(), current(chooser));
		}
		assertFalse(texts(chooser, R.id.filename).contains(app.getString(R.string.btn_parent)));

		// At the root, back opens a leave dialog. Its negative button keeps the chooser open, and
		// its positive button finishes with RESULT_OK and the folder the chooser started from.
		chooser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		click(leave, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(chooser.isFinishing());
		chooser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		returnResult(chooser);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(start.getPath(), Config.getInstance().getCacheDir());
	}
}
