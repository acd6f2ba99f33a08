/*
 * Carries the selected rows of some type and an optional demand bill into a reservation run. Both
 * are fixed when the object is built.
 */
package kd.scmc.sbs.business.reservation.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预留的请求参数：选中的单据行，及（未保存时）需求单据本身
 */
public class ReserveArgs<T> {

    private final List<T> selectRows;

    /** 需求单据，为空时按匹配结果加载 */
    private final DynamicObject requestBill;

    /**
     * ReserceCreateHelper passes ReserveOrBillInfo rows with a null bill.
     */
    public ReserveArgs(List<T> selectRows, DynamicObject requestBill) {
        this.selectRows = selectRows;
        this.requestBill = requestBill;
    }

    public List<T> getSelectRows() {
        return selectRows;
    }

    public DynamicObject getRequestBill() {
        return requestBill;
    }
}
