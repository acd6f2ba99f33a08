// Stand-in of the platform's ReserveOrBillInfo: names one bill row taking part in a reservation (ids as text).
package kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo;

public class ReserveOrBillInfo {
    private String formId;
    private String entryKey;
    private String interID;
    private String entryID;
    private String billNo;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getInterID() {
        return interID;
    }

    public void setInterID(String interID) {
        this.interID = interID;
    }

    public String getEntryID() {
        return entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
