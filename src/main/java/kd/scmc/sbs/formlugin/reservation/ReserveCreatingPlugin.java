/*
 * Opens a reservation screen from a list of source bill rows passed as a JSON page parameter,
 * shows each demand row with the inventory balance rows matched to it, and sends the chosen
 * reservations to the ReserveService business service. afterCreateNewData loads the reserve scheme
 * and asks ReserceCreateHelper for demand and inventory data. It then fills the demand entry,
 * followed by the inventory sub-entry under each demand row. Edits to unit or secondary quantities
 * are converted into the other units. The conversion uses the material's unit rate and a secondary
 * rate that is cached in the page cache per demand row while demand rows are filled. The
 * auto-assign button spreads reservable quantities greedily over inventory rows, and the save
 * button checks totals in all three units before dispatching and closing the view.
 */
package kd.scmc.sbs.formlugin.reservation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.sbs.business.reservation.ReserceCreateHelper;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.scmc.sbs.business.reservation.model.ReserveLinkDeamndRow;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSelectRow;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSupplyRow;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.common.consts.ReservePrcType;
import kd.scmc.sbs.common.consts.ReserveType;
import kd.scmc.sbs.common.pagemodel.ImInvacc;

/**
 * 预留建立界面
 *
 */
public class ReserveCreatingPlugin extends AbstractFormPlugin {

	/**
	 * Demand rows; each demand row holds its own inventory sub-entry, read through
	 * getDynamicObjectCollection with KEY_INVACCSUBENTRY.
	 */
	private static final String KEY_DEMANDENTRY = "entryentity";

	private static final String KEY_INVACCSUBENTRY = "invaccsubentry";

	/**
	 * Base quantity already reserved against the source entry, taken from havingreserveentry and
	 * subtracted to get realbaseqty.
	 */
	private static final String KEY_BASERESERVEDQTY = "basereservedqty";

	private static final String KEY_RESERVEDQTY = "reservedqty";

	private static final String KEY_RESERVEDUNIT2NDQTY = "reservedunit2ndqty";

	private static final String KEY_SEQ = "seq";

	private static final String KEY_DEMANDSEQ = "demandseq";

	/**
	 * Base-unit quantity still open for reservation on a demand row: the absolute demand base
	 * quantity minus what is already reserved. Every save and assign check starts from it.
	 */
	private static final String KEY_REALASEQTY = "realbaseqty";

	private static final String KEY_REALQTY = "realqty";

	private static final String KEY_REALUNIT2NDQTY = "realunit2ndqty";

	private static final String KEY_DEMANFORMID = "demandformid";

	private static final String KEY_DEMANDID = "demandinterid";

	private static final String KEY_DEMANDENTRRYID = "demandentryid";

	/**
	 * Inventory balance id of a sub-entry row. It keys the running totals that stop demand rows
	 * from drawing more than one balance holds, and it is sent as both inter id and entry id of
	 * the supply bill.
	 */
	private static final String KEY_INVACCID = "invaccid";

	/**
	 * Base-unit quantity reserved from one inventory row; changeAccQty writes it as the unit
	 * quantity times that row's unit-to-base conversion.
	 */
	private static final String KEY_BASEACTSUPPLYQTY = "reserveaccqty";

	private static final String KEY_RESERVEACCUNITQTY = "reserveaccunitqty";

	private static final String KEY_RESERVEACCUNIT2NDQTY = "reserveaccunit2ndqty";
	private static final String KEY_BTSAVE = "btsave";

	private static final String KEY_BTAUTOASSIGN = "autoassign";

	private static final String KEY_SUPPLYAUXPTY = "supplyauxpty";

	// 是否数量变化了
	private boolean qtyChanged;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click only sees buttons registered here, so a new button key needs adding both here and
		// to its switch.
		this.addClickListeners(KEY_BTSAVE, KEY_BTAUTOASSIGN);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The order of this list fixes the order in which fillDemandEntry tries to fill demand
		// rows.
		String billInfos = getView().getFormShowParameter().getCustomParam("orbillinfo");
		List<ReserveOrBillInfo> orBillInfos = SerializationUtils.fromJsonStringToList(billInfos,
				ReserveOrBillInfo.class);
		// 获取构造需求信息和现存量信息
		ReserveSchemeInfo reserveSchemeInfo = getReserveSchemeInfo();
		Map<String, Object> data = null;
		// An exception from the helper is shown as a notification and the form stays empty, so
		// data is only read after a successful call.
		try {
			data = ReserceCreateHelper.getReserceCreateInfos(orBillInfos, reserveSchemeInfo);
		} catch (Exception exc) {
			getView().showErrorNotification(exc.getMessage());
			return;
		}
		Object reseult = data.get("reserveresult");

		// A non-blank reserveresult is a message from the helper and also leaves the form
		// unfilled.
		if (StringUtils.isNotBlank(reseult)) {
			getView().showErrorNotification(String.valueOf(reseult));
			return;
		}
		if (StringUtils.isNotBlank(data)) {
			IFormView view = this.getView();
			IDataModel model = view.getModel();
			// Both entries are written between beginInit and endInit. Demand rows go in first
			// because fillSubSupplyEntry reads each demand row's entry id to find that row's
			// inventory ids.
			model.beginInit();

			//字段维度,存放预留字段的比率关系
			Map<String, BigDecimal> unitRateMap = new HashMap<>();
			// 填写需求单分录
			fillDemandEntry(data, orBillInfos, reserveSchemeInfo.getColsMap(), model, unitRateMap);

			// 填写现存量分录
			fillSubSupplyEntry(data, model);

			model.endInit();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only button keys are registered for clicks, so the source is cast to Button.
		Button btn = (Button) evt.getSource();
		String opkey = btn.getKey();
		IDataModel model = getView().getModel();
		switch (opkey) {
		case KEY_BTSAVE:
			doSave(model);
			break;
		case KEY_BTAUTOASSIGN:
			doAssign(model);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 字段变动
		String key = e.getProperty().getName();
		// Both indexes are the entries' current rows: the demand row holding the edited cell, and
		// the inventory row inside it.
		int index = this.getModel().getEntryCurrentRowIndex(KEY_DEMANDENTRY);
		int subIndex = this.getModel().getEntryCurrentRowIndex(KEY_INVACCSUBENTRY);
		Object newValue = e.getChangeSet()[0].getNewValue();
		DynamicObject materialDyc = (DynamicObject) this.getModel().getValue("materiel", index);
		DynamicObject baseUnitDyc = (DynamicObject) this.getModel().getValue("demanbasedunit", index);
		DynamicObject unitDyc = (DynamicObject) this.getModel().getValue("demandunit", index);
		// The demand unit-to-base rate is taken from the row's material as stored. The direction
		// check below instead uses the bd_material record that getMaterialByMatBiz loads.
		BigDecimal unitRateConv = ReserveHelper.getUnitRateConv(materialDyc, unitDyc, baseUnitDyc);
		DynamicObjectCollection subDycs = this.getModel().getEntryEntity(KEY_INVACCSUBENTRY);
		DynamicObject subMaterialDyc = null;
		DynamicObject subBaseUnitDyc = null;
		DynamicObject subUnitDyc = null;
		BigDecimal subUnitRateConv = null;
		// Inventory values stay null when the current demand row has no inventory rows; only the
		// two supply quantity cases use them.
		if (subDycs.size() > 0) {
			subMaterialDyc = subDycs.get(subIndex).getDynamicObject("material");
			// The inventory row's material is swapped for its bd_material record before its rate
			// is computed.
			subMaterialDyc = this.getMaterialByMatBiz(subMaterialDyc);
			subBaseUnitDyc = subDycs.get(subIndex).getDynamicObject("baseunit");
			subUnitDyc = subDycs.get(subIndex).getDynamicObject("unit");
			subUnitRateConv = ReserveHelper.getUnitRateConv(subMaterialDyc, subUnitDyc, subBaseUnitDyc);
		}

		materialDyc = this.getMaterialByMatBiz(materialDyc);
		switch (key) {
		case KEY_REALQTY:
			// The flag is set before the helper runs. Any propertyChanged raised by the helper's
			// own setValue calls finds it set and does not convert again.
			if (!qtyChanged) {
				qtyChanged = true;
				changeRealQty(index, (BigDecimal) newValue, materialDyc, unitRateConv);
			}
			break;
		case KEY_REALUNIT2NDQTY:
			if (!qtyChanged) {
				qtyChanged = true;
				changeReal2ndQty(index, (BigDecimal) newValue, materialDyc, unitRateConv);
			}
			break;
		// Supply cases use the inventory row's material and conversion, but the secondary rate
		// cached for the demand row at index.
		case KEY_RESERVEACCUNITQTY:
			if (!qtyChanged) {
				qtyChanged = true;
				changeAccQty(index, subIndex, (BigDecimal) newValue, subDycs, subMaterialDyc, subUnitRateConv);
			}
			break;
		case KEY_RESERVEACCUNIT2NDQTY:
			if (!qtyChanged) {
				qtyChanged = true;
				changeAcc2ndQty(index, subIndex, (BigDecimal) newValue, subDycs, subMaterialDyc, subUnitRateConv);
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Direction "B" (or "C") lets a secondary quantity drive the unit and base quantities. The rate comes
	 * from the demand row, while the direction comes from the inventory row's material.
	 */
	protected void changeAcc2ndQty(int index, int subIndex, BigDecimal newValue, DynamicObjectCollection subDycs,
			DynamicObject subMaterialDyc, BigDecimal subUnitRateConv) {
		// Unless the material has an auxiliary unit and direction B or C, a secondary edit leaves
		// the other quantities alone.
		if (this.checkDir(subMaterialDyc, "B")) {
			BigDecimal unit2ndRate = this.getRateCache(index);
			// Without a cached rate, the unit quantity is zero, and so is the base quantity
			// derived from it.
			BigDecimal subQty = BigDecimal.ZERO;
			if (unit2ndRate.compareTo(BigDecimal.ZERO) != 0) {
				// Rounded half up at the dividend's scale, as in changeAccQty. Example: 2 secondary
				// × rate 6 / conversion 12 gives 1.
				subQty = newValue.multiply(unit2ndRate).divide(subUnitRateConv, 4);
			}
			// The unit quantity is written first; the base quantity is derived from the rounded
			// unit value.
			this.getModel().setValue(KEY_RESERVEACCUNITQTY, subQty, subIndex, index);
			this.getModel().setValue(KEY_BASEACTSUPPLYQTY, subUnitRateConv.multiply(subQty), subIndex, index);
		}
	}

	/**
	 * The base quantity is always rewritten from the unit edit, and the secondary quantity follows
	 * only for direction A or C. Example: 1 unit with conversion 12 and cached rate 6 gives base
	 * 12 and secondary 1 × 12 / 6 = 2. The division rounds half up at the scale of 1 × 12.
	 */
	protected void changeAccQty(int index, int subIndex, BigDecimal newValue, DynamicObjectCollection subDycs,
			DynamicObject subMaterialDyc, BigDecimal subUnitRateConv) {
		this.getModel().setValue(KEY_BASEACTSUPPLYQTY, subUnitRateConv.multiply(newValue), subIndex, index);
		if (this.checkDir(subMaterialDyc, "A")) {
			BigDecimal unit2ndRate = this.getRateCache(index);
			BigDecimal subUnit2ndQty = BigDecimal.ZERO;
			// A zero rate, meaning there is no cache entry for this demand row, writes secondary
			// zero instead of dividing.
			if (unit2ndRate.compareTo(BigDecimal.ZERO) != 0) {
				subUnit2ndQty = newValue.multiply(subUnitRateConv).divide(unit2ndRate, 4);
			}
			this.getModel().setValue(KEY_RESERVEACCUNIT2NDQTY, subUnit2ndQty, subIndex, index);
		}
	}

	/**
	 * Demand-side counterpart of changeAcc2ndQty: it writes realqty and realbaseqty on the demand
	 * row only.
	 */
	protected void changeReal2ndQty(int index, BigDecimal newValue, DynamicObject materialDyc, BigDecimal unitRateConv) {
		if (this.checkDir(materialDyc, "B")) {
			BigDecimal unit2ndRate = this.getRateCache(index);
			BigDecimal realQty = BigDecimal.ZERO;
			if (unit2ndRate.compareTo(BigDecimal.ZERO) != 0) {
				// Rounded like changeAcc2ndQty. Example: 2 secondary × rate 6 / conversion 12
				// gives realqty 1, and then base 12 × 1 = 12.
				realQty = newValue.multiply(unit2ndRate).divide(unitRateConv, 4);
			}
			this.getModel().setValue(KEY_REALQTY, realQty, index);
			this.getModel().setValue(KEY_REALASEQTY, unitRateConv.multiply(realQty), index);
		}
	}

	/**
	 * Demand-side counterpart of changeAccQty. Example: realqty 3 with conversion 12 gives
	 * realbaseqty 36, and with cached rate 6 gives secondary 3 × 12 / 6 = 6.
	 */
	protected void changeRealQty(int index, BigDecimal newValue, DynamicObject materialDyc, BigDecimal unitRateConv) {
		this.getModel().setValue(KEY_REALASEQTY, unitRateConv.multiply(newValue), index);
		if (this.checkDir(materialDyc, "A")) {
			BigDecimal unit2ndRate = this.getRateCache(index);
			BigDecimal unit2ndQty = BigDecimal.ZERO;
			if (unit2ndRate.compareTo(BigDecimal.ZERO) != 0) {
				unit2ndQty = newValue.multiply(unitRateConv).divide(unit2ndRate, 4);
			}
			this.getModel().setValue(KEY_REALUNIT2NDQTY, unit2ndQty, index);
		}
	}

	/**
	 * 校验物料换算方向
	 * 
	 * @param material 物料
	 * @param dir      方向
	 * @return 是否满足方向要求
	 */
	protected boolean checkDir(DynamicObject material, String dir) {
		if (material == null) {
			return false;
		}
		String unitConvertDir = material.getString("unitconvertdir");
		Object auxptyUnitId = material.get("auxptyunit");

		// Both an auxiliary unit and a direction must be present. Direction C passes for A and B
		// alike, so with C either side drives the other.
		boolean isUseAuxptyUnit = auxptyUnitId != null && unitConvertDir != null;

		return isUseAuxptyUnit
				&& (unitConvertDir.equalsIgnoreCase(dir) || "C".equalsIgnoreCase(unitConvertDir));
	}

	private static String getMsgReserveUnitQtyReq() {
		return ResManager.loadKDString("请先录入需求信息-可预留数量", "ReserveCreatingPlugin_0", "scmc-sbs-form",
				new Object[0]);
	}

	/**
	 * Checks run in order: some positive reservable base quantity, no supply total above demand,
	 * then the per-balance and shortfall checks inside saveReserveLink. The view closes only when
	 * all of them pass.
	 */
	private void doSave(IDataModel model) {
		if (checkReserveQty()) {
			this.getView().showErrorNotification(getMsgReserveUnitQtyReq());
			return;
		}

		String msg = checkSupplyOverDemand();
		// checkSupplyOverDemand collects messages for every demand row and returns an empty string
		// when no row is over.
		if (!msg.isEmpty()) {
			this.getView().showMessage(msg);
			return;
		}
		String result = saveReserveLink(model);
		if (StringUtils.isNotBlank(result)) {
			this.getView().showMessage(result);
			return;
		}
		this.getView().close();
	}

	/**
	 * Same precondition as saving. The assignment then overwrites inventory quantities on every
	 * demand row whose reservable quantity is positive.
	 */
	private void doAssign(IDataModel model) {
		if (checkReserveQty()) {
			this.getView().showErrorNotification(getMsgReserveUnitQtyReq());
			return;
		}
		this.getModel().beginInit();

		assignQty(model);
		this.getModel().endInit();
	}

	/**
	 * Returns true, meaning there is nothing to reserve, when no demand row has a positive
	 * realbaseqty. An empty demand entry also returns true.
	 */
	private boolean checkReserveQty() {
		DynamicObjectCollection demandEntry = this.getView().getModel().getEntryEntity(KEY_DEMANDENTRY);
		for (DynamicObject dynamicObject : demandEntry) {
			BigDecimal realDemandQty = dynamicObject.getBigDecimal(KEY_REALASEQTY);
			if (realDemandQty.compareTo(BigDecimal.ZERO) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One list of running totals is shared by all demand rows and all three units. A balance used
	 * by an earlier row offers only its remainder to later rows. Example: 10 available, row 1
	 * takes 8, so row 2 with demand 5 gets 2.
	 */
	private void assignQty(IDataModel model) {
		// 计算需求单中剩余的可预留数量，进行分配
		DynamicObjectCollection demandEntry = model.getEntryEntity(KEY_DEMANDENTRY);
		List<Map<String, Object>> lstMap = new ArrayList<>();
		for (int i = 0; i < demandEntry.size(); i++) {
			DynamicObject demand = demandEntry.get(i);
			// 将分录指向到第i行
			getModel().setEntryCurrentRowIndex(KEY_DEMANDENTRY, i);
			// 需求行关联的供应信息
			DynamicObjectCollection supplyDycs = demand.getDynamicObjectCollection(KEY_INVACCSUBENTRY);
			// 填充基本单位预留数量
			setSupplyQty(lstMap, i, demand.getBigDecimal(KEY_REALASEQTY), KEY_BASEACTSUPPLYQTY, "avbbaseqty",
					supplyDycs);
			// 填充库存单位预留数量
			setSupplyQty(lstMap, i, demand.getBigDecimal(KEY_REALQTY), KEY_RESERVEACCUNITQTY, "avbqty",
					supplyDycs);
			// 填充辅助单位预留数量
			setSupplyQty(lstMap, i, demand.getBigDecimal(KEY_REALUNIT2NDQTY), KEY_RESERVEACCUNIT2NDQTY,
					"avbqty2nd", supplyDycs);

		}
		// Refreshes the inventory grid so the quantities written during init appear.
		this.getView().updateView(KEY_INVACCSUBENTRY);
	}

	/**
	 * Greedy fill in inventory row order. Example: a demand of 8 over rows offering 5 and 10
	 * writes 5, then 3, then 0 to any further row. A demand of zero or less writes nothing, so
	 * earlier values stay.
	 */
	protected void setSupplyQty(List<Map<String, Object>> lstMap, int entryIndex, BigDecimal realDemandQty,
			String supplyQtyf, String avbSupplyf, DynamicObjectCollection supplyDycs) {
		if (realDemandQty.compareTo(BigDecimal.ZERO) > 0) {
			for (int j = 0; j < supplyDycs.size(); j++) {
				DynamicObject supplyDyc = supplyDycs.get(j);
				BigDecimal assignQty = getAssignQty(realDemandQty, supplyDyc, avbSupplyf, lstMap);
				// Writes into inventory row j under demand row entryIndex.
				this.getModel().setValue(supplyQtyf, assignQty, j, entryIndex);
				realDemandQty = realDemandQty.subtract(assignQty);
				// The remainder never drops below zero, so every later row is written, with zero once
				// the demand is covered: a re-run clears what an earlier run left there.
				if (realDemandQty.compareTo(BigDecimal.ZERO) < 0) {
					break;
				}
			}
		}
	}

	private static String getMsgReserveBaseUnit() {
		return ResManager.loadKDString("(基本单位)", "ReserveCreatingPlugin_1", "scmc-sbs-form", new Object[0]);
	}

	private static String getMsgReserveUnit() {
		return ResManager.loadKDString("(计量单位)", "ReserveCreatingPlugin_2", "scmc-sbs-form", new Object[0]);
	}

	private static String getMsgReserveUnit2nd() {
		return ResManager.loadKDString("(辅助单位)", "ReserveCreatingPlugin_3", "scmc-sbs-form", new Object[0]);
	}

	private static String getMsgReserveReqGtInfo() {
		return ResManager.loadKDString(
				"需求信息第%s行预留的可预留数量大于供应信息-预留数量，请调整需求信息-可预留数量。\r\n",
				"ReserveCreatingPlugin_4", "scmc-sbs-form", new Object[0]);
	}

	private static String getMsgReserveReqGtBaseUnitInfo() {
		return ResManager.loadKDString(
				"需求信息第%s行预留的可预留数量(基本单位)大于供应信息-预留数量(基本单位)，请调整需求信息-可预留数量(基本单位)。\r\n",
				"ReserveCreatingPlugin_5", "scmc-sbs-form", new Object[0]);
	}

	private static String getMsgReserveReqUnit2ndInfo() {
		return ResManager.loadKDString(
				"需求信息第%s行预留的可预留数量(辅助单位)大于供应信息-预留数量(辅助单位)，请调整需求信息-可预留数量(辅助单位)。\r\n",
				"ReserveCreatingPlugin_6", "scmc-sbs-form", new Object[0]);
	}

	/**
	 * Returns the first error message found, or null after dispatching; doSave treats null as
	 * success. lstMap spans all demand rows, so two rows reserving from one inventory balance are
	 * checked together against its available quantity.
	 */
	private String saveReserveLink(IDataModel model) {
		// 预留建立信息行
		List<ReserveLinkSelectRow> lstReserveLinkSelectRow = new ArrayList<>();

		DynamicObjectCollection demandEntry = model.getEntryEntity(KEY_DEMANDENTRY);
		List<Map<String, Object>> lstMap = new ArrayList<>();
		// 获取每一行需求单的数据，以及每一行需求单所关联的现存量信息
		for (int i = 0; i < demandEntry.size(); i++) {
			DynamicObject demand = demandEntry.get(i);
			BigDecimal realDemandQty = demand.getBigDecimal(KEY_REALASEQTY);
			BigDecimal realDemandUnitQty = demand.getBigDecimal(KEY_REALQTY);
			BigDecimal realDemand2ndQty = demand.getBigDecimal(KEY_REALUNIT2NDQTY);

			// 如果不预留的话，行不生成
			boolean notRes = realDemandQty.compareTo(BigDecimal.ZERO) <= 0
					&& realDemandUnitQty.compareTo(BigDecimal.ZERO) <= 0
					&& realDemand2ndQty.compareTo(BigDecimal.ZERO) <= 0;
			// A demand row with no positive quantity in any unit is left out of the request
			// entirely.
			if (notRes) {
				continue;
			}
			// 填充预留建立信息对象
			ReserveLinkSelectRow selectRow = new ReserveLinkSelectRow();
			// 需求信息
			setReserveLinkDeamndRow(demand, selectRow.getDemand());
			// 拿出现存量预留信息数据包
			model.setEntryCurrentRowIndex(KEY_DEMANDENTRY, i);
			// 供应量的方式为：供应量 = 预留数量
			BigDecimal realSupplyQty = BigDecimal.ZERO;
			BigDecimal realSupplyUnitQty = BigDecimal.ZERO;
			BigDecimal realSupply2ndQty = BigDecimal.ZERO;

			DynamicObjectCollection supplyCol = demand.getDynamicObjectCollection(KEY_INVACCSUBENTRY);
			for (int j = 0; j < supplyCol.size(); j++) {
				DynamicObject supply = supplyCol.get(j);
				BigDecimal realSubSupplyQty = supply.getBigDecimal(KEY_BASEACTSUPPLYQTY);
				BigDecimal realSubSupplyUnitQty = supply.getBigDecimal(KEY_RESERVEACCUNITQTY);
				BigDecimal realSubSupply2ndQty = supply.getBigDecimal(KEY_RESERVEACCUNIT2NDQTY);

				// 如果该供应信息不要预留的话，不做处理
				boolean notResSupply = realSubSupplyQty.compareTo(BigDecimal.ZERO) <= 0
						&& realSubSupplyUnitQty.compareTo(BigDecimal.ZERO) <= 0
						&& realSubSupply2ndQty.compareTo(BigDecimal.ZERO) <= 0;
				// Inventory rows with no positive reserved quantity add nothing to the totals and
				// produce no supply row.
				if (notResSupply) {
					continue;
				}

				// 计算供应量
				realSupplyQty = realSupplyQty.add(realSubSupplyQty);
				realSupplyUnitQty = realSupplyUnitQty.add(realSubSupplyUnitQty);
				realSupply2ndQty = realSupply2ndQty.add(realSubSupply2ndQty);

				// 检查现存量的可用（锁），合计是否超出
				Map<String, Object> baseChk = validateSameSupplyIsOver(lstMap, supply, i, j, KEY_BASEACTSUPPLYQTY,
						"avbbaseqty");
				Map<String, Object> unitChk = validateSameSupplyIsOver(lstMap, supply, i, j, KEY_RESERVEACCUNITQTY,
						"avbqty");
				Map<String, Object> unit2ndChk = validateSameSupplyIsOver(lstMap, supply, i, j,
						KEY_RESERVEACCUNIT2NDQTY, "avbqty2nd");
				// All three units are checked before any message is returned. One reply can
				// therefore name base, unit and secondary overruns together, each followed by its
				// unit label.
				StringBuilder msgBuilder = new StringBuilder();
				Object errormsg = baseChk.get("errormsg");
				if (errormsg != null) {
					msgBuilder.append(errormsg).append(getMsgReserveBaseUnit());
				}
				errormsg = unitChk.get("errormsg");
				if (errormsg != null) {
					msgBuilder.append(errormsg).append(getMsgReserveUnit());
				}
				errormsg = unit2ndChk.get("errormsg");
				if (errormsg != null) {
					msgBuilder.append(errormsg).append(getMsgReserveUnit2nd());
				}
				if (msgBuilder.length() > 0) {
					return msgBuilder.toString();
				}
				ReserveLinkSupplyRow supplyRow = new ReserveLinkSupplyRow();
				setReserveLinkSupplyRow(supply, supplyRow);
				selectRow.getSupplyRows().add(supplyRow);
			}
			StringBuilder msgBuilder = new StringBuilder();
			// This rejects supply totals below demand in any unit; checkSupplyOverDemand has
			// already rejected totals above it. Row numbers in the messages are 1-based.
			if (realDemandUnitQty.compareTo(realSupplyUnitQty) > 0) {
				msgBuilder.append(String.format(getMsgReserveReqGtInfo(), i + 1));
			}
			if (realDemandQty.compareTo(realSupplyQty) > 0) {
				msgBuilder.append(String.format(getMsgReserveReqGtBaseUnitInfo(), i + 1));
			}
			if (realDemand2ndQty.compareTo(realSupply2ndQty) > 0) {
				msgBuilder.append(String.format(getMsgReserveReqUnit2ndInfo(), i + 1));
			}
			if (msgBuilder.length() > 0) {
				return msgBuilder.toString();
			}
			lstReserveLinkSelectRow.add(selectRow);
		}
		// The collected rows go to ReserveService in one call. If every demand row was skipped,
		// the list is sent empty.
		DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "onReserveViewCreating",
				new Object[] { lstReserveLinkSelectRow });
		return null;
	}

	/**
	 * Missing references become 0L. The inventory balance id stands as both inter id and entry id
	 * of the supply bill, whose form id comes from ImInvacc.getBalTb().
	 */
	private void setReserveLinkSupplyRow(DynamicObject supply, ReserveLinkSupplyRow supplyRow) {
		supplyRow.setSupplyOrgID(getDynamicPk(supply, "org", 0l));
		supplyRow.setReservePcType(ReservePrcType.RESERVE.getNumber());
		supplyRow.setBaseSupplyQty(supply.getBigDecimal(KEY_BASEACTSUPPLYQTY));
		supplyRow.setBaseSupplyUnitID(getDynamicPk(supply, "baseunit", 0l));
		supplyRow.setSupplyQty(supply.getBigDecimal(KEY_RESERVEACCUNITQTY));
		supplyRow.setSupplyUnitID(getDynamicPk(supply, "unit", 0l));
		supplyRow.setSupply2ndQty(supply.getBigDecimal(KEY_RESERVEACCUNIT2NDQTY));
		supplyRow.setSupplyUnit2ndID(getDynamicPk(supply, "unit2nd", 0l));
		supplyRow.setSupplyAuxpropID(getDynamicPk(supply, KEY_SUPPLYAUXPTY, 0l));
		supplyRow.setSupplyDate(supply.getDate("producedate"));
		supplyRow.setSupplyLotNumber(supply.getString("lotnumber"));
		supplyRow.setSupplyStockID(getDynamicPk(supply, "warehouse", 0l));
		supplyRow.setSupplyStockLocID(getDynamicPk(supply, "location", 0l));
		ReserveOrBillInfo supplyOrBillInfo = supplyRow.getSupplyBillInfo();
		supplyOrBillInfo.setFormId(ImInvacc.getBalTb());
		supplyOrBillInfo.setInterID((String) supply.get(KEY_INVACCID));
		supplyOrBillInfo.setEntryID((String) supply.get(KEY_INVACCID));
	}

	/**
	 * Sends the demand row as a bill reservation. Missing references become 0L, except the form
	 * id, which falls back to an empty string.
	 */
	private void setReserveLinkDeamndRow(DynamicObject demand, ReserveLinkDeamndRow demnadRow) {
		demnadRow.setDemandOrgID(getDynamicPk(demand, "demandorg", 0l));
		demnadRow.setDemandDate(demand.getDate("demanddate"));
		demnadRow.setDemandSeq(demand.getLong(KEY_DEMANDSEQ));
		demnadRow.setDemandMaterialID(getDynamicPk(demand, "materiel", 0l));
		demnadRow.setBaseUnitId(getDynamicPk(demand, "demanbasedunit", 0l));
		demnadRow.setBaseDemandQty(demand.getBigDecimal(KEY_REALASEQTY));
		demnadRow.setUnitId(getDynamicPk(demand, "demandunit", 0l));
		demnadRow.setDemandQty(demand.getBigDecimal(KEY_REALQTY));
		demnadRow.setUnit2ndId(getDynamicPk(demand, "demandunit2nd", 0l));
		demnadRow.setDemand2ndQty(demand.getBigDecimal(KEY_REALUNIT2NDQTY));
		demnadRow.setReserveType(ReserveType.BILLRESERVE.getNumber());
		demnadRow.setReservecust(getDynamicPk(demand, "reservecust", 0l));
		demnadRow.setReveredept(getDynamicPk(demand, "reveredept", 0l));
		demnadRow.setReserveoperate(getDynamicPk(demand, "reserveoperate", 0l));
		ReserveOrBillInfo demandOrBillInfo = demnadRow.getDemandInfo();
		demandOrBillInfo.setBillNo((String) demand.get("demandnumber"));
		demandOrBillInfo.setEntryID((String) demand.get(KEY_DEMANDENTRRYID));
		demandOrBillInfo.setInterID((String) demand.get(KEY_DEMANDID));
		demandOrBillInfo.setFormId(getDynamicPk(demand, KEY_DEMANFORMID, ""));
	}

	/**
	 * Returns the referenced object's primary key, or the given default when the reference is
	 * empty.
	 */
	private <T> T getDynamicPk(DynamicObject obj, String key, T t) {
		if (ObjectUtils.isEmpty(obj.getDynamicObject(key))) {
			return t;
		}
		return (T) obj.getDynamicObject(key).getPkValue();
	}

	private static String getMsgReserveInfoResetKey() {
		return ResManager.loadKDString(
				"从需求信息第%1$s行开始，对供应信息第%2$s行同一供应单据的预留已超过了该单据的供应量，请重新设值。", "ReserveCreatingPlugin_7",
				"scmc-sbs-form", new Object[0]);
	}

	/**
	 * The first time an inventory id is seen, its quantity is recorded and a fresh map is
	 * returned. When it is seen again, the new quantity is added to the recorded running total and
	 * compared with this row's available field, and an "errormsg" is put on the shared map entry.
	 * Example: 40 + 35 against 60 available is over.
	 */
	private Map<String, Object> validateSameSupplyIsOver(List<Map<String, Object>> lstMAP, DynamicObject supply, int i,
			int j, String supplyResQtyf, String avbQtyf) {
		Map<String, Object> result = null;
		String supplyID = supply.getString(KEY_INVACCID);
		BigDecimal realSubSupplyQty = supply.getBigDecimal(supplyResQtyf);
		for (Map<String, Object> item : lstMAP) {
			if (String.valueOf(item.get(KEY_INVACCID)).equals(supplyID)) {
				if (item.get(supplyResQtyf) == null) {
					continue;
				}
				// 检查单据供应量可用量是否超出
				BigDecimal sumSupplyQty = ((BigDecimal) item.get(supplyResQtyf)).add(realSubSupplyQty);
				if (sumSupplyQty.compareTo((BigDecimal) supply.get(avbQtyf)) > 0) {
					item.put("errormsg", String.format(getMsgReserveInfoResetKey(), i + 1, j + 1));
				}
				// 记录供应量的数据
				item.put(supplyResQtyf, sumSupplyQty);
				result = item;
				return result;
			}
		}
		result = new HashMap<>();
		result.put(KEY_INVACCID, supplyID);
		result.put(supplyResQtyf, realSubSupplyQty);
		lstMAP.add(result);
		return result;
	}

	/**
	 * Keeps only the matched ids that also have loaded inventory data, in their matched order. A
	 * null list gives an empty list, and duplicates are kept.
	 */
	private List<Object> getIds(List<Object> invaccIds, Set<Object> accIds) {
		List<Object> ids = new ArrayList<Object>();
		if (invaccIds != null) {
			for (Object id : invaccIds) {
				if (accIds.contains(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * 填充现存量分录
	 * 
	 * @param infos
	 */
	private void fillSubSupplyEntry(Map<String, Object> infos, IDataModel model) {

		// invaccinfos maps inventory ids to loaded balance records; billmatchinvacc maps demand
		// entry ids to their matched inventory ids.
		Map<Object, DynamicObject> lstInaccInfoMap = (Map<Object, DynamicObject>) infos.get("invaccinfos");
		List<DynamicObject> lstInaccInfos = new ArrayList<>(lstInaccInfoMap.values());
		Set<Object> accIds = lstInaccInfoMap.keySet();
		Map<Object, List<Object>> matchInvaccs = (Map<Object, List<Object>>) infos.get("billmatchinvacc");

		DynamicObjectCollection parCol = model.getEntryEntity(KEY_DEMANDENTRY);

		for (int i = 0; i < parCol.size(); i++) {
			// Selecting the demand row first makes batchCreateNewEntryRow create the inventory
			// rows under this demand row.
			model.setEntryCurrentRowIndex(KEY_DEMANDENTRY, i);
			Long billEntryId = parCol.get(i).getLong(KEY_DEMANDENTRRYID);
			List<Object> invaccIds = matchInvaccs.get(billEntryId);
			invaccIds = getIds(invaccIds, accIds);
			// Demand rows without any loaded matched inventory get no inventory rows.
			if (ObjectUtils.isEmpty(invaccIds)) {
				continue;
			}
			int count = invaccIds.size();
			model.batchCreateNewEntryRow(KEY_INVACCSUBENTRY, count);
			for (int j = 0; j < count; j++) {
				String accId = invaccIds.get(j).toString();
				Optional<DynamicObject> defaultObj = lstInaccInfos.stream()
						.filter(p -> p.getPkValue().toString().equals(accId)).findFirst();
				if (!defaultObj.isPresent()) {
					break;
				}
				DynamicObject invacc = defaultObj.get();
				model.setValue("baseqty", invacc.getBigDecimal("baseqty"), j, i);
				// The locked quantity is the part of the balance that is not available. Example:
				// base 100 with 70 available shows 30 locked. The same split is made for unit and
				// secondary quantities.
				BigDecimal reserveQty = invacc.getBigDecimal("baseqty")
						.subtract(invacc.getBigDecimal("avbbaseqty"));
				model.setValue("lockbaseqty", reserveQty, j, i);
				model.setValue("avbbaseqty", invacc.getBigDecimal("avbbaseqty"), j, i);
				model.setValue("qty", invacc.getBigDecimal("qty"), j, i);
				BigDecimal reserveUnitQty = invacc.getBigDecimal("qty")
						.subtract(invacc.getBigDecimal("avbqty"));
				model.setValue("lockqty", reserveUnitQty, j, i);
				model.setValue("avbqty", invacc.getBigDecimal("avbqty"), j, i);
				model.setValue("qty2nd", invacc.getBigDecimal("qty2nd"), j, i);
				BigDecimal reserve2ndQty = invacc.getBigDecimal("qty2nd")
						.subtract(invacc.getBigDecimal("avbqty2nd"));
				model.setValue("lockqty2nd", reserve2ndQty, j, i);
				model.setValue("avbqty2nd", invacc.getBigDecimal("avbqty2nd"), j, i);
				model.setValue("baseunit", invacc.getDynamicObject("baseunit"), j, i);
				model.setValue("unit", invacc.getDynamicObject("unit"), j, i);
				model.setValue("unit2nd", invacc.getDynamicObject("unit2nd"), j, i);
				model.setValue("org", invacc.getDynamicObject("org"), j, i);
				// The balance stores its lot under lotnum; the sub-entry field is lotnumber, which
				// setReserveLinkSupplyRow reads back.
				model.setValue("lotnumber", invacc.getString("lotnum"), j, i);
				model.setValue("warehouse", invacc.getDynamicObject("warehouse"), j, i);
				model.setValue("location", invacc.getDynamicObject("location"), j, i);
				model.setValue("invstatus", invacc.getDynamicObject("invstatus"), j, i);
				model.setValue("project", invacc.getDynamicObject("project"), j, i);
				model.setValue("producedate", invacc.getDate("producedate"), j, i);
				model.setValue("expirydate", invacc.getDate("expirydate"), j, i);
				model.setValue("invtype", invacc.getDynamicObject("invtype"), j, i);
				model.setValue("ownertype", invacc.getString("ownertype"), j, i);
				model.setValue("owner", invacc.getDynamicObject("owner"), j, i);
				model.setValue("keepertype", invacc.getString("keepertype"), j, i);
				model.setValue("keeper", invacc.getDynamicObject("keeper"), j, i);
				model.setValue("material", invacc.getDynamicObject("material"), j, i);
				model.setValue(KEY_SUPPLYAUXPTY, invacc.getDynamicObject("auxpty"), j, i);
				// The balance id that assignQty, the save checks and the supply bill info all key
				// on.
				model.setValue(KEY_INVACCID, invacc.getPkValue(), j, i);
			}
		}

	}

	/**
	 * 填充需求单信息
	 * 
	 * @param infos
	 */
	private void fillDemandEntry(Map<String, Object> infos, List<ReserveOrBillInfo> orBillInfos,
			Map<String, String> paramSetting, IDataModel model, Map<String, BigDecimal> unitRateMap) {
		// orbilldymicobjs holds the loaded source bills; havingreserveentry holds quantities
		// already reserved, keyed by entry id plus a comma and a field suffix.
		List<DynamicObject> lstDemandInfos = (List<DynamicObject>) infos.get("orbilldymicobjs");
		Map<String, BigDecimal> mapHaveRserve = (Map<String, BigDecimal>) infos.get("havingreserveentry");
		int count = orBillInfos.size();
		// One row per input is created before any input is checked. Filled rows are packed from
		// the top through row, so each skipped input leaves a created row unfilled after the
		// filled ones.
		model.batchCreateNewEntryRow(KEY_DEMANDENTRY, count);
		Map<String, DynamicObject> lstDemandInfoMap = new HashMap<String, DynamicObject>(lstDemandInfos.size());
		for (DynamicObject lstDemandInfo : lstDemandInfos) {
			lstDemandInfoMap.put(lstDemandInfo.getPkValue().toString(), lstDemandInfo);
		}
		Map<Object, List<Object>> matchInvaccs = (Map<Object, List<Object>>) infos.get("billmatchinvacc");
		// If nothing matched any inventory, this returns with every created row empty.
		if (matchInvaccs == null || matchInvaccs.isEmpty()) {
			return;
		}
		int row = 0;
		// 填充的行，需与数据包中套匹配的现存量信息对应
		for (int i = 0; i < count; i++) {
			ReserveOrBillInfo orBillInfo = orBillInfos.get(i);

			// Source bills are matched by primary key string against each input's inter id;
			// entries are matched the same way against its entry id.
			DynamicObject demandinfo = lstDemandInfoMap.get(orBillInfo.getInterID());
			if (demandinfo == null) {
				continue;
			}
			DynamicObjectCollection entrys = demandinfo.getDynamicObjectCollection(paramSetting.get("billentry"));
			DynamicObject item = null;
			Optional<DynamicObject> first = entrys.stream()
					.filter(p -> p.getPkValue().toString().equals(orBillInfo.getEntryID())).findFirst();
			if (first.isPresent()) {
				item = first.get();
			} else {
				continue;
			}

			// Entries with no matched inventory get no demand row.
			if (!matchInvaccs.containsKey(item.getPkValue())) {
				continue;
			}
			String entryId = String.valueOf(item.getPkValue());

			// Already reserved quantities are written first because the reservable quantities
			// below subtract them.
			model.setValue(KEY_BASERESERVEDQTY, mapHaveRserve.get(entryId + "," + "reservebaseqty"), row);
			model.setValue(KEY_RESERVEDQTY, mapHaveRserve.get(entryId + "," + "reserveqty"), row);
			model.setValue(KEY_RESERVEDUNIT2NDQTY,
					mapHaveRserve.get(entryId + "," + "reserveunit2ndqty"), row);

			model.setValue(KEY_DEMANDID, demandinfo.getPkValue(), row);
			model.setValue(KEY_DEMANDENTRRYID, entryId, row);
			model.setValue(KEY_DEMANDSEQ, item.getInt("seq"), row);
			model.setValue(KEY_DEMANFORMID, demandinfo.getDataEntityType().getName(), row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demandorg", row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demanddate", row);
			// 添加预留客户维度
			setDemandEntry(model, demandinfo, item, paramSetting, "reservecust", row);
			// 添加预留部门维度
			setDemandEntry(model, demandinfo, item, paramSetting, "reveredept", row);

			// 添加预留操作员维度
			setDemandEntry(model, demandinfo, item, paramSetting, "reserveoperate", row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demandnumber", row);
			// Mapping materiel also caches this row's secondary rate, which the quantity handlers
			// read later by row index.
			setDemandEntry(model, demandinfo, item, paramSetting, "materiel", row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demanbasedunit", row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demandbaseunitqty", row);
			// The reservable base quantity is the absolute demand minus what is already reserved.
			// Example: demand -50 with 20 reserved gives 30. The demand is read back from the
			// model, so it must be written just before.
			model.setValue(KEY_REALASEQTY,
					getBigDeciamlAbs((BigDecimal) model.getValue("demandbaseunitqty", row))
							.subtract((BigDecimal) model.getValue(KEY_BASERESERVEDQTY, row)),
					row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demandunit", row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demandqty", row);
			model.setValue(KEY_REALQTY, getBigDeciamlAbs((BigDecimal) model.getValue("demandqty", row))
					.subtract((BigDecimal) model.getValue(KEY_RESERVEDQTY, row)), row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demandunit2nd", row);
			setDemandEntry(model, demandinfo, item, paramSetting, "demandunit2ndqty", row);
			model.setValue(KEY_REALUNIT2NDQTY,
					getBigDeciamlAbs((BigDecimal) model.getValue("demandunit2ndqty", row))
							.subtract((BigDecimal) model.getValue(KEY_RESERVEDUNIT2NDQTY, row)),
					row);
			setDemandEntry(model, demandinfo, item, paramSetting, "auxpty", row);
			row++;

		}
	}

	private void setDemandEntry(IDataModel model, DynamicObject demandinfo, DynamicObject demandEntryinfo,
			Map<String, String> paramSetting, String setValueKey, int i) {
		// paramSetting maps each form field to a source path; its billentry value names the entry
		// collection.
		String entryKey = paramSetting.get("billentry");
		String mapKey = paramSetting.get(setValueKey);
		if (ObjectUtils.isEmpty(mapKey)) {
			return;
		}
		// A path containing the entry name is read from the entry row by its last segment; any
		// other path is read from the bill head as given. Example: with entry name billentry,
		// billentry.qty reads qty from the entry row.
		if (mapKey.contains(entryKey)) {
			String[] key = mapKey.split("\\.");
			String field = key[key.length - 1];
			Object setValue;
			// 物料需缓存辅助单位换算率，并转换为主物料
			if (setValueKey.equals("materiel")) {
				// The material is read with only the entry prefix stripped. Its secondary rate is
				// cached for this row before the value is replaced by
				// ReserveHelper.getMasterMaterial's result.
				setValue = demandEntryinfo.get(mapKey.replace(entryKey + ".", ""));
				setUnit2ndRate((DynamicObject) setValue, i);
				setValue = ReserveHelper.getMasterMaterial((DynamicObject) setValue);
				
			} else {
				setValue = demandEntryinfo.get(field);
			}
			// Entry decimals are stored as absolute values, so negative source quantities show as
			// positive; head values are stored unchanged.
			if (setValue instanceof BigDecimal) {
				model.setValue(setValueKey, ((BigDecimal) setValue).abs(), i);
			} else {
				model.setValue(setValueKey, setValue, i);
			}
			
		} else {
			model.setValue(setValueKey, demandinfo.get(mapKey), i);
		}
	}

	/**
	 * The running total assigned from this inventory id is kept per field. Example: 10 available
	 * with 4 recorded and a demand of 8 allows 6, and the total becomes 10. An id seen for the
	 * first time gets min(demand, available).
	 */
	private BigDecimal getAssignQty(BigDecimal demandQty, DynamicObject supplyDyc, String avbSupplyf,
			List<Map<String, Object>> lstMap) {
		// The first map for this id that holds this field decides. Remaining availability is
		// capped by demand, and zero is returned once the recorded total has reached availability.
		BigDecimal supplyQty = supplyDyc.getBigDecimal(avbSupplyf);
		String supplyId = (String) supplyDyc.get(KEY_INVACCID);
		for (Map<String, Object> item : lstMap) {

			BigDecimal hasAssignQty = (BigDecimal) item.get(avbSupplyf);
			if (hasAssignQty == null) {
				continue;
			}
			if (!String.valueOf(item.get(KEY_INVACCID)).equals(supplyId)) {
				continue;
			}
			if (supplyQty.compareTo(hasAssignQty) > 0) {
				BigDecimal canAssignQty = supplyQty.subtract(hasAssignQty);
				BigDecimal assignQty;
				if (demandQty.compareTo(canAssignQty) > 0) {
					assignQty = canAssignQty;
				} else {
					assignQty = demandQty;
				}
				item.put(avbSupplyf, hasAssignQty.add(assignQty));
				return assignQty;
			} else {
				return BigDecimal.ZERO;
			}
		}

		// An id without a map for this field gets a new map holding only this field, so lstMap can
		// hold one map per id per field.
		Map<String, Object> map = new HashMap<>();
		map.put(KEY_INVACCID, supplyId);
		lstMap.add(map);
		BigDecimal assignQty;
		if (demandQty.compareTo(supplyQty) > 0) {
			assignQty = supplyQty;
		} else {
			assignQty = demandQty;
		}
		map.put(avbSupplyf, assignQty);
		return assignQty;
	}

	/**
	 * The scheme id comes from the reservescheme page parameter; the scheme's column mapping feeds
	 * setDemandEntry.
	 */
	private ReserveSchemeInfo getReserveSchemeInfo() {
		String schemeId = getView().getFormShowParameter().getCustomParam("reservescheme");
		DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "sbs_reserve_st");
		return new ReserveSchemeInfo(schemeObj);
	}

	private static String getMsgReserveReqQtyResetKey() {
		return ResManager.loadKDString("需求信息第%s行，设置的供应“预留数量”总和大于需求“可预留数量”，请重新设值。",
				"ReserveCreatingPlugin_8", "scmc-sbs-form", new Object[0]);
	}

	private static String getMsgReserveReqBaseQtyResetKey() {
		return ResManager.loadKDString(
				"需求信息第%s行，设置的供应“预留数量(基本单位)”总和大于需求“可预留数量(基本单位)”，请重新设值。",
				"ReserveCreatingPlugin_9", "scmc-sbs-form", new Object[0]);
	}

	private static String getMsgReserveReqUnit2ndResetKey() {
		return ResManager.loadKDString("需求信息第%s行，设置的供应“预留数量(辅助单位)”总和大于需求“可预留数量(辅助单位)”，请重新设值。",
				"ReserveCreatingPlugin_10", "scmc-sbs-form", new Object[0]);
	}

	/**
	 * Subtracts every inventory row's reserved quantities from the demand row's reservable ones
	 * and reports each unit that goes below zero, for every demand row. Example: demand 10 with
	 * supply rows of 6 and 5 leaves -1 and adds that row's message.
	 */
	protected String checkSupplyOverDemand() {
		StringBuilder msgBuilder = new StringBuilder();
		DynamicObjectCollection demandEntry = this.getView().getModel().getEntryEntity(KEY_DEMANDENTRY);

		for (int i = 0; i < demandEntry.size(); i++) {

			BigDecimal realDemandQty = demandEntry.get(i).getBigDecimal(KEY_REALASEQTY);
			BigDecimal realDemandUnitQty = demandEntry.get(i).getBigDecimal(KEY_REALQTY);
			BigDecimal realDemand2ndQty = demandEntry.get(i).getBigDecimal(KEY_REALUNIT2NDQTY);
			getModel().setEntryCurrentRowIndex(KEY_DEMANDENTRY, i);
			DynamicObjectCollection supplyDycs = demandEntry.get(i)
					.getDynamicObjectCollection(KEY_INVACCSUBENTRY);
			for (int j = 0; j < supplyDycs.size(); j++) {
				realDemandQty = realDemandQty
						.subtract(supplyDycs.get(j).getBigDecimal(KEY_BASEACTSUPPLYQTY));
				realDemandUnitQty = realDemandUnitQty
						.subtract(supplyDycs.get(j).getBigDecimal(KEY_RESERVEACCUNITQTY));
				realDemand2ndQty = realDemand2ndQty
						.subtract(supplyDycs.get(j).getBigDecimal(KEY_RESERVEACCUNIT2NDQTY));
			}
			if (realDemandUnitQty.compareTo(BigDecimal.ZERO) < 0) {
				msgBuilder.append(String.format(getMsgReserveReqQtyResetKey() + "\r\n", i + 1));
			}
			if (realDemandQty.compareTo(BigDecimal.ZERO) < 0) {
				msgBuilder.append(String.format(getMsgReserveReqBaseQtyResetKey() + "\r\n", i + 1));
			}

			if (realDemand2ndQty.compareTo(BigDecimal.ZERO) < 0) {
				msgBuilder.append(String.format(getMsgReserveReqUnit2ndResetKey() + "\r\n", i + 1));
			}

		}

		return msgBuilder.toString();
	}

	/**
	 * Caches, per demand row, the rate between the master material's auxiliary unit and base unit
	 * as a string in the page cache, where getRateCache reads it. Rows whose material lacks either
	 * unit or a rate get no entry, so their secondary conversions yield zero.
	 */
	private void setUnit2ndRate(DynamicObject material, int row) {
		DynamicObject masterMaterial = getMaterialByMatBiz(material);
		if (masterMaterial == null)
			return;
		DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
		if (baseUnit == null || auxptyUnit == null)
			return;
		BigDecimal unit2ndRate = ReserveHelper.getUnitRateConv(masterMaterial, auxptyUnit, baseUnit);
		if (unit2ndRate == null) {
			return;
		}
		getPageCache().put("unit2ndrate_" + row, unit2ndRate.toString());
	}

	/**
	 * Inventory, purchase and sales information records are resolved to bd_material through
	 * masterid. Any other material is reloaded as bd_material by its own id. Both paths use the
	 * cached loader.
	 */
	private DynamicObject getMaterialByMatBiz(DynamicObject material) {
		if (material == null) {
			return null;
		}
		
		String entityName = material.getDataEntityType().getName();
		if ("bd_materialinventoryinfo".equals(entityName) || "bd_materialpurchaseinfo".equals(entityName)
				|| "bd_materialsalinfo".equals(entityName)) {
			QFilter qFilter1 = new QFilter("id", "=", material.getDynamicObject("masterid").getPkValue());
			material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] { qFilter1 });
		}else {
			QFilter qFilter1 = new QFilter("id", "=", material.getPkValue());
			material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] { qFilter1 });
		}
		return material;
	}

	/**
	 * 返回缓存中的辅助单位换算率
	 */
	private BigDecimal getRateCache(int row) {
		// Returns zero when the row has no cached rate, which callers take to mean no secondary
		// conversion.
		String rateCache = getPageCache().get("unit2ndrate_" + row);
		BigDecimal unit2ndRate = BigDecimal.ZERO;
		if (StringUtils.isBlank(rateCache)) {
			return unit2ndRate;
		}
		unit2ndRate = new BigDecimal(rateCache);
		// In changeAcc2ndQty and changeReal2ndQty the rate is part of the dividend, so this scale
		// of 10 carries at least ten decimals into the rounded quotient.
		unit2ndRate = unit2ndRate.setScale(10);
		return unit2ndRate;
	}

	/**
	 * Null becomes zero so that subtracting the reserved quantity can proceed.
	 */
	private BigDecimal getBigDeciamlAbs(BigDecimal value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value.abs();
	}

}
