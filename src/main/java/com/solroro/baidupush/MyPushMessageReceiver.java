/*
 * Handles push-service callbacks for the app. On a successful bind it sets the bind flag, keeps
 * the user and channel ids, and, if a network is available, starts a background task that posts
 * them to the server operation "notifiPushUser" along with the saved party id, a device type and a
 * language code. The task builds its JSON on the UI thread in onPreExecute, sends it in
 * doInBackground, and shows any server message as a toast in onPostExecute. The ids, context and
 * preferences sit in receiver fields that the inner task reads, so onBind must fill them before it
 * runs the task. Unbinding clears the bind flag, and the other callbacks do nothing.
 */
package com.solroro.baidupush;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.solroro.function.comFunction;
import com.solroro.main.R;
import com.solroro.main.homeActivity;
import com.solroro.pref.sPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	private String mChannelId ;
	private String mUserId;
	private Context mContext;
	private sPreferences isPreferences;
    /**
     * 调用PushManager.startWork后，sdk将对push
     * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
     * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
     * 
     * @param context BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid 应用id。errorCode非0时为null
     * @param userId 应用user id。errorCode非0时为null
     * @param channelId 应用channel id。errorCode非0时为null
     * @param requestId 向服务端发起的请求id。在追查问题时有用；
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
    	 	// The preferences are created before the errorCode check because the task reads the
    	 	// party id, login, password and language through this field.
    	 	isPreferences=new sPreferences(context);
	       if(errorCode==0){
	        // 绑定成功，设置已绑定flag，可以有效的减少不必要的绑定请求
	        if (errorCode == 0) {
	            Utils.setBind(context, true);
	        }
	        // 传给服务器
	        mUserId=userId;
	        mChannelId=channelId;
	        mContext=context;
	        if(!comFunction.isWiFi_3G(context)){
	    		comFunction.toastMsg(mContext.getString(R.string.err_not_netlink),context);		
	    	}else{
	    		// Only one upload runs at a time. The field stays non-null while a task runs and
	    		// is reset in onPostExecute, so a repeated bind during an upload starts nothing.
	    		if (iNotifiPushUserTask == null) {
	    			iNotifiPushUserTask = new NotifiPushUserTask();
	    			iNotifiPushUserTask.execute();
	    		}
    	}
        }
    }

    /**
     * 接收透传消息的函数。
     * 
     * @param context 上下文
     * @param message 推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
		Log.i("","tag ssmsg==ss=");
    }

    /**
     * 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
     * 
     * @param context 上下文
     * @param title 推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
    }

    /**
     * setTags() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param sucessTags 设置成功的tag
     * @param failTags 设置失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param sucessTags 成功删除的tag
     * @param failTags 删除失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
     * @param tags 当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
    }

    /**
     * PushManager.stopWork() 的回调函数。
     * 
     * @param context 上下文
     * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        // 解绑定成功，设置未绑定flag，
        if (errorCode == 0) {
            // Only a successful unbind clears the flag. If the unbind fails, the flag stays set.
            Utils.setBind(context, false);
        }
    }

    // 用来初始状态下的ui
    private void updateContent(Context context, String content) {
        // Appends one timestamped line to the shared Utils.logStringCache, adding a newline only
        // if earlier text exists, then opens homeActivity. For example, cache "a" plus content "b"
        // at 09:05:03 becomes "a\n09-05-03: b".
        String logText = "" + Utils.logStringCache;
        if (!logText.equals("")) {
            logText += "\n";
        }
        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
        logText += sDateFormat.format(new Date()) + ": ";
        logText += content;

        Utils.logStringCache = logText;
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), homeActivity.class);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
    }
    private NotifiPushUserTask iNotifiPushUserTask;
	private class NotifiPushUserTask extends
			AsyncTask<String, Void, String> {
		
		/**
		 * errorString is set on the background thread and read on the UI thread in onPostExecute.
		 * A non-null value means a server message is waiting to be shown.
		 */
		String errorString = null;
		JSONObject js_input = null;
		
		@Override
		protected void onPreExecute() {
			errorString = null;
			js_input = new JSONObject();
			// Any exception while filling the JSON is swallowed, so the upload still runs with
			// whatever fields were already set.
			try{
			// partyId comes from the saved "m_id" and is an empty string when nothing is saved.
			js_input.put("partyId", isPreferences.getSp().getString("m_id", ""));
			js_input.put("userId", mUserId);
			js_input.put("channelId", mChannelId);
			js_input.put("deviceType","3");

			// The language code is "1" when defaultLanguage is "zh" or not saved, since the
			// default is "zh", and "2" for any other value.
			if (isPreferences.getSp().getString("defaultLanguage", "zh")
					.equals("zh")) {
				js_input.put("language","1");
			} else {
				js_input.put("language","2");
			}
			} catch (Exception ex) {
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Sends with the saved login id and password, each an empty string if absent. The
			// returned array is read only at indices 0 to 2.
			String resData[]=comFunction.getDataFromServer_P(mContext,"notifiPushUser",js_input,
				isPreferences.getSp().getString("m_loginid", ""), isPreferences
				.getSp().getString("m_password", ""),"2"); 
			Log.i("","tag sssss563="+resData[2]);
			// The text is kept for the toast only when resData[0] is "0" and resData[1] is
			// non-null. Any other result shows nothing.
			if(resData[0].equals("0")&&resData[1]!=null){
				errorString = resData[1];
			}
			
			// The return value is unused, because the outcome reaches onPostExecute through
			// errorString.
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {  
			// The field is cleared first, so a later bind can start a new upload even if the toast
			// throws.
			iNotifiPushUserTask = null; 
			try{
				
				if (errorString != null) {
					comFunction.toastMsg(errorString,mContext);
					errorString = null;
				}
				
			} catch (Exception ex) {
			}
		}
	}
}
