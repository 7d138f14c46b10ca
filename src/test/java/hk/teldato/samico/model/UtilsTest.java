/*
 * Checks the unit conversions and rounding in Utils with worked values. The concentration unit
 * lives on the Model singleton, so setUp resets it and the glucose conversions start in mmol/L.
 */
package hk.teldato.samico.model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Before
    public void setUp() throws Exception {
        ModelState.reset();
    }

    @Test
    public void massAndHeight() {
        // 100 kg × 2.20462 = 220.462 lb.
        assertEquals(220.462f, Utils.kilogramToPound(100f), 0.001f);
        // Unit 1 gives inches: 254 cm / 2.54 = 100. Unit 0 leaves centimetres unchanged.
        assertEquals(100, (int) Utils.convertedHeight(254, 1));
        assertEquals(254f, Utils.convertedHeight(254, 0), 0f);
        // UserSettingsFragment: feet index = feet - 2, inch slot = inches 0..11
        assertArrayEquals(new float[] { 5, 7 }, Utils.centimeterToFtInch(170f), 0f);
        assertArrayEquals(new float[] { 5, 7 }, Utils.centimeterToFtInch(Utils.inchToCentimeter(67)), 0f);
        // 182.9 cm is 72.01 in, which gives 6 ft 0 in rather than 5 ft 12 in.
        assertArrayEquals(new float[] { 6, 0 }, Utils.centimeterToFtInch(182.9f), 0f);
        // 65 / 1.7² = 22.49. A zero height gives 0 rather than infinity.
        assertEquals(22.5f, Utils.calculateBmi(65f, 1.7f), 0.05f);
        assertEquals(0f, Utils.calculateBmi(65f, 0f), 0f);
    }

    @Test
    public void temperatureAndConcentration() {
        assertEquals(98.6, Utils.celsiusToFahrenheit(37.0), 1e-9);
        assertEquals(37.0, Utils.fahrenheitToCelsius(98.6), 1e-9);
        // 36.55 rounds half up to one decimal, giving "36.6".
        assertEquals("36.6", Utils.roundUpString(36.55, 1));

        // 180 / 18 = 10 mmol/L.
        assertEquals(10.0, Utils.glucoseMgdlToMmol(180.0), 1e-9);
        assertEquals(200.0 / 38.67, Utils.cholesterolMgdlToMmol(200.0), 1e-9);
        assertEquals(5.5, Utils.convertedGlucose(5.5), 1e-9);
        Model.getInstance().setConcentrationUnit(1);
        // After switching to mg/dL, 5.5 × 18 = 99, and cholesterol converts back to mg/dL.
        assertEquals(99.0, Utils.convertedGlucose(5.5), 1e-9);
        assertEquals(200.0, Utils.convertedCholesterol(Utils.cholesterolMgdlToMmol(200.0)), 1e-9);
        assertEquals("mg/dL", Utils.concentrationUnitString());
    }
}
