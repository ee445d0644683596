/*
 * Runs the main menu: on start it prepares the storage folder, clears the log if the saved choice
 * says so, loads the saved settings into static fields, finds this device's IPv4 address and fills
 * the form from them. The single player, host and join buttons share one listener. It first copies
 * the form back into the static fields and the saved settings, then sets the single-player flag
 * and the shown address for the mode, logs the choice and opens the waiting screen. The static
 * fields outlive this activity instance and keep the last choices for the rest of the process.
 */
package tallera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import main.java.bingoapp.R;

public class BingoActivity extends Activity {

    /**
     * Stays empty when findDeviceIP finds no usable address or fails.
     */
    public static String globalIP = "";
    public static String name;
    public static int port;
    public static int rowsToWin;
    public static boolean soundOn;
    /**
     * Not loaded from or saved to the settings files, so it keeps its value only while the process
     * lives; onCreate sets the server mode checkbox from it.
     */
    public static boolean isServerModeSelected = false;
    public static boolean isSinglePlayerGame = false;

    //non-empty when this device hosts the game
    public static TextView textYourIP;

    //the host's address when joining a game
    public static EditText textHostIP;

    EditText editName, editPort, editRowsToWin;
    CheckBox checkSound, checkResetLog, checkServerMode;

    /**
     * Shared by the three menu buttons and told apart by view id; every branch ends by starting
     * the same waiting screen.
     */
    View.OnClickListener menuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs before anything else so the static fields hold the form's current values when
            // the next screen starts.
            storeSettings();

            // Single player and host show this device's address. Join blanks it, which keeps
            // textYourIP non-empty only on the hosting side.
            switch (v.getId()) {
                case R.id.buttonSinglePlayer:
                    textYourIP.setText(globalIP);
                    isSinglePlayerGame = true;
                    break;
                case R.id.buttonHostGame:
                    textYourIP.setText(globalIP);
                    isSinglePlayerGame = false;
                    break;
                case R.id.buttonJoinGame:
                    textYourIP.setText("");
                    isSinglePlayerGame = false;
                    break;
            }

            // The cast holds because this listener is only set on the three buttons in onCreate.
            Logger.addRecordToLog("menu: " + ((Button) v).getText() + ", single player: " + isSinglePlayerGame);
            startActivity(new Intent(BingoActivity.this, WaitingPlayersActivity.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The folder is made before Settings and Logger are used, because both keep their files in
        // it; mkdirs simply returns false when the folder already exists.
        super.onCreate(savedInstanceState);

        //the settings and the log are kept in this folder
        new File(Environment.getExternalStorageDirectory() + "/TalleRa").mkdirs();

        // The log is cleared before the start record is written, so after a reset the log begins
        // with "BingoActivity started".
        boolean resetLog = Settings.getSavedResetLog();
        if (resetLog) {
            Logger.resetLog();
        }
        Logger.addRecordToLog("BingoActivity started");

        name = Settings.getSavedName();
        port = Settings.getSavedPort();
        rowsToWin = Settings.getSavedRowsToWin();
        soundOn = Settings.getSavedSoundOn();
        globalIP = findDeviceIP();

        setContentView(R.layout.activity_bingo);

        editName = findViewById(R.id.editName);
        editPort = findViewById(R.id.editPort);
        editRowsToWin = findViewById(R.id.editRowsToWin);
        checkSound = findViewById(R.id.checkSound);
        checkResetLog = findViewById(R.id.checkResetLog);
        checkServerMode = findViewById(R.id.checkServerMode);
        textYourIP = findViewById(R.id.textYourIP);
        textHostIP = findViewById(R.id.textHostIP);

        editName.setText(name);
        editPort.setText(String.valueOf(port));
        editRowsToWin.setText(String.valueOf(rowsToWin));
        checkSound.setChecked(soundOn);
        // Shows the saved reset choice; the choice made here takes effect only at the next start
        // of this screen.
        checkResetLog.setChecked(resetLog);
        checkServerMode.setChecked(isServerModeSelected);
        textYourIP.setText(globalIP);

        findViewById(R.id.buttonSinglePlayer).setOnClickListener(menuButtonOnClickListener);
        findViewById(R.id.buttonHostGame).setOnClickListener(menuButtonOnClickListener);
        findViewById(R.id.buttonJoinGame).setOnClickListener(menuButtonOnClickListener);
    }

    /**
     * Copies the form into the static fields and saves them. A port or row count that does not
     * parse as an integer, for example an empty field, is logged and the previous value is kept
     * and saved again, so a saved 8888 stays 8888. Input is trimmed first, so " 9001 " parses as
     * 9001. Server mode goes only to its static field, and reset log goes only to the saved
     * settings.
     */
    private void storeSettings() {
        name = editName.getText().toString();
        try {
            port = Integer.parseInt(editPort.getText().toString().trim());
        } catch (NumberFormatException e) {
            Logger.addRecordToLog("Unable to read a number from the menu: " + e.getMessage());
        }
        try {
            rowsToWin = Integer.parseInt(editRowsToWin.getText().toString().trim());
        } catch (NumberFormatException e) {
            Logger.addRecordToLog("Unable to read a number from the menu: " + e.getMessage());
        }
        soundOn = checkSound.isChecked();
        isServerModeSelected = checkServerMode.isChecked();

        Settings.setSavedName(name);
        Settings.setSavedPort(port);
        Settings.setSavedRowsToWin(rowsToWin);
        Settings.setSavedSoundOn(soundOn);
        Settings.setSavedResetLog(checkResetLog.isChecked());
    }

    //this device's IPv4 address, empty where it has none
    private String findDeviceIP() {
        // Returns the first non-loopback IPv4 address in the order the interfaces and their
        // addresses are enumerated; IPv6 addresses are skipped. Any exception during the search is
        // logged and gives an empty string.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.addRecordToLog("Unable to find this device's address: " + e.toString());
        }
        return "";
    }
}
