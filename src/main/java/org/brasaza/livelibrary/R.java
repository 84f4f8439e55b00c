package org.brasaza.livelibrary;

public final class R {

    public static final class string {
        public static final int app_name=0x7f070028;
        public static final int action_settings=0x7f070027;

        public static final int hello_world=0x7f07002a;
    }

	public static final class drawable {
        public static final int ic_launcher=0x7f02008c;
    }

	public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090011;
        public static final int activity_vertical_margin=0x7f090044;
    }

}
