/*
 * doBusiness maps a received MsgRequest to the MsgResponse for it.
 */
package kd.ismc.dim.formplugin.message.receive.handler;

import kd.ismc.dim.common.message.model.MsgRequest;
import kd.ismc.dim.common.message.model.MsgResponse;

/**
 * 接收报文的处理器，按报文类型(msgType)分派
 */
public interface IReceiveHandler {

    MsgResponse doBusiness(MsgRequest request);
}
