package com.solroro.download;

/**
 * 下载类 返回码
 * 
 */
public class Conf {
	
	/**
	 * 20*1000 = 20 seconds.
	 */
	public final static int NET_TIMEOUT_CONNECT = 20*1000;//公共设置连接服务器的超时时间，单位毫秒
	/**
	 * DownloaderAsync passes this value to setConnectTimeout and setReadTimeout: 5*1000 = 5 seconds.
	 */
	public final static int NET_TIMEOUT_READ = 5*1000;//公共设置从服务器读取的超时时间，单位毫秒
	public final static int TRUE = 1;// 公共返回 是 
	public final static int FALSE = 0;// 公共返回 否
	public final static int MSG_STATECHANGED = 9;//下载模块 状态改变
	public final static int State_DOWNLOAD  = 1;//下载模块 下载保存状态值
	public final static int State_PAUSE  = 2;//下载模块 手动暂停状态值
	public final static int State_PAUSE_S  = 22;//下载模块 手动暂停状态值
	public final static int State_FINISH  = 3;//下载模块 完成状态值
	public final static int State_CANCEL  = 4;//下载模块 删除数据库
	public final static int State_WAITTASK  = 5;//下载模块 等待
	public final static int State_FILEERROR  = 6;//下载模块 FILE IO交换
	public final static int State_CANCELING  = 7;//下载模块 取消
	public final static int RETRY_TIMES  = 3;//下载模块 尝试次数
	
}
