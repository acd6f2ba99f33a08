/*
 * Provides a repair form for serial-number master records of entity bd_snmainfile. Picked records
 * are loaded into an entry grid that shows their stored counters and status beside editable
 * copies, and editing any copied counter recomputes a proposed status through
 * SNMainFileStatusCalHelper. The fix button writes the edited values of the selected rows straight
 * to T_BD_SNMAINFILE by batch SQL, then reloads the same records from the database. Toolbar items
 * can bulk-reset status and enable flags, run the inventory-account relation restore, clear the
 * grid or reload it. Separate buttons look bills up by type and number and ask the serial-number
 * or lot service to replay submit, unsubmit, audit or unaudit for them.
 */
package kd.scmc.sbs.formplugin.sn;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusCalHelper;
import kd.scmc.sbs.lang.SNLang;
import kd.scmc.sbs.mservice.SnInvaccRelRestoreServiceImpl;

/**
 *
 * 序列号数据状态修复插件
 * <p>
 * 本单据功能用于序列号主档状态数据修复。
 *
 */
public class SNMainFileFixEditPlugin extends AbstractFormPlugin {

	/**
	 * Toolbar item keys handled in itemClick come first, followed by the entry grid key, its
	 * base-data field and the field that holds the proposed status.
	 */
	private static final String BAR_DATA_STATUS = "updatedatastatus";
	private static final String BAR_INVACCREL = "updateinvaccrel";
	private static final String BAR_CLEAR_INFO = "clearinfo";
	private static final String BAR_REFRESH_COUNTER = "refreshcounter";
	private static final String SELECT_MAINFILE = "selectsnmainfile";
	private static final String ENTRY_SN_MIANFILE_INFO = "snmainfileinfo";
	private static final String E_SN_MAINFILE = "snmainfile";
	private static final String E_FIX_SNSTATUS = "fixsnstatus";
	//按钮
	private static final String BUTTON_FIXDATA="fixdata";
	//控件
	private static final String CONTROL_FILTERGRID = "filtergridap";
	//调用单据操作服务的按钮
	private static final String SRVSUBMIT="srvsubmit";
	private static final String SRVUNSUBMIT="srvunsubmit";
	private static final String SRVAUDIT="srvaudit";
	private static final String SRVUNAUDIT="srvunaudit";
	/**
	 * These two keys are also the operate strings that click passes, which is how serviceCall
	 * tells them apart and sends them to the lot service as audit or unaudit.
	 */
	private static final String LOTSRVAUDIT = "lotsrvaudit";
	private static final String LOTSRVUNAUDIT = "lotsrvunaudit";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar items reach itemClick, while the fix button and the six service buttons reach
		// click.
		this.addItemClickListeners("toolbarap","advcontoolbarap");
		this.addClickListeners(BUTTON_FIXDATA,SRVSUBMIT,SRVUNSUBMIT,SRVAUDIT,SRVUNAUDIT,LOTSRVAUDIT,LOTSRVUNAUDIT);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The filter grid is pointed at bd_snmainfile on every data bind, with every filterable
		// column that the entity metadata reports.
		setFilterGrid();
	}

	private void setFilterGrid(){
		FilterGrid filterGrid = this.getView().getControl(CONTROL_FILTERGRID);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_snmainfile");
		EntityTypeUtil helper = new EntityTypeUtil() ;
		List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
		filterGrid.setEntityNumber(mainEntityType.getName());
		filterGrid.setFilterColumns(cols);
		this.getView().updateView(CONTROL_FILTERGRID);
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control c = (Control) e.getSource();
		String key = c.getKey();

		// Each service button maps to the operate name handed to serviceCall; the lot buttons pass
		// their own key, which serviceCall checks for.
		switch (key) {
		case BUTTON_FIXDATA:
			this.fixSelectSNData();
			break;
		case SRVSUBMIT:
			this.serviceCall("submit");
			break;
		case SRVUNSUBMIT:
			this.serviceCall("unsubmit");
			break;
		case SRVAUDIT:
			this.serviceCall("audit");
			break;
		case SRVUNAUDIT:
			this.serviceCall("unaudit");
			break;
		case LOTSRVAUDIT:
			this.serviceCall("lotsrvaudit");
			break;
		case LOTSRVUNAUDIT:
			this.serviceCall("lotsrvunaudit");
			break;
		default:
			break;
		}
	}

	private void fixSelectSNData() {
		EntryGrid grid = this.getView().getControl(ENTRY_SN_MIANFILE_INFO);
		int[] rowIndexs = grid.getSelectRows();

		// Nothing is written without a selection, and only selected rows are updated even if other
		// rows were edited.
		if (rowIndexs == null || rowIndexs.length == 0) {
			this.getView().showTipNotification(SNLang.plsSelectSnMainFile());
			return;
		}

		// The parameter order in each row array must match these placeholders: the fluctuation
		// value, the four counters, the status, then FID as the primary key.
		String sql = "UPDATE T_BD_SNMAINFILE "
				+ "SET fsbillinvfluctuation = ?,"
				+ "fincreaseinvcounter = ?,"
				+ "fsubstractinvcounter = ?,"
				+ "ftraincreaseinvcounter = ?,"
				+ "ftrasubstractinvcounter = ?,"
				+ "fsnstatus = ? "
				+ "WHERE FID = ?";

		List<Object[]> objs=new ArrayList<>(rowIndexs.length);
		// Values come from the editable columns, not the src columns, so a row whose increase
		// counter was changed from 2 to 1 writes 1 together with whatever fixsnstatus currently
		// holds.
		for (int index : rowIndexs) {
			String sourceBillInvFluctuation = (String) this.getModel().getValue("sbillinvfluctuation", index);
			Integer increaseInvCounter = (Integer) this.getModel().getValue("increaseinvcounter", index);
			Integer substractInvCounter = (Integer) this.getModel().getValue("substractinvcounter", index);
			Integer transIncreaseInvCounter = (Integer) this.getModel().getValue("traincreaseinvcounter", index);
			Integer transSubstractInvCounter = (Integer) this.getModel().getValue("trasubstractinvcounter", index);
			String snstatus = (String) this.getModel().getValue("fixsnstatus", index);
			DynamicObject mainFileObj = (DynamicObject) this.getModel().getValue("snmainfile", index);

			Object[] obj={sourceBillInvFluctuation,
					increaseInvCounter,
					substractInvCounter,
					transIncreaseInvCounter,
					transSubstractInvCounter,
					snstatus,
					mainFileObj.getPkValue()};
			objs.add(obj);

		}

		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_snmainfile");
		 // The route is built from the entity's DB route key, so the SQL runs against the database
		 // that stores bd_snmainfile.
		 DBRoute route=new DBRoute(entityType.getDBRouteKey());
		 // The rows are written through DB.executeBatch rather than by saving the entity, one
		 // parameter array per selected row.
		 DB.executeBatch(route, sql, objs);

		 this.getView().showSuccessNotification(ResManager.loadKDString("更新成功","SNMainFileFixEditPlugin_0", "scmc-sbs-form", new Object[0]));

		 //重新加载序列号主档计数
		 this.refreshCounter();

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();

		switch (key) {
		case BAR_DATA_STATUS:
			this.updateAllDataStatus();
			break;
		case BAR_INVACCREL:
			this.updateInvaccRel();
			break;
		case  BAR_CLEAR_INFO:
			this.clearInfo();
			break;
		case BAR_REFRESH_COUNTER:
			this.refreshCounter();
			break;
		default:
			break;
		}


	}

	private void refreshCounter() {
		// Ids are gathered from every row now in the grid, not only the selected ones, then the
		// grid is cleared and reloaded so both the src and editable columns show what the database
		// holds.
		DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_SN_MIANFILE_INFO);
		Set<Long> mainFileIds = new HashSet<>(16);
		for (DynamicObject obj : collection) {
			DynamicObject mainFile = obj.getDynamicObject(E_SN_MAINFILE);
			mainFileIds.add(mainFile.getLong("id"));
		}

		//清理分录
		this.clearInfo();

		//重新加载
		this.handleSNMainFileObjs(new QFilter("id", "in", mainFileIds));

	}

	private void clearInfo() {
		// Removes all rows of the entry; each reload calls this first, so rows are not duplicated.
		this.getModel().deleteEntryData(ENTRY_SN_MIANFILE_INFO);

	}


	private void updateAllDataStatus() {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_snmainfile");
		 DBRoute route=new DBRoute(entityType.getDBRouteKey());
		 // Sets FSTATUS to 'C' and FENABLE to '1' on every row of the table, since the statement
		 // has no WHERE clause; nothing in the grid is read.
		 DB.execute(route, "UPDATE T_BD_SNMAINFILE SET FSTATUS = 'C' ,FENABLE = '1'");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read, so each event is handled for one row.
		Object newValue = changeSet[0].getNewValue();

		switch (key) {
		case SELECT_MAINFILE:
			// For the multi-select field the new value is the whole selection collection, which
			// replaces the grid content.
			this.handleSelectMainFile((DynamicObjectCollection) newValue);
			break;
		case "sbillinvfluctuation":
		case "increaseinvcounter":
		case "substractinvcounter":
		case "traincreaseinvcounter":
		case "trasubstractinvcounter":
			// Changing any of these five inputs recomputes the proposed status for that row only;
			// fixsnstatus is not in this list, so a status typed by hand is kept until an input
			// changes.
			this.mainFileInvCounterinfoChange(changeSet[0].getRowIndex());
			break;
		default:
			break;
		}

	}

	private void mainFileInvCounterinfoChange(int index) {
		String sourceBillInvFluctuation = (String) this.getModel().getValue("sbillinvfluctuation", index);
		Integer increaseInvCounter = (Integer) this.getModel().getValue("increaseinvcounter", index);
		Integer substractInvCounter = (Integer) this.getModel().getValue("substractinvcounter", index);
		Integer transIncreaseInvCounter = (Integer) this.getModel().getValue("traincreaseinvcounter", index);
		Integer transSubstractInvCounter = (Integer) this.getModel().getValue("trasubstractinvcounter", index);

		// The status is derived only from the five edited values, and the database is untouched
		// until the fix button is used.
		String mainFileStatus = SNMainFileStatusCalHelper.calMainFileStatus(sourceBillInvFluctuation,
				increaseInvCounter, substractInvCounter, transIncreaseInvCounter, transSubstractInvCounter);

		this.getModel().setValue(E_FIX_SNSTATUS, mainFileStatus,index);

	}

	private void handleSelectMainFile(DynamicObjectCollection selectMainFiles) {
		this.clearInfo();

		// An emptied selection leaves the grid cleared and loads nothing.
		if (selectMainFiles == null || selectMainFiles.size() == 0) {
			return;
		}

		Set<Long> mainFileIds = new HashSet<>();

		for (DynamicObject mianFileObj : selectMainFiles) {
			// Each selected element wraps the base data under fbasedataid; its id goes into a set,
			// so duplicates collapse before the in-filter is built.
			DynamicObject mainFiles = mianFileObj.getDynamicObject("fbasedataid");
			mainFileIds.add(mainFiles.getLong("id"));
		}

		this.handleSNMainFileObjs(new QFilter("id", "in", mainFileIds));

	}


	//按过滤条件加载序列号主档并填充分录
	private void handleSNMainFileObjs(QFilter mainFileFilter) {
        // Only the listed fields are loaded, ordered by number, so grid rows appear in number
        // order.
        DynamicObject[] mianFileObjs = BusinessDataServiceHelper.load("bd_snmainfile",
                "id,number,sbillinvfluctuation,increaseinvcounter,substractinvcounter,traincreaseinvcounter,trasubstractinvcounter,snstatus",
                mainFileFilter.toArray(),"number asc");

		// Rows are created and filled between beginInit and endInit, and the grid is redrawn once
		// afterwards with updateView.
		this.getModel().beginInit();

		for (DynamicObject mianFileObj : mianFileObjs) {
        	final int index = this.getModel().createNewEntryRow(ENTRY_SN_MIANFILE_INFO);
        	this.getModel().setValue(E_SN_MAINFILE, mianFileObj, index);

        	// The src columns keep the values as loaded, for comparison, while the plain columns
        	// below get the same values as editable starting points.
        	this.getModel().setValue("srcsbillinvfluctuation", mianFileObj.get("sbillinvfluctuation"), index);
    		this.getModel().setValue("srcincreaseinvcounter", mianFileObj.get("increaseinvcounter"), index);
    		this.getModel().setValue("srcsubstractinvcounter", mianFileObj.get("substractinvcounter"), index);
    		this.getModel().setValue("srctraincreaseinvcounter", mianFileObj.get("traincreaseinvcounter"), index);
    		this.getModel().setValue("srctrasubstractinvcounter", mianFileObj.get("trasubstractinvcounter"), index);
    		this.getModel().setValue("srcfixsnstatus", mianFileObj.get("snstatus"), index);

    		this.getModel().setValue("sbillinvfluctuation", mianFileObj.get("sbillinvfluctuation"), index);
    		this.getModel().setValue("increaseinvcounter", mianFileObj.get("increaseinvcounter"), index);
    		this.getModel().setValue("substractinvcounter", mianFileObj.get("substractinvcounter"), index);
    		this.getModel().setValue("traincreaseinvcounter", mianFileObj.get("traincreaseinvcounter"), index);
    		this.getModel().setValue("trasubstractinvcounter", mianFileObj.get("trasubstractinvcounter"), index);
    		this.getModel().setValue(E_FIX_SNSTATUS, mianFileObj.get("snstatus"), index);
		}

		this.getModel().endInit();
		this.getView().updateView(ENTRY_SN_MIANFILE_INFO);

	}


	private void serviceCall(String operate) {
		IDataModel model = this.getModel();
		// A bill type is required because it names the entity searched for bill numbers and is
		// also the first service argument.
		DynamicObject billtypeObj = (DynamicObject)model.getValue("billtype");
		if (billtypeObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。","SNMainFileFixEditPlugin_1", "scmc-sbs-form", new Object[0]));
			return;
		}
		String billtype = billtypeObj.getString("number");

		DynamicObjectCollection bills = model.getEntryEntity("billlist");
		// Blank and null bill numbers are skipped and duplicates merge, so entries 'A', '' and 'A'
		// give the single number 'A'.
		Set<String> billnos = new HashSet<String>(bills.size());
		for (DynamicObject bill : bills) {
			String billno = bill.getString("billno");
			if (billno != null && !billno.isEmpty()) {
				billnos.add(billno);
			}
		}
		if (billnos.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("单据列表为空，请先录入单据编号。","SNMainFileFixEditPlugin_2", "scmc-sbs-form", new Object[0]));
			return;
		}
		// 按单据编号匹配到单据
		List<Object> billids = QueryServiceHelper.queryPrimaryKeys(billtype, new QFilter("billno", "in", billnos).toArray(), null, -1);
		if (billids.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未找到单据,无需执行。","SNMainFileFixEditPlugin_3", "scmc-sbs-form", new Object[0]));
			return;
		}
		List<Long> billidsLong = new ArrayList<Long>(billids.size());
		billids.forEach(id -> {
			// Null and zero keys are discarded and the rest are cast to Long, so the bill entity's
			// primary keys must be Long values.
			if (id != null && !id.equals(0L)) {
				billidsLong.add((Long)id);
			}
		});
		if (!billidsLong.isEmpty()) {
			
			// Lot operations call LotMainFileService with plain audit or unaudit, while every
			// other operate string goes unchanged to SerialNumberService.
			if (LOTSRVAUDIT.equals(operate)) {
				DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "handleLotByOperate", new Object[]{ billtype,"audit",billidsLong});
			} else if (LOTSRVUNAUDIT.equals(operate)) {
				DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "handleLotByOperate", new Object[]{ billtype,"unaudit",billidsLong});
			} else {
				DispatchServiceHelper.invokeBizService("scmc", "sbs", "SerialNumberService","handleSNByBillOperate", new Object[]{billtype,operate,billidsLong});
			}
			
		}

	}
	
	private void updateInvaccRel() {
		// Runs the inventory-account relation restore in this process, passing null for each of
		// its four arguments.
		new SnInvaccRelRestoreServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);
	}


}
