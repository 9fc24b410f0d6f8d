/*
 * On launch, syncs with the server unless a show record is already saved and no forced sync was
 * asked for, then opens the renderer with the launch intent's URI and closes itself.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchScreen extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SyncEngine.sync(this, new SyncEngine.Delegate() {
      @Override
      public void syncDone() {
        startActivity(new Intent(LaunchScreen.this, ScreenRendererActivity.class).setData(getIntent().getData()));
        finish();
      }
    }, getIntent().getBooleanExtra("force_sync", false));
  }
}
