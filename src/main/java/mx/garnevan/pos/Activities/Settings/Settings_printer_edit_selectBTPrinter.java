package mx.garnevan.pos.Activities.Settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.garnevan.pos.R;

/**
 * Lists the Bluetooth devices paired with the phone. Tapping one returns RESULT_OK with the
 * String extras "name", "address" and "uuid", which Settings_printer_edit reads in
 * onActivityResult (it is started from there with request_setting_bt_printer and no extras).
 * "uuid" is the device's serial-port service UUID when it lists one, else its first service UUID,
 * else "" (the printer code then falls back to the serial-port UUID). A device with no name is
 * returned under its address. Leaving without a choice sets no result.
 */
public class Settings_printer_edit_selectBTPrinter extends AppCompatActivity {

    public static String TAG = "Settings_printer_edit_selectBTPrinter";
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public ListView bt_devices_list;
    private List<Map<String, String>> devices = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsettings_printer_select_bt);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_printer_bt_select);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.settings_printer_bt_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            try {
                Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
                if (bonded != null) {
                    for (BluetoothDevice device : bonded) {
                        Map<String, String> row = new HashMap<>();
                        String name = device.getName();
                        row.put("name", name != null && !name.equals("") ? name : device.getAddress());
                        row.put("address", device.getAddress());
                        row.put("uuid", getDeviceUuid(device));
                        devices.add(row);
                    }
                }
            } catch (SecurityException e) {
                // Without the Bluetooth permission (requested by Settings_printer_edit) the list
                // stays empty.
                Log.e(TAG, "getBondedDevices: " + e.getMessage());
            }
        }

        TextView bt_devices_empty = findViewById(R.id.bt_devices_empty);
        bt_devices_empty.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);

        bt_devices_list = findViewById(R.id.bt_devices_list);
        bt_devices_list.setAdapter(new SimpleAdapter(this, devices, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2}));
        bt_devices_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> device = devices.get(position);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("name", device.get("name"));
                returnIntent.putExtra("address", device.get("address"));
                returnIntent.putExtra("uuid", device.get("uuid"));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    private String getDeviceUuid(BluetoothDevice device) {
        ParcelUuid[] uuids = device.getUuids();
        if (uuids == null || uuids.length == 0) {
            return "";
        }
        for (ParcelUuid uuid : uuids) {
            if (uuid.getUuid().toString().equalsIgnoreCase(SPP_UUID)) {
                return uuid.getUuid().toString();
            }
        }
        return uuids[0].getUuid().toString();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
