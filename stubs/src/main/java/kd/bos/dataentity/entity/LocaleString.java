// Stand-in of the platform's LocaleString: one text for the current language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text of that language (the only one kept here). */
    public LocaleString(String lcid, String value) {
        this.value = value;
    }

    /** From texts by language: the default language's, else the first one. */
    public static LocaleString fromMap(java.util.Map<String, String> texts) {
        if (texts == null || texts.isEmpty()) {
            return new LocaleString(null);
        }
        String text = texts.get(kd.bos.dataentity.utils.CultureInfoUtils.getDefaultLCId());
        return new LocaleString(text != null ? text : texts.values().iterator().next());
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
