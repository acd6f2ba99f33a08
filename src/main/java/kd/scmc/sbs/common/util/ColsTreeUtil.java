/*
 * Reads the value the column tree page hands back when it closes and parses it as a fastjson
 * array.
 */
package kd.scmc.sbs.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 字段树选择页面（sbs_colstree_select）的工具
 */
public class ColsTreeUtil {

    /**
     * 字段树选择页面返回的字段 [{id, text}]，取消（无返回）时为null
     */
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        // A null or whitespace-only return, as on cancel, yields null instead of reaching the
        // parser, so callers must null-check.
        if (data == null || StringUtils.isBlank(data.toString())) {
            return null;
        }
        return JSON.parseArray(data.toString());
    }
}
