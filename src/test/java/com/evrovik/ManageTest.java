/*
 * Tests the manage tab: the installed-apps list built from the package manager, and the menu's
 * update check, which feeds the downloading and downloaded lists. The first test installs a
 * package through Robolectric's shadow package manager with a 3 KB source file. It then reads the
 * row drawn for that package and checks the intents that its start and uninstall buttons send. The
 * second test refuses the silent offer made at start, accepts the offer from the menu check
 * against the stub store, and finally runs the check against a second StoreServer whose catalog
 * lists the current version. storeBack restores the proxy port and the send delay after each test,
 * because the update test changes both.
 */
package com.evrovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrovik.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreServer;

// The installed apps, and the update check from the menu.
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

	/**
	 * Message of the update offer dialog; dialogs are found by their exact message text.
	 */
	private static final String UPDATE_OFFER = "发现新版本，是否同意升级!";

	/**
	 * Undoes the send delay, and the switch to the second store server, that the update test
	 * makes.
	 */
	@After
	public void storeBack() {
		System.setProperty("http.proxyPort", "" + AppHost.m_iPort);
		AppHost.m_Store.m_iSendDelayMs = 0;
	}

	// The row of the manage list that shows this name.
	private static View appRow(ListView list, String strName) {
		// Each row is drawn fresh from the adapter, so every position is scanned, footer included;
		// the method returns null when no row shows the name.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (AppHost.texts(AppHost.row(list, i)).contains(strName)) {
				return AppHost.row(list, i);
			}
		}
		return null;
	}

	@Test
	public void installedAppsShowWithSizeAndVersionAndStartOrUninstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File apkFile = new File(app.getFilesDir(), "notes.apk");
		FileOutputStream output = new FileOutputStream(apkFile);
		// 3 × 1024 = 3072 bytes, which the row must show as "3.00KB".
		output.write(new byte[3 * 1024]);
		output.close();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.versionName = "3.2";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Example Notes";
		notes.applicationInfo.sourceDir = apkFile.getAbsolutePath();
		// The package is installed before start(), because the manage list is loaded while the
		// splash is up.
		shadowOf(app.getPackageManager()).installPackage(notes);

		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		// The splash finishes only after the installed-app list has been loaded into the manage
		// page.
		AppHost.idleUntil(() -> AppHost.m_Splash.isFinishing());
		ListView list = (ListView) main.GetManagePage().findViewById(R.id.listManage);
		View row = appRow(list, "Example Notes");
		// Texts are collected from the visible TextViews in layout order: label, size, version,
		// then the captions of the two buttons.
		assertEquals(Arrays.asList("Example Notes", "3.00KB", "3.2", "启动", "卸载"), AppHost.texts(row));
		assertNotNull(((ImageView) row.findViewById(R.id.img)).getBackground());

		row.findViewById(R.id.uninstallBtn).performClick();
		// Uninstall is handed to the system as an ACTION_DELETE intent with a package: URI.
		Intent uninstall = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.example.notes"), uninstall.getData());

		// The app's own row; its start button launches the main tab activity again.
		appRow(list, "掌上应用园").findViewById(R.id.startBtn).performClick();
		Intent start = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(EvrovikMainTab.class.getName(), start.getComponent().getClassName());
	}

	@Test
	public void menuUpdateOffersTheNewerVersionIntoTheDownloadingListOtherwiseSaysNewest() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		// The silent check at the start offers it too: refused, nothing is added.
		AppHost.idleUntil(() -> AppHost.dialog(UPDATE_OFFER) != null && EvrovikMainTab.m_IDownloadService != null);
		// Kept so that the later waits can tell a new dialog from this one.
		AlertDialog silentOffer = AppHost.dialog(UPDATE_OFFER);
		AppHost.tap(silentOffer, DialogInterface.BUTTON_NEGATIVE);
		ListView downloading = (ListView) main.GetManagePage().findViewById(R.id.listDownloadding);
		// Refusing the offer at start leaves the downloading list empty.
		assertEquals(0, downloading.getAdapter().getCount());

		// Accepted with the manage tab shown, on a phone's network: the update's row is drawn in the
		// downloading list, then moves to the downloaded list with the store's file.
		AppHost.m_Store.m_iSendDelayMs = 20;
		// Tab 4 is the manage tab, whose downloading list the update's row is drawn into.
		main.getTabHost().setCurrentTab(4);
		shadowOf((Activity) main).clickMenuItem(R.id.menu_update);
		// The latest dialog must be a different one from the refused offer and carry the offer
		// text, or the wait could match the old dialog.
		AppHost.idleUntil(() -> AppHost.dialog() != silentOffer && UPDATE_OFFER.equals(AppHost.message(AppHost.dialog())));
		AppHost.tap(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNotNull(AppHost.dialog("已经将更新添加到下载列表,下载完后，请点击安装既可升级!"));
		// The send delay keeps the download running long enough for its row to be seen in the
		// downloading list before it finishes.
		assertEquals(Arrays.asList("掌上应用园"), AppHost.titles(downloading));
		ListView downloaded = (ListView) main.GetManagePage().findViewById(R.id.listDownloaded);
		AppHost.idleUntil(() -> downloaded.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("掌上应用园"), AppHost.titles(downloaded));
		// The downloaded row's data map holds the saved file's path under "apkFilePathName";
		// comparing the bytes shows that the whole file arrived.
		String strApk = (String) ((Map<?, ?>) downloaded.getAdapter().getItem(0)).get("apkFilePathName");
		assertArrayEquals(AppHost.bytes(AppHost.storeFile("evrovik.apk")), AppHost.bytes(new File(strApk)));

		// A store whose newest version is this one's.
		File dir = Files.createTempDirectory("store").toFile();
		String strCatalog = new String(Files.readAllBytes(new File("stubs/storestub/catalog.tsv").toPath()), StandardCharsets.UTF_8);
		// Only the update entry's version changes, from 2.0 to 1.0; the rest of the catalog is
		// copied unchanged into the temporary store.
		Files.write(new File(dir, "catalog.tsv").toPath(), strCatalog.replace("update\t2.0", "update\t1.0").getBytes(StandardCharsets.UTF_8));
		StoreServer sameVersion = new StoreServer(dir);
		// Port 0 lets the server pick a free port, and pointing the proxy at it sends the app's
		// requests to this store instead of the main one.
		System.setProperty("http.proxyPort", "" + sameVersion.start(0));
		try {
			AlertDialog before = AppHost.dialog();
			shadowOf((Activity) main).clickMenuItem(R.id.menu_update);
			// Waits for any new dialog and then checks that its message is the already-newest one.
			AppHost.idleUntil(() -> AppHost.dialog() != before);
			assertEquals("你的版本已经是最新的了!", AppHost.message(AppHost.dialog()));
		} finally {
			// Stopped in finally, so a failing assertion does not leave the server running;
			// storeBack then restores the main store's port.
			sameVersion.stop();
		}
	}
}
