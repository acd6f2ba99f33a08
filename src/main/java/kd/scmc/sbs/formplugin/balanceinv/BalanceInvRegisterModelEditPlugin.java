/*
 * Edits a model record made of a model type, a target entity, an entry listing every field of that
 * target entity, and a data-source entry whose rows pick a field map and hold a filter. Lookups on
 * the target entity, output type and field map are narrowed by the model type, the business type
 * and the chosen target entity. Changing the target entity rebuilds the field entry and wipes
 * every data-source filter, and changing the model type asks for confirmation first, undoing the
 * change on cancel. Clicking a row's filter description opens a modal condition form, whose close
 * callback writes the filter JSON and its readable description back to the same row. On load,
 * field names, type labels and filter descriptions are refilled from current metadata without
 * marking the record as changed.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.sbs.business.balanceinv.FilterConditionHelper;
import kd.scmc.sbs.constants.balanceinv.EntityFieldTypeEnum;

/**
 * 登记模型编辑插件
 *
 */
public class BalanceInvRegisterModelEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, CellClickListener {

    private static final String BUSINESSENTITY = "businessentity";
    private static final String OUTPUTTYPE = "outputtype";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SIGNID = "signid";
    private static final String SIGNNAME = "signname";
    private static final String DATATYPE = "datatype";
    private static final String MODELTYPE = "modeltype";
    /**
     * Model type codes as they come back from the model type value: "2" limits the target entity
     * lookup to the demand bill, "1" limits it to the supply bill and also hides the output type
     * field.
     */
    private static final String DEMAND = "2";
    private static final String SUPPLY = "1";
    private static final String BILLFIELDMAP = "billfieldmap";
    private static final String SRCBILLDS = "srcbillds";
    private static final String FILTERDESCDS = "filterdescds";
    private static final String FILTERVALUEDS = "filtervalueds";
    private static final String ENTRYENTITYDS = "entryentityds";
    private static final String ISPRESET = "ispreset";
    private static final String NEWENTRY = "newentry";
    private static final String DELETEENTRY = "deleteentry";
    private static final String MOVEENTRYUP = "moveentryup";
    private static final String MOVEENTRYDOWN = "moveentrydown";

    /**
     * Field maps offered in the data-source lookup must have this flag equal to "1".
     */
    private static final String ISENABLE = "isenable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给基础资料f7添加监听
        this.addBaseDataF7Listener(BUSINESSENTITY, OUTPUTTYPE, BILLFIELDMAP);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITYDS);
        // The data-source grid is looked up by key and may be absent, so cell clicks, which drive
        // the condition setup, are only wired when it exists.
        if (entryGrid!=null){
            //注册单元格点击监听
            entryGrid.addCellClickListener(this);
        }
    }

    /**
     * 给基础资料f7字段添加选择前监听
     */
    private void addBaseDataF7Listener(String... keys) {
        for (String key : keys) {
            // The control is cast to a base-data editor, so a key naming any other kind of field
            // fails here.
            BasedataEdit basedataEdit = this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every data bind, so output type visibility and the row buttons follow the bound
        // model type and preset flag.
        setHeadEnable();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //处理签名标识
        IDataModel model = this.getModel();
        DynamicObjectCollection targetObjEntry = model.getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // Throws a business exception when no target entity is set, so this refill needs a target
        // entity on every loaded record.
        MainEntityType dataEntityType = getMainEntityType(BUSINESSENTITY);
        for (int i = 0; i < targetObjEntry.size(); i++) {
            DynamicObject targetObj = targetObjEntry.get(i);
            String signid = targetObj.getString(SIGNID);
            // Entry fields are stored as "entry.field" by buildRow, so only the last segment names
            // the property; for example "billentry.qty" becomes "qty", while "billno" has no dot
            // and stays "billno".
            String[] splitStr = signid.split("\\.");
            signid = splitStr.length > 1 ? splitStr[splitStr.length - 1] : splitStr[0];
            DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(signid);
            // A field that no longer exists on the target entity is skipped, leaving that row's
            // stored name and type as saved.
            if (findProperty != null) {
                String signName = findProperty.getDisplayName().getLocaleValue();
                // Longer names are cut to 47 characters plus "...", so a 60-character name becomes
                // exactly 50 characters.
                signName = signName.length() > 50 ? signName.substring(0, 47).concat("...") : signName;
                model.setValue(SIGNNAME, signName, i);
                String dataType = getMetaDataFieldType(findProperty);
                // Property classes with no type label give null, and the row then keeps its stored
                // type.
                if (dataType != null) {
                    dataType = dataType.length() > 50 ? dataType.substring(0, 47).concat("...") : dataType;
                    model.setValue(DATATYPE, dataType, i);
                }
            }
        }

        //处理条件描述
        DynamicObjectCollection dataSourceConfig = model.getDataEntity(true).getDynamicObjectCollection(ENTRYENTITYDS);
        for (int i = 0; i < dataSourceConfig.size(); i++) {
            DynamicObject dataSource = dataSourceConfig.get(i);
            // The source bill number of the row's field map decides which entity the stored
            // filter is rebuilt against; a row without a field map keeps its stored description.
            DynamicObject sourceBill = dataSource.getDynamicObject(BILLFIELDMAP);
            if (sourceBill == null) {
                continue;
            }
            String billNumber = sourceBill.getString("sourcebill.number");

            // The filter is rebuilt against the source bill's own metadata, since the filter
            // fields belong to that bill rather than to the target entity.
            MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billNumber);
            String filterValue = dataSource.getString(FILTERVALUEDS);
            if (StringUtils.isNotEmpty(filterValue)) {
                // The stored value is the FilterCondition JSON that the condition setup callback
                // saved.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterValue, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(billEntityType, filterCondition);
                String[] scripts = filterBuilder.buildFilterScript();
                // The second built script is the readable form shown as the description; one of
                // 2500 characters is cut to 1996 plus "...", giving 1999.
                String value = scripts[1];
                value = value.length() >= 2000 ? value.substring(0, 1996).concat("...") : value;
                model.setValue(FILTERDESCDS, value, i);
            }
        }
        // The values above are display refills only, so the record is flagged unchanged and
        // opening it does not count as an edit.
        model.setDataChanged(false);
    }

    private void setHeadEnable() {
        // With no model type the output type keeps its current visibility and the preset check
        // below is skipped as well.
        Object modelType = this.getModel().getValue(MODELTYPE);
        if (modelType == null) {
            return;
        }
        // Only the supply code hides the output type; any other non-null code shows it.
        if (SUPPLY.equals(modelType.toString())) {
            this.getView().setVisible(false, OUTPUTTYPE);
        } else {
            this.getView().setVisible(true, OUTPUTTYPE);
        }
        Object preset = this.getModel().getValue(ISPRESET);
        if (preset == null) {
            return;
        }
        // The preset value is read through its text, so a preset record ("true") locks adding,
        // deleting and moving data-source rows.
        this.getView().setEnable(
                !Boolean.parseBoolean(preset.toString()), NEWENTRY, DELETEENTRY, MOVEENTRYDOWN, MOVEENTRYUP);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field key; only the three fields registered in registerListener reach
        // this method.
        String key = e.getProperty().getName();
        switch (key) {
            case BUSINESSENTITY:
                this.beforeBusinessEntitySelect(e);
                break;
            case OUTPUTTYPE:
                this.beforeOutputTypeSelect(e);
                break;
            case BILLFIELDMAP:
                this.beforeBillFieldMap(e);
                break;
            default:
                break;
        }
    }

    private void beforeBillFieldMap(BeforeF7SelectEvent e) {
        Object businessEntity = this.getModel().getValue(BUSINESSENTITY);
        // The field map list depends on the target entity, so the lookup is cancelled with a tip
        // until one is chosen.
        if (businessEntity == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择目标实体。",
                            "BalanceInvRegisterModelEditPlugin_6", "scmc-sbs-form"));
            e.setCancel(true);
            return;
        }
        // Only field maps whose target object number equals the chosen target entity's number and
        // which are enabled are listed.
        QFilter qFilter = new QFilter("targetobj", "=", ((DynamicObject) businessEntity).getString("number"));
        qFilter.and(ISENABLE, "=", "1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void beforeOutputTypeSelect(BeforeF7SelectEvent e) {
        Object bizType = this.getModel().getValue("biztype");
        // Only business type "1" narrows the output type list, to the one output form; other types
        // see the unfiltered list.
        if (bizType != null && "1".equals(bizType.toString())) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(
                    new QFilter("number", "in", "im_balanceinv_advice"));
        }
    }

    private void beforeBusinessEntitySelect(BeforeF7SelectEvent e) {
        Object modelType = this.getModel().getValue(MODELTYPE);
        // A null or empty model type cancels the lookup with a tip, since the allowed target
        // entity depends on it.
        if (modelType == null || modelType.toString().isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择模型类型。",
                            "BalanceInvRegisterModelEditPlugin_1", "scmc-sbs-form"));
            e.setCancel(true);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qFilter = null;
            if (DEMAND.equals(modelType.toString())) {
                qFilter = new QFilter("number", "=", "balanceinv_demandbill");
            } else if (SUPPLY.equals(modelType.toString())) {
                qFilter = new QFilter("number", "=", "balanceinv_supplybill");
            }
            // For a model type that is neither code, qFilter stays null and that null is what gets
            // set.
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is read, so the row index is that change's row.
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case BUSINESSENTITY:
                this.queryMetaDataInfo(newValue, rowIndex);
                break;
            case BILLFIELDMAP:
                this.changeBillFieldMap(newValue, rowIndex);
                break;
            case MODELTYPE:
                this.changeModelType(newValue, oldValue);
                break;
            default:
                break;
        }
    }

    private void changeModelType(Object newValue, Object oldValue) {
        // By the time this runs the model already holds the new type, so both values travel in the
        // confirm's custom value JSON for the callback to apply or undo.
        Map<String, Object> confirmParam = new HashMap<>();
        confirmParam.put("newVal", newValue);
        confirmParam.put("oldVal", oldValue);
        this.getView().showConfirm(
                ResManager.loadKDString("切换模型类型将清空目标实体、目标实体详情分录、数据源配置分录等相关信息，是否切换？",
                        "BalanceInvRegisterModelEditPlugin_7", "scmc-sbs-form"),
                null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("changemodeltype"),
                null, SerializationUtils.toJsonString(confirmParam));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        IDataModel model = this.getModel();
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "changemodeltype":
                // The map comes back from JSON, so values are compared through toString instead of
                // by their original type.
                Map<String, Object> paramMap = SerializationUtils.fromJsonString(e.getCustomVaule(), Map.class);
                if (MessageBoxResult.Yes.equals(result)) {
                    Object newValue = paramMap.get("newVal");
                    // Clearing the target entity outside init goes through the normal change
                    // handling, whose target-entity branch empties the field entry and the
                    // data-source rows' maps and filters.
                    model.setValue(BUSINESSENTITY, null);
                    if (null == newValue) {
                        return;
                    }
                    // Supply has no output type, so its value is cleared before the field is
                    // hidden; demand only shows the field again.
                    if (SUPPLY.equals(newValue.toString())) {
                        model.setValue(OUTPUTTYPE, null);
                        this.getView().setVisible(false, OUTPUTTYPE);
                    } else if (DEMAND.equals(newValue.toString())) {
                        this.getView().setVisible(true, OUTPUTTYPE);
                    }
                } else {
                    Object oldVal = paramMap.get("oldVal");
                    // Init mode keeps the reverted value from firing propertyChanged, which would
                    // otherwise raise this same confirmation again; updateView then shows the
                    // restored value.
                    model.beginInit();
                    model.setValue(MODELTYPE, oldVal);
                    model.endInit();
                    this.getView().updateView(MODELTYPE);
                }
                break;
            default:
                break;
        }
    }

    private void changeBillFieldMap(Object newValue, int rowIndex) {
        // An emptied field map clears the row's source bill and its description.
        if (newValue == null) {
            this.getModel().setValue(SRCBILLDS, null, rowIndex);
            this.getModel().setValue(FILTERDESCDS, null, rowIndex);
            return;
        }
        DynamicObject mapNumDy = (DynamicObject) newValue;
        DynamicObject srcBill = mapNumDy.getDynamicObject("sourcebill");
        DynamicObject oldSrcBill = (DynamicObject) this.getModel().getValue(SRCBILLDS, rowIndex);
        // The filter is kept only when both the new and the previous source bill exist and share a
        // primary key; for example, switching between two maps of the same source bill keeps it.
        if (srcBill == null || oldSrcBill == null || !srcBill.getPkValue().equals(oldSrcBill.getPkValue())) {
            // A filter built for another source bill does not fit the new one, so it is cleared,
            // as a change of the target entity clears it.
            this.getModel().setValue(FILTERVALUEDS, null, rowIndex);
            this.getModel().setValue(FILTERDESCDS, null, rowIndex);
        }
        // The source bill is written after the comparison so that the comparison still reads the
        // row's previous value.
        this.getModel().setValue(SRCBILLDS, srcBill, rowIndex);
    }

    /**
     * 目标实体修改后，查询目标实体对应的元数据信息
     *
     * @param newValue 新的目标实体
     * @param rowIndex 变更的行索引
     */
    private void queryMetaDataInfo(Object newValue, int rowIndex) {
        //每次切换目标实体时，将分录值清空，将缺省的字段带出
        DynamicObjectCollection dataSrcEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITYDS);
        // Rows are set directly on the data objects, bypassing change events such as the field map
        // handler, so the grid is refreshed explicitly afterwards.
        for (DynamicObject srcEntry : dataSrcEntry) {
            srcEntry.set(BILLFIELDMAP, null);
            srcEntry.set(SRCBILLDS, null);
            srcEntry.set(FILTERDESCDS, null);
            srcEntry.set(FILTERVALUEDS, null);
        }
        this.getView().updateView(ENTRYENTITYDS);
        this.getModel().deleteEntryData("entryentity");
        // With the target entity cleared, the field entry is left empty and only refreshed.
        if (newValue == null) {
            this.getView().updateView("entryentity");
            return;
        }
        // The model already holds the new target entity, so the metadata read here belongs to it.
        MainEntityType dataEntityType = getMainEntityType(BUSINESSENTITY);
        //实体所有字段
        if (dataEntityType != null) {
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            if (allFields != null && allFields.size() > 0) {
                // All rows are created first and then filled by index in the map's key order, so
                // row i describes the i-th key.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, allFields.size());
                int index = 0;
                // Init mode stops the many per-cell writes below from firing change events while
                // rows are filled.
                this.getModel().beginInit();
                for (String field : allFields.keySet()) {
                    this.buildRow(dataEntityType, index, field);
                    index++;
                }
                this.getModel().endInit();
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 构建字段信息
     */
    private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid) {
        // The key comes from the entity's own field map, so the lookup is expected to find a
        // property.
        DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(signid);
        //保证唯一性，拼上父节点名称
        this.getModel().setValue(SIGNID, signid, rowIndex);
        if (findProperty.getParent() instanceof EntryType) {
            EntryType entry = (EntryType) findProperty.getParent();
            // Entry fields get their entry name as a prefix so that same-named fields in different
            // entries stay distinct, for example "qty" in entry "billentry" is stored as
            // "billentry.qty".
            this.getModel().setValue(SIGNID, entry.getName() + '.' + signid, rowIndex);
        } else {
            this.getModel().setValue(SIGNID, signid, rowIndex);
        }
        LocaleString signName = findProperty.getDisplayName();
        // The full multi-language name is stored here without the 50-character cut that
        // afterLoadData applies.
        this.getModel().setValue(SIGNNAME, signName, rowIndex);
        String dataType = getMetaDataFieldType(findProperty);
        this.getModel().setValue(DATATYPE, dataType, rowIndex);
    }


    /**
     * 根据实体字段获取字段type
     */
    public static String getMetaDataFieldType(DynamicProperty dynamicProperty) {
        // The label comes from the first branch whose class the property is an instance of, so if
        // one listed class extends another, reordering branches changes the label; a property
        // matching no branch yields null.
        String typeName = null;
        if (dynamicProperty instanceof TimeProp) {
            typeName = EntityFieldTypeEnum.getName(TimeProp.class);
        } else if (dynamicProperty instanceof LargeTextProp) {
            typeName = EntityFieldTypeEnum.getName(LargeTextProp.class);
        } else if (dynamicProperty instanceof MuliLangTextProp) {
            typeName = EntityFieldTypeEnum.getName(MuliLangTextProp.class);
        } else if (dynamicProperty instanceof TextAreaProp) {
            typeName = EntityFieldTypeEnum.getName(TextAreaProp.class);
        } else if (dynamicProperty instanceof TextProp) {
            typeName = EntityFieldTypeEnum.getName(TextProp.class);
        } else if (dynamicProperty instanceof BigIntProp) {
            typeName = EntityFieldTypeEnum.getName(BigIntProp.class);
        } else if (dynamicProperty instanceof IntegerProp) {
            typeName = EntityFieldTypeEnum.getName(IntegerProp.class);
        } else if (dynamicProperty instanceof PriceProp) {
            typeName = EntityFieldTypeEnum.getName(PriceProp.class);
        } else if (dynamicProperty instanceof DateTimeProp) {
            typeName = EntityFieldTypeEnum.getName(DateTimeProp.class);
        } else if (dynamicProperty instanceof QtyProp) {
            typeName = EntityFieldTypeEnum.getName(QtyProp.class);
        } else if (dynamicProperty instanceof BooleanProp) {
            typeName = EntityFieldTypeEnum.getName(BooleanProp.class);
        } else if (dynamicProperty instanceof CreaterProp) {
            typeName = EntityFieldTypeEnum.getName(CreaterProp.class);
        } else if (dynamicProperty instanceof ModifierProp) {
            typeName = EntityFieldTypeEnum.getName(ModifierProp.class);
        } else if (dynamicProperty instanceof OrgProp) {
            typeName = EntityFieldTypeEnum.getName(OrgProp.class);
        } else if (dynamicProperty instanceof MainOrgProp) {
            typeName = EntityFieldTypeEnum.getName(MainOrgProp.class);
        } else if (dynamicProperty instanceof MaterielProp) {
            typeName = EntityFieldTypeEnum.getName(MaterielProp.class);
        } else if (dynamicProperty instanceof GroupProp) {
            typeName = EntityFieldTypeEnum.getName(GroupProp.class);
        } else if (dynamicProperty instanceof FlexProp) {
            typeName = EntityFieldTypeEnum.getName(FlexProp.class);
        } else if (dynamicProperty instanceof UserProp) {
            typeName = EntityFieldTypeEnum.getName(UserProp.class);
        } else if (dynamicProperty instanceof BasedataProp) {
            typeName = EntityFieldTypeEnum.getName(BasedataProp.class);
        } else if (dynamicProperty instanceof ItemClassTypeProp) {
            typeName = EntityFieldTypeEnum.getName(ItemClassTypeProp.class);
        } else if (dynamicProperty instanceof ComboProp) {
            typeName = EntityFieldTypeEnum.getName(ComboProp.class);
        }
        return typeName;
    }

    private MainEntityType getMainEntityType(String entityname) {
        // The value must be an entity base-data record; its primary key, as text, is the key for
        // the metadata lookup, and an empty value raises a business exception naming the field.
        DynamicObject accEntity = (DynamicObject) this.getModel().getValue(entityname);
        if (accEntity != null) {
            Object billEntityPkValue = accEntity.getPkValue();
            return MetadataServiceHelper.getDataEntityType(billEntityPkValue.toString());
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%s不属于实体F7类型的字段。",
                "BalanceInvRegisterModelEditPlugin_0", "scmc-sbs-form"), entityname));
    }

    @Override
    public void cellClick(CellClickEvent e) {
        // 单元格Key
        String fieldKey = e.getFieldKey();
        // 行索引
        int row = e.getRow();
        //条件描述点击展开条件设置窗口
        if (FILTERDESCDS.equals(fieldKey)) {
            // 获取实体字段映射
            DynamicObject billMap = (DynamicObject) this.getModel().getValue(BILLFIELDMAP, row);
            // The condition form needs the source bill of the field map, so a row without a map
            // only gets a tip.
            if (billMap == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择“实体字段映射编码”。",
                                "BalanceInvRegisterModelEditPlugin_2", "scmc-sbs-form"));
                return;
            }
            //预置数据或查看状态不允许操作
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            boolean isPreset = (boolean) this.getModel().getValue(ISPRESET);
            // Preset records and view mode return silently, leaving the filter read-only.
            if (isPreset || OperationStatus.VIEW.equals(status)) {
                return;
            }
            this.openConditionSet(row, billMap);
        }
    }

    /**
     * 打开条件设置界面 balanceinv_conditionsetup
     */
    private void openConditionSet(int row, DynamicObject bill) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("balanceinv_conditionsetup");
        // 设置弹出方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置回调事件
        fsp.setCloseCallBack(new CloseCallBack(this, "conditionsetcallback"));
        // 设置参数，取字段值
        Map<String, Object> params = new HashMap<>(16);
        // 取第几行的值
        Object filterds = this.getModel().getValue(FILTERVALUEDS, row);
        //单据编码
        if (bill != null) {
            String number = bill.getString("sourcebill.number");
            params.put("number", number);
        }
        params.put("filter", filterds);
        // The row index goes out and comes back in the return data, which is how the callback
        // knows which row to update.
        params.put("row", row);
        fsp.setCustomParams(params);
        // 打开条件设置
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("conditionsetcallback".equals(event.getActionId())) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            // Return data is null when the condition form closes without returning a result, and
            // the row then stays unchanged.
            if (data != null) {
                // 过滤条件,toJson字符串
                String filter = (String) data.get("filter");
                // 单据编码
                String number = (String) data.get("number");
                // 第几行的值
                int row = (int) data.get("row");
                // 过滤条件描述
                String filterDesc = FilterConditionHelper.translateJsonString(filter, number);
                this.getModel().setValue(FILTERVALUEDS, filter, row);
                this.getModel().setValue(FILTERDESCDS, filterDesc, row);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

}
