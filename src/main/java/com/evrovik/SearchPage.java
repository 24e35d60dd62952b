/*
 * Lets the user type or speak a keyword, fetches search results page by page as JSON from a server
 * on background threads, and fills a list adapter on the UI thread. A search click trims the
 * keyword, raises the stop flag and resets the page to 1. It then posts to OnChangeWordHandler,
 * which installs a fresh adapter and calls GetSoftList. GetSoftList joins the previous fetch
 * thread and starts getSoftListRunnable, whose response goes to getSoftListHandler to add rows,
 * advance m_iCurPage and set the list footer. The threads share m_strKeyword, m_iCurPage,
 * m_isStopGetSoftListThread and the adapter, and a download broadcast refreshes the adapter's row
 * states.
 */
package com.evrovik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.CymeRo.SearchSoftListAdapter;
import com.ant.liao.GifView;
import com.common.CommonOperation;
import com.service.DownloadService;
import com.service.IDownloadService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPage extends Activity{

	
	
	//语音识别请求代码常量
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1818918;
	
	private EditText	m_SearchEdit = null;
	private ImageButton m_SearchSpeechBtn = null;
	private ImageButton m_SearchButton = null;
	
	/**
	 * Base search endpoint; getSoftListRunnable appends the key and pageid query parameters to it.
	 */
	private  String		m_strGetSoftUrl = "http://www.softsite.example/search/search.php";
	/**
	 * Trimmed text of the search box; it is URL-encoded for the request and split on single spaces
	 * for the adapter's keyword list.
	 */
	private  String		m_strKeyword = "" ;
	private	 ListView   m_listSoft = null;
	private SearchSoftListAdapter m_SoftListAdapter = null; 
	/**
	 * List footer holding a waiting animation and a refresh button; its visibility is driven only
	 * through SetSoftListFooterViewState.
	 */
	private	View 		m_listSoftFooterView = null;
	
	/**
	 * Current page-fetch thread; each new fetch sets the stop flag and joins this thread before
	 * replacing it, so at most one fetch started by GetSoftList runs at a time.
	 */
	private	Thread 		m_GetSoftListThread = null;
	/**
	 * Raised to abandon an in-flight page: getSoftListRunnable checks it before and after the HTTP
	 * call, and getSoftListHandler checks it before adding each row.
	 */
	private	volatile boolean 	m_isStopGetSoftListThread = false;
	
	/**
	 * Next page to request, starting at 1; reset on every new search and incremented only after a
	 * page is parsed in full.
	 */
	private int 		m_iCurPage = 1;
	
	
	// 创建广播接收器 
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    // Only extras whose "msg" equals REFRESH_SOFT_LIST are acted on; the adapter then updates
	    // its rows' download states.
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        //取出消息内容 
	        if(intent.getExtras().getInt("msg")==IDownloadService.REFRESH_SOFT_LIST )
	        {
	        	// 刷新下载情况
	        	if( m_SoftListAdapter != null )
	        		m_SoftListAdapter.RefreshListState();
	        }
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchpage);
		
		this.m_SearchEdit = (EditText)findViewById(R.id.searchEdit);
		
		this.m_SearchSpeechBtn = (ImageButton)findViewById(R.id.searchspeechBtn);
		this.m_SearchSpeechBtn.setOnClickListener(OnSpeechClickListener);
		
		this.m_SearchButton = (ImageButton)findViewById(R.id.searchBtn);
		this.m_SearchButton.setOnClickListener(OnSearchBtnListener);
		
		
		//注册广播接收器 
        IntentFilter filter = new IntentFilter();
        // Custom action carrying download-progress broadcasts; the registration is undone in
        // onDestroy.
        filter.addAction("android.intent.action.downmsg");
        //注册广播接收器 接收下载消息广播 
        registerReceiver(broadcastReceiver, filter);
        
		// Installs an empty adapter and a hidden footer, so the list shows nothing until the first
		// search.
		InitListSoft();
		
	}
	
	//注销广播接收器 
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	//隐藏软键盘
    public void hideImme()
    {       
           // Uses the search box's window token, so the keyboard is hidden for the window that box
           // belongs to.
           InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        
           imm.hideSoftInputFromWindow(this.m_SearchEdit.getWindowToken(), 0);  
              
    }
	
	public View.OnClickListener OnSearchBtnListener = new View.OnClickListener(){
		 public void onClick(View arg0) {
			 
			 SearchPage.this.hideImme();
			 
			 // Keyword is captured here on the UI thread; the fetch thread reads this field later
			 // when it builds the URL.
			 SearchPage.this.m_strKeyword = SearchPage.this.m_SearchEdit.getText().toString();
			 SearchPage.this.m_strKeyword = SearchPage.this.m_strKeyword.trim();
			 
			 // 还在路上的上一次搜索的页不要了
			 SearchPage.this.m_isStopGetSoftListThread = true;
			 // A new keyword always starts again from the first result page.
			 SearchPage.this.m_iCurPage = 1;
			
			 // The thread only posts message 1 to OnChangeWordHandler, so the adapter swap and the
			 // fetch start both happen on the UI thread.
			 new Thread(OnChangeKeywordRunnable).start();
		 }    	 
	};
	
	public Runnable OnChangeKeywordRunnable = new Runnable(){   
			public void run(){
				Message msg = new Message();
				msg.what = 1;  
				SearchPage.this.OnChangeWordHandler.sendMessage(msg);
			}
		 };
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it runs its
	 * messages on the main thread's looper.
	 */
	public 	  Handler OnChangeWordHandler = new Handler() 
	  {
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{ 	
		        case 1:
		        	
		        	// A new adapter replaces the old one so rows from the previous keyword
		        	// disappear at once. For example, "qq music" is split into "qq" and "music",
		        	// and a double space yields an extra empty entry.
		        	SearchPage.this.m_SoftListAdapter = new SearchSoftListAdapter(SearchPage.this);
		 			m_listSoft.setAdapter(SearchPage.this.m_SoftListAdapter);

		        	// 添加关键词
		        	String[]  strKeywordArray = SearchPage.this.m_strKeyword.split(" "); 
		        	for( int i=0; i<strKeywordArray.length; i++ )
		        		SearchPage.this.m_SoftListAdapter.AddKeyWord( strKeywordArray[i]);
		        	SearchPage.this.m_SoftListAdapter.notifyDataSetChanged();
		        	
		        	// 获取数据
		        	GetSoftList();
		        	
		     		break;
		        }
			}
		};

	/**
	 * Handles fetch results on the UI thread: message 1 carries a non-empty JSON body and message
	 * 2 means an empty response. The footer becomes state 2 (refresh) when more pages remain or
	 * parsing fails, and state 3 (hidden) otherwise.
	 */
	public 	Handler		getSoftListHandler = new Handler() {   
 	      @Override   
 	      public void handleMessage(Message msg) {   
 	         
 	    	 // The label lets the row loop leave the whole switch when the stop flag rises, so an
 	    	 // abandoned page neither advances m_iCurPage nor changes the footer.
 	    	 handle: switch (msg.what) {   
             case 1:   
            	  String strJson = (String)msg.obj;
            	  try
                  {
                	  JSONObject jsonObject = new JSONObject( strJson );
                	  String strState = jsonObject.getString("state");
                	  strState = strState.trim().toLowerCase();
                	  // The state check ignores case and surrounding spaces, so " OK " is
                	  // accepted.
                	  if( strState.equals("ok") )
                	  {                		  
                		  String strTotalPage = jsonObject.getString("totalpage");
                		  Integer ITotalPageNum = Integer.parseInt(strTotalPage);
                		  // A total of zero pages counts as no results and goes to the
                		  // error-message branch.
                		  if( ITotalPageNum.intValue() > 0 )
                		  {
		            		  JSONArray jsonResultArray=jsonObject.getJSONArray("result");                	
		             		  for( int i=0; i<jsonResultArray.length(); i++)
		             		  {
		             			  // 判断是否中断线程， 中断退出
		     		        	 if( m_isStopGetSoftListThread )
		     		        		 break handle;
		     		        	 
		             			  JSONObject jsonInnerObject = jsonResultArray.getJSONObject(i);
		             			  String strApkImageUrl = jsonInnerObject.getString("imgurl");
		             			  String strApkName = jsonInnerObject.getString("colapkname");
		             			  String strApkFileSize = "文件大小:" + jsonInnerObject.getString("colapksize");
		             			  String strApkDownloadUrl = jsonInnerObject.getString("apkdownurl");
		             			  String strApkDownloadCount = "下载次数:" + jsonInnerObject.getString("apkdowncount");
		             			  String strApkId = jsonInnerObject.getString("colapkid");
		             			  
		             			  boolean isDownloadding = false;
		             			  
		             			  // A row is marked as downloading when the download database
		             			  // already holds a task with this download URL.
		             			  if( DownloadService.m_DataBase.IsHasThisTask(strApkDownloadUrl) )
		             				 isDownloadding = true;
		             			  
		             			  m_SoftListAdapter.addRow( strApkId, strApkImageUrl, strApkName, strApkFileSize, strApkDownloadUrl, strApkDownloadCount,isDownloadding);
		             			  m_SoftListAdapter.notifyDataSetChanged();	                
		             		  }
		             		  
		             		  // Example: with totalpage 3, a successful page 3 leaves m_iCurPage
		             		  // at 4, which fails the check below and hides the footer.
		             		  m_iCurPage++;
		             		  
		             		  // 还有数据
		             		 if(SearchPage.this.m_iCurPage <= ITotalPageNum.intValue() ) 
		             			 SearchPage.this.SetSoftListFooterViewState( m_listSoftFooterView,2 );
		             		 else
		             			 SearchPage.this.SetSoftListFooterViewState( m_listSoftFooterView,3 );
                		  }
                		  else
                		  {
                			  SearchPage.this.SetSoftListFooterViewState( m_listSoftFooterView,3 );
                			  
                			  // If "errrinfo" is missing, getString throws and the catch below
                			  // switches the footer from state 3 to state 2.
                			  String strErrorInfo = jsonObject.getString("errrinfo");
                			  if( strErrorInfo != null )
                			  {
                				  Toast toast=Toast.makeText(SearchPage.this, strErrorInfo, Toast.LENGTH_SHORT);     
                	    		  toast.setGravity(Gravity.CENTER, 0, 0);   	
                	    		  toast.show(); 
                			  }
                		  }
                	  }
                	  else
                	  {
                		  SearchPage.this.SetSoftListFooterViewState( m_listSoftFooterView,3 );
                		  
                		  String strErrorInfo = jsonObject.getString("errrinfo");
                		  if( strErrorInfo != null )
              			  {
              				  Toast toast=Toast.makeText(SearchPage.this, strErrorInfo, Toast.LENGTH_SHORT);     
        		              toast.setGravity(Gravity.CENTER, 0, 0);   	
        		              toast.show(); 
              			  }                		  
                	  }
                  }
                  catch(Exception e)
                  {
            		  // Malformed JSON, a missing field or a non-numeric totalpage all end here,
            		  // leaving the refresh button so the same page can be requested again.
            		  SearchPage.this.SetSoftListFooterViewState( m_listSoftFooterView,2 );
                  }           
                 	  
                  
                 break;
             case 2:
        		  SearchPage.this.SetSoftListFooterViewState( m_listSoftFooterView,2 );
                 break;
             default:
                 break;   
 	         }  
 	    }   
 	}; 
 	
 	/**
 	 * State 1 shows only the waiting animation, state 2 only the refresh area and state 3 neither;
 	 * any other value, or a null footer, changes nothing.
 	 */
 	public void SetSoftListFooterViewState( View footerView, int iState )
 	{
 		if( footerView == null )
 			return;
 		
 		View homefooterwaitdiv = footerView.findViewById(R.id.homefooterwaitdiv);
 		View homefooterrefreshdiv = footerView.findViewById(R.id.homefooterrefreshdiv);
 		
 		if( iState == 1 )// 等待状态
 		{
 			homefooterwaitdiv.setVisibility(View.VISIBLE);
 			homefooterrefreshdiv.setVisibility(View.GONE);
 		}
 		
 		if( iState == 2 )// 要刷新状态
 		{
 			homefooterwaitdiv.setVisibility(View.GONE);
 			homefooterrefreshdiv.setVisibility(View.VISIBLE);
 		}
 		
 		if( iState == 3 )// 全部隐藏状态
 		{
 			homefooterwaitdiv.setVisibility(View.GONE);
 			homefooterrefreshdiv.setVisibility(View.GONE);
 		}
 		
 	}
 	
 	public void InitListSoft()
	{	
		this.m_listSoft = (ListView)findViewById( R.id.softlist );
				
		m_SoftListAdapter = new SearchSoftListAdapter(this);
		m_listSoft.setAdapter(m_SoftListAdapter);

		
		// Inflated without a parent so the ListView can attach it as its footer.
		this.m_listSoftFooterView = ((LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listfooter, null, false);
		this.m_listSoft.addFooterView(this.m_listSoftFooterView);

        
		GifView gifView = (GifView) this.m_listSoftFooterView.findViewById(R.id.waitgifobj);
        gifView.setGifImage(R.drawable.loading);
        gifView.setShowDimension(40, 40); 
        gifView.setGifImageType(GifView.GifImageType.COVER); 
        
        // Footer starts hidden until a fetch begins.
        SetSoftListFooterViewState( this.m_listSoftFooterView, 3 );
         
        m_listSoft.setItemsCanFocus(false);  
        m_listSoft.setChoiceMode(ListView.CHOICE_MODE_NONE);  
        
        
        Button btnRefresh = (Button)this.m_listSoftFooterView.findViewById(R.id.homepagerefreshbtn);
        btnRefresh.setOnClickListener(new View.OnClickListener()
		{

			//刷新
			public void onClick(View arg0) {
				
				// Retry or next page: the fetch uses the current keyword and m_iCurPage, which
				// still points at the page that has not loaded yet.
				SearchPage.this.SetSoftListFooterViewState( m_listSoftFooterView, 1 );
				
				// 开始线程
				SearchPage.this.GetSoftList();
			}
			
		} 
		); 
        		
        
	}
 	  	
 	/**
 	 * Shows the waiting footer at once, then hands thread management to a launcher thread so that
 	 * joining the old fetch never blocks the UI thread.
 	 */
 	public void GetSoftList()
 	{
 		SetSoftListFooterViewState( m_listSoftFooterView, 1 );
 		
 		// 开始线程
 		Thread thread = new Thread(new Runnable(){     
			 @Override
			 public void run() {  
				 // Stop flag then join: the old fetch exits at its next check and is waited for
				 // before the flag is cleared for the new one. If the join is interrupted, no new
				 // fetch starts.
				 if( m_GetSoftListThread != null )
	        	 {
	        		 m_isStopGetSoftListThread = true;
	        		 try
	        		 {
	        			 m_GetSoftListThread.join();
	        		 }
	        		 catch(InterruptedException e)
	        		 {  
	        			 return; 
	        		 }  
	        	 }
				 m_isStopGetSoftListThread = false;
	        	 m_GetSoftListThread = new Thread(getSoftListRunnable);
	        	 m_GetSoftListThread.start();
			 }});
		thread.start();
 	}
 	
 	 
 	 
 	/**
 	 * Builds the request from the keyword and page as they are when the thread runs. For example,
 	 * "qq music" on page 1 gives key=qq+music&pageid=1; if UTF-8 encoding is unavailable, the raw
 	 * keyword is used.
 	 */
 	public Runnable getSoftListRunnable = new Runnable(){   
		public void run(){   
			
			     // 先对关键词编码
			     String strKeyWord = SearchPage.this.m_strKeyword;
		         try {
		        	 strKeyWord=URLEncoder.encode(SearchPage.this.m_strKeyword,"utf-8");
		         } catch (UnsupportedEncodingException e) {

		         }
		         
			     String strUrl = SearchPage.this.m_strGetSoftUrl + "?" +
			     				 "key=" + strKeyWord + "&" +
			     				 "pageid=" + SearchPage.this.m_iCurPage;
			     
				 if( !m_isStopGetSoftListThread)
				 { 
					 
					 String strHtml = CommonOperation.GetHtmlFromHttp(strUrl);
					 // A fetch abandoned during the blocking HTTP call posts nothing, so its
					 // result never reaches the handler.
					 if( m_isStopGetSoftListThread )
						 return;
					
					 // A blank or whitespace-only body becomes message 2; anything else goes to
					 // JSON parsing as message 1.
					 if( strHtml.trim().length() == 0 )
					 {
						 Message msg = new Message();
						 msg.obj = strHtml;
						 msg.what = 2;   
						 SearchPage.this.getSoftListHandler.sendMessage(msg);
					 }
					 else
					 {
						 Message msg = new Message();
						 msg.obj = strHtml;
						 msg.what = 1;
						 SearchPage.this.getSoftListHandler.sendMessage(msg);
					 }
				 }      	
		  }
		
	};
	
	  	 
	/**
	 * Without a recognizer the user only gets a notice with a do-nothing OK button; otherwise the
	 * recognizer activity is started.
	 */
	public View.OnClickListener OnSpeechClickListener = new View.OnClickListener(){
		 public void onClick(View arg0) {
			 
			 SearchPage.this.hideImme();
			 
			 // 看来电话上可否支持语音识别
			 if( !IsHasASpeechRecognizer() )
			 {
				 DialogInterface.OnClickListener OnOK = new DialogInterface.OnClickListener() {             		
	                 public void onClick(DialogInterface arg0, int arg1) {             	 
	               	  
	                 }
	             };
	             
	             CommonOperation.MessageBox(SearchPage.this, "温馨提示:", "在你的手机上没有找到语音识别引擎,所以暂时不能用语音识别输入法!", OnOK, null);
			 }
			 else
			 {
				 // 开始调用引擎
				 StartSpeechRecognize();
			 }
		 }    	 
	};
	
	//开始识别
	public void	 StartSpeechRecognize()
	{
		// Free-form recognition with a spoken-keyword prompt; the result returns through
		// onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		 //设置语音识别模式，这里设置的是自由识别
		 intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		 //提示语句，显示在弹出窗口
		 intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请用标准普通话说你要搜索的关键词!");
		 
		 startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);	
	}
	
	 // 看来电话上可否支持语音识别
    public boolean IsHasASpeechRecognizer()
    {
    	// Returns true if any activity answers ACTION_RECOGNIZE_SPEECH, and failing that
    	// ACTION_WEB_SEARCH; false only when neither resolves.
    	PackageManager pm = getPackageManager();  
        //下面查询有没有识别服务  
        List<ResolveInfo> activities =  
            pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);  
        
        if (activities.size() != 0)   
        	return true;
        
        //再查询有没有网页搜索服务    
        activities =
                pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), 0); 
      
        if (activities.size() != 0)  
        	return true;
        
        return false;
    }
    
    // 退出语音识别分析
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
        //匹配请求码，以确定是从哪个Intent返回的结果  
        if(requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)  
        {  
            //取得语音的字符  
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); 
            
            // Candidates are copied into an array because the dialog's item list takes one, and
            // the click handler indexes it by position.
            String strItemArray[] = new String[results.size()]; 
        
            for( int i=0;i<results.size();i++)
            	strItemArray[i] = results.get(i).toString();
              
            // 弹出对话框选一个
     	  AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
     	  alertDialog.setTitle("请选择你希望输入的关键词!");
     	  alertDialog.setItems(strItemArray, new  DialogInterface.OnClickListener(){
              		public void onClick(DialogInterface dialog, int which) {
              			// The chosen phrase replaces the search box text with the cursor at its
              			// end, but no search starts until the button is pressed.
              			SearchPage.this.m_SearchEdit.setText(strItemArray[which]);
              			
              		    Editable ea = SearchPage.this.m_SearchEdit.getText();      
              		    SearchPage.this.m_SearchEdit.setSelection(ea.length(), ea.length());
              		   
              		}
              	 }); 
     	  alertDialog.show();
        }  
        
        // The base class is called for every result, including ones this activity ignored.
        super.onActivityResult(requestCode, resultCode, data);  
    }
	
	//返回是否处理了
	public boolean goBack()
	{	
		// Never handles back itself and always reports false.
		return false;
	}
	
}
