package hk.teldato.samico;

import android.text.format.DateUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class Chart2ScratchTest {
    @Test
    @Config(qualifiers = "en-rGB")
    public void gb() { print(); }
    @Test
    @Config(qualifiers = "en-rUS")
    public void us() { print(); }
    @Test
    @Config(qualifiers = "de-rDE")
    public void de() { print(); }

    void print() {
        Calendar test = Calendar.getInstance();
        test.set(2012, 11, 31);
        System.out.println("DBG " + java.util.Locale.getDefault() + " " + DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), test.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE));
    }
}
