/*
 * Runs as a bound Android service that keeps unfinished downloads in memory and mirrors their
 * state in a static database. onBind opens the database, publishes the binder through
 * EvrovikMainTab.m_IDownloadService and rebuilds m_Data from stored rows, restarting tasks not
 * marked stopped. Each m_Data entry is a map keyed by img, title, filesize, downUrl, isStop,
 * downloadThread and progress, and binder methods find entries by comparing downUrl. Starting
 * creates a DownloadThread; stopping or deleting sets its m_isStop flag and joins it, then tells
 * the manage page through its handlers when that page exists.
 */
package com.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.evrovik.EvrovikMainTab;
import com.database.DownloadDataBase;
import com.thread.DownloadThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service{ 

	
	/**
	 * Static, so every instance of the service shares one database object; onBind opens it and
	 * onDestroy closes it.
	 */
	public static DownloadDataBase m_DataBase= new DownloadDataBase();
	
	protected List<Map<String,Object>> m_Data = new ArrayList<Map<String,Object>>();		// 存放下载任务的队列
	
	private ServiceBinder serviceBinder = new ServiceBinder();
		
	
	
	/**
	 * The same object is returned from onBind and stored in EvrovikMainTab.m_IDownloadService; its
	 * methods read and change m_Data directly.
	 */
	public class ServiceBinder extends Binder implements IDownloadService
	{
	
		public boolean IsHasThisTask(String strDownloadUrl)
		{
			return m_DataBase.IsHasThisTask(strDownloadUrl);
		}
		/**
		 * The duplicate check asks the database, not m_Data. A new task is stored as stopped, with
		 * progress 0 and no thread, so nothing downloads until StartTaskByUrl is called.
		 */
		public EnumDownloadResult AddDownloadTask(String strApkName, String strApkImageUrl, String strFileSize, String strDownUrl)
		{
		
			EnumDownloadResult ret = EnumDownloadResult.OK;
			
			if(IsHasThisTask(strDownUrl) == true)
			{
				ret =  EnumDownloadResult.ADD_TASK_FAILED_BY_IS_ALREADY_EXSIT;
			}
			else
			{
				Map<String, Object> map = new HashMap<String, Object>();				// 创建一个客户下载对象
				
				map.put("img", strApkImageUrl);
				map.put("title", strApkName);
				map.put("filesize", strFileSize);
				map.put("downUrl", strDownUrl);
				map.put("isStop", true);
				map.put("downloadThread", null);
				map.put("progress", new Integer(0));
				
				m_Data.add(map);
				
				m_DataBase.AddTaskToDataBase(strApkImageUrl, strApkName, strFileSize, strDownUrl, 1);
			}
		
			
			return ret;
		}
		
		/**
		 * Starts a new DownloadThread for every entry whose downUrl matches and records it in that
		 * entry. The manage page is notified even when nothing matched, and the result is always
		 * false.
		 */
		public boolean StartTaskByUrl(String strDownloadUrl)
		{
			for(int i = 0; i < m_Data.size(); i++)
			{
				Map<String, Object> item = m_Data.get(i);
				String strTempUrl = (String) item.get("downUrl");
				if(strTempUrl.equals(strDownloadUrl))
				{
					m_DataBase.StartTaskByUrl(strDownloadUrl);
					
					DownloadThread thread = new DownloadThread(strDownloadUrl, DownloadService.this);
					item.put("downloadThread", thread);
					item.put("isStop", false);
					thread.start();
					
					
				}
			}
			
			if( null != EvrovikMainTab.m_ManagePage )
			{
				Message msg = new Message();
				msg.obj = strDownloadUrl;
				msg.what = 1;
				EvrovikMainTab.m_ManagePage.enableBtnHandler.sendMessage(msg);
			}
			
			
			return false;
		}
		
		/**
		 * Blocks the caller until each matching thread has seen m_isStop and exited. With
		 * isNeedSave false the database's stop state is left alone, but the entry's progress is
		 * still written to the database through the stored binder.
		 */
		public boolean StopTaskByUrl(String strDownloadUrl, boolean isNeedSave)
		{
			for(int i = 0; i < m_Data.size(); i++)
			{
				Map<String, Object> item = m_Data.get(i);
				String strTempUrl = (String) item.get("downUrl");
				if(strTempUrl.equals(strDownloadUrl))
				{
					if(isNeedSave == true)
					{
						m_DataBase.StopTaskByUrl(strDownloadUrl);
					}
					
					
					DownloadThread thread = (DownloadThread) item.get("downloadThread");
					
					if(thread != null)
					{
						thread.m_isStop = true;
						try
						{
							thread.join();
						} 
						catch (InterruptedException e)
						 {
							 
						 }
						
						 if( null != EvrovikMainTab.m_ManagePage )
							{
								Message msg = new Message();
								msg.obj = strDownloadUrl;
								msg.what = 1;
								EvrovikMainTab.m_ManagePage.enableBtnHandler.sendMessage(msg);
							}
						 
						 EvrovikMainTab.m_IDownloadService.setTaskProgressByUrl(strTempUrl, (Integer)item.get("progress"), true);
					}
				}
			}
			return false;
		}
		
		/**
		 * Returns the live list, not a copy, so callers see later additions and removals.
		 */
		public List<Map<String,Object>> GetDownloaddingTaskList()
		{
			return m_Data;
		}
		
		public String getTaskDestFileNameByUrl(String strDownloadUrl)
		{
			return m_DataBase.getTaskDestFileNameByUrl(strDownloadUrl);
		}
		
		public boolean setTaskDestFileNameByUrl(String strDownUrl, String strDestFileName)
		{
			return m_DataBase.setTaskDestFileNameByUrl(strDownUrl, strDestFileName);
		}
		
		/**
		 * Updates progress on every matching entry, boxed as an Integer that the stop and delete
		 * paths read back. The database is written only when isSave is true, and the result is
		 * always true.
		 */
		public boolean setTaskProgressByUrl(String strDownUrl, int iProgress, boolean isSave)
		{
			
			for(int i = 0; i < m_Data.size(); i++)
			{
				Map<String, Object> map = m_Data.get(i);
				if(strDownUrl.equals(map.get("downUrl")))
					map.put("progress", new Integer(iProgress));
			}
			
			if(isSave == true)
			{
				m_DataBase.setTaskProgressByUrl(strDownUrl, iProgress);
			}
			
			return true;
		}
		
		public boolean setTaskDownloadCommpleteByUrl(String strDownUrl)
		{
			return m_DataBase.setTaskDownloadCommpleteByUrl(strDownUrl);
		}
		
		public Map<String, Object> getTaskInfoByUrl(String strUrl)
		{
			return m_DataBase.getTaskInfoByUrl(strUrl);
		}
		
		public List<Map<String,Object>> GetDownloadedTaskList()
		{
			return m_DataBase.GetDownloadedTaskList();
		}
		
		
		@Override
		public void DeleteDownloaddingTaskFromUrl(final String strDownloadUrl)
		{
			// The tasks are picked here, so a task added with this URL after the call is not
			// touched. The rest runs on its own thread because it joins the download thread. The
			// caller returns before the task is removed.
			final List<Map<String,Object>> items = new ArrayList<Map<String,Object>>(m_Data);
			Thread thread = new Thread(new Runnable()
			{
				
				@Override
				public void run()
				{
					for(int i = 0; i < items.size(); i++)
					{
						Map<String, Object> item = items.get(i);
						String strTempUrl = (String) item.get("downUrl");
						
						if(strTempUrl.equals(strDownloadUrl))
						{
							DownloadThread thread = (DownloadThread) item.get("downloadThread");
							if(thread != null)
							{
								thread.m_isStop = true;
								
								try
								{
									thread.join();
								} 
								catch (InterruptedException e)
								 {
									 
								 }
								
							}
							
						
							String strDestFileName = m_DataBase.getTaskDestFileNameByUrl(strDownloadUrl);
							
							// With no recorded destination name the worker returns at once,
							// leaving this entry, its database row and any later matching entries
							// untouched.
							if(strDestFileName.equals(""))
							{
								return;
							}
							
							// Only the partial file with the .tmp suffix is deleted here.
							File fileDest = new File(strDestFileName + ".tmp");
							
							if (fileDest.exists())
							{
								fileDest.delete();
							}
							
							m_DataBase.DeleteTaskByDownUrl(strDownloadUrl);
							// Removes the entry from the live list; items is only the snapshot
							// taken before the worker started.
							m_Data.remove(item);
							
							
							
							if(null != EvrovikMainTab.m_ManagePage)
							{
								
								Message msg = new Message();
								msg.what = 1;
								msg.obj = strDownloadUrl;
								EvrovikMainTab.m_ManagePage.reciveDeleteTaskHanlder.sendMessage(msg);	
							}
							
							
							if( null != EvrovikMainTab.m_ManagePage )
							{
								Message msg = new Message();
								msg.obj = strDownloadUrl;
								msg.what = 1;
								EvrovikMainTab.m_ManagePage.enableBtnHandler.sendMessage(msg);
							}
							 
							 // m_Data no longer holds this entry, so the in-memory loop finds
							 // nothing and only the database call runs, using the progress kept in
							 // the removed map.
							 EvrovikMainTab.m_IDownloadService.setTaskProgressByUrl(strTempUrl, (Integer)item.get("progress"), true);
							
						}
					}
						
				}
			});
			
			thread.start();
		}
	
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		// The database must be open before any task is read or restarted below.
		m_DataBase.OpenOrCreateDataBase();
		// 重新启动的下载线程要用到服务接口, 不等onServiceConnected
		EvrovikMainTab.m_IDownloadService = serviceBinder;
		LoadTaskFromDataBase();
		
		
		return serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Copies each unfinished row into a fresh map with no thread. The stored isStop is a String,
	 * unlike the Boolean that AddDownloadTask puts. Any value other than "1" restarts the task,
	 * but only when the manage page exists.
	 */
	public void LoadTaskFromDataBase()
	{
		
		List<Map<String,Object>> dataArray;
		
		dataArray = m_DataBase.GetAllDownloaddingTaskInfo();
		
		for(int i = 0; i < dataArray.size(); i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();			// 创建一个应用对象
			
			map.put("img", dataArray.get(i).get("img"));
			map.put("title", dataArray.get(i).get("title"));
			map.put("filesize", dataArray.get(i).get("filesize"));
			map.put("downUrl", dataArray.get(i).get("downUrl"));
			map.put("isStop", dataArray.get(i).get("isStop"));
			map.put("downloadThread", null);
			map.put("progress", dataArray.get(i).get("progress"));
			
			m_Data.add(map);
			
			if(((String)dataArray.get(i).get("isStop")).equals("1") == false)
			{
				if(null != EvrovikMainTab.m_ManagePage)
				{
					
					serviceBinder.StartTaskByUrl((String)dataArray.get(i).get("downUrl"));
				}
				
				
			}
			
		}
	}
	
	@Override
	public void onDestroy() {

		// Stops every task without saving the stop flag, so rows keep their stored state for the
		// next LoadTaskFromDataBase. Each stop waits for its thread to finish, so the database
		// closes only after all threads have exited.
		for(int i = 0; i < m_Data.size(); i++)
		{
			String strTempUrl = (String) m_Data.get(i).get("downUrl");
			
			serviceBinder.StopTaskByUrl(strTempUrl, false);
		}
		
		m_DataBase.Close();
		super.onDestroy();
	}
	


}
