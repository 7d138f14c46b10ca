/*
 * Writes every reading stored in one oximeter data point to a CSV named after the start date, one
 * line per reading with its time, BPM, SpO2 and PI. The file's absolute path goes to the callback
 * on success, and null goes to it after any exception.
 */
package hk.teldato.samico;

import android.text.format.DateFormat;

import hk.teldato.ILApplication;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OximeterCsvRenderer {

    public interface OximeterCsvRendererCallback {
        void onComplete(String path);
    }

    public OximeterCsvRenderer()
    {}

    public void render(User user, DataPoint dp, Date fromdate, Date toDate, OximeterCsvRendererCallback callback) {

        try {
            // The file name uses the device's short date pattern, with '/' turned into '-' so it
            // adds no path separator.
            SimpleDateFormat dateFormat = new SimpleDateFormat(((SimpleDateFormat) DateFormat.getDateFormat(Model.applicationContext)).toPattern());
            // Exports with the same start date share a name, so a later one overwrites the earlier
            // file.
            String filename = "oximeter_report_" + dateFormat.format(fromdate).replace('/', '-') + ".csv";
            File file = new File(ILApplication.getStorageFile(), filename);

            FileOutputStream os = new FileOutputStream(file);
            String csv = String.format("Datetime,BPM,SPO2(%%),PI(%%)\n",
                    Utils.massUnitString(), Utils.massUnitString(), Utils.concentrationUnitString(), Utils.concentrationUnitString(),
                    Utils.temperatureUnitString());
            List<OximeterData> oximDatas = dp.getOximeterDatas();
            for(int n = 0; n < oximDatas.size(); n++)
            {
                OximeterData od = oximDatas.get(n);

                DateFormatUtil dfu = DateFormatUtil.getInstance();
                // Times use DateFormatUtil's oximeter format, which the PDF report also uses for
                // its date range.
                String dateString = dfu.oximeterTimeFormat(od.getDateCreate());
                csv += dateString + ",";
                // Formatting without localization, BPM 72.4, SpO2 97.6 and PI 2.46 give
                // "72,98,2.5".
                csv += String.format((Locale) null, "%.0f,%.0f,%.1f", od.getBpm(), od.getSpo2(), od.getPi());
                // No newline follows the last reading; with no readings only the header is
                // written.
                if (n < oximDatas.size() - 1) {
                    csv = csv + "\n";
                }
            }
            os.write(csv.getBytes());
            os.close();
            callback.onComplete(file.getAbsolutePath());
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        callback.onComplete(null);
    }
}
