// Stand-in of the platform's CustOpParameterPlugin: the plug-in of an operation-parameter editor the designer
// opens. The designer passes the operation's parameter string as custom param "Parameter" (and the edited
// entity as "MetaContext"); after binding the editor shows it; OK ("btnok") checks, then returns the new
// parameter string to the designer and closes; a failed check shows its message and keeps the editor open.
package kd.bos.metadata.entity.operation;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class CustOpParameterPlugin extends AbstractFormPlugin {
    public static final String PARAMETER = "Parameter";
    private static final String BTNOK = "btnok";

    protected abstract void showParameter(CustOperationParameter operationParameter);

    protected abstract void returnParameter(CustOperationParameter operationParameter);

    public boolean check(StringBuilder msgBuilder) {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTNOK);
    }

    @Override
    public void afterBindData(EventObject e) {
        showParameter(parameter());
    }

    /** The designer's parameter, read afresh in each request. */
    private CustOperationParameter parameter() {
        return new CustOperationParameter((String) getView().getFormShowParameter().getCustomParam(PARAMETER));
    }

    @Override
    public void click(EventObject e) {
        if (!BTNOK.equals(((Control) e.getSource()).getKey())) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        if (!check(msg)) {
            getView().showErrorNotification(msg.toString());
            return;
        }
        CustOperationParameter parameter = parameter();
        returnParameter(parameter);
        getView().returnDataToParent(parameter.getParameter());
        getView().close();
    }
}
