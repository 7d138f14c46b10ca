package hk.teldato.samico.fragment.measure;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samicolib.R;

@RunWith(RobolectricTestRunner.class)
public class SimTmpMeas2Test {
    @Test
    public void sim() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User user = AppTestSupport.newUser("Ann");
        BleDeviceStandIn ble = new BleDeviceStandIn(true, true);
        for (int type : new int[]{DataPoint.TYPE_BLOOD_PRESSURE, DataPoint.TYPE_THERMOMETER, DataPoint.TYPE_GLUCOSE_CHOLESTEROL}) {
            AppTestSupport.enter(main, user, "measure");
            ListView grid = (ListView) main.get().findViewById(R.id.list_devices);
            for (int row = 0; row < grid.getAdapter().getCount(); row++) {
                View icon = grid.getAdapter().getView(row, null, grid).findViewWithTag(type);
                if (icon != null) { icon.performClick(); break; }
            }
            AppTestSupport.idle();
            Fragment f = main.get().getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            int id = type == 1 ? R.id.measure_pulse_label_sys : type == 4 ? R.id.measure_temperature_label : R.id.measure_cg_label_glucose;
            TextView tv = (TextView) f.getView().findViewById(id);
            String first = BleDeviceStandIn.await(() -> tv.getText().toString().matches("0|0\\.0|0\\.0mmol/L") ? null : tv.getText().toString());
            Thread.sleep(1100);
            AppTestSupport.idle();
            System.out.println("SIM " + type + " first=" + first + " then=" + tv.getText());
        }
        main.pause().stop().destroy();
        ble.release();
    }
}
