package ninja.sesame.app.edge.bg;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import app.core.AppConstants;
import app.core.DebugLog;
import app.util.PrefsUtils;

/**
 * Backs up two preference values as a single JSON entity keyed "saved_preferences", and writes it
 * only once.
 */
public class SesameBackupAgent extends BackupAgent {

    @Override
    public void onBackup(ParcelFileDescriptor parcelFileDescriptor, BackupDataOutput backupDataOutput, ParcelFileDescriptor parcelFileDescriptor1) throws IOException {

        // Defaults to false so that an empty or unreadable oldState still leads to a backup. On
        // the first backup readBoolean hits end of file and lands in the catch.
        boolean alreadyBackedUp = false;

        // read oldState to determine if we have already backed up
        try {
            FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            DataInputStream dis = new DataInputStream(fis);

            // read the boolean that is "did backup"
            alreadyBackedUp = dis.readBoolean();

        } catch (Throwable t) {
            DebugLog.logInfo("SesameBak: failed to read from oldState file");
            DebugLog.logException("SesameBak", t);
        }

        // do nothing if we've already done this backup
        if (alreadyBackedUp) {
            // Once newState holds true, later changes to these values are never backed up.
            return;
        }

        // my data to backup
        final long firstInstalled = PrefsUtils.getLongDefault("sesame_first_installed", AppConstants.installTime);
        final boolean isV1User = PrefsUtils.getBooleanDefault("sesame_v1_user", false);

        // write key/values into json
        final JsonObject json = new JsonObject();
        // These key names must match the ones read back in onRestore.
        json.addProperty("sesame_first_installed", firstInstalled);
        json.addProperty("sesame_v1_user", isV1User);

        // encode json into a byte array
        final byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);

        // backup all of my data to one entity
        backupDataOutput.writeEntityHeader("saved_preferences", data.length);
        // The header size is the UTF-8 byte count, not the string length. A non-ASCII character
        // adds extra bytes.
        backupDataOutput.writeEntityData(data, data.length);

        // update new state, marking that we've done this backup
        try {
            // The flag is written only after the entity. If this write fails, the next oldState
            // reads as false and the backup runs again.
            FileOutputStream fos = new FileOutputStream(parcelFileDescriptor1.getFileDescriptor());
            DataOutputStream dos = new DataOutputStream(fos);

            // mark the newState as "we have backed up"
            dos.writeBoolean(true);

        } catch (Throwable t) {
            DebugLog.logInfo("SesameBak: failed to write to newState file");
            DebugLog.logException("SesameBak", t);
        }
    }

    @Override
    public void onRestore(BackupDataInput input, int appVersionCode, ParcelFileDescriptor state) throws IOException {

        // iterate over each backed up data entity
        while (input.readNextHeader()) {
            // Each entity has its own try, so one bad entity is logged and the loop moves on to
            // the next header.
            try {
                // read the entity key and size of the entity
                final String key = input.getKey();
                final int dataSize = input.getDataSize();

                if (Objects.equals(key, "saved_preferences")) {

                    // no size found?
                    if (dataSize == 0) {
                        continue;
                    }

                    // buffer to save entity data
                    final byte[] data = new byte[dataSize];

                    // read the entity data into the buffer
                    input.readEntityData(data, 0, data.length);

                    // decode data body to object
                    final String raw = new String(data, StandardCharsets.UTF_8);
                    if (TextUtils.isEmpty(raw)) {
                        continue;
                    }

                    final JsonObject json = JsonParser.parseString(raw).getAsJsonObject();

                    // Both values are read before either is stored, so a read failure leaves the
                    // stored values untouched.
                    final long firstInstalled = json.get("sesame_first_installed").getAsLong();
                    final boolean isV1User = json.get("sesame_v1_user").getAsBoolean();

                    // update in-memory cache of first install value, and commit it to shared prefs
                    AppConstants.installTime = firstInstalled;
                    PrefsUtils.putLongDefault("sesame_first_installed", firstInstalled);
                    PrefsUtils.putBooleanDefault("sesame_v1_user", isV1User);
                }

                else {
                    DebugLog.logInfo("SesameBak: unrecognized data key: %s (size=%d bytes)", key, dataSize);
                    input.skipEntityData();

                }

            } catch (Throwable t) {
                DebugLog.logInfo("SesameBak: failed to read and restore item of backed up data");
                DebugLog.logException("SesameBak", t);
            }
        }
    }
}
