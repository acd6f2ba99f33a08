// Stand-in of the platform's ClickListener: a control was clicked (source: the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
