package com.evrovik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.database.DownloadDataBase;
import com.evrovik.EvrovikMainTab;
import com.service.DownloadService;

import storestub.StoreServer;

/**
 * The host's part of running the app, shared by the start and the tests: the store stand-in
 * behind the JVM's proxy settings, the mounted SD card, the real binding of DownloadService,
 * starting activities that the app asked for, and idling the main looper while its threads work.
 */
public class AppHost {

	public static StoreServer m_Store = null;
	public static int m_iPort = 0;
	public static Activity m_Splash = null;
	public static ActivityController<? extends Activity> m_MainController = null;

	// The store stand-in, once per sandbox, on a free loopback port that the proxy settings name.
	public static StoreServer store() throws IOException {
		if (m_Store == null) {
			m_Store = new StoreServer(new File("stubs/storestub"));
			m_iPort = m_Store.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + m_iPort);
		}
		return m_Store;
	}

	// The device with its SD card mounted: the launcher starts the app and the splash it asks for.
	public static Activity start() throws Exception {
		store();
		mount();
		newProcess();
		return launch();
	}

	// A new SD card for this test, mounted.
	public static void mount() {
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// The app's statics as a new process has them; its download database is on this SD card.
	public static void newProcess() {
		EvrovikMainTab.m_IDownloadService = null;
		EvrovikMainTab.m_ManagePage = null;
		DownloadService.m_DataBase = new DownloadDataBase();
	}

	// The launcher's part: bindService reaches the app's own DownloadService, the launcher activity
	// comes from the package manager, the splash that it starts is started too.
	public static Activity launch() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		m_MainController = Robolectric.buildActivity(activityClass(intent), intent).create();
		// The system answers the bind request that onCreate made: onBind, then onServiceConnected.
		idleUntil(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
		Activity main = m_MainController.start().postCreate(null).resume().visible().get();
		Intent next = shadowOf(main).peekNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getClassName().endsWith("SplashActivity")) {
			m_Splash = startNext(main);
		}
		return main;
	}

	public static Activity build(Intent intent) throws Exception {
		return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	// Starts the activity that the given one asked for last, as the system would.
	public static Activity startNext(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return build(intent);
	}

	// Idles the main looper until the condition holds, while the app's threads finish their work.
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > lEnd) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	public static void idleFor(long lMillis) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + lMillis;
		idleUntil(() -> System.currentTimeMillis() >= lEnd);
	}

	// The texts of the visible TextViews under a view, in screen order.
	public static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return list;
		}
		if (view instanceof TextView) {
			list.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return list;
	}

	// The dialog shown last, its message, and a tap on one of its buttons.
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	// The shown dialog with this message, or null.
	public static AlertDialog dialog(String strMessage) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && strMessage.equals(message((AlertDialog) dialog))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	public static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	public static void tap(AlertDialog dialog, int iWhich) {
		dialog.getButton(iWhich).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// A finger put down on a view, as the row buttons that react to ACTION_DOWN need.
	public static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	// The row that a list shows at a position, and its footer.
	public static View row(ListView list, int iPosition) {
		return list.getAdapter().getView(iPosition, null, list);
	}

	public static View footer(ListView list) {
		return row(list, list.getAdapter().getCount() - 1);
	}

	// The titles of a list's rows, from the rows' data.
	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			titles.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
		}
		return titles;
	}

	public static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	// A file of the store, as the stand-in serves it.
	public static File storeFile(String strName) {
		return new File("stubs/storestub/files", strName);
	}

	// Lays out the window and draws it into a PNG.
	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		output.close();
	}
}
