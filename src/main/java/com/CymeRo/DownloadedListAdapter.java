/*
 * Lists finished downloads; each row map holds the APK path under "apkFilePathName" beside the
 * title, URL and size. addRow replaces the given size with the file's real size when the file
 * exists, and may post a completion notification whose tap opens the package installer. getView
 * binds each row; its install button opens the same installer view for the file. Its delete button
 * asks for confirmation, then deleteRowByIndex removes the file, the database task and the row
 * before a refresh broadcast is sent. deleteRowByDownUrl removes rows without touching files, the
 * database or the view.
 */
package com.CymeRo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.R;
import com.common.CommonOperation;
import com.brateTia.AsyncImageLoader;
import com.service.DownloadService;
import com.service.IDownloadService;
import com.taltarex.MyAppSetting;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadedListAdapter extends SoftListAdapter {
	/**
	 * Used for the notification service, the confirmation dialog and the refresh broadcast.
	 */
	public Context m_context = null;

	public DownloadedListAdapter(Context context) {
		super(context);
		m_context = context;
	}

	/**
	 * Posts one notification per notifyId, and posting again with the same id replaces the earlier
	 * one. Tapping it opens the APK through a VIEW intent with the package-archive MIME type, and
	 * FLAG_AUTO_CANCEL removes it after the tap.
	 */
	public void notifyInstallApk(String strApkFilePathName, String ApkName,
			int notifyId) {
		NotificationManager notificationManager = (NotificationManager) m_context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();// 更新的图标和文本也可以在这里设置
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.tickerText = "提示:[" + ApkName + "]已下载完!";
		notification.when = System.currentTimeMillis();

		// 用户单击后自动取消
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// 响铃：
		notification.defaults = Notification.DEFAULT_SOUND;

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		File file = new File(strApkFilePathName);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");

		// Request code 0 and no flags; the file URI in the intent's data keeps the intents for
		// different APKs distinct.
		PendingIntent pi = PendingIntent.getActivity(m_context, 0, intent, 0);
		notification.contentIntent = pi;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, "提示:[" + ApkName + "]已下载完!");
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, "提示:[" + ApkName + "]已下载完!");

		notificationManager.notify(notifyId, notification);
	}

	// 添加一行数据
	public void addRow(String strApkImageUrl, String strTitle,
			String strDownloadUrl, String strFileSize,
			String strApkFilePathName, boolean isNotify) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("img", strApkImageUrl);
		map.put("title", strTitle);
		map.put("downUrl", strDownloadUrl);
		map.put("filesize", strFileSize);
		map.put("apkFilePathName", strApkFilePathName);

		// A blank path skips the file check. Otherwise an existing file's length in bytes,
		// formatted by formatFileSize, replaces the size passed in, and a missing file keeps the
		// passed size.
		if (!strApkFilePathName.equals("")) {
			File file = new File(strApkFilePathName);

			if (file.exists()) {
				long lFileSize = file.length();
				String strTmpFileSize = CommonOperation.formatFileSize(""
						+ lFileSize);

				map.put("filesize", strTmpFileSize);
			}
		}

		if (isNotify == true) {
			if (MyAppSetting.m_isAllowDownNotify) {
				// The id is the row count before this add, which is the new row's index: with two
				// rows already present, it is 2.
				notifyInstallApk(strApkFilePathName, strTitle, m_Data.size());
			}
		}

		m_Data.add(map);
	}

	/**
	 * The base holder plus the install and delete CheckBoxes.
	 */
	public class DownloadedHolderView extends ViewHolder {
		public CheckBox m_installBtn = null;
		public CheckBox m_deleteBtn = null;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		DownloadedHolderView holder = null;

		if (convertView == null) {
			holder = new DownloadedHolderView();
			convertView = mInflater
					.inflate(R.layout.downloadedlistitem, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.filesize = (TextView) convertView.findViewById(R.id.filesize);
			holder.m_installBtn = (CheckBox) convertView
					.findViewById(R.id.installBtn);
			holder.m_deleteBtn = (CheckBox) convertView
					.findViewById(R.id.deleteBtn);

			convertView.setTag(holder);

			// Stored only when a new view is inflated; recycled views leave the row's "holder"
			// unchanged.
			m_Data.get(position).put("holder", holder);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		} else {
			holder = (DownloadedHolderView) convertView.getTag();
		}

		holder.strImgUrl = (String) m_Data.get(position).get("img");
		holder.strDownUrl = m_Data.get(position).get("downUrl").toString();
		holder.title.setText(m_Data.get(position).get("title").toString());
		holder.filesize.setText(m_Data.get(position).get("filesize").toString());
		holder.apkname = m_Data.get(position).get("title").toString();

		AsyncImageLoader.GetSoftIconDestPath(holder.strImgUrl);

		if (MyAppSetting.m_isAllowDownIcon) {
			// The default icon shows until AddGetPicListener supplies the real one.
			holder.img.setBackgroundDrawable(m_DefaultDrawable);

			new AddGetPicListener(position, holder);
		}

		holder.m_installBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_DOWN, reads the path at touch time from the row at the bound position
				// and opens the installer for that file.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent();

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.intent.action.VIEW");

					String strApkFileName = (String) m_Data.get(position).get(
							"apkFilePathName");

					File file = new File(strApkFileName);
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");

					mInflater.getContext().startActivity(intent);
				}

				return false;
			}
		});

		holder.m_deleteBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Both listeners are built on every touch event, but the dialog appears only on
				// ACTION_DOWN.
				DialogInterface.OnClickListener OkBtnListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the position this view was last bound to; after the removal, the
						// broadcast carries REFRESH_SOFT_LIST under "msg" with the downmsg action.
						deleteRowByIndex(position);

						Intent intent = new Intent();

						intent.putExtra("msg", IDownloadService.REFRESH_SOFT_LIST);
						intent.setAction("android.intent.action.downmsg");
						m_context.sendBroadcast(intent);
					}
				};

				DialogInterface.OnClickListener CancelBtnListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String strApkName = (String) m_Data.get(position).get(
							"title");
					CommonOperation.MessageBox(m_context, "温馨提示:", "是否确定要删除["
							+ strApkName + "]?", OkBtnListener, CancelBtnListener);
				}

				return false;
			}
		});

		return convertView;
	}

	/**
	 * Deletes the row's APK file and the database task before the row. index must be in range, or
	 * get throws IndexOutOfBoundsException.
	 */
	public void deleteRowByIndex(int index) {
		Map<String, Object> item = m_Data.get(index);

		String strApkFilePathName = (String) item.get("apkFilePathName");
		String strDownUrl = (String) item.get("downUrl");

		// File.delete returns false instead of throwing when the file is absent, so the database
		// and row removal still happen.
		new File(strApkFilePathName).delete();
		DownloadService.m_DataBase.DeleteTaskByDownUrl(strDownUrl);

		m_Data.remove(index);

		notifyDataSetChanged();
	}

	/**
	 * Removes every row with this URL, and i-- re-checks the slot the next row slid into. With
	 * rows [a, a, b] and URL a, removing at 0 gives [a, b], i goes back to 0, and a second removal
	 * gives [b]. Nothing is deleted from disk or the database, and notifyDataSetChanged is not
	 * called.
	 */
	public void deleteRowByDownUrl(String strDownUrl) {
		for (int i = 0; i < m_Data.size(); i++) {
			if (m_Data.get(i).get("downUrl").equals(strDownUrl)) {
				m_Data.remove(i);
				i--;
			}
		}
	}

}
