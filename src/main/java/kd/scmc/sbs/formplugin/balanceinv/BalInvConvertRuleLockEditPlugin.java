package kd.scmc.sbs.formplugin.balanceinv;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Added to the conversion rule editor (botp_convertrule) when the balance inventory scheme opens a rule from
 * one of its rule fields (BalanceInvSchemeEditPlugin.showConvertRuleEdit). The rule stays locked there: no
 * value can be typed, and it can be neither switched to edit nor saved.
 */
public class BalInvConvertRuleLockEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        e.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey) || "modify".equals(operateKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("利库方案中打开的转换规则不允许修改。",
                    "BalInvConvertRuleLockEditPlugin_0", "scmc-sbs-form"));
            args.setCancel(true);
        }
    }
}
