// Stand-in of the Kingdee platform (kd.bos): the source fields a conversion reads; plug-ins add the ones they need.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {

    private final Set<String> srcFields = new LinkedHashSet<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
