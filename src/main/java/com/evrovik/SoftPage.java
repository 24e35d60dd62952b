/*
 * Shows software by category, with a type list fetched from the type URL and a paged soft list
 * fetched for the chosen type; a check box switches which list is visible. Network calls run on
 * background threads and report through Handlers, which update the adapters and footers on the UI
 * thread. m_iTypeId, m_iCurPage and the stop flag are shared between the UI thread and the fetch
 * threads. Choosing a type sets the stop flag and resets the page to 1, and after a pause the soft
 * adapter is rebuilt and GetSoftList is called. GetSoftList waits for the old fetch to end before
 * it starts the next.
 */
package com.evrovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.CymeRo.SoftListAdapter;
import com.CymeRo.TypeListAdapter;
import com.ant.liao.GifView;
import com.common.CommonOperation;
import com.service.DownloadService;
import com.service.IDownloadService;
import com.solvaza.ApkInfo;
import com.solvaza.ApkListResut;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按分类浏览软件列表的页面。
 */
public class SoftPage extends Activity {

	// 获取软件类型的url地址
	private final String m_strSoftTypeUrl = "http://www.softstore.example/evrovik/softtype.php";

	private ListView m_listType = null;

	/**
	 * Footer of the type list, switched by SetTypeListFooterViewState between the spinner, the
	 * refresh button and nothing.
	 */
	private View m_listTypeFooterView = null;

	private TypeListAdapter m_TypeListAdapter = null;

	/**
	 * -1 and the name below are the starting category; the value goes into the URL as typeid=-1
	 * until a type is picked.
	 */
	private int m_iTypeId = -1;

	private String m_strTypeName = "所有分类";

	private TextView m_NowTypeTextView = null;

	// 下一次要获取的软件列表页码
	private int m_iCurPage = 1;

	// 获取软件列表的url地址
	private final String m_strGetSoftUrl = "http://www.softstore.example/evrovik/soft.php";

	private ListView m_listSoft = null;

	private View m_listSoftFooterView = null;

	private SoftListAdapter m_SoftListAdapter = null;

	// 线程
	private Thread m_GetTypeThread = null;

	/**
	 * The current soft-list fetch; GetSoftList's helper thread joins whichever thread this holds
	 * before replacing it.
	 */
	private Thread m_GetSoftListThread = null;

	// 停止获取软件列表线程。
	private volatile boolean m_isStopGetSoftListThread = false;

	/**
	 * Checked shows the type list and unchecked shows the soft list (see onChangeTypeBtn).
	 */
	private CheckBox m_CheckBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.softpage);

		m_listType = (ListView) findViewById(R.id.typelist);
		m_listSoft = (ListView) findViewById(R.id.softlist);
		m_NowTypeTextView = (TextView) findViewById(R.id.nowtype);

		m_CheckBtn = (CheckBox) findViewById(R.id.selectTypeBtn);
		// Unchecked plus onChangeTypeBtn starts the page on the soft list, with the type list
		// hidden.
		m_CheckBtn.setChecked(false);
		this.onChangeTypeBtn(null);

		this.InitTypeList();

		// 注册下载消息。
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.downmsg");
		// Registered before InitListSoft creates the soft adapter, so the receiver checks the
		// adapter for null.
		registerReceiver(broadcastReceiver, intentFilter);

		// Also starts the first page load for the starting type.
		this.InitListSoft();
	}

	// 注销下载广播。
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	// 下载广播，当有下载和停止下载操作时调用。
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the int extra "msg"; values other than REFRESH_SOFT_LIST are ignored.
			int iState = intent.getExtras().getInt("msg");
			// 下载状态变化时刷新列表状态。
			if (iState == IDownloadService.REFRESH_SOFT_LIST) {
				if (m_SoftListAdapter != null)
					m_SoftListAdapter.RefreshListState();
			}

		}

	};

	// 设置软件列表显示的不同的状态。
	public void SetSoftListFooterViewState(View footerView, int iState) {

		// State 1 shows the loading spinner, 2 shows the refresh button, 3 hides both; any other
		// value leaves visibility as it was. A null footer means there is nothing to update.
		if (footerView == null) {
			return;
		}

		View homefooterwaitdiv = footerView
				.findViewById(R.id.homefooterwaitdiv);
		View homefooterrefreshdiv = footerView
				.findViewById(R.id.homefooterrefreshdiv);

		if (iState == 1) {
			homefooterwaitdiv.setVisibility(View.VISIBLE);
			homefooterrefreshdiv.setVisibility(View.GONE);
		}

		if (iState == 2) {
			homefooterwaitdiv.setVisibility(View.GONE);
			homefooterrefreshdiv.setVisibility(View.VISIBLE);
		}

		if (iState == 3) {
			homefooterwaitdiv.setVisibility(View.GONE);
			homefooterrefreshdiv.setVisibility(View.GONE);
		}

	}

	// 获取软件列表
	public void GetSoftList() {

		// The label changes at once, even though the rows arrive later through the handler.
		m_NowTypeTextView.setText("当前分类:" + m_strTypeName);

		this.SetSoftListFooterViewState(m_listSoftFooterView, 1);

		// Each call makes its own helper thread, so calls can overlap; each one stops and joins
		// whatever thread m_GetSoftListThread holds when it runs.
		Thread thread = new Thread(new Runnable() {

			public void run() {
				// The join runs on this helper thread so the UI thread never blocks. The stop flag
				// is read before and after the HTTP request, so a fetch already under way posts
				// no result.
				if (m_GetSoftListThread != null) {
					m_isStopGetSoftListThread = true;
					try {
						m_GetSoftListThread.join();
					} catch (InterruptedException e) {
						return;
					}

				}
				// Cleared only after the old fetch has ended, so the new fetch is not stopped by a
				// flag that was set for the old one.
				m_isStopGetSoftListThread = false;
				m_GetSoftListThread = new Thread(getSoftListRunnable);
				m_GetSoftListThread.start();
			}
		});

		thread.start();

	}

	// 通知显示软件列表返回结果。
	public Handler getSoftListHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {
				ApkListResut apkListResult = (ApkListResut) msg.obj;
				String strTotalPage = apkListResult.strTotalPage;
				// strTotalPage must be a decimal integer, or parseInt throws on the UI thread.
				Integer ITotalPageNum = Integer.parseInt(strTotalPage);

				if (!apkListResult.m_isOk) {
					SetSoftListFooterViewState(m_listSoftFooterView, 2);
				}

				for (int i = 0; i < apkListResult.softListArray.size(); i++) {
					ApkInfo apkInfo = apkListResult.softListArray.get(i);
					String strApkImageUrl = apkInfo.strApkImageUrl;
					String strApkName = apkInfo.strApkName;
					String strApkFileSize = "文件大小:" + apkInfo.strApkFileSize;
					String strApkDownloadUrl = apkInfo.strApkDownloadUrl;
					String strApkDownloadCount = "下载次数:"
							+ apkInfo.strApkDownloadCount;
					String strApkId = apkInfo.strApkId;

					boolean isDownloadding = false;

					// A row whose download URL already has a task in the download database starts
					// in the downloading state.
					if (DownloadService.m_DataBase
							.IsHasThisTask(strApkDownloadUrl)) {
						isDownloadding = true;
					}

					m_SoftListAdapter.addRow(strApkId, strApkImageUrl,
							strApkName, strApkFileSize, strApkDownloadUrl,
							strApkDownloadCount, isDownloadding);

				}
				// One refresh after all rows are added.
				m_SoftListAdapter.notifyDataSetChanged();

				// m_iCurPage now names the next page to fetch. Example: with 3 total pages,
				// loading page 3 makes it 4, and since 4 > 3 the footer is hidden. After page 2 it
				// becomes 3, and the refresh button stays so that page 3 can be loaded.
				m_iCurPage++;
				if (m_iCurPage > ITotalPageNum) {
					SetSoftListFooterViewState(m_listSoftFooterView, 3);
				} else {
					SetSoftListFooterViewState(m_listSoftFooterView, 2);
				}
				break;
			}
			case 2:
				// m_iCurPage was not advanced, so the refresh button fetches the same page again.
				SetSoftListFooterViewState(m_listSoftFooterView, 2);
				break;
			}
		}
	};

	public Runnable getSoftListRunnable = new Runnable() {

		public void run() {
			// Built when the thread runs, so it uses the type and page current at that moment,
			// e.g. typeid=-1&pageid=1 on the first load.
			String strUrl = m_strGetSoftUrl + "?typeid=" + m_iTypeId
					+ "&pageid=" + m_iCurPage;

			if (m_isStopGetSoftListThread == true) {
				return;
			}

			String strJson = CommonOperation.GetHtmlFromHttp(strUrl);
			if (m_isStopGetSoftListThread == true) {
				return;
			}
			// A whitespace-only response and a parsed result that is not ok both send what 2; only
			// an ok result goes to the handler as what 1.
			if (strJson.trim().length() == 0) {

				Message msg = new Message();
				msg.obj = strJson;
				msg.what = 2;
				getSoftListHandler.sendMessage(msg);
			} else {
				ApkListResut apkListResut = CommonOperation
						.GetApkListFromJson(strJson);
				if (!apkListResut.m_isOk) {

					Message msg = new Message();
					msg.obj = "";
					msg.what = 2;
					getSoftListHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.obj = apkListResut;
					msg.what = 1;
					getSoftListHandler.sendMessage(msg);
				}
			}
		}
	};

	public void InitListSoft() {
		// The footer is added before setAdapter, which ListView on older Android versions
		// requires.
		m_listSoftFooterView = ((LayoutInflater) this.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listfooter, null, false);

		m_listSoft.addFooterView(m_listSoftFooterView);

		GifView gifView = (GifView) m_listSoftFooterView
				.findViewById(R.id.waitgifobj);

		gifView.setGifImage(R.drawable.loading);

		gifView.setShowDimension(40, 40);

		gifView.setGifImageType(GifView.GifImageType.COVER);

		this.SetSoftListFooterViewState(m_listSoftFooterView, 1);

		m_SoftListAdapter = new SoftListAdapter(this);

		m_listSoft.setAdapter(m_SoftListAdapter);
		m_listSoft.setItemsCanFocus(false);
		m_listSoft.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

		Button btnRefresh = (Button) m_listSoftFooterView
				.findViewById(R.id.homepagerefreshbtn);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoftPage.this.SetSoftListFooterViewState(m_listSoftFooterView,
						1);
				// Fetches page m_iCurPage again for the current type.
				GetSoftList();
			}
		});

		this.GetSoftList();
	}

	// 设置获取分类列表时列表显示不同的状态。
	public void SetTypeListFooterViewState(View footerView, int iState) {

		if (footerView == null) {
			return;
		}

		View homefooterwaitdiv = footerView
				.findViewById(R.id.homefooterwaitdiv);
		View homefooterrefreshdiv = footerView
				.findViewById(R.id.homefooterrefreshdiv);

		if (iState == 1) {
			homefooterwaitdiv.setVisibility(View.VISIBLE);
			homefooterrefreshdiv.setVisibility(View.GONE);
		}

		if (iState == 2) {
			homefooterwaitdiv.setVisibility(View.GONE);
			homefooterrefreshdiv.setVisibility(View.VISIBLE);
		}

		if (iState == 3) {
			homefooterwaitdiv.setVisibility(View.GONE);
			homefooterrefreshdiv.setVisibility(View.GONE);
		}

	}

	// 初始化分类列表
	public void InitTypeList() {
		// Same footer set-up as the soft list, but with the homepagelistfooter layout.
		m_listTypeFooterView = ((LayoutInflater) this.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.homepagelistfooter, null, false);

		m_listType.addFooterView(m_listTypeFooterView);

		GifView gifView = (GifView) m_listTypeFooterView
				.findViewById(R.id.waitgifobj);

		gifView.setGifImage(R.drawable.loading);

		gifView.setShowDimension(40, 40);

		gifView.setGifImageType(GifView.GifImageType.COVER);

		this.SetTypeListFooterViewState(m_listTypeFooterView, 1);

		m_TypeListAdapter = new TypeListAdapter(this);

		m_listType.setAdapter(m_TypeListAdapter);
		m_listType.setItemsCanFocus(false);
		m_listType.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

		m_listType.setOnItemClickListener(OnTypeListItemClick);

		Button btnRefresh = (Button) m_listTypeFooterView
				.findViewById(R.id.homepagerefreshbtn);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoftPage.this.SetTypeListFooterViewState(m_listTypeFooterView,
						1);
				// Each press starts another fetch. Its results replace the rows in the adapter.
				m_GetTypeThread = new Thread(GetTypeRunnable);
				m_GetTypeThread.start();
			}
		});

		// At startup the type list is fetched once; later fetches come only from the refresh
		// button.
		m_GetTypeThread = new Thread(GetTypeRunnable);
		m_GetTypeThread.start();
	}

	// 获取软件分类的handler
	public Handler GetTypeHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {
				String strJson = (String) msg.obj;
				try {
					// The JSON is parsed here on the UI thread; the worker only fetches the text.
					JSONObject jsonObject = new JSONObject(strJson);
					String strState = jsonObject.getString("state");

					// The state is compared after trimming and lower-casing, so " OK " passes.
					if (!strState.trim().toLowerCase().equals("ok")) {
						SoftPage.this.SetTypeListFooterViewState(
								m_listTypeFooterView, 2);
					} else {
						JSONArray jsonResultArray = jsonObject
								.getJSONArray("result");
						// 重新获取时从空列表开始。
						m_TypeListAdapter = new TypeListAdapter(SoftPage.this);
						m_listType.setAdapter(m_TypeListAdapter);
						// Each colSubTypeId must parse as an int. A bad id or a missing key throws
						// into the catch, which keeps the rows already added and shows the refresh
						// button.
						for (int i = 0; i < jsonResultArray.length(); i++) {

							JSONObject item = jsonResultArray.getJSONObject(i);
							String strSubTypeId = item
									.getString("colSubTypeId");
							String strSubTypeName = item
									.getString("colSubTypeName");

							int iTypeId = Integer.parseInt(strSubTypeId);
							m_TypeListAdapter.AddItem(strSubTypeName, new Integer(
									iTypeId));
							m_TypeListAdapter.notifyDataSetChanged();
						}

						// 表示获取数据成功。
						SoftPage.this.SetTypeListFooterViewState(
								m_listTypeFooterView, 3);
					}
				} catch (Exception ex) {

					// Any parse failure leaves the footer on the refresh button.
					SoftPage.this.SetTypeListFooterViewState(
							m_listTypeFooterView, 2);
					return;
				}
				break;
			}
			case 2:
				SoftPage.this.SetTypeListFooterViewState(m_listTypeFooterView,
						2);
				break;
			}
		}
	};

	public Runnable GetTypeRunnable = new Runnable() {
		public void run() {
			String strHtmlText = CommonOperation
					.GetHtmlFromHttp(SoftPage.this.m_strSoftTypeUrl);

			// Whitespace-only text becomes what 2. Any other text, valid JSON or not, is sent as
			// what 1 and checked by the handler.
			if (strHtmlText.trim().length() == 0) {
				Message msg = new Message();
				msg.obj = strHtmlText;
				msg.what = 2;
				GetTypeHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.obj = strHtmlText;
				msg.what = 1;
				GetTypeHandler.sendMessage(msg);
			}
		}
	};

	// 分类列表项点击时调用
	public AdapterView.OnItemClickListener OnTypeListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Choosing a type stops the page still coming for the old type, resets paging to the
			// first page and hides the type list. The soft list is rebuilt after a delay.
			m_iTypeId = m_TypeListAdapter.getTypeIdByPosition(position);
			m_strTypeName = m_TypeListAdapter.getTypeNameByPosition(position);
			m_CheckBtn.setChecked(false);
			m_NowTypeTextView.setText("当前分类:" + m_strTypeName);

			// 还在路上的上一个分类的页不要了
			m_isStopGetSoftListThread = true;
			// 设置当前页为第一页
			m_iCurPage = 1;

			// The check box is now unchecked, so this hides the type list and shows the soft list.
			onChangeTypeBtn(null);

			// The soft list is rebuilt by OnChangeTypeRunnable after its pause, not here.
			new Thread(OnChangeTypeRunnable).start();

		}
	};

	public Handler OnChangeTypeHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// A fresh adapter drops the rows of the previous type. GetSoftList then joins the
				// stopped fetch and loads page 1 for the new type.
				m_SoftListAdapter = new SoftListAdapter(SoftPage.this);

				m_listSoft.setAdapter(m_SoftListAdapter);

				m_SoftListAdapter.notifyDataSetChanged();

				GetSoftList();
				break;
			}
		}
	};

	public Runnable OnChangeTypeRunnable = new Runnable() {
		public void run() {
			try {
				// An interruption is ignored and the message is still sent.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			Message msg = new Message();
			msg.what = 1;
			OnChangeTypeHandler.sendMessage(msg);
		}
	};

	/**
	 * Also called with null from onCreate; the view argument is not used.
	 */
	public void onChangeTypeBtn(View view) {
		if (m_CheckBtn != null) {
			if (m_CheckBtn.isChecked()) {
				m_listType.setVisibility(View.VISIBLE);
				m_listSoft.setVisibility(View.GONE);
			} else {
				m_listType.setVisibility(View.GONE);
				m_listSoft.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Always reports that nothing was handled.
	 */
	public boolean goBack() {
		return false;
	}
}
