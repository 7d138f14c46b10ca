/*
 * Checks one user's stored data through the database models: a saved user read back with the
 * modes, target and parts that Model creates by default; data points picked by type and date
 * range; and toothbrush sessions merged into one point per day with a duration and a score. setUp
 * resets ModelState before each test, so rows from earlier tests don't leak into the counts. The
 * newUser and day helpers give each test a saved user and local times on whole hours.
 */
package hk.teldato.samico.database;

import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.Target;
import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.ModelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    @Before
    public void setUp() throws Exception {
        ModelState.reset();
    }

    /**
     * Saves a user with only a name, gender and height set; callers add parts, modes or a target
     * when they need them.
     */
    private static User newUser(String name) {
        User u = new User();
        u.setName(name);
        u.setGender(User.GENDER_FEMALE);
        u.setHeight(160f);
        u.save();
        return u;
    }

    private static Date day(int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        // Every date falls in one fixed month, so day numbers alone order the points. The
        // milliseconds are zeroed because Calendar.getInstance keeps the current millisecond, and
        // that would make equal dates compare unequal.
        c.set(2024, Calendar.MAY, dayOfMonth, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    public void userIsReadBackWithDefaultModesTargetAndParts() {
        User saved = newUser("Ann");
        Model.createDefaultPartsForUser(saved);
        Model.createDefaultToothBrushModesForUser(saved);
        Model.createDefaultTargetForUser(saved);

        User u = User.getUser(saved.getId());
        assertEquals("Ann", u.getName());
        assertEquals(160f, u.getHeight(), 0f);

        List<ToothbrushMode> modes = u.toothbrushModes();
        assertEquals(3, modes.size());
        for (int i = 0; i < modes.size(); i++) {
            // Mode indexes run from 1, in list order, and each default mode has four steps.
            assertEquals(i + 1, modes.get(i).getIndex());
            assertEquals(4, modes.get(i).sortedSteps().size());
        }
        // Before any choice the selected mode is the first one; after the third is set, the third
        // reads back. Both are compared by name.
        assertEquals(modes.get(0).getName(), Model.getInstance().selectedToothbrushModeForUser(u).getName());
        Model.getInstance().setSelectedToothbrushModeForUser(modes.get(2), u);
        assertEquals(modes.get(2).getName(), Model.getInstance().selectedToothbrushModeForUser(u).getName());

        Target t = u.target();
        assertTrue(t.getDuration() > 0 && t.getTimes() > 0);

        List<BodyPart> parts = u.bodyParts();
        assertEquals(3, parts.size());
        // The default parts come back in this order, and none of them can be edited.
        String[] names = { "Chest", "Waist", "Hip" };
        for (int i = 0; i < parts.size(); i++) {
            assertEquals(names[i], parts.get(i).getName());
            assertFalse(parts.get(i).isEditable());
        }
    }

    @Test
    public void dataPointsAreListedByTypeAndDateRange() {
        User u = newUser("Bob");
        User other = newUser("Cy");
        // Each pair is a type and a day of the month. Sys is set to 120 plus the day, so each
        // point can be told apart by its value.
        int[][] points = { { DataPoint.TYPE_BLOOD_PRESSURE, 1 }, { DataPoint.TYPE_BLOOD_PRESSURE, 3 },
                { DataPoint.TYPE_TEMPERATURE, 3 }, { DataPoint.TYPE_BLOOD_PRESSURE, 5 }, { DataPoint.TYPE_BLOOD_PRESSURE, 9 } };
        for (int[] p : points) {
            DataPoint dp = new DataPoint();
            dp.setUser(u);
            dp.setType(p[0]);
            dp.setSys(120 + p[1]);
            dp.setDateCreate(day(p[1], 8));
            dp.save();
        }
        DataPoint elsewhere = new DataPoint();
        elsewhere.setUser(other);
        elsewhere.setType(DataPoint.TYPE_BLOOD_PRESSURE);
        elsewhere.setDateCreate(day(4, 8));
        elsewhere.save();

        // A range from day 2 00:00 to day 6 00:00 keeps the blood-pressure points of day 3 and day
        // 5 (sys 123 and 125). It drops the temperature point of day 3 and the other user's point
        // on day 4, and lists the result oldest first.
        List<DataPoint> bp = u.getAllDataPoints(DataPoint.TYPE_BLOOD_PRESSURE, day(2, 0), day(6, 0), true);
        assertEquals(2, bp.size());
        assertEquals(123.0, bp.get(0).getSys(), 0);
        assertEquals(125.0, bp.get(1).getSys(), 0);
        assertEquals(day(5, 8), bp.get(1).getDateCreate());
        // With no range, all four of this user's blood-pressure points count, and the latest is
        // day 9 with sys 129.
        assertEquals(4, u.getAllDataPoints(DataPoint.TYPE_BLOOD_PRESSURE).size());
        assertEquals(129.0, u.getLastDataPoint(DataPoint.TYPE_BLOOD_PRESSURE).getSys(), 0);
    }

    @Test
    public void toothbrushSessionsSumIntoTheDaysPoint() {
        User u = newUser("Di");
        Model.createDefaultTargetForUser(u);
        Target t = u.target();
        t.setDuration(120);
        t.setTimes(2);
        // A target of 120 seconds, twice a day, is the base for both scores below.
        t.save();

        ToothbrushSession morning = new ToothbrushSession();
        morning.setDateCreated(day(10, 7));
        morning.setDuration(84);
        morning.setMode("Program 1");
        morning.saveWithUser(u);

        // 84 of 120 s is 0.7, floored to 5/8 of the 4 duration points; one of two brushings scores nothing
        List<DataPoint> dps = u.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH);
        assertEquals(1, dps.size());
        assertEquals(84f, dps.get(0).getToothbrushDuration(), 0f);
        assertEquals(2.5f, dps.get(0).getToothbrushScore(), 0f);

        ToothbrushSession evening = new ToothbrushSession();
        evening.setDateCreated(day(10, 21));
        evening.setDuration(30);
        evening.setMode("Program 2");
        evening.saveWithUser(u);

        dps = u.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH);
        assertEquals(1, dps.size());
        // The day's one point is dated at midnight of the sessions' day, not at either session's
        // time.
        assertEquals(day(10, 0), dps.get(0).getDateCreate());
        assertEquals(2, dps.get(0).getToothbrushSessions().size());
        // 84 + 30 = 114 seconds, the sum of both sessions.
        assertEquals(114f, dps.get(0).getToothbrushDuration(), 0f);
        // 114/120 floors to 7/8 (3.5) plus 1 for both brushings
        assertEquals(4.5f, dps.get(0).getToothbrushScore(), 0f);
    }
}
