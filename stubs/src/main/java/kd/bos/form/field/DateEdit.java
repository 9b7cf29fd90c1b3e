// Stand-in for the host platform (kd.bos): the edit of a date field; its date picker can be bounded.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        putState("minDate", format(minDate));
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        putState("maxDate", format(maxDate));
    }

    private static String format(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
