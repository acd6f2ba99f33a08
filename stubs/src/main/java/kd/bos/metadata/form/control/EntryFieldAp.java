// Stand-in of the platform's EntryFieldAp: a column of an entry grid, bound to a field.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<Object> {
    private boolean fireUpdEvt;
    private Object field;

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(TextField field) {
        this.field = field;
    }
}
