// Stand-in of the platform's FieldEdit: the editor of a field (key = field key).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
