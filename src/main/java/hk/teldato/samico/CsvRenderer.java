/*
 * Exports a user's data points for the chosen types and date range to report.csv in the app
 * storage folder, one row per point in a fixed 20-column layout where each type fills only its own
 * columns. If any toothbrush point is present, a second CSV lists each brushing session of those
 * points. The result goes through callback with one path or through sendCallback with both, and
 * any exception sends null through callback. Each file's text is built in memory and written in
 * one call.
 */
package hk.teldato.samico;

import hk.teldato.ILApplication;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CsvRenderer {

    /**
     * Set while rows are built, once a toothbrush point is seen; afterwards it decides whether the
     * session file is written and which callback is used.
     */
    public boolean isToothbrush = false;

    public interface CsvRendererCallback {
        void onComplete(String path);
    }

    public interface SendCsvRendererCallback {
        void onComplete(String path, String path2);
    }

    public CsvRenderer()
    {}

    /**
     * On success the callback gets the main file path or, when the session file was written,
     * sendCallback gets both paths instead. On any exception the callback is called with null.
     */
    public void render(User user, List<Integer> types, Date fromdate, Date toDate, CsvRendererCallback callback, SendCsvRendererCallback sendCallback) {

        try {
            // Rows follow the order of this list; with an empty list the file holds only the
            // header line.
            List<DataPoint> datasource = user.getAllDataPoints(types, fromdate, toDate, true);
            String filename = "report.csv";
            // Fixed name, and FileOutputStream truncates an existing file, so each export replaces
            // the previous report.csv.
            File file = new File(ILApplication.getStorageFile(), filename);

            FileOutputStream os = new FileOutputStream(file);
            // Twenty columns; every row pads with empty fields so its values sit under the
            // matching headings. The %% escapes print literal percent signs.
            String csv = String.format("Datetime,Type,Weight(%s),Bmi,Fat(%%),Muscle(%%)," +
                            "Water(%%),Bone(%s),Sys,Dia,Pulse,Glucose(%s),Cholesterol(%s),Temperature(%s)," +
                            "BPM,SPO2(%%),PI(%%)," +
                            "Time,Total Duration,Score\n",
                    Utils.massUnitString(), Utils.massUnitString(), Utils.concentrationUnitString(), Utils.concentrationUnitString(),
                    Utils.temperatureUnitString());
            for (int i = 0; i < datasource.size(); i++) {
                DataPoint dp = datasource.get(i);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                csv += simpleDateFormat.format(dp.getDateCreate());
                csv += "," + dp.getType() + ",";
                // Points of a type not listed below get only their date and type, with no further
                // fields on the row.
                switch (dp.getType()) {
                    case DataPoint.TYPE_WEIGHT:
                        // A null Locale turns off localization, so decimals always use a dot and
                        // cannot add a stray comma to the row.
                        csv += String.format((Locale) null, "%.1f,%.1f,", Utils.convertedMass(dp.getWeight()), dp.getBmi());
                        // Fat, muscle, water and bone are only filled for body-fat weighings;
                        // other weight types leave those four columns empty.
                        if (dp.getWeightType() == DataPoint.WEIGHT_TYPE_BODY_FAT) {
                            csv += String.format((Locale) null, "%.1f,%.1f,%.1f,%.1f,",
                                    dp.getFat(),
                                    dp.getMuscle(),
                                    dp.getWater(),
                                    Utils.convertedMass(dp.getBone()));
                        } else {
                            csv += ",,,,";
                        }
                        csv += ",,,,,,,,,,,";
                        break;
                    case DataPoint.TYPE_PULSE:
                        // Six leading commas leave Weight through Bone empty. For example sys 120,
                        // dia 80 and pulse 72 become ",,,,,,120,80,72,,,,,,,,,", filling columns 9
                        // to 11 and leaving the nine after them empty; %.0f rounds to whole
                        // numbers.
                        csv += String.format((Locale) null, ",,,,,,%.0f,%.0f,%.0f,,,,,,,,,",
                                dp.getSys(), dp.getDia(), dp.getPulse());
                        break;
                    case DataPoint.TYPE_GLUCOSE:
                        csv += String.format((Locale) null, ",,,,,,,,,%.1f,,,,,,,,",
                                Utils.convertedGlucose(dp.getGlucose()));
                        break;
                    case DataPoint.TYPE_CHOLESTEROL:
                        csv += String.format((Locale) null, ",,,,,,,,,,%.1f,,,,,,,",
                                Utils.convertedCholesterol(dp.getCholesterol()));
                        break;
                    case DataPoint.TYPE_TEMPERATURE:
                        csv += String.format((Locale) null, ",,,,,,,,,,,%.1f,,,,,,",
                                Utils.convertedTemperature(dp.getTemperature()));
                        break;
                    case DataPoint.TYPE_OXIMETER:
                        csv += String.format((Locale) null, ",,,,,,,,,,,,%.0f,%.0f,%.1f,,,",
                                dp.getBpmAvg(),
                                dp.getSpo2Avg(),
                                dp.getPiAvg());
                        break;
                    case DataPoint.TYPE_TOOTHBRUSH:
                        isToothbrush = true;
                        List<ToothbrushSession> sessions = dp.getToothbrushSessions();
                        // The Time column holds the number of sessions in the point, not a clock
                        // time; no trailing comma follows because Score is the last column.
                        csv += String.format((Locale) null, ",,,,,,,,,,,,,,,%d,%s,%.1f",
                                sessions.size(),
                                Utils.durationString((long) dp.getToothbrushDuration()),
                                dp.getToothbrushScore()
                        );
                        break;
                }

                // Line breaks go between rows only, so the file does not end with a newline after
                // the last row.
                if (i < datasource.size() - 1) {
                    csv = csv + "\n";
                }
            }

            os.write(csv.getBytes());
            os.close();
            if (!isToothbrush) callback.onComplete(file.getAbsolutePath());

            // With toothbrush points only sendCallback runs, once the session file is written.
            if(isToothbrush)
            {
                String filenameToothbrush = "toothbrush_report.csv";
                File fileToothbrush = new File(ILApplication.getStorageFile(), filenameToothbrush);

                FileOutputStream osToothbrush = new FileOutputStream(fileToothbrush);
                // The column headed times holds each session's mode value.
                String sToothbrush = String.format("datetime,duration,times\n");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for(int i = 0; i < datasource.size(); i++){
                    DataPoint dpToothbrush = datasource.get(i);
                    switch (dpToothbrush.getType()) {
                        case DataPoint.TYPE_TOOTHBRUSH:
                            List<ToothbrushSession> sessions = dpToothbrush.getToothbrushSessions();
                            for(int j=0; j<sessions.size(); j++)
                            {
                                ToothbrushSession session = sessions.get(j);
                                sToothbrush += String.format((Locale) null, "%s,%s,%s",
                                        simpleDateFormat.format(session.getDateCreated()),
                                        Utils.durationString(session.getDuration()),
                                        session.getMode()
                                );
                                if(j < sessions.size() - 1)
                                {
                                    sToothbrush += "\n";
                                }
                            }
                            // This break depends on the position in the whole list, not among
                            // toothbrush points, so it is added whenever any point of any type
                            // comes after this one.
                            if(i < datasource.size() - 1)
                            {
                                sToothbrush += "\n";
                            }
                            break;
                    }
                }
                osToothbrush.write(sToothbrush.getBytes());
                osToothbrush.close();
                // In this branch callback is not called on success; sendCallback receives the
                // report path first and the session file path second.
                sendCallback.onComplete(file.getAbsolutePath(), fileToothbrush.getAbsolutePath());
            }

            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        callback.onComplete(null);
    }
}
