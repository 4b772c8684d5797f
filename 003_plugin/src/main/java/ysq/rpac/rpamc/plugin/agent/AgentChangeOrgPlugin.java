/*
 * Runs inside an operation's transaction and moves agents to a new organisation. Each data entity
 * carries the target org in ysq_orgfield and comma-separated agent ids in ysq_textfield. For each
 * id, a bare ysq_rpa_agent object holding just id and org is built, and each entity's batch is
 * written with SaveServiceHelper.update.
 */
package ysq.rpac.rpamc.plugin.agent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 客户化插件：机器人转移所属组织
 *
 */
public class AgentChangeOrgPlugin extends AbstractOperationServicePlugIn {
    /**
     * 日志记录组件初始化
     */
    private Log log = LogFactory.getLog(this.getClass());
    /**
     * 方法触发时机 在服务端创建完操作事务后，调用该方法。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args){
        //获取事务中的数据
        DynamicObject[] dataEntities = args.getDataEntities();

        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject org = dynamicObject.getDynamicObject("ysq_orgfield");
            String agentIdsStr = dynamicObject.getString("ysq_textfield");

            // A missing org or a blank id list ends the whole method, so later entities in the
            // same batch are not processed either.
            if (null == org || StringUtils.isBlank(agentIdsStr)) {
                return;
            }

            Long orgId = org.getLong("id");

            List<DynamicObject> agentList = new ArrayList<DynamicObject>();
            // 循环转移部门
            for (String oneIdStr : agentIdsStr.split(",")) {
                try {
                    if (StringUtils.isNotBlank(oneIdStr)) {
                        // Parts are trimmed, so "12, 13" yields ids 12 and 13. A part that fails
                        // to parse is logged at debug level and skipped, while the remaining ids
                        // still move.
                        Long agentId = Long.parseLong(oneIdStr.trim());
                        DynamicObject oneAgent = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
                        // Only id and org are set, so the update matches existing rows by id and
                        // sets org to the chosen organisation.
                        oneAgent.set("id", agentId);
                        oneAgent.set("org", orgId);

                        agentList.add(oneAgent);
                    }
                } catch (Exception e) {
                    log.debug(e.getMessage());
                }
            }

            // 转成数组
            DynamicObject[] agents = new DynamicObject[agentList.size()];
            agentList.toArray(agents);
            SaveServiceHelper.update(agents);
        }
    }
}
