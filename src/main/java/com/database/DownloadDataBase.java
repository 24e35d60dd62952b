/*
 * Keeps download tasks in one SQLite table, tbDownload, keyed by download URL, in a file under the
 * directory from CommonOperation.GetDownloadDataBasePath(). OpenOrCreateDataBase must run first:
 * it creates the directory and the file, opens the shared m_DataBase handle and creates the table
 * if it is absent, and every other method runs its SQL through that handle. A task is inserted
 * with colIsDownloadCommplete=0, then gets progress, stop/start and file-name updates, and finally
 * is flagged complete, which moves it from the in-progress listing to the downloaded listing.
 * Query results come back as maps with string keys such as "img", "title" and "downUrl".
 */
package com.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.CommonOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDataBase {
	/**
	 * Shared handle for every query; null until OpenOrCreateDataBase opens it, and replaced only
	 * when it is null or closed.
	 */
	private SQLiteDatabase m_DataBase = null;
	public final String DATABASE_FILENAME = "database.db";
	/**
	 * Fetched once per instance at construction; the database file lives at DATABASE_PATH + "/" +
	 * DATABASE_FILENAME.
	 */
	public final String DATABASE_PATH = CommonOperation.GetDownloadDataBasePath();

	/**
	 * Result of OpenOrCreateDataBase: OK means the handle is open and tbDownload was checked, and
	 * the other values name the step that stopped it.
	 */
	public static enum enumDatabaseReturnValue {
		OK, HAS_NO_SDCARD, CREATE_DATABASE_DIR_FAILED, CREATE_DATABASE_FILE_FAILED, OPEN_DATABASE_FILE_FAILED
	}

	public DownloadDataBase() {
		m_DataBase = null;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. it's
		// becomes it''s; a null value becomes the text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	public enumDatabaseReturnValue OpenOrCreateDataBase() {
		enumDatabaseReturnValue retValue = enumDatabaseReturnValue.OK;

		// 创建数据库所在目录
		File fileDatabasePath = new File(DATABASE_PATH);

		// mkdirs can fail without throwing, so existence is checked again after it.
		if (!fileDatabasePath.exists()) {
			// 创建数据库目录
			fileDatabasePath.mkdirs();
			if (!fileDatabasePath.exists()) {
				// 创建失败则退出
				retValue = enumDatabaseReturnValue.CREATE_DATABASE_DIR_FAILED;
				return retValue;
			}
		}

		// 创建数据库文件
		File fileDatabasePathName = new File(DATABASE_PATH + "/" + DATABASE_FILENAME);
		// An existing file is kept as it is; createNewFile runs only when the file is missing.
		if (!fileDatabasePathName.exists()) {
			try {
				fileDatabasePathName.createNewFile();
			} catch (IOException e) {
				// 创建失败则推出
				retValue = enumDatabaseReturnValue.CREATE_DATABASE_FILE_FAILED;
				return retValue;
			}
		}

		// 创建(创建前先检测数据库是否打开)打开数据库文件
		if (m_DataBase != null && m_DataBase.isOpen()) {
			retValue = enumDatabaseReturnValue.OK;
		} else {
			m_DataBase = SQLiteDatabase.openOrCreateDatabase(fileDatabasePathName, null);
			if (m_DataBase == null) {
				retValue = enumDatabaseReturnValue.OPEN_DATABASE_FILE_FAILED;
			} else {
				// 检测各个表是否存在,如果没有则创建
				if (!tabIsExist("tbDownload")) {
					CreateDownloadTable();
				}
			}
		}

		return retValue;
	}

	/**
	 * Counts sqlite_master rows of type table with the trimmed name: a count of 1 gives true, 0
	 * gives false. A null name, or any exception during the query, also gives false, and the
	 * cursor is closed either way.
	 */
	public boolean tabIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			String sql = "select count(*) as c from sqlite_master " + "where type ='table' and name ='"
					+ escapeSql(tabName.trim()) + "' ";
			cursor = m_DataBase.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public boolean CreateDownloadTable() {
		// colDownloadUrl is the primary key, so each URL holds one row; colIsStop is text
		// defaulting to '0', and colApkFilePathName defaults to an empty string.
		String sql = "Create Table tbDownload(" + "colDownloadUrl TEXT PRIMARY KEY, "
				+ "colApkName nvarchar(255), " + "colApkFileSize nvarchar(255), "
				+ "colImageUrl nvarchar(255), " + "colDownloadPercent INTEGER default 0, "
				+ "colIsStop nvarchar(255) default '0', " + "colIsDownloadCommplete INTEGER default 0, "
				+ "colApkFilePathName TEXT default ''" + ")";

		m_DataBase.execSQL(sql);
		return true;
	}

	// 查询所有未下载完成的任务
	public List<Map<String, Object>> GetAllDownloaddingTaskInfo() {
		List<Map<String, Object>> retData = new ArrayList<Map<String, Object>>();
		String strImageUrl;
		String strTitle;
		String strFileSize;
		String strDownUrl;
		int iProgress;
		String isStop;
		Map<String, Object> map = null;

		// Only rows with colIsDownloadCommplete=0 are listed, each as a map with img, title,
		// filesize, downUrl, isStop and progress.
		String sql = "select * from tbDownload where " + "colIsDownloadCommplete=0";

		// A closed handle yields an empty list instead of a query.
		if (!m_DataBase.isOpen()) {
			return retData;
		}

		Cursor cursor = m_DataBase.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			strImageUrl = cursor.getString(cursor.getColumnIndex("colImageUrl"));
			strTitle = cursor.getString(cursor.getColumnIndex("colApkName"));
			strFileSize = cursor.getString(cursor.getColumnIndex("colApkFileSize"));
			strDownUrl = cursor.getString(cursor.getColumnIndex("colDownloadUrl"));
			// isStop stays the raw column string here, while getTaskInfoByUrl and
			// GetDownloadedTaskList store it as an integer.
			isStop = cursor.getString(cursor.getColumnIndex("colIsStop"));
			iProgress = cursor.getInt(cursor.getColumnIndex("colDownloadPercent"));

			map = new HashMap<String, Object>();
			map.put("img", strImageUrl);
			map.put("title", strTitle);
			map.put("filesize", strFileSize);
			map.put("downUrl", strDownUrl);
			map.put("isStop", isStop);
			map.put("progress", new Integer(iProgress));

			retData.add(map);
		}
		cursor.close();

		return retData;
	}

	// 根据下载地址删除任务
	public boolean DeleteTaskByDownUrl(String strDownUrl) {
		// A URL with no row deletes nothing and still returns true; false only means the handle is
		// closed.
		String sql = " delete from tbDownload where" + " colDownloadUrl='" + escapeSql(strDownUrl) + "'";

		if (!m_DataBase.isOpen()) {
			return false;
		} else {
			m_DataBase.execSQL(sql);
		}

		return true;
	}

	// 向数据库中添加记录
	public boolean AddTaskToDataBase(String strImageUrl, String strApkName, String strFileSize, String strDownUrl,
			int isStop) {
		// isStop is written as a bare integer while the other values are quoted; progress takes
		// its default 0 and the file path its default ''. A URL already in the table breaks the
		// primary key, and execSQL throws instead of returning.
		String sql = "Insert Into tbDownload("
				+ "colDownloadUrl, colApkName,colApkFileSize, colImageUrl, colIsStop, colIsDownloadCommplete) "
				+ "values('" + escapeSql(strDownUrl) + "', " + "'" + escapeSql(strApkName) + "'," + "'"
				+ escapeSql(strFileSize) + "'," + "'" + escapeSql(strImageUrl) + "'," + isStop + ", " + "0)";

		if (!m_DataBase.isOpen()) {
			return false;
		} else {
			m_DataBase.execSQL(sql);
		}

		return true;
	}

	public boolean setTaskDestFileNameByUrl(String strDownUrl, String strDestFileName) {
		// Stores the destination path on the task's row; getTaskDestFileNameByUrl reads it back.
		String sql = "update tbDownload set colApkFilePathName='" + escapeSql(strDestFileName) + "' where "
				+ "colDownloadUrl='" + escapeSql(strDownUrl) + "'";

		if (!m_DataBase.isOpen()) {
			return false;
		} else {
			m_DataBase.execSQL(sql);
		}

		return true;
	}

	public String getTaskDestFileNameByUrl(String strDownUrl) {
		// Stays empty when the handle is closed or no row matches, and a row whose path was never
		// set also gives an empty string through the column default.
		String strRet = "";
		String sql = "select * from tbDownload where " + "colDownloadUrl='" + escapeSql(strDownUrl) + "'";

		if (!m_DataBase.isOpen()) {
			strRet = "";
		} else {
			Cursor cursor = m_DataBase.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				strRet = cursor.getString(cursor.getColumnIndex("colApkFilePathName"));
			}
			cursor.close();
		}

		return strRet;
	}

	// 任务被停止时,更改是否停止字段
	public boolean StopTaskByUrl(String strDownloadUrl) {
		// Writes the text '1'; StartTaskByUrl writes '0', and the two map builders that read it
		// back use getInt, giving 1 or 0.
		String sql = "Update tbDownload set colIsStop='1' " + "where " + "colDownloadUrl='"
				+ escapeSql(strDownloadUrl) + "'";

		if (!m_DataBase.isOpen()) {
			return false;
		} else {
			m_DataBase.execSQL(sql);
		}

		return true;
	}

	// 任务被启动时,更改是否停止字段
	public boolean StartTaskByUrl(String strDownloadUrl) {
		String sql = "Update tbDownload set colIsStop='0' " + "where " + "colDownloadUrl='"
				+ escapeSql(strDownloadUrl) + "'";
		m_DataBase.execSQL(sql);
		return true;
	}

	// 当任务下载进度发生改变时,执行此函数设置数据库中的进度记录
	public boolean setTaskProgressByUrl(String strDownUrl, int iProgress) {
		// The progress value is concatenated as a number with no range check, so passing 45 stores
		// 45.
		String sql = "Update tbDownload set colDownloadPercent=" + iProgress + " where colDownloadUrl='"
				+ escapeSql(strDownUrl) + "'";
		m_DataBase.execSQL(sql);

		return true;
	}

	// 关闭数据库
	public boolean Close() {
		m_DataBase.close();
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the shared handle before the superclass finalizer runs.
		Close();
		super.finalize();
	}

	public boolean IsHasThisTask(String strUrl) {
		String sql = "Select * from tbDownload where " + "colDownloadUrl='" + escapeSql(strUrl) + "'";

		// With a closed handle the method returns true without querying; otherwise true means a
		// row with this URL exists.
		if (!m_DataBase.isOpen()) {
			return true;
		} else {
			Cursor cursor = m_DataBase.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		}
	}

	public boolean setTaskDownloadCommpleteByUrl(String strDownUrl) {
		// Setting the flag to 1 moves the row out of GetAllDownloaddingTaskInfo and into
		// GetDownloadedTaskList.
		String sql = "Update tbDownload set colIsDownloadCommplete=1 where colDownloadUrl='" + escapeSql(strDownUrl)
				+ "'";

		m_DataBase.execSQL(sql);
		return true;
	}

	// *********************
	// 已下载模块查询数据库
	// *********************
	public Map<String, Object> getTaskInfoByUrl(String strDownUrl) {
		// A URL with no row returns an empty map rather than null, so callers need to check for
		// keys such as title.
		Map<String, Object> retApkInfo = new HashMap<String, Object>();
		String sql = "select * from tbDownload where " + "colDownloadUrl='" + escapeSql(strDownUrl) + "'";
		Cursor cursor = m_DataBase.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			String strImageUrl = cursor.getString(cursor.getColumnIndex("colImageUrl"));
			String strTitle = cursor.getString(cursor.getColumnIndex("colApkName"));
			String strFileSize = cursor.getString(cursor.getColumnIndex("colApkFileSize"));
			int iDownloadPercent = cursor.getInt(cursor.getColumnIndex("colDownloadPercent"));
			int iDownloadCommplet = cursor.getInt(cursor.getColumnIndex("colIsDownloadCommplete"));
			String strApkFilePathName = cursor.getString(cursor.getColumnIndex("colApkFilePathName"));
			// getInt turns the stored '0' or '1' text into 0 or 1 for the isStop entry.
			int isStop = cursor.getInt(cursor.getColumnIndex("colIsStop"));

			retApkInfo.put("img", strImageUrl);
			retApkInfo.put("title", strTitle);
			retApkInfo.put("filesize", strFileSize);
			retApkInfo.put("downUrl", strDownUrl);
			retApkInfo.put("isStop", isStop);
			retApkInfo.put("downloadPercent", iDownloadPercent);
			retApkInfo.put("IsDownloadCommplete", iDownloadCommplet);
			retApkInfo.put("ApkFilePathName", strApkFilePathName);
		}
		cursor.close();

		return retApkInfo;
	}

	public List<Map<String, Object>> GetDownloadedTaskList() {
		List<Map<String, Object>> retData = new ArrayList<Map<String, Object>>();
		String strImageUrl;
		String strTitle;
		String strFileSize;
		String strDownUrl;
		int iDownloadPercent;
		int iDownloadCommplet;
		int isStop;
		String strApkFilePathName;
		Map<String, Object> map = null;

		// Builds maps with the same keys as getTaskInfoByUrl, but downUrl comes from each row
		// instead of an argument.
		String sql = "select * from tbDownload where " + "colIsDownloadCommplete=1";

		Cursor cursor = m_DataBase.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			map = new HashMap<String, Object>();

			strImageUrl = cursor.getString(cursor.getColumnIndex("colImageUrl"));
			strTitle = cursor.getString(cursor.getColumnIndex("colApkName"));
			strFileSize = cursor.getString(cursor.getColumnIndex("colApkFileSize"));
			iDownloadPercent = cursor.getInt(cursor.getColumnIndex("colDownloadPercent"));
			iDownloadCommplet = cursor.getInt(cursor.getColumnIndex("colIsDownloadCommplete"));
			strApkFilePathName = cursor.getString(cursor.getColumnIndex("colApkFilePathName"));
			isStop = cursor.getInt(cursor.getColumnIndex("colIsStop"));
			strDownUrl = cursor.getString(cursor.getColumnIndex("colDownloadUrl"));

			map.put("img", strImageUrl);
			map.put("title", strTitle);
			map.put("filesize", strFileSize);
			map.put("downUrl", strDownUrl);
			map.put("isStop", new Integer(isStop));
			map.put("downloadPercent", iDownloadPercent);
			map.put("IsDownloadCommplete", iDownloadCommplet);
			map.put("ApkFilePathName", strApkFilePathName);

			retData.add(map);
		}
		cursor.close();

		return retData;
	}

}
