/*
 * Edits a custom operation parameter that names one entry of the form being configured. The
 * choices come from the MetaContext custom parameter, whose first element lists fields; those
 * whose _Type_ is an entry kind fill the operateparam combo. The chosen key is stored as JSON
 * under entryid, read back when the dialog opens, and check refuses an empty choice.
 */
package kd.scmc.sbs.formplugin.sn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class SNOperateConfigPlugin extends CustOpParameterPlugin {
    public static final String OPERATEPARAM = "operateparam";
    public static final String ENTRYID = "entryid";

    @Override
    protected void showParameter(CustOperationParameter v) {
        // The combo is filled and defaulted first, so a stored entryid found afterwards overrides
        // that default.
        this.initEntryComboList();
        Map<String, Object> mapParam = new HashMap();
        String paramValue = v.getParameter();
        if (StringUtils.isNotBlank(paramValue)) {
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

        // A blank or missing parameter leaves the first entry chosen by initEntryComboList.
        if (mapParam != null && mapParam.get("entryid") != null) {
            this.getModel().setValue("operateparam", mapParam.get("entryid"));
        }

    }

    private void initEntryComboList() {
        List<List<Map<String, Object>>> formContext = (List) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
        List<ComboItem> operateParamItems = new ArrayList();
        if (formContext.get(0) != null) {
            for (Map<String, Object> field : formContext.get(0)) {
                String fieldType = field.get("_Type_").toString();
                // Five entry types qualify, compared ignoring case; each item shows the field Name
                // in the default locale and stores its Key.
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity") || fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity")) {
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Key").toString()));
                }
            }

            ComboEdit combo = (ComboEdit) this.getControl("operateparam");
            combo.setComboItems(operateParamItems);
            // Defaults to the first entry when any exist; with none the combo stays empty and
            // check rejects it.
            if (!operateParamItems.isEmpty()) {
                this.getModel().setValue("operateparam", operateParamItems.get(0).getValue());
            }

        }
    }

    @Override
    protected void returnParameter(CustOperationParameter v) {
        Object entryId = this.getModel().getValue("operateparam");
        Map<String, Object> mapParam = new HashMap();
        // The stored form is a one-key JSON map from entryid to the chosen entry key, the same key
        // showParameter reads back.
        mapParam.put("entryid", entryId);
        String paramString = SerializationUtils.toJsonString(mapParam);
        v.setParameter(paramString);
    }

    @Override
    public boolean check(StringBuilder msgBuilder) {
        Object entryId = this.getModel().getValue("operateparam");
        if (ObjectUtils.isEmpty(entryId)) {
            msgBuilder.append(ResManager.loadKDString("请指定操作分录。", "SNOperateConfigPlugin_0", "scmc-sbs-form", new Object[0]));
            return false;
        } else {
            return true;
        }
    }
}
