/*
 * Collects validation messages per bill and per entry row, then flattens them into one message
 * list per bill id. putBillEntryInfo files each message under a "billId.entryKey" key and a row
 * sequence number, and putEntryDisplayName supplies the label used in each row prefix.
 * getValidateInfo builds the flattened result, so display names must be registered before it is
 * called if they are to appear in the prefixes. The maps are plain HashMaps that are changed in
 * place without synchronization.
 */
package kd.scmc.sbs.business.sn;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class ValidateInfoLogger {

    /**
     * key: 单据id.分录标识，value: 分录序号 - 校验信息
     */
    private Map<String, Map<Integer, List<String>>> validateInfo = new HashMap<String, Map<Integer, List<String>>>();
    /**
     * 保存分录标识对应显示名称
     */
    private Map<String, String> entryKeyToDisplayName = new HashMap<String, String>();

    /**
     * 保存数据校验信息，按单据id -、 分录key - 分录序号 -、 记录数据的校验信息
     */
    public void putBillEntryInfo(Long billId, String entrykey, int seq, String entryValidateInfo) {
        // Blank messages are dropped, so they never create a bill or row entry.
        if (StringUtils.isBlank(entryValidateInfo)) {
            return;
        }
        // getValidateInfo splits this key on the dot and reads back the bill id from the first
        // part and the entry key from the second.
        String indexKey = billId + "." + entrykey;
        Map<Integer, List<String>> validateInfosById = validateInfo.get(indexKey);
        if (validateInfosById == null) {
            // A TreeMap keeps rows in ascending sequence order, so each entry's messages come out
            // in row order.
            validateInfosById = new TreeMap<Integer, List<String>>();
            validateInfo.put(indexKey, validateInfosById);
        }
        List<String> singleEntryInfo = validateInfosById.get(seq);
        if (singleEntryInfo == null) {
            // Several messages on one row are kept in the order they were added.
            singleEntryInfo = new LinkedList<String>();
            validateInfosById.put(seq, singleEntryInfo);
        }
        singleEntryInfo.add(entryValidateInfo);
    }

    /**
     * 获取所有校验信息，按billId 为key 取出校验信息
     */
    public Map<Long, List<String>> getValidateInfo() {
        // Entries of one bill are appended in HashMap iteration order, so the order between
        // different entry keys is not fixed.
        Map<Long, List<String>> result = new HashMap<Long, List<String>>();
        for (Map.Entry<String, Map<Integer, List<String>>> entries : validateInfo.entrySet()) {
            String[] key = entries.getKey().split("\\.");
            Long billId = Long.valueOf(key[0]);
            String entryName = key[1];
            String displayName = entryKeyToDisplayName.get(entryName);
            // An entry key with no registered name gets an empty label, so its prefix is only the
            // row text.
            if (displayName == null) {
                displayName = "";
            }
            Map<Integer, List<String>> valMesage = entries.getValue();
            List<String> message = result.get(billId);
            if (message == null) {
                message = new LinkedList<String>();
                result.put(billId, message);
            }
            for (Map.Entry<Integer, List<String>> singleLineValidateInfo : valMesage.entrySet()) {
                Integer seq = singleLineValidateInfo.getKey();
                List<String> entryValMessage = singleLineValidateInfo.getValue();
                String lineInfo = "";
                // A sequence of zero or less marks a message with no row, and no prefix is added;
                // sequence 3 on an entry named "Details" gives "Details第3行" followed by the
                // message.
                if (seq > 0) {
                    lineInfo = String.format(ResManager.loadKDString("%1$s第%2$s行", "ValidateInfoLogger_0",
                            "scmc-sbs-form"), displayName, seq);
                }
                for (String sentryValMessage : entryValMessage) {
                    message.add(lineInfo + sentryValMessage);
                }
            }
        }
        return result;
    }

    /**
     * 保存分录标识对应的显示名称
     */
    public void putEntryDisplayName(String entryKey, String entryDisplayName) {
        // A later call for the same entry key replaces the earlier name.
        entryKeyToDisplayName.put(entryKey, entryDisplayName);
    }
}
