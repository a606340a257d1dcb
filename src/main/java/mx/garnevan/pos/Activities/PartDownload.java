/*
 * Only shows the activity_part_download layout when created; nothing else happens in its
 * lifecycle.
 */
package mx.garnevan.pos.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import app.util.AppDatabaseHelper;

import mx.garnevan.pos.R;

public class PartDownload extends Activity {

    private long splashDelay = 500;
    private AppDatabaseHelper DB = null;
    public Boolean full = false;
    public Handler updateHandler;

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_download);
    }
}
