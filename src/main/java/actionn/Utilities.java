/*
 * Static helpers for display and playback math: a millisecond duration as minutes and seconds, a
 * byte count scaled to the largest binary unit it reaches, and a percentage mapped to a position
 * in milliseconds.
 */
package actionn;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utilities {

    private static final long KILOBYTE = 1024;
    private static final long MEGABYTE = KILOBYTE * 1024;
    private static final long GIGABYTE = MEGABYTE * 1024;
    private static final long TERABYTE = GIGABYTE * 1024;


    public static String getDurationString(long duration) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // SimpleDateFormat formats in the default zone, so the zone's raw offset is taken off
        // first; 125000 ms prints as 02:05.
        return sdf.format(new Date(duration - TimeZone.getDefault().getRawOffset()));
    }

    public static String convertToStringRepresentation(final long value){
        final long[] dividers = new long[] { TERABYTE, GIGABYTE, MEGABYTE, KILOBYTE, 1 };
        final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
        if(value < 1)
            return "0 KB";
        String result = null;
        // Dividers run largest first, so the first one not above the value picks the unit: 1536
        // prints as 1.5 KB, and 500 as 500 B.
        for(int i = 0; i < dividers.length; i++){
            final long divider = dividers[i];
            if(value >= divider){
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }


    private static String format(final long value,
                                 final long divider,
                                 final String unit){
        final double result =
                divider > 1 ? (double) value / (double) divider : (double) value;
        // Keeps at most one decimal digit and groups thousands, so 2048 over 1024 prints as 2 KB.
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

    public static int progressToTimer(int progress, int totalDuration) {
        // The total is cut to whole seconds before scaling: progress 50 with 125500 ms gives 62 s,
        // returned as 62000.
        totalDuration = totalDuration / 1000;
        int currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }



}
