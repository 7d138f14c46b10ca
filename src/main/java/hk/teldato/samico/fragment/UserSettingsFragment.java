/*
 * Edits an existing user profile or creates a new one: when the fragment has no arguments it
 * starts from a fresh User, otherwise from the parcelled "user" argument. Two ILFormKit forms are
 * built in onCreateView, and most dialog callbacks write straight into the working `user` object,
 * while name, email and passwords are read back from the form results in save(). save() validates,
 * persists, adds default records for a new user and closes the activity. The avatar goes from
 * camera or gallery through onActivityResult, is resized to at most 720 px per side and written as
 * a PNG, then passes through CropActivity before its path is stored. A local broadcast receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package hk.teldato.samico.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnelio.ILLog;
import com.ralnelio.albumAccessor.AlbumIOFactory;
import com.ralnelio.formkit.ILFormKit;
import com.ralnelio.formkit.ILFormKitItem;
import com.ralnelio.imageloader.ImageLoader;
import com.quatetor.view.ScrollPickerView;

import hk.teldato.ILApplication;
import hk.teldato.samico.activity.CropActivity;
import hk.teldato.samico.activity.UserSettingsActivity;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UserSettingsFragment extends Fragment {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so they
	 * must stay distinct.
	 */
	private static final int AVATAR_GET = 4;
	private static final int AVATAR_GET_FROM_CAMERA = 6;
	private static final int CROP_AVATAR = 7;

	/**
	 * Working object for every edit; changes reach storage only through save() or, for deletion,
	 * through the delete dialog.
	 */
	private User user;
	/**
	 * True when the fragment got no arguments bundle; it hides the delete row, picks the title and
	 * triggers default-data creation after the first save.
	 */
	private boolean isNewUser;
	/**
	 * Last accepted birthday, restored into the date item when its dialog is cancelled; may be
	 * null for a new user.
	 */
	private Date mTempBirthday;

	/**
	 * Required fields (name, gender, birthday, age, height) and optional fields (photo, email,
	 * password, retype, lock); save() reads text values from both by position.
	 */
	private ILFormKit formReq;
	private ILFormKit formOpt;
	private ImageView avatarImage;

	/**
	 * Camera output file, set in startCamera and read when the AVATAR_GET_FROM_CAMERA result
	 * arrives; being static, it is shared by all instances of this fragment.
	 */
	private static File photoFile;

    /**
     * Attached to the delete row only when an existing user is edited; asks for confirmation
     * before deleting.
     */
    private View.OnClickListener onDeleteClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.confirm_delete_user)
				   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes through the working copy and closes the activity at once,
							// without going through save().
							user.delete();
							getActivity().finish();
						}
					})
				   .setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	};

	/**
	 * On each USER_UPDATE_NOTIFICATION broadcast, asks the Model singleton to refresh its current
	 * user.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Model.getInstance().updateCurrentUser();
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        setHasOptionsMenu(true);
		// Paired with the unregister call in onDestroy, so the receiver lives as long as the
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("USER_UPDATE_NOTIFICATION"));
    }

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		/* get layout */
		View view = inflater.inflate(R.layout.frag_user_settings, container, false);

		Bundle bundle = getArguments();
		// A null bundle means "new user"; any bundle is expected to carry a parcelable under
		// "user".
		isNewUser = (bundle == null);
		this.user = isNewUser ? new User() : new User((User)bundle.getParcelable("user"));
		// Seeds the cancel-restore value with the stored birthday, which is null for a fresh User.
		mTempBirthday = user.getBirthday();

		/* delete user */
		View listItem = view.findViewById(R.id.user_settings_layout_delete);
		// A user that has never been saved cannot be deleted, so the row is removed from the
		// layout.
		if (isNewUser) {
			listItem.setVisibility(View.GONE); 
		} else {
			listItem.setOnClickListener(onDeleteClicked);

			TextView lblDelete = (TextView)listItem.findViewById(R.id.list_item_text_label);
			lblDelete.setText(R.string.delete_user);
		}

		((UserSettingsActivity)getActivity()).getSupportActionBar().setTitle(isNewUser ? R.string.new_user : R.string.edit_user);
		
        /* scale to density pixel */
        DisplayMetrics dm = getResources().getDisplayMetrics();

		/* text size */
        int textsize = (int)(getResources().getDimensionPixelSize(R.dimen.settings_item_textsize) / dm.density);

		/* get strings */
		String name = getString(R.string.name);
		String gender = getString(R.string.gender);
		String birthday = getString(R.string.birthday);
		String age = getString(R.string.age);
		String height = getString(R.string.height);
		String email = getString(R.string.email);
		String password = getString(R.string.password);
		String rePassword = getString(R.string.retype_password);
		String lockProfile = getString(R.string.lock_profile);

		// Option index i stands for stored gender code i + 1; see the mapping below and the OK
		// callback.
		ArrayList<String> genders = new ArrayList<String>();
		Collections.addAll(genders, getResources().getStringArray(R.array.string_array_gender));

		ArrayList<String> yesno = new ArrayList<String>();
		Collections.addAll(yesno, getResources().getStringArray(R.array.string_array_yes_no));

		/* scroll picker for height */ 
		ScrollPickerView scrollPickerView;
		// Height unit 0 selects the centimetre picker; any other value selects the feet and inches
		// picker.
		if (Model.getInstance().getHeightUnit() == 0) {
			scrollPickerView = metricHeightPicker();
		} else {
			scrollPickerView = imperialHeightPicker();
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The custom height dialog takes half of the screen height.
		params.height = dm.heightPixels / 2;
		
		int formPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.list_item_padding_horizontal);
		int formPaddingVertical = getResources().getDimensionPixelSize(R.dimen.list_item_padding_vertical);

		formReq = new ILFormKit(this, view.findViewById(R.id.user_settings_required), R.id.user_settings_required);
		formReq.setItemSeperator(true, R.color.form_line, 1);
		formReq.setItemPadding(formPaddingVertical, formPaddingHorizontal);

		// Its typed text is result 0 of formReq in save(); the initial text is the stored name.
		formReq.addItem(name, "item_text")
			 .setOrientation("horizontal")
			 .setInputType(InputType.TYPE_CLASS_TEXT)
			 .setDisplayText(user.getName())
			 .setTextSize(textsize);

		// Stored codes 0 and 9 show no selection; any other code maps to option code - 1, e.g.
		// code 2 selects index 1.
		int selected;
		if (user.getGender() != 0 && user.getGender() != 9)
			selected = user.getGender() - 1;
		else
			selected = -1;
		formReq.addItem(gender, "item_option")
			 .setOptions(genders)
			 .setHint(getString(R.string.choose_gender))
			 .setTextSize(textsize)
			 .setSelected(selected)
			 .setDialogWillAppearCallback(new ILFormKit.Callback() {
				@Override
				public void method(ILFormKitItem thisItem) {
					// When nothing is selected, the first option is preselected before the dialog
					// shows, so OK always yields an index of 0 or more.
					if (thisItem.getSelected() == -1)
						thisItem.setSelected(0);
				}
			})
			 .setNegativeButton(getString(R.string.cancel), null)
			 .setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
				@Override
				public void method(ILFormKitItem thisItem) {
					// Writes the code back as index + 1, so the user's gender stays 0 until a
					// choice is confirmed, and save() rejects 0.
					user.setGender(thisItem.getSelected() + 1);
				}
			});

		// The item shows either the formatted stored birthday or a prompt when none is set.
		String txtBirthday = null;
		if (user.getBirthday() != null)
			txtBirthday = getBirthdayDateFormat().format(user.getBirthday());
		else
			txtBirthday = getString(R.string.choose_birthday);

		formReq.addItem(birthday, "item_date")
			 .setDisplayText(txtBirthday)
			 .setTextSize(textsize)
			 .setDateFormat(getBirthdayDateFormatString())
			 .setSelectedDate(user.getBirthday())
			 .setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback() {
				@Override
				public void method(ILFormKitItem thisItem) {
					// Cancel puts back the last accepted date, so a half-picked date in the picker
					// is not kept; when none was ever accepted, the item is only committed.
					if (mTempBirthday != null) {
						// Re-assign temporary date
						thisItem.setDisplayText(getBirthdayDateFormat().format(mTempBirthday));
						thisItem.setSelectedDate(mTempBirthday);
					}
					thisItem.commit();
				}
			})
			 .setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
				@Override
				public void method(final ILFormKitItem thisItem) {
					Date selectedDate = thisItem.getSelectedDate();
					// A date later than now is refused: the user's birthday is left unchanged and
					// the alert's button reopens the date dialog.
					if(selectedDate.after(new Date())){
                        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                        ab.setMessage(R.string.error_user_birthday_invalid);
                        ab.setNegativeButton(getResources().getString(
                                R.string.cancel),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    thisItem.dismissDialog();
                                    thisItem.showDialog();
                                }
                            });
                        ab.show();
                    }else{
                        // Save selected date to temporary variable and reset after cancel
                        mTempBirthday = thisItem.getSelectedDate();
                        user.setBirthday(thisItem.getSelectedDate());
					
                        ILFormKitItem ageItem = formReq.getItem(age);
                        ageItem.setDisplayText("" + user.getAge());
                        ageItem.commit();
                    }
				}
			});

		// Display-only; its text follows the birthday, and tapping it only shows a hint (see the
		// listener after generateForm).
		final ILFormKitItem ageItem = formReq.addItem(age, "item_display")
			 .setDisplayText("" + user.getAge())
			 .setTextSize(textsize);

		formReq.addItem(height, "item_customDialog")
			 .setDisplayText(Utils.convertedHeightWithUnitString(user.getHeight())) 
			 .setTextSize(textsize)
			 .setCustomDialogView(scrollPickerView, params)
			 .setDialogDidAppearCallback(new ILFormKit.Callback() {
				@Override
				public void method(ILFormKitItem thisItem) {
					super.method(thisItem);
					// Runs each time the dialog appears, so the picker follows the current height:
					// rounded, 0 replaced by the gender default, otherwise clamped to 60..240 cm.
					// For example, 175.4 cm rounds to 175 and gives metric slot index 115.
					float height = Math.round(user.getHeight());
					if (height == 0.0) height = defaultHeightByGender();
					else if (height < 60) height = 60;
					else if (height > 240) height = 240;

					if (Model.getInstance().getHeightUnit() == 0) {
						((ScrollPickerView)thisItem.getCustomDialogView()).setSlotIndex(0, (int)height - 60);
					} else {
						// The imperial branch reads the same clamped height, so the feet index
						// is the feet value minus 2 and the inch index is the inch value.
						float[] values = Utils.centimeterToFtInch(height);
						((ScrollPickerView)thisItem.getCustomDialogView()).setSlotIndex(0, (int)values[0] - 2);
						((ScrollPickerView)thisItem.getCustomDialogView()).setSlotIndex(2, (int)values[1]);
					}
				}
			})
			 .setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback() {
				@Override
				public void customViewMethod(View view, ILFormKitItem thisItem) {
				}
			})
			 .setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
				@Override
				public void customViewMethod(View view, ILFormKitItem thisItem) {
					// Slot 1 (and slot 3 in imperial) is a fixed unit label, so values come from
					// slots 0 and 2. Metric is index + 60 cm; imperial is feet = index + 2 and
					// inches = index, e.g. indices 3 and 10 give 5 ft 10 in = 70 inches before
					// conversion to centimetres.
					ScrollPickerView picker = (ScrollPickerView)view;
					float height;
					if (Model.getInstance().getHeightUnit() == 0) {
						height = (picker.getSlotIndex(0) + 60);
					} else {
						int ftIndex = picker.getSlotIndex(0) + 2;
						int inchIndex = picker.getSlotIndex(2);
						height = Utils.inchToCentimeter((ftIndex * 12) + inchIndex);
					}
					// Height is always stored in centimetres, whatever unit the picker shows.
					user.setHeight(height);
					thisItem.setDisplayText(Utils.convertedHeightWithUnitString(user.getHeight())); 
					thisItem.commit();
				}
			});

		// The age item's base view is given its click listener only after the form has been
		// generated.
		formReq.generateForm();

		/* assign click listener on age */
		ageItem.getBase().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.alert_change_birthday)
						   .setPositiveButton(R.string.ok, null)
						   .show();
				}
		});

		// save() reads email, password and retype as results 0, 1 and 2 of this form.
		formOpt = new ILFormKit(this, view.findViewById(R.id.user_settings_optional), R.id.user_settings_optional);
		formOpt.setItemSeperator(true, R.color.form_line, 1);
		formOpt.setItemPadding(formPaddingVertical, formPaddingHorizontal);
		/* avatar image */
		LinearLayout photoCell = (LinearLayout)inflater.inflate(R.layout.user_setting_photo_cell, null);
		// The photo cell is a custom view; its buttons are wired in preparePhotoCell.
		formOpt.addItem("photo", "item_customView")
			 .setCustomView(photoCell);
		preparePhotoCell(photoCell);

		formOpt.addItem(email, "item_text")
			 .setTextFieldFillWidth(true, 20)
			 .setOrientation("horizontal")
			 .setInputType(InputType.TYPE_CLASS_TEXT)
			 .setDisplayText(user.getEmail())
			 .setTextSize(textsize);

		// The hint depends on whether a password already exists. The field itself is never
		// prefilled, so an empty field means "keep the current password".
		String hint;
		if (user.getPassword() != null && user.getPassword().length() > 0) 
			hint = getString(R.string.change_password);
		else 
			hint = getString(R.string.set_password);
		formOpt.addItem(password, "item_text")
			 .setOrientation("horizontal")
			 .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
			 .setHint(hint)
			 .setTextSize(textsize);
		formOpt.addItem(rePassword, "item_text")
			 .setOrientation("horizontal")
			 .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
			 .setTextSize(textsize);

		// Index 1 of the yes/no options means locked; the OK callback writes the selection
		// straight to the user.
		formOpt.addItem(lockProfile, "item_option")
			 .setOptions(yesno)
			 .setSelected(user.isLocked() ? 1 : 0)
			 .setTextSize(textsize)
			 .setNegativeButton(getString(R.string.cancel), null)
			 .setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
				@Override
				public void method(ILFormKitItem thisItem) {
					user.setLocked(thisItem.getSelected() == 1);
				}
			});

		formOpt.generateForm();

		return view;
	}

	/**
	 * Fallback height when none is stored: 170 cm for gender code 1, 160 cm for any other code.
	 */
	private float defaultHeightByGender() {
		return ((user.getGender() == 1) ? 170.0f: 160.0f);
	}

    /**
     * The display format and the picker format string both use element 0, so the shown text and
     * the picker agree.
     */
    protected DateFormat getBirthdayDateFormat(){
    	return  DateFormatUtil.getInstance().getDateFormat()[0];
    }
    
    protected String getBirthdayDateFormatString(){
    	return DateFormatUtil.getInstance().getDateFormatString()[0];
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/* populate menu from XML */
		inflater.inflate(R.menu.cancel, menu);
		inflater.inflate(R.menu.save, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than save, including the cancel item, goes through the cancel
		// confirmation.
		if (item.getItemId() == R.id.menu_save) {
			save(); 
		} else {
			confirmCancel();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order, and the first failure shows an alert and returns without saving; the
	 * name is copied onto the working object before the later checks run.
	 */
	private void save() {
		List<Object> resultReq = formReq.getResult();

		String name = (String)resultReq.get(0);
		if (name == null || name.length() == 0) {
			showErrorMessage(R.string.error_user_name);
			return;
		}
		user.setName(name);

		// Only code 0 counts as "no gender"; the gender item sets it only when its dialog is
		// confirmed.
		if (user.getGender() == 0) {
			showErrorMessage(R.string.error_user_gender);
			return;
		}

		if (user.getBirthday() == null) {
			showErrorMessage(R.string.error_user_birthday);
			return;
		}

		List<Object> resultOpt = formOpt.getResult();

		String email = (String)resultOpt.get(0);
		String pwd = (String)resultOpt.get(1);
		String rpwd = (String)resultOpt.get(2);
		user.setEmail(email);

		// A locked profile needs a password, either one already stored or one typed now.
		if (user.isLocked() && 
				(user.getPassword() == null || user.getPassword().length() == 0) &&
				(pwd == null || pwd.length() == 0)) {
			showErrorMessage(R.string.error_user_password_not_set);
			return;
		}
		// The password changes only when a new one is typed; the retype must be present and equal
		// to it character for character.
		if (pwd != null && pwd.length() > 0) {
			if (rpwd == null || rpwd.length() == 0) {
				showErrorMessage(R.string.error_user_no_retype_password);
				return;	
			}
			if (rpwd.compareTo(pwd) != 0) {
				showErrorMessage(R.string.error_user_paassword_not_match);
				return;	
			}
			user.setPassword(pwd);
		}

		user.save();
		// Default brush modes, targets and body parts are created only after the first save, so the new user
		// already exists when they are linked.
		if (isNewUser) {
			// generate default tooth brush modes
			Model.createDefaultToothBrushModesForUser(user);
			// generate default targets
			Model.createDefaultTargetForUser(user);
			Model.createDefaultPartsForUser(user);
		}
		// Closing the activity ends the edit whether the user was new or existing.
		getActivity().finish();
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it; OK closes the activity and drops
	 * unsaved changes to the working user.
	 */
	public void confirmCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_cancel_edit)
			   .setCancelable(false)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    	@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				}) 
			   .setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Shared by every validation failure in save(); it only informs and does not change state.
	 */
	private void showErrorMessage(int stringId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(stringId)
			   .setNeutralButton(R.string.ok, null)
			   .show();
	}

	/**
	 * 181 labels cover 60..240 cm inclusive, so slot index = cm - 60. The second slot is a single
	 * fixed unit label.
	 */
	private ScrollPickerView metricHeightPicker() {
		/* scroll picker for height */
		ScrollPickerView picker = new ScrollPickerView(getActivity());
		String[] labels = new String[181];
		for (int i = 0; i < labels.length; i++) labels[i] = "" + (i + 60);
		picker.addSlot(labels, 2, ScrollPickerView.ScrollType.Ranged);
		picker.addSlot(new String[]{getString(R.string.cm)}, 1, ScrollPickerView.ScrollType.None);

		// Uses the same rounding, default and clamp as the height dialog callback, so the first
		// display matches later reopenings.
		float height = Math.round(user.getHeight());
		if (height == 0.0) height = defaultHeightByGender();
		else if (height < 60) height = 60;
		else if (height > 240) height = 240;

		picker.setSlotIndex(0, (int)height - 60);
		return picker;
	}

	/**
	 * Four slots: feet 2..7, the ft label, inches 0..11, and the inch label; index = feet - 2 and
	 * index = inches.
	 */
	private ScrollPickerView imperialHeightPicker() {

		ScrollPickerView picker = new ScrollPickerView(getActivity());
		 
		int i;
		String[] ft = new String[6]; // ft.
		for (i = 0; i < ft.length; i++) ft[i] = "" + (i + 2);
		String[] inch = new String[12]; // inch.
		for (i = 0; i < inch.length; i++) inch[i] = "" + i;

		picker.addSlot(ft, 2, ScrollPickerView.ScrollType.Ranged);
		picker.addSlot(new String[]{getString(R.string.ft)}, 1, ScrollPickerView.ScrollType.None);
		picker.addSlot(inch, 2, ScrollPickerView.ScrollType.Ranged);
		picker.addSlot(new String[]{getString(R.string.inch)}, 1, ScrollPickerView.ScrollType.None);

		// Same rounding and clamp as the metric picker; 60 cm is 2 ft 0 in, the lowest slot.
		float height = Math.round(user.getHeight());
		if (height == 0.0) height = defaultHeightByGender();
		else if (height < 60) height = 60;
		else if (height > 240) height = 240;

		// Element 0 is feet and element 1 is inches, as the dialog callback and the OK handler
		// also assume.
		float[] values = Utils.centimeterToFtInch(height);
		picker.setSlotIndex(0, (int)values[0] - 2);
		picker.setSlotIndex(2, (int)values[1]);
		return picker;
	}

	/**
	 * Only the three plain rotation tags map to an angle; any other orientation value, including
	 * normal, gives 0.
	 */
	private static int exifToDegrees(int exifOrientation) { 
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }         
	    return 0;   
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
	        case AVATAR_GET_FROM_CAMERA:
	            if (resultCode == Activity.RESULT_OK) {
					try {
						// The whole photo is decoded only to read its size, which is why an
						// OutOfMemoryError is caught and reported with a toast.
						Bitmap temp = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
						float width = temp.getWidth();
						float height = temp.getHeight();

						// Caps the longer side at 720 and keeps the aspect ratio: 3000x2000 gives
						// ratio 1.5 and 720x480, 2000x3000 gives 480x720, and a square over 720
						// gives 720x720 because a ratio of 1 takes the else branch.
						if (width > 720 || height > 720) {
							float ratio = width / height;
							if (ratio > 1) {
								width = 720;
								height = width / ratio;
							} else {
								height = 720;
								width = height * ratio;
							}
						}

						// The resized PNG is written under the user's expected thumbnail name and
						// then handed to the crop screen.
						File resized = resizeFile(photoFile, (int)width, (int)height);
						cropImage(resized);
	
					} catch (OutOfMemoryError e) {
						Toast.makeText(getActivity(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
					}
	            } else {
					// A cancelled or failed capture is only logged.
					ILLog.d("UserSettingsFragment", "Fail to take photo.");
	            }
	            break;
	        case AVATAR_GET:
	            if (resultCode == Activity.RESULT_OK) {
					try {
						// Let's read picked image data - its URI
						Uri selectedImage = data.getData();
						// Let's read picked image path using content resolver
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						@SuppressWarnings("deprecation")
						Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String picturePath = cursor.getString(columnIndex);
						cursor.close();

		        		// Same size cap as the camera branch, applied to the picked file.
		        		Bitmap temp = BitmapFactory.decodeFile(new File(picturePath).getAbsolutePath());
						float width = temp.getWidth();
						float height = temp.getHeight();

						if (width > 720 || height > 720) {
							float ratio = width / height;
							if (ratio > 1) {
								width = 720;
								height = width / ratio;
							} else {
								height = 720;
								width = height * ratio;
							}
						}

						File f = resizeFile(new File(picturePath), (int)width, (int)height);
						if (f != null)
							cropImage(f);
					} catch (OutOfMemoryError e) {
						Toast.makeText(getActivity(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
					} 
	            }
	            break;
			case CROP_AVATAR:
				// Runs whenever the crop screen returns data, whatever the result code; the
				// cropped file comes in the "resultImage" extra.
				if (data != null) {
					File f = (File)data.getSerializableExtra("resultImage");
					try {
						// The new path is only held on the working user and is persisted by
						// save().
						user.setThumbnailPath(f.getAbsolutePath());
						avatarImage.setImageBitmap(ImageLoader.getImageLoader().decodeFile(f));
					} catch (OutOfMemoryError e) {
						Toast.makeText(getActivity(), R.string.out_of_memory, Toast.LENGTH_SHORT).show();
					} catch (Exception e) { 
						e.printStackTrace();
					}
				}

				break;
        }
	}

	protected void preparePhotoCell(LinearLayout photoCell) {
		// Shows the stored thumbnail when a path is set; otherwise the layout's own image stays.
		avatarImage = (ImageView)photoCell.findViewById(R.id.avatar);

		String photoPath = user.getThumbnailPath();
        if (photoPath != null)
            avatarImage.setImageBitmap(BitmapFactory.decodeFile(photoPath));

		Button addPhotoBtn = (Button)photoCell.findViewById(R.id.add_photo);
		Button removePhotoBtn = (Button)photoCell.findViewById(R.id.remove_photo);

		addPhotoBtn.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View v) {
		    		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity()); 
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item order follows the add_photo_dialog_options array: 0 camera, 1
							// gallery, 2 dismiss.
							switch (which) {
								/* take photo */
								case 0:
									try {
										// Any exception from startCamera is printed, and no camera
										// activity is started.
										startCamera();
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
					
								/* choose from library */
								case 1:
									Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(i, AVATAR_GET);
									break;
								case 2:
									dialog.dismiss();
									break;
							}
						}
		            };
					ab.setItems(getResources().getStringArray(R.array.add_photo_dialog_options), listener);
					ab.create().show();
		    	}
		});

		removePhotoBtn.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View v) {
					// Clearing the path only affects the working user until save(); the view shows
					// the anonymous placeholder.
					user.setThumbnailPath(null);
					avatarImage.setImageResource(R.drawable.anonymous);
		    	}
		});
	}

	private void startCamera() throws Exception {
		// Does nothing when no activity handles image capture. The camera writes to photoFile
		// through EXTRA_OUTPUT, and the result comes back as AVATAR_GET_FROM_CAMERA.
		if(isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)){ 
			photoFile = AlbumIOFactory.createCameraFile();
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// Both checks require the created file to exist as a regular file before the camera is
			// launched.
			if(!photoFile.isFile())
				throw new Exception("Destination file is not file");

			if(!photoFile.exists())
				throw new Exception("Destination file does not exist");
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(takePictureIntent, AVATAR_GET_FROM_CAMERA);
		}
	}

	private static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager(); 
	    final Intent intent = new Intent(action);
		// True when at least one activity matches the action with the default category.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); return list.size() > 0; 
	} 

	/** width and height are dimensions, not bytes */
	private File resizeFile(File f ,int width , int height) {
		// Decodes a downsampled, EXIF-rotated bitmap and writes it as PNG into the app storage
		// directory under the user's expected thumbnail name. An IOException is printed and the
		// File is still returned.
		Bitmap bitmap = decodeSampledBitmapFromFile(f, width, height);
		String filename = user.getExpectedThumbnailPath();
		File compressedFile = new File(ILApplication.getStorageFile(), filename);
		try {
			compressedFile.createNewFile();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
			byte[] bitmapdata = bos.toByteArray();

			FileOutputStream fos = new FileOutputStream(compressedFile);
			fos.write(bitmapdata);
			fos.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		return compressedFile;
	}

	/** reqWidth and reqHeight is not about bytes, it is about dimension */
	private static Bitmap decodeSampledBitmapFromFile(File f, int reqWidth, int reqHeight) {

		// Two passes: the first reads only the bounds, the second decodes with a sample size taken
		// from them.
		String path = f.getAbsolutePath();
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
	    // allocated.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);

	    // Calculate inSampleSize
		int height = options.outHeight;
		int width  = options.outWidth;
		// RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Height sets the sample size first, and if the width still exceeds the target, the width
		// ratio replaces it. For example, 2000x3000 to 480x720 gives round(3000/720) = 4, then
		// 2000/4 = 500 > 480, so round(2000/480) = 4.
		int inSampleSize = 1;

		if (height > reqHeight) { 
			inSampleSize = Math.round((float)height/(float)reqHeight); 
		}
		int expectedWidth = width / inSampleSize;

		if (expectedWidth > reqWidth) {
		    inSampleSize = Math.round((float)width / (float)reqWidth);
		} 
		
	    options.inSampleSize = inSampleSize; 
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

	    //Rotation
	    ExifInterface exif = null;
	    try {
	      exif = new ExifInterface(f.getPath());
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    // Orientation defaults to 1 (normal) when the tag is absent, which maps to 0 degrees.
	    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1 /*normal*/);
		int rotationInDegrees = exifToDegrees(rotation);
	    Matrix matrix = new Matrix();
	    if (rotation != 0f) {matrix.preRotate(rotationInDegrees);}

	    Bitmap output = BitmapFactory.decodeFile(path, options);
	    // Applies the rotation while copying, so 90 and 270 degrees swap the output's width and
	    // height.
	    return Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(), matrix, false);
	}

	/**
	 * Sends the file to CropActivity in the "NewAvatar" extra; the result is handled under
	 * CROP_AVATAR.
	 */
	private void cropImage(File f){
        Intent intent = new Intent(getActivity(),CropActivity.class); 
		if ( intent != null ) { 
			intent.putExtra("NewAvatar",f);
        startActivityForResult(intent, CROP_AVATAR); 
		} 
	}

	@Override
	public void onResume() {
	    // Back on the fragment's root view goes through the cancel confirmation, and the event is
	    // consumed so nothing else handles it.
	    getView().setOnKeyListener( new View.OnKeyListener() {
	        @Override
	        public boolean onKey( View v, int keyCode, KeyEvent event ) {
	            if( keyCode == KeyEvent.KEYCODE_BACK ) {
					confirmCancel();
	                return true;
	            }
	            return false;
	        }
	    });
	    super.onResume();
	}
}
