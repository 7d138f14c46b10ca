package hk.teldato.samico;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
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
import hk.teldato.samico.fragment.chart.SamicoChartBitmapGenerator2;
import hk.teldato.samico.fragment.chart.SamicoChartBitmapGenerator2.BitmapType;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samicolib.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds a PDF report of the selected data types' charts for a date range: the user's name and the
 * range, then a title and a chart image per chart. Each chart is drawn offscreen by its own
 * SamicoChartBitmapGenerator2, and the next one is started from its callback.
 */
public class PdfRenderer {
    /**
     * Gets the path of the finished report, or null when any step failed.
     */
    public interface PdfRendererCallback {
        void onComplete(String filepath);
    }

    private Document document;
    private String filepath;

    private Activity mActivity;

    public PdfRenderer(Activity activity) {
        mActivity = activity;
    }

    /**
     * An instance should not run two renders at once because document and filepath are shared
     * fields.
     */
    public void render(User user, List<Integer> types, Date fromDate, Date toDate,
                       PdfRendererCallback callback) {
        // Follows the order of types. A repeated type repeats its charts, and types outside the
        // switch add nothing.
        List<BitmapType> chartTypes = chartTypesFromSelectedTypes(types);

        // The name holds the range as digits only, so no date separator becomes a path separator.
        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
        // A report for the same range replaces the earlier file.
        filepath = ILApplication.getStorageFile().getAbsolutePath() + "/report_"
                + fileDateFormat.format(fromDate) + "-" + fileDateFormat.format(toDate) + ".pdf";

        document = new Document();
        try {
            // The writer has to be attached before open(), and open() has to come before any
            // add().
            PdfWriter.getInstance(document, new FileOutputStream(filepath));
            document.open();

            Font f = new Font(Font.HELVETICA, 12, Font.BOLD);
            document.add(new Paragraph(user.getName(), f));
            DateFormatUtil dfu = DateFormatUtil.getInstance();
            document.add(new Paragraph(String.format(mActivity.getString(R.string.from_to),
                    dfu.format(fromDate)[0], dfu.format(toDate)[0])));
        } catch (Exception e) {
            // Nothing has been drawn yet, so the caller just gets null.
            e.printStackTrace();
            callback.onComplete(null);
            return;
        }

        // Charts are drawn one at a time. Each call waits for its generator's callback before
        // starting the next index.
        renderForIndex(0, chartTypes, fromDate, toDate, callback);
    }

    private void renderForIndex(final int index, final List<BitmapType> chartTypes,
                                final Date fromDate, final Date toDate, final PdfRendererCallback callback) {
        // Also reached at once when no chart type was selected; the report then holds only the
        // name and the range. close() finishes writing the file before its path is handed on.
        if (index >= chartTypes.size()) {
            document.close();
            callback.onComplete(filepath);
            return;
        }

        // Each chart gets an offscreen layout as wide as the screen and half as tall, removed again
        // once its bitmap is taken.
        final LinearLayout layout = new LinearLayout(mActivity);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a screen 1080 pixels wide gives a 1080x540 chart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels, (int) (dm.widthPixels * 0.5));
        // Attaching the layout to the window lets the chart be measured and laid out.
        mActivity.getWindow().addContentView(layout, params);

        final BitmapType chartType = chartTypes.get(index);
        SamicoChartBitmapGenerator2 generator = new SamicoChartBitmapGenerator2(layout);
        generator.setDateRange(fromDate, toDate);
        generator.setChartType(chartType);
        generator.generateBitmap(new SamicoChartBitmapGenerator2.BitmapCallback() {
            @Override
            public void onComplete(Bitmap bitmap) {
                ((ViewGroup) layout.getParent()).removeView(layout);

                // A chart with no data in the range comes back null and is left out.
                if (bitmap != null) {
                    try {
                        Font f2 = new Font(Font.HELVETICA, 18, Font.NORMAL);
                        // The chart's title goes directly above its image.
                        Paragraph p2 = new Paragraph(mActivity.getString(chartType.titleId), f2);
                        p2.setSpacingBefore(30f);
                        document.add(p2);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value makes no difference.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Image png = Image.getInstance(stream.toByteArray());
                        png.setAlignment(Element.ALIGN_CENTER);
                        // Fits the image into the page area inside the margins and keeps its
                        // aspect ratio.
                        png.scaleToFit(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin(),
                                document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin());
                        document.add(png);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Closes the document so the file is released; the remaining charts are
                        // skipped.
                        document.close();
                        callback.onComplete(null);
                        return;
                    }
                }

                // Reached for charts left out as well, so one empty chart does not stop the
                // report.
                renderForIndex(index + 1, chartTypes, fromDate, toDate, callback);
            }
        });
    }

    /**
     * Maps data types 0 to 6 to charts. Weight also gets its body composition chart, which comes
     * back empty when no reading in the range has body fat values.
     */
    private List<BitmapType> chartTypesFromSelectedTypes(List<Integer> types) {
        List<BitmapType> chartTypes = new ArrayList<>();
        for (int type : types) {
            switch (type) {
                case DataPoint.TYPE_WEIGHT:
                    chartTypes.add(BitmapType.Weight);
                    chartTypes.add(BitmapType.WeightMisc);
                    break;
                // The pulse type maps to the blood pressure chart.
                case DataPoint.TYPE_PULSE:
                    chartTypes.add(BitmapType.BloodPressure);
                    break;
                case DataPoint.TYPE_GLUCOSE:
                    chartTypes.add(BitmapType.GlucoseMulti);
                    break;
                case DataPoint.TYPE_CHOLESTEROL:
                    chartTypes.add(BitmapType.Cholesterol);
                    break;
                case DataPoint.TYPE_TEMPERATURE:
                    chartTypes.add(BitmapType.Temperature);
                    break;
                case DataPoint.TYPE_OXIMETER:
                    chartTypes.add(BitmapType.Oximeter);
                    break;
                case DataPoint.TYPE_TOOTHBRUSH:
                    chartTypes.add(BitmapType.Toothbrush);
                    break;
            }
        }
        return chartTypes;
    }
}
