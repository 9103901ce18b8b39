// Stand-in of the Kingdee platform (kd.bos): the log of an import: messages by workbook row, and the count of failed bills.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();
    private int failed;

    public void log(Integer rowIndex, String message) {
        lines.add("row " + rowIndex + ": " + message);
    }

    public void log(Integer rowIndex, Throwable e) {
        lines.add("row " + rowIndex + ": " + e.getMessage());
    }

    /** One more bill failed. */
    public void fail() {
        failed++;
    }

    public List<String> getLines() {
        return lines;
    }

    public int getFailed() {
        return failed;
    }
}
