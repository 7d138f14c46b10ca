/*
 * Base fragment that shows the tab bar and the app title whenever its view is created inside a
 * MainBaseActivity. A global static flag can turn off all of its transition animations.
 */
package hk.teldato.samico.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samicolib.R;

public class BaseFragment extends Fragment { 
	/**
	 * Uses the runtime class, so each subclass gets its own name.
	 */
	public final String logtag = getClass().getSimpleName();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		if(activity instanceof MainBaseActivity) {
			((MainBaseActivity)activity).showTabBar();
			((MainBaseActivity)activity).getSupportActionBar().setTitle(R.string.app_name);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public static class FragmentUtils {
		/* When set, fragment transitions run without animation. */
		public static boolean sDisableFragmentAnimations = false;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;
		if (FragmentUtils.sDisableFragmentAnimations) {
			// remove any animation
			animation = new Animation() {};
			// An empty Animation with zero duration ends at once, which makes the transition
			// instant.
			animation.setDuration(0);
		} else {
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return animation;
	}
	
	/**
	 * Returns true by default; subclasses override it to give a different answer.
	 */
	public boolean onBackPressed() {
		return true;
	}
}
