// Stand-in of the platform's EntryState: an entry grid's state: the rows the user selected.
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }
}
