// Stand-in of the platform's MetadataService (a BOS service called by name): the export format of a form's
// import template, made from the form's header fields (their keys and captions).
package kd.bos.mservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.web.actions.export.ExportWriterFormat;

public class MetadataService {
    /** The export format (JSON) of the form's template; null for a form without metadata. */
    public String getExportWriter(Object formId, Object templateId, String ignored, Object visitId) {
        MainEntityType type = Store.get().entity((String) formId);
        if (type == null) {
            return null;
        }
        ExportWriterFormat format = new ExportWriterFormat();
        format.setFormId(type.getName());
        format.setName(type.getDisplayName().getLocaleValue());
        List<String> keys = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p != type.getPrimaryKey() && !(p instanceof EntryProp)) {
                keys.add(p.getName());
                captions.add(p.getDisplayName().getLocaleValue());
            }
        }
        format.setKeys(keys);
        format.setCaptions(captions);
        return JSON.toJSONString(format);
    }
}
