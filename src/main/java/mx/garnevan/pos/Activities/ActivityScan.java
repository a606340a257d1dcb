/*
 * Opens a camera barcode scanner and returns the first decoded text to the calling activity as the
 * "codigo" extra, with a "scan_next" flag of "1" or "0". onCreate reads the extras and chooses
 * between a full-screen scanner and an embedded layout that adds a continuous-scan switch and a
 * close button. onResume attaches this activity as result handler and starts a camera, and onPause
 * stops it. Turning the switch on without the "scan_fluid" permission unchecks it and opens the
 * upgrade screen. For default-role users, that screen's result then launches FullDownload with
 * next=false and compares the subscription before and after.
 */
package mx.garnevan.pos.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.util.AppUtils;

import mx.garnevan.pos.Activities.Suscription.Suscription_upgrade_free_pro;
import mx.garnevan.pos.R;

import com.google.zxing.Result;

public class ActivityScan extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Subscription read just before the post-upgrade FullDownload starts, compared when that
     * download returns.
     */
    public String last_suscription;
    private ZXingScannerView escanerZXing;
    /**
     * Stays null when the activity was not opened from a sale, because only the embedded layout
     * holds this switch; handleResult then reports scan_next "0".
     */
    public Switch scan_continue = null;
    /**
     * Both flags start false and turn true only when the extra's string form equals "1", so an
     * Integer 1 and a String "1" both count.
     */
    public boolean fromSell = false;
    public boolean scanContinue = false;

    @Override
    public void handleResult(Result scanResult) {
        // Vibration and beep are feedback only; any failure while loading or playing the beep is
        // swallowed so the scan is still returned.
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and up need a VibrationEffect; older versions take the 500 ms duration directly.
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(500,VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
        try {
            AssetFileDescriptor afd = this.getAssets().openFd("sounds/beep.mp3");
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            // No other reference to the player is kept, so it releases itself once playback
            // completes.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) { }
        // Resume the preview with this activity as result handler
        escanerZXing.resumeCameraPreview(this);
        String codigo = scanResult.getText();
        Intent _intent = new Intent();
        _intent.putExtra("codigo", codigo);
        // scan_next tells the caller whether to reopen the scanner for another code, following the
        // switch state at the moment of the scan.
        if (scan_continue != null && scan_continue.isChecked()) {
            _intent.putExtra("scan_next","1");
        } else {
            _intent.putExtra("scan_next","0");
        }
        // Result and finish follow every decoded code, so each launch returns exactly one code.
        setResult(Activity.RESULT_OK, _intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the upgrade screen: only users with the default role get a FullDownload run,
        // so a new subscription reaches local data.
        if(requestCode == AppUtils.request_subscription_change) {
            if(AppUtils.getRole(ActivityScan.this).equals(AppUtils.default_role)) {
                last_suscription = AppUtils.getSuscription(this);
                Intent _intent = new Intent(this, FullDownload.class);
                // With next=false, FullDownload finishes without opening MainActivity, so control
                // comes back to this activity's onActivityResult.
                _intent.putExtra("next", false);
                startActivityForResult(_intent, AppUtils.request_subscription_change_validate);
            }
        } else if(requestCode == AppUtils.request_subscription_change_validate) {
            // A changed subscription is only logged; the switch stays unchecked either way.
            if(!AppUtils.getSuscription(this).equals(last_suscription)) {
                Log.e("ActivityScan", "Suscripción cambio");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        escanerZXing = new ZXingScannerView(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            Set<String> keys = extras.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                if(key.equals("fromSell")) {
                    fromSell = extras.get(key).toString().equals("1");
                } else if (key.equals("scanContinue")) {
                    scanContinue = extras.get(key).toString().equals("1");
                }
            }
        }
        // From a sale the scanner is embedded in a layout with extra controls; the switch starts
        // in the state given by the "scanContinue" extra.
        if (fromSell) {
            setContentView(R.layout._activity_scan);
            scan_continue = (Switch) findViewById(R.id.scan_continue);
            scan_continue.setChecked(scanContinue);
            scan_continue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The click has already toggled the switch when this runs, so a user without
                   // the permission sees it flip back off.
                   if(!AppUtils.hasPermission(getApplicationContext(), "scan_fluid")) {
                       scan_continue.setChecked(false);
                       Intent _intent = new Intent(getApplicationContext(), Suscription_upgrade_free_pro.class);
                       startActivityForResult(_intent, AppUtils.request_subscription_change);
                   }
                }
            });
            ImageView cerrar = (ImageView) findViewById(R.id.scan_close);
            cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            LinearLayout view_scan = (LinearLayout) findViewById(R.id.view_scan);
            view_scan.addView(escanerZXing);
        } else {
            // Outside a sale the scanner view is the whole screen, with no switch or close button.
            setContentView(escanerZXing);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BarcodeScannerView _base = escanerZXing;
        // The camera is stopped on every pause and started again in onResume.
        _base.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is attached on each resume, before the camera starts.
        escanerZXing.setResultHandler(this);
        BarcodeScannerView base = escanerZXing;
        Objects.requireNonNull(base);
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // First back-facing camera, otherwise the last one found (-1 if none)
        int cameraId = -1;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            cameraId = i;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        base.startCamera(cameraId);
    }
}
