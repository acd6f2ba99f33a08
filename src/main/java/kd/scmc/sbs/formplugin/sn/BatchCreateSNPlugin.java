/*
 * Backs a dialog that collects a serial number rule and a quantity and hands them back to the
 * calling form for batch serial number generation. On creation it reads the caller's custom
 * parameters to seed the quantity and, if the material has one, a default rule. It refreshes the
 * sample code and its length whenever the rule is set or changed. The rule picker lists only rules
 * flagged for serial use. Clicking OK validates the rule and quantity, then returns a parameter
 * map to the parent and closes the dialog.
 */
package kd.scmc.sbs.formplugin.sn;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BatchCreateSNPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/** 录入分录数据实体名 */
	private static final String KEY_ENTRYFIELD = "entryfield";
	/** 录入分录的子录入分录数据实体字段名 */
	private static final String KEY_SNENTRYFIELD = "snentryfield";
	/** 录入分录的子录入录入名 */
	private static final String KEY_SN = "sn";
	/**
	 * Key under which the returned map repeats the chosen quantity, alongside "size".
	 */
	private static final String KEY_BLANKSIZE = "blanksize";

	public final static String QTY = "qty";
	public final static String KEY_EXAMPLE = "example";
	public final static String ENTITY_LOTCODERULE = "bd_lotcoderule";
	public final static String KEY_ENTRY = "entryentity";
	public final static String KEY_LENGTH = "length";

	/** 使用在序列号：对应序列号管理>启用 标识 */
	public final static String USEINSERIAL = "useinserial";

	/** 序列号规则：启用 标识 */
	public final static String SNRULE_ENABLE = "enable";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// OK clicks reach click and picks on the snrule field reach beforeF7Select only because of
		// this registration.
		this.addClickListeners(new String[] {"btnok"});
		BasedataEdit rule = this.getControl("snrule");
		rule.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customerParams =
				this.getView().getFormShowParameter().getCustomParams();
		Map<String, Object> params = new HashMap<>(16);
		Object o = customerParams.get("qty");
		Object form = customerParams.get("formId");
		// For the supplement form the caller passes a material master id. It is mapped to the id
		// of that material's inventory-info record, so the later load by primary key works the
		// same as for other callers.
		if ("sbs_snsupplement".equals(form)) {
			// 序列号补录：按物料主档查找物料库存信息
			DynamicObject materialInvInfo = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "id",
					new QFilter[] {new QFilter("masterid_id", "=", customerParams.get("material"))});
			long materialInvInfoId = (long) materialInvInfo.getPkValue();
			params.put("material", materialInvInfoId);
		} else {
			params.put("material", customerParams.get("material"));
		}
		long qty = 0;
		// Quantity may arrive as a Long or as any value whose text parses as a long; for example,
		// the string "25" gives 25. A missing value leaves 0.
		if (o instanceof Long) { // 参数直接为Long类型
			qty = (long) o;
		} else if (o != null) {
			qty = Long.parseLong(o.toString());
		}
		params.put("qty", qty);

		long size = (long) params.get("qty");
		// qty为0时表示已录入足够数量的序列号，不需要再生成
		if (size == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u5df2\u7ecf\u5f55\u5165\u4e86\u8db3\u591f\u6570\u91cf\u7684\u5e8f\u5217\u53f7\uff0c\u4e0d\u9700\u8981\u518d\u751f\u6210\u3002", "BatchCreateSNPlugin_0", "scmc-sbs-form", new Object[0]));
		}
		// -1 becomes 0 without the tip above, which fires only for an incoming 0.
		if (size == -1L)
			size = 0;
		this.getModel().setValue(QTY, size);
		if (params.get("snrule") != null) {
			Object snrule = params.get("snrule");
			setExampleAndLengthValue(snrule);
		}
		if (params.get("material") != null) {
			DynamicObject materialinventoryinfo =
					BusinessDataServiceHelper.loadSingle(params.get("material"), "bd_materialinventoryinfo");
			Long serualruleId = materialinventoryinfo.getLong("serialrule.id");
			// Only a non-zero rule id on the material is applied as the default rule.
			if (serualruleId != 0) {
				// 如果物料设置了默认的序列号规则，则设置为物料上的值
				this.getModel().setValue("snrule", serualruleId);
				setExampleAndLengthValue(serualruleId);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case "snrule":
				ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
				// Limits the picker list to records whose useinserial flag is true.
				QFilter filter = new QFilter(USEINSERIAL, "=", true);
				param.getListFilterParameter().setFilter(filter);
				break;
			default:
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
			case "btnok":
				handleBtnokClickEvent();
				break;
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		Object value = e.getChangeSet()[0].getNewValue();
		String key = e.getProperty().getName();
		switch (key) {
			case "snrule":
				if (value == null) {
					// 序列号规则必填,不能为空
					this.getModel().setValue(key, e.getChangeSet()[0].getOldValue());
					return;
				}
				// The picked record's primary key drives the refresh of the sample and its length.
				setExampleAndLengthValue(((DynamicObject)value).getPkValue());
				break;
			default:
				break;
		}
	}

	/**
	 * 确定按钮
	 * 
	 */
	private void handleBtnokClickEvent() {
		// 判断序列号规则是否为空
		if (this.getModel().getValue("snrule") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u5e8f\u5217\u53f7\u89c4\u5219\u4e3a\u7a7a\uff0c\u8bf7\u9009\u62e9\u5e8f\u5217\u53f7\u89c4\u5219\u3002", "BatchCreateSNPlugin_1", "scmc-sbs-form", new Object[0]));
			return;
		}
		// Checks run in this order: rule present, rule enabled, quantity positive, within the
		// caller's limit, within the single-run cap. The first failure shows a tip and stops.
		DynamicObject snrule = (DynamicObject) this.getModel().getValue("snrule");
		if (!snrule.getBoolean(SNRULE_ENABLE)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u5e8f\u5217\u53f7\u89c4\u5219\u5df2\u7981\u7528\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5e8f\u5217\u53f7\u89c4\u5219\u3002", "BatchCreateSNPlugin_2", "scmc-sbs-form", new Object[0]));
			return;
		}
		Integer qty = (Integer) this.getModel().getValue(QTY);
		if (qty == null || qty.equals(0) || qty.intValue() < 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6570\u91cf,\u5e76\u4e14\u6570\u91cf\u503c\u5fc5\u987b\u5927\u4e8e0\u3002", "BatchCreateSNPlugin_3",
					"scmc-sbs-form", new Object[0]));
			return;
		}
		Map<String, Object> customerParams =
				this.getView().getFormShowParameter().getCustomParams();

		// 传入的qty为还可以生成的序列号数量上限
		Integer maxqty = ((Number) customerParams.get("qty")).intValue();
		// Example: with a caller limit of 50 and an entry of 60, the tip is shown, the field is
		// reset to 50 and the method stops, so the user must press OK again.
		if (qty.intValue() > maxqty.intValue()) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("\u6240\u8f93\u5165\u6570\u91cf\u5df2\u8d85\u8fc7\u5141\u8bb8\u7684\u6700\u5927\u751f\u6210\u6570\u91cf\uff0c\u8bf7\u4e0d\u8981\u8d85\u8fc7%s\u3002", "BatchCreateSNPlugin_4",
							"scmc-sbs-form", new Object[0]),
					maxqty));
			this.getModel().setValue(QTY, maxqty);
			return;
		}
		
		// More than 100000 is refused even within the caller's limit. Between 10001 and 100000 a
		// wait tip is shown, but the return still goes ahead.
		int maxGenerateSize = 100000;
		if (qty > maxGenerateSize) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("\u5f53\u524d\u751f\u6210\u6570\u91cf\u5df2\u8d85\u8fc7\u4e00\u6b21\u6700\u5927\u751f\u6210\u6570\u91cf\u4e3a\u201c%s\u201d\u3002", "BatchCreateSNPlugin_5",
							"scmc-sbs-form", new Object[] {}),
					maxGenerateSize));
			return;
		}
		if (qty > 10000) {
			getView().showTipNotification(
					ResManager.loadKDString("\u5f53\u524d\u9700\u8981\u751f\u6210\u6570\u91cf\u8f83\u591a\uff0c\u8bf7\u7a0d\u7b49\u3002", "BatchCreateSNPlugin_6", "scmc-sbs-form", new Object[0]));
		}
		
		Object invorg = customerParams.get("invorg");
		// If the caller gives no entry key, the returned map names "billentry" as the entry to
		// fill.
		Object entrykey =
				customerParams.get("entrykey") == null ? "billentry" : customerParams.get("entrykey");
		Map<String, Object> param = new HashMap<>(16);
		param.put("snrule", this.getModel().getValue("snrule"));
		param.put("size", this.getModel().getValue(QTY));
		param.put(KEY_BLANKSIZE, this.getModel().getValue(QTY));
		param.put(KEY_ENTRYFIELD, entrykey);
		param.put(KEY_SNENTRYFIELD, "subentryentity");
		param.put(KEY_SN, KEY_SN);
		param.put("invorg", invorg);
		// The parent receives the rule object and the quantity under both "size" and the
		// blank-size key. It also receives the entry and sub-entry names, the serial field name,
		// and the inventory org passed in by the caller.
		this.getView().returnDataToParent(param);
		this.getView().close();
	}

	/**
	 * Loads the lot code rule by primary key and asks the remote rule service to build a sample
	 * code from the rule's entry rows. The length field is set to the sample's character count;
	 * for example, a 12-character sample gives 12.
	 */
	private void setExampleAndLengthValue(Object pkForLotcoderule) {
		DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(pkForLotcoderule, ENTITY_LOTCODERULE);
		String exampleValue = (String) DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService",
				"buildExampleData", new Object[] {codeRule.getDynamicObjectCollection(KEY_ENTRY)});
		this.getModel().setValue(KEY_EXAMPLE, exampleValue);
		this.getModel().setValue(KEY_LENGTH, Integer.valueOf(exampleValue.length()));
	}

}
