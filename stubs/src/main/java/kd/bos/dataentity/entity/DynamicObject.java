// Stand-in of the platform's DynamicObject: a record typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
            } else if (!(p instanceof BasedataProp)) {
                values.put(p.getName(), p.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) head;
                    head = rows.isEmpty() ? null : rows.get(0);
                }
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return refIds.get(name.substring(0, name.length() - 3));
            }
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        if (p instanceof BasedataProp) {
            Object ref = values.get(name);
            Object id = refIds.get(name);
            if (ref == null && !Values.isEmptyId(id)) {
                ref = Store.get().loadReference(((BasedataProp) p).getBaseEntityId(), id);
                values.put(name, ref);
            }
            return ref;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(p.getName(), value);
                refIds.put(p.getName(), ((DynamicObject) value).getPkValue());
            } else {
                values.remove(p.getName());
                refIds.put(p.getName(), value instanceof Number ? (Object) ((Number) value).longValue() : value);
            }
            return;
        }
        if (p instanceof kd.bos.entity.property.MulBasedataProp) {
            values.put(name, ((kd.bos.entity.property.MulBasedataProp) p).toRows(value));
            return;
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            rows.clear();
            if (value != null) {
                rows.addAll((java.util.Collection<DynamicObject>) value);
            }
            return;
        }
        values.put(name, p.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    /** The value of the index-th property (a column of a SQL result row) as text. */
    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0 : l.intValue();
    }

    public boolean getBoolean(String name) {
        Boolean b = Values.toBoolean(get(name));
        return b != null && b;
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
