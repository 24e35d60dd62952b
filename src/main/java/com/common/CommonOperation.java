/*
 * Collects static helpers that the rest of the app calls directly: a blocking HTTP GET that
 * returns the body as a UTF-8 string, and a parser that turns the store's app-list JSON into an
 * ApkListResut. It also builds the app's folders under external storage and wraps a few File
 * operations. The rest covers a two-button dialog, launcher shortcut checks, and counting and
 * formatting of file sizes. No state is shared besides the constant folder name, and every folder
 * helper derives from GetAppRootPath, so changing that root moves the icon, apk, database and
 * profile folders together.
 */
package com.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.evrovik.EvrovikMainTab;
import com.evrovik.R;
import com.solvaza.ApkInfo;
import com.solvaza.ApkListResut;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共操作: 网络, Json解析, SD卡目录, 文件, 对话框和桌面快捷方式。
 */
public class CommonOperation {

	// 软件在SD卡上的根目录名
	private static final String APP_DIR_NAME = "evrovik";

	// 从服务器获取页面内容(UTF-8), 任何失败都返回""
	public static String GetHtmlFromHttp(String strUrl) {
		// conn is declared outside the try so the finally block can disconnect it on every exit,
		// including the early return for a bad status and any exception.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			// Both timeouts are 15 seconds; with the default of 0 a stalled server could block the
			// calling thread with no limit.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200, such as 404 or 500, gives "" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] bReadBuffer = new byte[4096];
			int iRead = 0;
			// read returns -1 at the end of the stream, which ends the loop; the whole body is
			// kept in memory, up to 4096 bytes per read.
			while ((iRead = input.read(bReadBuffer)) > 0) {
				output.write(bReadBuffer, 0, iRead);
			}
			input.close();
			// Decoding happens only after all bytes have arrived, so a multi-byte UTF-8 character
			// split across two reads still decodes correctly.
			return output.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 解析软件列表的Json, 状态不是ok或者解析出错时m_isOk为false
	public static ApkListResut GetApkListFromJson(String strJson) {
		// The list is created before parsing, so callers get a non-null softListArray even for a
		// bad state or malformed JSON.
		ApkListResut apkListResut = new ApkListResut();
		apkListResut.softListArray = new ArrayList<ApkInfo>();
		try {
			JSONObject jsonObject = new JSONObject(strJson);
			String strState = jsonObject.getString("state");
			// Case and surrounding spaces are ignored, so " OK " passes; any other state returns
			// before totalpage is read.
			if (!strState.trim().toLowerCase().equals("ok")) {
				return apkListResut;
			}
			apkListResut.strTotalPage = jsonObject.getString("totalpage");
			JSONArray jsonResultArray = jsonObject.getJSONArray("result");
			// Each item must carry all six keys; a missing one throws JSONException, which leaves
			// the items added so far in the list while m_isOk becomes false.
			for (int i = 0; i < jsonResultArray.length(); i++) {
				JSONObject item = jsonResultArray.getJSONObject(i);
				ApkInfo apkInfo = new ApkInfo();
				apkInfo.strApkId = item.getString("colapkid");
				apkInfo.strApkName = item.getString("colapkname");
				apkInfo.strApkFileSize = item.getString("colapksize");
				apkInfo.strApkDownloadUrl = item.getString("apkdownurl");
				apkInfo.strApkDownloadCount = item.getString("apkdowncount");
				apkInfo.strApkImageUrl = item.getString("imgurl");
				apkListResut.softListArray.add(apkInfo);
			}
			// Reached only after the whole result array has been read.
			apkListResut.m_isOk = true;
		} catch (JSONException e) {
			apkListResut.m_isOk = false;
		}
		return apkListResut;
	}

	// 获取本软件的版本名称
	public static String getAppVersionName(Context context) {
		try {
			// Flag 0 asks for no extra package details; only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// 是否安装并挂载了SD卡
	public static boolean IsHasSdCard() {
		// Only MEDIA_MOUNTED counts, so a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// 软件在SD卡上的根目录
	private static String GetAppRootPath() {
		// Only builds a path string and creates or checks nothing, so the folder must be created,
		// for example with CreateDir, before anything is written there.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_DIR_NAME;
	}

	// 图标缓存目录
	public static String GetSoftIconBufferPath() {
		return GetAppRootPath() + "/icon";
	}

	// 下载的APK存放目录
	public static String GetSoftApkPath() {
		return GetAppRootPath() + "/apk";
	}

	// 下载数据库目录
	public static String GetDownloadDataBasePath() {
		return GetAppRootPath() + "/database";
	}

	// 配置文件目录
	public static String GetProfilePath() {
		return GetAppRootPath() + "/profile";
	}

	public static boolean IsDirectoryExist(String strPath) {
		File file = new File(strPath);
		return file.exists() && file.isDirectory();
	}

	public static boolean CreateDir(String strPath) {
		// mkdirs also creates missing parents, and it returns false when the folder already
		// exists, so false alone does not mean failure; IsDirectoryExist tells the cases apart.
		return new File(strPath).mkdirs();
	}

	public static boolean IsFileExist(String strPathName) {
		File file = new File(strPathName);
		return file.exists() && file.isFile();
	}

	// 把下载完的临时文件改成正式文件名
	public static boolean MoveFile(String strFrom, String strTo) {
		// renameTo reports failure with false instead of throwing, for example when the two paths
		// lie on different file systems.
		return new File(strFrom).renameTo(new File(strTo));
	}

	// 弹出提示框, onCancel为null时没有取消按钮
	public static void MessageBox(Context context, String strTitle, String strText,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(strTitle);
		builder.setMessage(strText);
		builder.setPositiveButton("确定", onOk);
		if (onCancel != null) {
			builder.setNegativeButton("取消", onCancel);
		}
		builder.show();
	}

	// 桌面上是否已经有本软件的快捷方式
	public static boolean hasShortcut(Context context) {
		boolean isHas = false;
		// Matches on the title alone: any row in the launcher's favorites whose title equals the
		// app name counts as a shortcut.
		Uri uri = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
		String strTitle = context.getString(R.string.app_name);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "title" }, "title=?",
					new String[] { strTitle }, null);
			if (cursor != null && cursor.getCount() > 0) {
				isHas = true;
			}
		} catch (Exception e) {
			// A missing provider or a refused permission lands here and reports no shortcut.
			isHas = false;
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return isHas;
	}

	// 请求桌面创建启动本软件的快捷方式
	public static void addShortcut(Context context) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		// Setting the duplicate extra to false asks the launcher not to add a second icon with the
		// same name.
		shortcut.putExtra("duplicate", false);
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The shortcut opens EvrovikMainTab with the MAIN and LAUNCHER pair, as a tap on the app
		// icon does.
		launchIntent.setClass(context, EvrovikMainTab.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		context.sendBroadcast(shortcut);
	}

	// 删除目录下的所有文件, 目录本身保留
	public static void deleteAllFiles(File dir) {
		// listFiles returns null when dir is not a directory or cannot be read, and then nothing
		// is deleted.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// A subdirectory is emptied first because File.delete fails on a non-empty
				// directory, and the next line then deletes it, so only dir itself remains.
				deleteAllFiles(file);
			}
			file.delete();
		}
	}

	// 目录下的文件个数
	public static long GetFileCountInDir(String strPath) {
		long lCount = 0;
		// Files in nested folders count too, but folders themselves do not: a.apk plus sub/b.apk
		// gives 2. A missing or unreadable path gives 0.
		File[] files = new File(strPath).listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				lCount += GetFileCountInDir(file.getAbsolutePath());
			} else {
				lCount++;
			}
		}
		return lCount;
	}

	// 文件或者目录的总字节数
	public static long getFileSize(File file) {
		if (!file.isDirectory()) {
			// A plain file gives its length; a path that does not exist also lands here and gives
			// 0.
			return file.length();
		}
		long lSize = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				lSize += getFileSize(child);
			}
		}
		return lSize;
	}

	// 把字节数转换成易读的大小, 如"1.50MB"
	public static String formatFileSize(String strBytes) {
		// Surrounding spaces are allowed, but text that is not a whole number throws
		// NumberFormatException.
		long lBytes = Long.parseLong(strBytes.trim());
		if (lBytes < 1024) {
			return lBytes + "B";
		}
		// Example: 1536 is not below 1024 but is below 1048576, so it becomes 1536 / 1024.0 = 1.5,
		// formatted as "1.50KB".
		if (lBytes < 1024 * 1024) {
			// Locale.US keeps the decimal separator a dot whatever the device language is.
			return String.format(Locale.US, "%.2fKB", lBytes / 1024.0);
		}
		// 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so the comparison is
		// exact.
		if (lBytes < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.2fMB", lBytes / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.2fGB", lBytes / (1024.0 * 1024 * 1024));
	}
}
