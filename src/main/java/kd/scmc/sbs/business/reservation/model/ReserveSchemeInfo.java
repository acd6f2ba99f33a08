/*
 * Reads one reservation scheme record. It gives the demand bill's entity number, a lazily built
 * map from reservation fields to bill fields, the stock organization field, and the match and sort
 * column lists parsed from JSON text. It also turns the stock and demand filter JSON into QFilter
 * objects.
 */
package kd.scmc.sbs.business.reservation.model;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.sbs.business.sn.SNCarryingConfigHelper;
import kd.scmc.sbs.common.pagemodel.ImInvacc;

import org.apache.commons.lang3.StringUtils;

/**
 * 预留方案（sbs_reserve_st）信息：单据设置的字段映射、组织字段、匹配与排序字段、过滤条件
 */
public class ReserveSchemeInfo {

    private final DynamicObject scheme;

    private Map<String, String> colsMap;

    public ReserveSchemeInfo(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    /**
     * 需求单据的实体编码
     */
    public String getRequireBillName() {
        DynamicObject requireBill = scheme.getDynamicObject("requirebill");
        // Null when the scheme has no requirebill.
        return requireBill == null ? null : requireBill.getString("number");
    }

    /**
     * 单据设置方案的字段映射：预留字段 -> 需求单据字段（如 materiel -> billentry.material）
     */
    public Map<String, String> getColsMap() {
        // Built once on first use, so later changes to the scheme's bill setting are not seen. If
        // the same reservefield appears twice, the last row wins.
        if (colsMap == null) {
            colsMap = new HashMap<>(16);
            DynamicObject billSetting = scheme.getDynamicObject("billsetting");
            // A missing bill setting gives an empty map, not null.
            if (billSetting != null) {
                for (DynamicObject row : billSetting.getDynamicObjectCollection("entryentity")) {
                    colsMap.put(row.getString("reservefield"), row.getString("billfield"));
                }
            }
        }
        return colsMap;
    }

    /**
     * 需求单据的库存组织字段
     */
    public String getOrgMatchCol() {
        return scheme.getString("requirestockorgno");
    }

    public JSONArray getBillMatchCols() {
        // The bill match columns and the stock match columns both come from the one stockmatch
        // JSON, under different keys.
        return getJsonCol("stockmatch", "requirebillmatchno");
    }

    public JSONArray getStockMatchCols() {
        return getJsonCol("stockmatch", "invaccountno");
    }

    public JSONArray getOrderByCols() {
        return getJsonCol("stockseq", "stocksortno");
    }

    public JSONArray getOrderByType() {
        return getJsonCol("stockseq", "sorttype");
    }

    /**
     * 即时库存过滤条件，未设置时为null
     */
    public QFilter getStockFilter() {
        // The filter is read against the stock balance entity that ImInvacc.getBalTb names.
        return getFilter(scheme.getString("stockfilter"), ImInvacc.getBalTb());
    }

    /**
     * 需求单据过滤条件，未设置时为null
     */
    public QFilter getBillFilter() {
        // Uses the demand bill's entity number, which is null when the scheme has no requirebill.
        return getFilter(scheme.getString("reservefilter"), getRequireBillName());
    }

    /**
     * 分录按列保存的JSON（如 {"stocksortno":["a","b"],"sorttype":["A","B"]}）中的一列
     */
    private JSONArray getJsonCol(String field, String col) {
        String json = scheme.getString(field);
        // Blank text returns null without parsing. fastjson's getJSONArray also returns null when
        // the key is missing.
        return StringUtils.isBlank(json) ? null : JSON.parseObject(json).getJSONArray(col);
    }

    private QFilter getFilter(String json, String entityNumber) {
        // Blank text returns null without any parse.
        return StringUtils.isBlank(json) ? null : SNCarryingConfigHelper.parseBillFilter(json, entityNumber);
    }
}
