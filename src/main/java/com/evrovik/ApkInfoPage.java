/*
 * Shows the details of one app whose id arrives as the "apkid" intent extra. onCreate binds the
 * views, loads the screenshot page into the WebView and starts a thread running
 * getApkInfoRunnable, which fetches JSON, parses it with GetApkInfoJsonFromHtml and posts either a
 * failure message or an OK message carrying the result to getApkInfoHandler. The handler fills the
 * views on the UI thread and stores the download URL, icon URL, name and size in fields that the
 * download button later hands to the main activity; until the OK message arrives those fields keep
 * their initial values. The button starts disabled when the download database already holds that
 * URL.
 */
package com.evrovik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.CommonOperation;
import com.service.DownloadService;
import com.service.IDownloadService;
import com.solvaza.ApkInfoPage_ApkResult;

import org.json.JSONObject;

public class ApkInfoPage extends Activity 
{
	/**
	 * Message codes shared by the worker thread and the handler; they are instance fields, not
	 * constants.
	 */
	public int       MSG_GETAPKINFO_FAILED = 1;
	public int       MSG_GETAPKINFO_OK = 2; 
	public Button    m_BtnGoBack = null;
	public Button    m_BtnGoHome = null;
	public String    m_strApkId = ""; 
	public final String APKINFO_URL = "http://www.softshop.example/evrovik/apkinfo.php";
	public final String APKIMGLIST_URL = "http://www.softshop.example/evrovik/imglist.php";
	public TextView  m_ApkNameTextView = null;
	public TextView  m_ApkFileSize     = null;
	public TextView  m_ApkDownloadCount = null;
	public TextView  m_ApkVersion       = null;
	public TextView  m_ApkDescription   = null;
	public ImageView m_IconView         = null;
	public Button    m_BtnDownload      = null;
	public String    m_strDownloadUrl   = "";
	public String    m_strImageUrl      = "";
	public String    m_strApkName       = "";
	public String    m_strApkFileSize   = "";
	public WebView   m_WebView          = null;
	
	public String GetSoftIconDestPath( String strImageUrl ) {
		//过滤掉特殊符号吧..
		String	strFileName = strImageUrl;
		// Removes backslashes, slashes, question marks, the scheme and fixed host text, turning
		// the URL into a flat file name inside the icon buffer directory.
		strFileName = strFileName.replaceAll("\\\\", "").replaceAll("\\/", "").replaceAll("\\?", "").replaceAll("http\\:", "").replaceAll("www\\.softshop\\.exampleproductdown", "");
		return  (CommonOperation.GetSoftIconBufferPath() + "/" +  strFileName );	
	}	
	//从json字符串中解析apk 信息...
	public static  ApkInfoPage_ApkResult GetApkInfoJsonFromHtml( String strJson )
	{
		ApkInfoPage_ApkResult	apkInfo = new ApkInfoPage_ApkResult();
		try {
				// Any parsing error, including a missing key, falls to the catch block and marks
				// the query as failed.
				JSONObject	jsonObject = new JSONObject(strJson);

				//get query result...
				String	strState = jsonObject.getString("result");
			    //if failed...
				if ( !strState.trim().toLowerCase().equals("ok") ) {
						apkInfo.m_isQueryOk = false;
						return apkInfo;						
				 }
					JSONObject		jsonResultArray = jsonObject.getJSONObject("apkinfo");
					apkInfo.m_strApkDescription = jsonResultArray.getString("description");
					apkInfo.m_strApkDownloadCount = jsonResultArray.getString("downloadcount");
					apkInfo.m_strApkDownUrl = jsonResultArray.getString("apkdownurl");
					apkInfo.m_strApkFileSize = jsonResultArray.getString("apkFileSize");
					apkInfo.m_strApkId = jsonResultArray.getString("apkid");
					apkInfo.m_strApkName = jsonResultArray.getString("apkname");
					apkInfo.m_strApkVersion = jsonResultArray.getString("apkversion");  
					apkInfo.m_strImgUrl = jsonResultArray.getString("iconurl");					
					apkInfo.m_isQueryOk = true;
		} 
		catch (Exception e)  {
			apkInfo.m_isQueryOk = false;
		}
		
		return apkInfo;		
	}
	//获取apk 的详细资料的线程函数...
	public  Handler getApkInfoHandler = new Handler() {  
		
      @Override  
      public void handleMessage(Message msg) {  
    	  // On failure a dialog is shown whose OK button closes this page.
    	  if(  msg.what == MSG_GETAPKINFO_FAILED ) {
    		  DialogInterface.OnClickListener OkBtnListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						ApkInfoPage.this.finish();
					}
    		  };
    		 
    		 CommonOperation.MessageBox(ApkInfoPage.this, "温馨提示:", "获取该应用的详细信息失败!", OkBtnListener, null);		 
    	  } 
 
    	  if(  msg.what == MSG_GETAPKINFO_OK ) {
    		//获取apk 的基本信息...
    		  ApkInfoPage_ApkResult result = (ApkInfoPage_ApkResult)msg.obj;
    		  m_ApkNameTextView.setText(result.m_strApkName);
    		  m_ApkFileSize.setText("大小:" + result.m_strApkFileSize);
    		  m_ApkDownloadCount.setText("下载次数:" + result.m_strApkDownloadCount);
    		  m_ApkVersion.setText("版本:" + result.m_strApkVersion);
    		  m_ApkDescription.setText("    " + result.m_strApkDescription);
    		  //get down url and image url...
    		  m_strDownloadUrl = result.m_strApkDownUrl;  
    		  m_strImageUrl = result.m_strImgUrl;
    		  m_strApkName = result.m_strApkName;
    		  m_strApkFileSize = result.m_strApkFileSize;
    		  //get image bitmap..
    		  String	strImageUrl = result.m_strImgUrl;
    		  //获取应用的图标...
    		  String	strIconFileName = GetSoftIconDestPath(strImageUrl);
    		  // The icon is shown only if a cached file already exists at the derived path; this
    		  // page never downloads it.
    		  if (CommonOperation.IsFileExist(strIconFileName) ) {
  			    Drawable	drawable = Drawable.createFromPath(strIconFileName);  
  			    m_IconView.setBackgroundDrawable(drawable);
    		  }
    		  
    		  //this apk is in download list, set "download button disable".
    		  if( DownloadService.m_DataBase.IsHasThisTask(result.m_strApkDownUrl) ) {
    			  m_BtnDownload.setEnabled(false);
    		  } else {
    			  m_BtnDownload.setEnabled(true);
    		  }
    	  }  
          super.handleMessage(msg);  
      }  
  };  	
public Runnable getApkInfoRunnable = new Runnable(){
	  @Override  
      public void run() {  
		  String	strApkId = m_strApkId;
		  // The app id is appended to the info URL as the "id" query parameter.
		  String	strApkInfoUrl = APKINFO_URL + "?id=" + strApkId;
		  
		 //从web获取json字符串..
		 String strJson = CommonOperation.GetHtmlFromHttp(strApkInfoUrl);
		 // An empty reply after trimming is taken as a network failure.
		 strJson = strJson.trim();
		 
		 //网络连接失败...
		 if( strJson.length() <= 0 ) {
			 //网络连接失败，不再取图标信息...
			 //直接发送查询失败消息...
			 getApkInfoHandler.sendEmptyMessage(MSG_GETAPKINFO_FAILED);
			 return;			 
		 }
		 
		 //解析apk 信息...
		 ApkInfoPage_ApkResult	apkInfo = GetApkInfoJsonFromHtml( strJson );
		 if( !apkInfo.m_isQueryOk ) {
			 getApkInfoHandler.sendEmptyMessage(MSG_GETAPKINFO_FAILED);
			 return;
		 }
		 
		Message	msg = new Message();
		msg.what = MSG_GETAPKINFO_OK;
		msg.obj  = apkInfo;
		getApkInfoHandler.sendMessage(msg);  			  
	} 
	};

	 public void getApkInfoFromWebSite(){
		 // The fetch runs off the UI thread; results come back through getApkInfoHandler, which is
		 // created with the activity and handles messages on its thread.
		 Thread thread = new Thread(getApkInfoRunnable);  
		 thread.start();  
	 }  
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.apkinfopage);
    // The id comes from the extra that SoftListAdapter puts on the row-click intent.
    m_strApkId = (String)getIntent().getSerializableExtra("apkid");
    m_IconView = (ImageView)findViewById(R.id.apkInfoImage);
    
    m_ApkNameTextView  = (TextView)findViewById(R.id.apkname);
    m_ApkFileSize      = (TextView)findViewById(R.id.apksize);
    m_ApkDownloadCount = (TextView)findViewById(R.id.downloadCount);
    m_ApkVersion       = (TextView)findViewById(R.id.apkversion);
    m_ApkDescription   = (TextView)findViewById(R.id.descriptionText);
    m_WebView          = (WebView)findViewById(R.id.webView);
    m_BtnDownload      = (Button)findViewById(R.id.downbtn);
    
    //设置截图信息...
    m_WebView.loadUrl(APKIMGLIST_URL + "?id=" + m_strApkId);
    
    //返回页面的监听器...
	m_BtnGoBack = (Button)findViewById(R.id.backbtn);
	m_BtnGoBack.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			ApkInfoPage.this.finish();
		}	
	});
	
	//返回首页的监听器...
	m_BtnGoHome = (Button)findViewById(R.id.homepagebtn);
	m_BtnGoHome.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			EvrovikMainTab.m_pMainActivity.GoHomePage();
			ApkInfoPage.this.finish();
		}	
	});
    
	// The download listener is attached after the fetch starts, but it reads the URL and name
	// fields only at click time, after the handler may have filled them.
	getApkInfoFromWebSite();
	
	//下载按钮的监听器...
	m_BtnDownload.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
		  // Uses the static main activity reference, the same target SoftListAdapter reaches
		  // through its own static field.
		  EvrovikMainTab.m_pMainActivity.addDownloadTask(m_strImageUrl, m_strApkName, m_strDownloadUrl, m_strApkFileSize );
		  m_BtnDownload.setEnabled(false); 
		  Toast	toast = Toast.makeText(ApkInfoPage.this,"任务已经被添加到任务列表!", Toast.LENGTH_LONG);
		  toast.setGravity(0, 50, 20);
		  toast.show();
		  //发出刷新消息...
		  Intent	intent = new Intent();
		  // Same broadcast as the list's download button, so the soft list refreshes and the new
		  // task's row shows as in progress.
		  intent.putExtra("msg", IDownloadService.REFRESH_SOFT_LIST);
		  intent.setAction("android.intent.action.downmsg");
		  sendBroadcast(intent);
			}	
		  });
   }
 }
