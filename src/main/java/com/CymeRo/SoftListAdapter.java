/*
 * Backs a list of downloadable apps, with one string-keyed map per row appended by addRow and
 * bound by getView to a recycled row layout through a ViewHolder. When MyAppSetting allows icon
 * downloads, a row with no cached "drawable" shows the default image and starts an
 * AsyncImageLoader on the adapter's shared pool; the callback stores the result back into the
 * maps. Clicking a row opens ApkInfoPage with the row's apkid. The download button queues a task
 * through the static m_ThisEvrovikMainTab, which must be assigned before any click, and broadcasts
 * a refresh message. RefreshListState recomputes every row's in-progress flag from the download
 * database and redraws.
 */
package com.CymeRo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovik.ApkInfoPage;
import com.evrovik.EvrovikMainTab;
import com.evrovik.R;
import com.brateTia.AsyncImageLoader;
import com.service.DownloadService;
import com.service.IDownloadService;
import com.taltarex.MyAppSetting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoftListAdapter extends BaseAdapter {
	protected static final int	MSG_GET_PIC_COMMPLETED = 1;
	/**
	 * Static and assigned from outside this class; the download button handler dereferences it
	 * without a null check.
	 */
	public static EvrovikMainTab m_ThisEvrovikMainTab = null;
	protected List<Map<String,Object>>	m_Data = new ArrayList<Map<String,Object>>();
	protected LayoutInflater			mInflater;
	protected Queue<ViewHolder>			m_QueueGetIconTask = new LinkedList<ViewHolder>();
	protected boolean					m_IsStop = false;
	public  View						m_firstItemView = null;
	public	ExecutorService				m_ThreadPool = null;
	public	Drawable					m_DefaultDrawable = null;
	public	Context						m_context = null;

	public SoftListAdapter(Context  context) {
		mInflater = LayoutInflater.from(context);
		m_context = context;
		// Three threads at most, and an unbounded queue, so extra icon loads wait their turn
		// instead of being rejected; idle threads end after 30 seconds.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		//空闲的线程会退出, 换掉的适配器不会一直留着线程...
		threadPool.allowCoreThreadTimeOut(true);
		m_ThreadPool = threadPool;	
		m_DefaultDrawable = context.getResources().getDrawable(R.drawable.default_img);
	 }
	@Override
	public int getCount() {
		return m_Data.size();
	}
	@Override
	public Object getItem(int position) {
		Object	o = null;
		try
		{
			// An out-of-range position throws IndexOutOfBoundsException, which is swallowed here,
			// so getItem returns null instead.
			o = m_Data.get(position);
		}
		catch(Exception e)
		{
			
		}
		return o;
	}
	@Override
	public int getItemViewType(int position) {
		// With 20 view types the list only passes back a convertView from a position with the same
		// remainder, e.g. position 25 can reuse the view built for 5 or 45 but not for 6.
		return position%20;
	}
	@Override
	public int getViewTypeCount() {
		return 20;
	}	
	@Override
	public long getItemId(int position) {
		return position;
	}
	public void RefreshListState()
	{
		// The "downUrl" value is the key checked against the task database; every row's flag is
		// overwritten before a single notify redraws the buttons.
		for ( int i = 0; i < m_Data.size(); i++ ) {
			Map<String,Object>	map = m_Data.get(i);
			String	strDownUrl = (String)map.get("downUrl");
			map.put("isDownloadding", DownloadService.m_DataBase.IsHasThisTask(strDownUrl));
		}
		notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
		 holder=new ViewHolder();
			
		 convertView = mInflater.inflate(R.layout.softlistitem, null);
       //让整行可以响应点击事件...
		 convertView.setClickable(true);
		 convertView.setFocusable(true);
		 convertView.setFocusableInTouchMode(true);

		 holder.img = (ImageView)convertView.findViewById(R.id.img);
		 holder.title = (TextView)convertView.findViewById(R.id.title);
		 holder.filesize = (TextView)convertView.findViewById(R.id.filesize);
		 holder.downloadCount = (TextView)convertView.findViewById(R.id.apkdowncount);
		 holder.downBtn = (CheckBox)convertView.findViewById(R.id.downBtn);
		 convertView.setTag(holder);
     }
   else
   {
	   holder=(ViewHolder)convertView.getTag();
   }
	
   // Every field is rebound on each call because a recycled view may still hold another row's
   // data; updating strImgUrl lets a late icon callback for the old row see that it no longer
   // matches.
   holder.strImgUrl = (String)m_Data.get(position).get("img");
   holder.strDownUrl = m_Data.get(position).get("downUrl").toString();
   holder.title.setText(m_Data.get(position).get("title").toString());
   holder.filesize.setText(m_Data.get(position).get("filesize").toString());
   holder.downloadCount.setText(m_Data.get(position).get("apkdowncount").toString());
   holder.apkname = m_Data.get(position).get("title").toString();
   // Every map must carry a Boolean under "isDownloadding", as addRow and the click handler
   // guarantee; a missing value would fail on unboxing.
   holder.downBtn.setEnabled(!(Boolean)m_Data.get(position).get("isDownloadding"));
   holder.position = position;
   
	 //如何配置了允许下载图标..
	 if ( MyAppSetting.m_isAllowDownIcon ) {
		 Drawable	drawable = (Drawable)m_Data.get(position).get("drawable");	 
		 // A drawable cached by an earlier load is reused, so scrolling back does not download the
		 // icon again.
		 if ( drawable != null ) {
			 holder.img.setBackgroundDrawable(drawable);
		 } else {
			 holder.img.setBackgroundDrawable(m_DefaultDrawable);
			 // The constructor itself starts the load, so the object is not kept.
			 new AddGetPicListener(position, holder);
	 	 }
	}

	 m_Data.get(position).put("holder", holder);	 
	 holder.downBtn.setTag(holder);	 
 // A fresh listener set is attached on every bind so the handlers capture this call's position,
 // not the one the recycled view was first built for.
 new AddListenerRow(position, convertView,parent,this);
		return convertView;
	}

	 /**
	  * Only appends to the data; the caller must call notifyDataSetChanged for the list to show
	  * the row.
	  */
	 public void addRow(String strApkId, String strImageUrl,String strTitle,String strFileSize,String strDownUrl,String strDownloadCount,boolean isDownloadding) {  
		  Map<String,Object> map = new HashMap<String,Object>(); 
		  
		  map.put("apkid", strApkId);
		  map.put("img", strImageUrl);
		  map.put("title", strTitle);
		  map.put("filesize", strFileSize);
		  map.put("downUrl", strDownUrl);
		  map.put("apkdowncount",strDownloadCount);
		  map.put("isDownloadding",isDownloadding);
		 m_Data.add(map);
	}
	/**
	 * Starts one icon download for the row at iPosition and, when it finishes, caches the drawable
	 * in the data maps and updates the holder only if it still shows that icon URL.
	 */
	public class AddGetPicListener {
		public		int	m_iPosition = 0;
		public	  ViewHolder	m_ViewHolder = null;
		public AddGetPicListener( int iPosition,  ViewHolder holder )  {
			m_iPosition = iPosition;
			m_ViewHolder = holder;
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(m_ThreadPool);   //将线程池对象传进去...
			//回调接口
		   AsyncImageLoader.ImageCallback imageCallback = new AsyncImageLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(Drawable imageDrawable,  ViewHolder holder,   String imageUrl) {				
					// A null drawable means the load failed; the default image is put back only
					// when the holder still shows this URL.
					if( imageDrawable != null ) {
						//行的位置可能已变(任务完成或删除), 按图标地址找回那一行...
						for ( Map<String,Object> map : m_Data ) {
							if ( imageUrl.equals(map.get("img")) )
								map.put("drawable", imageDrawable);
						}
						//获取到图标数据，行视图还显示这个应用时设置到背景吧...
						if ( imageUrl.equals(holder.strImgUrl) )
							holder.img.setBackgroundDrawable(imageDrawable);
					} else if ( imageUrl.equals(holder.strImgUrl) ) {
						holder.img.setBackgroundDrawable(m_DefaultDrawable);
				   }				
				}
			};
			// The URL is read from the row when the load starts, while the callback matches by
			// URL, so a row moving afterwards still gets its icon.
			String	strImageUrl = (String)m_Data.get(iPosition).get("img");
			 //下载图片..
			 asyncImageLoader.loadDrawable(strImageUrl, m_ViewHolder, imageCallback);
		}	
	}
	/**
	 * Attaches the row click and download button handlers; both read the data map by the stored
	 * position at click time, not at bind time.
	 */
	class AddListenerRow
	{
		private int position;
		private View convertView;
		private ViewGroup parent;
		private SoftListAdapter pThis;
		public AddListenerRow(int position, View convertView, ViewGroup parent,
				SoftListAdapter softListAdapter) {
			this.position = position;
			this.convertView = convertView;
			this.parent = parent;
			this.pThis = softListAdapter;
			final Button downBtn = (Button)this.convertView.findViewById(R.id.downBtn);
			downBtn.setOnClickListener(new Button.OnClickListener() {				
				@Override	
				public void onClick(View arg0) {												
					// Setting the map flag as well as disabling the button keeps it disabled when
					// getView rebinds this row.
					downBtn.setEnabled(false);
					pThis.m_Data.get(AddListenerRow.this.position).put("isDownloadding", true);
					int position = AddListenerRow.this.position;	
					String	strImageUrl = (String)AddListenerRow.this.pThis.m_Data.get(position).get("img");
					String	strApkName = (String)AddListenerRow.this.pThis.m_Data.get(position).get("title");
					String strDownloadUrl = (String)AddListenerRow.this.pThis.m_Data.get(position).get("downUrl");
					String	strFileSize = (String)AddListenerRow.this.pThis.m_Data.get(position).get("filesize");
					// Passes the icon URL, title, download URL and size read from the row map to
					// the main tab, which receives the task.
					SoftListAdapter.m_ThisEvrovikMainTab.addDownloadTask(strImageUrl, strApkName, strDownloadUrl, strFileSize );
					Intent	intent = new Intent();
					// Sent with the "android.intent.action.downmsg" action and REFRESH_SOFT_LIST
					// under "msg", telling receivers of that action to refresh the soft list.
					intent.putExtra("msg", IDownloadService.REFRESH_SOFT_LIST);
					intent.setAction("android.intent.action.downmsg");
					AddListenerRow.this.pThis.mInflater.getContext().sendBroadcast(intent);
				}
			});
			
			convertView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(AddListenerRow.this.pThis.mInflater.getContext(),ApkInfoPage.class);	
					String	strApkId = (String)AddListenerRow.this.pThis.m_Data.get(AddListenerRow.this.position).get("apkid");
					intent.putExtra("apkid", strApkId);	
					
					//适配器本身不是Context, 所以使用m_context启动页面...
					m_context.startActivity(intent);
				}		
			});			
		}
 
	}
	/**
	 * One per inflated row, stored as the view's tag; holds the child views plus the URLs, title
	 * and position of the row currently shown.
	 */
	public class ViewHolder {
		public	Drawable			bmpIcon = null;
		public	int					position = -1;
		public	String				apkname = "";
		InputStream serverHttpFileStream = null;
	  public ImageView img;
	  public TextView title;
	  public TextView filesize;
	  public TextView downloadCount;
	  public String strDownUrl;
	  public String strImgUrl;
	  public CheckBox downBtn;
	 }

}
