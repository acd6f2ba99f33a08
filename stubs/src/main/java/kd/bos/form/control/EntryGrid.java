// Stand-in of the platform's EntryGrid: the grid of an entry (key = entry key); selected rows, cell clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int pageIndex = 1;

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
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

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** The user clicks (or double-clicks) a cell: the row becomes the entry's current row. */
    public void cellClick(String fieldKey, int row, boolean dbl) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            if (dbl) {
                l.cellDoubleClick(new CellClickEvent(this, fieldKey, row));
            } else {
                l.cellClick(new CellClickEvent(this, fieldKey, row));
            }
        }
    }
}
