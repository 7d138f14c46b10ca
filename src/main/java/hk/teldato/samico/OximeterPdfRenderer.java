/*
 * Builds a PDF of oximeter charts for one data point: the selected types become a list of chart
 * types, and each chart is drawn via a layout added to the activity window, returned as a bitmap
 * and placed in the document as a PNG under its title. Charts are done one at a time, each step
 * starting the next from the bitmap generator's callback, so the document and its path live in
 * fields shared by all steps. The first step creates and opens the document and adds the user's
 * name and date range; the step past the last chart closes it and reports the path.
 */
package hk.teldato.samico;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.LinearLayout;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import hk.teldato.ILApplication;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.SamicoOximeterChartBitmapGeneratorLazy;
import hk.teldato.samico.fragment.SamicoOximeterChartBitmapGeneratorLazy.OximeterBitmapType;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OximeterPdfRenderer {
    public interface OximeterPdfRendererCallback {
        void onComplete(String path);
    }

    /**
     * Created at index 0 and closed after the last chart; a second render on the same instance
     * would replace it, so one render runs at a time per instance.
     */
    private Document document;
    private String filepath;

    private Activity mActivity;
    /**
     * Indexed directly by the chart type value, so chart types must be 0, 1 and 2 in the order
     * BPM, SpO2, PI.
     */
    private static final int[] titleIds = new int[] {R.string.pr_bpm, R.string.spo2, R.string.pi};
    private static final String logtag = "OximeterPdfRenderer";


    public OximeterPdfRenderer(Activity activity)
    {
        mActivity = activity;
    }



    public void render(User user, DataPoint dp, List<Integer> types, Date fromDate, Date toDate,
                       OximeterPdfRendererCallback callback) {

        // A list holding TYPE_OXIMETER gives the three charts BPM, SpO2 and PI; a list without it
        // gives none, and the callback then gets null at once.
        List<Integer> chartTypes = chartTypesFromSelectedTypes(types);

        renderForIndex(0, user, dp, chartTypes, fromDate, toDate, callback);
    }

    private void renderForIndex(final int index, final User user, final DataPoint dp,
                                final List<Integer> chartTypes, final Date fromDate, final Date toDate,
                        final OximeterPdfRendererCallback callback ) {
        // The recursion ends here, closing the document once every chart has been added. When no
        // types map to charts, no document was made and the callback gets null.
        if(index >= chartTypes.size())
        {
            if (index > 0) document.close();
            callback.onComplete(index > 0 ? filepath : null);
            return;
        }
        if(index == 0)
        {
            // '/' is replaced so the formatted date adds no directory level to the path.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getInstance().getShortDateFormatString());
            filepath = ILApplication.getStorageFile().getAbsolutePath() + "/report_" + dateFormat.format(fromDate).replace('/', '-') + ".pdf";

            document=new Document();

            try {
                PdfWriter.getInstance(document, new FileOutputStream(filepath));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // If the file cannot be opened for writing, the render ends here with null and no
                // charts are made.
                callback.onComplete(null);
                return;
            }

            document.open();
        }

        Window window = mActivity.getWindow();

        LinearLayout layout = new LinearLayout(mActivity);

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The layout is as wide as the screen and half as tall, for example 1080 by 540 pixels on
        // a 1080-pixel-wide display, and is attached to the window before the chart generator gets
        // it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels, (int)(dm.widthPixels * 0.5));
        window.addContentView(layout, params);

        final int chartType = chartTypes.get(index);


        SamicoOximeterChartBitmapGeneratorLazy.generateBitmap(mActivity, layout, dp, chartType, fromDate,
                toDate, new SamicoOximeterChartBitmapGeneratorLazy.OximeterLazyGeneratorCallback() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        try {
                            Font f = new Font(Font.HELVETICA, 12, Font.BOLD);
                            Paragraph p = new Paragraph(user.getName(), f);

                            // The name and date range head the document only once, before the
                            // first chart.
                            if (index == 0) {
                                document.add(p);

                                DateFormatUtil dfu = DateFormatUtil.getInstance();
                                String fromDateString = dfu.oximeterTimeFormat(fromDate);
                                String toDateString = dfu.oximeterTimeFormat(toDate);


                                p = new Paragraph(String.format(Model.applicationContext.getString(R.string.from_to), fromDateString, toDateString));
                                document.add(p);
                            }

                            Font f2 = new Font(Font.HELVETICA, 18, Font.NORMAL);
                            // Each chart gets its own title, with 30 points of space above it.
                            Paragraph p2 = new Paragraph(Model.applicationContext.getString(titleIds[chartType]), f2);
                            p2.setSpacingBefore(30f);
                            document.add(p2);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            Image png = Image.getInstance(stream.toByteArray());
                            png.setAlignment(Element.ALIGN_CENTER);
                            // Scaled with its ratio kept to fit the page width and 0.7/3.5, a
                            // fifth, of the page height; on the default A4 page of 842 points that
                            // is about 168 points.
                            png.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight() * 0.7f / 3.5f);
                            document.add(png);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onComplete(null);
                            return;
                        }

                        // The next chart starts only after this one is in the document, keeping
                        // the charts in list order.
                        renderForIndex(index + 1, user, dp, chartTypes, fromDate, toDate, callback);
                    }
                });
    }

    private List<Integer> chartTypesFromSelectedTypes(List<Integer> types)
    {
        List<Integer> chartTypes = new ArrayList<>();
        // Only the oximeter type produces charts, as the three chart types for BPM, SpO2 and PI.
        // Other types are ignored, and a repeated oximeter type adds the charts again.
        for(int type : types)
        {
            switch (type) {
                case DataPoint.TYPE_OXIMETER:
                    chartTypes.add(OximeterBitmapType.OXIMETER_BPM);
                    chartTypes.add(OximeterBitmapType.OXIMETER_SPO2);
                    chartTypes.add(OximeterBitmapType.OXIMETER_PI);
                    break;
            }
        }

        return chartTypes;
    }
}
