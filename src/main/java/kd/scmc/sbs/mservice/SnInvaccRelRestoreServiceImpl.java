package kd.scmc.sbs.mservice;

/**
 * 序列号与库存账关联的恢复服务。此处只是让调用方可以编译的占位（没有逻辑），服务本身随其所属的问题编写。
 */
public class SnInvaccRelRestoreServiceImpl {

    public Object beforeExecuteSqlWithResult(String version, String dbKey, String sql, String param) {
        return null;
    }
}
