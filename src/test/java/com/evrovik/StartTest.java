/*
 * Checks what a normal start sets up with the SD card that AppHost.start() mounts, and what
 * happens when launch() runs without mount(). The first test checks, in turn, the tabs, the
 * directories, the download database, the shortcut broadcast, the splash and the silent update
 * check. The second test only creates the store and launches; the app then shows a message whose
 * OK button closes it.
 */
package com.evrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.common.CommonOperation;
import com.evrovik.host.AppHost;
import com.service.DownloadService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start, with and without an SD card.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensTabsFoldersDatabaseServiceShortcutAndSplash() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		TabHost tabHost = main.getTabHost();
		// Five tabs, with the tags below in this order.
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		String[] tags = { "tabhome", "tabsoft", "tabgame", "tabsearch", "tabmanage" };
		for (int i = 0; i < tags.length; i++) {
			tabHost.setCurrentTab(i);
			assertEquals(tags[i], tabHost.getCurrentTabTag());
			// Each tab has a content view once it is selected.
			assertNotNull(tabHost.getCurrentView());
		}
		// The icon, apk and database directories exist after start.
		for (String strPath : new String[] { CommonOperation.GetSoftIconBufferPath(), CommonOperation.GetSoftApkPath(),
				CommonOperation.GetDownloadDataBasePath() }) {
			assertTrue(strPath, new File(strPath).isDirectory());
		}
		// An open database answers false for an unknown task (a closed one answers true).
		assertFalse(DownloadService.m_DataBase.IsHasThisTask("http://www.softhub.example/productdown/none.apk"));

		boolean isShortcutAsked = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The app asks the launcher for a home-screen shortcut by broadcast; one broadcast
			// with the install action and the app's name is enough.
			isShortcutAsked |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())
					&& "掌上应用园".equals(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		}
		assertTrue(isShortcutAsked);

		// The splash stays until the installed-app list has been loaded into the manage page.
		ListView listManage = (ListView) main.GetManagePage().findViewById(R.id.listManage);
		AppHost.idleUntil(() -> AppHost.m_Splash.isFinishing());
		assertTrue(listManage.getAdapter().getCount() > 0);

		// The service is bound and the silent update check offers the catalog's newer version only.
		AppHost.idleUntil(() -> EvrovikMainTab.m_IDownloadService != null && AppHost.dialog("发现新版本，是否同意升级!") != null);
		// The catalog holds a newer version, so the already-newest message must not appear.
		assertNull(AppHost.dialog("你的版本已经是最新的了!"));
	}

	@Test
	public void withoutSdCardTheMessageShowsAndOkClosesTheApp() throws Exception {
		// Only the store is set up; no SD card is mounted before the launch.
		AppHost.store();
		EvrovikMainTab main = (EvrovikMainTab) AppHost.launch();
		AlertDialog dialog = AppHost.dialog("您的手机未安装SD卡，或者没被挂载!");
		// Showing the message does not close the app; the OK button does.
		assertFalse(main.isFinishing());
		AppHost.tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
