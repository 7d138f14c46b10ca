/*
 * Shows one pager page per stored user, with a circle indicator, and lets the user enter the
 * measure tab as the selected user or lock and unlock that user's session with a password.
 * onCreateView inflates the layout and wires the enter button. Each onResume then rebuilds the
 * adapter from User.getAllUsers(), so mPagerAdapter is null until the first resume, and every
 * listener here reads it. The enter button's visibility follows the lock state of the current
 * page: it is set on resume, on page change, after locking and after unlocking. The adapter is
 * built with this fragment, and the lock and unlock listeners are public for use by the page
 * views.
 */
package hk.teldato.samico.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samico.activity.UserSettingsActivity;
import hk.teldato.samico.adapter.HomePagerAdapter;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

public class HomeFragment extends BaseFragment {
	
	private ViewPager pager;
	private HomePagerAdapter mPagerAdapter;
	private Button btnEnter;
	private View view;
	/**
	 * Set when a result with request code HealthStandard.HealthStdCode arrives, so the next
	 * onResume skips rebuilding the pager exactly once.
	 */
	private boolean isBackFromHealthStd = false;
	
	/**
	 * True while the first password field of the set-password dialog is non-empty; reset each time
	 * the dialog is built.
	 */
	private boolean isTypePassword = false;
	/**
	 * Same as isTypePassword, for the retype field; OK is enabled only while both flags are true.
	 */
	private boolean isRetypePassword = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		((MainBaseActivity)getActivity()).hideTabBar();
		
		view = inflater.inflate(R.layout.frag_home, container, false);
		pager = (ViewPager) view.findViewById(R.id.home_pager);
		
		btnEnter = (Button) view.findViewById(R.id.btn_home_enter);		
		btnEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View btnEnter) {
				// Positions at or past the end of datasource, for example 3 when it holds three
				// users, count as no user, so nothing happens there.
				int pos = pager.getCurrentItem();
				if(pos < mPagerAdapter.datasource.size())
				{
					User currUser = User.getAllUsers().get(pos);
					Model.getInstance().setCurrentUser(currUser);
					
					((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
					((MainActivity) getActivity()).mTabHost.setCurrentTabByTag("measure");
				}
			}
		});
		
		// The logo text stays hidden in the layout unless this model-wide flag is set.
		if(Model.useEverLastLayout)
		{
			TextView logo_text = (TextView) view.findViewById(R.id.logo_text);
			logo_text.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == HealthStandard.HealthStdCode)
		{
			isBackFromHealthStd = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// Returning from the health standard keeps the existing pager and button state; the flag is
		// cleared so only this one resume is skipped.
		if(isBackFromHealthStd)
		{
			isBackFromHealthStd = false;
			super.onResume();
			return;
		}
		
		initPager();
		
		// Right after initPager, the current item is read from the newly set adapter.
		int pos = pager.getCurrentItem();
		if(pos < mPagerAdapter.datasource.size() && mPagerAdapter.datasource.get(pos).isSessionLocked() == false)
		{
			btnEnter.setVisibility(View.VISIBLE);
		}
		else{
			btnEnter.setVisibility(View.INVISIBLE);
		}
		
		if(Model.isExpired())
		{
			// Not cancelable, so the only way out is OK, which finishes the hosting activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			builder.setMessage("Demo expired")
	        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	getActivity().finish();
	            }
	        })
	        .show();
		}
		super.onResume();
	}
	
	/**
	 * Subclasses can override this to supply their own adapter; initPager calls it on every
	 * rebuild.
	 */
	protected HomePagerAdapter newHomePageAdapter(){
		return new HomePagerAdapter(this);
	}
	
	private void initPager(){
		// A new adapter is created on each call and filled from the database, so users added in
		// UserSettingsActivity appear after returning.
		mPagerAdapter = newHomePageAdapter();
		mPagerAdapter.addUsers(User.getAllUsers());
		pager.setAdapter(mPagerAdapter);
		
		CirclePageIndicator mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);
		mIndicator.setFillColor(Color.WHITE);
		mIndicator.setStrokeColor(Color.WHITE);
		mIndicator.setRadius(getResources().getDimension(R.dimen.indicator_radius));
		mIndicator.setOnPageChangeListener(getOnPageChangeListener());
	}
	
	public OnClickListener addUserLis = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), UserSettingsActivity.class);
			startActivity(intent);
		}
	};
	
	
	public OnClickListener lockLis = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = pager.getCurrentItem();
			if(pos < mPagerAdapter.datasource.size())
			{
				User user = mPagerAdapter.datasource.get(pos);
				
				// Locking needs a saved password; a user with no password is sent to the
				// set-password dialog instead, and an already locked user with a password is left
				// alone.
				if(user.isSessionLocked() == false && user.getPassword() != null)
				{
					user.lockSession();
					user.save();
					// Cached convert views are removed, and saving them is turned off only while
					// notifyDataSetChanged runs, so the pages are rebuilt to show the new lock
					// state; the flag is restored right after.
					mPagerAdapter.removeConvertViews();
					mPagerAdapter.shouldSaveConvertViews = false;
					mPagerAdapter.notifyDataSetChanged();
					mPagerAdapter.shouldSaveConvertViews = true;
					btnEnter.setVisibility(View.INVISIBLE);
				}
				else if((user.getPassword() == null))
				{
						createSetPasswordDialog();
				}
			}
		}
	};
	
	private void createSetPasswordDialog(){
		
		LayoutInflater dialogInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View formElementsView = dialogInflater.inflate(R.layout.custom_enter_password_dialog, null, false);
		final TextView notice  = (TextView) formElementsView.findViewById(R.id.password_notice);
		final EditText password = (EditText) formElementsView.findViewById(R.id.home_password);
		final EditText retypePassword = (EditText) formElementsView.findViewById(R.id.home_retype_password);
		isTypePassword = false;
		isRetypePassword = false;
		// The positive button gets a null listener here and a real one in onShow, so a mismatch
		// can keep the dialog open instead of closing it.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setView(formElementsView)
		.setTitle(R.string.set_user_password)
		.setPositiveButton(getResources().getString(R.string.ok), null)
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		})
		.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(final DialogInterface dialogInterface) {

		        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        okButton.setEnabled(false);
		        
		        password.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
						// Both watchers follow the same rule: typing enables OK only when the
						// other field is also non-empty, and emptying either field disables it.
						if(charSequence.length() > 0){
							isTypePassword = true;
							if(isRetypePassword == true){
								okButton.setEnabled(true);
							}
						}
						else{
							isTypePassword = false;
							okButton.setEnabled(false);
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
							int arg3) {
					}
					
					@Override
					public void afterTextChanged(Editable arg0) {
					}
				});
		        
		        retypePassword.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
						if(charSequence.length() > 0){
							isRetypePassword = true;
							if(isTypePassword == true){
								okButton.setEnabled(true);
							}
						}
						else{	
							isRetypePassword = false; 
							okButton.setEnabled(false);
						}
					}
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
							int arg3) {
					}
					@Override
					public void afterTextChanged(Editable arg0) {
					}
				});

		        okButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// On success the password is saved and the session locked for the user on
		            	// the current page. On failure both fields are cleared, which fires the
		            	// watchers and resets the flags, and the notice is shown.
		            	if(password.getText().toString().length() > 0 && retypePassword.getText().toString().length() > 0 && password.getText().toString().equals(retypePassword.getText().toString())){
		            		currentUser().setPassword(password.getText().toString());
							currentUser().lockSession();
							currentUser().save();
							mPagerAdapter.removeConvertViews();
							mPagerAdapter.shouldSaveConvertViews = false;
							mPagerAdapter.notifyDataSetChanged();
							mPagerAdapter.shouldSaveConvertViews = true;
							btnEnter.setVisibility(View.INVISIBLE);
							dialog.dismiss();
		            	}
		            	else{
		            		notice.setVisibility(View.VISIBLE);
		            		password.setText("");
		            		retypePassword.setText("");
		            		okButton.setEnabled(false);
		            	}
		            }
		        });
		    }
		});
		 
		dialog.show();
	}
	
	public OnClickListener lockEnterLis = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = pager.getCurrentItem();
			if(pos < mPagerAdapter.datasource.size())
			{
				User user = mPagerAdapter.datasource.get(pos);
				
				// Looks up the page by its Integer position tag, so this relies on each page view
				// being tagged with its position; a wrong password does nothing.
				View contentView = pager.findViewWithTag(pos);
				EditText etPass = (EditText) contentView.findViewById(R.id.lock_pwd);
				
				String pwd = etPass.getText().toString();
				boolean isPwdCorrect = user.validatePassword(pwd);
				if(isPwdCorrect)
				{
					// After unlocking, the pager is rebuilt so the page no longer shows the lock
					// form.
					user.unlockSession();
					refreshPager();
					btnEnter.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	/**
	 * Same check as lockEnterLis without changing any state; returns false past the last user.
	 */
	protected boolean isPasswordCorrectForCurrentUser(){
		int pos = pager.getCurrentItem();
		if(pos >= mPagerAdapter.datasource.size())
		{
			return false;
		}
		else{
			User user = mPagerAdapter.datasource.get(pos);
			
			View contentView = pager.findViewWithTag(pos);
			EditText etPass = (EditText) contentView.findViewById(R.id.lock_pwd);
			
			String pwd = etPass.getText().toString();
			return user.validatePassword(pwd);
		}

	}
	
	/**
	 * Returns null for positions past the last user; the set-password OK handler calls this three
	 * times and reads the position each time.
	 */
	protected User currentUser(){
		int pos = pager.getCurrentItem();
		if(pos >= mPagerAdapter.datasource.size())
		{
			return null;
		}
		else{
			return mPagerAdapter.datasource.get(pos);
		}
	}
	
	ViewPager.OnPageChangeListener pageChangeLis = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {}
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {}
		
		// Hides the enter button on pages past the user list and on locked users, and shows it for
		// unlocked users.
		public void onPageSelected(int pos) {
			if(pos >= mPagerAdapter.datasource.size())
			{
				btnEnter.setVisibility(View.INVISIBLE);
			}
			else
			{
				User user = mPagerAdapter.datasource.get(pos);
				if(user.isSessionLocked())
				{
					btnEnter.setVisibility(View.INVISIBLE);
				}
				else if(btnEnter.getVisibility() != View.VISIBLE)
				{
					btnEnter.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	protected ViewPager.OnPageChangeListener getOnPageChangeListener(){
		return pageChangeLis;
	}
	
	public void refreshPager(){

		// Unlike the lock paths, this also removes the pager's child views before clearing the
		// adapter's cached views.
		pager.removeAllViews();
		mPagerAdapter.removeConvertViews();
		mPagerAdapter.shouldSaveConvertViews = false;

		mPagerAdapter.notifyDataSetChanged();
		mPagerAdapter.shouldSaveConvertViews = true;
	}
	
	public OnClickListener getLockedEnterListener(){
		return lockEnterLis;
	}
	
}
