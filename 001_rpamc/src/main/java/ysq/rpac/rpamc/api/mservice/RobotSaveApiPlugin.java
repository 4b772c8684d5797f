/*
 * Saves the calling user's agent record under a distributed lock, so that concurrent saves by the
 * same user in the same account run one at a time. The request data finds an existing record,
 * either by id or by device code and type. When no record is found, assistants are refused, and
 * other types need a remaining license before a new record is created. Shared fields are then set,
 * and AgentServiceHelper.saveAgent stores the record; the map it returns becomes the result. The
 * lock is released before each return and before a runtime exception is rethrown.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.HkWinStatusEnums;
import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * @Description 机器人信息接口
 */
public class RobotSaveApiPlugin implements IBillWebApiPlugin {
    private static Log log = LogFactory.getLog(RobotSaveApiPlugin.class);

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Long userId = RequestContext.get().getCurrUserId();

        // The key joins the prefix, account id, separator, heartbeat head, class name and user id,
        // so the lock covers one user in one account and different users never block each other.
        DLock lock = DLock.create(RedisLockKeysEnums.KEY_HEAD.getKey() +
                RequestContext.get().getAccountId() +
                RedisLockKeysEnums.KEY_SPLIT_LOCK.getKey() +
                RedisLockKeysEnums.ROBOT_HEART_HEAD.getKey() +
                "RobotSaveApiPlugin" +
                userId);
        // lock() waits until the lock is held, so every way out below must call unlock and close.
        lock.lock();

        try {
            Map<String, Object> params = ctx.getData();
            // agentType is required: if it is missing, toString throws a NullPointerException,
            // which the outer catch turns into an unlock and a rethrow.
            String agentType = params.get("agentType").toString();
            // 获取当前用户信息
            List<Long> userIds = new ArrayList<>();
            userIds.add(userId);
            List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
            // An empty lookup means the current user cannot be found, and the call ends with
            // USERNONE and code 1.
            if (CollectionUtils.isEmpty(userInfoList)) {
                lock.unlock();
                lock.close();
                return ISearchApiResultVO.fail(BaseVO.USERNONE, 1);
            }

            Map<String, Object> user = userInfoList.get(0);
            String userName = user.get("username").toString();

            // 是否可以查询到已存在数据
            QFilter agentFilter;
            // A non-blank id wins over the device code. For example, id "123" gives the filter id
            // = 123 and agentDcode is ignored. A non-numeric id throws NumberFormatException,
            // which is a runtime exception handled by the outer catch.
            if (null != params.get("id") && !"".equals(params.get("id").toString())) {
                agentFilter = new QFilter("id", "=", Long.parseLong(params.get("id").toString()));
            } else {
                agentFilter = new QFilter("ysq_agent_dcode", "=", params.get("agentDcode").toString());
            }
            QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", agentType);
            // robot and standardRobot are matched as one family, so a device that registers again
            // under the other of the two types updates its existing record instead of creating a
            // second one.
            if (agentType.equals("standardRobot") || agentType.equals("robot")) {
                List<String> types = new ArrayList<>();
                types.add("standardRobot");
                types.add("robot");
                agentTypeFilter = new QFilter("ysq_agent_type", "in", types);
            }
            QFilter[] filters = new QFilter[]{agentFilter, agentTypeFilter};

            String feild = YsqAgentConstant.selAllFileds();

            DynamicObject agent = null;

            try {
                agent = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", feild, filters);
            } catch (Exception e) {
                log.debug(e.getMessage());
                agent = null;
            }

            if (null == agent) {
                // An assistant record can only be updated here, never created.
                if ("assistant".equals(params.get("agentType"))) {
                    lock.unlock();
                    lock.close();
                    return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
                }
                // 此时的agent是空对象，需要判断有没有license
                if (LicenseUtils.remainingLicCheck(params.get("agentType").toString()) == false) {
                    lock.unlock();
                    lock.close();
                    return ISearchApiResultVO.fail(BaseVO.NO_LIS, 1);
                }

                agent = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
                agent.set("creator", userId);
            }

            // Each save overwrites the stored token with the access_token request header.
            agent.set("ysq_access_token", ctx.getRequestHeaders().get("access_token"));
            if ("robot".equals(params.get("agentType")) || "standardRobot".equals(params.get("agentType"))) {
                agent.set("ysq_agent_no", params.get("agentDcode"));
            }
            agent.set("ysq_rpa_user_name", userName);
            // Both new and existing records are reset to status "yes" and to the unbound window
            // status.
            agent.set("ysq_status", "yes");
            agent.set("ysq_win_status", HkWinStatusEnums.UNBIND.getCode());
            agent.set("ysq_agent_type", params.get("agentType"));

            ISearchApiResultVO apiResult = new ISearchApiResultVO();
            Map<String, Object> rpaRobot;
            try {
                //保存机器人数据
                rpaRobot = AgentServiceHelper.saveAgent(agent, user, params);
            } catch (Exception e) {
                log.error(e);
                apiResult.setCode(1);
                apiResult.setMsg(e.getMessage());
                return apiResult;
            } finally {
                // The lock is released here whether the save succeeded or failed, so it is not
                // released again on the success path.
                lock.unlock();
                lock.close();
            }

            apiResult.setResult(rpaRobot);
            apiResult.setCode(0);
            apiResult.setMsg(BaseVO.SUCCESS);
            return apiResult;
        } catch (RuntimeException e) {
            lock.unlock();
            lock.close();
            throw e;
        }
    }
}
