package tallera;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped records to TalleRa_Log.txt in the TalleRa folder on external storage, beside
 * the settings files. Records come from the UI thread, timers and socket threads, so writes are
 * synchronized; a record that cannot be written is dropped and nothing is thrown.
 */
public class Logger {
	public static synchronized void addRecordToLog(String record){		// *** ADD RECORD
		try {
			String     time   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			FileWriter writer = new FileWriter(getLogFile(), true);
			writer.write(time + " " + record + "\n");
			writer.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void resetLog(){						// *** CLEAR THE LOG
		getLogFile().delete();
	}

	public static File getLogFile(){
		return new File(Environment.getExternalStorageDirectory() + "/TalleRa/TalleRa_Log.txt");
	}
}
