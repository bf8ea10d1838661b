/*
 * Offers debug logging entry points, but the two-argument form has an empty body, so every
 * debugLog call returns without output. getStackTrace can format part of the current thread's
 * trace.
 */
package kz.prilano.tumarcsp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DebugLog
{
    /** По умолчанию вывод в debugLog отключен */
    private static final boolean PRINT_TRACE_IN_DEBUG_LOG = false;
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss,SSS";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(PATTERN);

    public static void debugLog(String text)
    {
        debugLog(text, false);
    }

    public static void debugLog(String text, boolean printStackTrace)
    {
    }

    private static String getStackTrace()
    {
        StackTraceElement[] elements = Thread.getAllStackTraces().get(Thread.currentThread());
        StringBuilder sb = new StringBuilder();
        int max = 9;
        if (elements.length < max)
        {
            max = elements.length;
        }
        // Frames 5 to 8 at most are written; max shrinks for shorter traces.
        for (int i = 5; i < max; ++i)
        {
            sb.append("\t at ").append(elements[i]).append("\n");
        }
        return sb.toString();
    }
}
