// Stand-in of the platform's EntryGrid: the grid of an entry (key = entry key); selected rows, cell clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int pageIndex = 1;

    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The grid binds its rows (as the form shows them): the bind listeners hear each row. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection data = getModel().getEntryEntity(key);
        for (int i = 0; i < data.size(); i++) {
            rows.add(new RowDataEntity(i, data.get(i)));
        }
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this, rows));
        }
    }

    /** The rows shown: all of them, on one page from row 0. */
    public EntryData getEntryData() {
        return new EntryData(0, getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        cellClickListeners.clear();
        bindListeners.clear();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows);
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** The user clicks a cell: the row becomes the entry's current row. */
    public void cellClick(String fieldKey, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }
}
