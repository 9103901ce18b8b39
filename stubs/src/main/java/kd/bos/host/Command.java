// Stand-in of the Kingdee platform (kd.bos): one command of the host runner.
package kd.bos.host;

import java.util.List;

public interface Command {
    void run(List<String> args, HostRunner.Out out) throws Exception;
}
