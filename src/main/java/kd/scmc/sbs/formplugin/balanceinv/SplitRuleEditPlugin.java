/*
 * Edit page for a split rule record. Its entry rows name fields of a source entity (srcentity),
 * and each row holds a display caption, a field key and a system flag. New records are seeded with
 * the fixed DEFAULT_FIELDS as locked system rows. Clicking a caption opens a field-selection
 * dialog showing a tree of the source entity's entry fields, and the dialog's result fills the
 * current row. Clearing a caption clears its key, and deleting system rows is refused.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 分单规则基础资料编辑页插件
 *
 */
public class SplitRuleEditPlugin extends AbstractFormPlugin {

	//分单字段
	public static final String[] DEFAULT_FIELDS = new String[]{"invorg","advicetype","demandkind","demandbilltype","supplytype","biztype","supplyorg","supplyowner"};

	@Override
	public void registerListener(EventObject e) {
		// A click on the fieldname control opens the field picker through fieldNameClick.
		addClickListeners(new String[]{"fieldname"});
	}

	@Override
	public void click(EventObject evt) {
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
			case "fieldname":
				this.fieldNameClick(evt);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Requires srcentity to be set on the new record. Its id string is used as the identifier
		// to load the entity type.
		DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");

		MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType((String)srcEntity.get("id"));
		for (String s : DEFAULT_FIELDS) {
			// One row is added per default field. For invorg, for example, the key is invorg, the
			// caption is the entry's display name, a dot, then the field's display name, sysfield
			// is true, and the caption is locked so a system row cannot be repointed.
			int rowIndex = this.getModel().createNewEntryRow("entryentity");
			IDataEntityProperty property = srcEntityType.findProperty(s);
			String entryName = srcEntityType.findProperty("entryentity").getDisplayName().getLocaleValue();
			String fieldName = property.getDisplayName().getLocaleValue();
			this.getModel().setValue("fieldname",entryName + "." + fieldName,  rowIndex);
			this.getModel().setValue("fieldkey", s , rowIndex);
			this.getModel().setValue("sysfield", Boolean.TRUE , rowIndex);
			this.getView().setEnable(Boolean.FALSE, rowIndex,"fieldname");
		}
	}

	private void fieldNameClick(EventObject evt) {
		DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");

		MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType((String)srcEntity.get("id"));

		PropTreeBuildOption ops = new PropTreeBuildOption();
		// The full property tree of the source entity is built here, then trimmed to what may be
		// chosen.
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);

		Iterator<TreeNode> iterator = srcBillNode.getChildren().iterator();
		TreeNode entryNode = null;
		while (iterator.hasNext()) {
			TreeNode next = iterator.next();
			// Dropping the header node leaves only the entry branch selectable. The entry node is
			// remembered so it can be trimmed below.
			if (next.getId().equals("billhead")) {
				iterator.remove();
			}
			if (next.getId().equals("entryentity")) {
				entryNode = next;
			}
		}
		Set<String> removeFields = new HashSet<>();
		// These fields are never offered, whatever the rule's current rows hold.
		removeFields.addAll(Arrays.asList("baseunit","previousbaseqty","demandbaseqty","matchbaseqty","supplyunit","matchqty",
				"supplyunit2nd","matchqty2nd","srcsupplybaseqty","demandbillid","demandentryid","supplybillid","supplybillentryid",
				"extrainfonum","extrainfo","level","demandownertype","demandowner","supplybillno","supplybilldate","supplybillseq",
				"supplytypelevel","supplymateriel","supplydetaillevel","supplyauxpty","invadvice","invadviceseq"));

		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry: entries){
			// Keys already in use are excluded too, so the same field cannot be picked twice. The
			// "entryentity." prefix is stripped so keys match the tree node ids; keys without the
			// prefix pass through unchanged. A row without a key (new, or its caption cleared) has
			// nothing to exclude.
			String fieldKey = entry.getString("fieldkey");
			if (!StringUtils.isEmpty(fieldKey)) {
				removeFields.add(fieldKey.replace("entryentity.",""));
			}
		}
		if (entryNode != null) {
			List<TreeNode> entryNodeChildren = entryNode.getChildren();
			Iterator<TreeNode> nodeIterator = entryNodeChildren.iterator();
			while (nodeIterator.hasNext()) {
				TreeNode entryNodeChild = nodeIterator.next();
				List<TreeNode> entryFieldNodes = entryNodeChild.getChildren();
				// Removing a field node's own children keeps the tree one level deep under the
				// entry, so only direct entry fields can be chosen, not their sub-properties.
				if (entryFieldNodes != null && !entryFieldNodes.isEmpty()) {
					entryNodeChild.setChildren(null);
				}
				// Removal goes through the iterator so that the loop over the same list stays
				// valid.
				if (removeFields.contains(entryNodeChild.getId())) {
					nodeIterator.remove();
				}
			}
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showParameter.getCustomParams().put("treenodes", nodesJson);
		// The action id fieldname routes the dialog's result through closedCallBack to
		// fieldNameCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, "fieldname"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		Object returnData = closedCallBackEvent.getReturnData();
		// A dialog closed without a selection returns null and leaves the row untouched.
		if (returnData == null) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "fieldname":
				this.fieldNameCallBack(closedCallBackEvent);
				break;
			default:
				break;
		}
	}

	private void fieldNameCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String fieldKey = (String)closedCallBackEvent.getReturnData();
		DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity");

		MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType((String)srcEntity.get("id"));
		// Picking the entry node or the entity root node is ignored, since neither is a field that
		// could fill the row.
		if (StringUtils.isEmpty(fieldKey) || "entryentity".equals(fieldKey) || srcEntityType.getName().equals(fieldKey)) {
			return;
		}
		IDataEntityProperty property = srcEntityType.findProperty(fieldKey);
		String entryName = srcEntityType.findProperty("entryentity").getDisplayName().getLocaleValue();
		String fieldName = property.getDisplayName().getLocaleValue();
		// The selection is written into the entry's current row, using the same caption format as
		// afterCreateNewData.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		this.getModel().setValue("fieldname",entryName + "." + fieldName,  rowIndex);
		this.getModel().setValue("fieldkey", fieldKey , rowIndex);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		switch (propName) {
			case "fieldname":
				this.fieldNameChanged(e);
				break;
			default:
				break;
		}
	}

	private void fieldNameChanged(PropertyChangedArgs e) {
		// Only the first change is handled. Clearing a caption clears its key, so the row no
		// longer keeps that field out of the picker.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		Object fieldName = this.getModel().getValue("fieldname", rowIndex);
		if (ObjectUtils.isEmpty(fieldName)) {
			this.getModel().setValue("fieldkey", null, rowIndex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("deleteentry".equals(operateKey)) {
			EntryGrid control = this.getControl("entryentity");

			StringBuilder errorMsgBuilder = new StringBuilder();
			int[] selectRows = control.getSelectRows();
			// For example, if zero-based rows 0 and 2 are selected and both carry sysfield, the
			// tip lists rows 1 and 3 joined by the localized separator. The whole deletion is then
			// cancelled, including any selected rows that are not system rows.
			if (selectRows.length > 0) {
				for (int selectRow : selectRows) {
					if ((Boolean)this.getModel().getValue("sysfield", selectRow)) {
						if (errorMsgBuilder.length() > 0) {
							errorMsgBuilder.append(ResManager.loadKDString("、", "BalanceInvSchemeSaveValidator_6", "scmc-sbs-form", new Object[0]));
						}
						errorMsgBuilder.append(selectRow + 1);
					}
				}
				if (errorMsgBuilder.length() > 0) {
					String message = ResManager.loadKDString("第{0}行，系统默认的分单规则字段不允许删除。", "SplitRuleEditPlugin_0", "scmc-sbs-form", new Object[]{errorMsgBuilder.toString()});
					this.getView().showTipNotification(message);
					args.setCancel(true);
				}
			}
		}
	}

}
