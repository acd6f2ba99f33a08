// Stand-in of the platform's AbstractFormDataModel: the data of an open form, made from the form's entity
// metadata. setValue converts to the field's type and, outside beginInit/endInit, fires propertyChanged
// when the value really changes; entry rows keep a current row each (sub-entries: under the parent's).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initLevel;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * A new record, with the fields' defaults (a base-data default is the referenced record's id) and the
     * entries' blank rows (metadata "defaultrows").
     */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof BasedataProp && p.getDefaultValue() != null) {
                dataEntity.set(p.getName(), p.getDefaultValue());
            }
        }
        com.alibaba.fastjson.JSONArray entries = type.getSource() == null ? null : type.getSource().getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            for (int n = entries.getJSONObject(i).getIntValue("defaultrows"); n > 0; n--) {
                dataEntity.getDynamicObjectCollection(entries.getJSONObject(i).getString("key")).addNew();
            }
        }
        currentRows.clear();
    }

    /** The saved record of that pk. */
    public void load(Object pk) {
        List<DynamicObject> found = Store.get().load(type, Collections.singletonList(pk));
        if (found.isEmpty()) {
            throw new IllegalArgumentException("No " + type.getName() + " of id " + pk);
        }
        dataEntity = found.get(0);
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here, and the same record comes back either way, entries included;
     * in the platform the argument says whether the entries' data is wanted.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    // ---------------------------------------------------------------- entries

    private EntryProp entryProp(String entryKey) {
        for (EntityType t : type.getAllEntities().values()) {
            DynamicProperty p = t.getProperty(entryKey);
            if (p instanceof EntryProp) {
                return (EntryProp) p;
            }
        }
        throw new IllegalArgumentException("No entry " + entryKey + " in " + type.getName());
    }

    /** The entry that holds the field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() instanceof EntryType && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        throw new IllegalArgumentException("No field " + key + " in " + type.getName());
    }

    /** The object holding the entry's rows: the header, or the current row of the parent entry. */
    private DynamicObject owner(String entryKey) {
        IDataEntityType parent = entryProp(entryKey).getItemType().getParent();
        if (!(parent instanceof EntryType)) {
            return dataEntity;
        }
        String parentKey = parent.getName();
        int row = getEntryCurrentRowIndex(parentKey);
        return row < 0 ? null : getEntryEntity(parentKey).get(row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject owner = owner(entryKey);
        if (owner == null) {
            return new DynamicObjectCollection(entryProp(entryKey).getItemType());
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        if (type.findProperty(entryKey) == null) {
            return -1;
        }
        int count = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= count) {
            return count == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int row = batchCreateNewEntryRow(entryKey, 1)[0];
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return addRows(entryKey, count, null);
    }

    /** New rows with the setter's values (converted to the fields' types). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        return addRows(entryKey, values.getCount(), values);
    }

    /** Adds the rows (with the setter's values, if any), then, outside beginInit/endInit, fires afterAddRow. */
    private int[] addRows(String entryKey, int count, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (String field : values == null ? Collections.<String>emptyList() : values.getFields()) {
                row.set(field, values.getValue(field, i));
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        dataChanged = true;
        // Only afterAddRow reaches the listeners in this stub; the platform's model also raises
        // beforeAddRow before it adds rows.
        if (initLevel == 0 && count > 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterAddRow(args);
            }
        }
        return indexes;
    }

    /** Deletes the rows unless a plug-in cancels (beforeDeleteRow); seq stays 1-based with no gaps. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (initLevel == 0) {
            BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(entryProp(entryKey), rows);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforeDeleteRow(args);
            }
            if (args.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection all = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int row : rows) {
            gone.add(all.get(row));
        }
        for (DynamicObject row : gone) {
            all.remove(row);
        }
        // No afterDeleteRow follows the removal in this stub, while the platform's model raises
        // afterDeleteRow to its listeners once the rows are gone.
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    // ---------------------------------------------------------------- values

    /** The object holding the field in that row (the header for a header field, whatever the row). */
    private DynamicObject holder(String key, int row) {
        String entryKey = entryOf(key);
        if (entryKey == null) {
            return dataEntity;
        }
        return getEntryRowEntity(entryKey, row < 0 ? getEntryCurrentRowIndex(entryKey) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        setEntryCurrentRowIndex(entryProp(entryOf(key)).getItemType().getParent().getName(), parentRow);
        return getValue(key, row);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        IDataEntityType parent = entryProp(entryOf(key)).getItemType().getParent();
        setEntryCurrentRowIndex(parent.getName(), parentRow);
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + row + " for field " + key);
        }
        DynamicProperty prop = holder.getDynamicObjectType().getProperty(key);
        Object old = holder.get(key);
        Object oldId = prop instanceof BasedataProp ? holder.get(key + "_id") : null;
        holder.set(key, value);
        Object now = holder.get(key);
        boolean same = prop instanceof BasedataProp ? Objects.equals(oldId, holder.get(key + "_id")) : same(old, now);
        if (same) {
            return;
        }
        dataChanged = true;
        if (initLevel > 0) {
            return;
        }
        int index = entryOf(key) == null ? 0 : getEntryEntity(entryOf(key)).indexOf(holder);
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(index, holder, old, now)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
