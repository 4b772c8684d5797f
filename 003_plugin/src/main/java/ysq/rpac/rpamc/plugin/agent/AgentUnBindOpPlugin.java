/*
 * Runs inside an operation's transaction to unbind agents. For each data entity it reloads the
 * ysq_rpa_agent record by id, removes that record's robot cache entry keyed by ysq_comm_token, and
 * then deletes the row by id.
 */
package ysq.rpac.rpamc.plugin.agent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;

/**
 * @desc 客户化插件：解绑机器人插件
 *
 */
public class AgentUnBindOpPlugin extends AbstractOperationServicePlugIn {
    private RobotCache robotCache = RobotCache.getInstance();
    private static Log log = LogFactory.getLog(AgentUnBindOpPlugin.class);

    /**
     * 方法触发时机 在服务端创建完操作事务后，调用该方法。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取事务中的数据
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            Long id= data.getLong("id");

            DynamicObject dynamicObject = null;
            try {
                // A failed load is logged at debug level. That entity is then skipped, so neither
                // its cache entry nor its row is touched.
                dynamicObject = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_agent");
            } catch (Exception exception) {
                log.debug(exception.getMessage());
                dynamicObject = null;
            }

            if (null != dynamicObject) {
                // 清除缓存记录
                String commtoken = dynamicObject.get("ysq_comm_token").toString();
                if (StringUtils.isNotBlank(commtoken)) {
                    // The cache entry is removed before the row is deleted, since ysq_comm_token
                    // can only be read while the loaded record is at hand.
                    this.robotCache.remove(commtoken);
                }

                // 删除机器人
                QFilter qFilter =  new QFilter("id","=",id);
                // The delete filters on id alone, so it affects only the row that was loaded.
                DeleteServiceHelper.delete("ysq_rpa_agent", new QFilter[]{qFilter});
            }
        }
    }

}
