/*
 * Shows a category list and a paged list of game entries, both fetched over HTTP on background
 * threads and handed to the UI thread through Handlers. In every Handler here, what=1 means
 * success and what=2 means failure. A checkbox switches which of the two lists is visible.
 * Choosing a category sets a stop flag, resets the page to 1, waits about a second, rebuilds the
 * entry adapter and fetches again. The fetch thread reads m_iTypeId and m_iCurPage when it runs,
 * and a broadcast receiver refreshes the download state of the rows.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.CymeRo.SoftListAdapter;
import com.CymeRo.TypeListAdapter;
import com.ant.liao.GifView;
import com.common.CommonOperation;
import com.service.DownloadService;
import com.service.IDownloadService;
import com.solvaza.ApkInfo;
import com.solvaza.ApkListResut;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePage extends Activity  
{
	/**
	 * Holds the latest category fetch thread; each refresh click replaces it with a new one.
	 */
	private Thread m_GetTypeThread;
	
	/**
	 * The response is expected to be JSON with a "state" string and a "result" array of objects
	 * carrying colSubTypeId and colSubTypeName.
	 */
	private final String m_strSoftTypeUrl="http://www.softsite.example/evrovik/gametype.php";
	private ListView m_listType=null;
	private View m_listTypeFooterView=null;
	private TypeListAdapter m_TypeListAdapter=null;
	/**
	 * Starts at -1 (set in the constructor) and is sent as the typeid query parameter until a
	 * category row is tapped.
	 */
	private int m_iTypeId;
	private String m_strTypeName;
	private TextView m_NowTypeTextView=null;
	
	/**
	 * The page to request next: 1 at start and after a category change, incremented by
	 * getSoftListHandler after each successful page.
	 */
	private int m_iCurPage=1;
	private final String m_strGetSoftUrl="http://www.softsite.example/evrovik/game.php";
	
	private ListView m_listSoft=null;
	private View m_listSoftFooterView=null;
	private SoftListAdapter m_SoftListAdapter=null;
	/**
	 * Last started entry fetch thread; GetSoftList's helper thread joins it before replacing it.
	 */
	private Thread m_GetSoftListThread=null;
	/**
	 * Volatile because the UI thread and helper threads write it while the fetch thread reads it;
	 * true makes an in-flight fetch drop its response.
	 */
	private volatile boolean m_isStopGetSoftListThread=false;
	
	private CheckBox m_CheckBtn=null;
    
	/**
	 * Registered in onCreate for the "android.intent.action.downmsg" action and unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int iFlag=intent.getExtras().getInt("msg");
        	//下载状态变化
        	if(iFlag==IDownloadService.REFRESH_SOFT_LIST)
        	{
        		if(m_SoftListAdapter!=null)
        		{
        			m_SoftListAdapter.RefreshListState();
        		}
        	}
        }
    };
    
	//初始化
	public GamePage()
	{
		super();
		// -1 and the "all categories" label stand for no category chosen yet.
		m_iTypeId=-1;
		m_strTypeName="所有分类";
	}
	

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamepage);
        
        m_listType=(ListView)findViewById(R.id.typelist);
        m_listSoft=(ListView)findViewById(R.id.softlist);
        m_NowTypeTextView=(TextView)findViewById(R.id.nowtype);
       
        m_listType=(ListView)findViewById(R.id.typelist);
        m_listSoft=(ListView)findViewById(R.id.softlist);
        m_NowTypeTextView=(TextView)findViewById(R.id.nowtype);
        m_CheckBtn=(CheckBox)findViewById(R.id.selectTypeBtn);
        
        // Unchecking first makes onChangeTypeBtn show the entry list and hide the category list at
        // start.
        m_CheckBtn.setChecked(false);
        this.onChangeTypeBtn(null);
        // Needs the views looked up above, because it adds the footer and adapter to m_listType.
        this.InitTypeList();
        
        IntentFilter filter = new IntentFilter();  
        filter.addAction("android.intent.action.downmsg");  
        registerReceiver(broadcastReceiver, filter);
        
        // Also starts the first page fetch through GetSoftList.
        this.InitListSoft();
    }
	
	//注销广播接收器
	@Override
	protected void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	//初始化软件列表
	public void InitListSoft()
	{
		//向listView添加脚注
		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        m_listSoftFooterView = inflater.inflate(R.layout.listfooter, null, false); 
        // Footers are added before setAdapter, which older Android versions require.
        m_listSoft.addFooterView(m_listSoftFooterView);
        
        //获取待机图片控件,并且设定其大小
        GifView gifView= (GifView)m_listSoftFooterView.findViewById(R.id.waitgifobj);
        gifView.setGifImage(R.drawable.loading);
        gifView.setShowDimension(40, 40);
        gifView.setGifImageType(GifView.GifImageType.COVER);
        
        // State 1 shows the loading animation while the first page is fetched.
        this.SetSoftListFooterViewState(m_listSoftFooterView,1);
        
		//生成适配器的Item和动态数组对应的元素
		m_SoftListAdapter =new SoftListAdapter(this);   
		
		//添加并且显示
		m_listSoft.setAdapter(m_SoftListAdapter);
		m_listSoft.setItemsCanFocus(false);
		m_listSoft.setChoiceMode(ListView.CHOICE_MODE_NONE);
       
		//安装按钮事件
		Button btnRefresh=(Button) m_listSoftFooterView.findViewById(R.id.homepagerefreshbtn); 
		// GetSoftList requests m_iCurPage, so after a success this button loads the next page, and
		// after a failure it retries the same page.
		btnRefresh.setOnClickListener(new Button.OnClickListener() {  
            @Override 
            public void onClick(View arg0) 
            {   
            	//重新获取该数据
            	GamePage.this.SetSoftListFooterViewState(GamePage.this.m_listSoftFooterView,1);
            	GamePage.this.GetSoftList();
            }
        });
		
		//获取软件列表
		this.GetSoftList();
	}
	
	//设置listView中footer的显示状态（1:等待中 2:显示刷新按钮 3:全部隐藏）
	public void SetTypeListFooterViewState(View footerView,int iState)
	{
		// A null footer is ignored, and a state outside 1..3 leaves visibility unchanged.
		if(footerView==null)
		{
			return ;
		}
		
		//获取对象
		View homefooterwaitdiv=footerView.findViewById(R.id.homefooterwaitdiv);
		View homefooterrefreshdiv=footerView.findViewById(R.id.homefooterrefreshdiv);
		
        // For example, state 2 hides the spinner and shows the refresh button.
        if(iState==1)
        {
        	homefooterwaitdiv.setVisibility(View.VISIBLE);
        	homefooterrefreshdiv.setVisibility(View.GONE);
        }
        
        if(iState==2)
        {
        	homefooterwaitdiv.setVisibility(View.GONE);
        	homefooterrefreshdiv.setVisibility(View.VISIBLE);
        }
        
        if(iState==3)
        {
        	homefooterwaitdiv.setVisibility(View.GONE);
        	homefooterrefreshdiv.setVisibility(View.GONE);
        }
	}
	
	//设置listView中footer的显示状态（1:等待中 2:显示刷新按钮 3:全部隐藏）
	public void SetSoftListFooterViewState(View footerView,int iState)
	{
		if(footerView==null)
		{
			return ;
		}
		
		//获取对象
		View homefooterwaitdiv=footerView.findViewById(R.id.homefooterwaitdiv);
		View homefooterrefreshdiv=footerView.findViewById(R.id.homefooterrefreshdiv);
		
        if(iState==1)
        {
        	homefooterwaitdiv.setVisibility(View.VISIBLE);
        	homefooterrefreshdiv.setVisibility(View.GONE);
        }
        
        if(iState==2)
        {
        	homefooterwaitdiv.setVisibility(View.GONE);
        	homefooterrefreshdiv.setVisibility(View.VISIBLE);
        }
        
        if(iState==3)
        {
        	homefooterwaitdiv.setVisibility(View.GONE);
        	homefooterrefreshdiv.setVisibility(View.GONE);
        }
	}
	
	//初始化分类
	public void InitTypeList()
	{
		//向listView添加脚注
		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        // A different layout from the entry footer, but it uses the same view ids.
        m_listTypeFooterView = inflater.inflate(R.layout.homepagelistfooter, null, false); 
        m_listType.addFooterView(m_listTypeFooterView);
        
        //获取待机图片控件,并且设定其大小
        GifView gifView= (GifView) m_listTypeFooterView.findViewById(R.id.waitgifobj);
        gifView.setGifImage(R.drawable.loading);
        gifView.setShowDimension(40, 40);
        gifView.setGifImageType(GifView.GifImageType.COVER);
        
        this.SetTypeListFooterViewState(m_listTypeFooterView,1);
        
		//生成适配器的Item和动态数组对应的元素
		m_TypeListAdapter =new TypeListAdapter(this);   
		
		//添加并且显示
		m_listType.setAdapter(m_TypeListAdapter);
		m_listType.setItemsCanFocus(false);
		m_listType.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		m_listType.setOnItemClickListener(OnTypeListItemClick);
		
		//安装按钮事件
		Button btnRefresh=(Button) m_listTypeFooterView.findViewById(R.id.homepagerefreshbtn); 
		btnRefresh.setOnClickListener(new Button.OnClickListener() {  
            @Override 
            public void onClick(View arg0) 
            {   
            	//重新获取该数据
            	GamePage.this.SetTypeListFooterViewState(GamePage.this.m_listTypeFooterView,1);
        		
        		// Each click starts a fresh thread; the handler swaps in a new adapter on success,
        		// so a repeated fetch does not duplicate rows.
        		m_GetTypeThread= new Thread(GetTypeRunnable);
        		m_GetTypeThread.start();
            }
        });
		
		m_GetTypeThread= new Thread(GetTypeRunnable);
		m_GetTypeThread.start();
	}
	
	//点击了某个分类的时候
	public AdapterView.OnItemClickListener OnTypeListItemClick=new AdapterView.OnItemClickListener()
    {
		@Override  
     		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
     		{
			// Maps the tapped row position to a category id and name through the adapter.
			m_iTypeId=m_TypeListAdapter.getTypeIdByPosition(position);
			m_strTypeName=m_TypeListAdapter.getTypeNameByPosition(position);
			m_CheckBtn.setChecked(false);
			m_NowTypeTextView.setText("当前分类:"+m_strTypeName);
			
			//还在路上的上一个分类的页不要了
			m_isStopGetSoftListThread=true;
			m_iCurPage=1;
			// The checkbox was just unchecked, so this brings the entry list back into view.
			GamePage.this.onChangeTypeBtn(null);
    
			//启动更改列表线程
			Thread addItem_Thread=new Thread(OnChangeTypeRunnable);
			addItem_Thread.start();
     		}
    };
	
    //获取软件列表
	public void GetSoftList()
    {
		// Runs on the UI thread, because it updates views.
		m_NowTypeTextView.setText("当前分类:"+m_strTypeName);
		GamePage.this.SetSoftListFooterViewState(GamePage.this.m_listSoftFooterView,1);
		
		// The join happens on a helper thread, so waiting for the old fetch does not block the UI
		// thread.
		Thread thread = new Thread(new Runnable() 
		{ 
			@Override 
			public void run()
			{ 
				//停止以前的线程
				if(m_GetSoftListThread!=null)
				{
					//通知线程停止
					m_isStopGetSoftListThread=true;
					try 
					{
						m_GetSoftListThread.join();
					} 
			    	catch (InterruptedException e) 
			    	{
			    		// If interrupted while waiting, no new fetch is started and the footer
			    		// stays in its waiting state.
			    		return ;
					}
				}
				
				//启动新的线程
				m_isStopGetSoftListThread=false;
				m_GetSoftListThread=new Thread(getSoftListRunnable);
				m_GetSoftListThread.start();
			} 
		});   
		thread.start();
    }
	
	//获取软件列表的Handler
	public Handler getSoftListHandler=new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:
				{
					//更新ListView
					ApkListResut apkListResult=(ApkListResut)msg.obj;
					
					//保存总页数
					String strTotalPage=apkListResult.strTotalPage;
					// parseInt throws NumberFormatException if the total-page text is not numeric.
					Integer ITotalPageNum=Integer.parseInt(strTotalPage);
					
					//是否成功，不成功，设置状态提示用户点击刷新按钮
					if(apkListResult.m_isOk==false)
					{
						GamePage.this.SetSoftListFooterViewState(m_listSoftFooterView,2);
					}
					
					//添加新的数据
					for(int i=0;i<apkListResult.softListArray.size();i++)
					{
						ApkInfo apkInfo=apkListResult.softListArray.get(i);
						String strApkImageUrl=apkInfo.strApkImageUrl;
						String strApkName=apkInfo.strApkName;
						String strApkFileSize="文件大小:"+apkInfo.strApkFileSize;
						String strApkDownloadUrl=apkInfo.strApkDownloadUrl;
						String strApkDownloadCount="下载次数:"+apkInfo.strApkDownloadCount;
						String strApkId=apkInfo.strApkId;
						boolean isDownloadding=false;
						
						// Marks entries already present as tasks in DownloadService's database, so
						// the adapter can show that state.
						if(DownloadService.m_DataBase.IsHasThisTask(strApkDownloadUrl))
						{
							isDownloadding=true;
						}
						
						m_SoftListAdapter.addRow(strApkId,strApkImageUrl,strApkName,strApkFileSize,strApkDownloadUrl,strApkDownloadCount,isDownloadding);
					}
					
					// A single notify after all rows are added.
					m_SoftListAdapter.notifyDataSetChanged();
					
					//保存下一次所在的页面
					m_iCurPage++;
					if(m_iCurPage>ITotalPageNum)
					{
						//数据加载完毕，关闭无限循环获取下一页的逻辑
						GamePage.this.SetSoftListFooterViewState(m_listSoftFooterView,3);
					}
					else
					{
						GamePage.this.SetSoftListFooterViewState(m_listSoftFooterView,2);	
					}
				}
				break;
				
				// On failure m_iCurPage is not advanced, so a refresh asks for the same page
				// again.
				case 2:
				{
					GamePage.this.SetSoftListFooterViewState(m_listSoftFooterView,2);
				}
				break;
			}
		}
	};
	
	//获取软件列表的Runnable
	public Runnable getSoftListRunnable=new Runnable() 
	{
		public void run() 
		{
			//向服务器获取软件列表
			String strUrl=m_strGetSoftUrl+"?typeid="+m_iTypeId+"&pageid="+m_iCurPage;
			
			// The flag is checked both before and after the blocking HTTP call, so a category
			// switch during a download drops the stale result.
			if(m_isStopGetSoftListThread==false)
			{
				String strJson=CommonOperation.GetHtmlFromHttp(strUrl);
				if(m_isStopGetSoftListThread)
				{
					return ;
				}
				
				//解析Json
				if(strJson.trim().length()==0)
				{
					Message message = new Message(); 
					message.obj=strJson;
					message.what=2; 
					GamePage.this.getSoftListHandler.sendMessage(message); 
				}
				else
				{
					// A parsed result with m_isOk false is reported as what=2 with an empty
					// object.
					ApkListResut apkListResut=CommonOperation.GetApkListFromJson(strJson);
					if(apkListResut.m_isOk==false)
					{
						Message message = new Message(); 
						message.obj="";
						message.what=2; 
						GamePage.this.getSoftListHandler.sendMessage(message); 
					}
					else
					{
						Message message = new Message(); 
						message.obj=apkListResut;
						message.what=1; 
						GamePage.this.getSoftListHandler.sendMessage(message);
					}
				}
			}
		}
	};
	
	//获取软件分类
	public Handler GetTypeHandler=new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:
				{
					//更新ListView
					//解析返回的数据，并且显示
					String strJson=(String)msg.obj;
					try
					{
						// Any exception here, including a non-numeric colSubTypeId, is caught and
						// shows the refresh button.
						JSONObject jsonObject=new JSONObject(strJson);
						
						//是否请求成功
						String strState=jsonObject.getString("state");
						// Trimmed and compared in lower case, so " OK " is accepted.
						if(strState.trim().toLowerCase().equals("ok")==false)
						{
							GamePage.this.SetTypeListFooterViewState(m_listTypeFooterView,2);
						}
						else
						{
							JSONArray jsonResultArray=jsonObject.getJSONArray("result");
							//重新获取时从空列表开始
							m_TypeListAdapter =new TypeListAdapter(GamePage.this);
							m_listType.setAdapter(m_TypeListAdapter);
							for(int i=0;i<jsonResultArray.length();i++)
							{
								JSONObject item=jsonResultArray.getJSONObject(i);
								String strSubTypeId=item.getString("colSubTypeId");
								String strSubTypeName=item.getString("colSubTypeName");
								
								int iTypeId=Integer.parseInt(strSubTypeId);
								m_TypeListAdapter.AddItem(strSubTypeName,new Integer(iTypeId));
								m_TypeListAdapter.notifyDataSetChanged();
							}
							
							// All categories are loaded, so the footer is hidden.
							GamePage.this.SetTypeListFooterViewState(m_listTypeFooterView,3);
						}
					}
					catch(Exception e)
					{
						//解析Json出错
						GamePage.this.SetTypeListFooterViewState(m_listTypeFooterView,2);
					}
				}
				break;
				
				case 2:
				{
					GamePage.this.SetTypeListFooterViewState(m_listTypeFooterView,2);
				}
				break;
			}
		}
	};
	
	//获取软件分类
	public Runnable GetTypeRunnable=new Runnable() 
	{
		public void run() 
		{
			//向服务器获取最新的分类信息
			String strUrl=m_strSoftTypeUrl;
			String strHtmlText=CommonOperation.GetHtmlFromHttp(strUrl);
			// Same empty-body rule as the entry fetch; otherwise the raw text goes to
			// GetTypeHandler, which parses it on the UI thread.
			if(strHtmlText.trim().length()==0)
			{
				Message message = new Message(); 
				message.obj=strHtmlText;
				message.what=2; 
				GamePage.this.GetTypeHandler.sendMessage(message); 
			}
			else
			{
				Message message = new Message(); 
				message.obj=strHtmlText;
				message.what=1; 
				GamePage.this.GetTypeHandler.sendMessage(message);
			}
		}
	};
	
	//更换分类后重建软件列表的Handler
	public Handler OnChangeTypeHandler=new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// A new adapter discards the previous category's rows before GetSoftList requests
				// page 1.
				case 1:
				{
					//生成适配器的Item和动态数组对应的元素
					m_SoftListAdapter =new SoftListAdapter(GamePage.this);   
					
					//添加并且显示
					m_listSoft.setAdapter(m_SoftListAdapter);
					m_SoftListAdapter.notifyDataSetChanged();
					 
					//获取软件列表
					GamePage.this.GetSoftList();
				}
				break;
			}
		}
	};
	
	//更换分类的Runnable
	public Runnable OnChangeTypeRunnable=new Runnable() 
	{
		public void run() 
		{
			//停留1秒，表示处理中
			try 
			{
				// If interrupted, the stack trace is printed and the message is still sent.
				Thread.currentThread().sleep(1000);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			Message message = new Message(); 
			message.what=1; 
			GamePage.this.OnChangeTypeHandler.sendMessage(message); 
			
			return ;
		}
	};

	//返回按钮事件
	public boolean goBack()
	{
		// Always reports the back action as not handled.
		return false;
	}
	
	//更换分类按钮的事件
	public void onChangeTypeBtn(View view)
	{
		//如果显示列表
		if(m_CheckBtn!=null)
		{
			if(m_CheckBtn.isChecked())
			{
				//显示分类列表，隐藏软件列表
				m_listType.setVisibility(View.VISIBLE);
				m_listSoft.setVisibility(View.GONE);
			}
			else
			{
				//隐藏分类列表，显示软件列表
				m_listType.setVisibility(View.GONE);
				m_listSoft.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
