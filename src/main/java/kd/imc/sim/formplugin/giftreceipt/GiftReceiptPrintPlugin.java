/*
 * Supplies custom print data for a gift receipt. loadCustomData reloads the bill, sums its item
 * amounts into a total and a discount subtotal, then passes the total to getQrCode. getQrCode asks
 * a remote message service for a QR code link. The resulting single row, holding three fields, is
 * appended to the event's custom data rows. A failed remote call throws KDBizException, which ends
 * the data load without adding the row.
 */
package kd.imc.sim.formplugin.giftreceipt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.MD5;

/**
 * 小票赠票打印插件
 *
 */
public class GiftReceiptPrintPlugin extends AbstractPrintPlugin {

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        // The bill is loaded by the data source's primary key and form id, so item amounts come
        // from stored data and not from the print row set.
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle(dataSource.getPkId(), dataSource.getFormId());
        DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");

        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        DataRowSet dataRowSet = new DataRowSet();

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal discountAmount = BigDecimal.ZERO;
        // Every row's tax-inclusive amount counts toward the total, including discount rows, which
        // the validator requires to be negative. For example, a goods row of 100 and a discount
        // row of -10 give a total of 90 and a discount of -10.
        for (DynamicObject item : items) {
            totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
            //计算折扣行合计
            if ("1".equals(item.getString("rowtype"))) {
                discountAmount = discountAmount.add(item.getBigDecimal("taxamount"));
            }
        }
        dataRowSet.put("totalamount", new DecimalField(totalAmount));
        dataRowSet.put("discountamount", new DecimalField(discountAmount));
        dataRowSet.put("qrcode", new TextField(getQrCode(dataSource, totalAmount)));

        customDataRows.add(dataRowSet);
    }

    private String getQrCode(CustomDataSource dataSource, BigDecimal totalAmount) {
        MsgRequest request = new MsgRequest();
        request.setIdentifytype("imacSciiFromImc");
        request.setMsgType("createWeChatUrl");

        // 拼装业务报文体
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        JSONObject requestJson = new JSONObject();
        // 单据编号
        String billNo = (String) mainDataRow.getField("billno").getValue();
        // 当前账套id
        String accountId = RequestContext.get().getAccountId();
        // The account id is sent as qrKey. The md5 value is the MD5 hex of the account id directly
        // followed by the bill number, with no separator.
        requestJson.put("qrKey", accountId);
        requestJson.put("billNo", billNo);
        requestJson.put("billSource", "giftReceipt");
        requestJson.put("md5", MD5.md5Hex(accountId + billNo));
        // The total is rounded half-up to two decimals, so 90.125 is sent as 90.13.
        requestJson.put("billTotalAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));

        JSONArray array = new JSONArray();
        // The single request object is wrapped in a JSON array, which becomes the request data.
        array.add(requestJson);

        request.setReqData(array);
        // 调用接口获取二维码链接
        MsgResponse send = SendMsg2Imac.send(request, "/kapi/app/imasm/imacWebService".concat("?access_token="));
        // Success means the response error code matches the SUCCESS code, ignoring case. The link
        // is then read from the url_link key of the JSON response data. Any other code throws with
        // the response's error message.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(send.getErrorCode())) {
            JSONObject jsonObject = JSON.parseObject(send.getRespData());
            return jsonObject.getString("url_link");
        }
        throw new KDBizException(send.getErrorMsg());
    }
}
