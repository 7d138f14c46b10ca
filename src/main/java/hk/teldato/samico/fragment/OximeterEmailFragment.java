/*
 * Shows an export screen for the current user's readings and turns them into a PDF or CSV file to
 * view or email. The data type list, time range and data point come from the fragment arguments;
 * the user comes from the model's current user. Each of the preview and send buttons opens a
 * format chooser. The chosen format picks a renderer, and its completion callback passes the file
 * path to either a view intent or a send chooser. If there is no current user, no renderer is
 * started and no callback is run.
 */
package hk.teldato.samico.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnelio.formkit.ILFormKit;

import hk.teldato.samico.OximeterCsvRenderer;
import hk.teldato.samico.OximeterCsvRenderer.OximeterCsvRendererCallback;
import hk.teldato.samico.OximeterPdfRenderer;
import hk.teldato.samico.OximeterPdfRenderer.OximeterPdfRendererCallback;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.achartengine.model.TimeSeries;

public class OximeterEmailFragment extends BaseFragment {

	private Context mContext;
	
	/**
	 * Type ids read from the "types" argument; only the PDF renderer receives them.
	 */
	protected ArrayList<Integer> types;

	protected DataPoint dp;
	private Date fromTime;
	private Date toTime;
	private ArrayList<DataPoint> datasource;
	
	private TimeSeries[] timeSerieses;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = getActivity();
		
		View view = inflater.inflate(R.layout.frag_oxim_email, container, false);
		TextView txtView = (TextView) view.findViewById(R.id.email_txt_user);
		txtView.setText(Model.getInstance().getCurrentUser().getName());
		
		Button btnPreview = (Button) view.findViewById(R.id.email_btn_preview);
		btnPreview.setOnClickListener(previewButtonClicked);
		
		Button btnSend = (Button) view.findViewById(R.id.email_btn_send);
		btnSend.setOnClickListener(sendButtonClicked);

		
		Bundle bundle = getArguments();
		// getArguments() must supply all four keys, since the values are used without null checks.
		types = (ArrayList<Integer>) bundle.getSerializable("types");
		fromTime = (Date) bundle.getSerializable("fromTime");
		toTime = (Date) bundle.getSerializable("toTime");
		dp = (DataPoint) bundle.getSerializable("dp");
		
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts the pixel size back through the screen density, for example 48 px at density
		// 3.0 gives 16.
		int textsize = (int)(getResources().getDimensionPixelSize(R.dimen.settings_item_textsize) / dm.density);
		int formPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.list_item_padding_horizontal);
		int formPaddingVertical = getResources().getDimensionPixelSize(R.dimen.list_item_padding_vertical);
		
		
		//date period item
		ILFormKit form = new ILFormKit(this, view.findViewById(R.id.email_date_period), R.id.email_date_period);
		form.setItemSeperator(true, R.color.form_line, 1);
		form.setItemPadding(formPaddingVertical, formPaddingHorizontal);

		// Only the second element of the formatted array is shown, for both ends of the range.
		String fromTimeString = DateFormatUtil.getInstance().format(fromTime)[1];
		String toTimeString = DateFormatUtil.getInstance().format(toTime)[1];
		form.addItem(getString(R.string.oximeter_email_time), "item_date").
				setDisplayText(getString(R.string.from) + " " + fromTimeString + "\n"  + getString(R.string.to) + " " + toTimeString).setTextSize(textsize);
		form.generateForm();
		
		
		return view;
	}
	
	
	private View.OnClickListener previewButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The order of this array sets the which index: 0 is PDF and 1 is CSV.
			// sendButtonClicked declares the same order, and both item listeners rely on it.
			final String[] formats = { "PDF", "CSV" };

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.choose_format));
			builder.setItems(formats, previewItemClicked);
			builder.show();

		}
	};

	private View.OnClickListener sendButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String[] formats = { "PDF", "CSV" };

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.choose_format));
			builder.setItems(formats, sendItemClicked);
			builder.show();
		}
	};

	private DialogInterface.OnClickListener previewItemClicked = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The chooser is dismissed before rendering starts; the file is handled only when the
			// renderer calls onComplete.
			dialog.dismiss();

			if (which == 0) {

				renderPdf(new OximeterPdfRendererCallback() {
					
					@Override
					public void onComplete(String filepath) {
						startPreview(filepath, "application/pdf");
					}
				});
				
			} else if (which == 1) {

				renderCsv(new OximeterCsvRendererCallback() {

					@Override
					public void onComplete(String filepath) {
						startPreview(filepath, "text/csv");
					}
				});
			}
		}
	};
	
	private DialogInterface.OnClickListener sendItemClicked = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();

			if (which == 0) {

				renderPdf(new OximeterPdfRendererCallback(){

					@Override
					public void onComplete(String filepath) {
						sendEmail(filepath);
					}
				});
				
			} else if (which == 1) {

				renderCsv(new OximeterCsvRendererCallback() {

					@Override
					public void onComplete(String filepath) {
						sendEmail(filepath);
					}
				});
			}

		}
	};
	
	private void renderPdf(OximeterPdfRendererCallback callback){
		
		User user = Model.getInstance().getCurrentUser();

		if (user != null) {
			OximeterPdfRenderer r = new OximeterPdfRenderer(getActivity());

			// PDF rendering gets the type list; the CSV call below gets only the user, data point
			// and time range.
			r.render(user, dp, types, fromTime, toTime, callback);
		}
	}
	
	private void renderCsv(OximeterCsvRendererCallback callback){
		User user = Model.getInstance().getCurrentUser();

		if (user != null) {
			OximeterCsvRenderer r = new OximeterCsvRenderer();

			r.render(user, dp, fromTime, toTime, callback);
		}
	}
	
	private void startPreview(String filepath, String type){
		// A null path from a renderer is ignored, so no viewer or email app opens.
		if (filepath != null) {
			File f = new File(filepath);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f), type);
			// NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}
	
	private void sendEmail(String filepath){
		if (filepath != null) {
			User user = Model.getInstance().getCurrentUser();
			String content = Model.emailContent;

			File f = new File(filepath);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_SUBJECT, Model.emailSubject);
			// A user with no email gets a single empty recipient, so the mail app opens with no
			// address filled in.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { user.getEmail() == null ? "" : user.getEmail() });
			// The model's email body is treated as HTML and sent as styled text, with the rendered
			// file attached as a file URI.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			startActivity(Intent.createChooser(intent, "Send email..."));
		}
	}
	
	private boolean allowsOutput() {

		User u = Model.getInstance().getCurrentUser();

		int[] typeString = { R.string.weight,
				R.string.pulse,
				R.string.glucose,
				R.string.cholesterol,
				R.string.temp,
				R.string.oximeter };

		if (u == null) {
			return false;
		} else if (types == null || types.size() == 0) {
			showErrorMessage(getString(R.string.no_graph_selected));
			return false;
		} else if (toTime.getTime() < fromTime.getTime()) {
			showErrorMessage(getString(R.string.invalid_date_range));
			return false;
		} else {

			for (int t : types) {

				int recordCount = u.getDataPointsCount(t, fromTime, toTime);

				if (recordCount == 0) {

					String message = String.format(
							getString(R.string.no_data_in_selected_date_range),
							getString(typeString[t]));
					showErrorMessage(message);
					return false;
				}
			}
		}

		return true;
	}
	
	private void showErrorMessage(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
				.setNeutralButton(R.string.ok, null).show();
	}
}
