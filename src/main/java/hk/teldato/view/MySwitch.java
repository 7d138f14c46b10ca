/*
 * A Switch subclass that adds no behaviour; its one constructor, the one layout inflation calls
 * with XML attributes, hands both arguments straight to Switch.
 */
package hk.teldato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The app's on/off switch.
 */
public class MySwitch extends Switch {

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
