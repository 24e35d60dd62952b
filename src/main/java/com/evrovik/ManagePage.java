/*
 * Shows a three-tab screen of downloading tasks, finished downloads and installed packages, each
 * tab a ListView whose adapter is rebuilt whenever its data is reloaded. onCreate finds the views,
 * selects the first tab, registers a broadcast receiver, publishes the instance through a static
 * field of EvrovikMainTab and then builds the three lists. Task data comes from the shared
 * download service in EvrovikMainTab.m_IDownloadService. The public Handler fields turn its
 * messages into row updates, moves between lists and dialogs. New and update downloads are added
 * to the downloading adapter and to the service, then started by URL.
 */
package com.evrovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.CymeRo.DownloaddingListAdapter;
import com.CymeRo.DownloadedListAdapter;
import com.CymeRo.ManageListAdapter;
import com.common.CommonOperation;
import com.service.DownloadService;
import com.service.IDownloadService;
import com.system.SoftManager;
import com.thread.DownloadThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManagePage extends Activity
{
	/**
	 * One radio button per tab. ActiveTabView shows the list that belongs to whichever button is
	 * checked.
	 */
	private RadioButton m_radioDownloaddingTab = null;
	private RadioButton m_radioDownloadedTab = null;
	private RadioButton m_radioManageTab = null;
	
	private ListView m_listDownloadding = null;
	private ListView m_listDownloaded = null;
	private ListView m_listManage = null;
	
	/**
	 * Each adapter is replaced by a new instance whenever its list is reinitialised, so code must
	 * read these fields at the time of use instead of keeping an earlier reference.
	 */
	private DownloaddingListAdapter m_DownloaddingListAdapter = null;
	private DownloadedListAdapter m_DownloadedListAdapter = null;
	private ManageListAdapter m_ManageListAdapter = null;
	
	public void InitSoftManageList()
	{
		m_ManageListAdapter = new ManageListAdapter(this);
		m_listManage.setAdapter(m_ManageListAdapter);
		
		// ReloadInstallPackageList sets yet another new adapter before it fills it.
		ReloadInstallPackageList();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every findViewById below looks in this layout, so the layout must be set first.
		setContentView(R.layout.managepage);
		
		m_listDownloadding = (ListView)findViewById(R.id.listDownloadding);
		m_listDownloaded = (ListView)findViewById(R.id.listDownloaded);
		m_listManage = (ListView)findViewById(R.id.listManage);
		
		// InitTab calls ActiveTabView, which reads the three list fields, so the lists must be
		// found before this call.
		InitTab();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.downmsg");
		// Registered here and unregistered in onDestroy. The pair must stay balanced, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(broadcastReceiver, filter);
		
		EvrovikMainTab.m_ManagePage = this;
		// The lists start empty. The downloading and downloaded ones are filled by the loader
		// methods, which the connect handler and the broadcast receiver call.
		InitDownloaddingList();
		InitDownloadedList();
		InitSoftManageList();
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
    
	/**
	 * Rebuilds the installed-package list from scratch: it sets a new adapter, then adds one row
	 * for each entry from SoftManager.GetAllSoftList. Calling it again never duplicates rows, and
	 * an empty result leaves the tab empty.
	 */
	public void ReloadInstallPackageList()
	{
		m_ManageListAdapter = new ManageListAdapter(this);
		m_listManage.setAdapter(m_ManageListAdapter);
		
		SoftManager softManage = new SoftManager(this);
		
		ArrayList<SoftManager.AppInfo> listApp = softManage.GetAllSoftList();
		
		for(int i=0; i<listApp.size(); i++)
		{
			SoftManager.AppInfo appInfo = listApp.get(i);
			m_ManageListAdapter.addRow(appInfo.appName, appInfo.appIcon
					, appInfo.apkFileSize
					, appInfo.versionName, appInfo.packageName);
		}
		
	}
	
	/**
	 * Unlike the downloading loader, this one returns silently when the service is missing. Like
	 * it, it starts from a fresh adapter, so a repeated load replaces the rows.
	 */
	public void LoadDownloadedTaskFromService()
	{
		if( EvrovikMainTab.m_IDownloadService == null )
			return;
		
		InitDownloadedList();
		
		List<Map<String, Object>> taskList = EvrovikMainTab.m_IDownloadService.GetDownloadedTaskList();
		for( int i=0; i<taskList.size(); i++ )
		{
			Map<String, Object> map = taskList.get(i);
			
			String strApkImageUrl = (String)map.get("img");
			String strTitle = (String)map.get("title");
			String strDownloadUrl = (String)map.get("downUrl");
			String strFileSize = (String)map.get("filesize");
			String strApkFilePathName = (String)map.get("ApkFilePathName");
			
			m_DownloadedListAdapter.addRow(
				strApkImageUrl, strTitle
				, strDownloadUrl, strFileSize, strApkFilePathName, false);
		}
	}

	/**
	 * Replaces the downloading adapter and fills it from the service's downloading tasks. Each
	 * task map must hold an isStop value and an Integer progress. If the service is missing, it
	 * shows a message box instead and keeps the current rows.
	 */
	public void LoadDownloaddingTaskFromService()
	{
		if ( EvrovikMainTab.m_IDownloadService != null )
		{
			InitDownloaddingList();
			List<Map<String, Object>> taskList = EvrovikMainTab.m_IDownloadService.GetDownloaddingTaskList();
			for( int i=0; i<taskList.size(); i++ )
			{
				String strIamgeUrl = (String)taskList.get(i).get("img");
				String strApkName = (String)taskList.get(i).get("title");
				String strFileSize = (String)taskList.get(i).get("filesize");
				String strDownloadUrl = (String)taskList.get(i).get("downUrl");
				// toString accepts either a number or a string stored under isStop. For example,
				// Integer 1 and "1" both give a stopped row, while 0 gives a running one.
				String iStop = taskList.get(i).get("isStop").toString();
				Integer iProgress = (Integer)taskList.get(i).get("progress");
				
				boolean bIsStop = iStop.equals("1");
				
				m_DownloaddingListAdapter.addRow(strIamgeUrl, strApkName, strFileSize, strDownloadUrl, bIsStop, iProgress);
			}
			m_DownloaddingListAdapter.notifyDataSetChanged();
		}
		else
		{
			CommonOperation.MessageBox(
					this, "服务没启动成功!", "日，服务没启动成功!", null, null);
		}
	}
    
	public void InitDownloaddingList()
	{
		m_DownloaddingListAdapter = new DownloaddingListAdapter(this);
		m_listDownloadding.setAdapter(m_DownloaddingListAdapter);
	}
	
	public void InitDownloadedList()
	{
		m_DownloadedListAdapter = new DownloadedListAdapter(this);
		m_listDownloaded.setAdapter(m_DownloadedListAdapter);
	}
	
	
	/**
	 * Always opens on the downloading tab, whatever was selected before.
	 */
	public void InitTab()
	{
		m_radioDownloaddingTab = (RadioButton)findViewById(R.id.radioDownloaddingTab);
		m_radioDownloadedTab = (RadioButton)findViewById(R.id.radioDownloadedTab);
		m_radioManageTab = (RadioButton)findViewById(R.id.radioManageTab);
		
		m_radioDownloaddingTab.setChecked(true);
		ActiveTabView();
	}
	
	/**
	 * These are three separate checks, not else-if. If several buttons were checked, the last
	 * matching block wins. If none is checked, the visibility stays as it was.
	 */
	private void ActiveTabView()
	{
		if ( m_radioDownloaddingTab.isChecked() )
		{
			m_listDownloadding.setVisibility(View.VISIBLE);
			m_listDownloaded.setVisibility(View.GONE);
			m_listManage.setVisibility(View.GONE);
		}
		if ( m_radioDownloadedTab.isChecked() )
		{
			m_listDownloadding.setVisibility(View.GONE);
			m_listDownloaded.setVisibility(View.VISIBLE);
			m_listManage.setVisibility(View.GONE);					
		}
		if ( m_radioManageTab.isChecked() )
		{
			m_listDownloadding.setVisibility(View.GONE);
			m_listDownloaded.setVisibility(View.GONE);
			m_listManage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Ignores the clicked view and reads the state of all three buttons, so one method serves
	 * every tab button.
	 */
	public void OnTab( View v )
	{
		ActiveTabView();
	}
	
	/**
	 * Always reports that no back navigation was handled here.
	 */
	public boolean goBack()
	{
		return( false );
	}
	
	
	// 添加升级任务
	public void addUpdateTask(String strIamgeUrl
			, String strApkName, String strDownloadUrl, String strFileSize)
	{
		// Replaces any earlier download of the same URL with a fresh one. The notice dialog is
		// shown before the service check, so it still appears when the service is missing; the
		// failure toast then follows it.
		String strInfo = "已经将更新添加到下载列表,下载完后，请点击安装既可升级!";

		DialogInterface.OnClickListener OkBtnListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		};
		
		CommonOperation.MessageBox(this, "温馨提示:", strInfo, OkBtnListener, null);


		if( EvrovikMainTab.m_IDownloadService == null )
		{
			Toast toast = Toast.makeText(this, "启动下载服务失败!",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			return;
		}
		
		String strDestFileName = DownloadThread.GetDestApkPathName(strDownloadUrl);
		File fileDest = new File(strDestFileName);
		// Removes the old APK at the path DownloadThread derives from the URL, so the new download
		// does not reuse a previous file. If no file exists, delete just returns false.
		fileDest.delete();
		
		
		// 删除之前下载列表任务
		EvrovikMainTab.m_IDownloadService
				.DeleteDownloaddingTaskFromUrl(strDownloadUrl);
		// 删除数据库的下载列表任务
		DownloadService.m_DataBase.DeleteTaskByDownUrl(strDownloadUrl);
		
		// 删除已经下载界面中对应的列表
		m_DownloadedListAdapter.deleteRowByDownUrl(strDownloadUrl);
		
		// 删除下载中列表界面和数据结构
		m_DownloaddingListAdapter.deleteRowByDownloadUrl(strDownloadUrl);
		
		// 添加一个新的任务到更新页面
		m_DownloaddingListAdapter.addRow(strIamgeUrl, strApkName, strFileSize, strDownloadUrl, true, 0);
		// The row is added with the stop flag true and progress 0, the same state a stopped task
		// loaded from the service would show. Only after that is the task registered in the
		// service and started.
		m_DownloaddingListAdapter.notifyDataSetChanged();
		

		// 添加到任务列表中
		EvrovikMainTab.m_IDownloadService.AddDownloadTask(strApkName, strIamgeUrl,
				strFileSize, strDownloadUrl);
		
		// 启动下载
		EvrovikMainTab.m_IDownloadService.StartTaskByUrl(strDownloadUrl);	
	}
	
	/**
	 * Unlike addUpdateTask, this method refuses a URL the service already reports through
	 * IsHasThisTask instead of clearing the old task, and it leaves any file on disk alone. The
	 * first toast appears even when the method then stops on a missing service or a duplicate.
	 */
	public void addDownloadTask( String strIamgeUrl
			, String strApkName, String strDownloadUrl, String strFileSize )
	{
		String strInfo = "你正在下载[" + strApkName + "]";
		Toast toast = Toast.makeText(this, strInfo,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		if ( EvrovikMainTab.m_IDownloadService == null )
		{
			toast = Toast.makeText(this, "启动下载服务失败!",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			return;
		}
		// 判断当前任务是否已经在下载列表中
		if ( EvrovikMainTab.m_IDownloadService
				.IsHasThisTask(strDownloadUrl) )
		{
			toast = Toast.makeText(this,
					"该应用已经在下载列表中了，请检查下载中的列表和下载后的列表中!",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return;
		}
		
		// 添加到下载列表界面
		m_DownloaddingListAdapter.addRow(strIamgeUrl, strApkName, strFileSize,
				strDownloadUrl, true, 0);

		m_DownloaddingListAdapter.notifyDataSetChanged();

		// 添加到任务列表中
		EvrovikMainTab.m_IDownloadService.AddDownloadTask(strApkName, strIamgeUrl,
				strFileSize, strDownloadUrl);

		// 启动下载
		EvrovikMainTab.m_IDownloadService.StartTaskByUrl(strDownloadUrl);

	}
	
	/**
	 * what 1 means a newer version was found, and msg.obj must be an EvrovikMainTab.VersionInfo.
	 * what 2 means the app is already up to date.
	 */
	public Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if ( msg.what == 1 )
			{
				// Declared final so the OK listener can capture it. The update starts only if the
				// user confirms the dialog.
				final EvrovikMainTab.VersionInfo versionInfo =
					(EvrovikMainTab.VersionInfo)(msg.obj);

				DialogInterface.OnClickListener OnOK = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						// 下载到下载列表，并且提示转到下载页面进行下载，下载完后点击安装既可更新后了!
						addUpdateTask(versionInfo.m_strIcon, versionInfo.m_strApkName
								, versionInfo.m_strUpdateUrl, versionInfo.m_strFileSize);
					}
				};
				DialogInterface.OnClickListener OnCancel = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				};
				CommonOperation.MessageBox(ManagePage.this, 
						"温馨提示","发现新版本，是否同意升级!", OnOK, OnCancel);
			}
			if ( msg.what == 2 )
			{
				DialogInterface.OnClickListener OnOK = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				};
				CommonOperation.MessageBox(ManagePage.this, 
						"温馨提示","你的版本已经是最新的了!", OnOK, null);
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * CONNECTED_OK means the download service is connected, so both task lists are loaded from it.
	 * DISCONNECT_OK is ignored.
	 */
	public Handler ServerConnectServiceOkHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
				{
				// Downloading tasks are loaded before downloaded ones. Each loader checks for the
				// service itself.
				case IDownloadService.CONNECTED_OK:
					LoadDownloaddingTaskFromService();
					LoadDownloadedTaskFromService();
					break;
				case IDownloadService.DISCONNECT_OK:
					break;
				}
		}
	};
	
	
	public Handler reciveGetSoftListHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch( msg.what )
			{
			// Only what 1 is handled, and it rebuilds the installed-package list.
			case 1:
				ReloadInstallPackageList();
				break;
			}
		}
	};
	
	
	// 接受删除下载任务
	public Handler reciveDeleteTaskHanlder = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
				{
				case 1: {
					
					// msg.obj must be the task's download URL string. Only the downloading list
					// loses the row; the downloaded list stays as it is.
					String strDownUrl = (String)msg.obj;
					m_DownloaddingListAdapter.deleteRowByDownloadUrl(strDownUrl);
					}
					break;
				}
		}
	};
	
	// 接受下载错误提示
	public Handler reciveDownloadErrorHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if( msg.what == IDownloadService.ERROR_DOWNLOAD )
			{
				// msg.obj must be a NotifyErrorStruct carrying the message text and the URL of the
				// failed task.
				IDownloadService.NotifyErrorStruct err = (IDownloadService.NotifyErrorStruct)msg.obj;
				String strErrorInfo = err.strError;
				String strUrl = err.strUrl;
				
				// 弹出错误提示窗口
				DialogInterface.OnClickListener OkBtnListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				};
				CommonOperation.MessageBox(ManagePage.this,
						"温馨提示", strErrorInfo, OkBtnListener, null);
				
				// 设置开始按钮可用
				m_DownloaddingListAdapter.StopDownloadUIByUrl(strUrl);
			}
		}
	};
	
	// 接受启用按钮hanlder
	public Handler enableBtnHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch( msg.what )
			{
			case 1:
				{
					// msg.obj is the URL of the row whose button is enabled again.
					String strDownUrl = (String)msg.obj;
					m_DownloaddingListAdapter.enableBtnByUrl(strDownUrl);
				}
				break;
			}
		}
	};
	
	// 进度更新是Hanlder接口
	public Handler reciveProgressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
				{
				// For BEGIN_DOWNLOAD and COMPLETE_DOWNLOAD, msg.obj is the URL string. For
				// DOWNLOAD_PROGRESS, it is a NotifyProgressStruct.
				case IDownloadService.BEGIN_DOWNLOAD: {
					String strUrl = (String)msg.obj;
					
					m_DownloaddingListAdapter.setBeginDownloadByUrl(strUrl);
					
					}
					break;
				
				case IDownloadService.COMPLETE_DOWNLOAD: {
					String strUrl = (String)msg.obj;
					
					// The task details come from the service, not from the message, so the service
					// must still be set when this message arrives.
					Map<String, Object> map = EvrovikMainTab.m_IDownloadService.getTaskInfoByUrl(strUrl);

					// The row moves from the downloading list to the downloaded list. It is added
					// with the last flag true, where a load from the service passes false, and
					// then removed by the URL stored in the service's map.
					String strDownloadUrl = (String)map.get("downUrl");
					String strApkImageUrl = (String)map.get("img");
					String strTitle = (String)map.get("title");
					String strFileSize = (String)map.get("filesize");
					String strApkFilePathName = (String)map.get("ApkFilePathName");
					
					// add to install list
					m_DownloadedListAdapter.addRow(
							strApkImageUrl, strTitle, strDownloadUrl, strFileSize, strApkFilePathName, true);
					
					// delete downloadding list
					m_DownloaddingListAdapter.deleteRowByDownloadUrl(strDownloadUrl);
					}
					break;
					
				case IDownloadService.DOWNLOAD_PROGRESS:
					IDownloadService.NotifyProgressStruct progress =
						(IDownloadService.NotifyProgressStruct)msg.obj;
					// The struct pairs the task URL with its new progress value, and only the
					// matching row is updated.
					m_DownloaddingListAdapter.SetProgressByUrl(progress.strUrl,
							progress.iProgress);
					break;
				}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Receives the android.intent.action.downmsg broadcasts registered in onCreate. Each intent
	 * must carry extras, because their int msg selects the action.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			// Only msg == 1 reloads the lists. Both loaders start from fresh adapters, so a repeated
			// broadcast shows each task once.
			if( intent.getExtras().getInt("msg") == 1 )
			{
				LoadDownloaddingTaskFromService();
				LoadDownloadedTaskFromService();
			}
		}
	};
}
