/*
 * Drives the edit form of a balance-inventory scheme by restricting the lookup lists, filling
 * field-picker dialogs and keeping dependent fields consistent. Control clicks open either a
 * field-tree picker or a condition dialog, and each dialog is opened with a callback id equal to
 * the clicked key (or "conditionsetcallback"), so closedCallBack routes the result back to the
 * right writer. Demand/supply match fields are limited to columns in the selected mapping
 * dimension, and choosing one side fills its counterpart from that mapping. Value changes clear
 * fields whose lookup filters depend on the changed value, and changing a demand or supply model
 * rebuilds the matching source entry.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.sbs.business.balanceinv.FilterConditionHelper;
import kd.scmc.sbs.constants.balanceinv.BalanceInvSchemeConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as both the form plugin and the F7 select listener for every lookup registered in
 * registerListener, so beforeF7Select receives all of those lookups.
 */
public class BalanceInvSchemeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key must name a BasedataEdit present on the form, because addBaseDataF7Listener
        // casts and uses the control without a null check; the same keys must also appear as cases
        // in beforeF7Select to get any filtering.
        addBaseDataF7Listener("invlevel", "supplyrelation", "invstrategy", "demandmodel", "supplymodel", "mappingdimen", "autoputbotp",
                "demoutputbotp", "demandorg");
        addClickListeners("entrydemandname", "filtercondition", "demandfield", "supplyfield");
        // Unlike the F7 registration above, showConvertRuleEdit returns quietly when the control
        // is absent.
        showConvertRuleEdit(this.getView(), "autoputbotp");
        showConvertRuleEdit(this.getView(), "demoutputbotp");
    }

    /**
     * Replaces the lookup's default detail view with the conversion-rule designer for the chosen
     * rule. Static and view-based, so any form holding a BasedataEdit over the rule list can reuse
     * it.
     */
    public static void showConvertRuleEdit(IFormView view, String botpKey) {
        BasedataEdit botpIdEdit = (BasedataEdit) view.getControl(botpKey);
        if (botpIdEdit == null) {
            return;
        }
        botpIdEdit.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
            @Override
            public void accept(BeforeF7ViewDetailEvent t) {
                // Cancelled first so only the custom form below opens and the default detail form
                // does not.
                t.setCancel(true);
                Object pkId = t.getPkId();
                DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
                // Source and target entity numbers are read through the rule's reference fields;
                // they feed both the custom params and the page id.
                String srcEntity = botpObj.getString("sourceentitynumber.number");
                String tgtEntity = botpObj.getString("targetentitynumber.number");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_convertrule");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("SourceBill", srcEntity);
                showParameter.setCustomParam("TargetBill", tgtEntity);
                showParameter.setCustomParam("ruleId", pkId);
                showParameter.getCustomParams().put("checkRightAppId", "bpm");
                // Page id combines rule id, source and target, e.g. rule 123 from A to B gives
                // "123_A_B", so each rule gets its own distinct page id.
                showParameter.setPageId(pkId + "_" + srcEntity + "_" + tgtEntity);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setAppId("sbs");
                // Opens read-only (VIEW) with an extra plugin attached to the rule form.
                showParameter.addCustPlugin("kd.scmc.sbs.formplugin.balanceinv.BalInvConvertRuleLockEditPlugin");
                view.showForm(showParameter);
            }
        });

    }

    /**
     * Registers this plugin as the before-select listener on each named lookup; a key that is not
     * a BasedataEdit on the form fails at the cast or the call.
     */
    private void addBaseDataF7Listener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    // 字段绑定事件
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Keys here match those passed to addClickListeners; each branch opens a modal whose close
        // callback comes back to closedCallBack.
        switch (source.getKey()) {
            case "entrydemandname":
                clickSrcCol();
                break;
            case "filtercondition":
                openConditionSet();
                break;
            case "demandfield":
                openFieldSelect("balanceinv_demandbill", "demandfield", "demandfieldkey");
                break;
            case "supplyfield":
                openFieldSelect("balanceinv_supplybill", "supplyfield", "supplyfieldkey");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the picker for one side of a match row: only columns in the mapping dimension for
     * that bill are offered, minus columns already used in any match row, including the current
     * one.
     */
    private void openFieldSelect(String billEntity, String field, String fieldKey) {
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
        // Returns a new set, so removing used columns below does not touch the mapping data.
        Set<String> mappingFields = getMappingField(billEntity);
        // 排除已选字段
        DynamicObjectCollection entries = this.getModel().getEntryEntity("matchentry");
        for (DynamicObject entry : entries) {
            String fieldName = entry.getString(fieldKey);
            if (!StringUtils.isEmpty(fieldName)) {
                // Stored keys may be full paths such as "entryentity.qty"; only the last segment
                // ("qty") is compared with the mapping's field names.
                String[] splitArr = fieldName.split("\\.");
                mappingFields.remove(splitArr[splitArr.length - 1]);
            }
        }
        clickMatchCol(billEntityType, field, mappingFields);
    }

    /**
     * Collects the last path segment of each mapped column for one side of the mapping dimension;
     * with no mapping selected the set is empty, so the later filter leaves only nodes whose ids
     * are in nothing, i.e. prunes every leaf.
     */
    private Set<String> getMappingField(String entityNum) {
        DynamicObject mappingDim = (DynamicObject) this.getModel().getValue("mappingdimen");
        Set<String> fields = new HashSet<>();
        if (mappingDim != null) {
            DynamicObjectCollection colmaps = mappingDim.getDynamicObjectCollection("colsmap");
            String targetNum = mappingDim.getDynamicObject("targetobj").getString("id");
            String field;
            // The entity number is compared with the mapping's target object id: equal means read
            // the target-side column, otherwise the source-bill column.
            if (entityNum.equals(targetNum)) {
                field = "targetobjcol";
            } else {
                field = "sourcebillcol";
            }
            for (DynamicObject colmap : colmaps) {
                String[] fieldArr = colmap.getString(field).split("\\.");
                fields.add(fieldArr[fieldArr.length - 1]);
            }
        }
        return fields;
    }

    /**
     * Finds the counterpart column for a full field path: when entityNum is the mapping target the
     * source-bill column is returned, otherwise the target column. Returns null when no mapping is
     * selected or no row matches.
     */
    private String getTargetField(String entityNum, String sourceField) {
        DynamicObject mappingDim = (DynamicObject) this.getModel().getValue("mappingdimen");
        String returnField = null;
        if (mappingDim != null) {
            DynamicObjectCollection colmaps = mappingDim.getDynamicObjectCollection("colsmap");
            String targetNum = mappingDim.getDynamicObject("targetobj").getString("id");
            String field;
            String targetField;
            if (entityNum.equals(targetNum)) {
                field = "targetobjcol";
                targetField = "sourcebillcol";
            } else {
                field = "sourcebillcol";
                targetField = "targetobjcol";
            }
            for (DynamicObject colmap : colmaps) {
                // Compares against the whole stored path, not just its last segment, so
                // sourceField must be in the same full form getFullCol produces; if several rows
                // match, the last one wins.
                if (sourceField.equals(colmap.get(field))) {
                    returnField = colmap.getString(targetField);
                }
            }
        }
        return returnField;
    }

    // 策略需求信息选择按钮
    private void clickSrcCol() {
        IDataModel model = this.getModel();
        // The picker works on the current priority row; getMainEntityType throws a KDBizException
        // when that row has no demand entity yet.
        int index = model.getEntryCurrentRowIndex("dempriorityentry");
        MainEntityType srcEntityType = getMainEntityType(model, index, "demandentity");
        PropTreeBuildOption ops = new PropTreeBuildOption();
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
        // 过滤掉已选字段
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dempriorityentry");
        Set<String> configed = new HashSet<>(16);
        // Collects fields already chosen on the other rows; the current row is skipped so its own
        // field stays selectable for reselection.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i != index) {
                DynamicObject entry = entryEntity.get(i);
                String key = entry.getString("entrydemandlogo");
                if (key != null && !key.isEmpty()) {
                    // Entry-level keys are stored with their entry prefix, e.g. "entryentity.qty"
                    // becomes "qty", to match tree node ids, which removeTreeNode compares.
                    if (key.contains("entryentity")) {
                        key = key.substring(key.indexOf(".") + 1);
                    }
                    configed.add(key);
                }
            }
        }
        removeTreeNode(srcBillNode, configed);
        showSelectFieldForm(srcBillNode, "entrydemandname");
    }

    /**
     * Raw Set is passed through to filterTreeNode, which treats its contents as field-name
     * strings.
     */
    private void clickMatchCol(MainEntityType entityType, String fieldName, Set cols) {
        PropTreeBuildOption ops = new PropTreeBuildOption();
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(entityType, ops);
        // 只保留映射维度中的字段
        filterTreeNode(srcBillNode, cols);
        showSelectFieldForm(srcBillNode, fieldName);
    }

    /**
     * Prunes the tree in place so it keeps leaves whose id is in the set and branches that still
     * have kept descendants or whose own id is in the set.
     */
    private void filterTreeNode(TreeNode node, Set<String> field) {
        List<TreeNode> children = node.getChildren();
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            boolean deleted = false;
            // A leaf not in the set is removed at once; deleted stops the second check below from
            // calling remove twice on the same element.
            if (!field.contains(child.getId()) && (child.getChildren() == null || child.getChildren().isEmpty())) {
                deleted = true;
                iterator.remove();
            } else if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                filterTreeNode(child, field);
            }
            // Runs after recursion so a branch whose children were all pruned, and whose own id is
            // not in the set, is removed too; for example a branch with leaves x and y and set {z}
            // loses both leaves and then itself.
            if (!deleted && !field.contains(child.getId()) && (child.getChildren() == null || child.getChildren().isEmpty())) {
                iterator.remove();
            }
        }
    }

    /**
     * Sends the pruned tree as JSON in the "treenodes" custom parameter; the callback action id is
     * the control key, which is how closedCallBack knows which field to fill.
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    // 单据目标字段回调
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Null return data means the dialog was closed without a choice, so nothing is changed.
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        switch (actionId) {
            case "entrydemandname":
                callBackDemCol(actionId, (String) returnData);
                break;
            case "conditionsetcallback":
                callConditionSetup(returnData);
                break;
            case "demandfield":
                callDemandMatchField((String) returnData);
                break;
            case "supplyfield":
                callBackSupplyMatchField((String) returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the chosen supply column into the current match row and, through the mapping
     * dimension, fills the matching demand column.
     */
    private void callBackSupplyMatchField(String returnData) {
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex("matchentry");
        String source = "balanceinv_supplybill";
        // The bill root node and the "entryentity" node are containers, not fields, so picking
        // them is ignored.
        if (returnData.equals(source) || returnData.equals("entryentity")) {
            return;
        }
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(source);
        //选择后的供给字段
        String supplyField = getFullCol(sourceType, returnData);
        model.setValue("supplyfieldkey", supplyField, row);
        model.setValue("supplyfield", getColName(sourceType, returnData), row);

        //供给字段查询需求字段
        String demandField = getTargetField("balanceinv_supplybill", supplyField);
        // Set even when null, so a supply column with no mapped counterpart clears any demand key
        // left from an earlier choice; the demand name is only rewritten when a counterpart
        // exists.
        model.setValue("demandfieldkey", demandField, row);
        if (!StringUtils.isEmpty(demandField) && demandField != null) {
            String[] splitArr = demandField.split("\\.");
            // Display name is resolved against the demand bill using only the last path segment of
            // the counterpart.
            String demandFieldName = getColName(EntityMetadataCache.getDataEntityType("balanceinv_demandbill"), splitArr[splitArr.length - 1]);
            model.setValue("demandfield", demandFieldName, row);
        }

    }

    /**
     * Mirror of callBackSupplyMatchField with the sides swapped: the demand column picked is
     * stored and the mapped supply column is filled from the mapping dimension.
     */
    private void callDemandMatchField(String returnData) {
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex("matchentry");
        String source = "balanceinv_demandbill";
        if (returnData.equals(source) || returnData.equals("entryentity")) {
            return;
        }
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(source);
        String demandField = getFullCol(sourceType, returnData);
        // Lookup runs from the demand bill, so getTargetField reads the mapping's source-bill or
        // target column depending on which side the demand bill is.
        String supplyField = getTargetField("balanceinv_demandbill",demandField);
        model.setValue("supplyfieldkey", supplyField, row);
        if (!StringUtils.isEmpty(supplyField) && supplyField != null) {
            String[] splitArr = supplyField.split("\\.");
            String supplyFieldName = getColName(EntityMetadataCache.getDataEntityType("balanceinv_supplybill"), splitArr[splitArr.length - 1]);
            model.setValue("supplyfield", supplyFieldName, row);
        }
        model.setValue("demandfieldkey", demandField, row);
        model.setValue("demandfield", getColName(sourceType, returnData), row);
    }


    @SuppressWarnings("unchecked")
    private void callConditionSetup(Object returnData) {
        // The condition dialog returns a map with "filter" (stored filter text), "number" (output
        // type number) and "row"; "row" must be present because it is unboxed to int.
        Map<String, Object> data = (Map<String, Object>) returnData;
        if (data != null) {
            String filter = (String) data.get("filter");
            String number = (String) data.get("number");
            // Uses the row captured when the dialog was opened, not the current row, so the result
            // lands on the row that opened it even if the selection moved.
            int row = (Integer) data.get("row");
            // The human-readable description is derived from the stored filter and the output type
            // number; both are saved so the dialog can be reopened with the same filter.
            String filterDesc = FilterConditionHelper.translateJsonString(filter, number);
            this.getModel().setValue("filtervalue", filter, row);
            this.getModel().setValue("filtercondition", filterDesc, row);
        }
    }

    /**
     * Stores the chosen demand field's full path and display name on the current priority row;
     * colFlag is passed through but not used.
     */
    private void callBackDemCol(String colFlag, String returnCol) {
        if (StringUtils.isBlank(returnCol)) {
            return;
        }
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex("dempriorityentry");
        // The row must already have a demand entity; clickSrcCol enforces that before the picker
        // is opened.
        DynamicObject entity = (DynamicObject) model.getValue("demandentity", row);
        String source = entity.getString("id");
        // Picking the bill root or the "billhead" node is ignored because neither is a field.
        if (returnCol.equals(source) || returnCol.equals("billhead")) {
            return;
        }
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(source);
        model.setValue("entrydemandlogo", getFullCol(sourceType, returnCol), row);
        model.setValue("entrydemandname", getColName(sourceType, returnCol), row);
    }

    /**
     * Turns a picked column into a path from the main entity by prefixing the names of its parent
     * entities. Example: "material.number" in entry "entryentity" under the bill gives
     * "entryentity.material.number" after one step, then returns when the main type is reached.
     */
    private String getFullCol(MainEntityType srcEntity, String col) {
        String simpleName = col;
        int index = col.indexOf(".");
        // Only the first segment names a property of this entity; later segments belong to the
        // referenced base data.
        if (index > 0) {
            simpleName = col.substring(0, index);
        }

        IDataEntityProperty pro = srcEntity.findProperty(simpleName);
        if (pro == null) {
            // An unknown property does not throw: the localized message text is returned in place
            // of a path and is written into the field by the caller.
            return String.format(ResManager.loadKDString("字段%s不存在，请删除。", "BalanceInvSchemeEditPlugin_6", "scmc-sbs-form"), col);
        }
        IDataEntityType parent = null;
        int count = 0;
        do {
            // The first step starts from the property's owning type, later steps climb from the
            // previous parent.
            parent = (parent == null ? pro.getParent() : parent.getParent());
            if (parent instanceof MainEntityType) {
                return col;
            }
            String name = parent.getName();
            col = name + '.' + col;
            simpleName = name + '.' + simpleName;
        } while (++count <= 4);
        // Reached only when the loop's bound runs out before a main entity type is found, which
        // stops the climb on deeply nested entities.
        throw new KDBizException(String.format(ResManager.loadKDString("字段%s循环解析超过4层，不能再解析。", "BalanceInvSchemeEditPlugin_7", "scmc-sbs-form"), col));
    }

    /**
     * Builds a dotted display label from a field path: the first segment's display name, then one
     * label per following segment while the current property is base data. Example:
     * "material.number" yields the material field's name, a dot, and the number field's name from
     * the material base entity.
     */
    private String getColName(MainEntityType entity, String col) {
        if (kd.bos.util.StringUtils.isBlank(col)) {
            return null;
        }
        String[] proCols = col.split("\\.");
        // The first segment must exist on the entity; findProperty returning null here is not
        // guarded.
        IDataEntityProperty pro = entity.findProperty(proCols[0]);
        StringBuilder name = new StringBuilder(pro.getDisplayName().getLocaleValue());
        if (proCols.length > 1) {
            BasedataProp basePro = null;
            // The loop stops once the resolved property is no longer base data, so segments past a
            // plain field add no label.
            for (int i = 1; i < proCols.length && pro instanceof BasedataProp; i++) {
                String subName = null;
                String propSubContent = proCols[i];
                // For flex properties the segment is not resolved against any entity: "id" gets
                // the localized internal-code label and anything else is shown as typed; pro stays
                // unchanged so the next segment is treated the same way.
                if (pro instanceof FlexProp) {
                    if ("id".equals(propSubContent)) {
                        subName = ResManager.loadKDString("内码", "BalanceInvSchemeEditPlugin_5", "scmc-sbs-form");
                    } else {
                        subName = propSubContent;
                    }
                } else {
                    basePro = (BasedataProp) pro;
                    // Each following segment is resolved on the referenced base-data entity, and
                    // pro advances to it for the next step.
                    MainEntityType type = MetadataServiceHelper.getDataEntityType(basePro.getBaseEntityId());
                    pro = type.findProperty(propSubContent);
                    // Properties without a display name label "id" as the internal-code text and
                    // everything else as an empty string, which still adds a dot.
                    if (pro.getDisplayName() == null) {
                        if ("id".equals(pro.getName())) {
                            subName = ResManager.loadKDString("内码", "BalanceInvSchemeEditPlugin_5", "scmc-sbs-form");
                        } else {
                            subName = "";
                        }
                    } else {
                        subName = pro.getDisplayName().getLocaleValue();
                    }

                }
                name.append('.').append(subName);
            }
        }
        return name.toString();
    }

    /**
     * Removes "billhead" nodes and any node whose id is in the set, recursing into the remaining
     * branches, so already-configured fields cannot be picked again.
     */
    private void removeTreeNode(TreeNode node, Set<String> field) {
        List<TreeNode> children = node.getChildren();
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            if ("billhead".equals(child.getId())) {
                iterator.remove();
            }
            if (field.contains(child.getId())) {
                iterator.remove();
            } else if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                removeTreeNode(child, field);
            }
        }
    }

    /**
     * 取单据实体
     *
     * @return 主实体对象
     */
    public static MainEntityType getMainEntityType(IDataModel model, int index, String fieldName) {
        // Reads a base-data field at one row whose id is an entity number, and loads that entity's
        // metadata.
        Object entity = model.getValue(fieldName, index);
        if (entity == null) {
            // When empty, the error names the field by its display name so the user knows what to
            // fill first.
            IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
            String proName = pro.getDisplayName().getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("先选择{0}", "BalanceInvSchemeEditPlugin_8", "scmc-sbs-form", proName));
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(((DynamicObject) entity).getString("id"));
        // Thrown when the stored entity number has no metadata; the message carries the field key,
        // not the entity number.
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("元数据{0}实体不存在。", "BalanceInvSchemeEditPlugin_4", "scmc-sbs-form", fieldName));
        }
        return type;
    }

    /**
     * After copying, row enablement is recalculated from each row's auto-put flag, as after
     * loading.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setAutoPutEntryEnable();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setAutoPutEntryEnable();
    }

    /**
     * Enables or disables the target bill, rule and operation cells of each auto-put row from that
     * row's "autoput" flag; the collection index is used directly as the grid row index.
     */
    private void setAutoPutEntryEnable() {
        DynamicObjectCollection autoPutEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("autoputparamentry");
        for (int i = 0; i < autoPutEntry.size(); i++) {
            DynamicObject entry = autoPutEntry.get(i);
            Boolean autoPut = entry.getBoolean("autoput");
            this.getView().setEnable(autoPut, i, new String[]{"targetputbill", "autoputbotp", "targetbillop"});
        }
    }

    /**
     * Dispatch is by property name, which must equal a key registered in addBaseDataF7Listener;
     * unmatched names open the list unfiltered.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "invlevel":
                beforeInvLevelSelect(e);
                break;
            case "supplyrelation":
            case "invstrategy":
                beforeOrgParamSelect(e);
                break;
            case "demandmodel":
                beforeModelSelect(e, BalanceInvSchemeConstants.TYPE_DEMAND);
                break;
            case "supplymodel":
                beforeModelSelect(e, BalanceInvSchemeConstants.TYPE_SUPPLY);
                break;
            case "mappingdimen":
                beforeMappingDimenSelect(e);
                break;
            case "demoutputbotp":
                beforeDemOutputBotpSelect(e);
                break;
            case "autoputbotp":
                beforeAutoPutBotp(e);
                break;
            case "demandorg":
                beforeDemandOrg(e);
                break;
            default:
                break;
        }
    }

    /**
     * Excludes demand organizations already chosen on other org rows so each organization appears
     * once in the entry; the current row is skipped so its own value stays in the list.
     */
    private void beforeDemandOrg(BeforeF7SelectEvent e) {
        DynamicObject entity = this.getModel().getDataEntity(true);
        if(entity == null || entity.getDynamicObjectCollection("orgentryentity") == null){
            return;
        }
        DynamicObjectCollection orgEntries = entity.getDynamicObjectCollection("orgentryentity");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("orgentryentity");
        Set<Object> orgIds = new HashSet<Object>(orgEntries.size());
        for (int i = 0;i<orgEntries.size();i++) {
            DynamicObject orgEntry = orgEntries.get(i);
            DynamicObject invOrg = orgEntry.getDynamicObject("demandorg");
            if (invOrg != null && invOrg.getPkValue() != null && currentRowIndex != i){
                orgIds.add(invOrg.getPkValue());
            }
        }
        // With no other rows filled, the list is opened without a filter.
        if (!orgIds.isEmpty()){
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id","not in",orgIds));
        }

    }

    /**
     * Limits auto-put conversion rules to enabled rules that go from the header output type to
     * this row's target bill.
     */
    private void beforeAutoPutBotp(BeforeF7SelectEvent e) {
        int row = e.getRow();
        Object targetBill = this.getModel().getValue("targetputbill",row);
        Object outType = this.getModel().getValue("demoutputtype");
        if (targetBill == null) {
            // A missing target bill shows a tip and cancels; a missing output type below cancels
            // without a tip.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“目标单据”。","BalanceInvSchemeEditPlugin_2","scmc-sbs-form"));
            e.setCancel(true);
            return;
        }

        if (outType == null) {
            e.setCancel(true);
            return;
        }
        DynamicObject outTypeDy = (DynamicObject)outType;
        DynamicObject targetBillDy = (DynamicObject)targetBill;
        QFilter qFilter = new QFilter("sourceentitynumber","=",outTypeDy.getPkValue());
        qFilter.and("targetentitynumber","=",targetBillDy.getPkValue());
        qFilter.and("enabled","=",BalanceInvSchemeConstants.ENABLED_ON);
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Limits demand output rules to enabled rules from this row's demand source entity to the
     * header output type; either value missing cancels the lookup.
     */
    private void beforeDemOutputBotpSelect(BeforeF7SelectEvent e) {
        int row = e.getRow();
        Object demandSrc = this.getModel().getValue("demandsrc",row);
        if (demandSrc == null) {
            // Row numbers in the tip are one-based, so grid row 0 is shown as row 1.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("需求参数第%s行，请先填写需求来源实体。","BalanceInvSchemeEditPlugin_1","scmc-sbs-form"),(row+1)));
            e.setCancel(true);
            return;
        }

        Object outType = this.getModel().getValue("demoutputtype");
        DynamicObject outTypeDy = (DynamicObject)outType;
        DynamicObject demandSrcDy = (DynamicObject)demandSrc;
        if (outTypeDy == null) {
            e.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("sourceentitynumber","=",demandSrcDy.getPkValue());
        qFilter.and("targetentitynumber","=",outTypeDy.getPkValue());
        qFilter.and("enabled","=",BalanceInvSchemeConstants.ENABLED_ON);
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }


    /**
     * Offers only enabled mappings whose source and target are both among the two balance bills,
     * further restricted by the fixed business-app value in the first condition.
     */
    private void beforeMappingDimenSelect(BeforeF7SelectEvent e) {
        String[] dimen = new String[]{"balanceinv_demandbill", "balanceinv_supplybill"};
        QFilter qFilter = new QFilter("bizapp","=","=9Q86DR2P+Q");
        qFilter.and("targetobj", "in", dimen);
        qFilter.and("sourcebill", "in", dimen);
        qFilter.and("isenable","=","1");
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Restricts models to the given model type that are enabled; demand and supply lookups differ
     * only in the type constant.
     */
    private void beforeModelSelect(BeforeF7SelectEvent e, String modelType) {
        QFilter qFilter = new QFilter("modeltype","=",modelType);
        qFilter.and("enable","=","1");
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Shared by the supply-relation and strategy lookups: both list only records whose demand
     * organization equals this row's demand org, which is why changedDemandOrg clears them.
     */
    private void beforeOrgParamSelect(BeforeF7SelectEvent e) {
        int row = e.getRow();
        Object value = this.getModel().getValue("demandorg",row);
        if (value == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写组织参数第%s行的“需求组织”。","BalanceInvSchemeEditPlugin_9","scmc-sbs-form"),(row + 1)));
            e.setCancel(true);
            return;
        }
        DynamicObject demandOrg = (DynamicObject)value;
        // Compares on the org id through the "demandorgunit" reference.
        QFilter qFilter = new QFilter("demandorgunit.id","=",demandOrg.getPkValue());
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Scopes inventory levels with the platform's base-data filter for the header balance
     * organization; without that org the lookup is cancelled with a tip.
     */
    private void beforeInvLevelSelect(BeforeF7SelectEvent e) {
        Object balanceInvOrg = this.getModel().getValue("balanceinvorg");
        if (balanceInvOrg != null) {
            DynamicObject balanceInvOrgDy = (DynamicObject)balanceInvOrg;
            // The primary key is cast to Long, so the org's key must be a long value.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("msplan_invlevel", (Long)balanceInvOrgDy.getPkValue());
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(baseDataFilter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请录入利库组织。","BalanceInvSchemeEditPlugin_0","scmc-sbs-form"));
            e.setCancel(true);
        }
    }

    // 值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set entry is read, so row index and values refer to that single
        // change.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "demandmodel":
                changeDemandModel(oldValue, newValue, "demandsrcentry", "demandsrc", propName);
                break;
            case "supplymodel":
                changeDemandModel(oldValue, newValue, "supplysrcentry", "supplysrc", propName);
                break;
            case "autoaudittarget":
                changeAutoAudit(oldValue, newValue, rowIndex);
                break;
            case "autoput":
                changeAutoPut(oldValue, newValue, rowIndex);
                break;
            case "demandorg":
                changedDemandOrg(rowIndex);
                break;
            case "targetputbill":
                changedTargetPutBill(rowIndex);
                break;
            case "entrydemandname":
                changedEntryDemandName(rowIndex);
                break;
            case "filtercondition":
                changedFilterCondition(rowIndex);
                break;
            case "demandfield":
                // Clearing the displayed field name also clears its stored key, since the name
                // alone cannot be reselected.
                if(newValue == null || StringUtils.isEmpty(newValue.toString())){
                    this.getModel().setValue("demandfieldkey",null,rowIndex);
                }
                break;
            case "supplyfield":
                if(newValue == null || StringUtils.isEmpty(newValue.toString())){
                    this.getModel().setValue("supplyfieldkey",null,rowIndex);
                }
                break;
            case "mappingdimen":
                // True when the mapping is cleared or replaced with a different one; for example
                // from X to Y, or X to null, clears all match rows, since their columns came from
                // the old mapping.
                if(newValue != null && !newValue.equals(oldValue) || newValue == null){
                    this.getModel().deleteEntryData("matchentry");
                }
                break;
            default:
                break;
        }
    }



    /**
     * Clearing the description also drops the stored filter, keeping the two in step.
     */
    private void changedFilterCondition(int rowIndex) {
        IDataModel model = this.getModel();
        Object value = model.getValue("filtercondition", rowIndex);
        if(value == null || StringUtils.isBlank(value.toString())){
            this.getModel().setValue("filtervalue",null,rowIndex);
        }
    }

    /**
     * Blank names clear the stored field path so no hidden key stays on the row.
     */
    private void changedEntryDemandName(int rowIndex) {
        String val = (String)this.getModel().getValue("entrydemandname",rowIndex);
        if(kd.bos.dataentity.utils.StringUtils.isBlank(val)){
            this.getModel().setValue("entrydemandlogo",null,rowIndex);
        }
    }

    /**
     * Conversion rules are filtered by target bill in beforeAutoPutBotp, so a new target bill
     * invalidates the rule chosen earlier.
     */
    private void changedTargetPutBill(int rowIndex) {
        this.getModel().setValue("autoputbotp", null, rowIndex);
    }

    /**
     * Both lookups are filtered by the row's demand org in beforeOrgParamSelect, so their values
     * are reset when the org changes.
     */
    private void changedDemandOrg(int rowIndex) {
        this.getModel().setValue("supplyrelation", null, rowIndex);
        this.getModel().setValue("invstrategy", null, rowIndex);
    }

    // 行新增事件
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only these two entries get defaults on new rows; rows added to other entries are left as
        // created.
        String entryKey = e.getEntryProp().getName();
        switch (entryKey) {
            case "autoputparamentry":
                initEntry(e);
                break;
            case "dempriorityentry":
                addMappingRow(e);
                break;
            default:
                break;
        }
    }

    /**
     * New auto-put rows start with the operation cleared and the target bill, rule and operation
     * cells disabled until auto-put is ticked.
     */
    private void initEntry(AfterAddRowEventArgs e) {
        RowDataEntity[] rows = e.getRowDataEntities();
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            this.getModel().setValue("targetbillop", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"targetputbill", "autoputbotp", "targetbillop"});
        }
    }

    /**
     * Every new priority row defaults its demand entity to the demand bill, so clickSrcCol can
     * build a tree without the user choosing one first.
     */
    private void addMappingRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rows = e.getRowDataEntities();
        for (RowDataEntity row : rows) {
            this.getModel().setValue("demandentity", "balanceinv_demandbill", row.getRowIndex());
        }
    }

    // 自动入库是否启用
    private void changeAutoPut(Object oldValue, Object newValue, int rowIndex) {
        // Null is ignored; the value is read through toString, so any Boolean or "true"/"false"
        // text works.
        if (newValue == null) {
            return;
        }
        if (Boolean.parseBoolean(newValue.toString())) {
            // Auto-audit is set as an init step and its cell is refreshed with updateView
            // afterwards.
            this.getModel().beginInit();
            // 自动确认目标单据默认打勾
            this.getModel().setValue("autoaudittarget", true, rowIndex);
            this.getModel().endInit();
            // 目标单据生成操作默认为"A"
            this.getModel().setValue("targetbillop", 'A', rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"targetputbill", "autoputbotp", "targetbillop"});
            this.getView().updateView("autoaudittarget", rowIndex);
        } else {
            // Unticking clears the target bill, rule and operation and locks those cells, so no
            // half-filled auto-put setup stays on the row.
            this.getModel().setValue("targetputbill", null, rowIndex);
            this.getModel().setValue("autoputbotp", null, rowIndex);
            this.getModel().setValue("targetbillop", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"targetputbill", "autoputbotp", "targetbillop"});
        }
        // 目标单据，参数，自动下推操作，控制可编辑
        this.getView().updateView("targetputbill", rowIndex);
        this.getView().updateView("autoputbotp", rowIndex);
        this.getView().updateView("targetbillop", rowIndex);
    }

    // 自动确认目标单据
    private void changeAutoAudit(Object oldValue, Object newValue, int rowIndex) {
        if (newValue == null) {
            return;
        }
        // Unticking auto-audit also unticks auto-put on the row and locks the target bill and rule
        // cells; the operation cell is not in this list.
        if (!Boolean.parseBoolean(newValue.toString())) {
            this.getModel().setValue("autoput", false, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"targetputbill", "autoputbotp"});
            this.getView().updateView("targetputbill", rowIndex);
            this.getView().updateView("autoputbotp", rowIndex);
        }
    }

    /**
     * Rebuilds the demand or supply source entry from the new model's data sources; for demand it
     * also keeps the output rules already chosen per source bill and sets the header output type.
     */
    private void changeDemandModel(Object oldValue, Object newValue, String targetEntryKey, String propKey, String propName) {
        EntryGrid dataSrcEntity = (EntryGrid) this.getView().getControl(targetEntryKey);
        //需求来源实体->下推模型
        Map<String, String> srcBillEntityNumToBotpId = new HashMap<>(4);
        if ("demandmodel".equals(propName)) {
            // Must run before the entry is deleted below, because the cached rules are read from
            // the rows about to be removed.
            cacheDemandEntryBotp(this.getModel().getEntryEntity(targetEntryKey), srcBillEntityNumToBotpId);
        }
        // 删除分录数据
        dataSrcEntity.getModel().deleteEntryData(targetEntryKey);
        if (newValue == null) {
            // 处理关闭时，需求参数自动赋值输出类型为空
            if ("demandmodel".equals(propName)) {
                // A cleared demand model also clears the output type, which the output-rule and
                // auto-put lookups need.
                this.getModel().setValue("demoutputtype", null);
            }
            return;
        }
        DynamicObject demandModel = (DynamicObject) newValue;
        if ("demandmodel".equals(propName)) {
            DynamicObject outputType = demandModel.getDynamicObject("outputtype");
            this.getModel().setValue("demoutputtype", outputType);
        }
        DynamicObjectCollection dataSrc = demandModel.getDynamicObjectCollection("entryentityds");
        if (dataSrc.isEmpty()) {
            return;
        }
        // Rows that setEntryValue skips (safe stock, or no source bill) are counted here, so no
        // row is made for them.
        int safeStockDsCount = (int) dataSrc.stream().map(daraSrc -> daraSrc.getDynamicObject("srcbillds"))
                .filter(srcBillType -> srcBillType == null || "invp_safestock_record".equals(srcBillType.get("id"))).count();
        // 批量新增分录
        batchCreateEntryRows(dataSrcEntity, targetEntryKey, dataSrc.getRowCount() - safeStockDsCount);
        // 逐行赋值
        setEntryValue(dataSrcEntity, dataSrc, propKey, srcBillEntityNumToBotpId);
    }

    /**
     * Maps each old row's source bill number to its output rule id; rows missing either part are
     * skipped and a later row with the same bill overwrites an earlier one.
     */
    private void cacheDemandEntryBotp(DynamicObjectCollection entryEntity, Map<String, String> srcBillEntityToBotpId) {
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            DynamicObject srcBill = entry.getDynamicObject("demandsrc");
            DynamicObject botp = entry.getDynamicObject("demoutputbotp");
            if (srcBill == null || botp == null) {
                continue;
            }
            //拿到单据实体编码，和botp id,系统单据实体id
            String billEntityNum = srcBill.getString("number");
            //botp 数据id
            String botpId = botp.getString("id");
            if (StringUtils.isEmpty(billEntityNum) || StringUtils.isEmpty(botpId)) {
                continue;
            }
            srcBillEntityToBotpId.put(billEntityNum, botpId);
        }
    }

    /**
     * Writes each usable data source into consecutive rows; row advances only on a write, so
     * skipped sources leave no gaps.
     */
    private void setEntryValue(EntryGrid dataSrcEntity, DynamicObjectCollection dataSrc, String propKey, Map<String, String> srcBillEntityNumToBotpId) {
        int row = 0;
        for (DynamicObject dynamicObject : dataSrc) {
            //数据源类型
            DynamicObject srcBill = dynamicObject.getDynamicObject("srcbillds");
            if (srcBill == null) {
                continue;
            }
            //单据实体name
            Object entityNum = srcBill.get("id");
            //跳过安全库存数据
            if ("invp_safestock_record".equals(entityNum)) {
                continue;
            }
            dataSrcEntity.getModel().setValue(propKey, srcBill, row);
            //设置输出botp
            if (srcBillEntityNumToBotpId.containsKey(entityNum.toString())) {
                // The cached rule is removed on use, so only the first row of a given source bill
                // gets it back. Example: cache {A: r1}; sources A, C give row 0 = A with r1, row 1
                // = C with no rule.
                dataSrcEntity.getModel().setValue("demoutputbotp", srcBillEntityNumToBotpId.remove(entityNum.toString()), row);
            }
            row++;
        }
    }

    /**
     * Creates only the rows missing from the current count; for example with 0 rows and 3 needed,
     * 3 are created, and surplus rows are not deleted.
     */
    private void batchCreateEntryRows(EntryGrid dataSrcEntity, String targetEntryKey, int rowCount) {
        int dataSrcEntityCount = this.getModel().getEntryRowCount(targetEntryKey);
        if (dataSrcEntityCount < rowCount) {
            dataSrcEntity.getModel().batchCreateNewEntryRow(targetEntryKey, rowCount - dataSrcEntityCount);
        }
    }

    // 条件设置
    private void openConditionSet() {
        // The condition dialog acts on the current auto-put row and needs the output type, whose
        // number is sent with the existing filter.
        int row = this.getModel().getEntryCurrentRowIndex("autoputparamentry");
        DynamicObject outputType = (DynamicObject) this.getModel().getValue("demoutputtype", row);
        if (outputType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“输出结果类型”。", "BalanceInvSchemeEditPlugin_10", "scmc-sbs-form"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("balanceinv_conditionsetup");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id "conditionsetcallback" is handled in closedCallBack, which passes the
        // returned map to callConditionSetup.
        fsp.setCloseCallBack(new CloseCallBack(this, "conditionsetcallback"));
        Map<String, Object> params = new HashMap<>(16);
        Object filterDs = this.getModel().getValue("filtervalue", row);
        String number = outputType.getString("number");
        params.put("number", number);
        params.put("filter", filterDs);
        // The row is sent out and returned by the dialog, so the result is written back to this
        // row rather than to whatever row is current on return.
        params.put("row", row);
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }


}
