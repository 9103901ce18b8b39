// Stand-in of the Kingdee platform (kd.bos): the host runner's receive command, delivering a received message to the handler registered for its msgType.
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.ismc.dim.common.message.model.MsgRequest;
import kd.ismc.dim.common.message.model.MsgResponse;
import kd.ismc.dim.formplugin.message.receive.handler.IReceiveHandler;

public final class ReceiveCommands {

    private ReceiveCommands() {
    }

    public static void register(Map<String, Command> commands) {
        commands.put("receive", ReceiveCommands::receive);
    }

    /** receive <msgType> <json reqData>: Registry kind "receive" maps a msgType to its handler class. */
    private static void receive(List<String> args, HostRunner.Out out) {
        String msgType = args.get(0);
        List<String> names = Registry.names("receive", msgType);
        if (names.isEmpty()) {
            out.println("no handler for msgType " + msgType);
            return;
        }
        MsgRequest request = new MsgRequest();
        request.setMsgType(msgType);
        request.setReqData(args.size() > 1 ? args.get(1) : null);
        IReceiveHandler handler = (IReceiveHandler) Registry.newInstance(names.get(0));
        MsgResponse response = handler.doBusiness(request);
        String errorMsg = response.getErrorMsg();
        out.println("response " + response.getErrorCode() + (errorMsg == null || errorMsg.isEmpty() ? "" : " " + errorMsg));
    }
}
