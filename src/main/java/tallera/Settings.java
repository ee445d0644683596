/*
 * Stores five game settings (a player name, a port number, a rows-to-win count, a sound flag and a
 * reset-log flag) as plain text, one value per file. Each getter and setter rebuilds its file path
 * from its own name string, so a getter and its setter stay paired only because those strings
 * match. Getters take at most 99 characters in a single read and fall back to a default on blank
 * or unreadable content. IO failures are logged through Logger rather than thrown, but non-numeric
 * text in the two numeric files reaches the caller as an exception.
 */
package tallera;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Each setting is stored as its own text file under the TalleRa folder on external storage.
 * Getters create a missing file and return a default, and setters overwrite the whole file. The
 * TalleRa folder must already exist, or createNewFile throws and only a log record is left.
 */
public class Settings {
	/**
	 * Returns the stored name, or "Name" when the file is missing, blank or unreadable. A missing
	 * file is only created empty, not filled, so calls keep returning "Name" until setSavedName
	 * writes something.
	 */
	public static String  getSavedName(){						// *** GET SAVED NAME
		String	    saved_name	  = "Name";
		String path 		      = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name          = "TalleRa_SavedName";
		File    filePrefs     = new File(path + "/" + name + ".txt");

		if (!(filePrefs.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				filePrefs.createNewFile();
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + filePrefs.getName() + ", at: " + filePrefs.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileReader reader = new FileReader(filePrefs);
				// The buffer starts as 99 NUL characters, and one read fills only as many as it
				// gets. trim strips every char up to the space, including the NUL tail: a file
				// holding "Ann" yields "Ann" plus 96 NULs, trimmed to "Ann". Longer names come
				// back cut to at most 99 characters.
				char[] input = new char[99];
				reader.read(input);
				String input_s = new String(input).trim();
				if (input_s.length() != 0){
					saved_name = input_s;
				}
				reader.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to read file: " + filePrefs.getName() + ", at: " + filePrefs.getPath());
				e.printStackTrace();
			}
		}

		return saved_name;
	}

	/**
	 * Writes the name as the entire file content. When the file is missing it is created and the
	 * method calls itself once; that second call finds the file and takes the write branch.
	 */
	public static void		setSavedName(String saved_name){					// *** SET SAVED NAME

		String path 	  = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedName";
		File    filePrefs = new File(path + "/" + name + ".txt");

		if (!(filePrefs.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				filePrefs.createNewFile();
				setSavedName(saved_name);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + filePrefs.getName() + ", at: " + filePrefs.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				// The false flag truncates the file, so a shorter value never leaves the tail of
				// an older, longer one behind.
				FileWriter writer 	= new FileWriter(filePrefs, false);
			    writer.write(saved_name);
				writer.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to write file: " + filePrefs.getName() + ", at: " + filePrefs.getPath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the stored port, or 8888 when the file is missing, blank or unreadable.
	 */
	public static int  	getSavedPort(){									// *** GET SAVED PORT
		int    saved_port = 8888;
		String path 	  = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedPort";
		File    filePorts = new File(path + "/" + name + ".txt");

		if (!(filePorts.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				filePorts.createNewFile();
				// This stores the default, so the next call reads "8888".
				setSavedPort(8888);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + filePorts.getName() + ", at: " + filePorts.getPath());
				e.printStackTrace();
			}
		}
		else {
			// Stays empty if opening or reading fails, and the blank check below then turns that
			// into 8888.
			String  port_s = "";
			try{
				FileReader reader = new FileReader(filePorts);
				char[] input = new char[99];
				reader.read(input);
				port_s = new String(input);

				reader.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to read file: " + filePorts.getName() + ", at: " + filePorts.getPath());
				e.printStackTrace();
			}
			if (port_s.trim().length() == 0){port_s = "8888";}
			// Example: a file holding "8080" reads as "8080" followed by NULs, trims to "8080" and
			// parses to 8080. Text that is not a decimal int, such as "80a", makes parseInt throw
			// NumberFormatException, which this method does not catch.
			saved_port =  Integer.parseInt(port_s.trim());
		}

		return saved_port;
	}

	/**
	 * Stores the port as decimal text, 8080 as "8080". Any int is written as given, negatives
	 * included.
	 */
	public static void		setSavedPort(int saved_port){					// *** SET SAVED PORT

		String path 	  = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedPort";
		File    filePorts = new File(path + "/" + name + ".txt");

		if (!(filePorts.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				filePorts.createNewFile();
				setSavedPort(saved_port);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + filePorts.getName() + ", at: " + filePorts.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileWriter writer 	= new FileWriter(filePorts, false);
			    writer.write(Integer.toString(saved_port));
				writer.close();
			}
			catch(IOException e){
			    Logger.addRecordToLog("Unable to write file: " + filePorts.getName() + ", at: " + filePorts.getPath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike getSavedPort, the blank check and parse run on every path. A missing file, a failed
	 * create and a failed open or read all come out as 3 through the preset text.
	 */
	public static int      getSavedRowsToWin(){    									// *** GET NUMBER OF ROWS TO WIN
		// Replaced by the parse below on every path that returns, so this initial 0 is never
		// returned on its own.
		int    saved_rows_to_win = 0;
		String path        	     = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedRowsToWin";
		File    fileRows  = new File(path + "/" + name + ".txt");
		// This default is what the method returns when the file did not exist yet.
		String  rows_s = "3";

		if (!(fileRows.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				fileRows.createNewFile();
				setSavedRowsToWin(3);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + fileRows.getName() + ", at: " + fileRows.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileReader reader = new FileReader(fileRows);
				char[] input = new char[99];
				reader.read(input);
				rows_s = new String(input);

				reader.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to read file: " + fileRows.getName() + ", at: " + fileRows.getPath());
				e.printStackTrace();
			}
		}
		if (rows_s.trim().length() == 0){rows_s = "3";}
		// Non-numeric file content, such as "three", throws NumberFormatException out of this
		// method.
		saved_rows_to_win  =  Integer.parseInt(rows_s.trim());
		return saved_rows_to_win;
	}

	/**
	 * Writes the count as decimal text through the same create-then-recurse pattern as the other
	 * setters.
	 */
	public static void		setSavedRowsToWin(int rows){					// *** SET SAVED ROWS TO WIN
		String path        = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name       = "TalleRa_SavedRowsToWin";
		File    fileRows   = new File(path + "/" + name + ".txt");

		if (!(fileRows.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				fileRows.createNewFile();
				setSavedRowsToWin(rows);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + fileRows.getName() + ", at: " + fileRows.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileWriter writer 	= new FileWriter(fileRows, false);
				writer.write(Integer.toString(rows));
				writer.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to write file: " + fileRows.getName() + ", at: " + fileRows.getPath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sound counts as on only when the trimmed text equals "true" exactly, case included. "false",
	 * "TRUE" or any other text gives false, while missing, blank or unreadable files give true
	 * through the preset.
	 */
	public static boolean  getSavedSoundOn(){    									// *** GET SAVED SOUND
		boolean  	 saved_sound_is_on;
		String path        = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedSound";
		File    fileSound  = new File(path + "/" + name + ".txt");
		String sound_s = "true";
		if (!(fileSound.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				fileSound.createNewFile();
				// This stores "true" for later reads.
				setSavedSoundOn(true);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + fileSound.getName() + ", at: " + fileSound.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileReader reader = new FileReader(fileSound);
				char[] input = new char[99];
				// If the reader fails to open or read, sound_s keeps the "true" preset, because
				// the assignment below never runs.
				reader.read(input);
				sound_s = new String(input);
				if (sound_s.trim().length() == 0){sound_s = "true";}
				reader.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to read file: " + fileSound.getName() + ", at: " + fileSound.getPath());
				e.printStackTrace();
			}
		}
        saved_sound_is_on  = sound_s.trim().equals("true");
        return saved_sound_is_on;
	}

	/**
	 * Writes "true" or "false", the exact spellings getSavedSoundOn compares against.
	 */
	public static void		setSavedSoundOn(boolean sound){					// *** SET SAVED SOUND

		String path        = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedSound";
		File    fileSound   = new File(path + "/" + name + ".txt");

		if (!(fileSound.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				fileSound.createNewFile();
				setSavedSoundOn(sound);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + fileSound.getName() + ", at: " + fileSound.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileWriter writer 	= new FileWriter(fileSound, false);
			    String     sound_s  = Boolean.toString(sound);

				writer.write(sound_s);
				writer.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to write file: " + fileSound.getName() + ", at: " + fileSound.getPath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same read rules as getSavedSoundOn. Only an exact "true" gives true, and
	 * missing, blank or unreadable files fall back to true.
	 */
	public static boolean  getSavedResetLog(){    									// *** GET SAVED LOG SETTINGS
		boolean  	 saved_reset_log;
		String path        = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedResetLog";
		File    fileResetLog  = new File(path + "/" + name + ".txt");
		String reset_log_s = "true";
		if (!(fileResetLog.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				fileResetLog.createNewFile();
				// This stores "true" for later reads.
				setSavedResetLog(true);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + fileResetLog.getName() + ", at: " + fileResetLog.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileReader reader = new FileReader(fileResetLog);
				char[] input = new char[99];
				reader.read(input);
				reset_log_s = new String(input);
				if (reset_log_s.trim().length() == 0){reset_log_s = "true";}
				reader.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to read file: " + fileResetLog.getName() + ", at: " + fileResetLog.getPath());
				e.printStackTrace();
			}
		}
        saved_reset_log  = reset_log_s.trim().equals("true");
        return saved_reset_log;
	}

	/**
	 * Writes Boolean.toString of the flag, matching the case-sensitive "true" comparison in
	 * getSavedResetLog.
	 */
	public static void		setSavedResetLog(boolean reset_log){					// *** SET LOG SETTING

		String path        = Environment.getExternalStorageDirectory() + "/TalleRa";
		String  name      = "TalleRa_SavedResetLog";
		File    fileResetLog   = new File(path + "/" + name + ".txt");

		if (!(fileResetLog.exists())){
			try {
				Logger.addRecordToLog("File " + name + " created ");
				fileResetLog.createNewFile();
				setSavedResetLog(reset_log);
			}
			catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + fileResetLog.getName() + ", at: " + fileResetLog.getPath());
				e.printStackTrace();
			}
		}
		else {
			try{
				FileWriter writer 	= new FileWriter(fileResetLog, false);
				String     reset_log_s  = Boolean.toString(reset_log);

				writer.write(reset_log_s);
				writer.close();
			}
			catch(IOException e){
				Logger.addRecordToLog("Unable to write file: " + fileResetLog.getName() + ", at: " + fileResetLog.getPath());
				e.printStackTrace();
			}
		}
	}
}
