package mx.org.cydemex.gaceta.debug.log;

import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import mx.org.cydemex.gaceta.MainApplication;

/**
 * Logging and debugging facilities.
 *
 */
public final class DpsLog {

    /**
     * Debug log message; nothing is written.
     * @param category The category.
     * @param format The format of the log message.
     * @param args Arguments with which to format the log message.
     */
    public static void d(DpsLogCategory category, String format, Object ... args) {
        // This method is a no-op. Callers still build the varargs array, but no formatting is
        // done.
        if (category.isEnabled()) {
        }
    }

    /**
     * Debug log message with an exception; nothing is written.
     * @param category The category to which the log message applies.
     * @param tr An exception to log.
     * @param format The format of the log message.
     * @param args Arguments with which to format the log message.
     */
    public static void d(DpsLogCategory category, Throwable tr, String format, Object ... args) {
        if (category.isEnabled()) {
        }
    }

    /**
     * Send a error-level log message using the format specified.
     *
     * @param category Category associated with the message.
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     */
    public static void e(DpsLogCategory category, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            // Formatting goes through createFormattedString, so a bad format string is logged as
            // exception text instead of throwing.
            Log.e(category.getTag(), message);
        }
    }

    /**
     * Send an error-level log message along with an exception stack trace using the format specified.
     * @param category Category associated with the message.
     * @param tr An exception to log
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     */
    public static void e(DpsLogCategory category, Throwable tr, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            Log.e(category.getTag(), message, tr);
        }
    }

    /**
     * Send an error-level log message along with an exception stack trace.
     * @param category Category associated with the message.
     * @param tr An exception to log.
     * @see #e(DpsLogCategory, Throwable, String, Object...)
     */
    public static void e(DpsLogCategory category, Throwable tr) {
        if (category.isEnabled()) {
            // The message is empty, so the stack trace carries all of the information.
            Log.e(category.getTag(), "", tr);
        }
    }

    
    /**
     * Report an information-level log message using the format specified.
     *
     * @param category Category associated with the message.
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     */
    public static void i(DpsLogCategory category, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            Log.i(category.getTag(), message);
        }
    }

    /**
     * Report an information-level log message along with an exception stack trace using the format specified.
     * @param category Category associated with the message.
     * @param tr An exception to log
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     */
    public static void i(DpsLogCategory category, Throwable tr, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            Log.i(category.getTag(), message, tr);
        }
    }

    /**
     * Verbose log message; nothing is written.
     * @param category The category.
     * @param format The format of the log message.
     * @param args Arguments with which to format the log message.
     */
    public static void v(DpsLogCategory category, String format, Object ... args) {
        if (category.isEnabled()) {
        }
    }

    /**
     * Verbose log message with an exception; nothing is written.
     * @param category The category to which the log message applies.
     * @param tr An exception to log.
     * @param format The format of the log message.
     * @param args Arguments with which to format the log message.
     */
    public static void v(DpsLogCategory category, Throwable tr, String format, Object ... args) {
        if (category.isEnabled()) {
        }
    }


    /**
     * Send a warning-level log message using the format specified.
     *
     * @param category Category associated with the message.
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     */
    public static void w(DpsLogCategory category, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            Log.w(category.getTag(), message);
        }
    }

    /**
     * Send a warning-level log message along with an exception stack trace using the format specified.
     * @param category Category associated with the message.
     * @param tr An exception to log
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     */
    public static void w(DpsLogCategory category, Throwable tr, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            Log.w(category.getTag(), message, tr);
        }
    }

    /**
     * Send a warning-level log message along with an exception stack trace.
     * @param category Category associated with the message.
     * @param tr An exception to log
     * @see #w(DpsLogCategory, Throwable, String, Object...)
     */
    public static void w(DpsLogCategory category, Throwable tr) {
        if (category.isEnabled()) {
            // This uses the Log overload that takes only a throwable, with no message text.
            Log.w(category.getTag(), tr);
        }
    }

    /**
     * 
     * What a Terrible Failure: Report a condition that should never happen.
     * 
     * @param category Category associated with the message.
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)} 
     * @param args Optional arguments for formatted output
     * 
     */
    public static void wtf(DpsLogCategory category, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            Log.wtf(category.getTag(), message);
        }
    }

    /**
     * 
     * What a Terrible Failure: Report a condition that should never happen.
     * 
     * @param category Category associated with the message.
     * @param tr An exception to log
     * @param format Specify which message to send, like
     *        {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     * 
     */
    public static void wtf(DpsLogCategory category, Throwable tr, String format, Object ... args) {
        if (category.isEnabled()) {
            final String message = createFormattedString(format, args);
            Log.wtf(category.getTag(), message, tr);
        }
    }

    /**
     * Put up a toast and write to logcat.
     * 
     * @param category The category.
     * @param format Specify which message to send, like
     *     {@link String#format(String, Object...)}
     * @param args Optional arguments for formatted output
     */
    public static void toast(DpsLogCategory category, String format, Object ... args) {
        // Unlike the other methods, this one tolerates a null category and drops the message.
        if (category == null || (!category.isEnabled())) {
            return;
        }
        
        // A null format leaves msg null: nothing is formatted, logged or shown.
        String msg = null;
        if (format != null) {
            msg = createFormattedString(format, args);
        }
        
        if (msg != null) {
            // Echo out to logcat
            Log.w(category.getTag(), msg);

            // And pop it up on a toast
            // The application context is used because callers may not hold an Activity.
            // Toast.makeText needs a thread with a Looper, normally the main thread.
            Toast toast = Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }



    /**
     * Create the formatted string from possible arguments.
     * Will catch and handle any format errors & return the exception text instead.
     */
    private static String createFormattedString(String format, Object ... args) {
        String msg;
        try {
            // Locale.US keeps output the same on every device. For example, %.1f with 3.5 gives
            // "3.5", never "3,5".
            msg = String.format(Locale.US, format, args);
        } catch (Exception e) {
        	//If there is a format error, we just return the exception text to at least get something useful.
            msg = e.toString();
        }
        return msg;
    }

    //
    // Private methods
    //

    /**
     * Class should never be instantiated
     */
    private DpsLog() {

    }

}
