/*
 * Keeps two global switches, whether icons may be downloaded and whether download notifications
 * are allowed, and stores them in profile.ini under the profile path. LoadFromFile and SaveToFile
 * both create that directory first and use the same section and key names. A save followed by a
 * load therefore returns the same values.
 */
package com.taltarex;

import com.common.CommonOperation;

import java.io.File;

public class MyAppSetting {
	
	public static boolean m_isAllowDownIcon = true;
	public static boolean m_isAllowDownNotify = true;
	
	public static void LoadFromFile(){
		String strProfilePath = CommonOperation.GetProfilePath();
		File fileDirectory = new File(strProfilePath);
		if(!fileDirectory.exists())
			fileDirectory.mkdirs();
		String strProfilePathName = strProfilePath+"/profile.ini";
		//获取是否允许下载图标
		String strAllowDownIcon = IniReaderNoSection.GetPrivateProfileString(strProfilePathName, "ICON_BUFFER", "is_allow_down_icon", "true");
		// Only the exact text "true" turns the option on. A missing key gives the default "true",
		// and any other value gives false.
		if(strAllowDownIcon.equals("true"))
			m_isAllowDownIcon = true;
		else
			m_isAllowDownIcon = false;
		//获取是否允许下载通知
		strAllowDownIcon = IniReaderNoSection.GetPrivateProfileString(strProfilePathName, "NOTIFY", "is_allow_down_notify", "true");
		if(strAllowDownIcon.equals("true"))
			m_isAllowDownNotify = true;
		else
			m_isAllowDownNotify = false;
	}
	
	/**
	 * Booleans are written as "true" or "false", which are the only forms LoadFromFile reads back
	 * unchanged.
	 */
	public static void SaveToFile(){
		String strProfilePath = CommonOperation.GetProfilePath();
		File fileDirectory = new File(strProfilePath);
		if(!fileDirectory.exists())
			fileDirectory.mkdirs();
		String strProfilePathName = strProfilePath+"/profile.ini";
		//保存是否允许下载图标
		IniReaderNoSection.WritePrivateProfileString(strProfilePathName, "ICON_BUFFER", "is_allow_down_icon", m_isAllowDownIcon+"");
		//保存是否允许下载通知
		IniReaderNoSection.WritePrivateProfileString(strProfilePathName, "NOTIFY", "is_allow_down_notify", m_isAllowDownNotify+"");
	}
}
