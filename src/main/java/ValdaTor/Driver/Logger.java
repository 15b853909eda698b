package ValdaTor.Driver;

import android.util.Log;

/** The driver's log, over android.util.Log. */
public class Logger
{
    public static void log(String tag, String message)
    {
        Log.d(tag, message);
    }
}
