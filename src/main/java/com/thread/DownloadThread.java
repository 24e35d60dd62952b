/*
 * Downloads one file over HTTP on its own thread, resuming from a partial .tmp file and renaming
 * it when finished. run first follows redirects with GetRealDownloadUrl, takes the stored
 * destination name from the service and measures the full size with GetUrlFileSize. It then opens
 * the temp file at its end and requests the remaining bytes with a Range header. Start, progress,
 * completion and errors are posted as Messages to the manage page's handlers and mirrored into the
 * download service, both reached through static fields of the main tab. m_isStop is checked
 * between steps and after each chunk.
 */
package com.thread;

import android.os.Message;

import com.evrovik.EvrovikMainTab;
import com.common.CommonOperation;
import com.service.DownloadService;
import com.service.IDownloadService;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread extends Thread {
	public String m_strDownloadUrl = "";
	public String m_strRealDownloadUrl = "";
	public String m_strDestFileName = "";
	public String m_strTmpDestFileName = "";
	public DownloadService m_DownloadService = null;
	public InputStream m_serverHttpFileStream = null;
	/**
	 * Set from another thread to cancel; volatile so this thread sees the change. Stopping leaves
	 * the .tmp file in place.
	 */
	public volatile boolean m_isStop = false;
	
	/**
	 * Names built here come from the unresolved URL. run replaces them with the name the service
	 * stores, or with one derived from the resolved URL.
	 */
	public DownloadThread(String strDownloadUrl,DownloadService aDownloadService){
		m_strDownloadUrl = strDownloadUrl;
		m_strDestFileName = GetDestApkPathName(m_strDownloadUrl)+".apk";
		m_strTmpDestFileName = GetDestApkPathName(m_strDownloadUrl)+".tmp";
		m_DownloadService = aDownloadService;
	}
	
	/**
	 * Errors are dropped when no manage page exists. Otherwise the struct carries the original
	 * URL, not the resolved one, so the page can match it to its task.
	 */
	public void reportError(String strErrorInfo){
		if(EvrovikMainTab.m_ManagePage!=null){
			IDownloadService.NotifyErrorStruct NotifyErrorStruct = new IDownloadService.NotifyErrorStruct();
			NotifyErrorStruct.strError = strErrorInfo;
			NotifyErrorStruct.strUrl = m_strDownloadUrl;
			Message msg = new Message();
			msg.obj = NotifyErrorStruct;
			msg.what = IDownloadService.ERROR_DOWNLOAD;
			EvrovikMainTab.m_ManagePage.reciveDownloadErrorHandler.sendMessage(msg);
		}
	}
	/**
	 * Posts the percentage keyed by the original URL to the progress handler; nothing is sent
	 * without a manage page.
	 */
	public void reportProgress(int iProgress){
		if(EvrovikMainTab.m_ManagePage!=null){
			IDownloadService.NotifyProgressStruct NotifyProgressStruct = new IDownloadService.NotifyProgressStruct();
			NotifyProgressStruct.strUrl = m_strDownloadUrl;
			NotifyProgressStruct.iProgress = iProgress;
			Message msg = new Message();
			msg.obj = NotifyProgressStruct;
			msg.what = IDownloadService.DOWNLOAD_PROGRESS;
			if(EvrovikMainTab.m_ManagePage!=null)
				EvrovikMainTab.m_ManagePage.reciveProgressHandler.sendMessage(msg);
		}
	}    
	public void reportBeginDownload(){
		if(EvrovikMainTab.m_ManagePage!=null){
			Message msg = new Message();
			msg.obj = m_strDownloadUrl;
			msg.what = IDownloadService.BEGIN_DOWNLOAD;
			EvrovikMainTab.m_ManagePage.reciveProgressHandler.sendMessage(msg);
		}
	} 
	
	/**
	 * The service marks the task complete before the COMPLETE_DOWNLOAD message is posted to the
	 * page.
	 */
	public void reportCompleteDownload(){
		if(EvrovikMainTab.m_IDownloadService!=null)
			EvrovikMainTab.m_IDownloadService.setTaskDownloadCommpleteByUrl(m_strDownloadUrl);
		if(EvrovikMainTab.m_ManagePage!=null){
			Message msg = new Message();
			msg.obj = m_strDownloadUrl;
			msg.what = IDownloadService.COMPLETE_DOWNLOAD;
			EvrovikMainTab.m_ManagePage.reciveProgressHandler.sendMessage(msg);
		}
	} 
	
	public void run() {
    	reportBeginDownload();
        // The size probe, the Range request and any derived file name below all use this resolved
        // address.
        m_strRealDownloadUrl = GetRealDownloadUrl(m_strDownloadUrl);
        if(m_isStop)
        	return;
        if(EvrovikMainTab.m_IDownloadService==null)
        	return;
        
        //重新确定文件名称
		m_strDestFileName = EvrovikMainTab.m_IDownloadService.getTaskDestFileNameByUrl(m_strDownloadUrl);
		if(m_strDestFileName.length()==0){
			m_strDestFileName = GetDestApkPathName(m_strRealDownloadUrl);
			EvrovikMainTab.m_IDownloadService.setTaskDestFileNameByUrl(m_strDownloadUrl,m_strDestFileName);
		}
		m_strTmpDestFileName = m_strDestFileName + ".tmp";
 
        
        m_strRealDownloadUrl = m_strRealDownloadUrl.trim();
        if(m_strRealDownloadUrl.length()==0){
        	reportError("获取软件真实下载地址出错!");
        	return;
        }
        // This is a separate request for the full Content-Length. It yields -1 when the header is
        // missing or the request fails.
        long lTotalFileSize = GetUrlFileSize(m_strRealDownloadUrl);
        if(m_isStop)
        	return;
        
        RandomAccessFile oSavedFile = null;
        long iTmpFileSize;
    	try {
			// Mode rw creates the file if absent. Seeking to its length makes writes append, so
			// iTmpFileSize is also the count of bytes already held.
			oSavedFile = new RandomAccessFile(m_strTmpDestFileName,"rw");
			iTmpFileSize = oSavedFile.length();
			oSavedFile.seek(iTmpFileSize);
    	} catch (Exception e) {
    		if(oSavedFile!=null){
				try {
					oSavedFile.close();
				} catch (IOException e1) {
				}
    		}
			reportError("打开本地文件出错，所以不能写入，请检查你的SD卡是否有足够空间，如果有足够空间请重启手机再试!");
			return;
		}
        if(m_isStop){
        	try {
				oSavedFile.close();
			} catch (IOException e) {
			}
            return;
        }
        //通告
        double dbProgress = ((double)iTmpFileSize)/lTotalFileSize;
        int ProgressValue = (int)(100*dbProgress);
        reportProgress(ProgressValue);
        
        URL Url = null;
        try{
        	Url = new URL(m_strRealDownloadUrl);
        }catch (MalformedURLException e){
        	try {
				oSavedFile.close();
			} catch (IOException e1) {
			}
        	reportError("链接服务器失败!");
        	return;
        }
        if(m_isStop){
        	try {
				oSavedFile.close();
			} catch (IOException e) {
			}
        	return;
        }
        
        //链接服务器
        HttpURLConnection httpConnection = null;
        try {
			httpConnection = (HttpURLConnection)Url.openConnection();
		} catch (IOException e) {
			try {
				oSavedFile.close();
			} catch (IOException e1) {
			}
        	reportError("链接服务器失败!");
			return;
		}
        
        //发送断点续传指令
        httpConnection.setRequestProperty(	"User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET4.0C; .NET4.0E; doyo 2.0.2)");
        // Requests only the bytes from the saved length onward, e.g. bytes=500- after 500 saved
        // bytes, or bytes=0- for a new file.
        String strRange = "bytes=" + iTmpFileSize + "-";
        httpConnection.setRequestProperty(	"RANGE", strRange);
        String fileName = m_strRealDownloadUrl.substring(m_strRealDownloadUrl.lastIndexOf("/"));
        httpConnection.setRequestProperty("GET",  "/" + fileName + " HTTP/1.1");
        httpConnection.setRequestProperty(	"Connection", "Keep-Alive");
        httpConnection.setRequestProperty(	"Accept", "image/gif,image/x-xbitmap,application/msword,*/*");
        
        //获取真实下载地址输入流
        try {
        	m_serverHttpFileStream = httpConnection.getInputStream();
        	//服务器不支持断点续传时发回整个文件, 从头写起
        	if(iTmpFileSize>0 && httpConnection.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL){
        		oSavedFile.setLength(0);
        		iTmpFileSize = 0;
        	}
		} catch (IOException e) {
			try {
				oSavedFile.close();
			} catch (IOException e1) {
			}
        	reportError("断点续传指令发送失败!");
			return;
		}
        
        if(m_isStop){
        	try {
				oSavedFile.close();
				httpConnection.disconnect();
			} catch (IOException e) {
			}
        	return;
        }

        //开始读取下载
    	//缓存读取数据
        byte[] bReadBuffer = new byte[2000];
        //开始读取
        int iRead = 0;
    	// Reads up to 2000 bytes at a time. A read of -1 ends the stream, after which the temp
    	// file is closed, moved to its final name and completion is reported.
    	while(true){
    		try {
    			iRead = m_serverHttpFileStream.read(bReadBuffer, 0, 2000);
    			if(iRead<=0){
    				try {
    					oSavedFile.close();
    				} catch (IOException e) {
    					return;
    				}
    				try {
    					m_serverHttpFileStream.close();
    				} catch (IOException e) {
    				}
    				httpConnection.disconnect();
    				CommonOperation.MoveFile(m_strTmpDestFileName,m_strDestFileName);
    				reportCompleteDownload();
    				super.run();
    				return;
    			}
    			oSavedFile.write(bReadBuffer, 0, iRead);
    			
    			// Progress counts all bytes in the file, not just this session's, so a resumed
    			// download continues from its earlier percentage.
    			iTmpFileSize += iRead;
    			dbProgress = ((double)iTmpFileSize)/lTotalFileSize;
    	        ProgressValue = (int)(100*dbProgress);
    	        reportProgress(ProgressValue);
    	        
    	        //通知完成进度
    	        if(EvrovikMainTab.m_IDownloadService!=null)
    	        	EvrovikMainTab.m_IDownloadService.setTaskProgressByUrl(m_strDownloadUrl,ProgressValue,false);
    	        
    	        //检查是否停止
    	        if(m_isStop)
    	        	break;
    		} catch (IOException e) {
				// On a read or write failure both streams are closed and the error reported. The
				// partial temp file stays for a later resume.
				try {
					m_serverHttpFileStream.close();
				} catch (IOException e1) {
				}
				try {
					oSavedFile.close();
				} catch (IOException e1) {
				}
				reportError("从服务器获取文件失败!");
    			m_serverHttpFileStream = null;
    			return;
    		}
    	}
        //已停止，关闭连接
        try {
      		// Reached only through the stop check inside the loop. The temp file is kept so a new
      		// thread can resume from it.
      		oSavedFile.close();
			httpConnection.disconnect();
			m_serverHttpFileStream.close();
		} catch (IOException e) {
		}
	}

    //通过下载连接获取真实下载连接
	public static String GetRealDownloadUrl(String strDownloadUrl){
		// Returns an empty string if the URL is malformed or the request fails, which run reports
		// as an error.
		String strRealUrl = "";
    	URL url = null;
		try {
			url = new URL(strDownloadUrl);
		} catch (MalformedURLException e) {
			return strRealUrl;
		}
        HttpURLConnection conn = null;
        try {
			conn = (HttpURLConnection) url.openConnection();
	        // getResponseCode sends the request, and HttpURLConnection follows redirects by
	        // default. getURL afterwards therefore gives the final address.
	        conn.getResponseCode();
		} catch (IOException e) {
			return strRealUrl;
		}
		strRealUrl = conn.getURL().toString();
        conn.disconnect();
        return strRealUrl;
	}
	
	public static long GetUrlFileSize(String strDownloadUrl){
		// Returns -1 when the URL is malformed, the connection cannot be opened or no
		// Content-Length header is sent.
		long lRet = -1;
    	URL url = null;
		try {
			url = new URL(strDownloadUrl);
		} catch (MalformedURLException e) {
			return lRet;
		}
		URLConnection connection = null;
		try {
			connection = url.openConnection();
		} catch (IOException e) {
			return lRet;
		}
		// Reading a header field makes the connection send its request. Only the headers are used
		// before disconnecting.
		String strFileSize = connection.getHeaderField("Content-Length");
		((HttpURLConnection)connection).disconnect();
		if(strFileSize==null)
			return lRet;
		lRet = Long.parseLong(strFileSize);
		return lRet;
	}
	
    public static String GetDestApkPathName(String strDownloadUrl){
    	String strFileName = strDownloadUrl;
    	//替换
    	strFileName = strFileName.replaceAll("\\\\","");
    	strFileName = strFileName.replaceAll("\\/","");
    	strFileName = strFileName.replaceAll("\\?","");
    	strFileName = strFileName.replaceAll("http\\:","");
    	strFileName = strFileName.replaceAll("www\\.softhub\\.exampleproductdown","");
    	return CommonOperation.GetSoftApkPath() + "/"+strFileName;
    }	
}
