/*
 * Base for one step of a reservation run. Each step works on the shared context and result, and
 * reports success or failure through the result instead of a return value.
 */
package kd.scmc.sbs.business.reservation.singleaction;

import kd.scmc.sbs.business.reservation.model.ReserveContext;
import kd.scmc.sbs.business.reservation.model.ReserveOperateResult;

/**
 * 预留处理的一个步骤：各步骤共享上下文及其结果，结果失败后的步骤不再处理
 */
public abstract class ReserveLogicaUnit {

    /**
     * Protected with no setter here, so a subclass assigns it before doAction runs.
     */
    protected ReserveContext context;

    protected ReserveOperateResult reserveOperateResult;

    /** 触发的操作（如 closerelasereserve） */
    private String option;

    /**
     * Returns nothing, so outcomes go through the shared result in the context.
     */
    public abstract void doAction();

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
