// Stand-in of the platform's CreateDateProp: a record's creation time, set when the record is first saved.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
