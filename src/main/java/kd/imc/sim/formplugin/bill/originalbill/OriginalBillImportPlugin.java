package kd.imc.sim.formplugin.bill.originalbill;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

    /**
     * 模版json文件位置
     */
    private static final String TEMPLATE_DIR = "excel_templates";
    private static final String TEMPLATE_JSON_NAME = "originalBill.json";
    private static final String TEMPLATE_EXTRA_JSON_NAME = "originalBillSpecialType.json";

    public static final int GOODSNAME_LENGTH = 92;
    public static final int UNIT_LENGTH = 22;
    public static final int SPECIFICATION_LENGTH = 40;

    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏上传控件
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        // 绑定组织的设备编号
        EquipmentUtil.bindDevNoByOrg(this, "jqbh", RequestContext.get().getOrgId(), null);
    }

    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.BDM_TITLE_IMPORT);
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        if (!ExcelHelper.isExcelFile(suffix)) {
            return;
        }

        try {
            //开始行
            int startRow = 2;
            //行数
            int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
            if (dataNum < 1) {
                //请填充数据再引入
                this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin"),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            if (dataNum > 20000) {
                this.getView().showTipNotification(ResManager.loadKDString("一次最多引入20000行明细信息", "OriginalBillImportPlugin_131", "imc-sim-formplugin"),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // 读取原始单据导入模板
            List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
            // 处理支持多个实体的模板字段
            ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");

            // 获取第一页表头参数列表
            List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), fileFieldList);

            Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
            Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
            //解析数据
            List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
            if (CollectionUtils.isEmpty(list)) {
                //请填充数据再引入
                this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin"),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            Sheet extraSheet = workbook.getSheet(ResManager.loadKDString("2-特定业务信息（仅数电票适用）", "OriginalBillImportPlugin_132", "imc-sim-formplugin"));
            //特定类型信息
            List<Map<String, Object>> extraList = new ArrayList<>(4);
            Map<String, FileField> extraFieldMap = new HashMap<>();
            if (extraSheet != null) {
                List<FileField> extraFileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_EXTRA_JSON_NAME);
                List<FileField> extraFileFields = ExcelHelper.getFileFields(extraSheet.getRow(startRow), extraFileFieldList);
                extraFieldMap = extraFileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                extraList = ExcelHelper.doParse(extraSheet, extraFileFields, startRow + 1, true, errMap);
            }
            // 填充需要自动填充的数据
            fillInData(list);
            fillInExtraData(extraList);

            // 数据处理
            Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, extraList, extraFieldMap, errMap);
            List<DynamicObject> objs = (List<DynamicObject>) returnMap.get("objs");
            //匹配
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            billMatchHelper.matchAll(objs, "1");

            BotpHelper.dealPushArFields(objs.toArray(new DynamicObject[0]));

            removeSpecialChars(objs);

            ImcSaveServiceHelper.save(objs);

            // 导入停留结果页面
            int successSize = Integer.parseInt(returnMap.get("successSize").toString());
            if (successSize == list.size()) {
                // 导入成功关闭
                super.resetFile();
                this.getView().returnDataToParent("refresh");
                this.getView().close();
            } else {
                // 导入失败出现错误结果页面
                ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName, this, "sim_original_bill_import", "sim_inv_import_result");
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
            LOGGER.error("原始单据导入出错", e);
        }
    }

    private void removeSpecialChars(List<DynamicObject> objs) {
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(),
                CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean isRepalce = StringUtils.isNotBlank(specialChars);
        if (isRepalce) {
            for (DynamicObject bill : objs) {
                //处理明细
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    //替换明细中的特殊字符
                    replaceItemSpecialChars(item, specialChars);
                }
            }
        }
    }

    private void replaceItemSpecialChars(DynamicObject item, String specialChars) {
        try {

            String[] charArray = specialChars.split(",");

            //商品名称
            String goodsName = item.getString("goodsname");
            for (String c : charArray) {
                goodsName = getReplacedChar(goodsName, c);
            }
            //名称可能变为空值
            item.set("goodsname", goodsName);
            item.set("origoodsname", goodsName);

            //规格型号
            String specification = item.getString("specification");
            for (String c : charArray) {
                specification = getReplacedChar(specification, c);
            }
            item.set("specification", specification);
            item.set("orispecification", specification);
        } catch (Exception ex) {
            //do nothing
        }
    }

    private String getReplacedChar(String goodsName, String c) {
        // 空的替换字符会导致无限递归
        if (StringUtils.isBlank(goodsName) || c.isEmpty()) {
            return goodsName;
        }
        String result = goodsName.replace(c, "");
        if (!result.contains(c)) {
            return result;
        } else {
            return getReplacedChar(result, c);
        }
    }

    private void fillInExtraData(List<Map<String, Object>> extraList) {
        for (int i = 0; i < extraList.size(); i++) {
            Map<String, Object> extraBill = extraList.get(i);
            String billNo = (String) extraBill.get("billno");
            if (StringUtils.isBlank(billNo)) {
                extraBill.put("billno", "extrabillno" + i);
            }
            String evidenceType = (String) extraBill.getOrDefault("evidencetype", "");
            extraBill.put("evidencetype", InvoiceConstant.ALL_E_DEDUCTION_MAP.getOrDefault(evidenceType, ""));
        }
    }
}
