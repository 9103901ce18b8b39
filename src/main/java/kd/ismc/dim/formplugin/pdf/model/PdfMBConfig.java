/*
 * Holds the PDF template and signature settings as static fields, shared across the process. The
 * static block runs once on class load: it sets defaults, reads /config/PdfMB.properties, and
 * overwrites the fields in one try block. A failure there stops every assignment after the failing
 * line, so later fields keep their defaults or stay null. getQzMap picks coordinate values and a
 * template path from the number of detail lines, using getDetailFileName for long invoices.
 * getTemplateFileInputStream loads a named template relative to pdfMbUrl through the context class
 * loader.
 */
package kd.ismc.dim.formplugin.pdf.model;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ismc.dim.common.constant.InvoiceType;

/*
 * 模板配置创建
 */
public class PdfMBConfig {

    public static Log LOGGER = LogFactory.getLog(PdfMBConfig.class);

    /**
    * 模板路径：单张打印模版PDF存放相对路径
    */
    public static String pdfMbUrl; //模板路径
    /**
     * Each of these is read from the property key of the same name and is null when that key is
     * absent.
     */
    public static String pdfMbUrl0; //模板路径
    public static String pdfMbUrl3; //模板路径
    public static String pdfMbUrl4; //模板路径
    public static String pdfMbUrl15; //模板路径
    /**
     * Set to the same fixed directory as pdfMbUrl rather than read from the file.
     */
    public static String pdfMbUrl100; //模板路径
    public static String PYDM; // 增加拼音打印代码
    public static String TWMLEFT; //条形码左侧X
    public static String TWMRIGHT; //条形码右侧X
    public static String QZLEFT; //签章左侧X
    public static String QZTOP; //签章顶部Y
    public static String QZRIGHT; //签章右侧X
    public static String QZBOTTOM; //签章底部Y
    public static String QZPAGEINDEX; //签章页码
    /**
     * Keeps the raw text of MXMAXLENG; the int form used by getQzMap is mxMaxLen, parsed from the
     * same key.
     */
    public static String MXMAXLENG;// 明细截至长度
    /**
    * 模板路径：明细打印模版PDF存放相对路径
    */
    public static String pdfMbUrl_List1; //明细模板路径
    /**
     * Assigned the same path as pdfMbUrl_List1.
     */
    public static String pdfMbUrl_List2; //明细模板路径
    public static String pdfMbUrl_List3; //明细模板路径
    public static String pdfMbUrl_List4; //明细模板路径
    public static String pdfMbUrl_List5; //明细模板路径
    public static String PYDM_List; // 增加拼音打印代码
    public static String TWMLEFT_List; //条形码左侧X
    public static String TWMRIGHT_List; //条形码右侧X
    public static String QZLEFT_List; //签章左侧X
    public static String QZTOP_List; //签章顶部Y
    public static String QZRIGHT_List; //签章右侧X
    public static String QZBOTTOM_List; //签章底部Y
    public static String QZPAGEINDEX_List; //签章页码
    public static String MXMAXLENG_List; //明细列表最大条数
    public static String QZID;
    /**
     * The int fields below stay 0, and this field stays null, if loading stops before they are
     * assigned.
     */
    public static String zbIp; // 签章服务 IP 
    public static int zbPort; // 签章服务 端口
    public static int zbClient; // 签章服务 客户端编号
    public static int zbHeartbeat; // 签章服务 心跳间隔时间
    public static int zbConsole; // 签章服务 是否打印控制台
    /**
    * PDF生成文件 ：临时文件存放路径
    */
    public static String PDF_TEMP_PATH;

    /**
    * PDF用模版生成的 目标文件存放路径
    */
    public static String PDF_TARGET_PATH;

    /**
    * 二维码生成的文件 存放路径
    */
    public static String QRCODE_TEMP_PATH;
		// 本地平台 ip 地址
	 public static String serverIp;
    //本地平台 Port
    public static Integer serverPort;
    //签章配置
    public static String qz_Disjunctor;
    
    //消息发送标记
    public static String sendMessageFlag;
    //邮件发送标记
    public static String sendEmailFlag;
    //微信发送标记
    public static String sendWechatFlag;
	 
	// 最大明细条数
    public static Integer mxMaxLen;
    
    // 明细页最大条数
    public static Integer detailPageSize;
    
    // 最大明细字号变换处大小
    public static Integer changeFontSize;
    
    static {
        // These defaults survive only if loading fails before their own assignments run; a missing
        // key later sets the string ones to null.
        serverIp = "127.0.0.1";
        serverPort = 4000;
        qz_Disjunctor = "Y";
        sendMessageFlag = "Y";
        sendEmailFlag = "Y";
        sendWechatFlag = "Y";
        mxMaxLen = 8;
        detailPageSize = 25;
        changeFontSize = 6;
        Properties properties = new Properties();
        InputStream io = null;
        try {
            if (io == null) {
                // getResourceAsStream returns null when the resource is not on the classpath, and
                // Properties.load then throws NullPointerException. The catch handles it, leaving
                // every property-backed field null and the fixed paths unset.
                io = PdfMBConfig.class.getResourceAsStream("/config/PdfMB.properties");
            }
            properties.load(io);
            // These fixed paths are assigned only after the file loads successfully.
            PDF_TEMP_PATH = "pdf/temp/";
            PDF_TARGET_PATH =  "pdf/target/";
            QRCODE_TEMP_PATH =  "pdf/qrcode";
            pdfMbUrl = "message/pdf/templates/";
            pdfMbUrl0 = properties.getProperty("pdfMbUrl0");
            pdfMbUrl3 = properties.getProperty("pdfMbUrl3");
            pdfMbUrl4 = properties.getProperty("pdfMbUrl4");
            pdfMbUrl15 = properties.getProperty("pdfMbUrl15");
            pdfMbUrl100 =  "message/pdf/templates/";
            PYDM = properties.getProperty("PYDM");
            TWMLEFT = properties.getProperty("TWMLEFT");
            TWMRIGHT = properties.getProperty("TWMRIGHT");
            QZLEFT = properties.getProperty("QZLEFT");
            QZTOP = properties.getProperty("QZTOP");
            QZRIGHT = properties.getProperty("QZRIGHT");
            QZBOTTOM = properties.getProperty("QZBOTTOM");
            QZPAGEINDEX = properties.getProperty("QZPAGEINDEX");
            MXMAXLENG = properties.getProperty("MXMAXLENG");

            // pdfMbUrl already ends in "/", so this yields "message/pdf/templates//detail.pdf".
            pdfMbUrl_List1 = pdfMbUrl + "/detail.pdf";
            pdfMbUrl_List2 = pdfMbUrl_List1;
            pdfMbUrl_List3 = pdfMbUrl + "/detailelectricspecial.pdf";
            pdfMbUrl_List4 = pdfMbUrl + "/detailpapernormal.pdf";
            pdfMbUrl_List5 = pdfMbUrl + "/detailpaperspecial.pdf";
            PYDM_List = properties.getProperty("PYDM_List");
            TWMLEFT_List = properties.getProperty("TWMLEFT_List");
            TWMRIGHT_List = properties.getProperty("TWMRIGHT_List");
            QZLEFT_List = properties.getProperty("QZLEFT_List");
            QZTOP_List = properties.getProperty("QZTOP_List");
            QZRIGHT_List = properties.getProperty("QZRIGHT_List");
            QZBOTTOM_List = properties.getProperty("QZBOTTOM_List");
            QZPAGEINDEX_List = properties.getProperty("QZPAGEINDEX_List");
            MXMAXLENG_List = properties.getProperty("MXMAXLENG_List");
            QZID = properties.getProperty("QZID");
          //  本地平台 ip 读取
            serverIp = properties.getProperty("socket.serverIp");
            // A missing or non-numeric value throws here and skips everything after it. The
            // signature service ints then stay 0, and mxMaxLen, detailPageSize and changeFontSize
            // keep 8, 25 and 6. Those three are parsed last, so any earlier failure also leaves
            // their defaults.
            serverPort = Integer.valueOf(properties.getProperty("socket.serverPort").trim()).intValue();
				   
            //签章配置
            qz_Disjunctor = properties.getProperty("application.qz.qz_Disjunctor");
            //消息发送标记
            sendMessageFlag = properties.getProperty("application.send.message.flag");
            //邮件发送标记
            sendEmailFlag = properties.getProperty("application.send.email.flag");
            //微信发送标记
            sendWechatFlag = properties.getProperty("application.send.wechat.flag");
         
            // 签章服务 IP
            zbIp = properties.getProperty("application.qz.zb.Ip");
            //签章服务 Port
            zbPort = Integer.valueOf(properties.getProperty("application.qz.zb.port").trim()).intValue();
            //签章服务 client
            zbClient = Integer.valueOf(properties.getProperty("application.qz.zb.client").trim()).intValue();
            //签章服务 heartbeat
            zbHeartbeat = Integer.valueOf(properties.getProperty("application.qz.zb.heartbeat").trim()).intValue();
            //签章服务 console
            zbConsole = Integer.valueOf(properties.getProperty("application.qz.zb.console").trim()).intValue();
           //最大明细条数
            mxMaxLen = Integer.valueOf(properties.getProperty("MXMAXLENG").trim()).intValue();
          //明细页最大条数
            detailPageSize = Integer.valueOf(properties.getProperty("DETAILPAGESIZE").trim()).intValue();
          //最大明细商品名称字号变化处
            changeFontSize = Integer.valueOf(properties.getProperty("CHANGEFONTSIZE").trim()).intValue();
        	
        } catch (Exception e) {
            // Only the message is logged and the class still initializes, so callers see partly
            // filled fields rather than an error.
            LOGGER.error("初始化用户模块失败...." + e.getMessage());
        }
    }

	/**
	 * 根据明细数量以及发票类型 返回签章坐标以及对应的模板文件名称
	 * 
	 * @param len（明细条数）
	 * @param invoiceType（发票类型）
	 */
	public static Map<String, String> getQzMap(int len, String invoiceType) {
	
		// With the defaults 8 and 25, len 5 takes the first branch, and len 20 and len 30 both get
		// the _List coordinates and a detail template path.
		Map<String, String> qzMap = new HashMap<String, String>();
		if (len <= mxMaxLen) {
	        qzMap.put("twmleft", TWMLEFT);
	        qzMap.put("twmright", TWMRIGHT);
	        qzMap.put("qzleft", QZLEFT);
	        qzMap.put("qztop", QZTOP);
	        qzMap.put("qzright", QZRIGHT);
	        qzMap.put("qzbottom", QZBOTTOM);
	        qzMap.put("qzpageindex", QZPAGEINDEX);
			// In this branch fpfile is the template directory, while the numbered fpfile keys
			// carry the per-type values from the properties file.
			qzMap.put("fpfile", pdfMbUrl);
			qzMap.put("fpfile3", pdfMbUrl3);
			qzMap.put("fpfile4", pdfMbUrl4);
			qzMap.put("fpfile15", pdfMbUrl15);
			qzMap.put("fpfile0", pdfMbUrl0);
			qzMap.put("fpfile100", pdfMbUrl100);
		} else if (len <= detailPageSize ){
			qzMap.put("twmleft", TWMLEFT_List);
	        qzMap.put("twmright", TWMRIGHT_List);
	        qzMap.put("qzleft", QZLEFT_List);
	        qzMap.put("qztop", QZTOP_List);
	        qzMap.put("qzright", QZRIGHT_List);
	        qzMap.put("qzbottom", QZBOTTOM_List);
	        qzMap.put("qzpageindex", QZPAGEINDEX_List);
	        qzMap.put("fpfile", getDetailFileName(invoiceType));
		} else {
			// Puts exactly the same entries as the branch above, so any len over mxMaxLen is
			// handled the same way.
			qzMap.put("twmleft", TWMLEFT_List);
	        qzMap.put("twmright", TWMRIGHT_List);
	        qzMap.put("qzleft", QZLEFT_List);
	        qzMap.put("qztop", QZTOP_List);
	        qzMap.put("qzright", QZRIGHT_List);
	        qzMap.put("qzbottom", QZBOTTOM_List);
	        qzMap.put("qzpageindex", QZPAGEINDEX_List);
	        qzMap.put("fpfile", getDetailFileName(invoiceType));
		}
	// Logs the map as JSON, prefixed by the invoice type.
	LOGGER.info(invoiceType + "getQzMap:" + JSONObject.toJSONString(qzMap));
	return qzMap;
	}

	 /**
     * 获取全票面明细文件名称
     *
     * @param invoiceType
     * @return string
     */
    public static String getDetailFileName(String invoiceType) {
        //普通电票
        if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            // Comparisons call equals on the constant's code, so a null invoiceType is not an
            // error and falls through to the last branch.
            LOGGER.info("getDetailFileName" + pdfMbUrl_List1);
            return pdfMbUrl_List1;
        } //专票电票
        else if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            LOGGER.info("getDetailFileName" + pdfMbUrl_List3);
            return pdfMbUrl_List3;
        } //大单张票
        else if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            LOGGER.info("getDetailFileName" + pdfMbUrl_List4);
            return pdfMbUrl_List4;
        } //小单张或卷票
        else {
            // Any type not matched above, including null, gets the paper special detail template.
            LOGGER.info("getDetailFileName" + pdfMbUrl_List5);
            return pdfMbUrl_List5;
        }
    }
    /**
     * 取得模板文件输入流
     * @param templateFileName 模板文件名
     * @return 模板文件输入流，找不到时为 null
     */
    public static InputStream getTemplateFileInputStream(String templateFileName) {
        // The name is appended directly, so pass it without a leading slash, for example
        // "detail.pdf" gives "message/pdf/templates/detail.pdf".
        String filePath = pdfMbUrl + templateFileName;
        LOGGER.info("getTemplateFileInputStreamPath:" + filePath);
        ClassLoader classLoader =  Thread.currentThread().getContextClassLoader();
        // Returns null when the resource is not found; a non-null stream is handed to the caller,
        // who must close it.
        InputStream inStream = classLoader.getResourceAsStream(filePath);
        LOGGER.info("getTemplateFileInputStreamisNull:" + (null == inStream));
        return inStream;
    }
}
