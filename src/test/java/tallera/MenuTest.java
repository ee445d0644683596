/*
 * Checks the menu against the settings files in the TalleRa folder on external storage. Each
 * setting lives in its own "<name>.txt" file as plain text. The tests write such files directly or
 * go through Settings and the menu buttons. When no file exists the menu shows Name, 8888, 3,
 * sound on and reset log on, and the tests expect empty files to read back as these same defaults.
 * One test also checks that a set reset-log choice clears the log when the next menu starts,
 * before the start record is written.
 */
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
        // The files are written before the menu is created, because onCreate reads the saved
        // settings.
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
        // An empty address is allowed, because the machine may have no non-loopback IPv4 address;
        // otherwise the address must belong to one of this machine's interfaces.
        if (!BingoActivity.globalIP.isEmpty()) {
            InetAddress address = InetAddress.getByName(BingoActivity.globalIP);
            assertFalse(address.isLoopbackAddress());
            assertTrue(NetworkInterface.getByInetAddress(address) != null);
        }
    }

    @Test
    public void menuChangesAreSavedAndReadBackAndResetLogClearsTheLogAtStart() throws Exception {
        // With no settings files, the menu shows the defaults.
        BingoActivity menu = Robolectric.setupActivity(BingoActivity.class);
        assertEquals("Name", text(menu, R.id.editName));
        assertEquals("8888", text(menu, R.id.editPort));
        assertEquals("3", text(menu, R.id.editRowsToWin));
        assertTrue(((CheckBox) menu.findViewById(R.id.checkSound)).isChecked());
        assertTrue(((CheckBox) menu.findViewById(R.id.checkResetLog)).isChecked());

        ((EditText) menu.findViewById(R.id.editName)).setText("Bob");
        ((EditText) menu.findViewById(R.id.editPort)).setText("");
        ((EditText) menu.findViewById(R.id.editRowsToWin)).setText("2");
        ((CheckBox) menu.findViewById(R.id.checkSound)).setChecked(false);
        ((CheckBox) menu.findViewById(R.id.checkResetLog)).setChecked(false);
        // The click saves the form, with the empty port keeping 8888 because it fails to parse,
        // and blanks the shown address for a join.
        menu.findViewById(R.id.buttonJoinGame).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(WaitingPlayersActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("", BingoActivity.textYourIP.getText().toString());

        // Reset log was saved unchecked, so this record must survive the next start.
        Logger.addRecordToLog("a record from the last run");
        BingoActivity next = Robolectric.setupActivity(BingoActivity.class);
        assertEquals("Bob", text(next, R.id.editName));
        assertEquals("an empty port keeps its last value", "8888", text(next, R.id.editPort));
        assertEquals("2", text(next, R.id.editRowsToWin));
        assertFalse(BingoActivity.soundOn);
        assertFalse(((CheckBox) next.findViewById(R.id.checkResetLog)).isChecked());
        assertTrue(log().contains("a record from the last run"));

        ((EditText) next.findViewById(R.id.editPort)).setText("9001");
        ((CheckBox) next.findViewById(R.id.checkResetLog)).setChecked(true);
        // Saves port 9001 with reset log on, so the next menu's start clears the log and then
        // writes its start record.
        next.findViewById(R.id.buttonHostGame).performClick();
        Robolectric.setupActivity(BingoActivity.class);
        assertEquals(9001, BingoActivity.port);
        assertFalse(log().contains("a record from the last run"));
        assertTrue(log().contains("BingoActivity started"));
    }

    /**
     * Settings are expected to read back each saved value, and the defaults once every file is
     * emptied.
     */
    @Test
    public void settingsAreKeptWhenTheirFileIsMissingAndReadAsDefaultsWhenItIsEmpty() throws Exception {
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "TalleRa");
        folder.mkdirs();
        Settings.setSavedName("Ann");
        Settings.setSavedPort(9001);
        Settings.setSavedRowsToWin(4);
        Settings.setSavedSoundOn(false);
        assertEquals("Ann", Settings.getSavedName());
        assertEquals(9001, Settings.getSavedPort());
        assertEquals(4, Settings.getSavedRowsToWin());
        assertFalse(Settings.getSavedSoundOn());

        for (String name : new String[] {"TalleRa_SavedName", "TalleRa_SavedPort", "TalleRa_SavedRowsToWin", "TalleRa_SavedSound"}) {
            write(folder, name, "");
        }
        assertEquals("Name", Settings.getSavedName());
        assertEquals(8888, Settings.getSavedPort());
        assertEquals(3, Settings.getSavedRowsToWin());
        assertTrue(Settings.getSavedSoundOn());
    }

    /**
     * Reads the whole log file as text in the platform's default charset.
     */
    static String log() throws Exception {
        return new String(Files.readAllBytes(Logger.getLogFile().toPath()));
    }

    /**
     * Replaces the setting's file with exactly the given text.
     */
    static void write(File folder, String name, String value) throws Exception {
        FileWriter writer = new FileWriter(new File(folder, name + ".txt"));
        writer.write(value);
        writer.close();
    }

    static String text(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
