/*
 * Settings screen with two switches and icon-cache statistics. Each switch writes its state into a
 * static MyAppSetting field and saves it at once. The cache directory's file count and total size
 * are computed on a worker thread, stored in fields and shown through loadCacheHandler.
 * loadCancheData and loadSetting are rerun in onStart, onRestart and onResume, while onCreate must
 * first look up the views through InitWaitView. The clear button asks for confirmation, deletes
 * the cached icons and counts again.
 */
package com.evrovik;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.common.CommonOperation;
import com.control.OnChangedListener;
import com.control.SlipButton;
import com.taltarex.MyAppSetting;

import java.io.File;

public class SettingPage extends Activity{
	
	/**
	 * The waiting view is visible while a count runs and the info view after it ends;
	 * loadCancheData and loadCacheHandler swap them.
	 */
	public View		m_waitCaclCacheView = null;
	public View		m_CancheInfoView = null;
	
	/**
	 * Written by the counting thread and read by loadCacheHandler once its message arrives.
	 */
	public long		m_lFileCount = 0;
	public long		m_lTotalFileSize = 0;
	
	public TextView	m_FileCountTextView = null;
	public TextView	m_TotalFileSizeView = null;
	
	public Button		m_ClearIconCancheBtn = null;  	
	public SlipButton	m_BtnAllowDownIcon = null;
	public SlipButton	m_BtnAllowDownNotify = null;
	
	public Button		m_backBtn = null;
		
	
	/**
	 * A return to this page passes through onRestart, onStart and onResume, so three counting
	 * threads start one after another.
	 */
	@Override
	protected void onStart() {
		
		loadCancheData();
		loadSetting();
		
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		
		loadCancheData();
		loadSetting();
		
		super.onRestart();
	}
	
	
	@Override
	protected void onResume() {
		
		loadCancheData();
		loadSetting();
		
		super.onResume();
	}
	
	public void loadSetting()
	{
		// Pushes the stored static values into the switches so they match any change made
		// elsewhere since the last display.
		m_BtnAllowDownIcon.SetChecked(MyAppSetting.m_isAllowDownIcon);
		m_BtnAllowDownNotify.SetChecked(MyAppSetting.m_isAllowDownNotify);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingpage);
		
		m_backBtn = (Button)findViewById(R.id.backBtn);
		m_backBtn.setOnClickListener(new View.OnClickListener(){

			//返回
			public void onClick(View arg0) {
				
				SettingPage.this.finish();
			}
			
		} 
		); 
		
		
		m_BtnAllowDownIcon = (SlipButton)findViewById(R.id.allowdownicon);
		m_BtnAllowDownIcon.SetOnChangedListener(new OnChangedListener(){
			public void OnChanged(boolean CheckState) {
				// The value is read back from the switch rather than from CheckState, and the
				// whole settings store is saved on every toggle.
				MyAppSetting.m_isAllowDownIcon = m_BtnAllowDownIcon.GetChecked();
				MyAppSetting.SaveToFile();
			}
		});
		
		m_BtnAllowDownNotify = (SlipButton)findViewById(R.id.allowdownnotify);
		m_BtnAllowDownNotify.SetOnChangedListener(new OnChangedListener(){
			public void OnChanged(boolean CheckState) {
				MyAppSetting.m_isAllowDownNotify = m_BtnAllowDownNotify.GetChecked();
				MyAppSetting.SaveToFile();
			}
		});
		
		m_FileCountTextView = (TextView)findViewById(R.id.iconfilescount);
		m_TotalFileSizeView = (TextView)findViewById(R.id.iconfilessize);
		m_ClearIconCancheBtn = (Button)findViewById(R.id.clearIconCancheBtn);
		m_ClearIconCancheBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				
				DialogInterface.OnClickListener OnOK = new DialogInterface.OnClickListener() {         		
	                public void onClick(DialogInterface arg0, int arg1) {             	 
	              	  // Deletes everything under the icon buffer path, then recounts so the shown
	              	  // totals drop.
	              	  File file = new File(CommonOperation.GetSoftIconBufferPath());
	                  CommonOperation.deleteAllFiles(file);
	                  
	                  loadCancheData();
	                }
	            };
	            
	            // Cancel only closes the dialog.
	            DialogInterface.OnClickListener OnCancel =  new DialogInterface.OnClickListener() {             		
	                public void onClick(DialogInterface arg0, int arg1) {             	 
	             	  
	                }
	            };
	        
	            CommonOperation.MessageBox(SettingPage.this, "温馨提示:", "你是否要删除所有缓存在你的手机上的图标?", OnOK, OnCancel);	
			}
			
		} 
		); 
		
		// Must run before any loadCancheData call, because it assigns the waiting and info views
		// that method toggles; onStart always follows onCreate, so it does.
		InitWaitView();
		loadSetting();
	}
	
	public void loadCancheData()
	{
		m_waitCaclCacheView.setVisibility(View.VISIBLE);
		m_CancheInfoView.setVisibility(View.GONE);
		
		// 开始线程
 		Thread thread = new Thread(new Runnable(){     
 		
		 @Override
		 public void run() {  
			 
	    	        // Runs off the UI thread because counting and sizing a large directory can
	    	        // take a while.
	    	        String strIconBufferDir = CommonOperation.GetSoftIconBufferPath();
	    	        
	    	        m_lFileCount = CommonOperation.GetFileCountInDir(strIconBufferDir);
	    	        m_lTotalFileSize = CommonOperation.getFileSize(new File(strIconBufferDir));
			        
			        Message msg = new Message();
                    msg.what = 1; 
                    SettingPage.this.loadCacheHandler.sendMessage(msg);
			 	
		 }
		});
 	
		thread.start();
	}
	
	public 	Handler	loadCacheHandler = new Handler() {   
 	      @Override   
	      public void handleMessage(Message msg) {   
	         
	    	 // Only message 1 is sent; the size is passed to formatFileSize as a decimal string.
	    	 if( msg.what == 1 )
	    	 {
	    		 
	    		 m_FileCountTextView.setText("总文件个数:" + m_lFileCount + "个");
	    		 m_TotalFileSizeView.setText("总文件大小:" + CommonOperation.formatFileSize("" + m_lTotalFileSize));
	    		 
	    		 m_waitCaclCacheView.setVisibility(View.GONE);
	    		 m_CancheInfoView.setVisibility(View.VISIBLE);
	    	 }
	      }
	};
	
	//初始化等待显示
	public void InitWaitView()
    {
	    //  显示动态图标 
        GifView gifView = (GifView) findViewById(R.id.waitgifobj);
     
        gifView.setGifImage(R.drawable.loading);
        gifView.setShowDimension(40, 40); 
        gifView.setGifImageType(GifView.GifImageType.COVER); 
        
        // The waiting view stays visible until the first count finishes.
        this.m_waitCaclCacheView = findViewById(R.id.iconcachewaitdiv);
        this.m_CancheInfoView = findViewById(R.id.iconcachediv);
    }
}
