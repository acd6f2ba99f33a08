/*
 * Dialog for editing a saved filter condition against a target entity. The parent opens it with
 * the custom parameters number (the target entity), filter (the previously saved condition as
 * JSON) and row (the parent row being edited). afterBindData builds the filter grid's columns from
 * the entity and restores the saved condition. The OK button sends the edited condition to the
 * parent, with row and number echoed back, and closes the dialog.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 配置保存过滤条件界面
 *
 */
public class ConditionSetupEditPlugin extends AbstractBillPlugIn {

	protected static final String FILTERGRIDAP = "filtergridap";
	private static final String BTNOK = "btnok";
	
	@Override
	public void afterBindData(EventObject e) {
		
		super.afterBindData(e);
		
		FormShowParameter parameter = this.getView().getFormShowParameter();
		
		Map<String, Object> parameterParams = parameter.getCustomParams();
		
		String filter = (String) parameterParams.get("filter");
		String number = (String) parameterParams.get("number");
		
		// Without a target entity the grid gets no columns and no saved filter is restored.
		if (StringUtils.isNotEmpty(number)) {
		
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
			
			// Must run before the saved filter is restored, because it resets the grid value to an
			// empty condition and would wipe out the restored one.
			setFilterByDestBillType(number, filterGrid);
			
			if (StringUtils.isNotEmpty(filter)){
				//如果上次保存过值，赋值给控件
				FilterCondition filterCondition =SerializationUtils.fromJsonString(filter,FilterCondition.class);
				filterGrid.SetValue(filterCondition);
				filterGrid.getFilterGridState();
		
			}
			// Pushes the changed grid configuration and value to the client.
			this.getView().updateView(FILTERGRIDAP);
		}
		
	}
	
	@Override
    public void registerListener(EventObject e) {

        this.addClickListeners(new String[] { BTNOK });

    }
    
    @Override
    public void click(EventObject evt) {

        Control btn = (Control) evt.getSource();
        Map<String, Object> params = new HashMap(16);
        String key = btn.getKey();
        
        // Only the OK button is registered in registerListener, so no other click returns data.
        if (BTNOK.equals(key)) {
        	
        	//点确定，将过滤条件返回给父页面并关闭对话框
        	
        	FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);//获取过滤条件控件
        	
        	FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        	
        	// 获取当前设置的过滤条件
        	String filter = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        	
        	FormShowParameter parameter = this.getView().getFormShowParameter();
    		
    		Map<String, Object> parameterParams = parameter.getCustomParams();
    		
    		// Expects the parent to have supplied row. It is returned unchanged so the parent can
    		// tell which of its rows the filter belongs to.
    		int row = (Integer)parameterParams.get("row");//当前行
    		
    		String number = (String)parameterParams.get("number");//目标单据Number
    		
    		params.put("filter", filter);
    		
    		params.put("row", row);
    		
    		params.put("number", number);
    		
            this.getView().returnDataToParent(params);
            
            this.getView().close();
        }

    }

    /**
	 * 根据目标单据标识设置过滤条件控件字段
	 *
	 * @param number 目标单据标识
	 * @param filterGrid 过滤条件控件
	 */
	private void setFilterByDestBillType(String number, FilterGrid filterGrid) {

		if (number == null || filterGrid == null) {
			return;
		}

		// 获取单据实体
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
		// 根据实体配置显示过滤列
		List<Map<String, Object>> cols = EntityTypeUtil.getInstance().getFilterColumns(mainEntityType);
		// Columns come from the entity's filter columns, and the grid value is cleared so that no
		// condition from an earlier entity lingers.
		filterGrid.setEntityNumber(mainEntityType.getName());
		filterGrid.setFilterColumns(cols);

		filterGrid.SetValue(new FilterCondition());

	}
    
}
