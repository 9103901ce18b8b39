// Stand-in of the Kingdee platform (kd.bos): the data model of a form over one data row; setValue fires propertyChanged on the view's plug-ins.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;

/**
 * Schemaless: a field is a header field when the header holds it; an entry field when an entry's rows hold it, or
 * when it is set with a row index, or set without one while a change of that entry is being handled.
 */
public class FormDataModel implements IDataModel {

    private final FormView view;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** Entries whose propertyChanged is being handled, innermost first. */
    private final Deque<String> changingEntries = new ArrayDeque<>();
    private String lastEntry;
    private boolean init;
    /** While the view creates new data (afterCreateNewData): values set fire no propertyChanged. */
    boolean creating;
    private boolean dataChanged;

    FormDataModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        if (!dataEntity.containsProperty(key) && dataEntity.containsProperty(key.toLowerCase())) {
            // field keys are lower case in the metadata; the code may write them in camel case
            key = key.toLowerCase();
        }
        String entry = entryOf(key, false);
        return entry == null ? dataEntity.get(key) : getValue(key, currentRow(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key, true);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key, false);
        if (entry == null) {
            change(dataEntity, key, value, 0, null);
        } else {
            setValue(key, value, currentRow(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key, true);
        if (entry == null) {
            change(dataEntity, key, value, 0, null);
        } else {
            change(getEntryEntity(entry).get(row), key, value, row, entry);
        }
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && parentRow < ((DynamicObjectCollection) e.getValue()).size()
                    && ((DynamicObjectCollection) e.getValue()).get(parentRow).values().values().stream()
                    .anyMatch(v -> v instanceof DynamicObjectCollection)) {
                currentRows.put(e.getKey(), parentRow);
            }
        }
        setValue(key, value, row);
    }

    private void change(DynamicObject target, String key, Object value, int row, String entry) {
        Object old = target.get(key);
        value = typed(key, old, basedata(key, value));
        if (old instanceof BigDecimal && value instanceof Number && !(value instanceof BigDecimal)) {
            // a decimal field keeps its type when given a whole number
            value = new BigDecimal(value.toString());
        }
        target.set(key, value);
        if (init || same(old, value)) {
            return;
        }
        dataChanged = true;
        if (creating) {
            return;
        }
        if (entry != null) {
            changingEntries.push(entry);
        }
        try {
            Class<?> type = value == null ? (old == null ? Object.class : old.getClass()) : value.getClass();
            view.firePropertyChanged(new PropertyChangedArgs(new DynamicProperty(key, type),
                    new ChangeData[]{new ChangeData(row, old, value)}));
        } finally {
            if (entry != null) {
                changingEntries.pop();
            }
        }
    }

    /**
     * A base-data field (registry kind "control", "formId.field": "kd.bos.form.field.BasedataEdit entity") set with a
     * pk holds that row; a multi-select one (MulBasedataEdit) set with a pk or an array of pks holds rows of
     * fbasedataid and fbasedataid_id.
     */
    private Object basedata(String key, Object value) {
        List<String> names = Registry.names("control", view.getFormShowParameter().getFormId() + "." + key);
        String[] words = names.isEmpty() ? new String[0] : names.get(0).trim().split("\\s+");
        if (words.length < 2 || !words[0].endsWith("BasedataEdit")) {
            return value;
        }
        boolean multi = words[0].endsWith("MulBasedataEdit");
        if (value instanceof Number && !multi) {
            return DataStore.find(words[1], value);
        }
        if (multi && (value instanceof Number || value instanceof Object[])) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(key), dataEntity);
            for (Object pk : value instanceof Object[] ? (Object[]) value : new Object[]{value}) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", DataStore.find(words[1], pk));
                row.set("fbasedataid_id", pk);
            }
            return rows;
        }
        return value;
    }

    /**
     * A text set on a typed field becomes the field's type, as the platform's fields convert it: a decimal field (one
     * holding a decimal, by default or before) gets a decimal; a date field (registry kind "control": DateEdit) a date
     * (yyyy-MM-dd, yyyy-MM-dd HH:mm:ss or a date's own text); an empty text is null.
     */
    private Object typed(String key, Object old, Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        boolean date = Registry.names("control", view.getFormShowParameter().getFormId() + "." + key).contains("kd.bos.form.field.DateEdit");
        if (!(old instanceof BigDecimal) && !date) {
            return value;
        }
        if (text.isEmpty()) {
            return null;
        }
        if (!date) {
            return new BigDecimal(text);
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // the next pattern
            }
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return x == y || x.getDataEntityType().getName().equals(y.getDataEntityType().getName())
                    && DataStore.toLong(x.getPkValue()) != 0L && DataStore.toLong(x.getPkValue()) == DataStore.toLong(y.getPkValue());
        }
        return a.equals(b);
    }

    /** The entry a field belongs to, or null for a header field. */
    private String entryOf(String key, boolean withRow) {
        if (!withRow && dataEntity.containsProperty(key)) {
            return null;
        }
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        String subEntry = subEntryOf(key);
        if (subEntry != null) {
            return subEntry;
        }
        if (dataEntity.containsProperty(key)) {
            return null;
        }
        if (!changingEntries.isEmpty()) {
            return changingEntries.peek();
        }
        return withRow ? lastEntry : null;
    }

    /** The sub-entry, under the current row of a header entry, whose rows hold a field. */
    private String subEntryOf(String key) {
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                int current = currentRow(e.getKey());
                if (current >= rows.size()) {
                    continue;
                }
                for (Map.Entry<String, Object> sub : rows.get(current).values().entrySet()) {
                    if (sub.getValue() instanceof DynamicObjectCollection) {
                        for (DynamicObject row : (DynamicObjectCollection) sub.getValue()) {
                            if (row.containsProperty(key)) {
                                return sub.getKey();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private int currentRow(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    /** Makes a row of an entry the current one (as a click in its grid does). */
    public void setEntryCurrentRow(String entry, int row) {
        currentRows.put(entry, row);
        lastEntry = entry;
    }

    /** Makes the row of the entry holding a field the current one (as a click on that cell does). */
    public void focus(String key, int row) {
        String entry = entryOf(key, true);
        if (entry == null || row < 0 || row >= getEntryEntity(entry).size()) {
            throw new IllegalArgumentException("no entry row " + row + " for " + key);
        }
        setEntryCurrentRow(entry, row);
    }

    /** A header entry; or a sub-entry (a key holding "subentry") of the current row of the entry in use. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!dataEntity.containsProperty(entryKey) && entryKey.contains("subentry")) {
            String parent = parentEntry(entryKey);
            if (parent != null) {
                DynamicObjectCollection parentRows = getEntryEntity(parent);
                int row = currentRow(parent);
                if (row < parentRows.size()) {
                    return parentRows.get(row).getDynamicObjectCollection(entryKey);
                }
            }
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The header entry whose rows hold this sub-entry, else the entry in use. */
    private String parentEntry(String subEntryKey) {
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(subEntryKey)) {
                        return e.getKey();
                    }
                }
            }
        }
        return lastEntry != null && !lastEntry.contains("subentry") ? lastEntry : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        withDefaults(entryKey, rows.addNew()).set("seq", rows.size());
        int row = rows.size() - 1;
        setEntryCurrentRow(entryKey, row);
        dataChanged = true;
        if (!init) {
            view.fireAfterAddRow(new AfterAddRowEventArgs(this));
        }
        return row;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.min(row, rows.size());
        rows.add(index, withDefaults(entryKey, new DynamicObject(rows.getDynamicObjectType())));
        for (int i = index; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRow(entryKey, index);
        dataChanged = true;
        return index;
    }

    /** A new entry row (numbered in seq from 1) gets the field defaults of the form's metadata (registry kind "defaults", key "formId.entry"). */
    private DynamicObject withDefaults(String entryKey, DynamicObject row) {
        JSONObject defaults = Registry.section("defaults").getJSONObject(view.getFormShowParameter().getFormId() + "." + entryKey);
        if (defaults != null) {
            defaults.forEach(row::set);
        }
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        setEntryCurrentRow(entryKey, row);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        if (currentRow(entryKey) >= rows.size()) {
            currentRows.put(entryKey, Math.max(0, rows.size() - 1));
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void clearNoDataRow() {
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).removeIf(row -> row.values().values().stream()
                        .allMatch(v -> v == null || "".equals(v) || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()));
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, 0);
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName());
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }
}
