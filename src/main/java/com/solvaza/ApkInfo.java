package com.solvaza;

public class ApkInfo {
	public String strApkImageUrl = "";	//软件图标地址
	public String strApkName = "";		//软件名称
	public String strApkFileSize = "";	//软件大小
	public String strApkDownloadUrl = "";		//软件下载地址
	public String strApkDownloadCount = "";	//软件下载量
	public String strApkId = "";		//软件id
}
