/*
 * Feeds a list view with download rows, each built from one HashMap: an image, a state text, a
 * name, a percentage with a matching progress bar, a completed/total size and a selection mark.
 * The constructor copies the given items into the adapter's own ArrayList, which clearList and
 * updataList then change in place. getView reads that list by position and reuses rows through a
 * ViewHolder kept as the row's tag. Images go through setViewImage, which either sets a resource
 * id or hands the value to an AsyncImageLoader.
 */
package com.solroro.wgt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solroro.function.comFunction;
import com.solroro.main.R;
import com.solroro.main.SBApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadBaseAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<HashMap<String, Object>> mList = null;
	private int mResource = 0;	
	private LayoutInflater mInflater = null;	
	private String mSavePath = null;
	private AsyncImageLoader mAsyncImageLoader = null;
	private ViewHolder viewHolder = null;
	
	public DownloadBaseAdapter(SBApplication mSBApplication, Context context, List<HashMap<String, Object>> items,
			int resource, String savePath) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The list is copied, so later changes to the caller's list are not seen. Only clearList
		// and updataList change what is shown, and the list view redraws only after
		// notifyDataSetChanged.
		mList = new ArrayList<HashMap<String, Object>>();
		mList.addAll(items);
		
		mResource = resource;		
		mSavePath = savePath;
		
		mAsyncImageLoader = new AsyncImageLoader(mSBApplication);
	}
	
	/*清空*/
	public void clearList(){
		mList.clear();
	}
	
	/*更新*/
	public void updataList(List<HashMap<String, Object>> movieInfos){
		mList.addAll(movieInfos);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
			// Views are looked up once per inflated row and kept in the tag, so recycled rows skip
			// findViewById.
			viewHolder = new ViewHolder();
			viewHolder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
			viewHolder.tv_state_str = (TextView) convertView.findViewById(R.id.tv_state_str);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			viewHolder.pb_dload = (ProgressBar) convertView.findViewById(R.id.pb_dload);
			viewHolder.tv_percent = (TextView) convertView.findViewById(R.id.tv_percent);			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Every key read below must hold a non-null value, because toString is called on it.
		// e_percent, e_completeSize and e_fileSize must also parse as numbers.
		setViewImage(viewHolder.iv_avatar, mList.get(position).get("e_exerciseImage").toString());
		viewHolder.tv_state_str.setText(mList.get(position).get("e_dostate").toString());
		viewHolder.tv_name.setText(mList.get(position).get("e_name").toString());
		viewHolder.tv_percent.setText(mList.get(position).get("e_percent").toString() + "%");
		viewHolder.pb_dload.setProgress(Integer.parseInt(mList.get(position).get("e_percent").toString()));
		
		long csize = Long.parseLong(mList.get(position).get("e_completeSize").toString());
		long size = Long.parseLong(mList.get(position).get("e_fileSize").toString());		
		// This is cleared first because a recycled row would otherwise keep the previous item's
		// size text. Example: csize 2048 with e_isloading "0" and e_percent "0" stays blank, while
		// e_percent "5" shows both sizes.
		viewHolder.tv_size.setText("");
		if (csize > 0) {
			if (mList.get(position).get("e_isloading").toString().equals("1")) {
				viewHolder.tv_size.setText(comFunction.getSize(csize) + "/" + comFunction.getSize(size));
			} else {
				if (Integer.parseInt(mList.get(position).get("e_percent").toString()) > 0) {
					viewHolder.tv_size.setText(comFunction.getSize(csize) + "/" + comFunction.getSize(size));
				}
			}
		}
		
		if (mList.get(position).get("e_isselect").toString().equals("1")) {
			viewHolder.iv_select.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_select.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public class ViewHolder {
		private ImageView iv_avatar = null;
		private ImageView iv_select = null;
		private TextView tv_state_str = null;
		private TextView tv_name = null;
		private TextView tv_size = null;
		private ProgressBar pb_dload = null;
		private TextView tv_percent = null;
	}
	
	public void setViewImage(ImageView v, String value) {
		// Text that is empty or only the word null, after trimming, is skipped and the view keeps
		// its current image. A value with no '/' is taken as a drawable resource id and must parse
		// as an integer. Anything containing '/' is stored as the view's tag and passed with
		// mSavePath to the loader.
		if (!value.trim().replace("null", "").equals("")) {
			String[] tmp_str = value.trim().split("/");
			if (tmp_str.length == 1) {
				v.setImageResource(Integer.valueOf(value));
			} else {
				v.setTag(value);
				mAsyncImageLoader.loadBitmap(v, value, mSavePath);
			}
		}
	}
}
