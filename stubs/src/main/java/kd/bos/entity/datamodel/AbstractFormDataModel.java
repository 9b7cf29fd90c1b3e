// Stand-in for the host platform (kd.bos): the data model of a form over one data entity of its metadata; fires its events to the plug-ins.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    protected final MainEntityType type;
    protected DynamicObject data;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityId) {
        type = EntityMetadataCache.getDataEntityType(entityId);
        data = new DynamicObject(type);
    }

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    public Map<String, Object> getContextVariables() {
        return contextVariables;
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        EntityType holder = holder(name);
        return holder == null ? null : holder.getProperty(name);
    }

    @Override
    public void createNewData() {
        setData(new DynamicObject(type));
        if (!(this instanceof IBillModel && ((IBillModel) this).isFromImport())) {
            // the rows an entry shows on a new bill (imported bills get the rows of the file)
            for (EntityType e : type.getAllEntities().values()) {
                for (int i = 0; e.getParent() == type && i < e.getDefaultRows(); i++) {
                    rows(e.getName()).addNew().set("seq", i + 1);
                }
            }
        }
        afterCreateNewData();
    }

    @Override
    public void createNewData(DynamicObject data) {
        setData(data);
        afterCreateNewData();
    }

    private void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    private void afterCreateNewData() {
        if (initDepth == 0) {
            // values the plug-ins give the new data fire no change events (as on the host)
            beginInit();
            try {
                listeners.forEach(l -> l.afterCreateNewData(new EventObject(this)));
            } finally {
                endInit();
            }
        }
    }

    /** Loads the stored bill with the given id and fires afterLoadData. */
    public void loadData(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (loaded == null) {
            throw new IllegalArgumentException(type.getName() + " " + pk + " not found");
        }
        setData(loaded);
        listeners.forEach(l -> l.afterLoadData(new EventObject(this)));
    }

    /** The header or entry type holding the field (the header first). */
    private EntityType holder(String name) {
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getProperty(name) != null) {
                return t;
            }
        }
        return null;
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String field) {
        EntityType holder = holder(field);
        return holder == null || holder == type ? null : holder.getName();
    }

    private IDataEntityProperty entryProp(String entry) {
        return type.getAllEntities().get(entry).getParent().getProperty(entry);
    }

    private DynamicObjectCollection rows(String entry) {
        DynamicObjectType parent = type.getAllEntities().get(entry).getParent();
        if (parent == type) {
            return data.getDynamicObjectCollection(entry);
        }
        int parentRow = getEntryCurrentRowIndex(parent.getName());
        DynamicObject owner = parentRow < 0 ? null : rows(parent.getName()).get(parentRow);
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entry);
    }

    private DynamicObject row(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject target = row(entry, row);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : row(entry, row);
        if (target == null) {
            return;
        }
        Object old = target.get(name);
        if (same(old, value)) {
            target.set(name, value);
            return;
        }
        dataChanged = true;
        IDataEntityProperty prop = getProperty(name);
        if (prop == null) {
            // the id of a reference ("endperiod_id") is a property of its own on the host
            prop = new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(name);
        }
        if (initDepth == 0) {
            // the new value as the field holds it (an id given for a reference arrives as the referenced object)
            DynamicObject probe = new DynamicObject(target.getDynamicObjectType());
            probe.set(name, value);
            PropertyChangedArgs before = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, target, old, probe.get(name))});
            listeners.forEach(l -> l.beforePropertyChanged(before));
        }
        target.set(name, value);
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, target, old, target.get(name))});
            listeners.forEach(l -> l.propertyChanged(args));
        }
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        String entry = entryOf(name);
        if (entry != null) {
            setEntryCurrentRowIndex(type.getAllEntities().get(entry).getParent().getName(), parentRow);
        }
        setValue(name, value, row);
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || "".equals(a) || a instanceof Collection && ((Collection<?>) a).isEmpty()) {
            return b == null || "".equals(b) || b instanceof Collection && ((Collection<?>) b).isEmpty();
        }
        if (a instanceof Number && b != null && !(b instanceof Boolean)) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return Objects.equals(a, b) || !(a instanceof Collection) && b != null && a.toString().equals(b.toString());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    @Override
    public Object getEntryRowEntity(String entry, int row) {
        return row(entry, row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, rows(entry).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, rows(entry).size());
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        row = Math.max(0, Math.min(row, rows.size()));
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        addedRows(entry, new int[] {row});
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        return batch(entry, count, null);
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        return batch(entry, setter.getCount(), setter);
    }

    private int[] batch(String entry, int count, TableValueSetter setter) {
        DynamicObjectCollection rows = rows(entry);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject added = rows.addNew();
            if (setter != null) {
                setter.getRow(i).forEach(added::set);
            }
            indexes[i] = rows.size() - 1;
        }
        if (count > 0) {
            addedRows(entry, indexes);
        }
        return indexes;
    }

    private void addedRows(String entry, int[] indexes) {
        DynamicObjectCollection rows = renumber(entry);
        dataChanged = true;
        currentRows.put(entry, indexes[indexes.length - 1]);
        if (initDepth == 0) {
            RowDataEntity[] added = new RowDataEntity[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
            }
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entry), added);
            listeners.forEach(l -> l.afterAddRow(args));
        }
    }

    private DynamicObjectCollection renumber(String entry) {
        DynamicObjectCollection rows = rows(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] indexes) {
        DynamicObjectCollection rows = rows(entry);
        int[] valid = Arrays.stream(indexes).filter(i -> i >= 0 && i < rows.size()).distinct().sorted().toArray();
        if (valid.length == 0) {
            return;
        }
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entry), valid);
            listeners.forEach(l -> l.beforeDeleteRow(before));
            if (before.isCancel()) {
                return;
            }
        }
        for (int i = valid.length - 1; i >= 0; i--) {
            rows.remove(valid[i]);
        }
        renumber(entry);
        dataChanged = true;
        currentRows.put(entry, Math.min(getEntryCurrentRowIndex(entry), rows.size() - 1));
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entry), valid);
            listeners.forEach(l -> l.afterDeleteRow(after));
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        rows(entry).clear();
        currentRows.put(entry, -1);
    }

    @Override
    public void clearNoDataRow() {
        for (String entry : type.getAllEntities().keySet()) {
            if (!entry.equals(type.getName())) {
                DynamicObjectCollection rows = rows(entry);
                // a field's default value is no data the user gave
                rows.removeIf(r -> r.getDataEntityType().getProperties().stream()
                        .noneMatch(p -> !"id".equals(p.getName()) && !"seq".equals(p.getName()) && hasData(r.get(p.getName()))
                                && !(p instanceof DynamicProperty && same(r.get(p.getName()), ((DynamicProperty) p).createDefaultValue()))));
                renumber(entry);
            }
        }
    }

    private static boolean hasData(Object v) {
        return !(v == null || "".equals(v) || Boolean.FALSE.equals(v) || v instanceof Collection && ((Collection<?>) v).isEmpty()
                || v instanceof Number && new BigDecimal(v.toString()).signum() == 0);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
