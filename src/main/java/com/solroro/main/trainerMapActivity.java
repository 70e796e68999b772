/*
 * Shows a Baidu map centred on one point with a location marker and, when trainer coordinates are
 * passed in, one marker per trainer that opens trainerDesActivity for the matching id and state.
 * onCreate reads the extras, picks the centre (the stored m_Latitude/m_Longitude, replaced by a
 * "coordinate" extra when one is given), draws the centre marker and then calls initView for the
 * trainer markers. Marker titles are indexes into tids and tstates, so those arrays must be in the
 * same order as the coordinates in trainerLoc. The MapView is driven through onResume, onPause and
 * onDestroy.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;

public class trainerMapActivity extends Activity implements View.OnClickListener{
	
	private Button btn_back;
	
	private MapView mMapView;
	
	private String[] tids;
	
	private String[] tstates;
	
	private String trainerLoc="";
	
	private TextView tv_title;
	
	private BitmapDescriptor bMK1;
	
	private BitmapDescriptor bMK2;
	
	private sPreferences isPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before setContentView, so it is ready before the layout holding
		// the MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.trainer_map);
		
		isPreferences=new sPreferences(trainerMapActivity.this);
		
		btn_back=(Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		
		Intent i=getIntent();
		Bundle b=i.getExtras();
		// With no extras b is null and getString throws. trainerLoc then stays empty, so no
		// trainer markers are drawn, and tids and tstates stay null.
		try {
			trainerLoc=b.getString("trainerLoc");
			tids=b.getStringArray("tids");
			tstates=b.getStringArray("tstates");
		} catch (Exception e) {
			trainerLoc="";
		}
		
		mMapView = (MapView) findViewById(R.id.mMapView);
		mMapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
		LatLng point=null;
		try {
			 // An unset or unparsable stored position leaves point null and clears trainerLoc, so
			 // initView is skipped even if a coordinate extra later gives a centre.
			 point = new LatLng(Double.parseDouble(isPreferences.getSp().getString("m_Latitude", "")), Double.parseDouble(isPreferences.getSp().getString("m_Longitude", "")));
		} catch (Exception e) {
			trainerLoc="";
		}
		
		try {
			tv_title.setText(b.getString("p_name"));
			// A non-empty "coordinate" extra such as "31.2,121.4" replaces the stored position as
			// the centre. A missing extra throws at equals and is ignored, which keeps the stored
			// position.
			String coordinate=b.getString("coordinate");
			
			if(!coordinate.equals("")){
				String[] cds=coordinate.split(",");
				point = new LatLng(Double.parseDouble(cds[0]), Double.parseDouble(cds[1]));
			}
		} catch (Exception e) {
		}
		
		
		try {
			 bMK1 = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);
			
			// Any exception while building or applying these skips both the centring and the
			// centre marker, with nothing shown to the user.
			OverlayOptions option = new MarkerOptions()
			    .position(point)
			    .icon(bMK1);
			
			MapStatus mMapStatus = new MapStatus.Builder()
			.target(point)
			.zoom(14)
			.build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			    mMapView.getMap().setMapStatus(mMapStatusUpdate);
			    mMapView.getMap().addOverlay(option);
			
		} catch (Exception e) {
		}
		
		
		try {
			// Trainer markers are drawn only when trainerLoc survived both the extras read and the
			// parse of the stored position.
			if(!trainerLoc.equals("")){
				initView();
			}
		} catch (Exception e) {
		}
	}
	
	private void initView(){
		 bMK2 = BitmapDescriptorFactory.fromResource(R.drawable.icon_trainer_loc);
		// For example, "31.2,121.4-31.3,-121.5" gives two markers with titles "0" and "1": a "-" after a
		// digit joins two coordinates, any other "-" is a minus sign.
		String[] loc_str=trainerLoc.split("(?<=\\d)-");
		int len=loc_str.length;
		for(int i=0;i<len;i++){
			if(!comFunction.isNullorSpace(loc_str[i])){
				Log.i("", "tag sss=sss+"+loc_str[i]);
				// A malformed entry gets no marker; the others still do.
				try {
				String[] locs=loc_str[i].split(",");
				LatLng point = new LatLng(Double.parseDouble(locs[0]), Double.parseDouble(locs[1]));
				
		    	OverlayOptions option = new MarkerOptions()
			    .position(point)
			    .icon(bMK2)
			    .title(i+"");
		    	// The click listener below reads title i back as the index into tids and tstates.
		    	mMapView.getMap().addOverlay(option);
				} catch (Exception e) {
				}
			}
		}
		
		mMapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {   
		    @Override
		    public boolean onMarkerClick(Marker mMarker) {   
		    	Log.i("", "tag sdsdd-dd="+mMarker.getTitle());
		    	// The centre marker has no title and opens nothing.
		    	if(mMarker.getTitle()==null){
		    		return false;
		    	}
		    	// The title is parsed back to the index that selects the trainer's id and state.
		    	startActivity(new Intent(trainerMapActivity.this, trainerDesActivity.class)
                .putExtra("t_id", tids[Integer.parseInt(mMarker.getTitle())])
                .putExtra("t_state", tstates[Integer.parseInt(mMarker.getTitle())]));
		    	return false;
		    }   
		}); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.btn_back:
				finish();
				break;
			
			default:
				break;
		}
	}
	
	@Override  
	protected void onDestroy() {  
		
		super.onDestroy();  
		// bMK1 is recycled before bMK2. When initView never ran, bMK2 is null, and it throws only
		// after bMK1 has been freed.
		mMapView.onDestroy();  
		try {
			bMK1.recycle();
			bMK2.recycle();
		} catch (Exception e) {
		}
		
	}  
	
	@Override  
	protected void onResume() {  
		super.onResume();  
		// The MapView follows the activity's resume and pause, so the map starts and stops with
		// the screen.
		mMapView.onResume();  
		}  
	
	@Override
	protected void onPause() {  
		super.onPause();  
		mMapView.onPause();  
	}
}
