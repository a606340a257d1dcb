package mx.garnevan.pos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for a Bluetooth ESC/POS receipt printer (a device that can't be had here).
 *
 * Robolectric is the Android host; this class carries the printer on its Bluetooth shadows. A test
 * pairs a printer with the phone ({@link #pair}: Bluetooth on, the device in the bonded list,
 * offering the serial-port service), lists {@link Device} and {@link Socket} in
 * {@code @Config(shadows = ...)}, and reads back what the app printed ({@link #lines()}).
 * The printer accepts RFCOMM connections, secure or insecure, to its address on the serial-port
 * UUID, any number of times; it keeps every byte written to a connected socket, replies nothing
 * and never closes the link itself. A printer that is switched off ({@link #on} false), an unknown
 * address or another service UUID refuse the connection with an IOException, as a real socket does.
 */
public final class StandInPrinter {
    public static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";
    private static final Map<String, StandInPrinter> printers = new HashMap<>();

    public final String name;
    public final String address;
    /** A switched-off printer (or one out of range) refuses connections. */
    public boolean on = true;
    /** Connections it accepted. */
    public int connections;
    private final ByteArrayOutputStream paper = new ByteArrayOutputStream();

    private StandInPrinter(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Pairs a printer with the phone and switches Bluetooth on. */
    public static StandInPrinter pair(String name, String address) {
        StandInPrinter printer = new StandInPrinter(name, address);
        printers.put(address, printer);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (StandInPrinter p : printers.values()) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(p.address);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(p.name);
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
            shadow.setUuids(new ParcelUuid[]{ParcelUuid.fromString(SPP)});
            bonded.add(device);
        }
        adapter.setBondedDevices(bonded);
        return printer;
    }

    /** Every byte the app wrote to this printer. */
    public byte[] bytes() {
        return paper.toByteArray();
    }

    /** Forgets what was printed so far. */
    public void clear() {
        paper.reset();
    }

    /**
     * The printed text, one entry a line (each LF ends a line), with the ESC/POS commands taken
     * out: ESC @, ESC ! n, ESC a n, ESC E n, ESC r n, ESC t n, ESC 3 n, ESC c 0 n, ESC D ... NUL,
     * ESC * m nL nH data, FS ! n, GS V m [n], GS v 0 m xL xH yL yH data, DLE EOT n.
     */
    public List<String> lines() {
        byte[] data = bytes();
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            int next = i + 1 < data.length ? data[i + 1] & 0xFF : -1;
            if (b == 0x0A) {
                lines.add(line.toString());
                line = new StringBuilder();
                i++;
            } else if (b == 0x1B) {
                switch (next) {
                    case '@': i += 2; break;
                    case 'c': i += 4; break;
                    case 'D': i += 2; while (i < data.length && data[i] != 0) i++; i++; break;
                    case '*': {
                        int m = data[i + 2] & 0xFF;
                        int n = (data[i + 3] & 0xFF) + 256 * (data[i + 4] & 0xFF);
                        i += 5 + n * (m >= 32 ? 3 : 1);
                        break;
                    }
                    default: i += 3;
                }
            } else if (b == 0x1C || b == 0x10) {
                i += 3;
            } else if (b == 0x1D) {
                if (next == 'V') {
                    int m = data[i + 2] & 0xFF;
                    i += (m == 65 || m == 66) ? 4 : 3;
                } else if (next == 'v') {
                    int w = (data[i + 4] & 0xFF) + 256 * (data[i + 5] & 0xFF);
                    int h = (data[i + 6] & 0xFF) + 256 * (data[i + 7] & 0xFF);
                    i += 8 + w * h;
                } else {
                    i += 3;
                }
            } else {
                line.append((char) b);
                i++;
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /** The printed lines joined by newlines, with runs of spaces made one: for reading text back. */
    public String text() {
        StringBuilder out = new StringBuilder();
        for (String l : lines()) out.append(l.trim().replaceAll(" +", " ")).append('\n');
        return out.toString();
    }

    /** Whether the job ended with a cut (GS V). */
    public boolean cut() {
        byte[] data = bytes();
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == 0x1D && data[i + 1] == 'V') return true;
        }
        return false;
    }

    /** The phone's side of a paired printer: opens a socket to it. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return open(uuid);
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return open(uuid);
        }

        private BluetoothSocket open(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Socket shadow = Shadow.extract(socket);
            shadow.address = device.getAddress();
            shadow.uuid = uuid;
            return socket;
        }
    }

    /** An RFCOMM socket to a stand-in printer. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        String address;
        UUID uuid;
        private StandInPrinter printer;
        private boolean closed;

        @Implementation
        protected void connect() throws IOException {
            StandInPrinter p = printers.get(address);
            if (closed || p == null || !p.on || uuid == null || !uuid.equals(UUID.fromString(SPP))) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            p.connections++;
            printer = p;
        }

        @Implementation
        protected boolean isConnected() {
            return printer != null && !closed;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    if (!isConnected()) throw new IOException("socket closed");
                    printer.paper.write(b);
                }
            };
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }

    /** Unpairs every stand-in printer (each test starts with none). */
    public static void reset() {
        printers.clear();
    }
}
