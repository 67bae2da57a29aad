package sdk.core.internal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Age from a birthday, and the date text used in logs.
 */
public class DateUtils {

    /**
     * Whole years from birthday to now; negative when the birthday lies in the future.
     */
    public static int getAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        birth.set(Calendar.YEAR, now.get(Calendar.YEAR));
        if (now.before(birth)) {
            age--;
        }
        return age;
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
