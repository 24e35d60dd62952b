/*
 * Exercises the main tab's options menu and its hardware keys. The menu test works through
 * minimize, about and exit in turn, and it catches the app's process exit with a SecurityManager
 * whose checkExit throws. The key test moves between tabs to build a history, then presses back to
 * unwind it until the exit question appears, and finally checks the search key. Each test starts
 * the app fresh through AppHost.start().
 */
package com.evrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.dialog.AboutDialog;
import com.evrovik.host.AppHost;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

// The menu's minimize, about and exit, and the keys on the main tab.
@RunWith(RobolectricTestRunner.class)
public class MenuKeysTest {

	/**
	 * Message of the exit question; both tests find that dialog by this exact text.
	 */
	private static final String EXIT_ASK = "退出后，一切下载任务都将终止,您确定退出吗？";

	@Test
	public void menuMinimizesShowsAboutAndExitsAfterConfirming() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The menu holds five items once inflated.
		assertEquals(5, menu.size());

		// Minimize starts the launcher's home screen instead of finishing the activity.
		shadowOf((Activity) main).clickMenuItem(R.id.menu_minbox);
		Intent home = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		shadowOf((Activity) main).clickMenuItem(R.id.menu_aboutme);
		AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.m_TextView.getText().toString().contains("掌上应用园"));
		// The OK button is driven by a raw ACTION_UP touch event, not by a click.
		about.m_OkBtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(about.isShowing());

		shadowOf((Activity) main).clickMenuItem(R.id.menu_exit);
		// Answering no to the exit question leaves the activity running.
		AppHost.tap(AppHost.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		shadowOf((Activity) main).clickMenuItem(R.id.menu_exit);
		assertEquals(EXIT_ASK, AppHost.message(AppHost.dialog()));
		// The app ends its process after finishing: the host keeps its JVM and notes the exit.
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission, so only the exit call is blocked.
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int iStatus) {
				// The status goes into the message so that the test can check it was 0.
				throw new SecurityException("exit " + iStatus);
			}
		});
		String strExit = "";
		try {
			AppHost.tap(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
		} catch (RuntimeException e) {
			// The SecurityException can arrive wrapped by the click handling, so the whole cause
			// chain is walked and the message of the last SecurityException in it is kept.
			for (Throwable t = e; t != null; t = t.getCause()) {
				strExit = t instanceof SecurityException ? t.getMessage() : strExit;
			}
		} finally {
			// Removed in finally so that later tests run without the manager.
			System.setSecurityManager(null);
		}
		assertEquals("exit 0", strExit);
		assertTrue(main.isFinishing());

		// Closed, the tab pages no longer listen for download messages.
		AppHost.m_MainController.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("android.intent.action.downmsg")));
	}

	@Test
	public void backWalksBackThroughTheTabsThenAsksToExitAndSearchOpensSearch() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		TabHost tabHost = main.getTabHost();
		tabHost.setCurrentTab(1);
		// Visiting tab 1 and then tab 4 leaves a history for back to walk: 4, then 1, then 0.
		tabHost.setCurrentTab(4);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals(1, tabHost.getCurrentTab());
		main.dispatchKeyEvent(back);
		assertEquals(0, tabHost.getCurrentTab());
		// On tab 0 with no history left, back stays on tab 0 and shows the exit question.
		main.dispatchKeyEvent(back);
		assertEquals(0, tabHost.getCurrentTab());
		assertNotNull(AppHost.dialog(EXIT_ASK));
		// Releasing back finishes neither the main activity nor the home page inside it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		assertFalse(main.GetHomePage().isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		// The search key jumps straight to tab 3, the search tab.
		assertEquals(3, tabHost.getCurrentTab());
	}
}
