package hk.teldato.samico;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import hk.teldato.samico.activity.OximeterSessionActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.OximeterEmailFragment;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.ModelState;
import hk.teldato.samicolib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistorySmokeTmpTest {
    @Test
    public void smoke() throws Exception {
        ModelState.reset();
        User u = new User(); u.setName("Ann"); u.setGender(User.GENDER_FEMALE); u.setHeight(160f); u.save();
        Model.createDefaultPartsForUser(u); Model.createDefaultToothBrushModesForUser(u); Model.createDefaultTargetForUser(u);
        u = User.getUser(u.getId());
        Model.getInstance().setCurrentUser(u);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            DataPoint w = new DataPoint(); w.setType(0); w.setWeight(60 + i); w.setBmi(22 + i / 10f); w.setWeightLb(-1);
            w.setDateCreate(new Date(now - (i + 1) * 86400000L)); w.setUser(u); w.save();
        }
        DataPoint ox = new DataPoint(); ox.setType(5); ox.setSpo2Avg(97); ox.setBpmAvg(70); ox.setPiAvg(2.5f); ox.setWeightLb(-1);
        ox.setDateCreate(new Date(now - 3600000L)); ox.setUser(u); ox.save();
        for (int i = 0; i < 30; i++) {
            OximeterData od = new OximeterData(); od.setDataPoint(ox); od.setSpo2(95 + i % 4); od.setBpm(65 + i % 7); od.setPi(2 + i % 3);
            od.setDateCreate(new Date(now - 3600000L + i * 1000L)); od.save();
        }
        ArrayList<DataPoint> list = new ArrayList<>(u.getAllDataPoints(new ArrayList<>(java.util.Arrays.asList(0, 5)), false));
        int idx = 0;
        for (int i = 0; i < list.size(); i++) if (list.get(i).getType() == 5) idx = i;
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OximeterSessionActivity.class);
        intent.putExtra("datasource", list); intent.putExtra("currentId", idx); intent.putExtra("dp", list.get(idx));
        intent.putExtra("prev_dp", (DataPoint) null); intent.putExtra("next_dp", (DataPoint) null);
        ActivityController<OximeterSessionActivity> c = Robolectric.buildActivity(OximeterSessionActivity.class, intent).setup();
        OximeterSessionActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView spo2 = a.findViewById(R.id.tv_session_spo2);
        System.out.println("SPO2 text=" + spo2.getText() + " session=" + ((TextView) a.findViewById(R.id.currentSession)).getText());
        // inflate my layouts
        LayoutInflater li = a.getLayoutInflater();
        int[] ls = {R.layout.frag_history, R.layout.history_list_item, R.layout.history_list_item_tape, R.layout.history_list_toothbrush_item,
            R.layout.history_list_toothbrush_session, R.layout.history_value_1, R.layout.frag_email, R.layout.frag_oxim_email, R.layout.frag_chart,
            R.layout.frag_chart_legacy, R.layout.block_toothbrush_info, R.layout.activity_calendar, R.layout.crop_activity_layout,
            R.layout.activity_bodypart_goal, R.layout.frag_bodypart_setting, R.layout.cell_body_parts, R.layout.frag_toothbrush_setting,
            R.layout.pager_body_part2, R.layout.profile_data_cell_weight, R.layout.profile_data_cell_pulse, R.layout.profile_data_cell_gc,
            R.layout.profile_data_cell_temp, R.layout.profile_data_cell_oximeter, R.layout.profile_data_cell_toothbrush};
        for (int l : ls) assertNotNull(li.inflate(l, null));
        // e-mail page
        OximeterEmailFragment ef = new OximeterEmailFragment();
        android.os.Bundle b = new android.os.Bundle();
        b.putSerializable("types", new ArrayList<>(java.util.Arrays.asList(5)));
        b.putSerializable("fromTime", new Date(now - 3600000L)); b.putSerializable("toTime", new Date(now)); b.putSerializable("dp", ox);
        ef.setArguments(b);
        a.switchFragment(ef, "email");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.email_btn_send));
        // pdf
        final String[] out = new String[1];
        new PdfRenderer(a).render(u, new ArrayList<>(java.util.Arrays.asList(0, 5)), new Date(now - 10 * 86400000L), new Date(now), p -> out[0] = p);
        for (int i = 0; i < 20 && out[0] == null; i++) shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PDF=" + out[0] + " size=" + (out[0] == null ? -1 : new File(out[0]).length()));
        assertNotNull(out[0]);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("finishing after 1 back=" + a.isFinishing());
        a.onBackPressed();
        System.out.println("finishing after 2 back=" + a.isFinishing());
    }
}
