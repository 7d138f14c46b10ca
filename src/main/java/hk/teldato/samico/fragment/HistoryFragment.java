/*
 * Shows the current user's measurement history in an expandable list, filtered by a list of
 * integer type codes that the row of image buttons toggles. onResume rebuilds the default filter
 * unless the user has already chosen one, then loads the user, marks the selected buttons,
 * attaches a new adapter and queries the data. Each button click changes the shared `types` list
 * and queries again, and the same list also feeds the email screen and the bulk delete. The share
 * button turns the newest record into a sentence and posts it to Facebook, Weibo or Twitter once
 * that service is logged in. A local broadcast on user change makes the next resume restore the
 * default filter.
 */
package hk.teldato.samico.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import hk.teldato.samico.activity.CalendarActivity;
import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samico.adapter.HistoryExpandableAdapter;
import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.TapeMeasurement;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.ClassExtensionUtil;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.FacebookManager;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.TwitterManager;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseFragment{
	
	protected View view;
	protected User user;
	protected AnimatedExpandableListView expandableListView;
	protected HistoryExpandableAdapter historyAdapter;
	/**
	 * Type codes now shown, with 0 weight, 1 blood pressure, 2 glucose, 3 cholesterol, 4
	 * temperature, 5 oximeter, 6 toothbrush and 7 tape, as getTypeByButton maps them.
	 */
	protected ArrayList<Integer> types = new ArrayList<Integer>();

	protected ImageButton ibWeight, ibBlood, ibGlu, ibChol, ibTemp, ibOximeter, ibToothbrush, ibTapeMeasurement;
	/**
	 * Once true, resetTypes keeps the user's filter across resumes. A filter click sets it and the
	 * user-change broadcast clears it.
	 */
	protected boolean isOptionsSaved = false;
	/**
	 * When true and a toothbrush is supported, the default filter is toothbrush records alone.
	 */
	protected boolean setToothbrushOn = false;
	
	protected OnClickListener shareListener = new OnClickListener (){
		@Override
		public void onClick(View v) {
			// The datasource must not be empty, because getShareText reads its first element.
			if(!isNetworkAvailable()){
				Toast.makeText(getActivity(), "Network Connection Unavailable", Toast.LENGTH_SHORT).show();
				return ;
			}
			if (historyAdapter.getDatasource().size()==0) {
				Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
				return ;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			String weiboStr = getResources().getString(R.string.weibo);
			String fbStr = getResources().getString(R.string.facebook);
			String twitterStr = getResources().getString(R.string.twitter);
			List<String> shareList = new ArrayList<String>();
			// Only enabled services become dialog items, so with none enabled the dialog has no
			// choices.
			if(Model.hasShareFacebook)  shareList.add(fbStr);
			if(Model.hasShareWeibo) shareList.add(weiboStr);
			if(Model.hasShareTwitter) shareList.add(twitterStr);
			// The dialog items and shareListFinal share one order, so the index "which" maps back to
			// the matching service name.
			final CharSequence [] items = shareList.toArray(new CharSequence[shareList.size()]);
			final List<String> shareListFinal = shareList;
			
			builder.setTitle(R.string.share_to);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = shareListFinal.get(which);
					if(name.equals(fbStr)){
						shareToFacebook();
						
					}else if(name.equals(weiboStr)){
						Weibo weibo = Weibo.getInstance();
						if (!weibo.isSessionValid()) {
							// Without a valid session, authorization runs first and
							// AuthDialogListener.onComplete stores the token and then shares.
							weibo.authorize(getActivity(), new AuthDialogListener());
						}else{
							shareToWeibo();
						}
						
					}else if(name.equals(twitterStr)){
						// Sharing happens only on login success; failure and cancel leave nothing
						// posted.
						TwitterManager.oauthlogin(new TwitterManager.TwitterLoginCallback() {
							
							@Override
							public void onLoginSuccess() {
								shareToTwitter();
							}
							
							@Override
							public void onLoginFail() {}
							
							@Override
							public void onLoginCancelled() {}
						});
					}
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	protected OnClickListener optionsLis = new OnClickListener() {
		public void onClick(View ivOption) {
			// Marks the filter as chosen by the user, so the resetTypes call in onResume leaves it
			// alone.
			if (!isOptionsSaved) {
				isOptionsSaved = true;
			}
			// type is an Integer, so types.remove(type) below removes that value, not the element
			// at that index.
			Integer type = getTypeByButton(ivOption);

			if (types.contains(type)) {
				types.remove(type);
			} else {
				// toothbrush (6) and tape (7) records are never mixed with other types
				if(type==6 || type==7){
					types.clear();
				}else if(types.contains(6) || types.contains(7)){
					types.clear();
				}
				types.add(type);
				
			}
			refreshOptBtns(); // refresh options buttons

			refreshData();
		}
	};
    
    private BroadcastReceiver userChangedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only the flag changes here; the default filter is rebuilt on the next onResume.
        	isOptionsSaved = false;
        }
    };


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.frag_history, container, false);

		ImageView ivCalendar = (ImageView) view.findViewById(R.id.history_calendar); 
		ivCalendar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent calendarIntent = new Intent(getActivity(), CalendarActivity.class);
				getActivity().startActivity(calendarIntent);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		ImageView ivShare = (ImageView) view.findViewById(R.id.history_share); 
		// INVISIBLE keeps the icon's space in the layout, while the filter buttons below use GONE
		// and take no space.
		ivShare.setVisibility(Model.hasShare?View.VISIBLE:View.INVISIBLE);
		ivShare.setOnClickListener(shareListener);

		ibWeight = (ImageButton) view.findViewById(R.id.history_btn_weight); 
		ibWeight.setOnClickListener(optionsLis);

		ibBlood = (ImageButton) view.findViewById(R.id.history_btn_blood); 
		ibBlood.setOnClickListener(optionsLis);

		ibGlu = (ImageButton) view.findViewById(R.id.history_btn_glu); 
		ibGlu.setOnClickListener(optionsLis);
		ibGlu.setVisibility(Model.hasGlucose?View.VISIBLE:View.GONE);

		ibChol = (ImageButton) view.findViewById(R.id.history_btn_chol); 
		ibChol.setOnClickListener(optionsLis);
		// Cholesterol follows the glucose flag, matching resetTypes, which adds types 2 and 3
		// together.
		ibChol.setVisibility(Model.hasGlucose?View.VISIBLE:View.GONE);

		ibTemp = (ImageButton) view.findViewById(R.id.history_btn_temp); 
		ibTemp.setVisibility(Model.hasThermometer?View.VISIBLE:View.GONE);
		ibTemp.setOnClickListener(optionsLis);

		ibOximeter = (ImageButton) view.findViewById(R.id.history_btn_oximeter); 
		ibOximeter.setVisibility(Model.hasOximeter?View.VISIBLE:View.GONE);
		ibOximeter.setOnClickListener(optionsLis);
		
		ibToothbrush = (ImageButton) view.findViewById(R.id.history_btn_toothbrush); 
		ibToothbrush.setVisibility(Model.hasToothbrush?View.VISIBLE:View.GONE);
		ibToothbrush.setOnClickListener(optionsLis);
		
		ibTapeMeasurement = (ImageButton) view.findViewById(R.id.history_btn_tape);
		ibTapeMeasurement.setVisibility(Model.hasTape?View.VISIBLE:View.GONE);
		ibTapeMeasurement.setOnClickListener(optionsLis);

		expandableListView = (AnimatedExpandableListView) view.findViewById(R.id.history_expandable_listview);
		// Long-pressing a row opens the delete menu handled in onContextItemSelected.
		registerForContextMenu(expandableListView);
		
		// TwitterManager keeps this activity for the later login and tweet calls.
		TwitterManager.setActivity(getActivity());
		
		return view;
	}

	@Override
	public void onResume() {
		// The filter is settled before the buttons and the list are refreshed, so both show the
		// same selection. With no current user the name is left as is and refreshData loads
		// nothing.
		resetTypes();
		
		user = Model.getInstance().getCurrentUser();
		if(user!=null){
			TextView tvName = (TextView) view.findViewById(R.id.history_user_name); 
			tvName.setText(user.getName());
		}


		refreshOptBtns();
		// Each resume attaches a new adapter, which refreshData then fills.
		initListView();
		refreshData();
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver is registered in onCreate and unregistered in onDestroy, so it keeps
		// listening while the view is destroyed and recreated.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userChangedReceiver, new IntentFilter("USER_CHANGE_NOTIFICATION"));
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userChangedReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.email, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if(item.getItemId()==R.id.menu_email){
			
			Fragment fragment = null;
			try {
				fragment = ClassExtensionUtil.instantiate(EmailFragment.class, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bundle bundle = new Bundle();
			// The email screen gets the current filter list under the key "types".
			bundle.putSerializable("types", types);
			fragment.setArguments(bundle);
			((MainBaseActivity)getActivity()).switchFragment(fragment, "email");
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only the history list gets the history menu; other views keep the default.
		if(v.getId() == R.id.history_expandable_listview){
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.menu_history, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if(itemId==R.id.delete_record || itemId == R.id.delete_all_record_of_types){
			// The pressed row's group position, taken from the packed position, indexes the
			// datasource.
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			// The group position taken from the packed position indexes the adapter's datasource.
			final DataPoint dp = historyAdapter.getDatasource().get(ExpandableListView.getPackedPositionGroup(info.packedPosition));
			if(itemId==R.id.delete_record)
				alertDeleteRecord(dp);
			else alertDeleteAllOfSelectedTypes();
			// Both deletes wait for the dialog's answer, so the list is reloaded in the dialog
			// callbacks, not here.
			historyAdapter.notifyDataSetChanged();
			return true;
		}else return super.onContextItemSelected(item);
		
		
	}

	private void alertDeleteRecord(final DataPoint dp){
		new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.delete_record)
	    .setMessage(R.string.delete_record_msg)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	// The record is deleted and the list queried again, so the row disappears.
	        	dp.delete();
	        	refreshData();
	        }
	    })
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            // do nothing
	        }
	    })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	}
	
	private void alertDeleteAllOfSelectedTypes(){
		new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.delete_record)
	    .setMessage(R.string.delete_type_record_msg)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	// Reads `types` when the user confirms, deleting every record of the current user
	        	// that has a selected type.
	        	List<DataPoint> dps = user.getAllDataPoints(types);
				for(DataPoint dataPoint: dps){
					dataPoint.delete();
				}
	        	refreshData();
	        }
	    })
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            // do nothing
	        }
	    })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
		
		
	}


	/**
	 * Rebuilds the default filter only if the user has not chosen one. Example: with glucose
	 * support on and thermometer, oximeter, tape and toothbrush support off, types becomes [0, 1,
	 * 2, 3].
	 */
	protected void resetTypes(){
		if (!isOptionsSaved) {
			types.clear();
			if (Model.hasToothbrush&&setToothbrushOn) {
				types.add(6);
			} else { 
				types.add(0);
				types.add(1);
				if (Model.hasGlucose) {
					types.add(2);
					types.add(3);
				}
				if(Model.hasThermometer){
					types.add(4);
				}
				if(Model.hasOximeter){
					types.add(5);
				}
				if(Model.hasTape){
					types.add(7);
				}
			}
		}
	}
	/**
	 * A connecting network counts as available; with no active network the result is false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null
				&& netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a one-sentence summary of the newest record in the list, comparing weight and blood
	 * pressure with the reading before.
	 */
	private String getShareText(){
		
		int recentType = historyAdapter.getDatasource().get(0).getType();
		ArrayList<Integer> shareTypes = new ArrayList<Integer>();
		shareTypes.add(recentType);
		
		// Asks for up to two records of that type. Index 0 is treated as the current reading and
		// index 1, if present, as the previous one.
		List<DataPoint> dps = user.getAllDataPoints(shareTypes, null, null, false, 0, 2);
		DataPoint dp = dps.get(0);
		DataPoint prevDp = null;
		if(dps.size()>1)prevDp = dps.get(1);
		
		String strType = "";
		String strValue = "";
		String strTrend = "";
		String strPrevDate = "";
		double percentage = 0d;
		String strStart = "My current ";
		switch(recentType){
		case 0:
			strType = "weight is ";
			strValue = Utils.convertedMassWithUnitString(dp.getWeight());
			// Stores the ratio current/previous; it becomes a percentage change further down.
			if(prevDp!=null)percentage = (dp.getWeight()/prevDp.getWeight());
			break;
		case 1:
			strType = "blood pressure readings are: ";
			strValue = "SYS: " + Long.toString(Math.round(dp.getSys()))+", DIA: " + Long.toString(Math.round(dp.getDia())) + 
					" PULSE: " + Long.toString(Math.round(dp.getPulse())) + " bpm";
			// The blood-pressure trend compares pulse only, not the SYS or DIA values.
			if(prevDp!=null)percentage = (dp.getPulse()/prevDp.getPulse());
			break;
		case 2:
			strType = "glucose reading is ";
			strValue = Utils.convertedGlucoseWithUnitString(dp.getGlucose());
			break;
		case 3:
			strType = "cholesterol reading is ";
			strValue = Utils.convertedCholesterolWithUnitString(dp.getCholesterol());
			break;
		case 4:
			strType = "temperature is ";
			strValue = Utils.convertedTemperatureWithUnitString(dp.getTemperature());
			break;
		case 5:
			strType = "oximeter readings are: ";
			strValue = "PR BPM: " + Long.toString(Math.round(dp.getBpmAvg()))+", SPO2: " + Long.toString(Math.round(dp.getSpo2Avg())) + "% PI: "+ String.format("%.1f", dp.getPiAvg()) + "%";
			break;
		case 6:
			strStart = "My latest ";
			strType = "toothbrush duration was ";
			strValue = Utils.toothbrushDurationString(dp.getToothbrushDuration());
			break;
		case 7:
			strType = "tape measurements are: ";
			// Each measurement is named by the user's body part at its index, as the list shows it.
			List<BodyPart> parts = user.bodyParts();
			List<TapeMeasurement> measurements = dp.getMeasurements();
			for (int i = 0; i < measurements.size(); i++) {
				// The measurement at index i is named by the user's body part at the same index.
				strValue += (i > 0 ? ", " : "") + parts.get(i).getName() + ": " + Utils.convertedTapeMeasurementWithUnitString(measurements.get(i).getValue());
			}
			break;
		}
		
		// trend against the previous reading, for weight and blood pressure only
		if (recentType == 0
				|| recentType == 1) {
			if(prevDp!=null){
				// Example: a weight of 88 after 80 gives a ratio of 1.1 and a change of 10.0, so
				// the text reads ", up 10.0% since ". A weight of 82 after 80 gives 2.5, which
				// falls inside the ±5 band and reads as approximately the same.
				percentage = 100*(percentage - 1);
				if(percentage>=5d){
						strTrend = ", up "+ String.format("%.1f", percentage) + "% since ";
				}else if(percentage<=-5d){
					strTrend = ", down "+ String.format("%.1f", percentage) + "% since ";
				}else{
					strTrend = ", approximately the same as last measurement on ";
				}
				
				// Only the first string of the formatter's result is used as the previous date.
				strPrevDate = DateFormatUtil.getInstance().format(prevDp.getDateCreate())[0];
			}
		}
		
		// Example: "My current weight is <value>, up 10.0% since <date>." Types other than 0 and 1
		// end right after the value.
		return strStart + strType + strValue + strTrend + strPrevDate + ".";
	}
	private void shareToWeibo(){
		String content = getShareText();  
		// The share picture is written to a private file first, because the Weibo call takes a
		// file path.
		String picPath = getDrawablePath(R.drawable.samicohealth_share);
		Weibo weibo = Weibo.getInstance();
		try {
			weibo.share2weibo(getActivity(), weibo.getAccessToken().getToken(), weibo.getAccessToken().getSecret(), content, picPath);
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Returns the absolute path of the file that getDrawableFile writes.
     */
    private String getDrawablePath(int resId) {
    	return getDrawableFile(resId).getAbsolutePath();
    }
    /**
     * Decodes the resource and writes it as JPEG at quality 100 to the app-private file
     * "samico.png", replacing it on each call. On an I/O error it returns null.
     */
    private File getDrawableFile(int resId){
    	Bitmap bitMap =BitmapFactory.decodeResource(getResources(), resId);    	
        String fileName = "samico.png";    
        File file = null;
        try {    
            FileOutputStream out = getActivity().openFileOutput(fileName,Context.MODE_PRIVATE);    
            bitMap.compress(Bitmap.CompressFormat.JPEG,100, out);    
            out.flush();    
            out.close();
            file = getActivity().getFileStreamPath(fileName);    
        } catch (FileNotFoundException e) {    
            e.printStackTrace();    
        } catch (IOException e) {    
            e.printStackTrace();    
        }
        return file;
    }
    private void shareToTwitter(){
    	// Posts the share picture file together with the summary text.
    	TwitterManager.tweetMessage(getDrawableFile(R.drawable.samicohealth_share), getShareText());
    }
	private void shareToFacebook(){
		String link = Model.FacebookShareLink;
		String imgURL = Model.FacebookShareImage;
		String name = getResources().getString(R.string.app_name); 
		String desc = getShareText();
	    // Posts a link, the app name, the summary text and an image URL; the outcome is only
	    // logged.
	    FacebookManager.shareToFacebook(link, name, desc, imgURL
	    		,getActivity(), new Facebook.DialogListener(){
			@Override
			public void onComplete(Bundle values) {
				Log.d("HistoryFragment", "Share on Facebook Succeed!");
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Log.d("HistoryFragment", "Cancel sharing on facebook");
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onCancel() {
			}});
	}

	/**
	 * Builds an AccessToken from the returned "access_token" and the app secret, sets its expiry
	 * from "expires_in", stores it on the Weibo singleton and then shares. Cancel and errors show
	 * a toast only.
	 */
	private class AuthDialogListener implements WeiboDialogListener {

		@Override
		public void onComplete(Bundle values) {   
			String token = values.getString("access_token");   
			String expires_in = values.getString("expires_in");
			AccessToken accessToken = new AccessToken(token, Model.WeiboAppSecret);
			accessToken.setExpiresIn(expires_in);
			Weibo.getInstance().setAccessToken(accessToken);

			Log.d("AuthDialogListener", "onComplete");
			shareToWeibo();
		}   

		@Override
		public void onCancel() {   
			// The toast uses the application context, not the fragment's activity.
			Toast.makeText(Model.applicationContext, "Auth cancel",Toast.LENGTH_LONG).show(); 

		}   


		@Override
		public void onWeiboException(WeiboException e) {   
			Toast.makeText(Model.applicationContext, "Auth exception : "+e.getMessage(),Toast.LENGTH_LONG).show();
		}   


		@Override
		public void onError(com.weibo.net.DialogError e) {   
			Toast.makeText(Model.applicationContext, "Auth error : " + e.getMessage(),Toast.LENGTH_LONG).show();  
		}   

	}


	/**
	 * If creating the adapter throws, historyAdapter keeps its previous value, and that adapter is
	 * attached.
	 */
	private void initListView(){
		try {
			historyAdapter = new HistoryExpandableAdapter(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		expandableListView.setAdapter(historyAdapter);

		// expand and collapse groups with animation
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning false lets the list handle groups that are not expandable.
				if (!historyAdapter.isGroupExpandable(groupPosition)) {
					return false;
				}

				if (expandableListView.isGroupExpanded(groupPosition)) {
					expandableListView.collapseGroupWithAnimation(groupPosition);
				} else {
					expandableListView.expandGroupWithAnimation(groupPosition);
				}
				// Returning true consumes the click, so only the animated expand or collapse runs.
				return true;
			}
		});
	}

	/**
	 * Maps a filter button's id to its type code; any other view gives null.
	 */
	private Integer getTypeByButton(View ivOption) {
		Integer type = null;
		if (ivOption.getId() == R.id.history_btn_weight)
			type = 0;
		else if (ivOption.getId() == R.id.history_btn_blood)
			type = 1;
		else if (ivOption.getId() == R.id.history_btn_glu)
			type = 2;
		else if (ivOption.getId() == R.id.history_btn_chol)
			type = 3;
		else if (ivOption.getId() == R.id.history_btn_temp)
			type = 4;
		else if (ivOption.getId() == R.id.history_btn_oximeter)
			type = 5;
		else if (ivOption.getId() == R.id.history_btn_toothbrush)
			type = 6;
		else if (ivOption.getId() == R.id.history_btn_tape)
			type = 7;
		return type;
	}

	private void refreshData() {
		if(user!=null){
			List<DataPoint> dps = user.getAllDataPoints(types, false);
			historyAdapter.setDatasource(dps);
			historyAdapter.notifyDataSetChanged();
			// Scrolls back to the top after every reload.
			expandableListView.setSelection(0);
		}
	}

	private void refreshOptBtns() {

		ImageButton[] btns = new ImageButton[] { ibWeight, ibGlu, ibChol,
				ibBlood, ibTemp, ibOximeter, ibToothbrush, ibTapeMeasurement };
		for (int i = 0; i < btns.length; i++) {
			// The toothbrush button is skipped, so its selected state is not changed here. The
			// other buttons must map to a type, since the Integer is unboxed to int.
			if(btns[i]!=null && btns[i]!=ibToothbrush){
				int type = getTypeByButton(btns[i]);
				boolean isSelected = types.contains(type);
				btns[i].setSelected(isSelected);
			}
		}
	}
	
	public OnClickListener healthStdLis = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	// The clicked view's tag must hold an Integer, which is passed on to
        	// HealthStandard.showHealthStandard.
        	HealthStandard.showHealthStandard(getActivity(), (Integer)v.getTag());
        	
        }
    };
	
}
