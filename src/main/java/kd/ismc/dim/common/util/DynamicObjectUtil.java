/*
 * Converts platform DynamicObject records to and from annotated Java beans, fastjson JSON objects
 * and plain maps, copies same-named values between records, loads one record by a key field, and
 * builds an InvoicePdf print model from an invoice record. The bean, JSON and map conversions
 * recurse into entry (child row) collections. For the bean path, dynamicObject2Bean calls setField
 * for each annotated field, and setField calls back into dynamicObject2Bean for lists and nested
 * beans. The invoice path reads the header fields, then each item row, and formats amounts,
 * quantities, tax rates, the machine number and the remark through private helpers. The class
 * keeps no state except its logger.
 */
package kd.ismc.dim.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ismc.dim.common.constant.BeanFieldAnnotation;
import kd.ismc.dim.common.constant.IssueType;
import kd.ismc.dim.common.constant.TaxRate;
import kd.ismc.dim.common.model.InvoicePdf;
import kd.ismc.dim.common.model.InvoicePdfItem;

public class DynamicObjectUtil {
    private static Log log = LogFactory.getLog(DynamicObjectUtil.class);

    private static final String TAXED_TYPE_DIFFERENCE = "2";

    /**
     * dynamicobject转bean
     * @param clazz 对象
     * @param dynamicObject dynamicObject
     * @param <T> 泛型
     * @return
     */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject dynamicObject) {
        // Builds the bean with the no-arg constructor, then fills each annotated field. Any
        // exception is logged with the entity name and not rethrown. If instantiation fails the
        // result is null; if a later field fails, the bean is returned partly filled.
        T entity = null;
        try {
            DataEntityPropertyCollection collect = dynamicObject.getDataEntityType().getProperties();
            entity = clazz.newInstance();
            List<Field> fields = getDeclaredFields(entity);
            for (Field field : fields) {
                ReflectionUtils.makeAccessible(field);
                BeanFieldAnnotation beanField = field.getAnnotation(BeanFieldAnnotation.class);
                if (beanField != null) {
                    String name = beanField.dynamicFiled();
                    // Annotated fields whose dynamicFiled names no property of this entity type
                    // keep their default values, so a bean may declare more fields than the entity
                    // has.
                    if (!collect.containsKey(name)) {
                        continue;
                    }
                    setField(dynamicObject, beanField, field, entity);
                }
            }
        } catch (Exception e) {
            log.error("dynamicObject转换失败,实体名:[" + dynamicObject.getDataEntityType().getName() + "]");
        }
        return entity;
    }

    /**
     * Collects the fields of the bean's own class, plus those of its direct superclass when the
     * class is not loaded by the bootstrap loader (getClassLoader() returns null only for
     * bootstrap-loaded JDK classes).
     */
    private static <T> List<Field> getDeclaredFields(T bean) {
        List<Field> fields = new ArrayList<>(Arrays.asList(bean.getClass().getDeclaredFields()));
        //判断当前类是否用户自定义类，是则一并取父类字段
        if (bean.getClass().getClassLoader() != null) {
            // Only one superclass level is added; fields declared higher up the hierarchy are not
            // collected, so the conversion skips them.
            fields.addAll(Arrays.asList(bean.getClass().getSuperclass().getDeclaredFields()));
        }
        return fields;
    }

    /**
     * json转dynamicObject
     * @param json json
     * @param dynamicObject dynamicObject
     */
    public static DynamicObject json2DynamicObject(JSONObject json, DynamicObject dynamicObject) {
        // Writes each JSON entry into the record when its key names a property of the record's
        // type; other keys are ignored. Returns the same record it was given.
        DataEntityPropertyCollection collect = dynamicObject.getDataEntityType().getProperties();
        Set<String> fields = collect.stream().map(IMetadata::getName).collect(Collectors.toSet());
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            try {
                // The id key is skipped, so the record's primary key is never taken from the JSON.
                if ("id".equals(entry.getKey())) {
                    continue;
                }
                // zerotaxmark is written to the zeromark property before the property-name check,
                // so it is applied even though the key itself is not checked.
                if ("zerotaxmark".equals(entry.getKey())) {
                    dynamicObject.set("zeromark", entry.getValue());
                    continue;
                }
                if (fields.contains(entry.getKey())) {
                    // A literal string "null" clears the property instead of being stored as text.
                    if ("null".equals(entry.getValue())) {
                        dynamicObject.set(entry.getKey(), null);
                        continue;
                    }
                    // Dispatches on the declared property type. Blank Integer, Long and BigDecimal
                    // values become 0, 0L or BigDecimal.ZERO. Non-blank numbers, and blank dates,
                    // fall through to the last branch and are set as given.
                    Class clazz = ((IDataEntityProperty) collect.get(entry.getKey())).getPropertyType();
                    if (clazz == String.class) {
                        dynamicObject.set(entry.getKey(), entry.getValue());
                    } else if (clazz == Date.class && StringUtils.isNotBlank(entry.getValue())) {
                        dynamicObject.set(entry.getKey(), DateUtils.stringToDate((String) entry.getValue(), "yyyy-MM-dd HH:mm:ss"));
                    } else if (clazz == BigDecimal.class && StringUtils.isBlank(entry.getValue())) {
                        dynamicObject.set(entry.getKey(), BigDecimal.ZERO);
                    } else if (clazz == Integer.class && StringUtils.isBlank(entry.getValue())) {
                        dynamicObject.set(entry.getKey(), 0);
                    } else if (clazz == Long.class && StringUtils.isBlank(entry.getValue())) {
                        dynamicObject.set(entry.getKey(), 0L);
                    } else if ((collect.get(entry.getKey())) instanceof EntryProp) {
                        //把分录全部弄出来
                        JSONArray jsonArray = (JSONArray) entry.getValue();
                        // Each array element is appended as a new row and filled by the same
                        // rules; rows already in the collection are kept.
                        for (Object itemObject : jsonArray) {
                            DynamicObject obj = dynamicObject.getDynamicObjectCollection(entry.getKey()).addNew();
                            json2DynamicObject((JSONObject) itemObject, obj);
                        }
                    } else {
                        dynamicObject.set(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                // A failure on one key is logged with the key and value, and the loop moves on, so
                // the other keys are still applied.
                log.error(MessageFormat.format("json转换DynamicObject失败{0}, key为{1}, 值为{2}", e.getMessage(), entry.getKey(), entry.getValue()), e);
            }
        }
        return dynamicObject;
    }


    /**
     * Chooses the reader by the Java field type. Primitives and their wrappers share a branch, and
     * the last branch sets the raw value for any other JDK type, such as Boolean.
     */
    private static <T> void setField(DynamicObject dynamicObject, BeanFieldAnnotation beanField, Field field, T entity) throws IllegalAccessException {
        Class<?> fieldType = field.getType();
        if (String.class == fieldType) {
            field.set(entity, dynamicObject.getString(beanField.dynamicFiled()));
        } else if (int.class == fieldType || Integer.class == fieldType) {
            field.set(entity, dynamicObject.getInt(beanField.dynamicFiled()));
        } else if (long.class == fieldType || Long.class == fieldType) {
            field.set(entity, dynamicObject.getLong(beanField.dynamicFiled()));

        } else if (BigDecimal.class == fieldType) {
            field.set(entity, getBigDecimalVal(dynamicObject, beanField));

        } else if (Date.class == fieldType) {
            field.set(entity, dynamicObject.getDate(beanField.dynamicFiled()));

        } else if (BigInteger.class == fieldType) {
            field.set(entity, getBigIntegerVal(dynamicObject, beanField));

        } else if (List.class == fieldType) {
            // List fields are filled from the entry collection of the same name; each row becomes
            // a bean of the annotation's classType by recursion.
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(beanField.dynamicFiled());
            List newList = new ArrayList<>();
            for (DynamicObject dy : collection) {
                newList.add(dynamicObject2Bean(beanField.classType(), dy));
            }
            field.set(entity, newList);
        } else if (fieldType.getClassLoader() != null) {
            //判断当前类是否用户自定义类，是则按子对象转换
            DynamicObject obj = dynamicObject.getDynamicObject(beanField.dynamicFiled());
            field.set(entity, dynamicObject2Bean(fieldType, obj));
        } else {
            field.set(entity, dynamicObject.get(beanField.dynamicFiled()));
        }
    }

    /**
     * Parses the stored value's string form; null gives ZERO. Input such as "123" gives 123, while
     * a value like "1.5" throws inside, is logged, and also gives ZERO.
     */
    private static BigInteger getBigIntegerVal(DynamicObject dynamicObject, BeanFieldAnnotation beanField) {
        BigInteger integer = BigInteger.ZERO;
        try {
            Object valObject = dynamicObject.get(beanField.dynamicFiled());
            if (valObject != null) {
                String val = String.valueOf(valObject);
                integer = new BigInteger(val);
            }
        } catch (Exception e) {
            log.error("BigInteger转换失败,字段名:" + beanField.dynamicFiled());
        }
        return integer;
    }

    /**
     * Zero always becomes 0.00 with scale 2, whatever the annotation's scale. Other values are
     * rounded half-up to the annotation's scale; for example, 1.235 with scale 2 gives 1.24. Null
     * stays null.
     */
    private static BigDecimal getBigDecimalVal(DynamicObject obj, BeanFieldAnnotation beanField) {
        BigDecimal val = obj.getBigDecimal(beanField.dynamicFiled());
        if (val != null) {
            if (val.compareTo(BigDecimal.ZERO) == 0) {
                val = new BigDecimal("0.00");
            } else {
                val = val.setScale(beanField.scale(), BigDecimal.ROUND_HALF_UP);
            }
        }
        return val;
    }

    /**
     * map转dynamicObject
     * @param map map
     * @param dynamicObject dynamicObject
     */
    public static void map2DynamicObject(Map<String, Object> map, DynamicObject dynamicObject) {
        // Walks every property of the record's type, not the map's keys. Entry properties take a
        // list of maps, and each map is appended as a new row by recursion.
        DataEntityPropertyCollection collect = dynamicObject.getDataEntityType().getProperties();
        for (IDataEntityProperty property : collect) {
            String field = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(field);
                List<Map<String, Object>> list = (List<Map<String, Object>>) map.get(field);
                if (!CollectionUtils.isEmpty(list)) {
                    list.forEach(o -> map2DynamicObject(o, collection.addNew()));
                }
                continue;
            }
            // Properties absent from the map receive map.get's null, so existing values on the
            // record are cleared.
            dynamicObject.set(field, map.get(field));
        }
    }

    /**
     * 根据相同键名拷贝一个Dynamic对象
     *
     * @param source 原dy
     * @param target 目标dy
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        // Copies by property name, from target's properties that also exist in source. Base data
        // references and the creation date on the target are never overwritten.
        Set<String> sourceProperties = source.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
        DataEntityPropertyCollection collect = target.getDataEntityType().getProperties();
        for (IDataEntityProperty property : collect) {

            if (!(property instanceof BasedataProp) && !(property instanceof CreateDateProp)) {
                String field = property.getName();
                if (!sourceProperties.contains(field)) {
                    continue;
                }
                target.set(field, source.get(field));
            }
        }
    }

    /**
     * 按表主键key获取dyanmic实体
     * @param tableName 表单名称
     * @param tableKey 表单主键key
     * @param key key
     * @return DynamicObject
     */
    public static DynamicObject getKeyDynamicObject(String tableName, String tableKey, Object key) {
        // Loads only the id field of the record whose tableKey equals key, so the other properties
        // of the result are not loaded.
        QFilter filter = new QFilter(tableKey, "=", key);
        return BusinessDataServiceHelper.loadSingle(tableName, "id", filter.toArray());
    }

    /**
     * 将发票DynamicObject转换成InvoicePdf对象
     * @param invoice 发票实体对象
     * @return
     */
    public static InvoicePdf invoiceDyanmicObj2InvoicePdf(DynamicObject invoice) {
        // Maps an invoice record onto InvoicePdf. The amount type and invoice type are fixed
        // codes, and bank name plus account, and address plus phone, are concatenated with no
        // separator.
        InvoicePdf invoicePdf = new InvoicePdf();
        //票面金额
        invoicePdf.setAmountType("0");
        //发票种类
        invoicePdf.setInvoiceType("1");
        // 特殊票种
        String specialType = invoice.getString("specialtype");
        // 收票方开户行及账号
        invoicePdf.setBuyerAccount(invoice.getString("buyerbank") + invoice.getString("buyerbankacc"));
        // 收票方地址、电话
        invoicePdf.setBuyerAddressPhone(invoice.getString("buyeraddr") + invoice.getString("buyertelno"));
        // 收票方名称
        invoicePdf.setBuyerName(invoice.getString("buyername"));
        // 收票方纳税人识别号
        invoicePdf.setBuyerTaxNo(invoice.getString("buyertaxno"));
        // 验证码
        invoicePdf.setCheckCode(invoice.getString("checkcode"));
        // 开票人
        invoicePdf.setDrawer(invoice.getString("drawer"));
        // 发票代码
        invoicePdf.setInvoiceCode(invoice.getString("invoicecode"));
        // 发票号码
        invoicePdf.setInvoiceNo(invoice.getString("invoiceno"));
        // 开票来源
        invoicePdf.setIssueSource(invoice.getString("issuesource"));
        // 开票时间
        Date issueDate = invoice.getDate("issuetime");
        // The date text keeps only the day; the full timestamp is passed on separately through
        // setIssueTime.
        String format = DateUtils.format(issueDate, "yyyy-MM-dd");
        invoicePdf.setInvoiceDate(format);
        invoicePdf.setIssueTime(issueDate);
        // 机器编号
        invoicePdf.setMachineNo(dealJqbh(invoice));
        // 原发票代码
        String originalInvoiceCode = invoice.getString("originalinvoicecode");
        invoicePdf.setOriginalInvoiceCode(originalInvoiceCode);
        // 原发票号码
        String originalInvoiceNo = invoice.getString("originalinvoiceno");
        invoicePdf.setOriginalInvoiceNo(originalInvoiceNo);
        //收款人
        invoicePdf.setPayee(invoice.getString("payee"));
        //备注
        String remark = createRemark(invoice, originalInvoiceCode, originalInvoiceNo);
        invoicePdf.setRemark(remark);
        // 审核人
        invoicePdf.setReviewer(invoice.getString("reviewer"));

        // 销票方开户行及账号
        invoicePdf.setSalerAccount(invoice.getString("salerbank") + invoice.getString("salerbankacc"));
        // 销票方地址、电话
        invoicePdf.setSalerAddressPhone(invoice.getString("saleraddr") + invoice.getString("salertelno"));
        // 销票方名称
        invoicePdf.setSalerName(invoice.getString("salername"));
        // 销方纳税人识别号
        invoicePdf.setSalerTaxNo(invoice.getString("salertaxno"));
        //特殊票种02时购销方信息互换，并标记为收购
        if ("02".equals(specialType)) {
            // The swap runs after both parties are fully set, so each pair is exchanged through a
            // temporary, including the already concatenated account and address strings.
            String buyerTaxNo = invoicePdf.getBuyerTaxNo();
            invoicePdf.setBuyerTaxNo(invoicePdf.getSalerTaxNo());
            invoicePdf.setSalerTaxNo(buyerTaxNo);
            String buyerName = invoicePdf.getBuyerName();
            invoicePdf.setBuyerName(invoicePdf.getSalerName());
            invoicePdf.setSalerName(buyerName);
            String buyerAccount = invoicePdf.getBuyerAccount();
            invoicePdf.setBuyerAccount(invoicePdf.getSalerAccount());
            invoicePdf.setSalerAccount(buyerAccount);
            String buyerAddressPhone = invoicePdf.getBuyerAddressPhone();
            invoicePdf.setBuyerAddressPhone(invoicePdf.getSalerAddressPhone());
            invoicePdf.setSalerAddressPhone(buyerAddressPhone);
            invoicePdf.setIsPurchaseSign("1");
        }
        // 密文
        invoicePdf.setSecret(invoice.getString("skm"));
        // 合计金额
        BigDecimal amount = invoice.getBigDecimal("invoiceamount");
        // Header totals go through dealMoney, so for example 100 prints as 100.00 and null as an
        // empty string.
        invoicePdf.setTotalAmount(dealMoney(amount));
        // 金额、税额合计
        BigDecimal totalAmountIncludeTax = invoice.getBigDecimal("totalamount");
        invoicePdf.setTotalPriceTax(dealMoney(totalAmountIncludeTax));
        // 合计税额
        BigDecimal totalTax = invoice.getBigDecimal("totaltax");
        invoicePdf.setTotalTax(dealMoney(totalTax));
        //开票类型
        String issueType = invoice.getString("issuetype");
        invoicePdf.setType(issueType);
        //订单号
        invoicePdf.setOrderNo(invoice.getString("orderno"));
        // 开票项目
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // 发票类型代码 如025 卷票
        invoicePdf.setInvoiceTypeCode(invoice.getString("invoicetype"));
        List<InvoicePdfItem> arrayList = new ArrayList<>();
        invoicePdf.setItems(arrayList);
        //是否特殊处理卷票商品名 是否卷票
        boolean isSpecialDealJuanPiao = "1".equals(IsmcConfigUtil.getValue("volumeInvoiceCreate", "volumeInvoiceCreate")) &&
                "025".equals(invoicePdf.getInvoiceTypeCode());
        // Indexes the rows instead of iterating over them, because rows with rowtype 1 read values
        // from the row before. Category prefixes are stripped only when the volumeInvoiceCreate
        // setting is 1 and the invoice type code is 025.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = (DynamicObject) items.get(i);
            String goodsCode = item.getString("goodscode");
            //蓝字发票中商品编码为空的行过滤掉
            if (StringUtils.isBlank(goodsCode) && IssueType.BLUE_INVOICE.getTypeCode().equals(issueType)) {
                continue;
            }
            InvoicePdfItem invoicePdfItem = new InvoicePdfItem();
            BigDecimal itemAmount = item.getBigDecimal("amount");
            String money = dealMoney(itemAmount);
            // A zero row amount prints as blank: dealMoney turns zero into 0.00, and that text is
            // replaced with an empty string.
            invoicePdfItem.setDetailAmount(("0.00".equals(money) ? "" : money));
            invoicePdfItem.setGoodsCode(goodsCode);
            invoicePdfItem.setGoodsName(item.getString("goodsname"));
            if (isSpecialDealJuanPiao) {
                String goodsName = String.valueOf(invoicePdfItem.getGoodsName());
                //形如*应税劳务*通讯费：首字符是*时去掉分类前缀
                if (!goodsName.isEmpty() && goodsName.charAt(0) == '*') {
                    // The text between the first and last characters is searched for the next '*'.
                    // For "*ab*cd", subValue is "ab*c".
                    String subValue = goodsName.substring(1, goodsName.length() - 1);
                    //index是第二个*之后一个字符的下标
                    int index = subValue.indexOf(42) + 2;
                    goodsName = goodsName.substring(index, goodsName.length());
                    invoicePdfItem.setGoodsName(goodsName);
                }
            }
            invoicePdfItem.setIsDiscount(item.getString("rowtype"));
            BigDecimal num = item.getBigDecimal("num");
            String numStr = dealNum(num);
            // dealNum strips trailing zeros, so a zero quantity gives "0", which is shown as
            // blank; 2.000 gives "2".
            invoicePdfItem.setNum(numStr.equals("0") ? "" : numStr);
            invoicePdfItem.setSpecModel(item.getString("specification"));
            BigDecimal itemTax = item.getBigDecimal("tax");
            invoicePdfItem.setTaxAmount(dealMoney(itemTax));
            dealTaxRate(item, invoicePdfItem);
            invoicePdfItem.setUnit(item.getString("unit"));
            BigDecimal unitPrice = item.getBigDecimal("unitprice");
            String unitPriceStr = dealNum(unitPrice);
            invoicePdfItem.setUnitPrice(("0.00".equalsIgnoreCase(unitPriceStr) ? "" : unitPriceStr));
            if ("1".equals(item.getString("rowtype"))) {
                // Rows with rowtype 1 take the zero-rate mark, the tax preference mark and zzstsgl
                // from the preceding row instead of their own.
                DynamicObject lastRow = (DynamicObject) items.get(i - 1);
                invoicePdfItem.setZeroRateTag(lastRow.getString("zeromark"));
                invoicePdfItem.setTaxpremark(StringUtils.trimToEmpty(lastRow.getString("taxpremark")));
                invoicePdfItem.setZzstsgl(StringUtils.trimToEmpty(lastRow.getString("zzstsgl")));
            } else {
                invoicePdfItem.setZeroRateTag(item.getString("zeromark"));
                invoicePdfItem.setTaxpremark(StringUtils.trimToEmpty(item.getString("taxpremark")));
                invoicePdfItem.setZzstsgl(StringUtils.trimToEmpty(item.getString("zzstsgl")));
            }
            arrayList.add(invoicePdfItem);
        }
        return invoicePdf;
    }


    /**
     * A 14-character value starting with 44 or 33 loses its first two characters and becomes 12
     * characters long; blank and other values are returned unchanged.
     */
    private static String dealJqbh(DynamicObject invoice) {
        String jqbh = invoice.getString("jqbh");
        if (StringUtils.isBlank(jqbh)) {
            return jqbh;
        } else if (jqbh.length() == 14 && jqbh.startsWith("44")) {
            return jqbh.substring(2);
        } else if (jqbh.length() == 14 && jqbh.startsWith("33")) {
            return jqbh.substring(2);
        } else {
            return jqbh;
        }
    }

    /**
     * Builds the remark as the difference-tax text, then the original invoice reference, then the
     * stored remark. Each prefix is added only when the stored remark does not already contain its
     * marker text.
     */
    private static String createRemark(DynamicObject invoice, String originalInvoiceCode, String originalInvoiceNo) {
        int hsslbs = invoice.getInt("taxedtype");
        String remarkMain = invoice.getString("remark");
        if (remarkMain == null) {
            remarkMain = "";
        }
        String remark0;
        String remark1 = "";
        // 有原发票代码、号码时, 增加对应原发票代码, 号码
        if (StringUtils.isNotBlank(originalInvoiceCode) && StringUtils.isNotBlank(originalInvoiceNo) && !remarkMain.contains("对应正数发票代码")) {
            // 备注信息为空
            if (StringUtils.isBlank(remarkMain)) {
                remark1 = "对应正数发票代码:" + originalInvoiceCode + "号码:" + originalInvoiceNo;
            } else {
                // A full stop ends the reference only when a stored remark follows it.
                remark1 = "对应正数发票代码:" + originalInvoiceCode + "号码:" + originalInvoiceNo + "。";
            }
        }
        // 增加差额征税的信息
        BigDecimal deduction = invoice.getBigDecimal("deduction");
        remark0 = "";
        if (2 == hsslbs) {
            if (!remarkMain.contains("差额征税")) {
                if (StringUtils.isBlank(remark1)) {
                    // When no original reference is added, the deduction is shown rounded half-up
                    // to two places. For example, with deduction 100.456 and stored remark "abc",
                    // the result is 差额征税：100.46。abc.
                    BigDecimal deductionValue = deduction.setScale(2, RoundingMode.HALF_UP);
                    remark0 = "差额征税：" + deductionValue + "。";
                } else {
                    remark0 = "差额征税。";
                }
            }
        }
        return remark0 + remark1 + remarkMain;
    }


    /**
     * Rounds to 8 places half-up, strips trailing zeros, and appends .00 only when no decimal
     * point is left. For example, 12.5 gives "12.5", 100 gives "100.00", zero gives "0.00" and
     * null gives "".
     */
    private static String dealMoney(BigDecimal money) {
        if (null == money) {
            return "";
        }
        BigDecimal bigDecimal = money.setScale(8, RoundingMode.HALF_UP);
        String result = bigDecimal.stripTrailingZeros().toPlainString();
        if (!result.contains(".")) {
            return result + ".00";
        }
        return result;
    }

    /**
     * Plain-string form with trailing zeros removed, and no padding: 3.50 gives "3.5", zero gives
     * "0" and null gives "".
     */
    private static String dealNum(BigDecimal itemTax) {
        if (null == itemTax) {
            return "";
        }
        return itemTax.stripTrailingZeros().toPlainString();
    }

    private static void dealTaxRate(DynamicObject item, InvoicePdfItem invoicePdfItem) {
        //税率
        TaxRate.getPercentStr(new BigDecimal(item.getString("taxrate")));
        // The stored fraction is shown as a percentage without trailing zeros: 0.13 gives "13" and
        // 0.065 gives "6.5".
        String s = new BigDecimal(item.getString("taxrate"))
                .multiply(new BigDecimal("100"))
                .stripTrailingZeros()
                .toPlainString();
        invoicePdfItem.setTaxRate(s);
    }

    /**
     * 从dynamic对象或字符串获取long值，转换失败统一返回0L
     * @param value dynamic或转换成id的字符串
     * @return long id值
     */
    public static long getDynamicObjectLongValue(Object value) {
        // Reads the primary key of a DynamicObject, or parses the value's string form. Any
        // failure, including a null value, a non-numeric string or a null primary key, returns 0L;
        // for example, "1001" gives 1001 and "abc" gives 0.
        try {
            if (value instanceof DynamicObject) {
                return Long.parseLong(((DynamicObject) value).getPkValue().toString());
            } else {
                return Long.parseLong(value.toString());
            }
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * 动态对象集合转化为List<Map<String,Object>>形式
     *
     * @param objs 动态对象列表
     * @return List<Map < String, Object>>
     * @see DynamicObjectUtil#dynamicObject2Map(DynamicObject)
     */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objs) {
        // Keeps the array order, converting each record with dynamicObject2Map.
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(objs.length);
        for (DynamicObject obj : objs) {
            list.add(dynamicObject2Map(obj));
        }
        return list;
    }

    /**
     * 单个动态对象转化为Map<String,Object>形式，分录转为List<Map<String,Object>>形式转入
     *
     * @param obj 动态对象
     * @return Map<String, Object>
     * @see DynamicObjectUtil#dynamicObjectColletction2ListMap(DynamicObjectCollection)
     */
    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        // Long and long properties are stored as strings, and nulls of those types leave the key
        // absent. Entry properties become lists of maps by recursion, and all other properties
        // keep their raw values.
        Map<String, Object> map = new HashMap<>(60);
        DataEntityPropertyCollection collect = obj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : collect) {
            String field = property.getName();
            if (property.getPropertyType() == Long.class || property.getPropertyType() == Long.TYPE) {
                Object value = obj.get(field);
                if (value != null) {
                    map.put(field, String.valueOf(value));
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection collection = obj.getDynamicObjectCollection(field);
                map.put(field, dynamicObjectColletction2ListMap(collection));
            } else {
                map.put(field, obj.get(field));
            }
        }
        return map;
    }

    /**
     * 分录动态对象转入转入List<Map<String,Object>>形式
     *
     * @param collection 动态对象
     * @return List<Map < String, Object>>
     * @see DynamicObjectUtil#dynamicObject2Map(DynamicObject)
     */
    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection collection) {
        // Converts each row in collection order through dynamicObject2Map, so nested entries
        // recurse further.
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(collection.size());
        for (DynamicObject obj : collection) {
            list.add(dynamicObject2Map(obj));
        }
        return list;
    }
}
