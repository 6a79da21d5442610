/*
 * Schedules a one-shot wake-up alarm that broadcasts to TokenExpirationReceiver after a number of
 * seconds, and cancels it on close. Scheduling happens in the constructor. close cancels once and
 * drops the scheduler, so repeated close calls do nothing.
 */
package com.samsung.android.knox.enrollment.Model.Token;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

class TokenExpiryTimer implements AutoCloseable{
    private AlarmScheduler scheduler = null;

    TokenExpiryTimer(int timeoutSeconds, Context ctx) {
        Log.d("KDA:TokenExpiration","Token created, "+timeoutSeconds);
        scheduler = new AlarmScheduler(ctx);
        scheduler.schedule(timeoutSeconds);
    }

    @Override
    public void close() {
        if (scheduler != null) {
            Log.d("KDA:TokenExpiration","Token removing");
            scheduler.cancel();
            scheduler = null;
        }
    }

    private static class AlarmScheduler {

        private Context context;
        private PendingIntent pendingIntent;
        private AlarmManager alarmManager;

        AlarmScheduler(Context ctx) {
            context = ctx;
        }

        void cancel() {
            // Before the first schedule there is no AlarmManager, so cancel does nothing.
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                Log.d("KDA:TokenExpiration","Scheduled Alarm Cancelled");
            }
        }

        void schedule(int timeoutSeconds) {
            Log.d("KDA:TokenExpiration","Token Timer started");
            cancel();

            Intent intent = new Intent(context, TokenExpirationReceiver.class);
            // Every timer builds the same intent with request code 0, so they share one
            // PendingIntent. A newer alarm replaces an older one, and cancelling any timer cancels
            // it.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Seconds become milliseconds as an int, so 1800 gives 1,800,000, and values above
            // 2,147,483 seconds overflow.
            cal.add(Calendar.MILLISECOND, timeoutSeconds * 1000);

            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // From API 23 the alarm may fire during Doze, and before that setExact is used.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }
        }
    }
}
