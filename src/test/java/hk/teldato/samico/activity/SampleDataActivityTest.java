/*
 * Starts the sample-data screen, runs the main looper until the activity finishes itself or the
 * deadline passes, then checks what it wrote to the database. The expected user count comes from
 * the total_sample_users integer resource. Each user must own three body parts, three toothbrush
 * modes and at least one data point, and every one of those points must be flagged as sample data.
 */
package hk.teldato.samico.activity;

import android.os.Looper;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.ModelState;
import hk.teldato.samicolib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SampleDataActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears shared model state so users left by another test are not counted in the total
        // below.
        ModelState.reset();
    }

    @Test
    public void createsDemoUsersWithTheirData() throws Exception {
        SampleDataActivity activity = Robolectric.buildActivity(SampleDataActivity.class).setup().get();
        // Each pass sleeps 20 ms and then runs what is queued on the main looper, so work that
        // finishes the activity gets its turn. The 120000 ms deadline keeps a run that never
        // finishes from looping forever; the assert below then fails.
        long deadline = System.currentTimeMillis() + 120000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());

        int users = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.total_sample_users);
        List<User> all = User.getAllUsers();
        assertEquals(users, all.size());
        for (User u : all) {
            assertEquals(3, u.bodyParts().size());
            assertEquals(3, u.toothbrushModes().size());
            List<DataPoint> dps = u.getAllDataPoints();
            assertFalse(dps.isEmpty());
            for (DataPoint dp : dps)
                assertTrue(dp.isSample());
        }
    }
}
