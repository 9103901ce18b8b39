/*
 * Runs the invoice export dialog: when opened it fills a date range and a summary, and on confirm
 * it builds a query filter, checks limits and writes the matching sim_vatinvoice rows to an .xlsx
 * sheet. When the parent passes selected ids under "keys", afterCreateNewData stores them in the
 * page cache, and click later rebuilds an id filter from that cache. Otherwise click combines the
 * dialog's date range with serialized filters passed by the parent. downloadExcelExport either
 * builds the workbook at once and opens a temporary URL, or, above a configured count, registers a
 * download-center record and builds the workbook on a background thread. outPutExcelByPages reads
 * invoices 1000 at a time, and formatInvoiceStr and formatInvoiceItemStr turn each field into cell
 * text.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.helper.issueinvoice.BuildInvoiceHelper;
import kd.imc.sim.common.utils.GetCurrentFilterDate;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出发票
 */
public class ExportInvoiceDialogPlugin extends AbstractFormPlugin implements SimFormPluginConstellationUntrans {
    private static final Log log = LogFactory.getLog(ExportInvoiceDialogPlugin.class);
    /**
     * 分页大小
     * */
    private static final int PAGE_SIZE = 1000;

    /**
     * Sets the dialog's starting state. With selected ids, the date range comes from the earliest
     * and latest issue time of those invoices and is locked, and a summary line is built. Without
     * ids, the range is taken from the list's search_date parameter and stays editable.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Date startDate = null;
        Date endDate = null;

        if (customParams.get("keys") != null) {
            JSONArray jsonArray = (JSONArray) customParams.get("keys");
            // The ids are kept as JSON text, e.g. "[101,102]". click strips the brackets and
            // splits this back into longs, and a non-empty cached value is what selects the
            // id-based export path there.
            this.getPageCache().put("keys", jsonArray.toString());
            //禁用日期范围选择
            this.getView().setEnable(Boolean.FALSE, "daterange");
            //计算发票开始日期和结束日期
            Map<String, Date> dateMap = calcInvoiceStartAndEndDate(jsonArray);
            startDate = dateMap.get("startDate");
            endDate = dateMap.get("endDate");

            // Loads the full invoices, including their items collection, so they can be totalled
            // for the summary text.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(jsonArray.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            //价税合计
            BigDecimal totalJSHJ = BigDecimal.ZERO;
            //总税额
            BigDecimal totalTax = BigDecimal.ZERO;
            //发票数量
            int invoiceSize = dynamicObjects.length;
            //明细总数
            int totalItemSize = 0;
            // Sums item counts, totalamount and totaltax over the loaded invoices; e.g. two
            // invoices with 3 and 2 items give a detail count of 5.
            for(DynamicObject dynamicObject:dynamicObjects){
                int itemSize = dynamicObject.getDynamicObjectCollection("items").size();
                totalItemSize = totalItemSize + itemSize;
                totalJSHJ = totalJSHJ.add(dynamicObject.getBigDecimal("totalamount"));
                totalTax = totalTax.add(dynamicObject.getBigDecimal("totaltax"));
            }

            // stripTrailingZeros keeps the displayed totals short, e.g. 1130.00 shows as 1130.
            this.getModel().setValue("text", String.format(ResManager.loadKDString("总计导出发票%1$s张，价税合计%2$s，税额%3$s，明细%4$s条", "ExportInvoiceDialogPlugin_47", "imc-sim-formplugin", new Object[0]),
                    invoiceSize, totalJSHJ.stripTrailingZeros().toPlainString(),
                    totalTax.stripTrailingZeros().toPlainString(),
                    totalItemSize));

        } else {
            // When no search_date range can be derived, both dates stay null and the range fields
            // below are written as empty.
            Map<String, Date> search_date = GetCurrentFilterDate.dealBillListCurrentFilterDate(customParams.get("search_date"));
            if (search_date != null) {
                startDate = search_date.get("startDate");
                endDate = search_date.get("endDate");
            }
        }
        // Both branches end here, writing into the two fields behind the daterange control; their
        // keys are read from the control rather than written out.
        DateRangeEdit header_fieldEdit = this.getView().getControl("daterange");
        String key_startDate = header_fieldEdit.getStartDateFieldKey();
        String key_endDate = header_fieldEdit.getEndDateFieldKey();
        //发票开始、结束时间
        this.getModel().setValue(key_startDate, startDate);
        this.getModel().setValue(key_endDate, endDate);

    }

    /**
     * Only the confirm button is registered, and click acts only on that key.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("confirm");
    }
    /**
     *    计算发票开始和结束日期
     * @param keys  id集合
     * @return Map<String, Date>
     */
    private Map<String, Date> calcInvoiceStartAndEndDate(JSONArray keys) {
        // Runs two aggregate queries over t_sim_vatinvoice, one for the minimum and one for the
        // maximum issue time, each binding the ids as positional parameters that match the
        // placeholders built by getMaxOrMinSql.
        Map<String, Date> dateMap = Maps.newHashMapWithExpectedSize(4);
        try (DataSet ds = DB.queryDataSet("getMinIssueTime", new DBRoute("taxc"), getMaxOrMinSql(false, keys), keys.toArray())) {
            if (ds != null) {
                for (Row data : ds) {
                    dateMap.put("startDate", data.getDate("issuetime"));
                }
            }

        }

        try (DataSet ds1 = DB.queryDataSet("getMaxIssueTime", new DBRoute("taxc"), getMaxOrMinSql(true, keys), keys.toArray())) {
            if (ds1 != null) {
                for (Row data : ds1) {
                    dateMap.put("endDate", data.getDate("issuetime"));
                }
            }

        }

        // computeIfAbsent also replaces a key mapped to null, so when the aggregate yields a null
        // issue time (no matching rows) the range falls back to the first day of the current month
        // through now.
        dateMap.computeIfAbsent("startDate", k -> DateUtils.getFirstDateOfMonth(new Date()));
        dateMap.computeIfAbsent("endDate", k -> new Date());

        return dateMap;
    }

    /**
     * 查询sql
     *
     * @param isMax true:查询最大日期 false:查询最小日期
     * @return 查询SQL
     */
    private String getMaxOrMinSql(boolean isMax, JSONArray keys) {
        // Builds one placeholder per id so that the whole array can be bound as parameters; e.g.
        // three ids give "WHERE t.fid in (?,?,?)".
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append(isMax ? "max(t.FISSUETIME) as issuetime" : "min(t.FISSUETIME) as issuetime");
        sql.append(" FROM t_sim_vatinvoice t ");
        sql.append(" WHERE t.fid in (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append('?');
            // A comma goes between placeholders only, never after the last one.
            if (i != keys.size() - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        return sql.toString();
    }

    @Override
    public void click(EventObject evt) {
        // On confirm, gathers the column paths and builds the filter, either for the selected ids
        // or for the date range plus the parent's filters. It then counts the matches, enforces
        // the download limits and exports.
        Control source = (Control) evt.getSource();
        if ("confirm".equals(source.getKey())) {
            StringBuilder titleArrStringBuffer = new StringBuilder();
            // Comma-separated field paths that serve both as the load selection and, after
            // splitting, as the column list. Position decides the column, so the order must stay
            // aligned with the header arrays.
            titleArrStringBuffer.append("id,orgid.name,invoicecode,invoiceno,buyername,buyertaxno,buyeraddr,buyerbank,issuetype,invoicestatus,invoicetype,taxedtype,deduction,issuetime,totalamount,invoiceamount,totaltax,originalinvoicecode,originalinvoiceno,drawer,payee,reviewer,buyeremail,buyerphone,jqbh,terminalno,buyertelno,invoicecopy,remark,taxorg.name");
            boolean chooseItem = (Boolean) this.getModel().getValue("chooseitem");
            if (chooseItem) {
                // Item paths are appended after all invoice paths. outPutExcelByPages treats every
                // column at or past ExportInvoiceDialogPlugin_0.length as an item field, so these
                // paths must stay at the end.
                String itemsParam = ",items.rowtype,items.goodsname,items.specification,items.unit,items.num,items.unitprice,items.amount,items.taxrate,items.tax,items.goodscode,items.taxpremark,items.zzstsgl";
                titleArrStringBuffer.append(itemsParam);
            }
            String keys = getPageCache().get("keys");

            DateRangeEdit header_fieldEdit = (DateRangeEdit) this.getView().getControl("daterange");
            Date startDate = (Date) this.getModel().getValue(header_fieldEdit.getStartDateFieldKey());
            Date endDate = (Date) this.getModel().getValue(header_fieldEdit.getEndDateFieldKey());
            QFilter qFilter;
            // For example, a cached "[101,102]" becomes {"101","102"} and then an id in (101,102)
            // filter. The date checks below apply only when no ids were cached.
            if (!StringUtils.isEmpty(keys)) {
                keys = keys.replace("[", "");
                keys = keys.replace("]", "");
                String[] split = keys.split(",");
                qFilter = new QFilter("id", "in", Stream.of(split).map(Long::valueOf).toArray());
            } else {
                if (startDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("日期范围必填。", "ExportInvoiceDialogPlugin_42", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                if (startDate.compareTo(new Date()) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择的时间在未来时空，请选择正确的时间范围。", "ExportInvoiceDialogPlugin_43", "imc-sim-formplugin", new Object[0]));
                    return;
                }

                // Counts the span in whole days, truncated. A range of 365 days and 23 hours
                // counts as 365 and passes, while 366 full days is rejected.
                long sec = (endDate.getTime() - startDate.getTime()) / 1000;
                long hour = sec / 60 / 60;
                long days = hour / 24;
                if (days > 365) {
                    this.getView().showTipNotification(ResManager.loadKDString("导出excel需限制在一年之内。", "ExportInvoiceDialogPlugin_44", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                // The base filter is the invoice status condition plus the chosen issue time
                // range.
                qFilter = InvoiceQFilterUtil.getInvoiceStatusQFilter()
                        .and(InvoiceQFilterUtil.getIssueTimeRangeQFilter(startDate, endDate));

                // The parent passes its list filters as a JSON list of serialized QFilter strings.
                String exportFilters = this.getView().getFormShowParameter().getCustomParams().get("exportFilters").toString();

                List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(exportFilters, String.class);
                for (String filterStr : qfilterCacheStrList) {
                    QFilter filter = QFilter.fromSerializedString(filterStr);
                    // Filters on issuetime are skipped, so the range chosen in this dialog decides
                    // the dates instead of the list's own date condition.
                    if (!filter.getProperty().equals("issuetime")) {
                        qFilter.and(filter);
                    }
                }

                // 其他界面组织的查询过滤条件
                String orgIdFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("orgIdFilter");
                // The organization condition from the calling page is added last, after the
                // status, date and list filters.
                QFilter orgFilter = SerializationUtils.fromJsonString(orgIdFilterStr, QFilter.class);
                qFilter.and(orgFilter);
            }

            // Selects only issuetime, because this query is used just to count the matching
            // invoices before any full load.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sim_vatinvoice", "issuetime", qFilter.toArray(), null);

            // The count serves both for the empty check and for choosing between a direct export
            // and a background export.
            int invoiceLength = dataSet.count("issuetime", false);
            if (invoiceLength < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("您所选择的时间范围查无数据。", "ExportInvoiceDialogPlugin_45", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // 下载方式限制条数报错
            try {
                DownLoadCenterHelper.checkLimitDownload(invoiceLength, "excel");
                // 按条件导出的发票明细数量检查
                if (chooseItem) {
                    DownLoadCenterHelper.checkExportItemsLimit(qFilter);
                }
            } catch (KDBizException e){
                this.getView().getParentView().showErrorNotification(e.getMessage());
                this.getView().close();
                return;
            }
            downloadExcelExport(titleArrStringBuffer, qFilter, invoiceLength);
        }
    }

    /**
     * Compares the count with the configured BDM_DOWNLOAD_LIMIT_EXCEL_NUM. With a limit of 5000,
     * for example, 5000 invoices export directly and 5001 go through the download center. In
     * either case the download is recorded and the dialog closes.
     */
    private void downloadExcelExport(StringBuilder titleArrStringBuffer, QFilter qFilter, Integer downloadSize) {
        log.info("ExportInvoiceDialogPlugin downloadExcelExport downloadSize:" + downloadSize);
        String fileName = DownLoadCenterHelper.generateFileName(ResManager.loadKDString("开票查询发票导出", "ExportInvoiceDialogPlugin_46", "imc-sim-formplugin", new Object[0]), ".xlsx");
        if (downloadSize <= Integer.parseInt(ImcConfigUtil.getValue(CacheKeyEnum.BDM_DOWNLOAD_LIMIT_EXCEL_NUM))) {
            SXSSFWorkbook wb = outPutExcelByPages(titleArrStringBuffer, downloadSize, qFilter);
            flushFileIO(wb, fileName);
        } else {
            Date applyTime = new Date();
            DynamicObject obj = DownLoadCenterHelper.saveDownLoadCenter(this.getView().getParentView(), fileName, downloadSize, applyTime);
            // The background task builds the same workbook and uploads its bytes to the
            // download-center record created above. On a write failure it sets handlestate to "3"
            // on that record and saves it.
            ThreadPools.executeOnce("downloadFileThread", () -> {
                SXSSFWorkbook workbook = outPutExcelByPages(titleArrStringBuffer, downloadSize, qFilter);
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
                    workbook.write(bos);
                    InputStream in = new ByteArrayInputStream(bos.toByteArray());
                    DownLoadCenterHelper.uploadFile(obj, fileName, in);
                } catch (IOException e) {
                    log.error("文件生成流失败：", e);
                    obj.set("handlestate", "3");
                    ImcSaveServiceHelper.update(obj);
                }
            });
            // The download-center confirmation is shown right away while the task runs.
            DownLoadCenterHelper.showConfirmView(this.getView().getParentView());
        }
        DownLoadCenterHelper.addDownloadItem(downloadSize, "excel");
        this.getView().close();
    }

    /**
     * Streams rows through SXSSFWorkbook, which keeps up to PAGE_SIZE rows in memory and flushes
     * older ones. Row 0 is the header. Each invoice then takes one row per item, or a single row
     * when it has no items or item columns were not chosen.
     */
    private SXSSFWorkbook outPutExcelByPages(StringBuilder titleArrStringBuffer, Integer downloadSize, QFilter qFilter) {
        String[] titleArr = titleArrStringBuffer.toString().split(",");
        XSSFWorkbook wb = new XSSFWorkbook();
        SXSSFWorkbook workbook = new SXSSFWorkbook(wb, PAGE_SIZE);
        SXSSFSheet sheet = workbook.createSheet();
        for (int i = 1; i < titleArrStringBuffer.length(); ++i) {
            sheet.setColumnWidth(i, 8000);
        }
        int index = 0;
        // index is the next sheet row to write; it is passed to addMultiItem, which advances it.
        org.apache.poi.ss.usermodel.Row xssfRow = sheet.createRow(index);
        Cell xssfCell;
        // A single cell style with the "text" data format is created here and reused for every
        // data cell except column 0.
        XSSFCellStyle textStyle = wb.createCellStyle();
        XSSFDataFormat format = wb.createDataFormat();
        textStyle.setDataFormat(format.getFormat("text"));
        // Picks the header set by column count: ExportInvoiceDialogPlugin_0 when the split paths
        // match its length, otherwise ExportInvoiceDialogPlugin_1.
        String[] title = (titleArr.length == ExportInvoiceDialogPlugin_0.length) ? ExportInvoiceDialogPlugin_0 : ExportInvoiceDialogPlugin_1;
        for (int i = 0; i < title.length; ++i) {
            xssfCell = xssfRow.createCell(i);
            xssfCell.setCellValue(title[i]);
        }
        ++index;
        // Pages are numbered from 0, and the loop runs downloadSize / PAGE_SIZE + 1 times. For
        // example, 2500 invoices read pages 0, 1 and 2. Exactly 2000 also reads a third, empty
        // page, which the length check skips.
        for (int i = 0; i <= downloadSize / PAGE_SIZE; ++i) {
            // salertaxno and issuesource are loaded besides the columns because the buyertelno and
            // remark cases of formatInvoiceStr read them. Ordering by createtime asc gives the
            // pages a fixed order to cut from.
            DynamicObject[] objects = BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",", "salertaxno","issuesource",titleArrStringBuffer.toString()), qFilter.toArray(), "createtime asc", i, PAGE_SIZE);
            if (objects.length == 0) {
                continue;
            }
            for (DynamicObject invoiceObject: objects) {
                DynamicObjectCollection items = null;
                // Items are read only when the column list is longer than the invoice-only header,
                // that is, when item columns were chosen.
                if (titleArr.length > ExportInvoiceDialogPlugin_0.length) {
                    items = invoiceObject.getDynamicObjectCollection("items");
                }
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(index);
                Cell cell = row.createCell(0);
                // Column 0 holds the running row number in place of the id column, so the first
                // invoice row shows 1.
                cell.setCellValue(index);
                for (int titleIndex = 1; titleIndex < titleArr.length; ++titleIndex) {
                    cell = row.createCell(titleIndex);
                    cell.setCellStyle(textStyle);
                    // Item columns on an invoice's first row show its first item. When there are
                    // no items, those cells are created with the style but left without a value.
                    if (titleIndex > ExportInvoiceDialogPlugin_0.length - 1) {
                        if (items != null && items.size() > 0) {
                            formatInvoiceItemStr(items.get(0), titleArr[titleIndex], cell);
                        }
                    } else {
                        formatInvoiceStr(invoiceObject, titleArr[titleIndex], cell);
                    }
                }
                // The remaining items go on the following rows. addMultiItem returns the last row
                // it wrote, and the increment below moves past it; e.g. an invoice at row 5 with 3
                // items fills rows 5 to 7, and the next invoice starts at row 8.
                if (items != null && items.size() > 1) {
                    index = this.addMultiItem(sheet, index, titleArr, invoiceObject, items, textStyle);
                }
                ++index;
            }
        }
        return workbook;
    }

    /**
     * Writes one row for each item after the first, repeating the invoice fields on every row and
     * numbering column 0 with the sheet row index.
     */
    private int addMultiItem(Sheet xssfSheet, int index, String[] titleArr, DynamicObject invoiceObject, DynamicObjectCollection items, XSSFCellStyle textStyle) {
        for (int itemIndex = 1; itemIndex < items.size(); ++itemIndex) {
            ++index;
            org.apache.poi.ss.usermodel.Row row = xssfSheet.createRow(index);
            Cell cell = row.createCell(0);
            cell.setCellValue(index);
            for (int titleIndex = 1; titleIndex < titleArr.length; ++titleIndex) {
                cell = row.createCell(titleIndex);
                cell.setCellStyle(textStyle);
                if (titleIndex > ExportInvoiceDialogPlugin_0.length - 1) {
                    formatInvoiceItemStr(items.get(itemIndex), titleArr[titleIndex], cell);
                } else {
                    formatInvoiceStr(invoiceObject, titleArr[titleIndex], cell);
                }
            }
        }
        return index;
    }

    /**
     * Serializes the workbook into memory, stores it in the temporary file cache for 7200 seconds,
     * checks the SIM export permission on that URL and opens it through the view. Failures are
     * only logged, so the user gets no message. The finally block closes the workbook and the
     * input stream in either case.
     */
    private void flushFileIO(SXSSFWorkbook wb, String fileName) {
        ByteArrayInputStream bais = null;
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            wb.write(byteArrayOutputStream);
            bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bais, 7200);
            // 下载安全
            PermissionHelper.checkTempFilePermission(urls, "sim", "sim_vatinvoice", ImcPermItemEnum.SIM_BDM_DERIVE.getPermId());
            this.getView().openUrl(urls);
        } catch (Exception e) {
            log.error("导出发票失败", e);
        } finally {
            try {
                if (wb != null) {
                    wb.close();
                }
            } catch (IOException e) {
                log.error("导出发票 IO close 失败", e);
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    log.error("关闭文件流失败");
                }
            }
        }
    }

    /**
     * 格式化明细
     * @param item 发票明细
     * @param fieldPath 字段路径
     * @param cell 单元格
     */
    private void formatInvoiceItemStr(DynamicObject item, String fieldPath, Cell cell) {
        // fieldPath looks like "items.num"; the part after the dot names the item property.
        String title = fieldPath.split("\\.")[1];
        Object o = item.get(title);
        String result = "";
        switch (title) {
            case "num":
            case "unitprice":
                // Quantity and unit price are rounded half-up (mode 4) to 8 places with trailing
                // zeros removed, e.g. 2.50000000 gives "2.5". A zero value is written as an empty
                // string.
                result = item.getBigDecimal(title).setScale(8, 4).stripTrailingZeros().toPlainString();
                if ("0".equals(result)) {
                    result = "";
                }
                break;
            // Row types 0 and 2 both show as an ordinary goods line and 1 as a discount line; any
            // other value leaves the text empty.
            case "rowtype":
                if("0".equals(item.getString("rowtype"))){
                    result = "普通商品行";
                }else if("1".equals(item.getString("rowtype"))){
                    result = "折扣行";
                }else if("2".equals(item.getString("rowtype"))){
                    result = "普通商品行";
                }
                break;
            // 0 shows that the preferential tax policy is not used and 1 that it is; other values
            // leave the text empty.
            case "taxpremark":
                if("0".equals(item.getString("taxpremark"))){
                    result = "不享受";
                }else if("1".equals(item.getString("taxpremark"))){
                    result = "享受";
                }
                break;
            case "amount":
            case "tax":
                // Amount and tax are rounded half-up to 2 places without stripping, e.g. 10.005
                // gives "10.01" and 3 gives "3.00".
                result = item.getBigDecimal(title).setScale(2, 4).toString(); // 发票导出打印导出保留 2 位
                break;
            default:
                result = o.toString();
                break;
        }
        cell.setCellValue(result);
    }

    /**
     * Maps an invoice field to cell text, turning status and type codes into labels. A code not
     * listed under its case leaves result null, and a field without a case is written as its
     * string value.
     */
    private void formatInvoiceStr(DynamicObject object, String title, Cell cell) {
        String result = null;
        switch (title) {
            case "issuetime":
                // Keeps only the text before the first space, that is, the date without its time
                // part.
                result = StringUtils.isNotNull(object.getString("issuetime")) ? object.getString("issuetime").split(" ")[0] : "";
                break;
            case "totalamount":
                result = MathUtils.formatToNumber((BigDecimal) object.get("totalamount"));
                break;
            case "invoiceamount":
                result = MathUtils.formatToNumber((BigDecimal) object.get("invoiceamount"));
                break;
            case "totaltax":
                result = MathUtils.formatToNumber((BigDecimal) object.get("totaltax"));
                break;
            case "deduction":
                result = MathUtils.formatToNumber((BigDecimal) object.get("deduction"));
                break;
            case "issuetype":
                // Issue type 0 shows as a blue (normal) invoice and 1 as a red (reversing) one.
                if("0".equals(object.getString("issuetype"))){
                    result = "蓝票";
                }else if("1".equals(object.getString("issuetype"))){
                    result = "红票";
                }
                break;
            case "invoicestatus":
                // Status 0 shows as normal, 3 as red-flushed, 6 as voided and 2 as partly
                // red-flushed; only the last label is loaded as a localized resource.
                if("0".equals(object.getString("invoicestatus"))){
                    result = "正常";
                }else if("3".equals(object.getString("invoicestatus"))){
                    result = "红冲";
                }
                else if("6".equals(object.getString("invoicestatus"))){
                    result = "作废";
                }else if("2".equals(object.getString("invoicestatus"))){
                    result = ResManager.loadKDString("部分红冲", "ExportInvoiceDialogPlugin_48", "imc-sim-formplugin", new Object[0]);
                }
                break;
            case "taxedtype":
                if("0".equals(object.getString("taxedtype"))){
                    result = "普通征税";
                }else if("1".equals(object.getString("taxedtype"))){
                    result = "减按计征";
                }else if("2".equals(object.getString("taxedtype"))){
                    result = "差额征税";
                }
                break;
            case "issuesource":
                if("0".equals(object.getString("issuesource"))){
                    result = "税务ukey";
                }else if("1".equals(object.getString("issuesource"))){
                    result = "税控盘";
                }else if("2".equals(object.getString("issuesource"))){
                    result = "金税盘";
                }else if("3".equals(object.getString("issuesource"))){
                    result = "税控虚拟ukey";
                }
                break;
            case "invoicetype":
                result = InvoiceType.getInvoiceDesc(object.getString("invoicetype"));
                break;
            case "invoicecopy":
                String invoiceCopy = object.getString("invoicecopy");
                // A blank value or -1 is shown as "none".
                if (StringUtils.isBlank(invoiceCopy)|| "-1".equals(invoiceCopy)) {
                    result = "无";
                } else {
                    result = invoiceCopy;
                }
                break;
            // The buyertelno column is filled with the name of the tax device found by jqbh,
            // salertaxno and terminalno. Names are kept in the page cache under the jqbh key so
            // that later invoices with the same jqbh reuse them. When no device is found, nothing
            // is cached and the next invoice with that jqbh looks it up again.
            case "buyertelno":
                String jqbh = object.getString("jqbh");
                String deviceName = this.getPageCache().get(jqbh);
                if (StringUtils.isEmpty(deviceName)) {
                    DynamicObject device = EquipmentUtil.getCommonEquipment(jqbh, object.getString("salertaxno"), object.getString("terminalno"));
                    if (device != null) {
                        deviceName = device.getString("equipmentname");
                        this.getPageCache().put(jqbh, deviceName);
                    }
                }
                result = deviceName;
                break;
            case "remark":
                log.info(object.getString("invoiceno") + ":remark issuesource:" + object.getString("issuesource"));
                // When EquipmentType.isLyServer accepts the issuesource, a remark that already
                // contains the text for the corresponding positive invoice code is kept as is, and
                // any other remark is rebuilt by BuildInvoiceHelper.buildRemark from the invoice.
                // Invoices from other sources use the stored remark.
                if (EquipmentType.isLyServer(object.getString("issuesource"))) {
                    String remark = object.getString("remark");
                    if (remark.contains("对应正数发票代码")) {
                        result = remark;
                    } else {
                        result = BuildInvoiceHelper.buildRemark(object);
                    }
                } else {
                    result = object.getString(title);
                }
                log.info("remark:" + result);
                break;
            default:
                result = object.getString(title);
                break;
        }
        cell.setCellValue(result);
    }

}
