/*
 * Manages a process version form. On load, it either hides a panel (when opened with the custom
 * param "save") or fills the parameters entry from the entity's param tag. A click on the publish
 * button runs a chain of checks in saveCheck; any failure cancels the click. If the code and
 * version pair already exists, the user is asked to confirm a replace, and confirming re-issues
 * "save" from confirmCallBack. After a successful save, afterDoOperation syncs the process record
 * to its highest version, copies the name into schedule and job rows, refreshes the parent list
 * and closes.
 */
package ysq.rpac.rpamc.plugin.process.version;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;
import ysq.rpac.rpamc.common.utils.VersionUtil;

/**
 * @desc: 流程版本表单插件
 */
public class ProcessVersionFormPlugin extends AbstractFormPlugin {

	private static Log log = LogFactory.getLog(ProcessVersionFormPlugin.class);

	// 发布按钮
	public static final String KEY_BUTTON = "ysq_btn_publish";

	// 附件面板
	public static final String ATTACHMENTPANEL = "attachmentpanel";

	// 消息确认框变量
	public static final String KEY_PROCESS_DEIT_CHICK = "KEY_PROCESS_DEIT_CHICK";

	// 参数表分录
	public static final String KEY_PARAMS_TABLES = "ysq_params_table";

	/**
	 * 初始化数据之前
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The opener passes "param". The value "save" hides the flex panel and skips building the
		// parameter rows; any other value, including none, builds them.
		String action = (String) this.getView().getFormShowParameter().getCustomParam("param");
		if ("save".equals(action)) {
			this.getView().setVisible(false, "ysq_flexpanelap1");
		} else {
			bindParamsTable(e);
		}
	}

	/**
	 * 监听发布按钮
	 */
	@Override
	public void registerListener(EventObject e) {
		Button button = this.getView().getControl(KEY_BUTTON);
		// Registering this plugin as the button's click listener is what routes publish clicks
		// into beforeClick.
		button.addClickListener(this);
	}

	/**
	 * 点击按钮
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Only the publish button is checked; clicks on other controls go on unchanged.
		if (KEY_BUTTON.equals(key)) {
			saveCheck(key, control, evt);
		}
	}

	/**
	 * 保存之前校验
	 */
	private void saveCheck(String key, Control control, BeforeClickEvent evt) {
		BillModel model = (BillModel) control.getModel();
		DynamicObject dynamicObject = model.getDataEntity();
		AttachmentPanel panel = this.getControl(ATTACHMENTPANEL);
		// Calling toString here assumes both code and name are filled; a null field would throw
		// NullPointerException before any check runs.
		String procCode = dynamicObject.get("ysq_proc_code").toString();
		String procName = dynamicObject.get("ysq_proc_name").toString();

		Object isApp = dynamicObject.get("ysq_is_app");
		if (isApp != null) {
			String s = isApp.toString();
			// Any non-blank value in ysq_is_app rejects the package, whatever that value is.
			if (StringUtils.isNotBlank(s)) {
				this.getView().showErrorNotification("导入失败，请上传正确的流程包。");
				evt.setCancel(true);
				return;
			}
		}

		// 附件为空校验
		List<Map<String, Object>> files = panel.getAttachmentData();
		if (CollectionUtils.isEmpty(files)) {
			this.getView().showErrorNotification("流程包不可为空。");
			evt.setCancel(true);
			return;
		}

		// 判断流程版本名称长度是否合法
		Object verObj = dynamicObject.get("ysq_proc_ver");
		String procVersion = "";
		if (verObj != null) {
			String s = verObj.toString();
			// A version such as "1.0.0" (5 chars) passes, while a 12-char string is rejected. A
			// null version skips this check and leaves procVersion as "", which the version filter
			// below then uses.
			if (s.length() < 1 || s.length() > 11) {
				this.getView().showTipNotification("流程版本过长，只能为1~11字符");
				evt.setCancel(true);
				return;
			}
			procVersion = s;
		}

		// 流程名称重复校验
		boolean isExist = checkProcName(procCode, procName);
		if (isExist) {
			control.getView().showErrorNotification("“流程名”已存在。");
			evt.setCancel(true);
			return;
		}
		// Gives the file 32 hex characters plus ".ipkg". Only the first attachment is renamed, and
		// its path under /doc/ipkg/ is stored on the entity.
		String fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";
		// 继续上传
		Map<String, Object> map = files.get(0);
		// 重命名上传的文件
		map.put("name", fileName);
		if (StringUtils.isNotBlank(fileName)) {
			dynamicObject.set("ysq_proc_file", "/doc/ipkg/" + fileName);
		}

		// 同名流程检查
		QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
		QFilter versionFilter = new QFilter("ysq_proc_ver", "=", procVersion);

		// 其它组织的流程名称不允许重名
		DynamicObject process = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", new QFilter[] { codeFilter });
		if (process != null) {
			// The code must not belong to a process of another org. A matching process whose org
			// id differs from the current user's department id blocks the upload.
			if (!UserUtils.getDptId().equals(process.getDynamicObject("org").getLong("id"))) {
				control.getView().showErrorNotification("上传的流程和其他组织的流程名称有冲突，请修改。");
				evt.setCancel(true);
				return;
			}
		}

		// 判断流程版本是否已经存在
		Long procVerId = dynamicObject.getLong("id");
		QFilter idFilter = new QFilter("id", "=", procVerId);
		boolean processVerDBExists = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[] { idFilter });
		// 如果流程版本 不在数据库
		if (!processVerDBExists) {
			// 已存在流程的情况
			boolean exists = QueryServiceHelper.exists("ysq_rpa_process_ver",
					new QFilter[] { codeFilter, versionFilter });
			if (exists) {
				// 询问是否替换
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_PROCESS_DEIT_CHICK, this);
				this.getView().showConfirm("流程已存在。替换后，旧版本的等待任务将会被取消。确定是否替换", MessageBoxOptions.OKCancel,
						confirmCallBacks);
				// The click is cancelled while the dialog is open; an OK answer re-runs save from
				// confirmCallBack.
				evt.setCancel(true);
				return;
			}
		}

	}

	/**
	 * 	根据 流程编号 ，流程名称 来判断流程名称是否重复，若是不重复 返回false
	 */
	private boolean checkProcName(String procCode, String procName) {
		// There are two cases. If the code already has versions, a clash means the same name under
		// a different code. Otherwise any version with that name clashes. Example: code P1 with
		// name "A" is a duplicate only if "A" is stored under some other code, such as P2.
		boolean flag = false;

		// 判断流程版本中是否存在当前流程编码
		QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
		boolean exists = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[] { proCodeFilter});
		if (exists) {
			// 判断将要上传的流程名称在数据库中是否已存在，已存在就返回true
			QFilter procNameFilter = new QFilter("ysq_proc_name", "=", procName);
			QFilter procCodeFilter = new QFilter("ysq_proc_code", "!=", procCode);
			// 查询数据库是否存在相同的流程名称，并且不能是同一个流程编码
			boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[] { procNameFilter, procCodeFilter});
			flag =  procNameExists;
		}else {
			// 如果数据库的流程版本中不存在相同的流程编号，那查询数据库中是否存在当前要上传的流程名称
			QFilter qFilter = new QFilter("ysq_proc_name", "=", procName);
			boolean procNameExists = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[] { qFilter});
			flag = procNameExists;
		}
		return flag;
	}

	/**
	 * 	绑定参数表信息
	 */
	private void bindParamsTable(EventObject e) {
		DynamicObjectCollection rows = null;
		// Rows added to this live entry collection become rows of the form's parameter table.
		rows = this.getModel().getEntryEntity(KEY_PARAMS_TABLES);

		// 参数表分录类型
		EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(KEY_PARAMS_TABLES);
		// The entry's item type comes from the entity metadata, so the new rows match the entry's
		// schema.
		EntryType entryType = (EntryType) entryProp.getItemType();

		// 流程实体中的参数表信息
		DynamicObject dataEntity = this.getModel().getDataEntity();
		if (dataEntity != null) {
			String param = dataEntity.getString("ysq_param_tag");
			// 解析为参量数据列表
			List<ParamsVo> list = IsearchFileUtils.analysisParam(param);
			for (ParamsVo paramsVo : list) {
				DynamicObject entry = new DynamicObject(entryType);
				entry.set("ysq_params_name", paramsVo.getParamsName());
				entry.set("ysq_params_desc", paramsVo.getParamsDesc());
				entry.set("ysq_params_type", paramsVo.getParamsType());
				// A checkbox parameter with a blank default is shown as "false", so it never
				// starts empty.
				if ("checkbox".equals(paramsVo.getParamsType()) && StringUtils.isBlank(paramsVo.getParamsDefValue())) {
					entry.set("ysq_params_def_value", "false");
				} else {
					entry.set("ysq_params_def_value", paramsVo.getParamsDefValue());
				}
				String paramsRequired = paramsVo.getParamsRequired();
				String blStr = "否";
				if (StringUtils.isNotBlank(paramsRequired)) {
					// Only "1" marks a parameter required ("是"); blank, null or any other value
					// gives "否".
					if (paramsRequired.equalsIgnoreCase("1")) {
						blStr = "是";
					}
				}

				entry.set("ysq_params_required", blStr);
				entry.set("ysq_params_help", paramsVo.getParamsHelp());
				rows.add(entry);
			}
		}
	}

	/**
	 *	操作执行后，保存成功时更新流程信息并关闭表单
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();

		// Acts only on a "save" whose result exists and succeeded; other operations or failed
		// saves leave the form open.
		if (StringUtils.equals("save", formOperate.getOperateKey())
				&& args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

			// The message goes to the parent view because this form closes right after.
			this.getView().getParentView().showSuccessNotification("操作成功");

			BillModel model = (BillModel) this.getModel();
			DynamicObject dynamicObject = model.getDataEntity();
			
			// 更新流程的版本号为最新的
			updateLatestProcess(dynamicObject.get("ysq_proc_code").toString(),
					dynamicObject.getString("ysq_proc_ver"));
			// 更新一个流程的版本的时候 更新流程名称
			updateProcNameInSchedule(dynamicObject.getString("ysq_proc_code"), dynamicObject.getString("ysq_proc_name"));
			updateProcNameInTask(dynamicObject.getString("ysq_proc_code"), dynamicObject.getString("ysq_proc_name"));

			IFormView parentView = this.getView().getParentView();
			// The cast assumes the form was opened from a list view.
			ListView listView = (ListView) parentView;
			listView.refresh();
			// Pushes the parent's refresh to the client before this view closes.
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}
	}

	/**
	 * 更新任务计划中的流程名称，（保持一致） 第一个参数是 流程编码，第二个参数是 流程的新名称
	 */
	private void updateProcNameInSchedule(String procCode, String newName) {

		// 查询任务计划表中，流程编号是当前编辑流程编码的数据；
		QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
		// Loads every schedule row for the code, renames each and saves them in one batch; with no
		// rows nothing is saved.
		DynamicObject[] load = BusinessDataServiceHelper.load("ysq_process_schedule", 
				YsqScheduleConstant.selAllFileds(), new QFilter[] { codeFilter });
		if (load != null && load.length>0) {
			// 存在流程编号为指定流程编码的数据
			for (DynamicObject dynamicObject : load) {
				dynamicObject.set("ysq_proc_name", newName);
			}
			SaveServiceHelper.save(load);
		}

	}

	/**
	 * 更新RPA任务表的 流程名称
	 */
	private void updateProcNameInTask(String procCode, String newName) {
		QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
		// Does the same as the schedule update, but for RPA job rows with this code.
		DynamicObject[] src = BusinessDataServiceHelper.load("ysq_rpa_job", 
				YsqRpaJobConstant.selAllFileds(), new QFilter[] { codeFilter });
		if (src != null && src.length>0) {
			// 遍历每个流程信息，更新流程名称
			for (DynamicObject obj : src) {
				// 设置值
				obj.set("ysq_proc_name", newName);
			}
			SaveServiceHelper.save(src);
		}
	}
	
	/**
	 * 更新最新的流程 为指定流程编号 所有流程版本中 最新的版本内容
	 * 				指定流程版本
	 */
	private void updateLatestProcess(String procCode, String procVer) {
		// 遍历流程编码下所有流程的版本，取最大值作为 latestVersion
		String latestVersion = "0";
		// 流程编码相同条件
		QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
		// 查询 流程版本的所有数据
		DynamicObjectCollection queryVersions = QueryServiceHelper.query("ysq_rpa_process_ver", 
				YsqProcessVerConstant.selAllFileds(), new QFilter[] { codeFilter });
		// 表示该流程版本库中暂无该流程
		if (queryVersions.size() == 0) {
			// 暂无该流程，则退出
			return;
		}
		
		// Starting from "0", this keeps whichever version VersionUtil.compare ranks highest; on a
		// tie the earlier row stays. A version not above "0" never replaces it.
		for (DynamicObject dynamicObject : queryVersions) {
			// 比较 每个流程版本值，最大的那个赋值给最新的版本号
			if (VersionUtil.compare(dynamicObject.get("ysq_proc_ver").toString(), latestVersion) > 0) {
				latestVersion = dynamicObject.get("ysq_proc_ver").toString();
			}
		}

		// 返回最新版本的流程
		QFilter versionFilter = new QFilter("ysq_proc_ver", "=", latestVersion);
		// 通过流程编码和流程版本号 确定唯一流程
		DynamicObject latestVerProcess = QueryServiceHelper.queryOne("ysq_rpa_process_ver", 
				YsqProcessVerConstant.selAllFileds(), new QFilter[] { codeFilter, versionFilter });
		
		// 根据流程编码查询流程
		DynamicObject process = QueryServiceHelper.queryOne("ysq_rpa_process", 
				YsqProcessConstant.selAllFileds(), new QFilter[] { codeFilter });
		
		// Assumes a ysq_rpa_process row exists for the code. If the highest stored version is
		// newer than the process's version, the process moves up to it. If the saved version
		// equals the process's current version, version and description are rewritten from the
		// highest row. Otherwise the process is left as is.
		if (VersionUtil.compare(latestVersion, process.getString("ysq_proc_ver")) > 0 ) {
			// 版本库中的最新版本比流程当前版本新，则将流程更新为最新版本
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(process.getLong("id"), "ysq_rpa_process");
			dynamicObject.set("ysq_proc_ver", latestVerProcess.get("ysq_proc_ver"));
			dynamicObject.set("ysq_proc_desc", latestVerProcess.get("ysq_proc_desc"));
			SaveServiceHelper.update(dynamicObject);
			return;
		} else if (procVer.equals(process.getString("ysq_proc_ver"))) {
			// 如果 当前流程 等于 最新版本的流程，则进行 流程的更新
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(process.getLong("id"), "ysq_rpa_process");
			dynamicObject.set("ysq_proc_ver", latestVerProcess.get("ysq_proc_ver"));
			dynamicObject.set("ysq_proc_desc", latestVerProcess.get("ysq_proc_desc"));
			SaveServiceHelper.update(dynamicObject);
			return;
		}
		
	}

	/**
	 * 流程消息框： 流程已存在，确定是否替换
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only this form's replace dialog with a Yes result goes on; other callbacks and other
		// answers do nothing.
		if (StringUtils.equals(KEY_PROCESS_DEIT_CHICK, callBackId)
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.getModel().getDataEntity();
			// Runs the save operation directly rather than through the publish button; success
			// then reaches afterDoOperation.
			this.getView().invokeOperation("save");
		} 
	}

}
