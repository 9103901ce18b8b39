/*
 * Handles two toolbar buttons on a test form. The create button writes AesUtil-encrypted forms of
 * the entered auth type and number into authtype and privatenumber. The cache button stores a key
 * and value through CacheHelper with a timeout argument of 3600.
 */
package kd.imc.sim.formplugin.report;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.AesUtil;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 生成授权加密串及写入缓存的测试表单插件
 */
public class TestFormPlugin extends AbstractFormPlugin{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            if (evt.getItemKey().equals("create")) {
                String authType = (String)getModel().getValue("auth_type");
                String tenantId = (String)getModel().getValue("tenantid");
                String privateNumber = (String)getModel().getValue("number");
                String pass = (String)getModel().getValue("pass");
                // Encryption only happens when pass is the literal license; any other value clears
                // both output fields. Both values use the same key, built from the tenant id
                // followed by _license.
                if("license".equals(pass)){
                    getModel().setValue("authtype", AesUtil.encrypt(authType, tenantId+"_license"));
                    getModel().setValue("privatenumber", AesUtil.encrypt(privateNumber, tenantId+"_license"));
                }else{
                    getModel().setValue("authtype", "");
                    getModel().setValue("privatenumber", "");
                }

            } else if (evt.getItemKey().equals("cache")) {
                String authType = (String)getModel().getValue("cache_key");
                // The field key cahce_val is read as written; the value is stored under the text
                // entered in cache_key.
                String authVal = (String)getModel().getValue("cahce_val");
                CacheHelper.put(authType, authVal, 3600);
            }

        }catch (Exception e){
        }

    }
}
