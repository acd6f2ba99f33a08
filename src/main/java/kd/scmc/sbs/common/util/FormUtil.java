/*
 * Form helpers for plugins that register one plugin as the before-F7 listener on several basedata
 * fields, read a required F7 value, and build the modal show parameter for the column tree page.
 * Each method works only on the model, view or parameters passed in and keeps no state.
 */
package kd.scmc.sbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;

/**
 * 表单工具
 */
public class FormUtil {

    /**
     * 插件监听基础资料字段的F7选择前事件
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, String... keys) {
        for (String key : keys) {
            // The control is cast to BasedataEdit, so every key must name a basedata field on the
            // plugin's view or the registration fails.
            BasedataEdit edit = plugin.getView().getControl(key);
            edit.addBeforeF7SelectListener(plugin);
        }
    }

    /**
     * 取F7字段的值，未录入时提示先选择该字段
     */
    public static DynamicObject getAndCheckF7Value(IDataModel model, String key) {
        DynamicObject value = (DynamicObject) model.getValue(key);
        if (value == null) {
            // The message uses the field's display name in the current locale, so the user sees
            // which field is still empty.
            String name = model.getDataEntityType().findProperty(key).getDisplayName().getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("请先选择“{0}”。", "FormUtil_0", "scmc-sbs-common", name));
        }
        return value;
    }

    /**
     * 字段树选择页面（sbs_colstree_select）的模态打开参数，关闭时回调给定的插件
     */
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sbs_colstree_select");
        // The select parameters travel to the page as custom params, taken from params.toMap(),
        // and the callback receives the page's return data on close.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
