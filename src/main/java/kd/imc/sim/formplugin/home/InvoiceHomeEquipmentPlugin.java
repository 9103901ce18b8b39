/*
 * Counts the equipment of the current organisation and its child organisations, draws the ten
 * busiest organisations as a bar chart, and fills the "entryentity" grid with each device's online
 * status as reported by a component service. When the form is created, init chooses between the
 * chart panel and an empty-state panel, fills names and values, and then paints the chart from
 * them. It then calls initTool for the status grid. The "refresh" button only rebuilds the status
 * grid, so the chart keeps the counts it had when the form was created.
 */
package kd.imc.sim.formplugin.home;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 首页显示所有设备数量 设备状态
 */
public class InvoiceHomeEquipmentPlugin extends AbstractFormPlugin {
	

    protected HistogramChart customChart = null;
    /**
     * The names and values lists run in parallel: entry i of names is an organisation name and
     * entry i of values is its equipment count. They are sorted by count, highest first, and hold
     * at most ten entries.
     */
    protected final List<String> names = new ArrayList<>();
    protected final List<Integer> values = new ArrayList<>();


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"refresh"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Reloads the organisations and rebuilds only the status grid; paintChart is not called
        // here.
        if("refresh".equals(key)) {
            DynamicObject[] orgDy = getAllCurrentDevlopmentOrg();
            initTool(orgDy);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.init();
    }

    private DynamicObject[] getAllCurrentDevlopmentOrg() {
        // Selects the current request's organisation together with the ids returned by
        // OrgHelper.getChildrenOrgIds for it.
        QFilter filter = new QFilter("id", "in", OrgHelper.getChildrenOrgIds(RequestContext.get().getOrgId(), true));
        return BusinessDataServiceHelper.load("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org", true), filter.toArray());
    }

    private void init() {
        DynamicObject[] orgDy = getAllCurrentDevlopmentOrg();
        // With no organisations, only flex_none is shown and neither the chart nor the grid is
        // populated.
        if(orgDy == null  || orgDy.length <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_echars"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flex_none"});
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flex_echars"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_none"});
            // initEchars must run before paintChart because paintChart reads the names and values
            // lists that initEchars fills. initTool calls getAllOrgCurrentDevl again, so equipment
            // is queried a second time during init.
            this.initEchars(orgDy);
            paintChart();
            this.initTool(orgDy);
        }
    }

    /**
     * Builds both maps in one pass. echarsMap maps each organisation name to its device count, and
     * equipmentMap maps each equipment number to its record. Organisations that share a name
     * overwrite each other's count. A number that appears under several organisations keeps only
     * the last record. Callers cast the Object values back to their map types.
     */
    private Map<String, Object> getAllOrgCurrentDevl(DynamicObject[] orgDy) {
        Map<String, Integer> echarsMap = Maps.newHashMapWithExpectedSize(orgDy.length);
        Map<String, DynamicObject> equipmentMap = Maps.newHashMapWithExpectedSize(orgDy.length);
        for(DynamicObject object : orgDy) {
            DynamicObject[] equipmentDy = EquipmentUtil.getEquipmentDynamicObjectsByOrg(object);
            echarsMap.put(object.getString("name"), equipmentDy.length);
            for(DynamicObject equipment : equipmentDy) {
                equipmentMap.put(equipment.getString("equipmentno"), equipment);
            }
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        result.put("echarsMap", echarsMap);
        result.put("equipmentMap", equipmentMap);
        return result;
    }

    private void initEchars(DynamicObject[] orgDy) {

        Map<String, Object> sourceMap = getAllOrgCurrentDevl(orgDy);
        Map<String, Integer> echarsMap = (Map<String, Integer>)sourceMap.get("echarsMap");
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(echarsMap.entrySet());
        // Sorts by count, highest first. For example, {A:3, B:7, C:5} becomes B, C, A. The order
        // among equal counts follows the hash map's iteration order.
        entries.sort((o1, o2) -> o2.getValue() - o1.getValue());
        // Keeps the first ten entries, so with twelve organisations the two lowest counts are
        // dropped.
        entries = entries.size() > 10 ? entries.subList(0, 10) : entries;
        // The lists are cleared before they are refilled so that a repeated call replaces the data
        // instead of appending to it.
        values.clear();
        names.clear();
        for(Map.Entry<String, Integer> entry : entries){
            names.add(entry.getKey());
            values.add(entry.getValue());
        }
    }
    private void initTool(DynamicObject[] orgDy) {
        Map<String, Object> sourceMap = getAllOrgCurrentDevl(orgDy);
        Map<String, DynamicObject> equipmentMap = (Map<String, DynamicObject>)sourceMap.get("equipmentMap");
        // With no equipment the remote call is skipped and the grid keeps its current rows.
        if(!equipmentMap.isEmpty()) {
            equipemntIsOnline(equipmentMap);
        }
    }

    /**
     * Sends one JSON object per device, then rebuilds the grid from the service's "data" array.
     * Online devices come first and offline devices after them.
     */
    private void equipemntIsOnline(Map<String, DynamicObject> equipmentMap) {
        List<Map<String, String>> onLineMap = Lists.newArrayListWithCapacity(equipmentMap.size());
        List<Map<String, String>> underLineMap = Lists.newArrayListWithCapacity(equipmentMap.size());
        Set<Map.Entry<String,DynamicObject>> entries = equipmentMap.entrySet();
        Map.Entry<String, DynamicObject> next;
        DynamicObject value;
        JSONArray jsonArray = new JSONArray();
        for(Iterator<Map.Entry<String, DynamicObject>> ite = entries.iterator(); ite.hasNext();){
            next = ite.next();
            value = next.getValue();
            JSONObject jsonObject = new JSONObject();
            // The tenant id and the equipment number are concatenated without a separator.
            jsonObject.put("name", RequestContext.get().getTenantId() + next.getKey());
            jsonObject.put("equipmentname", value.getString("equipmentname"));
            jsonObject.put("equipmentno", next.getKey());
            jsonArray.add(jsonObject);
        }
        String url, substring;
        try {
            // 获取组件服务地址
            url = ComponentServiceHelper.getComponentUrl("");
            // A blank URL or a lookup exception ends the method quietly, leaving the grid
            // unchanged.
            if (StringUtils.isBlank(url)) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        try {
            // Drops the last path segment and appends the endpoint, so "x/y/z" becomes
            // "x/y/getClientOnline". A URL with no '/' makes substring throw, which the catch
            // below absorbs.
            substring = url.substring(0, url.lastIndexOf('/'));
            JSONObject jsonObject = ComponentServiceHelper.doPost(substring + "/getClientOnline", jsonArray.toJSONString());
            JSONArray jsonArrayData = (JSONArray)jsonObject.get("data");
            for(Object o : jsonArrayData){
                JSONObject data = (JSONObject)o;
                Map<String, String> equipMap = Maps.newHashMapWithExpectedSize(4);
                equipMap.put("equipmentname", data.getString("equipmentname"));
                equipMap.put("equipmentno", data.getString("equipmentno"));
                // Only the string "1" counts as online. Any other value, including a missing
                // field, gets "×" and goes to the offline list.
                if("1".equals(data.getString("onlineStatus"))) {
                    equipMap.put("isonline", "√");
                    onLineMap.add(equipMap);
                }else {
                    equipMap.put("isonline", "×");
                    underLineMap.add(equipMap);
                }
            }
            // Appending the offline list produces an online-first order, and each group keeps the
            // order of the response.
            onLineMap.addAll(underLineMap);
            IDataModel modelDetail = (getControl("entryentity")).getModel();
            // Existing rows are deleted first so that a refresh replaces the grid instead of
            // adding to it.
            getModel().deleteEntryData("entryentity");
            for (Map<String, String> object : onLineMap) {
                // createNewEntryRow returns the new row's index, which each setValue call then
                // targets.
                int index = getModel().createNewEntryRow("entryentity");
                modelDetail.setValue("equipmentname", object.get("equipmentname"), index);
                modelDetail.setValue("equipmentno", object.get("equipmentno"), index);
                modelDetail.setValue("isonline", object.get("isonline"), index);
            }
        } catch (Exception e) {
            // Any failure, such as a missing "data" array, a bad cast or a network error, is
            // swallowed. Rows already written before the failure stay in the grid.
            return;
        }
    }

    private void paintChart() {

        customChart = this.getControl("expchart");
        // Removes the previous series and axes before the chart is rebuilt.
        customChart.clearData();
        //图表是否能拖拽
        customChart.setDraggable(true);
        //是否显示提示框
        customChart.setShowTooltip(true);
        //标题对齐方式
        customChart.setTitleAlign(XAlign.left, YAlign.top);
        customChart.setMargin(Position.left, "30px");
        customChart.setMargin(Position.right, "10px");
        //创建柱系列
        BarSeries barSeries = customChart.createBarSeries(ResManager.loadKDString("设备数量", "InvoiceHomeEquipmentPlugin_0", "imc-sim-formplugin", new Object[0]));
        // Bars get thinner as more organisations are shown: fewer than 5 gives "100", 5 to 8 gives
        // "50", and 9 or 10 gives "45". For example, 7 organisations give a width of "50".
        if(names.size() < 5) {
            barSeries.setBarWidth("100");
        }else if(names.size() < 9) {
            barSeries.setBarWidth("50");
        }else if(names.size() < 11) {
            barSeries.setBarWidth("45");
        } else {
            barSeries.setBarWidth("4");
        }
        //创建x轴
        Axis xAxis = customChart.createXAxis(ResManager.loadKDString("未报销公司", "InvoiceHomeEquipmentPlugin_1", "imc-sim-formplugin", new Object[0]), AxisType.category);
        Map<String, String> axisLabel = new HashMap<>();
        // An empty axisLabel map is set on the x axis.
        xAxis.setPropValue("axisLabel", axisLabel);
        xAxis.setCategorys(names);
        //创建y轴
        Axis yAxis = customChart.createYAxis(ResManager.loadKDString("单位: 个 ", "InvoiceHomeEquipmentPlugin_2", "imc-sim-formplugin", new Object[0]), AxisType.value);
        barSeries.setColor("#5F8AFF");
        //加载数据
        for(Integer amount : values) {
            barSeries.addData(amount);
        }
        //设置标签样式
        setLableStyle(barSeries);
        setLinearGradient(barSeries);
        setLineColor(xAxis);
        setLineColor(yAxis);
        //刷新
        customChart.refresh();
    }

    /**
     * 设置标签样式
     */
    private void setLableStyle(BarSeries barSeries) {
        Label label = new Label();
        label.setShow(true);
        label.setPosition(Position.top);
        label.setColor("#5F8AFF");
        // This JavaScript formatter runs in the chart client. It rounds the value to an integer
        // and inserts a comma every three digits, so 12345 is shown as "12,345".
        label.setFormatter("function(itemValue,index){var itemData = itemValue.value;return itemData.toFixed(0).replace(/\\d{1,3}(?=(\\d{3})+(\\.\\d*)?$)/g,'$&,');}");
        barSeries.setLabel(label);
        List<Object> funPath = new ArrayList<>();
        funPath.add("label");
        funPath.add("normal");
        funPath.add("formatter");
        // Registers the path label.normal.formatter through addFuncPath, because the formatter is
        // JavaScript source text rather than a plain label string.
        barSeries.addFuncPath(funPath);
    }
    /**
     * 设置柱体渐变色
     */
    private void setLinearGradient(BarSeries barSeries) {
        List<Object> funPath = new ArrayList<>();
        funPath.add("itemStyle");
        funPath.add("normal");
        funPath.add("color");
        // The itemStyle.normal.color path is registered the same way, because the colour set below
        // is an expression that builds a gradient.
        barSeries.addFuncPath(funPath);
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> normap = new HashMap<>();
        // ECharts LinearGradient(0, 1, 0, 0) runs from the bottom of the bar to the top: #5E80EB
        // at offset 0 (bottom) fades to #83bff6 at offset 1 (top).
        map.put("color", "new echarts.graphic.LinearGradient(0, 1, 0, 0, [{\"offset\": 0,\"color\": '#5E80EB'}, {\"offset\": 1, \"color\": '#83bff6'}])");
        normap.put("normal", map);
        barSeries.setPropValue("itemStyle", normap);
    }
    /**
     * 设置轴线颜色
     */
    private void setLineColor(Axis axix) {
        Map<String, Object> axisLineMap =new HashMap<>();
        Map<String, Object> lineStyleMap =new HashMap<>();
        lineStyleMap.put("color", "#666666");
        axisLineMap.put("lineStyle", lineStyleMap);
        // Applied to both axes in paintChart so that the x and y axis lines share the same grey.
        axix.setPropValue("axisLine", axisLineMap);
    }

}
