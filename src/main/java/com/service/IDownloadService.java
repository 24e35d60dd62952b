/*
 * Declares the operations the download service binder offers, keyed by download URL, together with
 * result codes, numbered codes and small holders for error and progress reports.
 */
package com.service;

import java.util.List;
import java.util.Map;

public interface IDownloadService
{
	
	/**
	 * Result of AddDownloadTask; DownloadService returns only OK or
	 * ADD_TASK_FAILED_BY_IS_ALREADY_EXSIT.
	 */
	public enum EnumDownloadResult
	{
		OK,
		FAILED,
		ADD_TASK_FAILED_BY_IS_ALREADY_EXSIT,
		CONNECT_SERVER_FAIILED
	};
	
	/**
	 * Pairs a task URL with an error text; both fields start as empty strings, not null.
	 */
	public class NotifyErrorStruct
	{
		public String strUrl = "";
		public String strError = "";
		
	}
	
	/**
	 * Pairs a task URL with a progress value that starts at zero.
	 */
	public class NotifyProgressStruct
	{
		public String strUrl = "";
		public int iProgress = 0;
	}
	
	/**
	 * Distinct int codes numbered 1 to 8, so each can be told apart in a switch.
	 */
	public static final int CONNECTED_OK = 1;
	public static final int DISCONNECT_OK = 2;
	public static final int DOWNLOAD_PROGRESS = 3;
	public static final int DOWNLOAD_FILE_ERROR = 4;
	public static final int BEGIN_DOWNLOAD = 5;
	public static final int COMPLETE_DOWNLOAD = 6;
	public static final int REFRESH_SOFT_LIST = 7;
	public static final int ERROR_DOWNLOAD = 8;
	
	boolean IsHasThisTask(String strDownloadUrl);
	EnumDownloadResult AddDownloadTask(String strApkName, String strApkImageUrl, String strFileSize, String strDownUrl);
	boolean StartTaskByUrl(String strDownloadUrl);
	boolean StopTaskByUrl(String strDownloadUrl, boolean isNeedSave);
	List<Map<String,Object>> GetDownloaddingTaskList();
	List<Map<String,Object>> GetDownloadedTaskList();
	
	boolean setTaskDestFileNameByUrl(String strDownUrl, String strDestFileName);
	boolean setTaskDownloadCommpleteByUrl(String strDownUrl);
	
	boolean setTaskProgressByUrl(String strDownUrl, int iProgress, boolean isSave);
	Map<String, Object> getTaskInfoByUrl(String strUrl);
	String getTaskDestFileNameByUrl(String strDownloadUrl);
	void DeleteDownloaddingTaskFromUrl(String strDownloadUrl);
	
	
}
