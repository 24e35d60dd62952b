/*
 * Fetches an icon image for a list row on a pool thread and hands the decoded Drawable back
 * through a callback. loadDrawable stores the URL, row holder and callback in fields, then submits
 * work to the shared pool. runnable calls GetSoftIcon, which reads the cached file or downloads
 * it, and posts the result to handler, which calls the callback. Icons are cached on disk under a
 * name derived from the URL. A partial download stays in a temporary file and is resumed on the
 * next attempt.
 */
package com.brateTia;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.CymeRo.SoftListAdapter;
import com.common.CommonOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

public class AsyncImageLoader {

	public String m_strImageUrl = "";
	
	public SoftListAdapter.ViewHolder m_holder = null;
	public ImageCallback m_ImageCallBack = null;					// 接口对象
	public Thread m_Thread = null;
	public Drawable m_Drawable = null;
	
	public ExecutorService m_ThreadPool = null;
	
	
	public AsyncImageLoader(ExecutorService _ThreadPool)
	{
		m_ThreadPool = _ThreadPool;
	}
	public interface ImageCallback {
		public  void imageLoaded(Drawable drawable, SoftListAdapter.ViewHolder holder, String imageUrl);	
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the loader, and the callback runs there. A message with what 1 carries the Drawable,
	 * which is null when GetSoftIcon failed.
	 */
	public Handler handler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
            if (msg.what == 1)
            {
            	m_ImageCallBack.imageLoaded(( Drawable) msg.obj, m_holder, m_strImageUrl);

            }
        }
    };
    
    public void loadDrawable(final String strImageUrl, final SoftListAdapter.ViewHolder holder, ImageCallback imageCallBack) 
	{
		m_strImageUrl = strImageUrl;
		m_holder = holder;
		m_ImageCallBack = imageCallBack;
		
		// The Thread is only used as a Runnable: the pool calls its run, which executes runnable
		// on a pool worker.
		m_Thread = new Thread(runnable);
		m_ThreadPool.submit(m_Thread);

	}
	
	public Runnable runnable = new Runnable() {
		public void run() {
			
			m_Drawable = GetSoftIcon(m_strImageUrl);
		
			Message message = handler.obtainMessage(1, m_Drawable);
	        handler.sendMessage(message);
		}
	};
	
	public static String GetSoftIconDestPath(String strImageUrl)
	{
		String strFileName;
		strFileName = strImageUrl;
		strFileName = strFileName.replaceAll("\\\\", "");
		strFileName = strFileName.replaceAll("\\/", "");
		strFileName = strFileName.replaceAll("\\?", "");
		strFileName = strFileName.replaceAll("http\\:", "");
		strFileName = strFileName.replaceAll("www\\.appstore\\.exampleproductdown", "");
		strFileName = CommonOperation.GetSoftIconBufferPath() + "/" + strFileName;
		
		return strFileName;
	}
	public Drawable GetSoftIcon(String strImageUrl)
	{
		String strDestFileName = GetSoftIconDestPath(strImageUrl);
		// Bytes go to this side file and are moved to the final name only after a complete read,
		// so the final file exists only for a finished icon.
		String strDestTmpFileName = strDestFileName + ".img";
		
		
		if(CommonOperation.IsFileExist(strDestFileName))
		{
			return Drawable.createFromPath(strDestFileName);
		}
		else
		{
			// Each failure path below returns null and leaves the temporary file in place, so the
			// next request resumes from the bytes already saved.
			RandomAccessFile oSavedFile = null;
			long iTmpFileSize;
			try
			{
				// 使用RandomAccessFile打开文件参与读写
				oSavedFile = new RandomAccessFile(strDestTmpFileName, "rw");
				iTmpFileSize = oSavedFile.length();
				// Writing continues after any earlier partial download, and the same length is
				// sent below as the start of the Range header.
				oSavedFile.seek(iTmpFileSize);
			}
			catch(Exception e)
			{
				if(oSavedFile != null)
				{
					try
					{
						oSavedFile.close();
					}
					catch (IOException e1)
					{
					}
				}
				
				return null;
			}
			
			URL myURL = null;
			try
			{
				myURL = new URL(strImageUrl);
				
			}
			catch (MalformedURLException e)
			{
				try
				{
					oSavedFile.close();
				}
				catch (IOException e1)
				{
					
				}
				return null;
			}
			
			HttpURLConnection httpConnection = null;	
			try
			{
				httpConnection = (HttpURLConnection) myURL.openConnection();
				
			}
			catch (IOException e)
			{
				try
				{
					oSavedFile.close();
				}
				catch (IOException e1)
				{
					
				}
				return null;
			}
			
			httpConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET4.0C; .NET4.0E; doyo 2.0.2)");
			httpConnection.setRequestProperty("RANGE", "bytes=" + iTmpFileSize + "-");  //设置断点续传位置
			InputStream input;
			
			try
			{
				input = httpConnection.getInputStream();
				// 服务器不支持断点续传时发回整个图标, 从头写起
				if(iTmpFileSize > 0 && httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				{
					// When setLength cuts the file below the current offset, the offset also moves
					// to zero, so the full body overwrites the stale bytes.
					oSavedFile.setLength(0);
				}
				
			}
			catch (IOException e1)
			{
				try
				{
					oSavedFile.close();
				}
				catch (IOException e)
				{
					
				}
				httpConnection.disconnect();
				return null;
			}
			
			int iByteRead = 0;
			byte[] bReadBuffer = new byte[1024];
	        
	        try
			{
	        	// Copies in chunks of up to 1024 bytes, appending from the resumed offset.
	        	while((iByteRead = input.read(bReadBuffer, 0, 1024)) > 0)
				{
					oSavedFile.write(bReadBuffer, 0, iByteRead);
				}
				
			}
			catch (IOException e)
			{
				try
				{
					input.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				try
				{
					oSavedFile.close();
				}
				catch (IOException e1)
				{
					
				}
				httpConnection.disconnect();
				return null;
			}
			
			try
			{
				input.close();
			}
			catch (IOException e)
			{
			}
			httpConnection.disconnect();
			
			try
			{
				oSavedFile.close();
			}
			catch (IOException e)
			{
				return null;
			}
				
			// Reached only after the stream ended and the file closed without error.
			CommonOperation.MoveFile(strDestTmpFileName, strDestFileName);
			return Drawable.createFromPath(strDestFileName);
			
		}
		
	}
}
