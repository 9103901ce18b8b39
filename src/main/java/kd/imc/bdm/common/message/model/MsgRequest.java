/*
 * Mutable envelope with identify type, message type and payload, serialized to JSON by
 * SendMsg2Imac.
 */
package kd.imc.bdm.common.message.model;

/**
 * 发往服务端的报文
 */
public class MsgRequest {

    private String identifytype;
    private String msgType;
    /**
     * The payload is typed Object, so any value fastjson can serialize may be attached.
     */
    private Object reqData;

    public String getIdentifytype() {
        return identifytype;
    }

    public void setIdentifytype(String identifytype) {
        this.identifytype = identifytype;
    }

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
