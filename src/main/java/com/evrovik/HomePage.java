/*
 * Shows three app lists (recommended, must-have, new) as tab pages of one activity, each filled
 * from its own HTTP endpoint. For each list an Init method builds a footer with a loading
 * animation and a refresh button, attaches a SoftListAdapter and starts a worker thread running
 * the matching Runnable. The Runnable fetches and parses JSON off the main thread and posts the
 * outcome to the matching Handler, which adds rows and sets the footer state. A broadcast from the
 * download service makes all three adapters refresh their row state, and tab taps are recorded on
 * a bounded back stack that goBack unwinds.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.CymeRo.SoftListAdapter;
import com.ant.liao.GifView;
import com.common.CommonOperation;
import com.service.DownloadService;
import com.service.IDownloadService;
import com.solvaza.ApkInfo;
import com.solvaza.ApkListResut;

import java.util.ArrayList;
import java.util.Stack;

public class HomePage extends Activity
{
	/**
	 * Tab pages. ActiveTabView makes the one that matches the checked radio button VISIBLE and
	 * sets the others to GONE.
	 */
	private ListView m_ListViewRecommend;
	private ListView m_ListViewMustHas;
	private ListView m_ListViewNewSoft;

	private RadioButton m_RadioButtonRecommend;
	private RadioButton m_RadioButtonMustHas;
	private RadioButton m_RadioButtonNewSoft;

	/**
	 * Ids of previously shown tabs, newest on top. OnTab keeps it to at most m_iGoBackMaxCount
	 * entries.
	 */
	private Stack<Integer> m_StackGoBack = new Stack<Integer>();
	/**
	 * Id of the tab now shown. OnTab pushes it before overwriting it with the tapped id, and
	 * goBack restores it from the stack.
	 */
	private int m_PrevTabId = 0;
	private int m_iGoBackMaxCount = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.homepage);

		// initTab must run first, because it looks up the three ListViews that the Init methods
		// below attach footers and adapters to; without it those fields would still be null.
		initTab();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.downmsg");
		// Paired with unregisterReceiver in onDestroy, so the receiver is removed when the
		// activity is destroyed.
		this.registerReceiver(broadcastReceiver, filter);

		m_ListHeader = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.listheader, null, false);

		// Each Init call starts its own worker thread, so the three lists load at the same time
		// and fill in as their responses arrive.
		InitRecommendListView();
		InitMustHaveListView();
		InitNewListView();
	}

	@Override
	protected void onDestroy()
	{
		this.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			int code = bundle.getInt("msg");
			// Only REFRESH_SOFT_LIST is acted on; other codes are ignored. Each adapter is
			// null-checked before use.
			if (code == IDownloadService.REFRESH_SOFT_LIST)
			{
				if (m_RecommendSoftListAdapter != null)
				{
					m_RecommendSoftListAdapter.RefreshListState();
				}

				if (m_MustHaveSoftListAdapter != null)
				{
					m_MustHaveSoftListAdapter.RefreshListState();
				}

				if (m_NewSoftListAdapter != null)
				{
					m_NewSoftListAdapter.RefreshListState();
				}

			}

		}
	};

	// iState: 1 = loading, 2 = show refresh button, 3 = hide both
	public void SetFooterViewState(View footerView, int iState)
	{
		// A null footer makes this do nothing. Any iState other than 1, 2 or 3 leaves both parts
		// as they were.
		if (footerView != null)
		{
			View waitdiv = footerView.findViewById(R.id.homefooterwaitdiv);
			View refreshdiv = footerView.findViewById(R.id.homefooterrefreshdiv);

			if (iState == 1)
			{
				waitdiv.setVisibility(View.VISIBLE);
				refreshdiv.setVisibility(View.GONE);
			}

			if (iState == 2)
			{
				waitdiv.setVisibility(View.GONE);
				refreshdiv.setVisibility(View.VISIBLE);
			}

			if (iState == 3)
			{
				waitdiv.setVisibility(View.GONE);
				refreshdiv.setVisibility(View.GONE);
			}
		}
	}

	public Runnable GetNewSoftRunnable = new Runnable()
	{
		// Runs on a worker thread. Both failure paths (a blank response, or JSON that
		// GetApkListFromJson marks as not ok) post what=2; success posts what=1 with the parsed
		// ApkInfo list as obj. The UI is touched only through GetNewSoftHander.
		public void run()
		{
			String strHtmlText = CommonOperation.GetHtmlFromHttp(m_strNewSoftUrl);
			// A response that is empty or only whitespace counts as a failure before any parsing
			// is tried.
			if (strHtmlText.trim().length() == 0)
			{
				Message msg = new Message();
				msg.obj = strHtmlText;
				msg.what = 2;
				GetNewSoftHander.sendMessage(msg);
				return;
			}

			ApkListResut apkListResut = CommonOperation.GetApkListFromJson(strHtmlText);
			if (!apkListResut.m_isOk)
			{
				Message msg = new Message();
				msg.obj = "";
				msg.what = 2;
				GetNewSoftHander.sendMessage(msg);
				return;
			}

			Message msg = new Message();
			msg.obj = apkListResut.softListArray;
			msg.what = 1;
			GetNewSoftHander.sendMessage(msg);
		}
	};

	// what: 1 = list loaded, 2 = load failed
	public Handler GetNewSoftHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The Handler is created while the activity is constructed on the main thread, so this
			// runs there and may update the adapter and footer. Case 1 appends one row per ApkInfo
			// to whatever the adapter already holds, notifies once, then hides the footer with
			// state 3; case 2 shows the refresh part with state 2.
			switch (msg.what)
			{
				case 1:
					ArrayList<ApkInfo> softListArray = (ArrayList<ApkInfo>) msg.obj;
					for (int i = 0; i < softListArray.size(); i++)
					{
						ApkInfo apkInfo = softListArray.get(i);

						String strApkImageUrl = apkInfo.strApkImageUrl;
						String strApkName = apkInfo.strApkName;
						// File size and download count get fixed display prefixes here, so the
						// adapter receives ready-made strings.
						String strApkFileSize = "文件大小:" + apkInfo.strApkFileSize;
						String strApkDownloadUrl = apkInfo.strApkDownloadUrl;
						String strApkDownloadCount = "下载次数:" + apkInfo.strApkDownloadCount;
						String strApkId = apkInfo.strApkId;

						boolean isDownloadding = false;
						// A row starts in the downloading state when the download service's
						// database already has a task for this download URL.
						if (DownloadService.m_DataBase.IsHasThisTask(strApkDownloadUrl) == true)
							isDownloadding = true;

						m_NewSoftListAdapter.addRow(strApkId, strApkImageUrl, strApkName, strApkFileSize, strApkDownloadUrl, strApkDownloadCount,
								isDownloadding);

					}
					// Called once after all addRow calls, so the list redraws a single time per
					// batch.
					m_NewSoftListAdapter.notifyDataSetChanged();
					SetFooterViewState(m_NewSoftListFooterView, 3);
					break;
				case 2:
					SetFooterViewState(m_NewSoftListFooterView, 2);
					break;
			}
		}
	};

	/**
	 * Same handling as GetNewSoftHander, applied to the must-have adapter and footer.
	 */
	public Handler GetMustHaveSoftHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					ArrayList<ApkInfo> softListArray = (ArrayList<ApkInfo>) msg.obj;
					for (int i = 0; i < softListArray.size(); i++)
					{
						ApkInfo apkInfo = softListArray.get(i);

						String strApkImageUrl = apkInfo.strApkImageUrl;
						String strApkName = apkInfo.strApkName;
						String strApkFileSize = "文件大小:" + apkInfo.strApkFileSize;
						String strApkDownloadUrl = apkInfo.strApkDownloadUrl;
						String strApkDownloadCount = "下载次数:" + apkInfo.strApkDownloadCount;
						String strApkId = apkInfo.strApkId;

						boolean isDownloadding = false;
						if (DownloadService.m_DataBase.IsHasThisTask(strApkDownloadUrl) == true)
							isDownloadding = true;

						m_MustHaveSoftListAdapter.addRow(strApkId, strApkImageUrl, strApkName, strApkFileSize, strApkDownloadUrl, strApkDownloadCount,
								isDownloadding);

					}
					m_MustHaveSoftListAdapter.notifyDataSetChanged();
					SetFooterViewState(m_MustHaveSoftListFooterView, 3);
					break;
				case 2:
					SetFooterViewState(m_MustHaveSoftListFooterView, 2);
					break;
			}
		}
	};

	/**
	 * Same fetch-and-post flow as GetNewSoftRunnable, for the must-have URL and
	 * GetMustHaveSoftHander.
	 */
	public Runnable GetMustHaveSoftRunnable = new Runnable()
	{
		public void run()
		{
			String strHtmlText = CommonOperation.GetHtmlFromHttp(m_strMustHaveSoftUrl);
			if (strHtmlText.trim().length() == 0)
			{
				Message msg = new Message();
				msg.obj = strHtmlText;
				msg.what = 2;
				GetMustHaveSoftHander.sendMessage(msg);
				return;
			}

			ApkListResut apkListResut = CommonOperation.GetApkListFromJson(strHtmlText);
			if (!apkListResut.m_isOk)
			{
				Message msg = new Message();
				msg.obj = "";
				msg.what = 2;
				GetMustHaveSoftHander.sendMessage(msg);
				return;
			}

			Message msg = new Message();
			msg.obj = apkListResut.softListArray;
			msg.what = 1;
			GetMustHaveSoftHander.sendMessage(msg);

		}
	};

	/**
	 * Attached only to the recommended list, in InitRecommendListView.
	 */
	public AdapterView.OnItemClickListener OnSoftListItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		}

	};

	/**
	 * Same handling as GetNewSoftHander, for the recommended adapter and footer.
	 */
	public Handler GetRecommendSoftHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					ArrayList<ApkInfo> softListArray = (ArrayList<ApkInfo>) msg.obj;
					for (int i = 0; i < softListArray.size(); i++)
					{
						ApkInfo apkInfo = softListArray.get(i);

						String strApkImageUrl = apkInfo.strApkImageUrl;
						String strApkName = apkInfo.strApkName;
						String strApkFileSize = "文件大小:" + apkInfo.strApkFileSize;
						String strApkDownloadUrl = apkInfo.strApkDownloadUrl;
						String strApkDownloadCount = "下载次数:" + apkInfo.strApkDownloadCount;
						String strApkId = apkInfo.strApkId;

						boolean isDownloadding = false;
						if (DownloadService.m_DataBase.IsHasThisTask(strApkDownloadUrl) == true)
							isDownloadding = true;

						m_RecommendSoftListAdapter.addRow(strApkId, strApkImageUrl, strApkName, strApkFileSize, strApkDownloadUrl, strApkDownloadCount,
								isDownloadding);

					}
					m_RecommendSoftListAdapter.notifyDataSetChanged();
					SetFooterViewState(m_RecommendSoftListFooterView, 3);
					break;
				case 2:
					SetFooterViewState(m_RecommendSoftListFooterView, 2);
					break;
			}
		}
	};

	/**
	 * Same flow as GetNewSoftRunnable, for the recommended URL. Here a blank response posts an
	 * empty string as obj, which case 2 does not read.
	 */
	public Runnable GetRecommendSoftRunnable = new Runnable()
	{
		public void run()
		{
			String strHtmlText = CommonOperation.GetHtmlFromHttp(m_strRecommendSoftUrl);
			if (strHtmlText.trim().length() == 0)
			{
				Message msg = new Message();
				msg.obj = "";
				msg.what = 2;
				GetRecommendSoftHander.sendMessage(msg);
				return;
			}

			ApkListResut apkListResut = CommonOperation.GetApkListFromJson(strHtmlText);
			if (apkListResut.m_isOk == false)
			{
				Message msg = new Message();
				msg.obj = "";
				msg.what = 2;
				GetRecommendSoftHander.sendMessage(msg);
				return;
			}

			Message msg = new Message();
			msg.obj = apkListResut.softListArray;
			msg.what = 1;
			GetRecommendSoftHander.sendMessage(msg);

		}
	};
	/**
	 * Each holds the most recently started worker for its list. A refresh replaces the reference
	 * with a new thread instead of reusing the old one.
	 */
	private Thread m_GetRecommendThread;
	private Thread m_GetMustHaveThread;
	private Thread m_GetNewThread;

	/**
	 * Each list is a triple of endpoint, adapter and footer view. The adapter and footer stay null
	 * until the matching Init method runs.
	 */
	private final String m_strRecommendSoftUrl = "http://www.appshelf.example/evrovik/recommendsoft.php";
	public SoftListAdapter m_RecommendSoftListAdapter = null;
	public View m_RecommendSoftListFooterView = null;

	private final String m_strMustHaveSoftUrl = "http://www.appshelf.example/evrovik/musthavesoft.php";
	public SoftListAdapter m_MustHaveSoftListAdapter = null;
	public View m_MustHaveSoftListFooterView = null;

	private final String m_strNewSoftUrl = "http://www.appshelf.example/evrovik/newsoft.php";
	public SoftListAdapter m_NewSoftListAdapter = null;
	public View m_NewSoftListFooterView = null;

	public View m_ListHeader = null;

	/**
	 * Builds the new-software tab: footer with wait animation, adapter, refresh button wiring,
	 * then the first background load.
	 */
	public void InitNewListView()
	{
		m_NewSoftListFooterView = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.homepagelistfooter, null, false);

		// The footer is added before setAdapter, because older Android versions reject
		// addFooterView once an adapter is set.
		m_ListViewNewSoft.addFooterView(m_NewSoftListFooterView);

		GifView gifview = (GifView) m_NewSoftListFooterView.findViewById(R.id.waitgifobj);
		gifview.setGifImage(R.drawable.loading);
		gifview.setShowDimension(40, 40);
		gifview.setGifImageType(GifView.GifImageType.COVER);

		// State 1 shows the animated wait indicator while the first load runs.
		SetFooterViewState(m_NewSoftListFooterView, 1);

		m_NewSoftListAdapter = new SoftListAdapter(this);

		m_ListViewNewSoft.setAdapter(m_NewSoftListAdapter);

		// Focus stays on the list rather than on views inside rows, and no row is marked as
		// chosen.
		m_ListViewNewSoft.setItemsCanFocus(false);
		m_ListViewNewSoft.setChoiceMode(ListView.CHOICE_MODE_NONE);

		Button btnRefresh = (Button) m_NewSoftListFooterView.findViewById(R.id.homepagerefreshbtn);
		btnRefresh.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The refresh part of the footer is shown only in state 2, after a failed load.
				// Tapping it switches back to the wait indicator and starts a fresh worker.
				SetFooterViewState(m_NewSoftListFooterView, 1);
				m_GetNewThread = new Thread(GetNewSoftRunnable);
				m_GetNewThread.start();
			}
		});

		// Starts the first load; the handler later switches the footer to state 3 on success or
		// state 2 on failure.
		m_GetNewThread = new Thread(GetNewSoftRunnable);
		m_GetNewThread.start();

	}

	/**
	 * Same setup as InitNewListView, for the must-have tab.
	 */
	public void InitMustHaveListView()
	{
		m_MustHaveSoftListFooterView = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.homepagelistfooter, null, false);

		m_ListViewMustHas.addFooterView(m_MustHaveSoftListFooterView);

		GifView gifview = (GifView) m_MustHaveSoftListFooterView.findViewById(R.id.waitgifobj);
		gifview.setGifImage(R.drawable.loading);
		gifview.setShowDimension(40, 40);
		gifview.setGifImageType(GifView.GifImageType.COVER);
		SetFooterViewState(m_MustHaveSoftListFooterView, 1);

		m_MustHaveSoftListAdapter = new SoftListAdapter(this);

		m_ListViewMustHas.setAdapter(m_MustHaveSoftListAdapter);

		m_ListViewMustHas.setItemsCanFocus(false);
		m_ListViewMustHas.setChoiceMode(ListView.CHOICE_MODE_NONE);

		Button btnRefresh = (Button) m_MustHaveSoftListFooterView.findViewById(R.id.homepagerefreshbtn);
		btnRefresh.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SetFooterViewState(m_MustHaveSoftListFooterView, 1);
				m_GetMustHaveThread = new Thread(GetMustHaveSoftRunnable);
				m_GetMustHaveThread.start();
			}
		});

		m_GetMustHaveThread = new Thread(GetMustHaveSoftRunnable);
		m_GetMustHaveThread.start();

	}

	/**
	 * Same setup as InitNewListView, plus the item click listener that only this list receives.
	 */
	public void InitRecommendListView()
	{
		m_RecommendSoftListFooterView = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.homepagelistfooter, null, false);

		m_ListViewRecommend.addFooterView(m_RecommendSoftListFooterView);

		GifView gifview = (GifView) m_RecommendSoftListFooterView.findViewById(R.id.waitgifobj);
		gifview.setGifImage(R.drawable.loading);
		gifview.setShowDimension(40, 40);
		gifview.setGifImageType(GifView.GifImageType.COVER);

		SetFooterViewState(m_RecommendSoftListFooterView, 1);

		m_RecommendSoftListAdapter = new SoftListAdapter(this);

		m_ListViewRecommend.setAdapter(m_RecommendSoftListAdapter);

		m_ListViewRecommend.setItemsCanFocus(false);
		m_ListViewRecommend.setChoiceMode(ListView.CHOICE_MODE_NONE);

		Button btnRefresh = (Button) m_RecommendSoftListFooterView.findViewById(R.id.homepagerefreshbtn);
		btnRefresh.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				SetFooterViewState(m_RecommendSoftListFooterView, 1);
				m_GetRecommendThread = new Thread(GetRecommendSoftRunnable);
				m_GetRecommendThread.start();
			}
		});

		m_ListViewRecommend.setOnItemClickListener(OnSoftListItemClick);

		m_GetRecommendThread = new Thread(GetRecommendSoftRunnable);
		m_GetRecommendThread.start();
	}

	/**
	 * Looks up the tab widgets and makes the recommended tab the current one, so the first OnTab
	 * pushes its id onto the back stack.
	 */
	protected void initTab()
	{
		m_RadioButtonRecommend = (RadioButton) findViewById(R.id.radioRecommendSoft);
		m_RadioButtonMustHas = (RadioButton) findViewById(R.id.radioMustHasSoft);
		m_RadioButtonNewSoft = (RadioButton) findViewById(R.id.radioNewSoft);

		m_ListViewRecommend = (ListView) findViewById(R.id.listRecommend);
		m_ListViewMustHas = (ListView) findViewById(R.id.listMustHas);
		m_ListViewNewSoft = (ListView) findViewById(R.id.listNewSoft);

		m_PrevTabId = R.id.radioRecommendSoft;
		m_RadioButtonRecommend.setChecked(true);
	}

	/**
	 * The three checks are independent. If no radio button is checked, every list keeps its
	 * visibility.
	 */
	private void ActiveTabView()
	{
		if (m_RadioButtonRecommend.isChecked())
		{
			m_ListViewRecommend.setVisibility(View.VISIBLE);
			m_ListViewMustHas.setVisibility(View.GONE);
			m_ListViewNewSoft.setVisibility(View.GONE);
		}

		if (m_RadioButtonMustHas.isChecked())
		{
			m_ListViewRecommend.setVisibility(View.GONE);
			m_ListViewMustHas.setVisibility(View.VISIBLE);
			m_ListViewNewSoft.setVisibility(View.GONE);
		}

		if (m_RadioButtonNewSoft.isChecked())
		{
			m_ListViewRecommend.setVisibility(View.GONE);
			m_ListViewMustHas.setVisibility(View.GONE);
			m_ListViewNewSoft.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles a tab tap: the previous tab id is pushed, then the tapped view's id becomes current.
	 * Tapping the tab already shown still pushes an entry.
	 */
	public void OnTab(View v)
	{
		int iTabId = v.getId();
		Integer ITabId = new Integer(m_PrevTabId);
		// Stack extends Vector, so index 0 is the oldest entry. With a limit of 5 and five ids
		// stored, a sixth tap drops the oldest before pushing, which keeps the size at 5.
		if (m_StackGoBack.size() >= m_iGoBackMaxCount)
			m_StackGoBack.remove(0);
		m_StackGoBack.push(ITabId);

		m_PrevTabId = iTabId;
		ActiveTabView();
	}

	public boolean goBack()
	{
		// Returns false when the back stack is empty, leaving the back action to the caller.
		// Otherwise it restores the last recorded tab and returns true.
		boolean isNeedProcess = true;
		if (m_StackGoBack.isEmpty())
			isNeedProcess = false;
		else
		{
			Integer ITabId = m_StackGoBack.pop();
			// The popped id is looked up and checked as a RadioButton. ActiveTabView then reads
			// the checked state to show the matching list.
			RadioButton radioTabButton = (RadioButton) findViewById(ITabId);
			radioTabButton.setChecked(true);
			m_PrevTabId = ITabId;
			ActiveTabView();
		}

		return isNeedProcess;
	}
}
