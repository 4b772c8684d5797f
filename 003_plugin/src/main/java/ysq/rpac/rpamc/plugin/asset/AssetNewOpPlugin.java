/*
 * Prepares each asset just before it is saved and records the change. Password values are run
 * through SecretUtil.desEncrypt into ysq_asset_value_tag. The chosen robot list in
 * ysq_robots_no_sel is rewritten into dash-wrapped number and alias tags. The record is then
 * compared with the stored row of the same id to build a change description, which is sent to
 * EsUtils.addAssetEsIndex. Because the tags are filled before the comparison, the log compares
 * derived values rather than the raw selection.
 */
package ysq.rpac.rpamc.plugin.asset;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAssetConstant;
import ysq.rpac.rpamc.common.enums.AssetType;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.SecretUtil;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * 资产（新版）保存时插件
 *
 */
public class AssetNewOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 事务前插件
     * @param e 事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            String type = data.getString("ysq_asset_type");
            // Only password-type assets are touched here; other types keep whatever
            // ysq_asset_value_tag they already carry.
            if (AssetType.PASSWORD.getCode().equals(type)) {
                String pass = data.getString("ysq_asset_value_pass");
                // A blank password is written to the tag unencrypted, just as it came.
                if (StringUtils.isNotBlank(pass)) {
                    pass = SecretUtil.desEncrypt(pass);
                }
                data.set("ysq_asset_value_tag", pass);
            }
            // ysq_robots_no_tag 存机器人编号，逗号分割，如：-1004-,-2002-,-1115-
            // ysq_agent_alias_tag 存机器人别名，逗号分割，如：-别名一-,-别名二-,-别名三-
            // ysq_robots_no_sel 存用户选择的机器人编号，逗号分割，如：,1004,2002,1115,
            // 账套下的机器人：,DEPTALL,
            String robotNo = data.getString("ysq_robots_no_sel");
            if (StringUtils.isNotBlank(robotNo)) {
                String dep = "," + RobotRangeEnums.DEPTALL.getCode() + ",";
                // The whole-account choice arrives as the DEPTALL code wrapped in commas.
                // Stripping the first and last character stores the bare code in both tags, with
                // no alias lookup.
                if (dep.equals(robotNo)) {
                    String sub = robotNo.substring(1, robotNo.length() - 1);
                    data.set("ysq_robots_no_tag", sub);
                    data.set("ysq_agent_alias_tag", sub);
                } else {
                    // Example: ",1004,2002," splits into "", "1004" and "2002", because split
                    // drops trailing empty pieces. The blank piece is skipped, and the numbers
                    // become "-1004-,-2002-".
                    String[] split = robotNo.split(",");
                    StringBuilder sbRobotNo = new StringBuilder();
                    StringBuilder sbAlias = new StringBuilder();
                    for (String s : split) {
                        if (StringUtils.isNotBlank(s)) {
                            sbRobotNo.append("-");
                            sbRobotNo.append(s);
                            sbRobotNo.append("-");
                            sbRobotNo.append(",");
                            QFilter qFilter = new QFilter("ysq_agent_no", "=", s);
                            // Each number costs one query against ysq_rpa_agent, and only the
                            // first match's alias is used.
                            DynamicObjectCollection robots = QueryServiceHelper.query("ysq_rpa_agent", "ysq_agent_alias", new QFilter[] {qFilter});
                            // An alias is added only when a robot with that number exists, so the
                            // alias tag can hold fewer entries than the number tag. A blank alias
                            // falls back to the number itself.
                            if (CollectionUtils.isNotEmpty(robots)) {
                                String alias = robots.get(0).getString("ysq_agent_alias");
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
                    // Drops the trailing comma; if nothing was appended, the tag becomes an empty
                    // string.
                    String robotNos = sbRobotNo.length() > 0 ? sbRobotNo.substring(0, sbRobotNo.length() - 1) : "";
                    String robotAlias = sbAlias.length() > 0 ? sbAlias.substring(0, sbAlias.length() - 1) : "";
                    data.set("ysq_robots_no_tag", robotNos);
                    data.set("ysq_agent_alias_tag", robotAlias);
                }
            } else {
                // With no selection, both tags get a single space rather than an empty value.
                // Because a space is blank, getRobotAlias is later skipped for it.
                data.set("ysq_robots_no_tag", " ");
                data.set("ysq_agent_alias_tag", " ");
            }
            // 记录变量日志
            long assetId = data.getLong("id");
            // Captured for the log call at the end; currUserId below reads the same context again
            // only to build the user prefix.
            Long userId = RequestContext.get().getCurrUserId();
            // 查询字段
            QFilter qFilter = new QFilter("id", "=", assetId);
            // Runs before the transaction writes, so a row found here holds the previously saved
            // state, and no row means the asset is new.
            DynamicObject dbData = QueryServiceHelper.queryOne("ysq_rpa_asset", YsqAssetConstant.selAllFileds(), new QFilter[] {qFilter});
            StringBuilder info = new StringBuilder();
            String action = "";
            if (dbData == null) {
                // New assets get an empty description; only edits list their changes.
                action = "create";
            } else {
                action = "edit";
                // 用户名
                long currUserId = RequestContext.get().getCurrUserId();
                String userName = "";
                // A user id of 0 leaves out the "用户<name>" prefix.
                if (currUserId != 0L) {
                    userName = UserUtils.getUserName(currUserId);
                    info.append("用户");
                    info.append(userName);
                }
                // Each changed field appends one sentence, built by filling ${A} with the stored
                // value and ${B} with the new one.
                if (!dbData.getString("ysq_asset_name").equals(data.getString("ysq_asset_name"))) {
                    String nameDesc = "修改“变量名”。修改前：${A}，修改后：${B}。";
                    String replace = nameDesc.replace("${A}", dbData.getString("ysq_asset_name"));
                    String newName = replace.replace("${B}", data.getString("ysq_asset_name"));
                    info.append(newName);
                }
                // 变量类型同样的才比较变量值
                String daType = dbData.getString("ysq_asset_type");
                String dataType = data.getString("ysq_asset_type");
                // Values are compared only when the type is unchanged. For password assets both
                // sides are tag contents, so the description carries the encrypted forms.
                if (daType.equals(dataType)) {
                    if (!dbData.getString("ysq_asset_value_tag").equals(data.getString("ysq_asset_value_tag"))) {
                        String valueDesc = "修改“变量值”。修改前：${A}，修改后：${B}。";
                        String replace = valueDesc.replace("${A}", dbData.getString("ysq_asset_value_tag"));
                        String newValue = replace.replace("${B}", data.getString("ysq_asset_value_tag"));
                        info.append(newValue);
                    }
                }
                if (!dbData.getString("ysq_asset_type").equals(data.getString("ysq_asset_type"))) {
                    String typeDesc = "修改“变量类型”。修改前：${A}，修改后：${B}。";
                    String oldType = dbData.getString("ysq_asset_type");
                    // Any type code other than TEXT is shown with the PASSWORD name, for both the
                    // old and the new value.
                    if (AssetType.TEXT.getCode().equals(oldType)) {
                        oldType = AssetType.TEXT.getName();
                    } else {
                        oldType = AssetType.PASSWORD.getName();
                    }
                    String newType = data.getString("ysq_asset_type");
                    if (AssetType.TEXT.getCode().equals(newType)) {
                        newType = AssetType.TEXT.getName();
                    } else {
                        newType = AssetType.PASSWORD.getName();
                    }
                    String replace = typeDesc.replace("${A}", oldType);
                    String newdata = replace.replace("${B}", newType);
                    info.append(newdata);
                }
                if (!dbData.getString("ysq_agent_alias_tag").equals(data.getString("ysq_agent_alias_tag"))) {
                    String robotSel = "修改“机器人权限”。修改前：${A}，修改后：${B}。";
                    // 获取机器人名称
                    String oldAlias = dbData.getString("ysq_agent_alias_tag");
                    String newAlias = data.getString("ysq_agent_alias_tag");
                    // getRobotAlias turns "-a-,-b-" into "a,b"; blank tags such as the single
                    // space are printed as they are.
                    if (StringUtils.isNotBlank(oldAlias)) {
                        oldAlias = getRobotAlias(oldAlias);
                    }
                    if (StringUtils.isNotBlank(newAlias)) {
                        newAlias = getRobotAlias(newAlias);
                    }
                    String replace = robotSel.replace("${A}", oldAlias);
                    String newRobot = replace.replace("${B}", newAlias);
                    info.append(newRobot);
                }
                if (!dbData.getString("ysq_is_client_edit").equals(data.getString("ysq_is_client_edit"))) {
                    String client = "修改“客户端可修改”。修改前：${A}，修改后：${B}。";
                    // The strings are compared as stored, but the description shows them converted
                    // through getBoolean.
                    String replace = client.replace("${A}", String.valueOf(dbData.getBoolean("ysq_is_client_edit")));
                    String newValue = replace.replace("${B}", String.valueOf(data.getBoolean("ysq_is_client_edit")));
                    info.append(newValue);
                }
                if (!dbData.getString("ysq_is_python_expr").equals(data.getString("ysq_is_python_expr"))) {
                    String exprDesc = "修改“保存格式”。修改前：${A}，修改后：${B}。";
                    String replace = exprDesc.replace("${A}", String.valueOf(dbData.getBoolean("ysq_is_python_expr")));
                    String newExpr = replace.replace("${B}", String.valueOf(data.getBoolean("ysq_is_python_expr")));
                    info.append(newExpr);
                }
            }
            // Every saved entity is logged, even when info is empty, with empty strings passed for
            // three of the text arguments.
            EsUtils.addAssetEsIndex(data, action, "", "", "", userId, "", info.toString());
        }
    }

    /**
     * 获取机器人别名
     * @param alias 机器人编码
     * @return 机器人名
     */
    private String getRobotAlias(String alias) {
        // The DEPTALL tag written by beginOperationTransaction is the bare code, so it maps
        // straight to the enum's display name.
        if (RobotRangeEnums.DEPTALL.getCode().equals(alias)) {
            return RobotRangeEnums.DEPTALL.getName();
        } else {
            String[] split = alias.split(",");
            StringBuilder sb = new StringBuilder();
            String substring = "";
            for (String s : split) {
                // Each piece is expected to be wrapped in one character on each side, as
                // beginOperationTransaction writes it; "-1004-" yields "1004".
                sb.append(s.substring(1, s.length() - 1));
                sb.append(",");
            }
            if (sb.length() > 0) {
                substring = sb.substring(0, sb.length() - 1);
            }
            return substring;
        }
    }

}
