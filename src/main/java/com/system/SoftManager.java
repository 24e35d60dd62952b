/*
 * Lists the apps the user installed, with each one's label, icon, formatted APK size, version and
 * package name. GetSoftList fills a static list shared by every instance, then posts message 1 to
 * the manage page's handler if that page exists. GetAllSoftList returns that same list.
 */
package com.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Message;

import com.common.CommonOperation;
import com.evrovik.EvrovikMainTab;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户安装的软件列表。由启动画面加载, 加载完后通知管理页面。
 */
public class SoftManager {

	/**
	 * A non-static inner class, so instances are made inside a SoftManager method such as
	 * GetSoftList.
	 */
	public class AppInfo {
		public String appName = "";
		public Drawable appIcon = null;
		public String apkFileSize = "";
		public String versionName = "";
		public String packageName = "";
	}

	// 所有实例共用最近一次加载的列表
	private static ArrayList<AppInfo> m_AppList = new ArrayList<AppInfo>();

	private Context m_Context = null;

	public SoftManager(Context context) {
		m_Context = context;
	}

	// 加载用户安装的软件列表, 然后通知管理页面刷新
	public void GetSoftList() {
		PackageManager pm = m_Context.getPackageManager();
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo packageInfo : packages) {
			// A null applicationInfo also excludes the package.
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			// 跳过系统软件
			if (applicationInfo == null || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			AppInfo appInfo = new AppInfo();
			appInfo.appName = applicationInfo.loadLabel(pm).toString();
			appInfo.appIcon = applicationInfo.loadIcon(pm);
			// The size is the length of the installed APK at sourceDir; 2097152 bytes shows as
			// "2.00MB".
			long lFileSize = applicationInfo.sourceDir == null ? 0 : new File(applicationInfo.sourceDir).length();
			appInfo.apkFileSize = CommonOperation.formatFileSize("" + lFileSize);
			appInfo.versionName = packageInfo.versionName;
			appInfo.packageName = packageInfo.packageName;
			appList.add(appInfo);
		}
		// The finished list replaces the shared reference in one step, so readers never see a
		// half-filled list.
		m_AppList = appList;

		// With no manage page yet, the list is still stored and can be read later through
		// GetAllSoftList.
		if (EvrovikMainTab.m_ManagePage != null) {
			Message msg = new Message();
			msg.what = 1;
			EvrovikMainTab.m_ManagePage.reciveGetSoftListHandler.sendMessage(msg);
		}
	}

	public ArrayList<AppInfo> GetAllSoftList() {
		return m_AppList;
	}
}
