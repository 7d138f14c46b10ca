/*
 * Lets the user edit four alert thresholds, a high and a low for each of two metrics, and hands
 * them back to the shared Model. onCreateView first copies the stored values into fields, then
 * builds two ILFormKit forms whose items each open a ScrollPickerView dialog. In each dialog, OK
 * turns the picked slot index into a value and shows it, while Cancel moves the picker back to the
 * last accepted value. Nothing reaches Model until save() runs, which stores all four values,
 * sends a local broadcast and finishes the activity; confirmCancel instead finishes without saving
 * after the user confirms.
 */
package hk.teldato.samico.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnelio.formkit.ILFormKit;
import com.ralnelio.formkit.ILFormKitItem;
import com.quatetor.view.ScrollPickerView;

import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

public class AlertSettingFragment extends Fragment {
	private ILFormKit formReq_BPM;
	private ILFormKit formReq_spo2;
	private String unit;
	/**
	 * Step between picker labels: 1 gives labels 0 to 100 for the percent pickers, and 5 gives 0,
	 * 5, ..., 250 for the bpm pickers.
	 */
	private static final int number_spo2 = 1;
	private static final int number_bpm = 5;
	
	/**
	 * Working copies of the thresholds; the OK callbacks update them and save() writes them to
	 * Model.
	 */
	private int bpmHighValue;
	private int bpmLowValue;
	private int spo2HighValue;
	private int spo2LowValue;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View view = inflater.inflate(R.layout.frag_alert_settings, container, false);
		// Must run before the pickers and display texts below, because they all read these fields.
		loadValueSaved();
    	
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Divides the pixel dimension by screen density to get a density-independent number before
		// passing it to setTextSize; for example, 48 px at density 3.0 gives 16.
		int textsize = (int) (getResources().getDimensionPixelSize(R.dimen.alert_settings_textsize) / dm.density);
		String max = getString(R.string.high);
		String min = getString(R.string.low);

		// Each picker object built here is handed to one item's dialog, and that item's callbacks
		// read and reset the same object.
		ScrollPickerView scrollBPMHighPickerView = metricPicker(bpmHighValue,250,0,R.string.bpm,number_bpm);
		ScrollPickerView scrollBPMLowPickerView = metricPicker(bpmLowValue,250,0,R.string.bpm,number_bpm);
		ScrollPickerView scrollSpo2HighPickerView = metricPicker(spo2HighValue,100,0,R.string.percent,number_spo2);
		ScrollPickerView scrollSpo2LowPickerView = metricPicker(spo2LowValue,100,0,R.string.percent,number_spo2);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		// The dialog content takes half the screen height, for example 960 px on a 1920 px tall
		// screen.
		params.height = dm.heightPixels/2;		
		
		int formPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.settings_padding_horizontal);
		int formPaddingVertical = getResources().getDimensionPixelSize(R.dimen.list_item_padding_vertical);
		// unit is a shared field: it holds the bpm label while the bpm items are built and is
		// switched to the percent label before the spo2 items are built.
		unit = getActivity().getResources().getString(R.string.bpm);

		formReq_BPM = new ILFormKit(this, view.findViewById(R.id.PRM_alert), R.id.PRM_alert);
		formReq_BPM.setItemSeperator(true, R.color.form_line, 1);
		formReq_BPM.setItemPadding(formPaddingVertical, formPaddingHorizontal);
		formReq_BPM.addItem(max, "item_customDialog")
					.setDisplayText(bpmHighValue + " " + unit)
					.setTextSize(textsize)
					.setCustomDialogView(scrollBPMHighPickerView, params)
					.setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    // Clamps the last accepted value to 0..250 and moves the picker back
		                    // to it, so Cancel discards the scroll and the next opening shows the
		                    // accepted value. The index is value / 5, so 72 becomes 14.
		                    if (bpmHighValue==0){
		                    	bpmHighValue=0;
		                    }else if(bpmHighValue<0){
		                    	bpmHighValue=0;
		                    }else if(bpmHighValue>250){
		                    	bpmHighValue=250;
		                    }
		                    picker.setSlotIndex(0,bpmHighValue/number_bpm);
		                }
		            })
					.setPositiveButton(getString(R.string.ok), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    // Converts the slot index to a value: index 14 gives 14 * 5 = 70 bpm,
		                    // so the result is always a multiple of 5.
		                    bpmHighValue = 0+(picker.getSlotIndex(0)*number_bpm);
		                    // Reloaded here because unit holds the percent label once onCreateView
		                    // finishes, and without this the bpm text would show the wrong unit.
		                    unit = getActivity().getResources().getString(R.string.bpm);		                    
		                    thisItem.setDisplayText(bpmHighValue + " " + unit);
		                    thisItem.commit();
		                }
		            });
		
		formReq_BPM.addItem(min,"item_customDialog")
					.setDisplayText(bpmLowValue + " " + unit)
					.setTextSize(textsize)
					.setCustomDialogView(scrollBPMLowPickerView, params)
					.setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    if (bpmLowValue==0){
		                    	bpmLowValue=0;
		                    }else if(bpmLowValue<0){
		                    	bpmLowValue=0;
		                    }else if(bpmLowValue>250){
		                    	bpmLowValue=250;
		                    }
		                    picker.setSlotIndex(0,bpmLowValue/number_bpm);
		                }
		            })
					.setPositiveButton(getString(R.string.ok), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    bpmLowValue = 0+(picker.getSlotIndex(0)*number_bpm);
		                    unit = getActivity().getResources().getString(R.string.bpm);		                    
		                    thisItem.setDisplayText(bpmLowValue + " " + unit);
		                    thisItem.commit();
		                }
		            });
		
		formReq_BPM.generateForm();
		
		//spo2
		unit = getActivity().getResources().getString(R.string.percent);
		// From here on unit holds the percent label, which the spo2 display texts below pick up.
		formReq_spo2 = new ILFormKit(this, view.findViewById(R.id.spo2_alert), R.id.spo2_alert);		
		formReq_spo2.setItemSeperator(true, R.color.form_line, 1);
		formReq_spo2.setItemPadding(formPaddingVertical, formPaddingHorizontal);
		formReq_spo2.addItem(max,"item_customDialog")
					.setDisplayText(spo2HighValue + " " + unit)
					.setTextSize(textsize)
					.setCustomDialogView(scrollSpo2HighPickerView, params)
					.setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    
		                    if (spo2HighValue==0){
		                    	spo2HighValue=0;
		                    }else if(spo2HighValue<0){
		                    	spo2HighValue=0;
		                    }else if(spo2HighValue>100){
		                    	spo2HighValue=100;
		                    }
		                    // The step is 1, so the slot index is the value itself.
		                    picker.setSlotIndex(0,spo2HighValue);
		                }
		            })
					.setPositiveButton(getString(R.string.ok), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    // The slot index equals the percent value; for example, index 95 gives
		                    // 95.
		                    spo2HighValue =0+(picker.getSlotIndex(0));
		                    unit = getActivity().getResources().getString(R.string.percent);		                    
		                    thisItem.setDisplayText(spo2HighValue + " " + unit);		                  
		                    thisItem.commit();
		                }
		            });
		
		formReq_spo2.addItem(min,"item_customDialog")
					.setDisplayText(spo2LowValue + " " + unit)
					.setTextSize(textsize)
					.setCustomDialogView(scrollSpo2LowPickerView, params)
					.setNegativeButton(getString(R.string.cancel), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    if (spo2LowValue==0){
		                    	spo2LowValue=0;
		                    }else if(spo2LowValue<0){
		                    	spo2LowValue=0;
		                    }else if(spo2LowValue>100){
		                    	spo2LowValue=100;
		                    }
		                    picker.setSlotIndex(0,spo2LowValue);
		                }
		            })
					.setPositiveButton(getString(R.string.ok), new ILFormKit.Callback(){
		                @Override
		                public void customViewMethod(View view, ILFormKitItem thisItem) {
		                    ScrollPickerView picker = (ScrollPickerView) view;
		                    spo2LowValue =0+(picker.getSlotIndex(0));
		                    unit = getActivity().getResources().getString(R.string.percent);		                    
		                    thisItem.setDisplayText(spo2LowValue + " " + unit);
		                    thisItem.commit();
		                }
		            });
		
		formReq_spo2.generateForm();		
		
    	return view;
	}

	/**
	 * Writes all four values, including ones the user did not touch, then sends the broadcast and
	 * closes the host activity.
	 */
	public void save(){
		Model.getInstance().setBpmHigh(bpmHighValue);
		Model.getInstance().setBpmLow(bpmLowValue);
		Model.getInstance().setSpo2High(spo2HighValue);
		Model.getInstance().setSpo2Low(spo2LowValue);
    	broadCastSettingSaved();
    	getActivity().finish();
	}
	private void broadCastSettingSaved(){
		// Receivers must listen for this exact action string; the Intent carries no extras, only
		// the action.
		Intent intent=new Intent("ALERT_SETTINGS_SAVED");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	public void confirmCancel(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// setCancelable(false) keeps the dialog open on back press or an outside touch, so only
		// the two buttons close it; the negative button has no listener and just dismisses the
		// dialog.
		builder.setMessage(R.string.confirm_cancel_edit)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Marks the host activity's result as cancelled before closing; save()
						// sets no result.
						getActivity().setResult(Activity.RESULT_CANCELED);
						getActivity().finish();
					}
				})
				.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/*
	 * Builds a ScrollPickerView for the form's custom dialog.
	 * -value: initial value
	 * -maxValue: max value of the metric
	 * -minValue: minimum value of the metric
	 * unitId: string resource for the unit of the metric
	 * number: steps between options
	 */
	private ScrollPickerView metricPicker(int value, int maxValue,int minValue, int unitId, int number) {
        ScrollPickerView picker = new ScrollPickerView(getActivity());
        float middleSizeWeight = 3.0f;

        // The label count is (max - min + step) / step: bpm gives (250 + 5) / 5 = 51 labels from 0
        // to 250, and percent gives 101 labels from 0 to 100.
        String[] labels = new String[(maxValue-minValue+number)/number];
        
        for (int i = 0; i < labels.length; i++) {
        	labels[i] = (i*number+minValue)+"";
        }
        // the value slot gets the wider size
        picker.addSlot(labels, middleSizeWeight, ScrollPickerView.ScrollType.Ranged);
        // the unit slot gets the standard size
        picker.addSlot(new String[] { getString(unitId) }, 2.0f, ScrollPickerView.ScrollType.None);
        
        // Clamps into [minValue, maxValue] before conversion so the index stays inside the label
        // array.
        if (value==0){
        	value = 0;
        }else if(value<minValue){
        	value=minValue;
        }else if(value>maxValue){
        	value=maxValue;
        }
        // Integer division rounds down to the lower label: a stored 72 with step 5 gives index 14
        // and label "70", while the form text still shows 72 until OK is pressed.
        value=(value-minValue)/number;
        picker.setSlotIndex(0, value);
        return picker;
    }
	
	/*
	 * load stored value
	 */
	private void loadValueSaved(){
			// Reads from the Model singleton once; the fields are not refreshed if Model changes
			// later.
			bpmHighValue =Model.getInstance().getBpmHigh();
			bpmLowValue =Model.getInstance().getBpmLow();
			spo2HighValue = Model.getInstance().getSpo2High();
			spo2LowValue = Model.getInstance().getSpo2Low();
	}
}
