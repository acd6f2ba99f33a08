/*
 * Keeps an entry of supply relations consistent with the header's demand organization and with
 * unique supply orders. When a row's supply organization equals the header demand organization,
 * issafeinvprovide is forced on and locked. When that match ends, the flag is unlocked, and it is
 * switched off if it had been forced. A supply order entered in one row is cleared if another row
 * already uses it.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 供应关系
 *
 */
public class SupplyRelationFormPlugin extends AbstractFormPlugin {


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if ("supplyorder".equals(propName)) {
			this.supplyOrderChange(e);
		}
		if ("supplyorgunit".equals(propName)) {
			this.supplyOrgChange(e);
		}
		if ("demandorgunit".equals(propName)) {
			this.demandOrgChange(e);
		}
	}

	private void demandOrgChange(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];

		// The old demand organization shows which rows had their flag forced on and so must now be
		// switched off.
		DynamicObject oldDemandOrg = (DynamicObject) changeData.getOldValue();

		DynamicObject demandOrg = (DynamicObject) this.getModel().getValue("demandorgunit");

		int rowCount = this.getModel().getEntryRowCount("entryentity");
		// For example, with demand organization id 100, a row whose supply organization is 100 is
		// checked and locked. If the demand organization changes to 200, that row is unlocked and,
		// because it matched the old demand organization 100, unchecked. Rows that match neither
		// organization keep their value.
		for (int i = 0; i < rowCount; i++) {
			DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("supplyorgunit", i);

			if (supplyOrg != null && demandOrg != null && supplyOrg.getLong("id") == demandOrg.getLong("id")) {
				this.getModel().setValue("issafeinvprovide", Boolean.TRUE, i);
				this.getView().setEnable(Boolean.FALSE, i,"issafeinvprovide");
			} else {
				this.getView().setEnable(Boolean.TRUE, i,"issafeinvprovide");
				if (oldDemandOrg != null && supplyOrg != null && supplyOrg.getLong("id") == oldDemandOrg.getLong("id")) {
						this.getModel().setValue("issafeinvprovide", Boolean.FALSE, i);
				}
			}
		}

	}

	private void supplyOrgChange(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();

		DynamicObject oldSupplyOrg = (DynamicObject) e.getChangeSet()[0].getOldValue();

		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("supplyorgunit", rowIndex);

		DynamicObject demandOrg = (DynamicObject) this.getModel().getValue("demandorgunit");
		if (supplyOrg != null && demandOrg != null && supplyOrg.getLong("id") == demandOrg.getLong("id")) {
			this.getModel().setValue("issafeinvprovide", Boolean.TRUE, rowIndex);
			this.getView().setEnable(Boolean.FALSE, rowIndex,"issafeinvprovide");
		} else {
			// Only a flag that the previous supply organization had forced on is switched off;
			// otherwise the user's value stays.
			if (oldSupplyOrg != null && demandOrg != null && oldSupplyOrg.getLong("id") == demandOrg.getLong("id")) {
				this.getModel().setValue("issafeinvprovide", Boolean.FALSE, rowIndex);
			}
			this.getView().setEnable(Boolean.TRUE, rowIndex,"issafeinvprovide");
		}
	}

	private void supplyOrderChange(PropertyChangedArgs e) {

		ChangeData[] changeSet = e.getChangeSet();

		Object newValue = changeSet[0].getNewValue();
		// seq is the row's 1-based sequence number, used to skip the edited row when looking for
		// duplicates.
		int curSeq = changeSet[0].getDataEntity().getInt("seq");
		// The value is null when the order is cleared, including by the clearing below, so the
		// nested change event does nothing and no loop arises.
		if (newValue != null) {
			int newOrder = Integer.parseInt(newValue.toString());
			DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject entry : entries) {
				if (entry.getInt("seq") == curSeq) {
					continue;
				}
				if (entry.get("supplyorder") != null) {
					if (entry.getInt("supplyorder") == newOrder) {
						//设置值会触发当前事件，所以要注意死循环问题
						this.getModel().setValue("supplyorder", null, --curSeq);
						break;
					}
				}

			}
		}

	}
}
