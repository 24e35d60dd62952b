/*
 * Tests the settings activity, the list icon cache, and the profile.ini file behind MyAppSetting.
 * startAtHome waits until the recommended list has its four rows and the download service is
 * bound, because the icon and download steps need both. The first test fills the icon cache by
 * drawing rows, then opens settings from the menu. It checks the counts shown there, the saving of
 * both switches to profile.ini and their reload, that a finished download posts no notification,
 * and the clearing of the cache. The second test checks when a row shows a fetched icon, the
 * default drawable or nothing; the third runs IniReaderNoSection on a temporary file and
 * MyAppSetting's defaults with no file.
 */
package com.evrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.common.CommonOperation;
import com.evrovik.host.AppHost;
import com.taltarex.IniReaderNoSection;
import com.taltarex.MyAppSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The settings page and the list icons; profile.ini's defaults.
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * Restores the proxy port that the icon test breaks.
	 */
	@After
	public void storeBack() {
		System.setProperty("http.proxyPort", "" + AppHost.m_iPort);
	}

	private static HomePage startAtHome() throws Exception {
		HomePage home = ((EvrovikMainTab) AppHost.start()).GetHomePage();
		// Waits for four rows and a bound service, since the download button used later needs the
		// service.
		AppHost.idleUntil(() -> home.m_RecommendSoftListAdapter.getCount() == 4 && EvrovikMainTab.m_IDownloadService != null);
		return home;
	}

	private static ImageView icon(ListView list, int iRow) {
		return (ImageView) AppHost.row(list, iRow).findViewById(R.id.img);
	}

	@Test
	public void switchesAreSavedAndReadBackAndTheIconCacheIsCountedAndCleared() throws Exception {
		HomePage home = startAtHome();
		ListView list = (ListView) home.findViewById(R.id.listRecommend);
		long lIconBytes = 0;
		// Drawing each row starts its icon download; the views themselves are not kept.
		for (int i = 0; i < 4; i++) {
			AppHost.row(list, i);
		}
		File cache = new File(CommonOperation.GetSoftIconBufferPath());
		// The count and the ".img" checks on the first and last listed names must hold together
		// before the sizes are compared.
		AppHost.idleUntil(() -> cache.list().length == 4 && !cache.list()[0].endsWith(".img") && !cache.list()[3].endsWith(".img"));
		for (String strName : new String[] { "starnotes.png", "quickscanner.png", "weatherpal.png", "blockpuzzle.png" }) {
			// The expected total is the sum of the four icon files as the store serves them.
			lIconBytes += AppHost.storeFile(strName).length();
		}

		Activity main = AppHost.m_MainController.get();
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		// Settings is a separate activity opened from the menu, so it is built from the intent
		// that the main activity started.
		SettingPage page = (SettingPage) AppHost.startNext(main);
		AppHost.idleUntil(() -> page.m_FileCountTextView.getText().toString().equals("总文件个数:4个"));
		// The size is shown in KB with two decimals, and Locale.US keeps the decimal mark a dot;
		// for example, 2048 bytes gives "总文件大小:2.00KB".
		assertEquals(String.format(Locale.US, "总文件大小:%.2fKB", lIconBytes / 1024.0), page.m_TotalFileSizeView.getText().toString());

		// Icon downloads are on by default.
		assertTrue(page.m_BtnAllowDownIcon.GetChecked());
		page.m_BtnAllowDownIcon.performClick();
		page.m_BtnAllowDownNotify.performClick();
		// One click flips the static setting and writes it to profile.ini at once.
		assertFalse(MyAppSetting.m_isAllowDownIcon);
		String strProfile = new String(Files.readAllBytes(new File(CommonOperation.GetProfilePath(), "profile.ini").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(strProfile, strProfile.contains("is_allow_down_icon=false") && strProfile.contains("is_allow_down_notify=false"));
		// The next start reads them back.
		MyAppSetting.m_isAllowDownIcon = true;
		MyAppSetting.m_isAllowDownNotify = true;
		// Running the application's onCreate again repeats its start-up load of the settings.
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(MyAppSetting.m_isAllowDownIcon);
		assertFalse(MyAppSetting.m_isAllowDownNotify);

		// A download that completes now posts no notification.
		AppHost.row(list, 0).findViewById(R.id.downBtn).performClick();
		AppHost.idleUntil(() -> new File(CommonOperation.GetSoftApkPath(), "starnotes.apk").exists());
		// The extra idle time lets any notification that the finished download would post arrive
		// before the count is taken.
		AppHost.idleFor(200);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		page.m_ClearIconCancheBtn.performClick();
		// Answering no keeps all four cached icons.
		AppHost.tap(AppHost.dialog("你是否要删除所有缓存在你的手机上的图标?"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, cache.list().length);
		page.m_ClearIconCancheBtn.performClick();
		AppHost.tap(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
		// Answering yes deletes them, and the page recounts to zero.
		AppHost.idleUntil(() -> page.m_FileCountTextView.getText().toString().equals("总文件个数:0个"));
		assertEquals(0, cache.list().length);

		page.m_backBtn.performClick();
		// The back button finishes the settings activity.
		assertTrue(page.isFinishing());
	}

	@Test
	public void iconsAreCachedAndShownWhenAllowedTheDefaultWhenTheyFailAndNoneWhenNotAllowed() throws Exception {
		HomePage home = startAtHome();
		// The must-have list is hidden, so its rows have not fetched their icons yet.
		ListView mustHave = (ListView) home.findViewById(R.id.listMustHas);
		// Row 3 of the hidden must-have list shows the default drawable until its icon has been
		// fetched.
		ImageView starRacer = icon(mustHave, 3);
		assertSame(home.m_MustHaveSoftListAdapter.m_DefaultDrawable, starRacer.getBackground());
		AppHost.idleUntil(() -> starRacer.getBackground() != home.m_MustHaveSoftListAdapter.m_DefaultDrawable);
		// A fetched icon replaces the default; its intrinsic width is 48.
		assertEquals(48, starRacer.getBackground().getIntrinsicWidth());
		// The fetched icon is also saved into the icon cache directory.
		assertTrue(new File(CommonOperation.GetSoftIconBufferPath(), "www.softhub.exampleproductdownstarracer.png").exists());

		// A row view taken by another app before its icon comes keeps that app's icon.
		Map<?, ?> starNotes = (Map<?, ?>) mustHave.getAdapter().getItem(0);
		// Removing the stored drawable makes row 0 fetch its icon again.
		starNotes.remove("drawable");
		View view = home.m_MustHaveSoftListAdapter.getView(0, null, mustHave);
		// The view is reused for row 3 before row 0's icon arrives, so row 0's late icon must not
		// replace row 3's drawable in it.
		home.m_MustHaveSoftListAdapter.getView(3, view, mustHave);
		AppHost.idleUntil(() -> starNotes.get("drawable") != null);
		assertSame(((Map<?, ?>) mustHave.getAdapter().getItem(3)).get("drawable"), view.findViewById(R.id.img).getBackground());

		// With the proxy broken the icon fetch fails, and the default drawable remains.
		System.setProperty("http.proxyPort", "1");
		ImageView musicBox = icon(mustHave, 1);
		AppHost.idleFor(500);
		assertSame(home.m_MustHaveSoftListAdapter.m_DefaultDrawable, musicBox.getBackground());

		storeBack();
		// With icon downloads off, the row gets no background and nothing is written to the cache.
		MyAppSetting.m_isAllowDownIcon = false;
		ImageView cityBus = icon(mustHave, 2);
		AppHost.idleFor(500);
		assertNull(cityBus.getBackground());
		assertFalse(new File(CommonOperation.GetSoftIconBufferPath(), "www.softhub.exampleproductdowncitybus.png").exists());
	}

	@Test
	public void profileMissingOrWithoutTheKeyGivesDefaultsAndAWriteKeepsTheRest() throws Exception {
		String strIni = new File(Files.createTempDirectory("profile").toFile(), "profile.ini").getPath();
		// A file that does not exist yet gives the supplied default.
		assertEquals("true", IniReaderNoSection.GetPrivateProfileString(strIni, "ICON_BUFFER", "is_allow_down_icon", "true"));
		IniReaderNoSection.WritePrivateProfileString(strIni, "NOTIFY", "is_allow_down_notify", "false");
		// A key in another section does not supply the value, nor does another key in the same
		// section.
		assertEquals("true", IniReaderNoSection.GetPrivateProfileString(strIni, "ICON_BUFFER", "is_allow_down_icon", "true"));
		IniReaderNoSection.WritePrivateProfileString(strIni, "ICON_BUFFER", "other", "1");
		assertEquals("true", IniReaderNoSection.GetPrivateProfileString(strIni, "ICON_BUFFER", "is_allow_down_icon", "true"));
		IniReaderNoSection.WritePrivateProfileString(strIni, "ICON_BUFFER", "is_allow_down_icon", "false");
		// Writing the same key twice keeps the last value, and the other keys survive each write.
		IniReaderNoSection.WritePrivateProfileString(strIni, "ICON_BUFFER", "is_allow_down_icon", "true");
		assertEquals("true", IniReaderNoSection.GetPrivateProfileString(strIni, "ICON_BUFFER", "is_allow_down_icon", "x"));
		assertEquals("1", IniReaderNoSection.GetPrivateProfileString(strIni, "ICON_BUFFER", "other", "x"));
		assertEquals("false", IniReaderNoSection.GetPrivateProfileString(strIni, "NOTIFY", "is_allow_down_notify", "x"));
		// Keys are looked up within their own section: NOTIFY has no is_allow_down_icon.
		assertEquals("x", IniReaderNoSection.GetPrivateProfileString(strIni, "NOTIFY", "is_allow_down_icon", "x"));

		// The app's own start with no profile.ini at all.
		new File(CommonOperation.GetProfilePath(), "profile.ini").delete();
		// Both flags start false, so only the defaults can make them true.
		MyAppSetting.m_isAllowDownIcon = false;
		MyAppSetting.m_isAllowDownNotify = false;
		MyAppSetting.LoadFromFile();
		assertTrue(MyAppSetting.m_isAllowDownIcon && MyAppSetting.m_isAllowDownNotify);
	}
}
