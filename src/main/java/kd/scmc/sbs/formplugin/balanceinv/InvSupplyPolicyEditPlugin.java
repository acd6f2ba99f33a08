/*
 * Builds the edit-form behaviour of an inventory supply policy: it narrows F7 lookups, keeps row
 * fields enabled or locked to match current values, and rejects duplicate priorities before they
 * post back. registerListener attaches the plugin to six basedata fields, and beforeF7Select sends
 * each lookup to a filter builder that reads the entries of the current data entity.
 * propertyChanged clears and re-locks dependent fields when a value changes, and setEntryEnable
 * works out the same lock state again after load, copy, create and save. Switching to the "all
 * warehouses" group goes through a confirm dialog, whose callback either clears the warehouse
 * entry or restores the earlier group. Deleting an org row is cancelled while any warehouse row
 * still uses that org.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 *
 * @Description : 库存供货策略表单插件
 *
 */
public class InvSupplyPolicyEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/* 分录标识 */
	private static final String INVTYPE = "invtype";
	private static final String INVSTATUS = "invstatus";
	private static final String INVTYPE_ENTRY = "invtypeentry";
	private static final String INVSTATUS_ENTRY = "invstatusentry";
	private static final String PRIORITY = "priority";
	private static final String SUPPLY_PRIORITY = "supplypriority";
	private static final String WAREHOUSE_ENTRY = "warehouseentry";
	private static final String ADDSETUPENTRY = "addsetup";
	private static final String DELETESETUPENTRY = "deletesetup";
	private static final String ORGENTITY = "orgentity";

	/* 基础资料标识 */
	private static final String ORG = "org";
	/**
	 * Holds the same key as WAREHOUSEINVORG; the two names are used interchangeably for the org
	 * column of the warehouse entry.
	 */
	private static final String WAREHOUSE_INVORG = "warehouseinvorg";
	private static final String INVORG = "invorg";
	private static final String WAREHOUSE = "warehouse";
	private static final String WAREHOUSEINVORG = "warehouseinvorg";
	/**
	 * Joins property paths such as "warehouse.id" for queries and nested reads.
	 */
	private static final String PREFIX = ".";
	private static final String ID = "id";

	private static final String LOCATION = "location";
	private static final String ALLLOCATION = "isalllocation";
	private static final String WAREHOUSEADDR = "warehouseaddr";

	// 仓库分录组
	private static final String WAREHOUSE_SETUP_GROUP = "warehousesetup";
	/**
	 * Group values are compared as strings; only "1" and "3" get special handling, and any other
	 * value leaves the warehouse entry editable.
	 */
	private static final String WAREHOUSE_SETUP_GROUP_All = "1";// 全部仓库
	private static final String WAREHOUSE_SETUP_GROUP_NONE = "3";// 无仓库

	// 按钮标识
	private static final String DELETE_SETUP = "deletesetup";
	/**
	 * Same key as ADDSETUPENTRY; both names are passed together when the warehouse entry buttons
	 * are toggled.
	 */
	private static final String ADD_SETUP = "addsetup";
	private static final String DELETEORGENTRY = "deleteorgentry";
	private static final String ISSTATUSCAL = "isstatuscal";
	private static final String INVSTATUSPRIORITY = "invstatuspriority";

	/**
	 * Registering here is what routes lookups on these six fields to beforeF7Select; the item
	 * listener lets the delete-org-entry button reach beforeDoOperation.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit invType = this.getControl(INVTYPE);
		invType.addBeforeF7SelectListener(this);
		BasedataEdit invStatus = this.getControl(INVSTATUS);
		invStatus.addBeforeF7SelectListener(this);
		BasedataEdit warehouseInvOrg = this.getControl(WAREHOUSEINVORG);
		warehouseInvOrg.addBeforeF7SelectListener(this);
		BasedataEdit warehouse = this.getControl(WAREHOUSE);
		warehouse.addBeforeF7SelectListener(this);
		BasedataEdit location = this.getControl(LOCATION);
		location.addBeforeF7SelectListener(this);
		BasedataEdit invOrg = this.getControl(INVORG);
		invOrg.addBeforeF7SelectListener(this);
		this.addItemClickListeners(DELETEORGENTRY);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// The delete button stays hidden while the record is new, and afterDoOperation shows it
		// after the first successful save.
		this.getView().setVisible(!OperationStatus.ADDNEW.equals(status), "bar_delete");
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		/* 设置单据体控件是否允许编辑 */
		this.setEntryEnable();
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		this.setEntryEnable();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// 设置界面参数
		switch (operateKey) {
			case "save":
				if (e.getOperationResult().isSuccess()) {
					// The show parameter keeps the ADDNEW status after the first save, which is
					// how a just-created record is recognised.
					if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
						this.getView().setVisible(true,"bar_delete");
					}
				}
				this.setEntryEnable();
				break;
		}
	}

	/**
	 * 设置分录控件状态
	 */
	private void setEntryEnable() {
		Object setupGroup = this.getModel().getValue(WAREHOUSE_SETUP_GROUP);
		// The group value is compared through toString, so "1" matches whatever object type the
		// model returns.
		boolean isAllWarehouse = WAREHOUSE_SETUP_GROUP_All.equals(setupGroup.toString());
		this.getView().setEnable(!isAllWarehouse, DELETE_SETUP,ADD_SETUP);

		// 锁定库位
		DynamicObjectCollection whSetupEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(WAREHOUSE_ENTRY);
		// Rows with no warehouse keep their current enable state. The all-location box is editable
		// only when the warehouse uses locations, and location is editable only when it does and
		// all-location is unchecked: isopenlocation true with isalllocation false enables
		// location, while isalllocation true locks it.
		for(int i = 0; i < whSetupEntry.size(); i++){
			DynamicObject entry = whSetupEntry.get(i);
			DynamicObject warehouse = entry.getDynamicObject(WAREHOUSE);
			if(warehouse!= null){
				boolean allLocation = entry.getBoolean(ALLLOCATION);
				boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
				this.getView().setEnable(isOpenLocation, i, ALLLOCATION);
				if(!allLocation && isOpenLocation){
					this.getView().setEnable(true, i, LOCATION);
				}else{
					this.getView().setEnable(false, i, LOCATION);
				}
			}
		}
		// 锁定库存状态优先级
		DynamicObjectCollection invStatusEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(INVSTATUS_ENTRY);
		// Each row's status priority can be edited only when that row's isstatuscal flag is set.
		for(int i = 0; i < invStatusEntry.size(); i++){
			DynamicObject statusEntry = invStatusEntry.get(i);
			this.getView().setEnable(statusEntry.getBoolean(ISSTATUSCAL), i, INVSTATUSPRIORITY);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Lookups are dispatched by property name; a field outside these six would get no filter.
		String key = e.getProperty().getName();
		switch (key) {
			case INVTYPE:
				this.beforeInvSelect(e, INVTYPE, INVTYPE_ENTRY);
				break;
			case INVSTATUS:
				this.beforeInvSelect(e, INVSTATUS, INVSTATUS_ENTRY);
				break;
			case WAREHOUSEINVORG:
				this.beforeWhInvOrgSelect(e);
				break;
			case WAREHOUSE:
				this.beforeWarehouseSelect(e);
				break;
			case LOCATION:
				this.beforeLocationSelect(e);
				break;
			case INVORG:
				this.beforeInvOrgSelect(e);
				break;
		}
	}

	/**
	 * 库存组织排除已添加的条目
	 * @param e 事件
	 */
	private void beforeInvOrgSelect(BeforeF7SelectEvent e){
		// Nothing is filtered when there is no data entity or no org rows.
		DynamicObject entity = this.getModel().getDataEntity(true);
		if(entity == null){
			return;
		}
		DynamicObjectCollection orgEntries = entity.getDynamicObjectCollection(ORGENTITY);
		if(orgEntries == null || orgEntries.isEmpty()){
			return;
		}
		// The current row is skipped so that its own org stays selectable: with orgs A, B and C in
		// rows 0 to 2 and row 1 current, the lookup excludes A and C.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ORGENTITY);
		Set<Object> orgIds = new HashSet<>(orgEntries.size());
		for(int i = 0; i < orgEntries.size(); i++){
			DynamicObject orgEntry = orgEntries.get(i);
			DynamicObject invOrg = orgEntry.getDynamicObject(INVORG);
			if(invOrg != null && invOrg.getPkValue() != null && currentRowIndex != i){
				orgIds.add(invOrg.getPkValue());
			}
		}
		// An empty set adds no filter, so every org remains offered.
		if(!orgIds.isEmpty()){
			ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
			listShowParameter.getListFilterParameter().setFilter(new QFilter(ID, QCP.not_in, orgIds));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first ChangeData is read, so each handler works on that single row index.
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
			case WAREHOUSE:
				this.changeWarehouse(newValue, oldValue, rowIndex);
				break;
			case WAREHOUSE_SETUP_GROUP:
				this.changeWarehouseSetupGroup(oldValue, newValue);
				break;
			case WAREHOUSEINVORG:
				this.changeWarehouseInvOrg(rowIndex);
				break;
			case ALLLOCATION:
				this.changeAllLocation(newValue,rowIndex);
				break;
			case ISSTATUSCAL:
				this.changeIsStatusCal(newValue, rowIndex);
				break;
			default:
				break;
		}
	}

	private void changeIsStatusCal(Object newValue, int rowIndex) {
		// The flag is parsed from its text. Unchecking it clears and redraws that row's priority,
		// and the priority cell then follows the flag.
		boolean isCal = Boolean.parseBoolean(newValue.toString());
		if(!isCal){
			this.getModel().setValue(INVSTATUSPRIORITY, null,rowIndex);
			this.getView().updateView(INVSTATUSPRIORITY,rowIndex);
		}
		this.getView().setEnable(isCal,rowIndex,INVSTATUSPRIORITY);
	}

	private void changeAllLocation(Object newValue,int rowIndex) {
		if(newValue == null){
			return;
		}
		// Checking all-location clears the specific location, because the row now covers every
		// location. Unchecking it leaves location empty but editable.
		boolean allLocation = (boolean) newValue;
		if(allLocation){
			this.getModel().setValue(LOCATION, null,rowIndex);
		}
		this.getView().setEnable(!allLocation,rowIndex,LOCATION);
	}

	/**
	 * 当切换库存组织时，自动清空对应的仓库、库位以及仓库地址
	 * @param rowIndex 行号
	 */
	private void changeWarehouseInvOrg(int rowIndex) {
		// Warehouse, location and address all depend on the row's org, so all three are cleared
		// together when the org changes.
		this.getModel().setValue(WAREHOUSE,null,rowIndex);
		this.getModel().setValue(LOCATION, null,rowIndex);
		this.getModel().setValue(WAREHOUSEADDR, null,rowIndex);
	}

	/**
	 * 切换仓库设置分录
	 * @param oldValue 原始值
	 * @param newValue 更改值
	 */
	private void changeWarehouseSetupGroup(Object oldValue, Object newValue){
		// The confirm dialog appears only when warehouse rows exist. The old value is passed as
		// the custom value so that a cancel can restore it, and a null old value is sent as "".
		if(WAREHOUSE_SETUP_GROUP_All.equals(newValue)){
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(WAREHOUSE_ENTRY);
			if(!entryEntity.isEmpty()){
				ConfirmCallBackListener callBack = new ConfirmCallBackListener("clearWarehouseSetupEntry",this);
				this.getView().showConfirm(ResManager.loadKDString("切换为“全部仓库”将清除当前仓库设置分录信息，是否切换？",
						"InvSupplyPolicyEditPlugin_3", "scmc-sbs-form", new Object[0]),
						null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,callBack,null,oldValue == null ? "" : oldValue.toString());
			}else{
				// With no rows there is nothing to lose, so the entry and its buttons are locked
				// without asking.
				this.getView().setEnable(false,WAREHOUSE_ENTRY,ADDSETUPENTRY,DELETESETUPENTRY,DELETE_SETUP,ADD_SETUP);
			}
		}else{
			// 将供货优先级清空
			if(WAREHOUSE_SETUP_GROUP_NONE.equals(newValue)){
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(WAREHOUSE_ENTRY);
				for(int i = 0; i < entryEntity.size(); i++){
					this.getModel().setValue(SUPPLY_PRIORITY,null,i);
				}
			}
			this.getView().setEnable(true,WAREHOUSE_ENTRY,ADDSETUPENTRY,DELETESETUPENTRY,DELETE_SETUP,ADD_SETUP);
		}
	}

	/**
	 * 清空仓库设置分录信息
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		String callBackId = e.getCallBackId();
		// The id must match the one given to ConfirmCallBackListener in changeWarehouseSetupGroup.
		if("clearWarehouseSetupEntry".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(result)){
				// On confirmation the entry is locked first and all of its rows are then deleted.
				this.getView().setEnable(false,WAREHOUSE_ENTRY,ADDSETUPENTRY,DELETESETUPENTRY,DELETE_SETUP,ADD_SETUP);
				EntryGrid whSetupEntity = this.getView().getControl(WAREHOUSE_ENTRY);
				whSetupEntity.getModel().deleteEntryData(WAREHOUSE_ENTRY);
			}else{
				// On cancel the earlier group is written back: a switch from "3" to "1" that is
				// cancelled sets the group to "3" again.
				this.getModel().setValue(WAREHOUSE_SETUP_GROUP, e.getCustomVaule());
			}
		}
	}

	/**
	 * 切换仓库事件
	 * @param newValue 新值
	 * @param oldValue 旧值
	 * @param rowIndex 行号
	 */
	private void changeWarehouse(Object newValue, Object oldValue, int rowIndex){
		// Location, address and the all-location flag are reset first, so no value from the
		// previous warehouse survives the change.
		this.getModel().setValue(LOCATION, null,rowIndex);
		this.getModel().setValue(WAREHOUSEADDR, null,rowIndex);
		this.getModel().setValue(ALLLOCATION,"0",rowIndex);
		// A cleared warehouse locks both location fields until another warehouse is picked.
		if(newValue == null){
			this.getView().setEnable(false,rowIndex,ALLLOCATION,LOCATION);
			return;
		}
		DynamicObject warehouse = (DynamicObject) newValue;
		boolean isOenLocation = warehouse.getBoolean("isopenlocation");
		// Both location fields follow the warehouse's isopenlocation flag, and the row's address
		// is filled from the warehouse's detailaddress.
		this.getView().setEnable(isOenLocation,rowIndex,ALLLOCATION,LOCATION);
		Object address = warehouse.get("detailaddress");
		this.getModel().setValue(WAREHOUSEADDR,address,rowIndex);
	}

	/**
	 * F7过滤库位
	 * @param e 事件
	 */
	private void beforeLocationSelect(BeforeF7SelectEvent e) {
		// The row index is zero-based, so messages show idx + 1.
		int idx = e.getRow();
		// 获取库存组织
		Object whOrgObj = this.getModel().getValue(WAREHOUSEINVORG, idx);
		if(whOrgObj == null){
			// 请先选择”库存组织“
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("仓库设置第%s行，请先选择库存组织。",
							"InvSupplyPolicyEditPlugin_1", "scmc-sbs-form", new Object[0]), (idx + 1)));
			e.setCancel(true);
			return;
		}
		Object warehouseObj = this.getModel().getValue(WAREHOUSE, idx);
		if(warehouseObj == null){
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("仓库设置第%s行，请先选择仓库。",
							"InvSupplyPolicyEditPlugin_0", "scmc-sbs-form", new Object[0]), (idx + 1)));
			e.setCancel(true);
			return;
		}
		DynamicObject whOrg = (DynamicObject) whOrgObj;
		DynamicObject warehouse = (DynamicObject) warehouseObj;
		// Locations already chosen on other rows with the same org and warehouse are collected so
		// that they can be removed from the choices.
		DynamicObjectCollection whEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(WAREHOUSE_ENTRY);
		Set<Object> removeIds = new HashSet<>(whEntry.size());
		for(int i = 0; i < whEntry.size(); i++){
			if(i == idx){
				continue;
			}
			DynamicObject entry = whEntry.get(i);
			DynamicObject entryWhOrg = entry.getDynamicObject(WAREHOUSE_INVORG);
			DynamicObject entryWarehouse = entry.getDynamicObject(WAREHOUSE);
			DynamicObject entryLocation = entry.getDynamicObject(LOCATION);
			if(entryWhOrg == null || entryWarehouse == null || entryLocation == null){
				continue;
			}
			// Rows missing an org, warehouse or location were skipped above, so these primary-key
			// comparisons always see non-null objects.
			if(entryWarehouse.getPkValue().equals(warehouse.getPkValue()) && entryWhOrg.getPkValue().equals(whOrg.getPkValue())){
				removeIds.add(entryLocation.getPkValue());
			}
		}
		// Candidates are the location ids listed in the warehouse's own "entryentity" collection.
		DynamicObjectCollection locationEntry = warehouse.getDynamicObjectCollection("entryentity");
		Set<Object> locationIds = new HashSet<>(4);
		for(DynamicObject entry : locationEntry){
			if(entry == null || entry.get(LOCATION)== null){
				continue;
			}
			locationIds.add(entry.get(LOCATION + PREFIX +ID));
		}
		// If the warehouse lists locations 10, 11 and 12 and another row with the same org and
		// warehouse uses 11, the lookup is limited to ids 10 and 12.
		locationIds.removeAll(removeIds);
		ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
		listShowParameter.getListFilterParameter().setFilter(new QFilter(ID, QCP.in, locationIds));
	}

	/**
	 * F7过滤仓库
	 * @param e 事件
	 */
	private void beforeWarehouseSelect(BeforeF7SelectEvent e) {
		int idx = e.getRow();
		// 获取库存组织
		Object orgVal = this.getModel().getValue(WAREHOUSEINVORG, idx);
		if(orgVal == null){
			// 请先选择”库存组织“
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("仓库设置第%s行，请先选择库存组织。",
							"InvSupplyPolicyEditPlugin_1", "scmc-sbs-form", new Object[0]), (idx + 1)));
			e.setCancel(true);
			return;
		}
		DynamicObject invOrg = (DynamicObject) orgVal;
		// Candidate warehouses come from im_invstart rows for this org whose startstatus is "B";
		// the try-with-resources closes the DataSet after it is read.
		QFilter filter = new QFilter(ORG, QCP.equals, invOrg.getPkValue()).and("startstatus",QCP.equals,"B");
		Set<Object> whIds = new HashSet<>(16);
		try (DataSet invStarts = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invstart", WAREHOUSE + PREFIX + ID, filter.toArray(), null)) {
			while (invStarts.hasNext()){
				Row invStart = invStarts.next();
				whIds.add(invStart.getLong(WAREHOUSE + PREFIX + ID));
			}
		}

		// 过滤已填写仓库分录
		DynamicObjectCollection whsEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(WAREHOUSE_ENTRY);
		Set<Object> excludedEntryWhs = new HashSet<>(whsEntry.size());
		// A warehouse already used on another row with the same org is excluded only when it does
		// not use locations. A location-managed warehouse may repeat, because beforeLocationSelect
		// keeps its locations distinct across rows.
		for(int i = 0; i < whsEntry.size(); i++){
			if(i == idx){
				continue;
			}
			DynamicObject entry = whsEntry.get(i);
			DynamicObject org = entry.getDynamicObject(WAREHOUSEINVORG);
			if(org != null && Objects.equals(org.getPkValue(), invOrg.getPkValue())){
				DynamicObject wh = entry.getDynamicObject(WAREHOUSE);
				if(wh != null){
					boolean openLocation = wh.getBoolean("isopenlocation");
					if(!openLocation){
						excludedEntryWhs.add(wh.getPkValue());
					}
				}
			}
		}
		whIds.removeAll(excludedEntryWhs);
		ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
		listShowParameter.getListFilterParameter().setFilter(new QFilter(ID, QCP.in, whIds));
	}

	/**
	 * F7过滤库存组织
	 * @param e 事件
	 */
	private void beforeWhInvOrgSelect(BeforeF7SelectEvent e) {
		// Warehouse rows may only pick orgs that appear in the org entry. Org rows without an org
		// are ignored, and an empty set cancels the lookup with a tip.
		DynamicObjectCollection orgEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ORGENTITY);
		Set<Long> orgs = new HashSet<>(4);
		for(DynamicObject orgEntry : orgEntries){
			if(orgEntry.get(INVORG) == null){
				continue;
			}
			orgs.add(orgEntry.getDynamicObject(INVORG).getLong(ID));
		}
		if(orgs.isEmpty()){
			// 请先选择“库存组织”。
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“库存组织”。",
					"InvSupplyPolicyEditPlugin_6", "scmc-sbs-form", new Object[0]));
			e.setCancel(true);
			return;
		}
		QFilter qFilter = new QFilter(ID, QCP.in, orgs);
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		listShowParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 库存状态/类型过滤
	 *
	 * @param e
	 * @param propKey
	 * @param entryKey
	 */
	private void beforeInvSelect(BeforeF7SelectEvent e, String propKey, String entryKey) {
		// Every value already used in this entry is excluded, including the current row's own
		// value, and only records whose "enable" is "1" are offered.
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		Set<Object> usedIds = new HashSet<>(4);
		for (DynamicObject entry : entryEntity) {
			if (entry == null || entry.get(propKey) == null) {
				continue;
			}
			DynamicObject usedObj = entry.getDynamicObject(propKey);
			if (usedObj == null) {
				continue;
			}
			usedIds.add(usedObj.getPkValue());
		}
		QFilter qFilter = new QFilter(ID, QCP.not_in, usedIds);
		qFilter.and("enable",QCP.equals,"1");
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		listShowParameter.getListFilterParameter().setFilter(qFilter);
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		String key = e.getKey();
		switch (key) {
			case PRIORITY:
				this.validateInput(e, PRIORITY, ORGENTITY);
				break;
			case SUPPLY_PRIORITY :
				this.validateInput(e,SUPPLY_PRIORITY,WAREHOUSE_ENTRY);
				break;
			case INVSTATUSPRIORITY:
				this.validateInput(e,INVSTATUSPRIORITY,INVSTATUS_ENTRY);
				break;
		}
	}

	/**
	 * 校验输入重复值
	 *
	 * @param e
	 * @param propKey
	 * @param entryKey
	 */
	private void validateInput(BeforeFieldPostBackEvent e, String propKey, String entryKey) {
		Object value = e.getValue();
		if (value == null) {
			return;
		}
		int rowIndex = e.getRowIndex();
		// The set also holds the current row's stored value, so typing a row's existing number
		// into that same row is rejected as well. With priorities 1 and 2 present, entering 2
		// anywhere cancels the post-back, and updateView restores the shown value.
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		Set<Object> priorities = new HashSet<>(4);
		for (DynamicObject entry : entryEntity) {
			if (entry == null || entry.get(propKey) == null) {
				continue;
			}
			// getLong stores Long values, so the typed value is converted to Long before the
			// lookup, or contains would never match.
			priorities.add(entry.getLong(propKey));
		}
		if (priorities.contains(Long.valueOf(value.toString()))) {
			// 供货优先级重复，请重新输入。
			this.getView().showTipNotification(ResManager.loadKDString("供货优先级重复，请重新输入。",
					"InvSupplyPolicyEditPlugin_2", "scmc-sbs-form", new Object[0]));
			this.getView().updateView(propKey, rowIndex);
			e.setCancel(true);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.setEntryEnable();
	}

	/**
	 * 批量创建单据体
	 *
	 * @param statusgrid
	 * @param typegrid
	 * @param invType
	 * @param invStatus
	 */
	private void batchCreateEntryRows(EntryGrid statusgrid, EntryGrid typegrid, DataSet invType, DataSet invStatus) {
		// Rows are only added, never removed: with 5 distinct status ids and 3 rows, 2 rows are
		// created. The counts run on copies so that the original DataSets stay unread for
		// setEntryGridValue.
		int statusSize = this.getModel().getEntryRowCount(INVSTATUS_ENTRY);
		int typeSize = this.getModel().getEntryRowCount(INVTYPE_ENTRY);
		int invTypeCount = invType.copy().count(ID, true);
		int invStatusCount = invStatus.copy().count(ID, true);
		if (statusSize < invStatusCount) {
			statusgrid.getModel().batchCreateNewEntryRow(INVSTATUS_ENTRY, (invStatusCount - statusSize));
		}
		if (typeSize < invTypeCount) {
			typegrid.getModel().batchCreateNewEntryRow(INVTYPE_ENTRY, (invTypeCount - typeSize));
		}
	}

	/**
	 * 设置单据体行默认值
	 *
	 * @param statusgrid
	 * @param typegrid
	 * @param invType
	 * @param invStatus
	 */
	private void setEntryValue(EntryGrid statusgrid, EntryGrid typegrid, DataSet invType, DataSet invStatus) {
		// The ids are written first, and then both grids are set back to their first page.
		this.setEntryGridValue(statusgrid, INVTYPE, invType);
		this.setEntryGridValue(typegrid, INVSTATUS, invStatus);
		statusgrid.setPageIndex(1);
		typegrid.setPageIndex(1);
	}

	/**
	 * 单据体赋值
	 *
	 * @param grid
	 * @param columnNum
	 * @param collection
	 */
	private void setEntryGridValue(EntryGrid grid, String columnNum, DataSet collection) {
		// Ids go into rows 0, 1, 2 and so on in DataSet order, so the grid needs at least one row
		// per id, which batchCreateEntryRows provides.
		int row = 0;
		while (collection.hasNext()) {
			Object id = collection.next().get(ID);
			grid.getModel().setValue(columnNum, id, row++);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryKey = e.getEntryProp().getName();
		// Only warehouse rows are handled. The first added row gets an empty supply priority, and
		// its location fields stay locked until a warehouse is chosen.
		if(WAREHOUSE_ENTRY.equals(entryKey)){
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			this.getModel().setValue(SUPPLY_PRIORITY,null,rowDataEntities[0].getRowIndex());
			// 默认锁定库位分录
			this.getView().setEnable(false, rowDataEntities[0].getRowIndex(), ALLLOCATION,LOCATION);
			int insertRow = e.getInsertRow();
			// 是否为首行
			if(insertRow < 1){
				return;
			}
			// Org and warehouse are taken from the row just above the insert position. Each new
			// row gets the warehouse only if it has none, and always gets the org.
			Object parentOrgVal = this.getModel().getValue(WAREHOUSEINVORG, (insertRow-1));
			Object whVal = this.getModel().getValue(WAREHOUSE,insertRow-1);
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int insertRowIndex = rowDataEntity.getRowIndex();
				if(this.getModel().getValue(WAREHOUSE,insertRowIndex) == null){
					this.getModel().setValue(WAREHOUSE, whVal, insertRowIndex);
				}
				// Setting the org inside beginInit/endInit keeps changeWarehouseInvOrg from
				// running, which would otherwise clear the warehouse just copied; updateView then
				// redraws the cell.
				this.getModel().beginInit();
				this.getModel().setValue(WAREHOUSEINVORG,parentOrgVal, insertRowIndex);
				this.getModel().endInit();
				this.getView().updateView(WAREHOUSEINVORG, insertRowIndex);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Only deleteorgentry is checked; other operations pass through unchanged.
		switch (operateKey){
			case DELETEORGENTRY:
				this.validateDeleteRow(args);
				break;
		}
	}

	/**
	 * 删除组织分录时校验仓库分录是否使用了对应库存组织
	 * @param args
	 */
	private void validateDeleteRow(BeforeDoOperationEventArgs args) {
		// With no selected org rows, nothing is checked and the delete goes ahead.
		int[] selectRows = ((EntryGrid)this.getView().getControl(ORGENTITY)).getSelectRows();
		if(selectRows.length < 1){
			return;
		}
		// Messages from every selected row are combined, and one message is enough to cancel the
		// whole delete.
		StringBuilder sb = new StringBuilder();
		for (int selectRow : selectRows) {
			Object invOrg = this.getModel().getValue(INVORG, selectRow);
			if(invOrg == null){
				continue;
			}
			DynamicObject invOrgDy = (DynamicObject) invOrg;
			String msg = this.validateUsage(selectRow, invOrgDy);
			if(!StringUtils.isEmpty(msg)){
				sb.append(msg);
			}
		}
		if(!sb.toString().isEmpty()){
			this.getView().showTipNotification(sb.toString());
			args.setCancel(true);
		}
	}

	/**
	 * 校验仓库分录是否设置了对应库存组织
	 * @param selectRow 选中行号
	 * @param invOrg 库存组织
	 * @return 返回消息文案
	 */
	private String validateUsage(int selectRow, DynamicObject invOrg) {
		// Every warehouse row is scanned, but each match overwrites msg, so each org row yields at
		// most one line. For an org on row 2 used by a warehouse row, the message names row 2
		// (one-based) and ends with a newline so that lines for several orgs stack.
		DynamicObjectCollection whEntry = this.getModel().getEntryEntity(WAREHOUSE_ENTRY);
		long invOrgPk = invOrg.getLong(ID);
		String msg = "";
		for(DynamicObject entry : whEntry){
			DynamicObject whOrg = entry.getDynamicObject(WAREHOUSEINVORG);

			if(whOrg != null && invOrgPk == whOrg.getLong(ID)){
				// 第{%1}行的库存组织“{%2}”设置了仓库分录行，请先清除对应的仓库分录行。
				msg = String.format(ResManager.loadKDString("第%1$s行的库存组织“%2$s”设置了仓库分录行，请先清除对应的仓库分录行。\n",
						"InvSupplyPolicyEditPlugin_7","scmc-sbs-form", new Object[0]),(selectRow + 1),invOrg.getLocaleString("name"));
			}
		}
		return msg;
	}
}
