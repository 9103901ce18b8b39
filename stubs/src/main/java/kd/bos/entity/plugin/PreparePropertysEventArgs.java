// Stand-in of the Kingdee platform (kd.bos): the fields an operation's plug-ins ask to be loaded (the store keeps whole rows).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
