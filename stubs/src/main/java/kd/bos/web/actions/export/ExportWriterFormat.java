// Stand-in of the platform's ExportWriterFormat: what an export writes, read from JSON (the metadata
// service's getExportWriter): the form, the template's name and its columns (field keys and captions).
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {
    private String formId;
    private String name;
    private List<String> keys = new ArrayList<>();
    private List<String> captions = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public List<String> getCaptions() {
        return captions;
    }

    public void setCaptions(List<String> captions) {
        this.captions = captions;
    }
}
