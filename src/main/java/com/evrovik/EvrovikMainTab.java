/*
 * Hosts five tab pages (home, soft, game, search, manage) as child activities, binds the download
 * service and, on first creation, checks storage directories, the desktop shortcut and the server
 * version. Static fields expose this activity and the bound service; the service-connected
 * callback and the update checker post messages to handlers of m_ManagePage. Back-key navigation
 * works through a bounded stack of previous tab indices: the tab-change listener pushes to it,
 * goBack pops from it, and m_isGoBack tells the listener not to push during a backward move.
 */
package com.evrovik;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.CymeRo.SoftListAdapter;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.common.CommonOperation;
import com.dialog.AboutDialog;
import com.service.DownloadService;
import com.service.IDownloadService;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

// 主Tab界面
public class EvrovikMainTab extends TabActivity {
	// 保存当前Activity实例指针
	public static EvrovikMainTab m_pMainActivity = null;

	// 下载服务指针
	public static IDownloadService m_IDownloadService = null;

	/**
	 * Shared page reference. The service-connected thread and the update thread dereference it, so
	 * it must be non-null before either one fires.
	 */
	public static ManagePage m_ManagePage = null;

	// Tab页返回栈
	private Stack<Integer> m_StackGoBack = new Stack<Integer>();
	/**
	 * Index of the tab shown before the current change. On a forward switch, the listener pushes
	 * this value onto the stack.
	 */
	private int m_PrevTabId = 0;
	/**
	 * Upper bound on stack size. When it is full, the oldest entry is dropped before a new one is
	 * pushed.
	 */
	private int m_iGoBackMaxCount = 7;
	/**
	 * Set by goBack just before it switches tabs so that the listener skips the push. The listener
	 * resets it to false after every change.
	 */
	private boolean m_isGoBack = false;

	// 检测版本是否需要更新的url地址
	public String m_strUpdateUrl = "http://www.appstore.example/update/version.php";

	/**
	 * Bound from a background thread in onCreate and unbound in onDestroy, both through the
	 * application context.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder returned by DownloadService must implement IDownloadService; any other
			// binder makes this cast throw ClassCastException.
			m_IDownloadService = (IDownloadService) service;

			// 通知管理页面服务已连接
			Thread Th = new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = IDownloadService.CONNECTED_OK;
					m_ManagePage.ServerConnectServiceOkHandler.sendMessage(msg);
				}
			});
			Th.start();

			Log.i("service", "onServiceConnected");

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared on disconnect, so code that reads the static field has to allow for null.
			m_IDownloadService = null;
			Log.i("service", "onServiceDisConnected");
		}
	};

	// ////////////////////////////////版本升级//////////////////////////////////////

	// 获得从服务器上获取版本信息的结果
	public final class VersionInfo {
		/**
		 * Becomes true only when the state is "ok" and all five fields below have parsed.
		 */
		public boolean m_isOK = false;
		public String m_strVersion = "";
		public String m_strUpdateUrl = "";
		public String m_strApkName = "";
		public String m_strFileSize = "";
		public String m_strIcon = "";
	}

	// 从服务器升级页面获得新的版本信息并解析之
	public VersionInfo GetVersionFromServer(String strUpdateUrl) {
		// Starts as a failure, so every early return reports not OK.
		VersionInfo retVersionInfo = new VersionInfo();
		retVersionInfo.m_isOK = false;

		// 从服务器上拿到版本信息
		String strContent = CommonOperation.GetHtmlFromHttp(strUpdateUrl);
		JSONObject jsonObj = null;
		String strState = "";
		// A response that is not valid JSON, or that lacks a "state" key, ends here as a failure.
		try {
			jsonObj = new JSONObject(strContent);
			strState = jsonObj.getString("state");
		} catch (JSONException ex) {
			return retVersionInfo;
		}
		// The state is trimmed and lower-cased before comparison, so " OK " counts as success.
		if (strState.trim().toLowerCase().equals("ok") == false) {
			return retVersionInfo;
		}
		// A missing key aborts the parse. Fields read before it keep their values, but m_isOK
		// stays false.
		try {
			retVersionInfo.m_strVersion = jsonObj.getString("version");
			retVersionInfo.m_strUpdateUrl = jsonObj.getString("url");
			retVersionInfo.m_strApkName = jsonObj.getString("apkname");
			retVersionInfo.m_strFileSize = jsonObj.getString("filesize");
			retVersionInfo.m_strIcon = jsonObj.getString("imgurl");
		} catch (JSONException ex) {
			return retVersionInfo;
		}

		retVersionInfo.m_isOK = true;
		return retVersionInfo;
	}

	// isNeedReport表示是否需要报告没有新版本信息
	public void CheckUpdate(final boolean isNeedReport) {
		// 从服务器上检测升级信息是否已经升级并弹出升级框
		Thread th = new Thread(new Runnable() {
			// Runs the network fetch off the UI thread. Message what=1 means a newer version
			// exists; what=2 means no update or a failed fetch, and it is sent only when
			// isNeedReport is true.
			public void run() {
				VersionInfo versionInfo = GetVersionFromServer(m_strUpdateUrl);
				if (versionInfo.m_isOK == false) {
					if (isNeedReport == true) {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = versionInfo;
						m_ManagePage.updateHandler.sendMessage(msg);
					}
					return;
				}

				String strLastVersion = versionInfo.m_strVersion;
				String strVersion = CommonOperation
						.getAppVersionName(EvrovikMainTab.this);
				// Versions are compared as floats. For example, local "1.2" against server "1.5"
				// gives 1.2 < 1.5, so an update is offered. Server "1.10" parses as 1.1 and is not
				// newer than "1.2". A non-numeric string throws NumberFormatException and ends
				// this thread without a message.
				if (Float.parseFloat(strVersion) < Float
						.parseFloat(strLastVersion)) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = versionInfo;
					m_ManagePage.updateHandler.sendMessage(msg);
				} else {
					if (isNeedReport == true) {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = versionInfo;
						m_ManagePage.updateHandler.sendMessage(msg);
					}
				}
			}
		});
		th.start();
		return;
	}

	// ////////////////////////////////版本升级结束//////////////////////////////////////

	// 第一次创建时,初始化服务和换页等
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apkbasketmaintab);
		// The tabs are built before the splash activity is started on top of them.
		initTabControl();
		startActivity(new Intent(this, SplashActivity.class));

		// 检查并创建相关的存储空间目录，如果不存在且不能创建，则直接退出软件
		CheckAndCreateDirectory();

		// 初始化下载数据库
		SoftListAdapter.m_ThisEvrovikMainTab = this;
		// The download database is opened here, before the bind thread starts.
		DownloadService.m_DataBase.OpenOrCreateDataBase();

		// 在线程中绑定下载服务
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Binding goes through the application context because unbindService in
						// onDestroy must be called on the same Context that bound the service.
						Intent intent = new Intent(
								EvrovikMainTab.this,
								DownloadService.class);
						EvrovikMainTab.this.getApplicationContext()
								.bindService(
										intent,
										serviceConnection,
										Context.BIND_AUTO_CREATE);
					}
				}

		).start();

		// Set after the bind thread has started, so the service callback can run before or after
		// this assignment.
		m_pMainActivity = this;

		// 检查桌面快捷方式是否存在,如果不存在那么创建快捷图标
		CheckAndCreateShortCut();

		// 监测是否有版本更新
		CheckUpdate(false);

		// 百度统计
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 1);
	}

	// 检查并创建桌面快捷方式
	public void CheckAndCreateShortCut() {
		// The shortcut is added only when none is found, which avoids creating duplicates on each
		// launch.
		if (CommonOperation.hasShortcut(this) == false) {
			CommonOperation.addShortcut(this);
		}
	}

	// 退出本软件
	public void ExitMe() {
		// Confirmation dialog. Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("退出后，一切下载任务都将终止,您确定退出吗？");
		builder.setTitle("温馨提示");
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EvrovikMainTab.this.finish();
						// Ends the whole process after finishing the activity, rather than only
						// finishing the activity.
						System.exit(0);
					}
				});
		builder.show();
	}

	// 最小化本软件
	public void MinMe() {
		// Brings the home screen to the front while leaving this activity and the service running.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	// 初始化TabControl
	private void initTabControl() {
		// The order of these calls fixes the tab indices 0 to 4. Index 0 is used by GoHomePage and
		// index 3 by the search key, and the tag strings are used by the Get*Page lookups.
		AddTab("tabhome", "", -1, R.drawable.item_tabhomeback, HomePage.class);
		AddTab("tabsoft", "", -1, R.drawable.item_tabsoftback, SoftPage.class);
		AddTab("tabgame", "", -1, R.drawable.item_tabgameback, GamePage.class);
		AddTab("tabsearch", "", -1, R.drawable.item_tabsearchback, SearchPage.class);
		AddTab("tabmanage", "", -1, R.drawable.item_tabmanagerback, ManagePage.class);

		TabHost localTabHost = this.getTabHost();
		// The first tab is selected and m_PrevTabId is set before the listener is attached, so the
		// initial selection pushes nothing.
		localTabHost.setCurrentTab(0);
		localTabHost.setOnTabChangedListener(OnTabChanged);
		m_PrevTabId = 0;
		return;
	}

	// 页改变
	public TabHost.OnTabChangeListener OnTabChanged = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			// Trace: starting on 0, switch to 2 pushes 0 and sets prev=2. Switch to 4 pushes 2 and
			// sets prev=4. Back pops 2; the flag suppresses the push and prev becomes 2.
			TabHost localTabHost = EvrovikMainTab.this.getTabHost();
			int iCurTabIndex = localTabHost.getCurrentTab();
			if (m_isGoBack == false) { // 如果要压桟，那么
				if (m_StackGoBack.size() >= m_iGoBackMaxCount) {
					// Stack extends Vector, so remove(0) drops the bottom entry, which is the
					// oldest.
					m_StackGoBack.remove(0);
				}
				m_StackGoBack.push(new Integer(m_PrevTabId));
			}
			m_isGoBack = false;
			m_PrevTabId = iCurTabIndex;
		}
	};

	// 增加Tab
	private void AddTab(String strTabId, String strText, int iforeDrawableId, int ibackDrawableId, Class<?> activityCls) {
		TabHost t = this.getTabHost();
		TabHost.TabSpec spec = t.newTabSpec(strTabId);
		// -1 means no foreground drawable; every call in initTabControl passes -1, so each
		// indicator uses text only.
		if (iforeDrawableId == -1) {
			spec.setIndicator(strText);
		} else {
			spec.setIndicator(strText, this.getResources().getDrawable(iforeDrawableId));
		}

		Intent intent = new Intent(EvrovikMainTab.this, activityCls);
		spec.setContent(intent);
		t.addTab(spec);

		// The last child of the tab widget is the indicator that was just added, so it receives
		// the background.
		t.getTabWidget().getChildAt(t.getTabWidget().getChildCount() - 1)
				.setBackgroundDrawable(this.getResources().getDrawable(ibackDrawableId));
		LocalActivityManager localActivityManager = getLocalActivityManager();
		// Starts the page under the same id as the tab tag, so the Get*Page methods can fetch it
		// with getActivity before the tab has been shown.
		localActivityManager.startActivity(strTabId, intent);
		return;
	}

	// ////////////////////////////////////////菜单///////////////////////////////////////////////

	/*
	 * 点击Menu键,弹出选项
	 */

	// 显示设置页面
	public void ShowSettingPage() {
		// 请求设置信息
		Intent intent = new Intent(EvrovikMainTab.this, SettingPage.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		// Menu items come from R.menu.option_menu and are handled in onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}

	// 显示关于我的信息
	public void ShowAboutDlg() {
		// 显示关于我的信息
		AboutDialog dlg = new AboutDialog(this);
		dlg.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item; ids not listed below are ignored.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_update:
			// Passing true also reports when no update is found or the fetch fails.
			CheckUpdate(true);
			break;
		case R.id.menu_minbox:
			MinMe();
			break;
		case R.id.menu_setting: {
			ShowSettingPage();
		}
		    break;
		case R.id.menu_aboutme:
			ShowAboutDlg();
			break;
		case R.id.menu_exit:
			ExitMe();
			break;
		}
		return true;
	}

	// 检查并创建目录
	public boolean CheckAndCreateDirectory() {
		// 检测手机是否安装有SDCard
		boolean isReturn = true;
		// Only the missing-SD case returns false. Pressing OK in that dialog finishes the
		// activity.
		if (CommonOperation.IsHasSdCard() == false) {
			// 点确定后直接推出
			DialogInterface.OnClickListener OnOk = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EvrovikMainTab.this.finish();
				}
			};
			CommonOperation.MessageBox(this, "温馨提示:", "您的手机未安装SD卡，或者没被挂载!", OnOk, null);
			return false;
		}

		// Each of the three directories follows the same pattern: check, create, check again. If
		// the second check fails, a dialog is shown whose OK finishes the activity, but the return
		// value stays true.
		String strIconAbsoluteDirectory = CommonOperation.GetSoftIconBufferPath();
		if (CommonOperation.IsDirectoryExist(strIconAbsoluteDirectory) == false) {
			CommonOperation.CreateDir(strIconAbsoluteDirectory);
			if (CommonOperation.IsDirectoryExist(strIconAbsoluteDirectory) == false) {
				DialogInterface.OnClickListener OnOk = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EvrovikMainTab.this.finish();
					}
				};
				CommonOperation.MessageBox(this, "温馨提示:", "在你的SD上创建Icon缓冲文件夹失败,因为你的SD卡的空间太少导致,请你清理SD卡的空间再启动该软件!", OnOk, null);
			}
		}

		String strApkAbsoluteDirectory = CommonOperation.GetSoftApkPath();
		if (CommonOperation.IsDirectoryExist(strApkAbsoluteDirectory) == false) {
			CommonOperation.CreateDir(strApkAbsoluteDirectory);
			if (CommonOperation.IsDirectoryExist(strApkAbsoluteDirectory) == false) {
				DialogInterface.OnClickListener OnOk = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EvrovikMainTab.this.finish();
					}
				};
				CommonOperation.MessageBox(this, "温馨提示:", "在你的SD上创建APK文件缓冲文件夹失败,因为你的SD卡的空间太少导致,请你清理SD卡的空间再启动该软件!", OnOk, null);
			}
		}

		String strDownloadDatabasePath = CommonOperation.GetDownloadDataBasePath();
		if (CommonOperation.IsDirectoryExist(strDownloadDatabasePath) == false) {
			CommonOperation.CreateDir(strDownloadDatabasePath);
			if (CommonOperation.IsDirectoryExist(strDownloadDatabasePath) == false) {
				DialogInterface.OnClickListener OnOk = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EvrovikMainTab.this.finish();
					}
				};
				CommonOperation.MessageBox(this, "温馨提示:", "在你的SD上创建数据库的文件夹失败,因为你的SD卡的空间太少导致,请你清理SD卡的空间再启动该软件!", OnOk, null);
			}
		}

		return isReturn;
	}

	// 销毁回调函数
	@Override
	protected void onDestroy() {
		// Unbinds on the application context, matching the bindService call in onCreate.
		EvrovikMainTab.this.getApplicationContext().unbindService(
				serviceConnection);
		super.onDestroy();
	}

	// 拦截KeyDown事件，当点击BACK键时，先浏览本地页面，再浏览Tab页面，如果Tab页面也没有页可以返回,那么直接推出
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on ACTION_DOWN first tries the home page's own history, then the tab stack, and
		// finally the exit dialog. Back is always consumed.
		boolean isHandlerKeyDown = true;
		// 是BACK键
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) { 
			TabHost tabHost = getTabHost();
			if (tabHost.getCurrentTabTag().equals("tabhome") == true) {
				HomePage homePage = GetHomePage();
				if (homePage.goBack() == true) {
					return true;
				}
			}
			if (goBack() == true) {
				return true;
			} else {
				ExitMe();
				return true;
			}
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) { // 搜索键
			TabHost tabhost = getTabHost();
			// The search key jumps to index 3 (the search tab) and bypasses
			// super.dispatchKeyEvent.
			tabhost.setCurrentTab(3);
		} else {
			isHandlerKeyDown = super.dispatchKeyEvent(event);
		}
		return isHandlerKeyDown;
	}

	// 返回上一个页，如果成功那么返回true,否则返回false
	public boolean goBack() {
		boolean isReturn = true;
		// An empty stack returns false, which the caller turns into the exit prompt.
		if (m_StackGoBack.isEmpty() == true) {
			isReturn = false;
		} else {
			Integer ITabId = m_StackGoBack.pop();

			// 选中AbTab
			TabHost tabHost = getTabHost();
			// The flag must be set before setCurrentTab because the listener reads it during that
			// call.
			m_isGoBack = true;
			tabHost.setCurrentTab(ITabId);
		}
		return isReturn;
	}

	// 返回主页面
	public HomePage GetHomePage() {
		HomePage retPage;
		LocalActivityManager localActivityManager = this
				.getLocalActivityManager();
		// The cast relies on "tabhome" being started with HomePage in initTabControl.
		retPage = (HomePage) localActivityManager.getActivity("tabhome");
		return retPage;
	}

	// 返回软件页面
	public SoftPage GetSoftPage() {
		SoftPage retPage;
		LocalActivityManager localActivityManager = this
				.getLocalActivityManager();
		retPage = (SoftPage) localActivityManager.getActivity("tabsoft");
		return retPage;
	}

	// 返回游戏页面
	public GamePage GetGamePage() {
		GamePage retPage;
		LocalActivityManager localActivityManager = this
				.getLocalActivityManager();
		retPage = (GamePage) localActivityManager.getActivity("tabgame");
		return retPage;
	}

	// 返回搜索页面
	public SearchPage GetSearchPage() {
		SearchPage retPage;
		LocalActivityManager localActivityManager = this
				.getLocalActivityManager();
		retPage = (SearchPage) localActivityManager.getActivity("tabsearch");
		return retPage;
	}

	// 返回管理界面
	public ManagePage GetManagePage() {
		ManagePage retPage;
		LocalActivityManager localActivityManager = this
				.getLocalActivityManager();
		retPage = (ManagePage) localActivityManager.getActivity("tabmanage");
		return retPage;
	}

	// 填加一个下载任务
	public void addDownloadTask(String strIamgeUrl, String strApkName,
			String strDownloadUrl, String strFileSize) {
		// Looks the page up through the local activity manager rather than through the static
		// m_ManagePage.
		ManagePage managePage = GetManagePage();
		managePage.addDownloadTask(strIamgeUrl, strApkName, strDownloadUrl,
				strFileSize);
	}

	public void GoHomePage() {
		TabHost t = this.getTabHost();
		// Index 0 is the home tab, following the AddTab order.
		t.setCurrentTab(0);
		return;
	}
}
