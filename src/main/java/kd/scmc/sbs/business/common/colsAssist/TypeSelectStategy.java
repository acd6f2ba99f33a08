/*
 * Keeps only fields of the template's property class. When the template is a base-data field and
 * sameBaseEntity is set, a field must also reference the same base-data entity. A null template
 * keeps everything.
 */
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 类型选择策略：只列出与模板字段同类型的字段（小数含数量、单价；文本含多行、多语言文本等），
 * 基础资料字段要求同一基础资料时还须引用相同的基础资料。没有模板字段时列出所有字段。
 */
public class TypeSelectStategy extends SimpleStrategy {

    private final IDataEntityProperty template;
    private final boolean sameBaseEntity;

    public TypeSelectStategy(IDataEntityProperty template) {
        // By default, base-data fields must reference the same base entity as the template.
        this(template, true);
    }

    public TypeSelectStategy(IDataEntityProperty template, boolean sameBaseEntity) {
        this.template = template;
        this.sameBaseEntity = sameBaseEntity;
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        if (template == null) {
            return true;
        }
        // isInstance also passes fields whose class extends the template's class, but not a field
        // whose class is a superclass of it.
        if (!template.getClass().isInstance(pro)) {
            return false;
        }
        // The cast of pro is safe here because the isInstance check has already passed for the
        // base-data template's class.
        if (sameBaseEntity && template instanceof BasedataProp) {
            String baseEntity = ((BasedataProp) template).getBaseEntityId();
            // If the template has no base entity id, every field is rejected.
            return baseEntity != null && baseEntity.equals(((BasedataProp) pro).getBaseEntityId());
        }
        return true;
    }
}
