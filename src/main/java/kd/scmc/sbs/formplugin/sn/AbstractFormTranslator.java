/*
 * Fills display columns of a form's entry rows with translated text and leaves the translation
 * itself to a subclass. The public methods choose which rows to walk: entry rows, or the sub-entry
 * rows under each entry row. They also choose which entity metadata to use, either a fixed entity
 * name or one read per row from a basedata field. Each row then goes through a private binder. The
 * binder reads the source field, calls translate with the language name given at construction, and
 * writes the result into the display field.
 */
package kd.scmc.sbs.formplugin.sn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractFormTranslator {

    /**
     * Form data model that every translate method reads from and writes to; rows are addressed by
     * index within the named entry.
     */
    protected final IDataModel model;

    protected final String langName;

    protected AbstractFormTranslator(IDataModel model, String langName) {
        this.model = model;
        this.langName = langName;
    }

    /**
     * A row's entity key comes from the "number" property of its source object; subclasses may
     * override this to read another property.
     */
    protected String getBillEntity(DynamicObject srcObj) {
        return srcObj.getString("number");
    }

    /**
     * 表体2级翻译，比如表体的物料翻译
     *
     * @param entryKey 录入序时簿主表标识
     * @param billEntity 单据编码
     * @param fieldkey 字段名
     * @param displayKey 字段编码
     */
    public void entryToEntryTranslate(String entryKey, String billEntity, String fieldkey, String displayKey) {
        // Nothing is written when billEntity is null; otherwise the same metadata is looked up
        // again for each row.
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            if (billEntity != null) {
                MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                bindEntryColNames(i, billEntityType, fieldkey, displayKey);
            }
        }

    }

    /**
     * 表头转子表体级翻译，比如子表体的物料翻译
	 *
     * @param billEntity 转单的单据类型
     * @param entryKey 录入序时簿的主表标识
     * @param subEntryKey 子表体标识
     * @param fieldkey 字段名
     * @param displayKey 字段编码
     */
    public void headToSubEntryTranslate(String billEntity, String entryKey, String subEntryKey, String fieldkey,
        String displayKey) {
        if (StringUtils.isEmpty(billEntity)) {
            // 为空没必要循环
            return;
        }

        int count = model.getEntryRowCount(entryKey);

        for (int i = 0; i < count; i++) {
            subEntryFieldTranslate(entryKey, subEntryKey, i, billEntity, fieldkey, displayKey);
        }
    }

    /**
     * 表体到子表体翻译，比如子表体的物料翻译
     *
     * @param entryKey 录入序时簿主表标识
     * @param billEntityKey 录入序时簿单据类型字段标识
     * @param subEntryKey 子表标识
     * @param fieldkey 要翻译字段名
     * @param displayKey 显示字段编码
     */
    public void entryToSubEntryTranslate(String entryKey, String billEntityKey, String subEntryKey, String fieldkey,
        String displayKey) {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            // The per-row basedata value names the entity to translate against, so rows can use
            // different metadata. Rows where that value is null are left untouched.
            DynamicObject srcObj = (DynamicObject)this.model.getValue(billEntityKey, i);
            if (srcObj != null) {
                String billEntity = this.getBillEntity(srcObj);
                subEntryFieldTranslate(entryKey, subEntryKey, i, billEntity, fieldkey, displayKey);
            }
        }
    }

    /**
     * 字段翻译，比如物料编码的翻译
     *
     * @param billEntity 单据编码
     * @param key 字段key
     * @param displayKey 字段显示的名称
     */
    public void entryFieldTranslate(String entryKey, String billEntity, String key, String displayKey) {
        // Metadata is looked up once before the loop and shared by all rows.
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            bindEntryColNames(i, billEntityType, key, displayKey);

        }
    }

    /**
     * 子体字段的翻译
     *
     * @param subEntryKey 表单标识，比如子表体表单标识
     * @param entryIndex 表体行号
     * @param billEntity 单据编码
     * @param key 字段key
     * @param displayKey 字段显示的名称
     */
    public void subEntryFieldTranslate(String entryKey, String subEntryKey, int entryIndex, String billEntity,
        String key, String displayKey) {
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        // entryIndex must be a valid row of the entry; the loop covers every sub-entry row under
        // that one parent row.
        int count = model.getEntryEntity(entryKey).get(entryIndex)
            .getDynamicObjectCollection(subEntryKey).size();
        for (int i = 0; i < count; i++) {
            bindSubColNames(i, entryIndex, billEntityType, key, displayKey);
        }
    }

    /**
     * 绑定录入翻译的值
     */
    private void bindEntryColNames(int index, MainEntityType billEntityType, String key, String displayKey) {

        String sourceValue = String.valueOf(model.getValue(key, index));
        // Only non-blank text is translated, and nothing is written when the entity metadata was
        // not found, so the display field keeps its earlier value.
        if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = translate(langName, billEntityType, sourceValue);
            model.setValue(displayKey, sourceColName, index);
        }
    }

    /**
     * 绑定子表体翻译后的值
     */
    private void bindSubColNames(int index, int entryIndex, MainEntityType billEntityType, String key,
        String displayKey) {
        // Sub-entry fields are addressed by the child row index followed by the parent entry row
        // index, for both the read and the write.
        String sourceValue = String.valueOf(model.getValue(key, index, entryIndex));
        if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = translate(langName, billEntityType, sourceValue);
            model.setValue(displayKey, sourceColName, index, entryIndex);
        }
    }

    /**
     * 翻译方法，需要子类提供
     *
     */
    protected abstract String translate(String langName, MainEntityType billEntityType, String sourceValue);
}
