/*
 * Shows rows for downloads in progress, each row a string-keyed map in m_Data that is found and
 * changed by its download URL. The URL methods set "progress", "isStop" and "isEnable" on matching
 * rows and call notifyDataSetChanged so that getView redraws them. getView turns "isStop" into the
 * start or stop label, and "isEnable" into whether both buttons respond. Touching start/stop flips
 * the flags on a background thread and calls the download service; confirming delete disables the
 * row and asks the service to delete, while deleteRowByDownloadUrl takes the row out. addRow does
 * not notify, so callers refresh after adding.
 */
package com.CymeRo;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovik.EvrovikMainTab;
import com.evrovik.R;
import com.common.CommonOperation;
import com.brateTia.AsyncImageLoader;
import com.taltarex.MyAppSetting;

import java.util.HashMap;
import java.util.Map;

public class DownloaddingListAdapter extends SoftListAdapter
{

	public DownloaddingListAdapter(Context context)
	{
		super(context);
	}

	/**
	 * Sets the percentage on every row with this URL, not just the first, and calls
	 * notifyDataSetChanged once per match. A row whose "downUrl" is null makes equals throw
	 * NullPointerException; a null argument simply matches nothing.
	 */
	public void SetProgressByUrl(String strDownloadUrl, int iProgress)
	{
		for (int i = 0; i < m_Data.size(); i++)
		{
			Map<String, Object> item = m_Data.get(i);
			String strTmpDownloadUrl = (String) item.get("downUrl");

			if (strTmpDownloadUrl.equals(strDownloadUrl))
			{
				item.put("progress", iProgress);
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Re-enables only the first row with this URL and stops there, so any duplicate rows keep
	 * their old flag.
	 */
	public void enableBtnByUrl(String strDownUrl)
	{
		for (int i = 0; i < m_Data.size(); i++)
		{
			Map<String, Object> item = m_Data.get(i);
			String strTmpDownloadUrl = (String) item.get("downUrl");

			if (strTmpDownloadUrl.equals(strDownUrl))
			{
				item.put("isEnable", true);
				this.notifyDataSetChanged();

				break;
			}
		}
	}

	/**
	 * Marks the first matching row stopped and re-enables its buttons, so the next getView shows
	 * the start label on a button that responds.
	 */
	public void StopDownloadUIByUrl(String strDownUrl)
	{
		for (int i = 0; i < m_Data.size(); i++)
		{
			Map<String, Object> item = m_Data.get(i);
			String strTmpDownloadUrl = (String) item.get("downUrl");

			if (strTmpDownloadUrl.equals(strDownUrl))
			{
				item.put("isStop", true);
				item.put("isEnable", true);
				this.notifyDataSetChanged();

				break;
			}
		}
	}

	/**
	 * Clears "isStop" on every matching row so getView shows the stop label. "isEnable" is left as
	 * is, so buttons disabled by a touch stay disabled until enableBtnByUrl, StopDownloadUIByUrl
	 * or setStartAndStopBtnEnableByUrl turns them back on.
	 */
	public void setBeginDownloadByUrl(String strDownloadUrl)
	{
		for (int i = 0; i < m_Data.size(); i++)
		{
			Map<String, Object> item = m_Data.get(i);
			String strTmpDownloadUrl = (String) item.get("downUrl");

			if (strTmpDownloadUrl.equals(strDownloadUrl))
			{
				item.put("isStop", false);
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stores the flag on every matching row, as "isEnable", the flag getView reads.
	 */
	public void setStartAndStopBtnEnableByUrl(String strDownloadUrl,
			boolean isEnable)
	{
		for (int i = 0; i < m_Data.size(); i++)
		{
			Map<String, Object> item = m_Data.get(i);
			String strTmpDownloadUrl = (String) item.get("downUrl");

			if (strTmpDownloadUrl.equals(strDownloadUrl))
			{
				item.put("isEnable", isEnable);
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adds the row's start/stop and delete CheckBoxes and its progress bar to the base holder.
	 */
	public class DownloadViewHolder extends ViewHolder
	{
		public CheckBox m_StopAndStartButton = null;// 停止和开始按纽
		public CheckBox m_DeleteBtn = null;// 删除按纽
		public ProgressBar m_ProgressBar = null;// 滚动条
		public boolean isStop = true;// 是否停止
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		DownloadViewHolder holder = null;

		// A new view gets its holder stored as its tag, and also in the row map at this position
		// together with its progress bar. A recycled view reuses the tagged holder and leaves
		// those map entries unchanged.
		if (convertView == null)
		{
			holder = new DownloadViewHolder();
			convertView = mInflater.inflate(R.layout.downloaddinglistitem, null);

			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.m_StopAndStartButton = (CheckBox) convertView
					.findViewById(R.id.startAndStopBtn);
			holder.m_DeleteBtn = (CheckBox) convertView
					.findViewById(R.id.deleteTaskButton);
			holder.m_ProgressBar = (ProgressBar) convertView
					.findViewById(R.id.progressbar);

			convertView.setTag(holder);

			m_Data.get(position).put("holder", holder);
			m_Data.get(position).put("progressbar", holder.m_ProgressBar);

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

				}
			});
		}
		else
		{
			holder = (DownloadViewHolder) convertView.getTag();
		}

		holder.strImgUrl = (String) m_Data.get(position).get("img");
		holder.strDownUrl = m_Data.get(position).get("downUrl").toString();
		holder.title.setText(m_Data.get(position).get("title").toString());
		holder.apkname = m_Data.get(position).get("title").toString();
		// The cast needs "progress" to be an Integer, which addRow always stores.
		holder.m_ProgressBar.setProgress((Integer) m_Data.get(position).get(
				"progress"));

		AsyncImageLoader.GetSoftIconDestPath(holder.strImgUrl);

		if (MyAppSetting.m_isAllowDownIcon)
		{
			new AddGetPicListener(position, holder);
		}

		// true gives the start label and false the stop label; for example, a row added with
		// isStop true shows start.
		if ((Boolean) m_Data.get(position).get("isStop"))
			holder.m_StopAndStartButton.setText("开始");
		else
			holder.m_StopAndStartButton.setText("停止");

		// 设置按纽是否可用(当删除执行任务时,要让按纽不可用)
		boolean isEnable = (Boolean) m_Data.get(position).get("isEnable");
		// A false "isEnable" greys out both buttons, which blocks a second tap while a start, stop
		// or delete request is pending.
		holder.m_StopAndStartButton.setEnabled(isEnable);
		holder.m_DeleteBtn.setEnabled(isEnable);

		holder.position = position;

		holder.m_StopAndStartButton.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// The row is picked here on the UI thread, by the position this view was bound
					// to, before any row can move.
					final Map<String, Object> item = m_Data.get(position);
					// The service call runs off the UI thread. The flags are changed here without
					// notifyDataSetChanged, so the row is redrawn only when a later call, such as
					// StopDownloadUIByUrl or SetProgressByUrl, notifies.
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							boolean isStop = (Boolean) item.get("isStop");
							String strDownUrl = (String) item.get("downUrl");

							// Running row: mark it stopped and disabled, then ask the service to
							// stop it. With no service set, nothing changes.
							if (isStop == false)
							{
								if (EvrovikMainTab.m_IDownloadService != null)
								{
									item.put("isStop", true);
									item.put("isEnable", false);

									EvrovikMainTab.m_IDownloadService
											.StopTaskByUrl(strDownUrl, true);
								}
							}
							else
							{
								// Stopped row: mark it running and disabled, then ask the service
								// to start it.
								if (EvrovikMainTab.m_IDownloadService != null)
								{
									item.put("isStop", false);
									item.put("isEnable", false);

									EvrovikMainTab.m_IDownloadService
											.StartTaskByUrl(strDownUrl);
								}
							}
						}
					});

					thread.start();
				}

				// Returning false leaves the event unconsumed, so the CheckBox still handles the
				// touch in its usual way.
				return false;
			}
		});

		holder.m_DeleteBtn.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					final Map<String, Object> item = m_Data.get(position);
					final String strDownUrl = (String) item.get("downUrl");
					final String strApkName = (String) item.get("title");

					DialogInterface.OnClickListener OnOk = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int iIndex)
						{
							if (EvrovikMainTab.m_IDownloadService != null)
							{
								// Only disables the buttons; the row stays until
								// deleteRowByDownloadUrl removes it by URL.
								item.put("isEnable", false);

								// 删除任务
								EvrovikMainTab.m_IDownloadService
										.DeleteDownloaddingTaskFromUrl(strDownUrl);
							}
						}
					};

					DialogInterface.OnClickListener OnCancel = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					};

					// The dialog is shown only on ACTION_DOWN, and cancel leaves everything as it
					// was.
					CommonOperation.MessageBox(mInflater.getContext(), "温馨提示:",
							"你是否要删除[" + strApkName + "]这个应用?", OnOk, OnCancel);
				}

				return false;
			}
		});

		return convertView;
	}

	/**
	 * Removes only the first row with this URL, then redraws.
	 */
	public void deleteRowByDownloadUrl(String strDownUrl)
	{
		for (int i = 0; i < m_Data.size(); i++)
		{
			String strTmpDownloadUrl = (String) m_Data.get(i).get("downUrl");

			if (strTmpDownloadUrl.equals(strDownUrl))
			{
				this.m_Data.remove(i);
				notifyDataSetChanged();

				break;
			}
		}
	}

	/**
	 * New rows start enabled, with no progress bar reference; getView fills in "holder" and
	 * "progressbar" when it inflates a view for the row. No notifyDataSetChanged is called here.
	 */
	public void addRow(String strImageUrl, String strTitle,
			String strFileSize, String strDownUrl, boolean isStop, int iProgress)
	{
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("img", strImageUrl);
		map.put("title", strTitle);
		map.put("filesize", strFileSize);
		map.put("downUrl", strDownUrl);
		map.put("apkdowncount", "");
		map.put("isStop", isStop);
		map.put("progress", new Integer(iProgress));
		map.put("progressbar", null);
		map.put("isEnable", true);

		m_Data.add(map);
	}
}
