package com.belrevo.timetable;

import android.content.Context;
import android.media.AudioManager;

/**
 * Class to set the ringer mode to vibrate, silent or normal
 */
public class Ringtone {

    /**
     * Sets the ringer mode of the device to vibrate
     *
     * @param context app context
     */
    public static void setVibrate(Context context){
        // Changes the ringer mode for the whole device, and it stays after the app closes.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * Sets the ringer mode of the device to normal
     *
     * @param context app context
     */
    public static void setNormal(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Restores normal ringing after vibrate or silent mode.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Sets the ringer mode of the device to silent
     *
     * @param context app context
     */
    public static void setSilent(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Mutes both ring and vibration, unlike setVibrate.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }
}
