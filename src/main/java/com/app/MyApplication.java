/*
 * Loads MyAppSetting from its file when the application is created, and saves it back on
 * termination.
 */
package com.app;

import android.app.Application;

import com.taltarex.MyAppSetting;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 读取配置文件
		MyAppSetting.LoadFromFile();
	}

	@Override
	public void onTerminate() {
		// 保存配置文件
		MyAppSetting.SaveToFile();
		super.onTerminate();
	}
}
