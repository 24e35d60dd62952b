/*
 * Robolectric tests that drive the app through AppHost against a local store stub. They cover the
 * details page, starting, stopping, resuming and deleting downloads, installing finished files,
 * and tasks restored from the download database after a restart. The helpers start the app, find
 * lists on the manage page and wait on files in the APK folder, where a download grows as
 * name.apk.tmp before name.apk appears. AppHost.m_Store can slow each send or set
 * m_isRangeIgnored.
 */
package com.evrovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.common.CommonOperation;
import com.evrovik.host.AppHost;
import com.service.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storestub.StoreServer;

// Details page, downloads, the downloading and downloaded lists, restored tasks.
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The download URL of Star Notes, which the database and the service's task list use as its
	 * key.
	 */
	private static final String STAR_NOTES = StoreServer.FILE_URL + "starnotes.apk";

	private EvrovikMainTab m_Main = null;

	@After
	public void fullSpeed() {
		// The stub is shared, so its speed and range setting are restored after every test.
		AppHost.m_Store.m_iSendDelayMs = 0;
		AppHost.m_Store.m_isRangeIgnored = false;
	}

	// Starts the app and waits for the recommended list: Star Notes, Quick Scanner, ...
	private ListView startAtHome() throws Exception {
		m_Main = (EvrovikMainTab) AppHost.start();
		HomePage home = m_Main.GetHomePage();
		// Later steps tap download buttons and read m_IDownloadService, so the test waits for both
		// the four list entries and the bound service.
		AppHost.idleUntil(() -> home.m_RecommendSoftListAdapter.getCount() == 4 && EvrovikMainTab.m_IDownloadService != null);
		return (ListView) home.findViewById(R.id.listRecommend);
	}

	private ListView manageList(int iId) {
		return (ListView) m_Main.GetManagePage().findViewById(iId);
	}

	private static File apk(String strName) {
		return new File(CommonOperation.GetSoftApkPath(), strName);
	}

	private static int progress(ListView list, int iRow) {
		return ((ProgressBar) AppHost.row(list, iRow).findViewById(R.id.progressbar)).getProgress();
	}

	// Waits until the task's start/stop button is usable again after a touch.
	private void idleUntilButtonBack(String strLabel) throws Exception {
		// Being enabled is not enough: the label must also match, such as "开始" for a stopped task.
		ListView downloading = manageList(R.id.listDownloadding);
		AppHost.idleUntil(() -> {
			CheckBox button = (CheckBox) AppHost.row(downloading, 0).findViewById(R.id.startAndStopBtn);
			return button.isEnabled() && button.getText().toString().equals(strLabel);
		});
	}

	// Starts Star Notes from the recommended list on a slow network and waits for part of its file.
	private File startSlowDownload(ListView list, int iDelayMs, long lBytes) throws Exception {
		// The delay applies to each send by the stub and keeps the download running long enough to
		// be touched.
		AppHost.m_Store.m_iSendDelayMs = iDelayMs;
		AppHost.row(list, 0).findViewById(R.id.downBtn).performClick();
		// Waiting for more than lBytes bytes in the .tmp file (0 means any) shows the transfer has
		// begun.
		File tmp = apk("starnotes.apk.tmp");
		AppHost.idleUntil(() -> tmp.length() > lBytes);
		return tmp;
	}

	private ApkInfoPage openDetails(ListView list, int iRow) throws Exception {
		AppHost.row(list, iRow).performClick();
		// Clicking the row starts ApkInfoPage; startNext builds that started activity so the test
		// can read its views.
		ApkInfoPage info = (ApkInfoPage) AppHost.startNext(m_Main);
		// The name field filling in marks the details as loaded.
		AppHost.idleUntil(() -> info.m_ApkNameTextView.getText().length() > 0);
		return info;
	}

	@Test
	public void rowOpensDetailsWithInfoIconAndScreenshotsAndItsButtonsWork() throws Exception {
		ListView list = startAtHome();
		File icon = new File(CommonOperation.GetSoftIconBufferPath(), "www.softhub.exampleproductdownstarnotes.png");
		// Waits until the row's icon is cached in the icon folder.
		AppHost.idleUntil(icon::exists);
		ApkInfoPage info = openDetails(list, 0);
		assertEquals("Star Notes", info.m_ApkNameTextView.getText().toString());
		assertEquals("大小:43.20KB", info.m_ApkFileSize.getText().toString());
		assertEquals("下载次数:15230", info.m_ApkDownloadCount.getText().toString());
		assertEquals("版本:1.2", info.m_ApkVersion.getText().toString());
		assertEquals("    随手记录想法的笔记本, 支持分类和搜索。", info.m_ApkDescription.getText().toString());
		assertNotNull(info.m_IconView.getBackground());
		assertEquals("http://www.softshop.example/evrovik/imglist.php?id=101", shadowOf(info.m_WebView).getLastLoadedUrl());

		info.m_BtnDownload.performClick();
		// The button turns off at once, and the task appears in the downloading list without any
		// idling.
		assertFalse(info.m_BtnDownload.isEnabled());
		assertEquals(Arrays.asList("Star Notes"), AppHost.titles(manageList(R.id.listDownloadding)));
		AppHost.idleUntil(() -> apk("starnotes.apk").exists());

		// Switching to tab 2 first makes the return to tab 0 visible.
		m_Main.getTabHost().setCurrentTab(2);
		info.m_BtnGoHome.performClick();
		assertEquals(0, m_Main.getTabHost().getCurrentTab());
		assertTrue(info.isFinishing());
		ApkInfoPage second = openDetails(list, 1);
		second.m_BtnGoBack.performClick();
		assertTrue(second.isFinishing());

		// An app the store doesn't know: the failure is said, and OK closes the page.
		ApkInfoPage unknown = (ApkInfoPage) AppHost.build(new Intent(m_Main, ApkInfoPage.class).putExtra("apkid", "999"));
		AppHost.idleUntil(() -> AppHost.dialog("获取该应用的详细信息失败!") != null);
		AppHost.tap(AppHost.dialog("获取该应用的详细信息失败!"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void rowDownloadRunsWithProgressMovesToDownloadedAndNotifies() throws Exception {
		ListView list = startAtHome();
		// 20 ms per send slows the transfer so that a progress strictly between 0 and 100 can be
		// seen.
		AppHost.m_Store.m_iSendDelayMs = 20;
		AppHost.row(list, 1).findViewById(R.id.downBtn).performClick();
		ListView downloading = manageList(R.id.listDownloadding);
		assertEquals(Arrays.asList("Quick Scanner"), AppHost.titles(downloading));
		assertTrue(DownloadService.m_DataBase.IsHasThisTask(StoreServer.FILE_URL + "quickscanner.apk"));
		AppHost.idleUntil(() -> progress(downloading, 0) > 0 && progress(downloading, 0) < 100);

		ListView downloaded = manageList(R.id.listDownloaded);
		AppHost.idleUntil(() -> downloaded.getAdapter().getCount() == 1);
		assertEquals(0, downloading.getAdapter().getCount());
		assertEquals(Arrays.asList("Quick Scanner"), AppHost.titles(downloaded));
		// Comparing bytes, not only sizes, checks that the file was put together in order.
		assertArrayEquals(AppHost.bytes(AppHost.storeFile("quickscanner.apk")), AppHost.bytes(apk("quickscanner.apk")));

		NotificationManager manager = (NotificationManager) m_Main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("提示:[Quick Scanner]已下载完!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification opens the finished APK with the package-archive MIME type.
		Intent install = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk("quickscanner.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadsFinishWhileTheManageTabDrawsTheDownloadingList() throws Exception {
		ListView list = startAtHome();
		// Three downloads run at once while tab 4, the manage page, is showing, so finished tasks
		// move lists while those lists are drawn.
		AppHost.m_Store.m_iSendDelayMs = 10;
		for (int i = 0; i < 3; i++) {
			AppHost.row(list, i).findViewById(R.id.downBtn).performClick();
		}
		m_Main.getTabHost().setCurrentTab(4);
		ListView downloaded = manageList(R.id.listDownloaded);
		AppHost.idleUntil(() -> downloaded.getAdapter().getCount() == 3);
		assertEquals(0, manageList(R.id.listDownloadding).getAdapter().getCount());
	}

	@Test
	public void stoppedTaskStartsAgainFromItsPartialFileAndYieldsTheWholeFile() throws Exception {
		ListView list = startAtHome();
		File tmp = startSlowDownload(list, 50, 0);
		ListView downloading = manageList(R.id.listDownloadding);
		AppHost.touch(AppHost.row(downloading, 0).findViewById(R.id.startAndStopBtn));
		idleUntilButtonBack("开始");
		// The database row for the URL records the stop as isStop 1.
		assertEquals(1, DownloadService.m_DataBase.getTaskInfoByUrl(STAR_NOTES).get("isStop"));
		long lPartial = tmp.length();
		// 300 ms with no growth shows the transfer has really stopped.
		AppHost.idleFor(300);
		assertEquals(lPartial, tmp.length());
		assertTrue(lPartial < AppHost.storeFile("starnotes.apk").length());

		AppHost.m_Store.m_iSendDelayMs = 0;
		// The second touch resumes at full speed; the byte-for-byte match shows the rest was
		// joined after the partial bytes.
		AppHost.touch(AppHost.row(downloading, 0).findViewById(R.id.startAndStopBtn));
		AppHost.idleUntil(() -> apk("starnotes.apk").exists());
		assertArrayEquals(AppHost.bytes(AppHost.storeFile("starnotes.apk")), AppHost.bytes(apk("starnotes.apk")));
	}

	@Test
	public void withTwoTasksStoppingOneKeepsItsOwnPercentageAfterTheNextStart() throws Exception {
		ListView list = startAtHome();
		// Passing 10000 bytes gives a percentage above zero to carry across the restart.
		File tmp = startSlowDownload(list, 40, 10000);
		AppHost.touch(AppHost.row(manageList(R.id.listDownloadding), 0).findViewById(R.id.startAndStopBtn));
		idleUntilButtonBack("开始");
		// The cast truncates: 12000 of 48000 bytes gives 25, and so does 12100.
		int iPercent = (int) (100.0 * tmp.length() / AppHost.storeFile("starnotes.apk").length());

		AppHost.m_Store.m_iSendDelayMs = 0;
		AppHost.row(list, 1).findViewById(R.id.downBtn).performClick();
		AppHost.idleUntil(() -> apk("quickscanner.apk").exists());

		// The app closes, which unbinds and stops the service, and starts again.
		AppHost.m_MainController.pause().stop().destroy();
		// The 300 ms idle lets the teardown finish before AppHost.newProcess.
		AppHost.idleFor(300);
		AppHost.newProcess();
		m_Main = (EvrovikMainTab) AppHost.launch();
		ListView downloading = manageList(R.id.listDownloadding);
		AppHost.idleUntil(() -> downloading.getAdapter().getCount() == 1);
		// The restored bar must show exactly the percentage computed before the stop.
		assertEquals(iPercent, progress(downloading, 0));

		// The lists reloaded by broadcast, twice: each task still shows once.
		for (int i = 0; i < 2; i++) {
			// Sending it twice checks that a second reload does not stack rows on the first.
			m_Main.sendBroadcast(new Intent("android.intent.action.downmsg").putExtra("msg", 1));
		}
		AppHost.idleFor(200);
		assertEquals(Arrays.asList("Star Notes"), AppHost.titles(downloading));
		assertEquals(Arrays.asList("Quick Scanner"), AppHost.titles(manageList(R.id.listDownloaded)));
	}

	@Test
	public void deletingATaskAsksFirstThenTheSameAppDownloadsOnceAgain() throws Exception {
		ListView list = startAtHome();
		File tmp = startSlowDownload(list, 50, 0);
		ListView downloading = manageList(R.id.listDownloadding);
		String strAsk = "你是否要删除[Star Notes]这个应用?";
		AppHost.touch(AppHost.row(downloading, 0).findViewById(R.id.deleteTaskButton));
		// Cancelling the confirmation must leave both the row and the database task in place.
		AppHost.tap(AppHost.dialog(strAsk), DialogInterface.BUTTON_NEGATIVE);
		AppHost.idleFor(200);
		assertEquals(1, downloading.getAdapter().getCount());
		assertTrue(DownloadService.m_DataBase.IsHasThisTask(STAR_NOTES));

		AppHost.touch(AppHost.row(downloading, 0).findViewById(R.id.deleteTaskButton));
		// Without text, dialog() takes the dialog that was just shown.
		AppHost.tap(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The test waits for both the row and the database entry to be gone.
		AppHost.idleUntil(() -> downloading.getAdapter().getCount() == 0 && !DownloadService.m_DataBase.IsHasThisTask(STAR_NOTES));
		assertFalse(tmp.exists());

		AppHost.m_Store.m_iSendDelayMs = 0;
		ApkInfoPage info = openDetails(list, 0);
		info.m_BtnDownload.performClick();
		AppHost.idleUntil(() -> apk("starnotes.apk").exists());
		AppHost.idleFor(300);
		int iTasks = 0;
		// Only one service entry may carry Star Notes' URL after the new download, so any entry
		// left by the deleted task would make the count 2.
		for (Map<String, Object> task : EvrovikMainTab.m_IDownloadService.GetDownloaddingTaskList()) {
			iTasks += STAR_NOTES.equals(task.get("downUrl")) ? 1 : 0;
		}
		assertEquals(1, iTasks);
		assertArrayEquals(AppHost.bytes(AppHost.storeFile("starnotes.apk")), AppHost.bytes(apk("starnotes.apk")));
	}

	@Test
	public void downloadedAppInstallsFromItsFileAndIsDeletedAfterConfirming() throws Exception {
		ListView list = startAtHome();
		AppHost.row(list, 0).findViewById(R.id.downBtn).performClick();
		ListView downloaded = manageList(R.id.listDownloaded);
		AppHost.idleUntil(() -> downloaded.getAdapter().getCount() == 1);

		AppHost.touch(AppHost.row(downloaded, 0).findViewById(R.id.installBtn));
		// The install button starts the package installer intent directly from the main activity.
		Intent install = shadowOf((Activity) m_Main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk("starnotes.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		AppHost.touch(AppHost.row(downloaded, 0).findViewById(R.id.deleteBtn));
		AppHost.tap(AppHost.dialog("是否确定要删除[Star Notes]?"), DialogInterface.BUTTON_NEGATIVE);
		// These checks follow the tap without idling, so the downloaded list must update at once.
		assertEquals(1, downloaded.getAdapter().getCount());
		assertTrue(DownloadService.m_DataBase.IsHasThisTask(STAR_NOTES));
		assertTrue(apk("starnotes.apk").exists());

		AppHost.touch(AppHost.row(downloaded, 0).findViewById(R.id.deleteBtn));
		AppHost.tap(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, downloaded.getAdapter().getCount());
		assertFalse(DownloadService.m_DataBase.IsHasThisTask(STAR_NOTES));
		assertFalse(apk("starnotes.apk").exists());
	}

	// What an earlier run left: City Bus running with 20000 bytes of its file, Music Box stopped at 40%.
	private static void leaveUnfinishedTasks() throws Exception {
		AppHost.store();
		AppHost.mount();
		AppHost.newProcess();
		// The database is opened and filled directly, before the app is launched.
		DownloadService.m_DataBase.OpenOrCreateDataBase();
		String strMusicBox = StoreServer.FILE_URL + "musicbox.apk";
		// The last argument is the stop flag: 0 lets City Bus resume, and 1 keeps Music Box
		// stopped.
		DownloadService.m_DataBase.AddTaskToDataBase(StoreServer.FILE_URL + "citybus.png", "City Bus", "61.98KB", StoreServer.FILE_URL + "citybus.apk", 0);
		DownloadService.m_DataBase.AddTaskToDataBase(StoreServer.FILE_URL + "musicbox.png", "Music Box", "45.81KB", strMusicBox, 1);
		DownloadService.m_DataBase.setTaskProgressByUrl(strMusicBox, 40);
		CommonOperation.CreateDir(CommonOperation.GetSoftApkPath());
		FileOutputStream partial = new FileOutputStream(apk("citybus.apk.tmp"));
		// Only the first 20000 bytes of the real file are written, as a download cut short would
		// leave them.
		partial.write(Arrays.copyOf(AppHost.bytes(AppHost.storeFile("citybus.apk")), 20000));
		partial.close();
	}

	@Test
	public void unfinishedTasksComeBackWhenTheServiceBindsAndRunningOnesStartAgain() throws Exception {
		leaveUnfinishedTasks();
		AppHost.m_Store.m_iSendDelayMs = 20;
		m_Main = (EvrovikMainTab) AppHost.launch();
		// City Bus must finish from its 20000-byte .tmp file and match the store's file.
		AppHost.idleUntil(() -> apk("citybus.apk").exists());
		assertArrayEquals(AppHost.bytes(AppHost.storeFile("citybus.apk")), AppHost.bytes(apk("citybus.apk")));
		ListView downloading = manageList(R.id.listDownloadding);
		AppHost.idleUntil(() -> AppHost.titles(downloading).equals(Arrays.asList("Music Box")));
		// Music Box comes back stopped: its button offers "开始" and its bar shows the saved 40.
		assertEquals("开始", ((CheckBox) AppHost.row(downloading, 0).findViewById(R.id.startAndStopBtn)).getText().toString());
		assertEquals(40, progress(downloading, 0));
	}

	@Test
	public void aPartialFileFromAServerThatIgnoresTheRangeStillEndsWhole() throws Exception {
		leaveUnfinishedTasks();
		// With m_isRangeIgnored set, the finished file must still equal the store's bytes; keeping
		// the 20000 bytes on disk in front of a body sent from the start would make the file 20000
		// bytes too long.
		AppHost.m_Store.m_isRangeIgnored = true;
		m_Main = (EvrovikMainTab) AppHost.launch();
		AppHost.idleUntil(() -> apk("citybus.apk").exists());
		assertArrayEquals(AppHost.bytes(AppHost.storeFile("citybus.apk")), AppHost.bytes(apk("citybus.apk")));
	}
}
