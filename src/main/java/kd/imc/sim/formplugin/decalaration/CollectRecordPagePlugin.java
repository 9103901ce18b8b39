/*
 * Page that lists declaration collection records in billlistap, with a filter container limited to
 * collection date and collecting organization. Before data binds, the list gets a client filter
 * that restricts records to organizations the user has permission on, plus the current login
 * organization when one is set. A search rebuilds that client filter from the permission filter
 * and the search's date, collector and selected-organization conditions. It then sets the fast
 * filters and updates the list.
 */
package kd.imc.sim.formplugin.decalaration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

public class CollectRecordPagePlugin extends AbstractFormPlugin implements
        FilterContainerInitListener, AfterSearchClickListener, AfterBindDataListener, BeforeBindDataListener {

    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = getControl("filtercontainerap");
        if(filterContainer != null){
            // Filter schemes are built from the sim_declaration_record entity and are not shared.
            filterContainer.setBillFormId("sim_declaration_record");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = getControl(BILLLISTAP);
        if(list != null){
            list.addAfterBindDataListener(this);
        }
        FilterContainer filterContainer = getControl("filtercontainerap");
        if(filterContainer != null){
            filterContainer.addAfterSearchClickListener(this);
        }
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = getControl(BILLLISTAP);
        if(list != null){
            list.addAfterBindDataListener(this);
            list.addBeforeBindDataListener(this);
            //增加组织权限过滤
            QFilter filter = filterInit();
            // 设置当前登录组织
            Long orgId = RequestContext.get().getOrgId();
            // A null or zero org id means no current organization, and the list is then limited
            // only by permission.
            if(orgId != null && 0 != orgId){
                filter.and(new QFilter("collectorg.id","=",orgId));
            }
            // click sets the client filter again from its own conditions, which do not include
            // this current-organization condition.
            list.setClientQueryFilterParameter(new FilterParameter(filter, null));
        }
    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private QFilter filterInit(){
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        QFilter filter;
        // With permission on all organizations, the constant "1 = 1" condition matches every
        // record and still lets and() conditions be chained onto it.
        if (userHasPermOrgs.hasAllOrgPerm()) {
            filter = new QFilter("1", "=", 1);
        } else {
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            // Otherwise records are limited to the collectorg ids the user has permission on, as
            // built by OrgHelper.getIdFilter.
            filter = OrgHelper.getIdFilter(hasPermOrgs, "collectorg.id");
        }
        return filter;
    }


    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        List<FilterColumn> columnList = filterContainerInitEvent.getCommonFilterColumns();
        filterContainerInitEvent.getSchemeFilterColumns();

        Iterator<FilterColumn> filterColumnIterator = columnList.iterator();
        // Removal goes through the iterator, so the common column list can shrink while it is
        // walked without a ConcurrentModificationException.
        while(filterColumnIterator.hasNext()) {
            FilterColumn filterColumn = filterColumnIterator.next();
            String fieldName = filterColumn.getFieldName();
            // The collection date column stays but loses its default value, the organization name
            // column is kept as it is, and every other common column is removed.
            if(StringUtils.equals(fieldName, "collectdate")){
                filterColumn.setDefaultValue("");
            }else if(StringUtils.equals(fieldName, "collectorg.name")){
                continue;
            }else {
                filterColumnIterator.remove();
            }
        }
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        BillList list = getControl(BILLLISTAP);
        List<QFilter> qFiltersClient = new ArrayList<>();
        QFilter  myPartner = filterInit();
        //增加组织权限过滤
        qFiltersClient.add(myPartner);

        // Each search condition is added only when the search supplied it, so an empty search
        // lists every permitted record.
        QFilter qFilterDate = searchClickEvent.getQFilter("collectdate");
        if(qFilterDate != null){
            qFiltersClient.add(qFilterDate);
        }
        QFilter qFilterCollectorName = searchClickEvent.getQFilter("collector.name");
        if(qFilterCollectorName != null){
            qFiltersClient.add(qFilterCollectorName);
        }
        // Organizations picked in the main-org filter narrow the list with an in condition on
        // collectorg.id.
        List<Long> pkIds = searchClickEvent.getSelectMainOrgIds();
        if(!CollectionUtils.isEmpty(pkIds)){
            qFiltersClient.add(new QFilter("collectorg.id","in",pkIds));
        }

        list.setClientQueryFilterParameter(new FilterParameter(qFiltersClient, null));
        // Fast-search conditions go into the separate query filter, and updateView then redraws
        // the list control.
        list.setQueryFilterParameter(new FilterParameter(searchClickEvent.getFastQFilters(), null));
        getView().updateView(BILLLISTAP);
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }
}
