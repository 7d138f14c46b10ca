/*
 * Builds the settings screen. ILFormKit produces option rows for mass, concentration and, when
 * Model.hasThermometer is set, temperature units, and each OK button writes the chosen index to
 * the Model singleton. Fixed rows open the health standard, product tutorial and new-feature
 * screens, and each is hidden when Model turns its feature off. onResume rebuilds the user rows on
 * every resume, so users added or renamed in UserSettingsActivity appear on return. A locked user
 * opens only after a correct password in a dialog, and the final add row opens
 * UserSettingsActivity with no user bundle.
 */
package hk.teldato.samico.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelio.formkit.ILFormKit;
import com.ralnelio.formkit.ILFormKitItem;

import hk.teldato.samico.activity.NewFeatureActivity;
import hk.teldato.samico.activity.TutorialActivity;
import hk.teldato.samico.activity.UserSettingsActivity;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsFragment extends BaseFragment {

	protected View view;
	/**
	 * label and listItem are scratch references, reassigned to whichever row is being set up; they
	 * do not keep pointing at one row.
	 */
	protected TextView label;
	protected LayoutInflater inflater;
	protected View listItem;
	protected View extraItem;
	
	/**
	 * Item text size in dp, reused for the form rows and the user rows built in onResume.
	 */
	protected int textsize;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;
		view = inflater.inflate(R.layout.frag_settings, container, false);
		Model model = Model.getInstance();
		String settingsMass = getString(R.string.settings_mass);
		String settingsConcentration = getString(R.string.settings_concentration);
		String settingsTemperature = getString(R.string.settings_temperature);
		ArrayList<String> massUnits = new ArrayList<String>();
		Collections.addAll(massUnits, getResources().getStringArray(R.array.string_array_mass_units));
		ArrayList<String> concentrationUnits = new ArrayList<String>();	
		Collections.addAll(concentrationUnits, getResources().getStringArray(R.array.string_array_concentration_units));
		ArrayList<String> temperatureUnits = new ArrayList<String>();
		Collections.addAll(temperatureUnits, getResources().getStringArray(R.array.string_array_temperature_units));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts the pixel dimension back to dp because the form and TextView.setTextSize take
		// scaled units; e.g. 24 px at density 2.0 gives 12.
		textsize = (int)(getResources().getDimensionPixelSize(R.dimen.settings_item_textsize) / dm.density);
		int formPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.list_item_padding_horizontal);
		int formPaddingVertical = getResources().getDimensionPixelSize(R.dimen.list_item_padding_vertical);
		// Rows added below are only laid out into settings_form when generateForm is called, so
		// every addItem must come before that call.
		ILFormKit form = new ILFormKit(this, view.findViewById(R.id.settings_form), R.id.settings_form);
		form.setItemSeperator(true, R.color.form_line, 1);
		form.setItemPadding(formPaddingVertical, formPaddingHorizontal);

		form.addItem(settingsMass, "item_option")
									.setOptions(massUnits)
									.setTextSize(textsize)
									.setSelected(model.getMassUnit())
									.setNegativeButton(getString(R.string.cancel), null)
									.setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
										@Override
										public void method(ILFormKitItem thisItem) {
											Model.getInstance().setMassUnit(thisItem.getSelected());
											// The mass selection index is also stored as the
											// height unit, so the two units always change together
											// from this row.
											Model.getInstance().setHeightUnit(thisItem.getSelected());			
										}
									});

		form.addItem(settingsConcentration, "item_option")
									.setOptions(concentrationUnits)
									.setTextSize(textsize)
									.setSelected(model.getConcentrationUnit())
									.setNegativeButton(getString(R.string.cancel), null)
									.setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
										@Override
										public void method(ILFormKitItem thisItem) {
											Model.getInstance().setConcentrationUnit(thisItem.getSelected());										
										}
									});

		if(Model.hasThermometer) {		
			form.addItem(settingsTemperature, "item_option")
										.setOptions(temperatureUnits)
										.setTextSize(textsize)
										.setSelected(model.getTemperatureUnit())
										.setNegativeButton(getString(R.string.cancel), null)
										.setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
											@Override
											public void method(ILFormKitItem thisItem) {
												Model.getInstance().setTemperatureUnit(thisItem.getSelected());										
											}
										});
		}
		form.generateForm();

		listItem = view.findViewById(R.id.settings_layout_hs);
		listItem.setOnClickListener(onHealthStandardClick);
		label = (TextView)listItem.findViewById(R.id.list_item_text_label);
		label.setText(R.string.health_standard);
		extraItem = view.findViewById(R.id.extraSetting);
		// The extra section is hidden only when both the welcome screen and new-feature rows will
		// be hidden, so it never shows empty.
		if (!Model.getInstance().hasNewFeature() && !Model.getInstance().hasWelcomeScreen())
			extraItem.setVisibility(View.GONE);

		listItem = view.findViewById(R.id.settings_welcome);
		if(Model.getInstance().hasWelcomeScreen()) {
			listItem.setOnClickListener(onProductClick);
			label = (TextView)listItem.findViewById(R.id.list_item_text_label);
			label.setText(R.string.settings_products);
		} else
			listItem.setVisibility(View.GONE);

		listItem = view.findViewById(R.id.settings_new_feature);
		if(Model.getInstance().hasNewFeature()) {
			listItem.setOnClickListener(onNewFeatureClick);
			label = (TextView)listItem.findViewById(R.id.list_item_text_label);
			label.setText(R.string.settings_new_feature);
		} else
			listItem.setVisibility(View.GONE);

		TextView lblVersion = (TextView)view.findViewById(R.id.settings_version);
		// The version label is rebuilt from Model.getVersionName each time the view is created.
		lblVersion.setText("Version " + Model.getVersionName());

		return view;
	}

	@Override
	public void onResume() {
		// Runs before super.onResume and needs view and inflater from onCreateView.
		List<User> users = User.getAllUsers();
		LinearLayout layoutContainer = (LinearLayout)view.findViewById(R.id.settings_layout_users);
		// Clearing first keeps repeated resumes from stacking duplicate user rows.
		layoutContainer.removeAllViews();
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			listItem = inflater.inflate(R.layout.list_item, null);
			// The User stored as the tag is what onUserItemClick reads back, so the tag and the
			// listener must stay paired.
			listItem.setTag(u);
			listItem.setOnClickListener(onUserItemClick);
			label = (TextView)listItem.findViewById(R.id.list_item_text_label);
			label.setText(u.getName());
			label.setTextSize(textsize);
			// User rows turn their separator on; the add row below leaves it as the layout sets
			// it.
			listItem.findViewById(R.id.list_item_separator).setVisibility(View.VISIBLE);
			layoutContainer.addView(listItem);
		}

		listItem = inflater.inflate(R.layout.list_item, null);
		// A null tag together with onAddUserClick marks the row that creates a new user.
		listItem.setTag(null);
		listItem.setOnClickListener(onAddUserClick);
		label = (TextView)listItem.findViewById(R.id.list_item_text_label);
		label.setText(R.string.add_new_user);
		layoutContainer.addView(listItem);
		super.onResume();
	}

	protected View.OnClickListener onHealthStandardClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			HealthStandard.showHealthStandard(getActivity(), -1);
		}
	};

	protected View.OnClickListener onNewFeatureClick = new View.OnClickListener() {

		@Override
		public void onClick(View v){
			Intent intent = new Intent(getActivity(), NewFeatureActivity.class);
			startActivity(intent);
		}
	};

	protected View.OnClickListener onProductClick = new View.OnClickListener() {

		@Override
		public void onClick(View v){
			Intent intent = new Intent(getActivity(), TutorialActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener onUserItemClick = new View.OnClickListener() {
		public void onClick(View v) {
			User u = (User)v.getTag();
			// Unlocked users go straight to their settings; locked ones must pass
			// showPasswordDialog first.
			if (u.isLocked()) {
				showPasswordDialog(u);
			} else {
				gotoUserSettings(u);
			}		
		}
	};

	private View.OnClickListener onAddUserClick = new View.OnClickListener() {
		public void onClick(View v) {
			gotoUserSettings(null);
		}
	};

	/**
	 * A null user starts UserSettingsActivity with no extras, which is how the add-user row asks
	 * for a new user; otherwise the user is parcelled under "user" inside the "userbundle" extra.
	 */
	private void gotoUserSettings(User u) {
		Intent i = new Intent(getActivity(), UserSettingsActivity.class);
		if (u != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("user", u);
			i.putExtra("userbundle", bundle);
		}		
		startActivity(i);	
	}

	private void showPasswordDialog(User u) {
		final User user = u;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.password_dialog, null);
		final EditText txtPassword = (EditText)dialogView.findViewById(R.id.password_dialog_pwd);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The button is reachable only once the dialog is shown; replacing its listener
				// here stops the automatic dismiss, so a wrong password leaves the dialog open
				// with nothing else happening.
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String pwd = txtPassword.getText().toString();
						// Only a matching password closes the dialog and opens the user's
						// settings.
						if (user.validatePassword(pwd)){
							alertDialog.dismiss();
							gotoUserSettings(user);
						}
					}
				});
			}
		});
		alertDialog.show();
	}
}
