// Stand-in for the host platform (kd.bos): the edit of a date field; its date picker can be bounded.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date minDate) {
        putState("minDate", format(minDate));
    }

    public void setMaxDate(Date maxDate) {
        putState("maxDate", format(maxDate));
    }

    private static String format(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
