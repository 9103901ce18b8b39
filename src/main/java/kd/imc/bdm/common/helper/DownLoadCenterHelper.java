/*
 * Guards and runs invoice downloads: per-user daily quotas and size caps checked before export, a
 * download-center task record for large exports, file storage in the attachment file service, and
 * file fetching from plain URLs, stored paths or the tax-control cloud. Quotas work in pairs:
 * checkLimitDownload only reads today's records, and addDownloadItem adds a record for the amount
 * downloaded. A background export calls saveDownLoadCenter first; that call saves the task and so
 * gives it the id that uploadFile puts into the stored path. All limits come through getLimit,
 * which falls back to the defaults written in the code.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 下载中心与下载限制：大批量引出在下载中心(bdm_download_center)后台生成；每人每天的下载量记在 bdm_download_record，
 * 上限取配置 bdm_download（limit_excel、limit_zip、limit_items、limit_zip_items）
 */
public final class DownLoadCenterHelper {

    private static final String CONFIG_TYPE = "bdm_download";

    private DownLoadCenterHelper() {
    }

    /**
     * 本次下载加上当天已下载的数量不能超过每天的上限
     *
     * @param type excel 引出行数，zip 打包下载的发票数
     */
    public static void checkLimitDownload(int count, String type) {
        // The default limit is 100000 for excel and 1000 for any other type.
        int limit = getLimit("limit_" + type, "excel".equals(type) ? 100000 : 1000);
        Date today = DateUtils.trunc(new Date());
        int used = 0;
        // Sums this user's records of the same type dated on or after today's truncated date.
        for (DynamicObject record : BusinessDataServiceHelper.load("bdm_download_record", "num", new QFilter("user", "=",
                RequestContext.get().getCurrUserId()).and("type", "=", type).and("downloaddate", ">=", today).toArray())) {
            used += record.getInt("num");
        }
        // Reaching the limit exactly is allowed. With limit 1000 and 900 used, 100 more passes,
        // but 150 gives 1050 and throws.
        if (used + count > limit) {
            throw new KDBizException(String.format(ResManager.loadKDString("每天最多下载%1$s条，今天已下载%2$s条，本次%3$s条",
                    "DownLoadCenterHelper_0", "imc-bdm-common", new Object[0]), limit, used, count));
        }
    }

    /**
     * 记下本次的下载量
     */
    public static void addDownloadItem(Integer count, String type) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bdm_download_record");
        record.set("user", RequestContext.get().getCurrUserId());
        record.set("type", type);
        record.set("num", count);
        // This timestamp is what places the record in today's sum in checkLimitDownload.
        record.set("downloaddate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 按条件引出发票明细时，明细行数不能超过上限
     */
    public static void checkExportItemsLimit(QFilter filter) {
        int limit = getLimit("limit_items", 100000);
        // Counts the rows of a query that selects items.id alongside each invoice, so the figure
        // tracks detail lines rather than invoices.
        int items = QueryServiceHelper.query("sim_vatinvoice", "id,items.id", new QFilter[]{filter}).size();
        if (items > limit) {
            throw new KDBizException(String.format(ResManager.loadKDString("引出的发票明细超过%s行，请缩小查询范围", "DownLoadCenterHelper_1",
                    "imc-bdm-common", new Object[0]), limit));
        }
    }

    /**
     * 打包下载的文件不能过大：发票明细总行数不超过上限
     */
    public static void checkDownloadSize(DynamicObject[] invoices) {
        int limit = getLimit("limit_zip_items", 20000);
        int items = 0;
        for (DynamicObject invoice : invoices) {
            // The invoices must arrive with their items collection loaded, since only its size is
            // summed.
            items += invoice.getDynamicObjectCollection("items").size();
        }
        if (items > limit) {
            throw new KDBizException(String.format(ResManager.loadKDString("所选发票的明细超过%s行，文件过大，请分批下载", "DownLoadCenterHelper_2",
                    "imc-bdm-common", new Object[0]), limit));
        }
    }

    /**
     * 文件名：名称_yyyyMMddHHmmss后缀
     */
    public static String generateFileName(String name, String suffix) {
        // A new SimpleDateFormat per call means no instance is shared across threads. The suffix
        // is appended as given, so it must carry its own dot; for example, name "inv" with ".zip"
        // gives "inv_", fourteen digits and ".zip".
        return name + '_' + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + suffix;
    }

    /**
     * 在下载中心登记一个生成中的文件
     */
    public static DynamicObject saveDownLoadCenter(IFormView view, String fileName, Integer count, Date applyTime) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        task.set("filename", fileName);
        task.set("num", count);
        task.set("applytime", applyTime);
        task.set("user", RequestContext.get().getCurrUserId());
        task.set("formid", view.getEntityId());
        // State "1" marks the file as still being generated until uploadFile sets "2".
        task.set("handlestate", "1");
        // Saved at once so the task has the primary key that uploadFile puts into the file path.
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /**
     * 生成的文件存入文件服务，下载中心记录为已完成
     */
    public static void uploadFile(DynamicObject task, String fileName, InputStream in) {
        // The path is /downloadcenter/, the task id, then the file name. The whole stream is read
        // into memory before saving.
        String path = "/downloadcenter/" + task.getPkValue() + '/' + fileName;
        try {
            FileServiceFactory.getAttachmentFileService().save(path, IOUtils.toByteArray(in));
        } catch (IOException e) {
            // The IOException is rethrown unchecked, and the task then stays in state "1".
            throw new UncheckedIOException(e);
        }
        task.set("fileurl", path);
        task.set("handlestate", "2");
        task.set("finishtime", new Date());
        // Path, done state and finish time are written in one update.
        SaveServiceHelper.update(task);
    }

    /**
     * 提示已转到下载中心，确认后打开下载中心（确认回调 bdm_download_center）
     */
    public static void showConfirmView(IFormView view) {
        view.showConfirm(ResManager.loadKDString("数据量较大，已转到下载中心生成文件，是否前往下载中心查看？", "DownLoadCenterHelper_3",
                "imc-bdm-common", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("bdm_download_center"));
    }

    /**
     * 读取文件：http地址直接下载，其余为文件服务中的路径
     */
    public static InputStream getInputStream(String url) {
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("文件地址为空", "DownLoadCenterHelper_4", "imc-bdm-common", new Object[0]));
        }
        // The scheme check is case-sensitive; anything else is taken as a file-service path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try (InputStream in = new URL(url).openStream()) {
                // The remote body is buffered in full so the connection can be closed before the
                // stream is returned.
                return new ByteArrayInputStream(IOUtils.toByteArray(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /**
     * 向税控云取版式文件时的流水号参数
     */
    public static JSONArray getOrderNoJson(String orderNo) {
        // Wraps the single number into the array shape that getFileFromIsmc takes.
        JSONArray orderNos = new JSONArray();
        orderNos.add(orderNo);
        return orderNos;
    }

    /**
     * 从税控云（配置 bdm_ismc_file.url）下载流水号对应的版式文件，应答 {errcode, description, data: 文件base64}
     */
    public static InputStream getFileFromIsmc(String requestId, JSONArray orderNos) {
        String url = ImcConfigUtil.getValue("bdm_ismc_file", "url");
        if (StringUtils.isBlank(url)) {
            throw new MsgException(ResManager.loadKDString("未配置税控云文件服务地址", "DownLoadCenterHelper_5", "imc-bdm-common", new Object[0]));
        }
        JSONObject request = new JSONObject();
        request.put("requestId", requestId);
        request.put("orderNos", orderNos);
        JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(url, null, request.toJSONString(), 10000, 60000));
        // Any errcode other than the SUCCESS code becomes a MsgException carrying the cloud's code
        // and description.
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            throw new MsgException(answer.getString("errcode"), answer.getString("description"));
        }
        // The data field holds Base64 text; its decoded bytes are returned from memory.
        return new ByteArrayInputStream(Base64.getDecoder().decode(answer.getString("data").getBytes(StandardCharsets.UTF_8)));
    }

    private static int getLimit(String key, int defaultLimit) {
        String value = ImcConfigUtil.getValue(CONFIG_TYPE, key);
        // Blank, missing or non-digit values fall back to the default, negatives included because
        // the minus sign fails isNumeric. A digit string too large for int makes parseInt throw.
        return StringUtils.isNumeric(value) ? Integer.parseInt(value) : defaultLimit;
    }
}
