/*
 * Before a queue save is committed, turns the robot numbers selected in ysq_robots_no_sel into two
 * stored tags. ysq_robots_no_tag holds the numbers and ysq_agent_alias_tag holds the matching
 * agent aliases. Each entry is wrapped as -value- and joined by commas, which is the form
 * QueuesListPlugin strips back for display. The whole-department selection is stored as its bare
 * code in both tags.
 */
package ysq.rpac.rpamc.plugin.queues;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RobotRangeEnums;

/**
 * <p>
 * 描 述: 队列保存操作插件 · QueuesSaveOpPlugin
 */
public class QueuesSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            String robotNo = data.getString("ysq_robots_no_sel");
            if (StringUtils.isNotBlank(robotNo)) {
                String dep = "," + RobotRangeEnums.DEPTALL.getCode() + ",";
                // The whole-department choice arrives wrapped in commas, such as ",CODE,".
                // Trimming one character from each end stores just the code.
                if (dep.equals(robotNo)) {
                    String sub = robotNo.substring(1, robotNo.length() - 1);
                    data.set("ysq_robots_no_tag",sub);
                    data.set("ysq_agent_alias_tag",sub);
                }else{
                    // Blank tokens from leading or trailing commas are skipped. For example,
                    // ",7,9," gives ysq_robots_no_tag "-7-,-9-".
                    String[] split = robotNo.split(",");
                    StringBuilder sbRobotNo = new StringBuilder();
                    StringBuilder sbAlias = new StringBuilder();
                    for (String s : split) {
                        if (StringUtils.isNotBlank(s)) {
                            sbRobotNo.append("-");
                            sbRobotNo.append(s);
                            sbRobotNo.append("-");
                            sbRobotNo.append(",");
                            ArrayList<String> agentTypes = new ArrayList<>();
                            agentTypes.add("assistant");
                            agentTypes.add("robot");
                            agentTypes.add("standardRobot");
                            // Only agents of the three listed types are looked up. A number with
                            // no matching agent still gets a number entry but adds no alias entry,
                            // and a blank alias falls back to the number itself.
                            QFilter qFilter = new QFilter("ysq_agent_no", "=", s);
                            qFilter.and("ysq_agent_type","in",agentTypes);
                            DynamicObject robot = QueryServiceHelper.queryOne("ysq_rpa_agent", "ysq_agent_alias", new QFilter[]{qFilter});
                            if (ObjectUtils.isNotEmpty(robot)) {
                                String alias = robot.getString("ysq_agent_alias");
                                if (StringUtils.isBlank(alias)) {
                                    alias = s;
                                }
                                sbAlias.append("-");
                                sbAlias.append(alias);
                                sbAlias.append("-");
                                sbAlias.append(",");
                            }
                        }
                    }
                    // The trailing comma is trimmed here, and an empty builder yields an empty
                    // string.
                    String robotNos = sbRobotNo.length() > 0 ? sbRobotNo.substring(0, sbRobotNo.length() - 1) : "";
                    String robotAlias = sbAlias.length() > 0 ? sbAlias.substring(0, sbAlias.length() - 1) : "";
                    data.set("ysq_robots_no_tag",robotNos);
                    data.set("ysq_agent_alias_tag",robotAlias);
                }

            } else {
                // An empty selection stores a single space in both tags.
                data.set("ysq_robots_no_tag"," ");
                data.set("ysq_agent_alias_tag"," ");
            }
        }
    }
}
