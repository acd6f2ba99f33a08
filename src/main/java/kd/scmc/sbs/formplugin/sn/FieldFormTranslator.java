/*
 * Turns a dotted field path into display text by walking the entity metadata one segment at a
 * time. An entry segment moves the walk into its row type. A basedata field may be followed by
 * exactly one property of its base entity. An unknown segment or a primary key ends the walk with
 * null.
 */
package kd.scmc.sbs.formplugin.sn;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 字段标识翻译为显示名称：字段路径（org、billentry.material、material.masterid）得到的文本与字段树选择页面
 * 为同一节点给出的文本相同（字段、分录为显示名称，基础资料的属性为“字段.属性”），实体上没有的路径不给出文本
 */
public class FieldFormTranslator extends AbstractFormTranslator {

    protected FieldFormTranslator(IDataModel model, String langName) {
        super(model, langName);
    }

    public static FieldFormTranslator create(IDataModel model) {
        return new FieldFormTranslator(model, CultureInfoUtils.getDefaultLCId());
    }

    @Override
    protected String translate(String langName, MainEntityType billEntityType, String sourceValue) {
        // A null or empty path has no text.
        if (sourceValue == null || sourceValue.isEmpty()) {
            return null;
        }
        EntityType type = billEntityType;
        String text = null;
        String[] keys = sourceValue.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            IDataEntityProperty pro = type.getProperty(keys[i]);
            // Stopping at the primary key means paths such as "id" or "billentry.id" give null.
            if (pro == null || pro == type.getPrimaryKey()) {
                return null;
            }
            if (pro instanceof EntryProp) {
                type = ((EntryProp) pro).getItemType();
                text = pro.getDisplayName().getLocaleValue();
                // If the path ends on an entry, the loop finishes and the entry's own display name
                // is returned.
                continue;
            }
            text = pro.getDisplayName().getLocaleValue();
            if (i == keys.length - 1) {
                return text;
            }
            // 基础资料字段下只有一级属性
            if (!(pro instanceof BasedataProp) || i != keys.length - 2) {
                return null;
            }
            IDataEntityProperty col = EntityMetadataCache
                .getDataEntityType(((BasedataProp) pro).getBaseEntityId()).getProperty(keys[i + 1]);
            // A property missing from the base entity gives null, not just the field name.
            return col == null ? null : text + "." + col.getDisplayName().getLocaleValue();
        }
        return text;
    }
}
