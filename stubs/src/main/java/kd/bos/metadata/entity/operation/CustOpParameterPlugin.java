// Stand-in of the platform's CustOpParameterPlugin: the editor of an operation's custom parameter. On bind it
// shows the parameter the designer passed (custom param "parameter"); OK ("btnok") checks it, then returns the
// parameter text to the designer and closes; a refused check is shown as a tip.
package kd.bos.metadata.entity.operation;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class CustOpParameterPlugin extends AbstractFormPlugin {
    protected void showParameter(CustOperationParameter parameter) {
    }

    protected void returnParameter(CustOperationParameter parameter) {
    }

    public boolean check(StringBuilder msgBuilder) {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CustOperationParameter parameter = new CustOperationParameter();
        Object text = getView().getFormShowParameter().getCustomParams().get("parameter");
        parameter.setParameter(text == null ? null : text.toString());
        showParameter(parameter);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if (!"btnok".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        if (!check(msg)) {
            getView().showTipNotification(msg.toString());
            return;
        }
        CustOperationParameter parameter = new CustOperationParameter();
        returnParameter(parameter);
        getView().returnDataToParent(parameter.getParameter());
        getView().close();
    }
}
