/*
 * Schedules the Checker service with AlarmManager whenever this receiver gets a broadcast,
 * whatever the intent's action. The two fields are not read here.
 */
package dralerix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    Intent intent;
    PendingIntent pintent;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, 1);

        Intent _intent = new Intent(ctx, Checker.class);
        // Request code 0 and flags 0 give the same PendingIntent on every receive. A later
        // setRepeating with it replaces the earlier alarm instead of adding a second one.
        pintent = PendingIntent.getService(ctx, 0, _intent, 0);

        // Start the checker service in one minute, then repeat every ten minutes
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 10 * 60000, pintent);
    }

}
