/*
 * Persists the downloaded timetable XML, the user name, the password and per-id holiday text as
 * private files in internal storage. It also records the week of the year of the last timetable
 * save in the default shared preferences under "kw". Every write goes through setFile, which
 * replaces the whole file, and every read goes through getFile, which returns the file's full
 * text. isOld compares the stored week with the current one, so it returns false only after
 * saveTimeTable has run in the current week. Each getter throws if its file was never written.
 */
package com.belrevo.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class Save {

    /**
     * One context serves both the internal file store and the default shared preferences.
     */
    private Context context;

    Save(Context context) {
        this.context = context;
    }

    // Reads the stream character by character so line breaks are kept
    private String convertStreamToString(InputStream is) throws Exception {
        // InputStreamReader decodes with the platform default charset, which matches the
        // String.getBytes call in setFile.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = reader.read()) != -1) {
            sb.append((char) ch);
        }
        reader.close();
        return sb.toString();
    }

    private String getStringFromFile(String filePath) throws Exception {
        // openFileInput throws FileNotFoundException when the file is missing, for example when
        // getUser is called before setUser.
        InputStream inputStream = context.openFileInput(filePath);
        String ret = convertStreamToString(inputStream);
        inputStream.close();
        return ret;
    }

    private String getFile(String filename) throws Exception {
        return getStringFromFile(filename);
    }

    private void setFile(String value, String filename) throws Exception {
        String string = String.valueOf(value);
        FileOutputStream outputStream;
        // MODE_PRIVATE truncates an existing file, so each call replaces the old contents instead
        // of appending.
        outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        outputStream.write(string.getBytes());
        outputStream.close();
    }

    public void saveTimeTable(String timeTableXml) throws Exception {
        setFile(timeTableXml, "timeTableXml");
        // The week is stored only after the file write succeeds; if setFile throws, the previous
        // week number stays.
        setKw(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
    }

    public int getKw() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no timetable has been saved; WEEK_OF_YEAR is never -1, so isOld then
        // reports true.
        return settings.getInt("kw", -1);
    }

    private void setKw(int value) throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("kw", value);
        editor.apply();
    }

    public boolean isOld() {
        int fileKw = getKw();
        int currentKw = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // Any difference counts as old; only the week number is compared, not the year.
        return fileKw != currentKw;
    }

    public String getPassword() throws Exception {
        return getFile("password");
    }

    public void setPassword(String value) throws Exception {
        setFile(value, "password");
    }

    public String getUser() throws Exception {
        return getFile("user");
    }

    public void setUser(String value) throws Exception {
        setFile(value, "user");
    }

    public void saveHolidays(String holidays, int id) throws Exception {
        // The id becomes part of the file name, so id 3 is stored in "holidays_3".
        setFile(holidays, "holidays_" + String.valueOf(id));
    }

    public String getHolidays(int id) throws Exception {
        return getFile("holidays_" + String.valueOf(id));
    }


}
