package org.achartengine;

/**
 * The label formatter class definition.
 */
public interface LabelFormatter {
    /**
   * Returns the label text for the currently processed value.
   * 
   * @param value the currently processed value
   * @return the label text
   */
String getLabelText(double value);
}
