/*
 * Runs a modal form that schedules one run of a process version. On open it loads the version
 * record passed as "procId" and fills the version dropdown with every version sharing its process
 * code. It also fills the robot dropdown with robot agents from that version's org and the orgs
 * returned for it by OrgUnitServiceHelper. Changing the version reloads that version's parameter
 * text and shows or hides the parameter button. The parameter form returns a list that is stored
 * back as JSON, and saving is checked in beforeClick before click returns true to the parent and
 * closes.
 */
package ysq.rpac.rpamc.plugin.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.Strings;

import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.servicehelper.ParamServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;

public class ProcessSchOneFormPlugin extends AbstractFormPlugin {

	private final Log log = LogFactory.getLog(this.getClass());

	private static final String YSQ_PROC_NAME = "ysq_proc_name";
	private static final String YSQ_PROC_VER = "ysq_proc_ver";
	private static final String YSQ_SCH_PARAM = "ysq_sch_param";

	public static final String YSQ_PARAM_SAVE = "ysq_param_save";
	public static final String YSQ_BTN_SAVE = "ysq_btn_save";
	public static final String YSQ_BTN_EXIT = "ysq_btn_exit";

	public static final String YSQ_RPA_SCH_PARAM = "ysq_rpa_sch_param";
	/**
	 * Action id of the parameter form's close callback; closedCallBack acts only on this id.
	 */
	public static final String YSQ_CLOSE_BACK_PARAM = "ysq_close_back_param";
	/**
	 * Callback id of the exit confirmation; confirmCallBack closes the form only for this id.
	 */
	public static final String YSQ_CONFIRM_BACK_EXIT = "ysq_confirm_back_exit";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button saveBtn = this.getView().getControl(YSQ_BTN_SAVE);
		saveBtn.addClickListener(this);
		Button paramBtn = this.getView().getControl(YSQ_PARAM_SAVE);
		paramBtn.addClickListener(this);
		Button exitBtn = this.getView().getControl(YSQ_BTN_EXIT);
		exitBtn.addClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Both values come from the opener's custom params. If procId is absent, nothing is loaded
		// and the form opens empty.
		Long procId = (Long) formShowParameter.getCustomParam("procId");
		Boolean lock = (Boolean) formShowParameter.getCustomParam("versionLock");
		if(procId != null) {
			DynamicObject procObject = BusinessDataServiceHelper.loadSingle(procId, "ysq_rpa_process_ver");
			this.initProcess(procObject, lock);
		}
	}

	/**
	 * Fills the version combo items before the version value is set, so the loaded version is one
	 * of the dropdown's options.
	 */
	private void initProcess(DynamicObject entity, Boolean lock) {
		String code = entity.getString("ysq_proc_code");
		this.initProcVer(code);
		this.getModel().setValue("ysq_proc_name", entity.getString("ysq_proc_name"));
		this.getModel().setValue("ysq_proc_ver", entity.getString("ysq_proc_ver"));
		// A version without a parameter tag has nothing to edit, so the parameter button is hidden
		// from the start.
		if (StringUtils.isBlank(entity.getString("ysq_param_tag"))) {
			this.getView().setVisible(false, new String[]{YSQ_PARAM_SAVE});
		}
		this.getModel().setValue("ysq_sch_param_tag", entity.getString("ysq_param_tag"));
		this.getModel().setValue("ysq_proc_code", code);
		// With versionLock set, the user cannot pick another version, so the loaded version's
		// parameters stay in place.
		if(lock) {
			this.getView().setEnable(false, new String[] { YSQ_PROC_VER });
		}
		DynamicObject orgObj = entity.getDynamicObject("org");
		long orgId = orgObj.getLong(0);
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		// The org id list built from the version's org is passed with the "15" and true arguments
		// as they stand. The returned ids become the org filter for the robot dropdown.
		List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15",orgIds,true);
		this.bindAgent(childIds);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs changeArgs) {
		super.propertyChanged(changeArgs);
		String fieldKey = changeArgs.getProperty().getName();
		// Only a change to the version field acts; the process code is read from the model, where
		// initProcess stored it.
		if (YSQ_PROC_VER.equals(fieldKey)) {
			String procCode = this.getModel().getValue("ysq_proc_code").toString();
			this.upDateParams(procCode);
		}
	}

	/**
	 * Looks up the chosen code/version pair and copies its parameter tag into the schedule entity.
	 * If no row matches, the current parameter text and button visibility are left unchanged.
	 */
	private void upDateParams(String procCode) {
		if (StringUtils.isNotBlank(procCode)) {
			Object ver = this.getModel().getValue(YSQ_PROC_VER);
			// Clearing the version also clears the parameter text and hides the button, so no
			// stale parameters from the previous version are saved.
			if(ver == null || Strings.isNullOrEmpty(ver.toString())) {
				this.getModel().getDataEntity().set("ysq_sch_param_tag", "");
				this.getView().setVisible(false, new String[]{YSQ_PARAM_SAVE});
				return;
			}
			QFilter codeFilter = new QFilter("ysq_proc_code","=",procCode);
			String version = this.getModel().getValue(YSQ_PROC_VER).toString();
			QFilter versionFilter = new QFilter("ysq_proc_ver","=", version);
			DynamicObjectCollection processList = QueryServiceHelper.query(
					"ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
					new QFilter[] { codeFilter, versionFilter });
			if (CollectionUtils.isNotEmpty(processList)) {
				// Only the first matching row is used.
				DynamicObject processDb = processList.get(0);
				String params = processDb.getString("ysq_param_tag");
				DynamicObject schInfo = this.getModel().getDataEntity();
				if (StringUtils.isNotBlank(params)) {
					schInfo.set("ysq_sch_param_tag", params);
					this.getView().setVisible(true, new String[]{YSQ_PARAM_SAVE});
				} else {
					schInfo.set("ysq_sch_param_tag", "");
					this.getView().setVisible(false, new String[]{YSQ_PARAM_SAVE});
				}
			}
		}
	}

	/**
	 * Builds one combo item per version row of the code, with the version string as both caption
	 * and value. It replaces any items already set on the control.
	 */
	private void initProcVer(String procCode) {
		ComboEdit comboEdit = (ComboEdit) this.getControl(YSQ_PROC_VER);
		List<ComboItem> data = new ArrayList<>();
		QFilter codeFilter = new QFilter("ysq_proc_code","=",procCode);
		DynamicObjectCollection list = QueryServiceHelper.query(
				"ysq_rpa_process_ver",
				YsqProcessVerConstant.selAllFileds(),
				new QFilter[]{codeFilter, codeFilter});
		for (DynamicObject dynamicObject : list) {
			ComboItem oneProcItem = new ComboItem(new LocaleString(dynamicObject.get("ysq_proc_ver").toString()),
					dynamicObject.get("ysq_proc_ver").toString());
			data.add(oneProcItem);
		}
		comboEdit.setComboItems(data);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.endsWith(YSQ_BTN_EXIT)) {
			// The exit click itself is always cancelled; the form closes only if the confirmation
			// below is answered Yes.
			evt.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(YSQ_CONFIRM_BACK_EXIT,this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			// Custom captions for the confirm buttons, which replace the default OK/Cancel labels.
			btnNameMaps.put(2, "返回编辑");
			btnNameMaps.put(6, "直接退出");
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			ConfirmTypes confirmTypes = ConfirmTypes.Default;
			List<MessageBoxLink> msglinks = new ArrayList<>();
			this.getView().showConfirm("检测到您有更改内容，是否不保存直接退出？\r\n"
					+ "若不保存，将丢失这些修改。", msglinks, options, confirmTypes, confirmCallBacks, btnNameMaps);
		}
		else if(key.endsWith(YSQ_BTN_SAVE)) {
			String version = this.getModel().getDataEntity().getString(YSQ_PROC_VER);
			// A version is required. An empty value cancels the save before any parameter
			// handling.
			if(Strings.isNullOrEmpty(version)) {
				this.getView().showErrorNotification("请选择流程版本。");
				evt.setCancel(true);
				return;
			}
			String param = this.getModel().getDataEntity().getString("ysq_sch_param_tag");
			// When checkSchParam returns true for non-blank parameter text, the save is blocked
			// and the user is sent to edit the run parameters.
			if(StringUtils.isNotBlank(param) && ScheduleServiceHelper.checkSchParam(param)) {
				evt.setCancel(true);
				this.getView().showErrorNotification("请点击“运行参数修改”，填写好运行参数后再保存。");
			}else {
				// A fresh id is made on every save attempt and stored in ysq_fid.
				// ProcessSchOneOpPlugin later saves the job under this same id.
				long fid = ID.genLongId();
				this.getModel().setValue("ysq_fid",fid);
				String jobParam = null;
				try {
					jobParam = ParamServiceHelper.getJobParamFile(param, fid);
				}catch (Exception e){
					log.info("临时文件链接过期。");
					evt.setCancel(true);
					this.getView().showErrorNotification("运行参数中上传的文件已过期，请重新上传。");
					return;
				}
				// The converted job parameter replaces the edited text, so the value the operation
				// reads is the converted form.
				this.getModel().setValue("ysq_sch_param_tag",jobParam);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if(key.endsWith(YSQ_PARAM_SAVE)) {
			this.openParam();
		}
		else if(key.endsWith(YSQ_BTN_SAVE)) {
			this.getView().returnDataToParent(true);
			this.getView().close();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if(YSQ_CLOSE_BACK_PARAM.equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			// A null return (form closed without data) keeps the current parameters. Otherwise the
			// returned list of maps is written back as a JSON array string.
			if(returnData != null) {
				ArrayList<Map<String, Object>> maps = (ArrayList<Map<String, Object>>) returnData;
				String s = JSON.toJSONString(maps);
				this.getModel().setValue("ysq_sch_param_tag", s);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		// Any other result, or any other callback id, leaves the form open.
		if (StringUtils.equals(YSQ_CONFIRM_BACK_EXIT, callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.getView().invokeOperation("close");
		}
	}

	/**
	 * Loads agents whose org is in childIds and whose type is "robot". The alias is the caption
	 * and the agent number is the value.
	 */
	private void bindAgent(List<Long> childIds) {
		// 单据字段
		ComboEdit agentCom = (ComboEdit) this.getControl("ysq_robots_sel");
		List<ComboItem> data = new ArrayList<>();
		QFilter orgFilter = new QFilter("org", "in",childIds);
		QFilter typeFilter = new QFilter("ysq_agent_type","=","robot");
		QFilter[] agentFilters = {orgFilter,typeFilter};
		String field = "ysq_agent_alias,ysq_agent_no";
		DynamicObject[] processList = BusinessDataServiceHelper.load(
				"ysq_rpa_agent",field, agentFilters);
		for (DynamicObject dynamicObject : processList) {
			Object code = dynamicObject.get("ysq_agent_no");
			Object name = dynamicObject.get("ysq_agent_alias");
			data.add(new ComboItem(new LocaleString(name.toString()), code.toString()));
		}
		agentCom.setComboItems(data);
	}

	/**
	 * Opens the parameter editor only for non-blank text that parses as a non-empty JSON array.
	 * Unparsable text or an empty array only shows a tip.
	 */
	private void openParam() {
		DynamicObject schInfo = this.getModel().getDataEntity();
		String param = schInfo.getString("ysq_sch_param_tag");
		if(StringUtils.isNotBlank(param)) {
			JSONArray jsonArray;
			try{
				jsonArray = JSONArray.parseArray(param);
			}catch (Exception e){
				log.info("运行参数解析错误：" + e.getMessage());
				this.getView().showTipNotification("运行参数解析错误。");
				return;
			}
			if(jsonArray == null || jsonArray.size() <= 0) {
				this.getView().showTipNotification("该流程暂无运行参数。");
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(YSQ_RPA_SCH_PARAM);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			Map<String,Object> map = new HashMap<>();
			// The current parameter text goes to the child form as a custom param. Its result
			// comes back through closedCallBack under YSQ_CLOSE_BACK_PARAM.
			map.put("ysq_sch_param_tag",param);
			showParameter.setCustomParams(map);
			showParameter.setCloseCallBack(new CloseCallBack(this,YSQ_CLOSE_BACK_PARAM));
			this.getView().showForm(showParameter);
		}
		else {
			this.getView().showTipNotification("该流程暂无运行参数。");
		}
	}
	
}
