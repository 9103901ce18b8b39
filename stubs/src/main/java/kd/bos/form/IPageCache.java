// Stand-in of the Kingdee platform (kd.bos): the page cache of a view: string values by key.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
