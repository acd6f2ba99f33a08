/*
 * Lets a designer pick which organization field of the entity being designed supplies the planning
 * organization for this operation, and stores the choice as the operation's custom parameter.
 * showParameter first fills the dropdown with the entity's organization fields, then restores the
 * saved choice from the parameter JSON. returnParameter writes the selection back as a one-key
 * JSON map, and check refuses to confirm while nothing is chosen. The dropdown is filled before
 * the saved value is set so that the value matches an existing option.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class BalanceInventorySettingPlugin extends CustOpParameterPlugin {

    public static final String PLAN_ORG_UNIT_FIELD = "planorgunitfield";

    @Override
    protected void showParameter(CustOperationParameter operationParameter) {
        // 初始化利库组织字段下拉项
        this.initOrgUnitFieldItem();
        Map<String, Object> mapParam = new HashMap<>();
        // 获取desiger传入的值
        String paramValue = operationParameter.getParameter();
        // A blank parameter, as on an operation never configured, leaves the map empty, so the
        // field is set to null and check will later demand a choice.
        if (StringUtils.isNotBlank(paramValue)) {
            // 解析操作参数
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

        // Guards against deserialization yielding no map, in which case the field keeps its
        // default.
        if (mapParam != null) {
            // 设置利库组织字段
            getModel().setValue(PLAN_ORG_UNIT_FIELD, mapParam.get(PLAN_ORG_UNIT_FIELD));
        }
    }

    private void initOrgUnitFieldItem() {
        FormShowParameter showParameter= getView().getFormShowParameter();
        // Without the designer's metadata context there is no entity to inspect, so the dropdown
        // stays empty.
        JSONArray metaContext = (JSONArray)showParameter.getCustomParam("MetaContext");
        if (null == metaContext) {
            return;
        }
        // The first object of the first array is taken as the current entity, and its Key value is
        // the entity number used to look up the id and load the metadata.
        JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);
        String currentNumber = metaData.getString("Key");
        String id = MetadataDao.getIdByNumber(currentNumber, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata)MetadataDao.readMeta(id, MetaCategory.Entity);
        MainEntity mainEntity = meta.getRootEntity();
        List<EntityItem<?>> items = mainEntity.getItems();
        List<ComboItem> comboItems = new ArrayList<>();
        // Only organization fields become options. Each option's value is the field key, which is
        // what gets saved, and its caption is the field's localized name.
        for (EntityItem<?> item : items) {
            if (item instanceof OrgField) {
                String key = item.getKey();
                LocaleString name = item.getName();
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(name);
                comboItem.setValue(key);
                comboItems.add(comboItem);
            }
        }
        ComboEdit planOrgUnitField = (ComboEdit)getControl("planorgunitfield");
        planOrgUnitField.setComboItems(comboItems);
    }

    @Override
    protected void returnParameter(CustOperationParameter operationParameter) {
        // 获取利库组织字段
        Object planOrgUnitField = getModel().getValue(PLAN_ORG_UNIT_FIELD);

        // For a selected field key org this saves {"planorgunitfield":"org"}, which showParameter
        // reads back under the same key.
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put(PLAN_ORG_UNIT_FIELD, planOrgUnitField);
        // 转为json
        String paramString = SerializationUtils.toJsonString(mapParam);

        // 赋值回desiger
        operationParameter.setParameter(paramString);
    }

    @Override
    public boolean check(StringBuilder msgBuilder) {
        Object planOrgUnitField = getModel().getValue(PLAN_ORG_UNIT_FIELD);
        if (planOrgUnitField == null) {
            msgBuilder.append(ResManager.loadKDString("请指定利库组织字段。", "BalanceInventorySettingPlugin_0", "scmc-sbs-form", new Object[0]));
        }
        // Any text already in the builder, whether from this check or from earlier, fails
        // validation without consulting the base check.
        if (msgBuilder.length() > 0) {
            return false;
        }
        return super.check(msgBuilder);
    }
}
