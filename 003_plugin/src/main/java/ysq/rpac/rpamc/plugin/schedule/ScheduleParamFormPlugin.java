/*
 * Builds a parameter entry dialog at runtime from a JSON parameter list passed in the form's
 * custom parameter ysq_sch_param_tag, then returns the entered values to the parent form. The list
 * is parsed into ParamsVo objects on each use. loadCustomControlMetas and beforeBindData lay out
 * the controls, getEntityType registers matching non-persisted properties, createNewData fills in
 * defaults, and onGetControl supplies control objects for the dynamic keys. Every dynamic key
 * starts with the current user id and an underscore, so the layout, the properties, the data and
 * saveParams must all derive keys the same way. File parameters are uploaded through a modal child
 * form, and its close callback writes the result back into both the data and the custom parameter.
 */
package ysq.rpac.rpamc.plugin.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.utils.CreateFieldUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.ParamsUtils;

/*
*参数值获取表单插件
*
**/
public class ScheduleParamFormPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {
	/**
	 * Key of the container that receives the dynamic controls; it is also used as the parent id of
	 * the Excel sub-fields.
	 */
	private static final String KEY_ENTRYENTITY = "contentpanel";  //布局名
	/**
	 * Key of the confirm button; a click on it runs saveParams.
	 */
	private static String keyYsqBinSave = "btnok";      //保存按钮
	/**
	 * Action id of the close callback for the upload form; closedCallBack only acts on this id.
	 */
	public final static String YSQ_CLOSEBACK_FILE = "ysq_closeback_file";
	/**
	 * Form id of the modal form opened by an upload button.
	 */
	public final static String YSQ_RPA_SCH_PARAM_SET = "ysq_rpa_sch_param_set";
	/**
	 * Custom parameter name that carries the clicked upload button's key to the child form; the
	 * same name is read back from the map the child returns.
	 */
	public final static String YSQ_FILE_UPLOAD_BUTTON = "ysq_file_upload_button";
	/**
	 * Keys of the upload buttons, one per file parameter, each equal to that parameter's control
	 * key. The list is refilled whenever a layout is built and is read by registerListener and
	 * click.
	 */
	private List<String> fileButtonkey = new ArrayList<>();
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
		List<ParamsVo> paramsVos = new ArrayList<>();
		Map<String, Object> initData = formShowParameter.getCustomParams();
		if(initData!=null){
			Object paramObj = initData.get("ysq_sch_param_tag");
			if(paramObj != null){
				String param = paramObj.toString();
				paramsVos = IsearchFileUtils.analysisParam(param);
			}
		}
		if(CollectionUtils.isNotEmpty(paramsVos)){
			//排序
			paramsVos.sort((o1, o2) -> {
				// Numeric ItemPos values come first in ascending order, and all non-numeric or
				// blank ones come after them in their original relative order, because List.sort
				// is stable; for ItemPos "10", "a", "2" the result is "2", "10", "a".
				String item1 = o1.getItemPos();
				String item2 = o2.getItemPos();
				if(isStrToNum(item1) && !isStrToNum(item2)){
					return -1;
				}else if(!isStrToNum(item1) && !isStrToNum(item2)){
					return 0;
				}else if(isStrToNum(item1) && isStrToNum(item2)){
					int num1 = Integer.parseInt(item1);
					int num2 = Integer.parseInt(item2);
					return num1-num2;
				}else{
					return 1;
				}
			});
			//遍历添加字段
			createFieldByParam(e,paramsVos);
		}
	}

	/**
	 * 是否是数字
	 */
	private boolean isStrToNum(String str){
		// Blank input counts as non-numeric, which also keeps parseInt in the comparator off null
		// and empty strings.
		if(StringUtils.isBlank(str)){
			return false;
		}
		// Only unsigned digit strings match, so "-3" or "1.5" count as non-numeric.
		Pattern pattern = Pattern.compile("^[0-9]*$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
		// The shared original entity type is cloned so the dynamic properties are added only to
		// the copy this form uses.
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A failed clone is rethrown as a platform exception, so the form does not open with
			// an incomplete type.
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
		}

		// Without these properties the data entity would have no fields for the dynamic controls
		// to bind to.
		registDynamicProps(newMainType);

		e.setNewEntityType(newMainType);
	}

	public void createNewData(BizDataEventArgs e) {
		List<ParamsVo> fromParamsVo = getFromParamsVo();
		// The new data entity is built from the extended type returned by getEntityType, so it
		// already holds the properties that initParamsData fills.
		DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
		if(CollectionUtils.isNotEmpty(fromParamsVo)){
			//回显数据
			initParamsData(dataEntity,fromParamsVo);
		}
		e.setDataEntity(dataEntity);
	}

	private void initParamsData(DynamicObject dataEntity, List<ParamsVo> fromParamsVos) {
		// Field keys are rebuilt as user id, underscore and parameter name; for user 1001 and
		// parameter path the key is 1001_path.
		long currentUserId = UserServiceHelper.getCurrentUserId();
		try {
			// A failed refresh is ignored so the defaults are still written.
			this.getView().updateView();
		} catch (Exception e) {
			//忽略刷新失败
		}
		for (ParamsVo paramsVo : fromParamsVos) {
			String key = currentUserId+"_"+paramsVo.getParamsName();
			setParamFile(paramsVo,dataEntity, key);
		}
	}

	private void setParamFile(ParamsVo paramsVo,DynamicObject paramsData, String key) {
		if (paramsVo != null) {
			// For a file parameter the default goes to the _text field; when the default is
			// non-null, the first attachment stored under the parameter name on the
			// ysq_process_schedule record with the passed id supplies the link URL and the _name
			// field.
			if ("file".equals(paramsVo.getParamsType())) {
				paramsData.set(key + "_text", paramsVo.getParamsDefValue());
				String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
				if (null != paramsVo.getParamsDefValue()) {
					List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule", id, paramsVo.getParamsName());
					if (attachments.size() > 0) {
						Hyperlink hyperlink = (Hyperlink)this.getView().getControl(key + "_url");
						hyperlink.setUrl((attachments.get(0)).get("url").toString());
						paramsData.set(key + "_name", ((Map)attachments.get(0)).get("name"));
					}
				}
			} else if (!"excel_cell".equals(paramsVo.getParamsType()) && !"excel_range".equals(paramsVo.getParamsType())) {
				if ("select".equals(paramsVo.getParamsType())) {
					ComboEdit agentCom = (ComboEdit) this.getControl(key);
					String childNode = paramsVo.getChildNode();
					if (StringUtils.isNotBlank(childNode)) {
						// Options come from the Name entries of the ChildNode JSON array. The
						// LinkedHashSet drops duplicates and keeps first-seen order, so names B,
						// A, B give options B, A. When ChildNode is blank, no options are set and
						// no default is written.
						List<ComboItem> data = new ArrayList();
						List<Map> nodes = JSONArray.parseArray(childNode, Map.class);
						LinkedHashSet<String> names = new LinkedHashSet();

						for (Map<String, String> map : nodes) {
							String node = map.get("Name");
							names.add(node);
						}

						for(String name:names){
							data.add(new ComboItem(new LocaleString(name), name));
						}
						agentCom.setComboItems(data);
						// A parameter is required only when its flag is exactly "1". A required
						// select takes its default only when that default matches an option, while
						// an optional select takes it as given.
						String paramsRequired = paramsVo.getParamsRequired();
						boolean req = false;
						if (StringUtils.isNotBlank(paramsRequired)) {
							req = "1".equals(paramsRequired);
						}
						if (!req) {
							paramsData.set(key, paramsVo.getParamsDefValue());
						} else {
							boolean isValues = false;
							String paramsDefValue = paramsVo.getParamsDefValue();
							if (StringUtils.isNotBlank(paramsDefValue)) {
								isValues = names.contains(paramsDefValue);
							}
							if (isValues) {
								paramsData.set(key, paramsVo.getParamsDefValue());
							}
						}
					}
				} else {
					paramsData.set(key, paramsVo.getParamsDefValue());
				}
			} else {
				// The default is a JSON object, and each entry fills one sub-field named
				// key_entryKey; for {"SheetName":"S1"} on key 1001_p, the field 1001_p_SheetName
				// gets S1.
				String paramsDefValue = paramsVo.getParamsDefValue();
				Map<String, String> map = (Map)JSONObject.parseObject(paramsDefValue, Map.class);
				Set<Map.Entry<String, String>> entries = map.entrySet();

				for (Map.Entry<String, String> entry : entries) {
					String entryKey = entry.getKey();
					entryKey = key + "_" + entryKey;
					String value = entry.getValue();
					paramsData.set(entryKey, value);
				}
			}
		}
	}

	public void beforeBindData(EventObject e) {
		// Builds runtime controls from the same parameter list and appends them to the
		// contentpanel container; createControlIndex registers them so the view can find them by
		// key. createDynamicPanel also refills fileButtonkey here.
		List<ParamsVo> fromParamsVo = getFromParamsVo();
		if(CollectionUtils.isNotEmpty(fromParamsVo)){
			FlexPanelAp dynamicPanel = this.createDynamicPanel(fromParamsVo);
			Container myFldPanel = (Container)this.getView().getControl("contentpanel");
			myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
			this.getView().createControlIndex(myFldPanel.getItems());
		}
	}
	public void onGetControl(OnGetControlArgs e) {
		// Supplies a control object for each dynamic key the view asks for. Excel sub-fields are
		// matched case-insensitively against key_entryKey and get a TextEdit; a plain parameter
		// key gets a FieldEdit for checkbox, a ComboEdit for select and a TextEdit otherwise.
		List<ParamsVo> fromParamsVos = getFromParamsVo();
		long currentUserId = UserServiceHelper.getCurrentUserId();
		if(CollectionUtils.isNotEmpty(fromParamsVos)){
			for (ParamsVo paramsVo : fromParamsVos) {
				String paramsName = paramsVo.getParamsName();
				String fieldKey = currentUserId+"_"+paramsName;
				String paramsType = paramsVo.getParamsType();
				if("excel_cell".equals(paramsType) || "excel_range".equals(paramsType)){
					String paramsDefValue = paramsVo.getParamsDefValue();
					Map<String,String> map = (Map)JSONObject.parseObject(paramsDefValue,Map.class);
					Set<Map.Entry<String, String>> entries = map.entrySet();
					for(Map.Entry<String,String> entry:entries){
						String key = entry.getKey();
						key = fieldKey + "_"+key;
						String textKey = e.getKey();
						if(textKey.equalsIgnoreCase(key)){
							TextEdit textEdit = new TextEdit();
							textEdit.setKey(key);
							textEdit.setView(this.getView());
							e.setControl(textEdit);
						}
					}
				}
				// File parameters get no control from this method.
				if (e.getKey().equals(fieldKey) && !"file".equals(paramsType)) {
					if ("checkbox".equals(paramsType)) {
						FieldEdit fieldEdit = new FieldEdit();
						fieldEdit.setKey(fieldKey);
						fieldEdit.setView(this.getView());
						e.setControl(fieldEdit);
					} else if ("select".equals(paramsType)) {
						ComboEdit comboEdit = new ComboEdit();
						comboEdit.setKey(fieldKey);
						comboEdit.setView(this.getView());
						e.setControl(comboEdit);
					} else {
						TextEdit textEdit = new TextEdit();
						textEdit.setKey(fieldKey);
						textEdit.setView(this.getView());
						e.setControl(textEdit);
					}
				}
			}
		}
	}
	//注册监听点击事件
	public void registerListener(EventObject e) {
		// The confirm button and every upload button share this plugin as their click listener.
		// The upload buttons are looked up by the keys in fileButtonkey, so that list must already
		// be filled when this runs.
		this.getView().updateView();
		super.registerListener(e);
		Button button = (Button)this.getView().getControl(keyYsqBinSave);
		button.addClickListener(this);
		for(String key:fileButtonkey){
			Button filebutton = (Button)this.getView().getControl(key);
			filebutton.addClickListener(this);
		}
	}

	//按钮点击事件
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if(StringUtils.equals(key,keyYsqBinSave)){
			this.saveParams();
		}
		// An upload button's key is the parameter's control key; it is passed to the modal form so
		// the callback can tell which parameter to update.
		if(fileButtonkey.contains(key)){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ysq_rpa_sch_param_set");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("ysq_file_upload_button",key);
			showParameter.setCloseCallBack(new CloseCallBack(this,"ysq_closeback_file"));
			this.getView().showForm(showParameter);
		}
	}
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		this.getView().updateView();
		super.closedCallBack(closedCallBackEvent);
		if(YSQ_CLOSEBACK_FILE.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null){
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData != null){
				Map<String,Object> map = (Map)(returnData);
				// The returned map holds the button key plus the uploaded file's url and name.
				String key = map.get(YSQ_FILE_UPLOAD_BUTTON).toString();
				JSONArray paramsVos = null;
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				Map<String, Object> initData = formShowParameter.getCustomParams();
				Object paramObj = initData.get("ysq_sch_param_tag");
				if(paramObj != null){
					String param = paramObj.toString();
					paramsVos = JSONArray.parseArray(param);
					long currentUserId = UserServiceHelper.getCurrentUserId();
					// Removing the user id prefix recovers the parameter name, so key 1001_report
					// becomes report and matches that item's Name in the raw list.
					String paramKey = key.replace(currentUserId+"_","");
					// The list keeps its own key names ("Name", "Value"), which getFromParamsVo reads.
					paramsVos.stream().forEach(item ->{
						if(paramKey.equals(((JSONObject) item).getString("Name"))){
							((JSONObject) item).put("Value", map.get("url").toString());
						}
					});
				}
				// Writing the updated JSON back to the custom parameter makes later
				// getFromParamsVo calls see the uploaded URL as the default value.
				formShowParameter.setCustomParam("ysq_sch_param_tag",JSON.toJSONString(paramsVos));
				// The link and the _text and _name fields are updated together, so saveParams
				// reads the new file's URL and name.
				Hyperlink hyperlink = (Hyperlink)this.getView().getControl(key+"_url");
				hyperlink.setUrl(map.get("url").toString());
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				dataEntity.set(key+"_text",map.get("url").toString());
				dataEntity.set(key+"_name",map.get("name").toString());
			}

		}
	}

	//保存参数并返回父页面
	private void saveParams(){
		// Each parameter is returned as a map with keys Name, Type, Desc, Help, IsEmpty,
		// FileExtName, ItemPos, ChildNode and Value, in the order of the unsorted parameter list.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		List<ParamsVo> fromParamsVo = getFromParamsVo();
		long currentUserId = UserServiceHelper.getCurrentUserId();
		ArrayList<Map<String,Object>> maps = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(fromParamsVo)){
			for (ParamsVo paramsVo : fromParamsVo) {
				Map<String,Object> map = new HashMap<>();
				map.put("Name",paramsVo.getParamsName());
				map.put("Type",paramsVo.getParamsType());
				map.put("Desc",paramsVo.getParamsDesc());
				map.put("Help",paramsVo.getParamsHelp());
				map.put("IsEmpty",paramsVo.getParamsRequired());
				map.put("FileExtName",paramsVo.getFileExtName());
				map.put("ItemPos",paramsVo.getItemPos());
				// ChildNode is returned as a parsed JSON array, or as an empty string when blank.
				if(StringUtils.isNotBlank(paramsVo.getChildNode())){
					JSONArray jsonArray = JSONArray.parseArray(paramsVo.getChildNode());
					map.put("ChildNode", jsonArray);
				}else{
					map.put("ChildNode", "");
				}
				String paramsName = currentUserId + "_"+paramsVo.getParamsName();
				// For files, Value is the URL held in _text, and FileExtName is replaced by the
				// stored file name.
				if("file".equals(paramsVo.getParamsType())){
					String url = dataEntity.getString(paramsName+"_text");
					String name = dataEntity.getString(paramsName+"_name");
					map.put("Value",url);
					map.put("FileExtName",name);
				}else if("excel_cell".equals(paramsVo.getParamsType()) || "excel_range".equals(paramsVo.getParamsType())){
					// Excel values keep the default's keys but take each value from its sub-field;
					// a default {"SheetName":"S1"} edited to S2 returns {"SheetName":"S2"}.
					String paramsDefValue = paramsVo.getParamsDefValue();
					Map<String,String> execlMap = (Map)JSONObject.parseObject(paramsDefValue,Map.class);
					Set<Map.Entry<String, String>> entries = execlMap.entrySet();
					for(Map.Entry<String,String> entry:entries){
						String key = entry.getKey();
						key = paramsName + "_"+key;
						String paramValue = dataEntity.getString(key);
						execlMap.put(entry.getKey(),paramValue);
					}
					map.put("Value",execlMap);
				}else{
					// All other types, checkbox and numeric ones included, are read back through
					// getString.
					String paramValue = dataEntity.getString(paramsName);
					map.put("Value",paramValue);
				}
				maps.add(map);
			}
		}
		// The list goes to the parent before the dialog closes.
		this.getView().returnDataToParent(maps);
		this.getView().close();
	}

	/**
	 * 创建布局
	 */
	private FlexPanelAp createDynamicPanel(List<ParamsVo> paramsVos) {
		// The method starts a new fileButtonkey list and then adds one block per parameter in list
		// order. Each label is the description when it is not blank, and the parameter name
		// otherwise.
		fileButtonkey = new ArrayList<>();
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey(KEY_ENTRYENTITY);
		long currentUserId = UserServiceHelper.getCurrentUserId();
		// A type that matches none of the branches below adds no control, although
		// registDynamicProps still registers a text property for it.
		for (ParamsVo paramsVo : paramsVos) {
			String paramsName = paramsVo.getParamsName();
			String paramsDesc = paramsVo.getParamsDesc();
			String paramsType = paramsVo.getParamsType();
			String paramsRequired = paramsVo.getParamsRequired();
			boolean required = false;
			// The flag makes a field required only when it is exactly "1".
			if (StringUtils.isNotBlank(paramsRequired) && "1".equals(paramsRequired)) {
				required = true;
			}
			String key = currentUserId + "_" + paramsName;
			// The string, path and cfile types share a plain text field; passwd differs from it
			// only in the third argument.
			if ("string".equals(paramsType) || "path".equals(paramsType) || "cfile".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				FieldAp textField = CreateFieldUtils.createTextField(key, name, false, required, 200000, true);
				headPanelAp.getItems().add(textField);
			}

			if ("passwd".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				FieldAp textField = CreateFieldUtils.createTextField(key, name, true, required, 200000, true);
				headPanelAp.getItems().add(textField);
			}

			if ("int".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				// Integer input is limited to the range given as text.
				FieldAp integerField = CreateFieldUtils.createIntegerField(key, name, required, "[-999999999999,999999999999]");
				headPanelAp.getItems().add(integerField);
			}

			if ("float".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				FieldAp decimalField = CreateFieldUtils.createDecimalField(key, name, required, 38, 20);
				headPanelAp.getItems().add(decimalField);
			}

			if ("file".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				// A file parameter gets its own row with a label, the _text and _name text fields,
				// a download link seeded with the default value and an upload button whose key is
				// the parameter key itself.
				FlexPanelAp headPanelApFile = new FlexPanelAp();
				// Each file row's container key adds the parameter's control key to
				// "contentpanelfile_", so several file parameters keep distinct keys.
				headPanelApFile.setKey("contentpanelfile_" + key);
				headPanelApFile.setJustifyContent("space-bewteen");
				Style style = new Style();
				Margin margin = new Margin();
				margin.setBottom("7px");
				style.setMargin(margin);
				headPanelApFile.setStyle(style);
				LabelAp labelAp = CreateFieldUtils.createLableFile(key+"_label", name);
				FieldAp fieldAp = CreateFieldUtils.createTextField(key+"_text", key+"_text", false, false, 200000, false);
				FieldAp fieldAp1 = CreateFieldUtils.createTextField(key+"_name", key+"_name", false, false, 200000, false);
				HyperlinkAp decimalField = CreateFieldUtils.createFileurl(key+"_url","下载文件",paramsVo.getParamsDefValue());
				ButtonAp button = CreateFieldUtils.createFileButton(key,"上传文件");
				headPanelApFile.getItems().add(labelAp);
				headPanelApFile.getItems().add(fieldAp);
				headPanelApFile.getItems().add(fieldAp1);
				headPanelApFile.getItems().add(decimalField);
				headPanelApFile.getItems().add(button);
				headPanelAp.getItems().add(headPanelApFile);
				fileButtonkey.add(key);
			}

			if ("excel_range".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				// An Excel type gets a label keyed by the parameter key, followed by one text
				// field per key of the default JSON.
				LabelAp lable = CreateFieldUtils.createLable(key, name);
				headPanelAp.getItems().add(lable);
				String paramsDefValue = paramsVo.getParamsDefValue();
				createExecl(key,paramsDefValue,required,headPanelAp);
			}

			if ("excel_cell".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				LabelAp lable = CreateFieldUtils.createLable(key,name);
				headPanelAp.getItems().add(lable);
				String paramsDefValue = paramsVo.getParamsDefValue();
				createExecl(key,paramsDefValue,required,headPanelAp);
			}

			if ("checkbox".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				FieldAp checkBox = CreateFieldUtils.createCheckBox(key, name, required);
				// The checkbox keeps any style it already has and gets bottom padding added.
				Style style = checkBox.getStyle();
				if(style == null){
					style = new Style();
				}
				Padding padding = new Padding();
				padding.setBottom("15px");
				style.setPadding(padding);
				checkBox.setStyle(style);
				headPanelAp.getItems().add(checkBox);
			}
			if ("select".equals(paramsType)) {
				String name = paramsName;
				if (StringUtils.isNotBlank(paramsDesc)) {
					name = paramsDesc;
				}
				FieldAp decimalField = CreateFieldUtils.createCombo(key, name, required);
				headPanelAp.getItems().add(decimalField);
			}
		}
		return headPanelAp;
	}

	private void createExecl(String key,String paramsDefValue,boolean required,FlexPanelAp headPanelAp){
		JSONObject jsonObject = JSON.parseObject(paramsDefValue);
		Map<String,String> map = jsonObject.toJavaObject(Map.class);
		if (map != null) {
			// Sub-fields are ordered with SheetName first and the rest in string order; keys End,
			// SheetName, Start come out as SheetName, End, Start.
			TreeMap<String, String> treeMap = new TreeMap<>(new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					if (o1.equals("SheetName")) {
						return -1;
					}
					if (o2.equals("SheetName")) {
						return 1;
					}
					return o1.compareTo(o2);
				}
			});
			treeMap.putAll(map);
			Set<Map.Entry<String, String>> entries = treeMap.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				String textKey = entry.getKey();
				textKey = key + "_" + textKey;
				FieldAp textField = CreateFieldUtils.createTextField(textKey, entry.getKey(), false, required, 200000, true);
				// Each sub-field is placed under the main container and indented by a 20px left
				// margin.
				textField.setParentId(KEY_ENTRYENTITY);
				Style style = textField.getStyle();
				if(style == null){
					style = new Style();
				}
				Margin margin = new Margin();
				margin.setLeft("20px");
				style.setMargin(margin);
				textField.setStyle(style);
				headPanelAp.getItems().add(textField);
			}
		}
	}

	private EntryAp createDynamicEntryAp(ParamsVo paramsVo) {
		// Builds a grid with one text column whose id and key are the user id plus parameter name.
		String paramsName = paramsVo.getParamsName();
		long currentUserId = UserServiceHelper.getCurrentUserId();
		String key = currentUserId+"_"+paramsName;
		EntryAp entryAp = new EntryAp();
		entryAp.setKey( "entryap");
		EntryFieldAp fieldAp = new EntryFieldAp();
		fieldAp.setId(currentUserId+"_"+paramsName);
		fieldAp.setKey(currentUserId+"_"+paramsName);
		fieldAp.setName( new LocaleString(paramsName));
		fieldAp.setFireUpdEvt(true);
		TextField field = new TextField();
		field.setId(key);
		field.setKey(key);
		fieldAp.setField(field);
		entryAp.getItems().add(fieldAp);
		return entryAp;
	}

	private void registDynamicProps(MainEntityType newMainType) {
		// Registers one property per control key, using the same key rules as the layout. File
		// parameters get _text and _name text properties, checkboxes a boolean, selects a combo,
		// Excel types one text property per default-JSON key, and any other type one text
		// property.
		List<ParamsVo> fromParamsVo = getFromParamsVo();
		if (CollectionUtils.isNotEmpty(fromParamsVo)) {
			long currentUserId = UserServiceHelper.getCurrentUserId();
			for (ParamsVo paramsVo : fromParamsVo) {
				String paramsType = paramsVo.getParamsType();
				String key = currentUserId+"_"+paramsVo.getParamsName();
				if ("file".equals(paramsType)) {
					TextProp textProp = new TextProp();
					textProp.setName(key+"_text");
					textProp.setDisplayName(new LocaleString("自动文本1"));
					// setDbIgnore keeps these fields out of database storage, so they exist only
					// in the form's data.
					textProp.setDbIgnore(true);
					textProp.setAlias("");
					newMainType.registerSimpleProperty(textProp);
					TextProp textProp1 = new TextProp();
					textProp1.setName(key+"_name");
					textProp1.setDisplayName(new LocaleString("自动文本1"));
					textProp1.setDbIgnore(true);
					textProp1.setAlias("");
					newMainType.registerSimpleProperty(textProp1);
				} else if ("checkbox".equals(paramsType)) {
					BooleanProp booleanProp = new BooleanProp();
					booleanProp.setName(key);
					booleanProp.setDbIgnore(true);
					booleanProp.setAlias("");
					newMainType.registerSimpleProperty(booleanProp);
				} else if ("select".equals(paramsType)) {
					ComboProp comboProp = new ComboProp();
					comboProp.setName(key);
					comboProp.setDbIgnore(true);
					comboProp.setAlias("");
					newMainType.registerSimpleProperty(comboProp);
				} else if ("excel_cell".equals(paramsType) || "excel_range".equals(paramsType)) {
					String paramsDefValue = paramsVo.getParamsDefValue();
					Map<String,String> map = (Map)JSONObject.parseObject(paramsDefValue,Map.class);
					Set<Map.Entry<String, String>> entries = map.entrySet();
					for(Map.Entry<String,String> entry:entries){
						String entryKey = entry.getKey();
						entryKey = key + "_"+entryKey;
						TextProp textProp1 = new TextProp();
						textProp1.setName(entryKey);
						textProp1.setDisplayName(new LocaleString("自动文本1"));
						textProp1.setDbIgnore(true);
						textProp1.setAlias("");
						newMainType.registerSimpleProperty(textProp1);
					}
				} else {
					TextProp textProp1 = new TextProp();
					textProp1.setName(key);
					textProp1.setDisplayName(new LocaleString("自动文本1"));
					textProp1.setDbIgnore(true);
					textProp1.setAlias("");
					newMainType.registerSimpleProperty(textProp1);
				}
			}
		}
	}

	private List<ParamsVo> getFromParamsVo() {
		// The custom parameter is parsed afresh on each call, and an empty list is returned when
		// it is absent. Unlike in loadCustomControlMetas, the list is not sorted here.
		List<ParamsVo> list = new ArrayList<>();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> initData = formShowParameter.getCustomParams();
		if(initData != null){
			Object paramObj = initData.get("ysq_sch_param_tag");
			if(paramObj != null){
				String param = paramObj.toString();
				list = IsearchFileUtils.analysisParam(param);
			}
		}
		return list;
	}

	//添加字段
	private void createFieldByParam(LoadCustomControlMetasArgs e,List<ParamsVo> paramsVos){
		// Refills this dialog's fileButtonkey list while building the metadata; registerListener
		// relies on this list to attach click listeners to the file buttons.
		fileButtonkey = new ArrayList<>();
		// The built panel's child items are sent under id contentpanel, so the client places them
		// inside the existing container rather than as a new panel.
		FlexPanelAp headAp = ParamsUtils.createDynamicPanel(paramsVos,KEY_ENTRYENTITY,fileButtonkey);
		Map<String,Object> mapHead = new HashMap<>();
		mapHead.put("id",KEY_ENTRYENTITY);
		mapHead.put("items",headAp.createControl().get("items"));
		e.getItems().add(mapHead);
	}
}
