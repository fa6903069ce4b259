package dralerix;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.solranor.tubdymusic.R;

import weltera.NetworkHelper;

/**
 * Started by the alarm that BootReceiver sets: fetches the server flag and keeps it in
 * GloabalClass.mServerFlag. A fetch that gets no answer leaves the last known flag as it was.
 */
public class Checker extends IntentService {

    /**
     * The system creates the service through this public no-argument constructor. The name labels
     * its worker thread.
     */
    public Checker() {
        super("Checker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the service's worker thread, so this network fetch stays off the
        // main thread.
        String flag = NetworkHelper.getContents(getResources().getString(R.string.server_flag_url));
        if (flag != null) {
            GloabalClass.mServerFlag = flag;
        }
        Log.d("FLAG", GloabalClass.mServerFlag);
    }
}
