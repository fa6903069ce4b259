/*
 * Sends a video file at a given path to another app through an ACTION_SEND intent that carries a
 * file Uri as EXTRA_STREAM. One method targets a single fixed package and shows a toast instead
 * when that package is missing. The other lets the user pick the target from a system chooser
 * titled with a string resource.
 */
package actionn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.solranor.tubdymusic.R;

import java.io.File;

public class Share {

    public static void whatsapp(Context context, String path) {

        boolean isWhatsappInstalled = false;

        String packageName = "com.whatsapp";

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.setPackage(packageName);

        // getApplicationInfo throws NameNotFoundException for a package that is not installed, so
        // reaching the next line means the package is present.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            isWhatsappInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isWhatsappInstalled = false;
        }

        if(isWhatsappInstalled) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            context.startActivity(share);
        }
        else {

            String notification = context.getResources().getString(R.string.notification_whatsapp_not_installed);
            Toast.makeText(context,notification, Toast.LENGTH_SHORT).show();
        }



    }

    public static void general(Context context, String path) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));

        String caption = context.getResources().getString(R.string.share_with_caption);
        context.startActivity(Intent.createChooser(share, caption));
    }
}
