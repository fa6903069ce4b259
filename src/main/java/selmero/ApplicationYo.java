/*
 * Installs MultiDex as soon as the application's base context is attached, so that classes split
 * into extra dex files can be loaded.
 */
package selmero;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class ApplicationYo extends Application {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }
}
