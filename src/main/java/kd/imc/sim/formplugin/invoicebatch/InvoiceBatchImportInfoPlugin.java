/*
 * Fills an import-result dialog from its custom parameters. It shows a title with the total,
 * success and failure counts, adds one "errorlist" entry row per "errMap" entry, and sets the
 * error-file link from "url". It then disables "contentflex" so the rows can only be read.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.helper.ExcelHelper;

public class InvoiceBatchImportInfoPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String titleFormat = ResManager.loadKDString("本次共计导入%1$s条数据,成功%2$s条,失败%3$s条;",
				"InvoiceBatchImportInfoPlugin_1", "imc-sim-formplugin", new Object[0]);
		Label title = this.getControl("title");
		title.setText(
				String.format(titleFormat, customParams.get("totalline"), customParams.get("successline"), customParams.get("failline")));
		// errMap maps each failed file line to its message, and rows are added only when it has
		// entries.
		Map<String, String> errMap = (Map<String, String>) customParams.get("errMap");
		if (!CollectionUtils.isEmpty(errMap)) {
			
			// Sorting by key shows the errors in key order rather than in the map's own iteration
			// order.
			LinkedHashMap<String, String> orderMap = ExcelHelper.mapOrderByKey(errMap);
			IDataModel modelDetail = this.getControl("contentflex").getModel();
			// The lambda can't change a local int, so an AtomicInteger holds the row index. Each
			// new row takes the current value before the increment, so the first entry fills row 0
			// and the second fills row 1.
			AtomicInteger i = new AtomicInteger();
			orderMap.forEach((key, value) -> {
				modelDetail.createNewEntryRow("errorlist");
				modelDetail.setValue("fileline", key, i.get());
				modelDetail.setValue("failmsg", value, i.get());
				i.getAndIncrement();
			});
		}
		Hyperlink errorfilelink = (Hyperlink) this.getView().getControl("errorfilelink");
		// "url" must be present, since toString is called on it.
		errorfilelink.setUrl(customParams.get("url").toString());
		getView().setEnable(false, "contentflex");
	}
}
