// Stand-in for the host platform (kd.bos): a date-and-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
