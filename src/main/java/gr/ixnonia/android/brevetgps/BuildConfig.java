package gr.ixnonia.android.brevetgps;

final public class BuildConfig {
    final static public boolean DEBUG = false;
    final static public String APPLICATION_ID = "gr.ixnonia.android.brevetgps";
    final static public String BUILD_TYPE = "release";
    final static public String VERSION_NAME = "0.72";
    final static public int VERSION_CODE = 72;
    final static public String BUILD_TIME = "2025-05-14 10:43:26";
}
