/*
 * Builds the toothbrush settings screen. It has two picker dialogs for brushing count and
 * duration, a vibration switch, and three program buttons. Picker choices are written to the
 * current user's Target as soon as a dialog is confirmed. The vibration state is read from and
 * written to the device through a bound SamicoService. onStart starts and binds that service and
 * registers for its local broadcasts, and onStop undoes both. A host calls save() or
 * confirmCancel() to close the screen, and both paths end by finishing the activity.
 */
package hk.teldato.samico.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralnelio.formkit.ILFormKit;
import com.ralnelio.formkit.ILFormKitItem;
import com.quatetor.view.ScrollPickerView;

import hk.teldato.ble.ILBLEService;
import hk.teldato.samico.activity.ToothBrushProgramActivity;
import hk.teldato.samico.database.model.Target;
import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.service.SamicoService;
import hk.teldato.samicolib.R;
import hk.teldato.view.MySwitch;

import java.util.List;

public class ToothBrushSettingFragment extends Fragment
{    
	//tooth Brush number default
	private static final int number_brush = 1;
	
	/**
	 * Step in seconds between duration picker entries, which start at 10.
	 */
	private static final int duration_brush = 10; //second
    
	private ILFormKit formReq_targets;
	
	private ILFormKit formReq_programs;
	
	//user setting info
	private Target currTarget;
	
	/* change unit */
	private String unit;
	
	private MySwitch vibrationSwitch;
	
	/**
	 * Set only by user toggles of the switch and cleared when a device value arrives; save()
	 * writes to the device only while this is true.
	 */
	private boolean vibrationHasDirty;
	
	private TextView program1;
	
	private TextView program2;
	
	private TextView program3;
	
	private List<ToothbrushMode> appModes;
	
	boolean isServiceConnected = false;
	
	protected SamicoService mService;
	
	/**
	 * Stays null until startService runs; stopService uses that to decide whether there is
	 * anything to unbind.
	 */
	private Intent serviceIntent;
	
	/*
	 * For Separate two success reason when set vibration value.
	 * */
	private boolean isSetByProgram;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.frag_toothbrush_setting, container, false);
		
		// Later code reads indexes 0 to 2, so the user needs at least three modes.
		appModes = Model.getInstance().getCurrentUser().toothbrushModes();
		
		currTarget = Model.getInstance().getCurrentUser().target();
		
		int formPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.settings_padding_horizontal);
		
		int formPaddingVertical = getResources().getDimensionPixelSize(R.dimen.list_item_padding_vertical);
		
		// setting pickerView
		
		ScrollPickerView scrollNumberPickerView = metricPicker(currTarget.getTimes(), 10, 0,R.string.placeholder, 1);
		
		// Duration picker with entries 10 to 120 in steps of 10, which is 12 labels; for example,
		// 40 s selects index 3.
		ScrollPickerView scrollDurationPickerView= metricPicker(currTarget.getDuration(), 120, 10, R.string.sec, 10);
		
        isSetByProgram = false;
        
		// Create Vibration 
        vibrationSwitch = (MySwitch) view.findViewById(R.id.vibration_switch);
		vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// A change caused by didReceiveVibration arrives with isSetByProgram set, so it is
				// consumed here instead of marking the switch dirty.
				if (!isSetByProgram)
				{
					vibrationHasDirty = true;
				}
				else
				{
					isSetByProgram = false;
				}
			}
		});
		
		
		ToothbrushMode mode1 = appModes.get(0);
		ToothbrushMode mode2 = appModes.get(1);
		ToothbrushMode mode3 = appModes.get(2);
		
		program1 = (TextView) view.findViewById(R.id.program1);
		program2 = (TextView) view.findViewById(R.id.program2);
		program3 = (TextView) view.findViewById(R.id.program3);
		
		program1.setText(mode1.getName());
		program1.setOnClickListener(programBtnListen);
		
		program2.setText(mode2.getName());
		program2.setOnClickListener(programBtnListen);
		
		program3.setText(mode3.getName());
		program3.setOnClickListener(programBtnListen);
		
		
		formReq_targets = new ILFormKit(this, view.findViewById(R.id.target_list), R.id.target_list);
		formReq_targets.setItemSeperator(true, R.color.form_line, 1);
		formReq_targets.setItemPadding(formPaddingVertical, formPaddingHorizontal);		
		
		// The initial display text is the bare count, with no unit appended.
		formReq_targets.addItem(getString(R.string.toothbrush_no), "item_customDialog")
			.setDisplayText(currTarget.getTimes())
				.setCustomDialogView(scrollNumberPickerView)
				.setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback()
				{
				@Override
				public void customViewMethod(View view, ILFormKitItem thisItem)
				{
					// Cancel puts the picker back on the stored count, clamped to 0 to 10, so a
					// scrolled but unconfirmed choice is not shown the next time the dialog opens.
					ScrollPickerView picker = (ScrollPickerView) view;
					int brushNumber = currTarget.getTimes();
					
					if(brushNumber == 0)
					{
						brushNumber = 0;
					}
					else if(brushNumber < 0)
					{
						brushNumber = 0;
					}
					else if(brushNumber > 10)
					{
						brushNumber = 10;
					}
					
					picker.setSlotIndex(0, brushNumber);
				}
			})
				.setPositiveButton(getString(R.string.ok),new ILFormKit.Callback()
				{
				@Override
				public void customViewMethod(View view, ILFormKitItem thisItem)
				{
					ScrollPickerView picker = (ScrollPickerView) view;
					
					// With a step of 1 from 0, the slot index is the count itself; for example,
					// index 4 gives 4.
					int brushNumber = 0 + (picker.getSlotIndex(0)* number_brush);
					
					// The count has no unit, so the text becomes, for example, "4 " with a
					// trailing space.
					unit="";
					
					currTarget.setTimes(brushNumber);
					
					// The target is persisted here, independent of save() and of the vibration
					// write.
					currTarget.save();
					
					thisItem.setDisplayText(brushNumber + " " + unit);
					
					thisItem.commit();
				}
				
			});
		// --------------------------------------
		// Duration of Setting
		// --------------------------------------
		unit = getResources().getString(R.string.sec);
		
		int brushDuration = currTarget.getDuration();
		
		formReq_targets.addItem(getString(R.string.toothbrush_time), "item_customDialog").
				setDisplayText(brushDuration + " " + unit).
					setCustomDialogView(scrollDurationPickerView).
						setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback()
						{
						@Override
						public void customViewMethod(View view, ILFormKitItem thisItem)
						{
						ScrollPickerView picker = (ScrollPickerView) view;
						int brushDuration = currTarget.getDuration();
						// Zero and values below 10 both map to the 10 s minimum before the value
						// is converted to a slot index.
						if(brushDuration == 0)
						{
							brushDuration = 10;
						}
						else if(brushDuration < 10)
						{
							brushDuration = 10;
						}
						else if(brushDuration > 120)
						{
							brushDuration = 120;
						}
						// slot index counts steps of duration_brush starting at 10 seconds
						picker.setSlotIndex(0, (brushDuration - 10) / duration_brush);
						}
					}).setPositiveButton(getString(R.string.ok), new ILFormKit.Callback(){
						@Override
						public void customViewMethod(View view, ILFormKitItem thisItem){
							ScrollPickerView picker = (ScrollPickerView)view;
							
							// Reverses the index mapping; for example, index 3 gives 10 + 3 * 10 =
							// 40 seconds.
							int brushduration = 10 + (picker.getSlotIndex(0) * duration_brush);
							
							unit = getResources().getString(R.string.sec);
							
							currTarget.setDuration(brushduration);
							
							currTarget.save();
							
							thisItem.setDisplayText(brushduration + " " + unit);
							
							thisItem.commit();
							}
					});
			
		// Called after both items are added, so the form is built from the complete list.
		formReq_targets.generateForm();
		
		
		return view;
    } 
    
    @Override
    public void onStart()
    {
   	 super.onStart();
   	 
   	 // The service is started and bound before the receiver is registered.
   	 startService();
   	 
   	 // These four local actions reach broadcastReceiver until onStop unregisters it.
   	 IntentFilter filter = new IntentFilter("toothbrush vibration value received");
   	 filter.addAction("status changed");
   	 filter.addAction("toothbrush vibration read failed");
   	 filter.addAction("samico service discovered");
   	 LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }
    
    @Override
    public void onStop()
    {
   	// Unbinds and stops the service, then stops listening for its broadcasts.
   	stopService();
   	
   	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
   	 
   	 super.onStop();
    }
    
    @Override
    public void onResume()
    {
   	 super.onResume();
   	 
   	 // Re-reads the mode names from the model each time the fragment resumes, so names changed
   	 // elsewhere show on return.
   	 refreshModeNames();
    }
    
    View.OnClickListener programBtnListen = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent(getActivity(), ToothBrushProgramActivity.class);
			// The program number comes from the tapped view's tag, which must be a numeric string
			// or parseInt throws.
			intent.putExtra("PROGRAM", Integer.parseInt(view.getTag().toString()));
			startActivity(intent);
		}
	};
    
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (action.equals("status changed"))
			{
				intent.getBundleExtra("data available");
			}
			else if (action.equals("toothbrush vibration value received"))
			{
				// The vibration flag is nested in a bundle stored under "vibrationSensor".
				Bundle b = intent.getBundleExtra("vibrationSensor");
				didReceiveVibration(b); 
			}
			else if (action.equals("toothbrush vibration read failed"))
			{
				alertReadVibrationFailed();
			}
			else if(action.equals("samico service discovered"))
			{
				onServiceDiscovered();
			}
		}
	};
	
	
	private void onServiceDiscovered()
	{
		// mService is only usable once the binding callback has run, so the read is skipped until
		// then.
		if (isServiceConnected)
		{
			mService.getVibrationSensorEnabled();
		}
	}
	
	private void alertReadVibrationFailed()
	{
		// The dialog offers only a Cancel button, which dismisses it and leaves the switch
		// unchanged.
		Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.alert)
			.setMessage(R.string.alert_tb_vibration_read_fail_msg)
			.setPositiveButton(R.string.cancel, null)
			.create();
		
		dialog.show();
	}
	
	private void didReceiveVibration(Bundle bundle)
	{
   	boolean isOn = bundle.getBoolean("vibrationSensorValue");
   	// isSetByProgram is raised only when the switch will actually change, and the listener then
   	// clears it.
   	if (isOn != vibrationSwitch.isChecked())
   	{
   		isSetByProgram = true;
   		vibrationSwitch.setChecked(isOn);
   	}
   	// The switch now matches the device, so any earlier user toggle no longer needs writing.
   	vibrationHasDirty = false;
	}
	
	private ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The binder is expected to be an ILBLEServiceBinder whose service is a SamicoService.
			mService = (SamicoService) ((ILBLEService.ILBLEServiceBinder) rawBinder).getService();
			
			isServiceConnected = true;
			
			// Asks for the current vibration state; the answer comes back as the "toothbrush
			// vibration value received" broadcast.
			mService.getVibrationSensorEnabled();
		}
		@Override
		public void onServiceDisconnected(ComponentName classname)
		{
			isServiceConnected = false;
		}
	};
	
	protected void startService()
	{
		// The service is both started and bound, and stopService below reverses both calls.
		serviceIntent = new Intent(getActivity(), SamicoService.class);
		 
		getActivity().startService(serviceIntent);
		 
		getActivity().bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
	}
 
	protected void stopService()
	{
		// The bind from startService stays active until it is unbound, whether or not the
		// connection callback has run or the connection was lost.
		if(serviceIntent != null)
		{
			getActivity().unbindService(conn);
			getActivity().stopService(serviceIntent);
		}
	}
	
	private void refreshModeNames()
	{
		// Same lookup as in onCreateView, so it also relies on three modes existing.
		appModes = Model.getInstance().getCurrentUser().toothbrushModes();
		ToothbrushMode mode1 = appModes.get(0);
		ToothbrushMode mode2 = appModes.get(1);
		ToothbrushMode mode3 = appModes.get(2);
		
		program1.setText(mode1.getName());
		program2.setText(mode2.getName());
		program3.setText(mode3.getName());
	}
	
	private void broadCastSettingSaved()
	{
		// Lets other local receivers know the settings screen closed as saved.
		Intent intent = new Intent("ALERT_SETTINGS_SAVED");
		
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent); 
	}
	
	/**
	 * If the vibration was not toggled, this finishes straight away. Otherwise it writes the
	 * switch state first and closes only if the write is accepted.
	 */
	public void save()
	{
		if(vibrationHasDirty)
		{
			// The short-circuit skips the call while not bound, so mService is not touched before
			// onServiceConnected; an unbound service counts as a failed write.
			boolean canWrite = isServiceConnected && mService.setVibrationSensorEnabled(vibrationSwitch.isChecked());
			
			if (!canWrite)
				alertSetVibrationFailed();
			else
				onSuccessSave();
		}
		else
			onSuccessSave();
	}
	
	/**
	 * Broadcasts before finishing, while getActivity() still refers to the hosting activity.
	 */
	private void onSuccessSave()
	{
		broadCastSettingSaved();
		
		getActivity().finish();	
	}
	
	private void alertSetVibrationFailed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The positive choice drops the vibration change but still closes the screen as saved;
		// Cancel leaves the user on the screen so they can retry.
		builder.setMessage(R.string.set_vibration_fail)
		.setCancelable(false)
		.setPositiveButton(R.string.disgard_change, new DialogInterface.OnClickListener()
		{
		   public void onClick(DialogInterface dialog, int id)
		   {
		   	// This listener is attached only to the positive button, so the check always passes
		   	// when it runs.
		   	if (id == DialogInterface.BUTTON_POSITIVE)
		   	{
		   		broadCastSettingSaved();
		   		   
		   		getActivity().finish();
		   	}
		   }
		})
		.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	
	public void confirmCancel()
	{
		// Count and duration were already saved when their dialogs were confirmed, so cancelling
		// drops only an unwritten vibration change.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_cancel_edit)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							getActivity().setResult(Activity.RESULT_CANCELED);
							getActivity().finish();
						}
					})
		.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Builds a two-slot picker: the first slot has values from minValue to maxValue in steps of
	 * number, and the second holds the unit label and does not scroll.
	 */
	private ScrollPickerView metricPicker(int value, int maxValue, int minValue, int unitId, int number)
	{
		ScrollPickerView picker = new ScrollPickerView(getActivity());
		// The label count includes both ends; for example, (120 - 10 + 10) / 10 gives 12 labels,
		// and (10 - 0 + 1) / 1 gives 11.
		String[] times = new String[(maxValue - minValue + number) / number];
		for (int i = 0; i < times.length; i++)
		{
			times[i] = (i * number + minValue) + "";
		}
		picker.addSlot(times, 3, ScrollPickerView.ScrollType.Ranged);
		picker.addSlot(new String[]{getString(unitId)}, 2, ScrollPickerView.ScrollType.None);
		// The value is clamped into range before it is turned into a slot index, so the index
		// stays inside the labels.
		if (value == 0 || value < minValue)
		{
			value = minValue;
		}
		else if (value > maxValue)
		{
			value = maxValue;
		}
		picker.setSlotIndex(0, (value - minValue) / number);
		return picker;
	}
	
}
