/*
 * Copies the process name, version, exception name and exception content tag from the form's
 * custom parameters into its data entity just before data binding, so the form shows them. When
 * there are no custom parameters, all four fields are set to empty strings.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class JobErrorLogPlugin extends AbstractListPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String procName = "";
        String procVer = "";
        String exceptionName = "";
        String exceptionContentTag = "";
        // Each of the four keys is read with toString, so when parameters are passed, every one of
        // them must be present and non-null.
        if(customParams != null){
            procName = customParams.get("ysq_proc_name").toString();
            procVer = customParams.get("ysq_proc_ver").toString();
            exceptionName = customParams.get("ysq_exception_name").toString();
            exceptionContentTag = customParams.get("ysq_exception_content_tag").toString();
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        dataEntity.set("ysq_proc_name", procName);
        dataEntity.set("ysq_proc_ver", procVer);
        dataEntity.set("ysq_exception_name", exceptionName);
        dataEntity.set("ysq_exception_content_tag", exceptionContentTag);
    }


}
