/*
 * Applies invoice repair data that arrives as a JSON array. Each element is matched to a stored
 * iim_vat_invoice record by invoice code and invoice number. Its skm, checkcode and invoicestatus
 * values are copied onto that record, ofdstatus is set to "0" and filefailtimes to 1. The record
 * is then saved and passed to InvoiceConsumeHelper.sendOneInvoiceMessage.
 */
package kd.ismc.dim.formplugin.message.receive.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ismc.dim.common.helper.InvoiceConsumeHelper;
import kd.ismc.dim.common.message.constant.ErrorType;
import kd.ismc.dim.common.message.model.MsgRequest;
import kd.ismc.dim.common.message.model.MsgResponse;
import kd.ismc.dim.common.util.PropertieUtil;

public class ReceiveHandlerRepairInvoice implements IReceiveHandler {

	private static final Log log = LogFactory.getLog(ReceiveHandlerRepairInvoice.class);
	
	@Override
	public MsgResponse doBusiness(MsgRequest request) {
		MsgResponse result = null;
		try {
			// The request data is turned into text and must parse as a JSON array of objects; any
			// parse or cast error is caught below and gives a FAIL response carrying the exception
			// message.
			JSONArray jsonArray= JSONObject.parseArray(request.getReqData().toString()); 
			Iterator it = jsonArray.iterator(); 
			 
			 while(it.hasNext()){ 
			    JSONObject json=(JSONObject) it.next(); 
			    String invoicCode = json.getString("invoicecode");
			    String invoiceNo = json.getString("invoiceno");
			    QFilter qFilter = new QFilter("invoicecode","=",invoicCode).and("invoiceno","=",invoiceNo);
			    DynamicObject[] array = BusinessDataServiceHelper.load("iim_vat_invoice", PropertieUtil.getAllPropertiesSplitByComma("iim_vat_invoice", true), qFilter.toArray());
			    // The loop ends at the first element with no match and returns this error, so
			    // elements saved earlier in the same array stay saved and later ones are skipped.
			    if(array.length <=0) {
			    	log.error(String.format("invoiceRepairDataNotFound发票代码:%s,发票号码:%s对应的发票修复数据在税控系统云没有找到数据", invoicCode,invoiceNo));
			    	return 	MsgResponse.valueOfError("该发票在税控系统云不存在", "3333");
			    }
			    // When code and number load several records, only the first is updated.
			    array[0].set("skm",json.getString("skm"));
			    array[0].set("checkcode",json.getString("checkcode"));
			    array[0].set("ofdstatus","0");
			    array[0].set("filefailtimes",1);
			    array[0].set("invoicestatus",json.getString("invoicestatus"));
				Object[] objs= SaveServiceHelper.save(new DynamicObject[]{array[0]});
				log.info("发票修复数据 号码" + invoiceNo);
				 // Sends the object returned by the save, not the loaded one.
				 InvoiceConsumeHelper.sendOneInvoiceMessage((DynamicObject)objs[0]);
			}
			 result=new MsgResponse(ErrorType.SUCCESS);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			result = new MsgResponse(ErrorType.FAIL);
			result.setErrorMsg(e.getMessage());
		}
		return result;
	}
}
