/*
 * Shows installed applications, one string-keyed map per row with name, icon, size, version and
 * package name. Unlike the other list adapters, it extends BaseAdapter directly and has its own
 * holder. getView fills each row and wires its buttons: uninstall opens the system uninstall
 * screen for the package, and start launches the package's launcher activity. addRow refreshes the
 * list right away.
 */
package com.CymeRo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageListAdapter extends BaseAdapter
{
    public Context m_Context = null;

    /**
     * Row maps in display order; getCount returns its size.
     */
    protected List<Map<String, Object>> m_Data = new ArrayList<Map<String, Object>>();
    protected LayoutInflater mInflater;

    public ManageListAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);

        m_Context = context;
    }

    public int getCount()
    {
        return m_Data.size();
    }

    /**
     * Returns null for every position, and getItemId returns 0; row data is read only through
     * m_Data.
     */
    public Object getItem(int i)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Holder for this adapter's row layout, kept as the tag of each inflated view.
     */
    public class ViewHolder
    {
        public ImageView img = null;
        public TextView apkName = null;
        public TextView apkVersion = null;
        public TextView filesize = null;

        public CheckBox uninstallBtn = null;
        public CheckBox startBtn = null;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        // The holder is built once per inflated view; recycled views reuse it from the tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.managelistitem, null);

            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.apkName = (TextView) convertView.findViewById(R.id.title);
            holder.filesize = (TextView) convertView.findViewById(R.id.filesize);
            holder.apkVersion = (TextView) convertView.findViewById(R.id.apkversion);

            holder.startBtn = (CheckBox) convertView.findViewById(R.id.startBtn);
            holder.uninstallBtn = (CheckBox) convertView.findViewById(R.id.uninstallBtn);

            convertView.setTag(holder);

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is set as the background, so the map value must be a Drawable or null.
        holder.img.setBackgroundDrawable((Drawable) m_Data.get(position).get("icon"));
        holder.apkName.setText((CharSequence) m_Data.get(position).get("apkname"));
        holder.filesize.setText((CharSequence) m_Data.get(position).get("filesize"));
        holder.apkVersion.setText((CharSequence) m_Data.get(position).get("apkversion"));

        // Listeners are replaced on every bind, so the captured position always matches the row
        // now shown.
        holder.uninstallBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String strPackageName = (String) m_Data.get(position).get("apkpackage");

                // ACTION_DELETE with a package: URI opens the system uninstall prompt; the app is
                // removed only if the user confirms there.
                Uri packageURI = Uri.parse("package:" + strPackageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                m_Context.startActivity(uninstallIntent);
            }
        });

        holder.startBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String strPackageName = (String) m_Data.get(position).get("apkpackage");

                // getLaunchIntentForPackage returns null for a package with no launcher activity,
                // and the tap then does nothing.
                Intent intent = m_Context.getPackageManager().getLaunchIntentForPackage(strPackageName);

                if (intent != null)
                {
                    m_Context.startActivity(intent);
                }
            }
        });

        return convertView;
    }

    /**
     * Appends the row and calls notifyDataSetChanged at once, so each call redraws the list.
     */
    public void addRow(String strApkName, Drawable iconDrawable,
                       String strFileSize, String strApkVersion, String strApkPackageName)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("apkname", strApkName);
        map.put("icon", iconDrawable);
        map.put("filesize", strFileSize);
        map.put("apkversion", strApkVersion);
        map.put("apkpackage", strApkPackageName);

        m_Data.add(map);

        notifyDataSetChanged();
    }
}
