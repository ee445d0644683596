package tallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;

import main.java.bingoapp.R;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void startShowsSavedSettingsAndThisDevicesAddress() throws Exception {
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "TalleRa");
        folder.mkdirs();
        write(folder, "TalleRa_SavedName", "Ann");
        write(folder, "TalleRa_SavedPort", "9123");
        write(folder, "TalleRa_SavedRowsToWin", "4");
        write(folder, "TalleRa_SavedSound", "false");

        BingoActivity menu = Robolectric.setupActivity(BingoActivity.class);

        assertEquals("Ann", text(menu, R.id.editName));
        assertEquals("9123", text(menu, R.id.editPort));
        assertEquals("4", text(menu, R.id.editRowsToWin));
        assertFalse(((CheckBox) menu.findViewById(R.id.checkSound)).isChecked());
        assertEquals(BingoActivity.globalIP, BingoActivity.textYourIP.getText().toString());
        if (!BingoActivity.globalIP.isEmpty()) {
            InetAddress address = InetAddress.getByName(BingoActivity.globalIP);
            assertFalse(address.isLoopbackAddress());
            assertTrue(NetworkInterface.getByInetAddress(address) != null);
        }
    }

    static void write(File folder, String name, String value) throws Exception {
        FileWriter writer = new FileWriter(new File(folder, name + ".txt"));
        writer.write(value);
        writer.close();
    }

    static String text(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
