/*
 * Shows search results with each keyword highlighted in red in the titles. Keywords added with
 * AddKeyWord are applied in order, each to the output of the previous one, and the result is
 * rendered with Html.fromHtml. The download button is disabled while the row's "isDownloadding" is
 * true. The icon comes from a cached "drawable" or, if that is absent, from AddGetPicListener
 * behind the default icon.
 */
package com.CymeRo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.R;
import com.taltarex.MyAppSetting;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchSoftListAdapter extends SoftListAdapter
{
	/**
	 * Not deduplicated. The same keyword added twice wraps the already-marked text in a second
	 * font tag, because text between the tags does not count as being inside a tag.
	 */
	private ArrayList<String> m_strKeyWordArray = new ArrayList<String>();

	public SearchSoftListAdapter(Context context)
	{
		super(context);
	}

	public void AddKeyWord(String strKeyword)
	{
		m_strKeyWordArray.add(strKeyword);
	}

	public void ClearKeyWord()
	{
		m_strKeyWordArray.clear();
	}

	/**
	 * Case-insensitive. Pattern.quote treats regex characters literally, and $1 puts the match
	 * back in its original case. "Angry Birds" with "bird" gives "Angry <font
	 * color='#ff0000'>Bird</font>s". A match inside a tag that an earlier keyword put in is
	 * left alone.
	 */
	public String HighLightString(String strSource, String strKeyword)
	{ // 不区分大小写替换字符串
		String strRet = strSource.replaceAll("((?i)" + Pattern.quote(strKeyword) + ")(?![^<>]*>)",
				"<font color='#ff0000'>$1</font>");

		return strRet;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.softlistitem, null);

			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.filesize = (TextView) convertView.findViewById(R.id.filesize);
			holder.downloadCount = (TextView) convertView
					.findViewById(R.id.apkdowncount);
			holder.downBtn = (CheckBox) convertView.findViewById(R.id.downBtn);

			convertView.setTag(holder);

			// The button's tag is the holder, so code handed only the button can reach the row's
			// data.
			holder.downBtn.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// 显示高亮文本.
		String strTitle = m_Data.get(position).get("title").toString();
		for (int i = 0; i < m_strKeyWordArray.size(); i++)
		{
			String strKeyword = m_strKeyWordArray.get(i);
			// Surrounding spaces are trimmed and blank keywords are skipped, since an empty
			// pattern would match at every position in the title.
			strKeyword = strKeyword.trim();

			if (strKeyword.length() > 0)
			{
				strTitle = HighLightString(strTitle, strKeyword);
			}
		}

		// Html.fromHtml parses the whole title, so any markup in the title text itself is
		// interpreted too.
		holder.title.setText(Html.fromHtml(strTitle));
		holder.filesize.setText(m_Data.get(position).get("filesize").toString());

		holder.downloadCount.setText(m_Data.get(position).get("apkdowncount")
				.toString());

		// The row must carry a Boolean "isDownloadding"; a missing entry makes the unboxing throw
		// NullPointerException.
		boolean isDownloadding = (Boolean) m_Data.get(position).get(
				"isDownloadding");

		if (isDownloadding == true)
		{
			holder.downBtn.setEnabled(false);
		}
		else
		{
			holder.downBtn.setEnabled(true);
		}

		holder.strImgUrl = (String) m_Data.get(position).get("img");
		holder.strDownUrl = m_Data.get(position).get("downUrl").toString();

		holder.apkname = m_Data.get(position).get("title").toString();

		holder.position = position;

		if (MyAppSetting.m_isAllowDownIcon)
		{
			// A cached drawable skips the load. Otherwise the default icon shows until
			// AddGetPicListener delivers the real one.
			Drawable drawable = (Drawable) m_Data.get(position).get("drawable");

			if (drawable != null)
			{
				holder.img.setBackgroundDrawable(drawable);
			}
			else
			{
				holder.img.setBackgroundDrawable(m_DefaultDrawable);

				new AddGetPicListener(position, holder);
			}
		}

		// Set on every bind, recycled views included, so the row's "holder" is the last holder
		// bound to it.
		m_Data.get(position).put("holder", holder);

		new AddListenerRow(position, convertView, parent, this);

		return convertView;
	}
}
