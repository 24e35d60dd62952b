/*
 * Shows the splash layout while SoftManager.GetSoftList runs on a background thread. It then posts
 * what 1 to handlerMsg, which finishes the activity on the UI thread.
 */
package com.evrovik;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.system.SoftManager;

/**
 * 启动画面，加载软件列表后关闭。
 */
public class SplashActivity extends Activity {

	// 线程。
	public Thread flashThread = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splashpage);

		flashThread = new Thread(new Runnable() {

			public void run() {
				SoftManager softManager = new SoftManager(
						SplashActivity.this.getApplicationContext());
				softManager.GetSoftList();

				Message msg = new Message();
				msg.obj = 0;
				msg.what = 1;
				handlerMsg.sendMessage(msg);
			}

		});

		flashThread.start();

	}

	public Handler handlerMsg = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				SplashActivity.this.finish();
				break;

			}

		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key-down returns false without reaching super, so the default back handling of
		// Activity does not run from it while loading; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
