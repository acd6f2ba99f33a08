package kd.sdk.scmc.sbs.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 选择序列号查询的扩展点（SCMC_SBS_SELECTSN_QUERY）
 */
public interface ISbsSelectSNExpand {

    /**
     * 追加的查询列：entity（bd_snmainfile 或 bd_snmovetrack）、selectcol（数据库列）、returncol（分录字段）
     */
    List<Map<String, String>> getExpandSelectMaps(IFormView view);

    /**
     * 追加的过滤条件，列以 bd_snmainfile. / bd_snmovetrack. 为前缀
     */
    String getExpandWhere(IFormView view);
}
