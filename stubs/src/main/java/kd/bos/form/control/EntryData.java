// Stand-in of the platform's EntryData: the page of rows an entry grid shows (here all rows, from 0).
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final int startIndex;
    private final DynamicObject[] dataEntitys;

    public EntryData(int startIndex, DynamicObject[] dataEntitys) {
        this.startIndex = startIndex;
        this.dataEntitys = dataEntitys;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
