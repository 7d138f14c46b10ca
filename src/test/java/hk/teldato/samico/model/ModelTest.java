/*
 * Tests the Model's demo expiry and its session locking. Before each test, ModelState.reset()
 * replaces the static Model, preferences and broadcast singletons, so state from earlier tests
 * cannot leak in. Expiry is driven by rewriting the first-start time stored in the "Health"
 * preferences.
 */
package hk.teldato.samico.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import hk.teldato.samico.database.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Before
    public void setUp() throws Exception {
        ModelState.reset();
    }

    /**
     * Stores the first start as epoch minutes minus days × 1440. For example, 29 days back is now
     * − 41760. The tests show that expiry falls somewhere after 29 days and by 31 days.
     */
    private void moveFirstStartBack(int days) {
        int now = (int) (System.currentTimeMillis() / 60000L);
        Model.applicationContext.getSharedPreferences("Health", Context.MODE_PRIVATE).edit()
                .putInt("first_start_minutes", now - days * 24 * 60).commit();
    }

    @Test
    public void demoExpiresAfterItsPeriod() {
        // With no first start stored yet, the demo counts as not expired.
        assertFalse(Model.isExpired());
        moveFirstStartBack(29);
        assertFalse(Model.isExpired());
        moveFirstStartBack(31);
        assertTrue(Model.isExpired());
    }

    @Test
    public void lockedUserStaysLockedAcrossSessions() throws Exception {
        ModelState.clear(LocalBroadcastManager.class, "mInstance");
        final List<String> received = new ArrayList<String>();
        LocalBroadcastManager.getInstance(Model.applicationContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("USER_CHANGE_NOTIFICATION"));

        User u = new User();
        u.setName("Ann");
        u.setPassword("pw");
        u.setLocked(true);
        u.save();
        Model model = Model.getInstance();
        assertTrue(u.isSessionLocked());

        u.unlockSession();
        assertFalse(u.isSessionLocked());
        model.setCurrentUser(u);
        // LocalBroadcastManager delivers through the main looper, so the queue must be idled
        // before the count is checked. setCurrentUser sends exactly one broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        // Ending and restarting the session locks the user again and clears the current user, even
        // though the user was unlocked earlier in the test.
        model.endSession();
        model.startSession();
        assertTrue(u.isSessionLocked());
        assertNull(model.getCurrentUser());
    }
}
