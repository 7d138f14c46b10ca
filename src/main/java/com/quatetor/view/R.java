package com.quatetor.view;

/**
 * resource file
 *
 */
public final class R {

    public static final class array {

        public static final int com_quatetor_view_scroll_picker_day_list = 2131099666;

        public static final int com_quatetor_view_scroll_picker_hour_list = 2131099649;

        public static final int com_quatetor_view_scroll_picker_minute_list = 2131099650;

        public static final int com_quatetor_view_scroll_picker_month_list = 2131099651;

        public static final int com_quatetor_view_scroll_picker_time_separater = 2131099652;

        public static final int com_quatetor_view_scroll_picker_year_list = 2131099653;

        public static final int com_quatetor_view_scroll_picker_ymd_separater = 2131099654;

        public static final int scroll_picker_day_list = 2131099659;

    }

    public static final class drawable {

        public static final int com_quatetor_view_scroll_picker_background = 2130837690;

        public static final int com_quatetor_view_scroll_picker_bar = 2130837691;

    }

    public static final class styleable {

        public static final int[] com_quatetor_view_DateScrollPickerView = new int[] {};

        public static final int[] com_quatetor_view_ScrollPickerView = new int[] {};

        public static final int[] com_quatetor_view_TimeScrollPickerView = new int[] {};

    }

}
