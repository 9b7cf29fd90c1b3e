// Stand-in for the host platform (kd.bos): a date field.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date) {
            return value == null || value.getClass() == Date.class || value instanceof java.sql.Timestamp ? value : new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(getName() + ": " + text, e);
        }
    }
}
