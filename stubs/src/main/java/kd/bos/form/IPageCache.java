// Stand-in of the platform's IPageCache: string values kept for a page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
