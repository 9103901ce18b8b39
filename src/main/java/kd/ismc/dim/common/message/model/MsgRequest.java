/*
 * Plain carrier for a message: a type string and a payload of any shape, serialised as a whole by
 * the sender.
 */
package kd.ismc.dim.common.message.model;

/**
 * 报文：报文类型及业务数据
 */
public class MsgRequest {

    private String msgType;
    private Object reqData;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public Object getReqData() {
        return reqData;
    }

    public void setReqData(Object reqData) {
        this.reqData = reqData;
    }
}
