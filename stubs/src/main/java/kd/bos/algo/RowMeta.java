// Stand-in of the Kingdee platform (kd.bos): the field names of a DataSet.
package kd.bos.algo;

public class RowMeta {

    private final String[] names;

    public RowMeta(String[] names) {
        this.names = names.clone();
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public int indexOf(String field) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(field)) {
                return i;
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        return -1;
    }
}
