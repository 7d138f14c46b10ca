/*
 * Lets the user pick which data types and date range to export for the current user, then renders
 * a PDF or CSV and either opens it in a viewer or hands it to an email app. Fragment arguments
 * supply the starting types and dates, type buttons are found by the tags "0" to "6", and clicks
 * toggle their numbers in types. Preview and Send both run allowsOutput, show a PDF/CSV chooser,
 * and render through PdfRenderer or CsvRenderer, whose callback passes the file path to
 * startPreview or sendEmail. The two date form items overwrite fromDate and toDate when their OK
 * button is pressed.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnelio.formkit.ILFormKit;
import com.ralnelio.formkit.ILFormKitItem;

import hk.teldato.samico.CsvRenderer;
import hk.teldato.samico.PdfRenderer;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EmailFragment extends BaseFragment {

    /**
     * Holds only the buttons that are shown, keyed by their tag number; its key set limits which
     * types can be selected.
     */
    private Map<Integer, ImageButton> buttons;
    /**
     * Type numbers are also indexes into the typeString array in allowsOutput, so they must stay
     * within 0 to 6.
     */
    protected ArrayList<Integer> types;
    private Date fromDate, toDate;

    private Context mContext;

    private View.OnClickListener typeButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // type is an Integer object, so remove deletes that value rather than the element at
            // that index; the selected state before the toggle decides whether to remove or add.
            Integer type = Integer.parseInt((String) v.getTag());

            if (v.isSelected()) {
                types.remove(type);
            } else {
                types.add(type);
            }
            v.setSelected(!v.isSelected());
        }
    };

    private View.OnClickListener previewButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The format chooser only appears when the checks in allowsOutput pass; otherwise that
            // method has already shown the error.
            if (allowsOutput()) {
                String[] formats = {"PDF", "CSV"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.choose_format));
                builder.setItems(formats, previewItemClicked);
                builder.show();
            }
        }
    };

    private View.OnClickListener sendButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (allowsOutput()) {
                String[] formats = {"PDF", "CSV"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.choose_format));
                builder.setItems(formats, sendItemClicked);
                builder.show();
            }
        }
    };

    private DialogInterface.OnClickListener previewItemClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // which follows the order of the formats array: 0 is PDF, 1 is CSV.
            if (which == 0) {
                renderPdf(new PdfRenderer.PdfRendererCallback() {
                    @Override
                    public void onComplete(String filepath) {
                        startPreview(filepath, "application/pdf");
                    }
                });

            } else if (which == 1) {
                // CsvRenderer takes a one-file and a two-file callback; preview opens only the
                // first path of the two-file result.
                renderCsv(new CsvRenderer.CsvRendererCallback() {
                    @Override
                    public void onComplete(String filepath) {
                        startPreview(filepath, "text/csv");
                    }
                }, new CsvRenderer.SendCsvRendererCallback() {
                    @Override
                    public void onComplete(String filepath, String filepath2) {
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
                renderPdf(new PdfRenderer.PdfRendererCallback() {
                    @Override
                    public void onComplete(String filepath) {
                        sendEmail(filepath, null);
                    }
                });

            } else if (which == 1) {
                // Unlike preview, the two-file CSV result sends both paths so both files are
                // attached.
                renderCsv(new CsvRenderer.CsvRendererCallback() {
                    @Override
                    public void onComplete(String filepath) {
                        sendEmail(filepath, null);
                    }
                }, new CsvRenderer.SendCsvRendererCallback() {
                    @Override
                    public void onComplete(String filepath, String filepath2) {
                        sendEmail(filepath, filepath2);
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContext = getActivity();
        View view = inflater.inflate(R.layout.frag_email, container, false);

        TextView txtView = (TextView) view.findViewById(R.id.email_txt_user);
        txtView.setText(Model.getInstance().getCurrentUser().getName());

        Button btnPreview = (Button) view.findViewById(R.id.email_btn_preview);
        btnPreview.setOnClickListener(previewButtonClicked);
        Button btnSend = (Button) view.findViewById(R.id.email_btn_send);
        btnSend.setOnClickListener(sendButtonClicked);


        // Tags 2 and 3 depend on glucose, 4 on the thermometer, 5 on the oximeter and 6 on the
        // toothbrush; a hidden button is skipped by continue, so it never enters the map and its
        // type is removed by retainAll below. A tag with no view found is skipped as well.
        buttons = new HashMap<Integer, ImageButton>(7);
        for (int i = 0; i < 7; i++) {
            ImageButton iv = (ImageButton) view.findViewWithTag(i + "");

            if (iv != null) {
                iv.setOnClickListener(typeButtonClicked);

                if (i == 2 || i == 3) {
                    iv.setVisibility(Model.hasGlucose ? View.VISIBLE : View.GONE);
                    if (!Model.hasGlucose) {
                        continue;
                    }
                    iv.setOnClickListener(typeButtonClicked);
                }
                if (i == 4) {
                    iv.setVisibility(Model.hasThermometer ? View.VISIBLE : View.GONE);
                    if (!Model.hasThermometer) {
                        continue;
                    }
                    iv.setOnClickListener(typeButtonClicked);
                }
                if (i == 5) {
                    iv.setVisibility(Model.hasOximeter ? View.VISIBLE : View.GONE);
                    if (!Model.hasOximeter) {
                        continue;
                    }
                    iv.setOnClickListener(typeButtonClicked);
                }

                if (i == 6) {
                    iv.setVisibility(Model.hasToothbrush ? View.VISIBLE : View.GONE);
                    if (!Model.hasToothbrush) {
                        continue;
                    }
                    iv.setOnClickListener(typeButtonClicked);
                }

                buttons.put(i, iv);
            }
        }
        // The arguments must hold a "types" list; a missing bundle or key fails when the copy is
        // made.
        Bundle bundle = getArguments();
        // A copy, so the drops and toggles below leave the caller's list (History's filter) alone.
        types = new ArrayList<Integer>((ArrayList<Integer>) bundle.getSerializable("types"));
        // Only types with a button in the map can be exported, so others (such as the tape type 7
        // of History's defaults) are dropped.
        types.retainAll(buttons.keySet());
        // Preselects every button whose type survived the filtering, so the screen matches types
        // from the start.
        for (Integer type : types) {
            View v = buttons.get(type);
            v.setSelected(true);
        }

        // A missing toDate means now, and a missing fromDate is three calendar months before
        // toDate, with Calendar clamping the day if that month is shorter.
        toDate = (Date) bundle.getSerializable("toDate");
        toDate = toDate == null ? new Date() : toDate;
        fromDate = (Date) bundle.getSerializable("fromDate");

        if (fromDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(toDate);
            cal.add(Calendar.MONTH, -3);
            fromDate = cal.getTime();
        }


        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The pixel size is divided by screen density and truncated; for example, 32 px at density
        // 2.0 gives 16.
        int textsize = (int) (getResources().getDimensionPixelSize(R.dimen.settings_item_textsize) / dm.density);
        int formPaddingHorizontal = getResources().getDimensionPixelSize(R.dimen.list_item_padding_horizontal);
        int formPaddingVertical = getResources().getDimensionPixelSize(R.dimen.list_item_padding_vertical);

        ILFormKit form = new ILFormKit(this, view.findViewById(R.id.email_date_period), R.id.email_date_period);
        form.setItemSeperator(true, R.color.form_line, 1);
        form.setItemPadding(formPaddingVertical, formPaddingHorizontal);
        // The From item shows the date in the same first format used by getDateString; its OK
        // callback stores the picked date, and Cancel has no callback, so fromDate is unchanged.
        form.addItem(getString(R.string.from), "item_date").
                setDisplayText(getDateString(fromDate)).
                setTextSize(textsize).setSelectedDate(fromDate).
                setDateFormat((SimpleDateFormat) getDateFormat()).
                setNegativeButton(getString(R.string.cancel), null).
                setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
                    @Override
                    public void method(ILFormKitItem thisItem) {
                        fromDate = thisItem.getSelectedDate();
                    }
                });
        // Works the same way as the From item but writes toDate.
        form.addItem(getString(R.string.to), "item_date").
                setDisplayText(getDateString(toDate)).
                setTextSize(textsize).
                setSelectedDate(toDate).
                setDateFormat((SimpleDateFormat) getDateFormat()).
                setNegativeButton(getString(R.string.cancel), null).
                setPositiveButton(getString(R.string.ok), new ILFormKit.Callback() {
                    @Override
                    public void method(ILFormKitItem thisItem) {
                        toDate = thisItem.getSelectedDate();
                    }
                });
        form.generateForm();

        return view;
    }

    /**
     * Returns the first format from DateFormatUtil, which the form items cast to SimpleDateFormat.
     */
    protected DateFormat getDateFormat() {
        return DateFormatUtil.getInstance().getDateFormat()[0];

    }

    protected String getDateString(Date date) {
        return DateFormatUtil.getInstance().format(date)[0];
    }

    /**
     * With no current user nothing is rendered and the callback is never called, so the chooser
     * simply closes.
     */
    private void renderPdf(PdfRenderer.PdfRendererCallback callback) {
        User user = Model.getInstance().getCurrentUser();
        if (user != null) {
            PdfRenderer r = new PdfRenderer(getActivity());
            r.render(user, types, fromDate, toDate, callback);
        }
    }

    private void renderCsv(CsvRenderer.CsvRendererCallback callback, CsvRenderer.SendCsvRendererCallback sendCallback) {
        User user = Model.getInstance().getCurrentUser();
        if (user != null) {
            CsvRenderer r = new CsvRenderer();
            r.render(user, types, fromDate, toDate, callback, sendCallback);
        }
    }

    /**
     * A null path starts nothing; FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack
     * once the user leaves it.
     */
    private void startPreview(String filepath, String type) {
        if (filepath != null) {
            File f = new File(filepath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    private void sendEmail(String filepath, String filepath2) {

        // A null path means nothing is sent.
        if (filepath != null) {
            User user = Model.getInstance().getCurrentUser();

            String content = Model.emailContent;
            File f = new File(filepath);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

            // With a second file the single-file intent is replaced entirely, so its EXTRA_STREAM
            // is dropped and both Uris go into a list for ACTION_SEND_MULTIPLE.
            if (filepath2 != null) {
                intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                File f2 = new File(filepath2);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(f));
                uris.add(Uri.fromFile(f2));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_SUBJECT, Model.emailSubject);
            // The recipient is the user's email address, or an empty string when none is stored;
            // the body is Model.emailContent parsed as HTML.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{user.getEmail() == null ? "" : user.getEmail()});
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
            startActivity(Intent.createChooser(intent, "Send email..."));

        }
    }

    /**
     * Checks run in order and stop at the first failure: no user fails silently, then an empty
     * selection, a toDate earlier than fromDate, and any selected type with no data points in the
     * range each show a message. For example, if type 4 has no points, the message names
     * R.string.temp, because typeString is indexed by type number.
     */
    private boolean allowsOutput() {
        User u = Model.getInstance().getCurrentUser();

        int[] typeString = {R.string.weight, R.string.pulse, R.string.glucose,
                R.string.cholesterol, R.string.temp, R.string.oximeter, R.string.toothbrush};

        if (u == null) {
            return false;
        } else if (types == null || types.size() == 0) {
            showErrorMessage(getString(R.string.no_graph_selected));
            return false;
        } else if (toDate.getTime() < fromDate.getTime()) {
            showErrorMessage(getString(R.string.invalid_date_range));
            return false;
        } else {

            for (int t : types) {
                if (u.getDataPointsCount(t, fromDate, toDate) == 0) {
                    String message = String.format(getString(R.string.no_data_in_selected_date_range),
                            getString(typeString[t]));
                    showErrorMessage(message);
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * The message has a single neutral OK button that only closes the dialog.
     */
    private void showErrorMessage(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }
}
