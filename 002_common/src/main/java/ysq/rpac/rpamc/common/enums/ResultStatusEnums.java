/*
 * Defines a fixed catalogue of result statuses, each constant pairing an int code with a String
 * msg that callers read through getCode and getCodeMsg. The constants are grouped into numbered
 * ranges under comment headers, but the enum enforces neither uniqueness nor ordering of codes, so
 * several numbers repeat and some ranges interleave. Most msg values are lowercase keys echoing
 * the constant name; others are camelCase words or literal Chinese sentences, so msg has no single
 * format. Besides failures, the set holds success values, status words and labels such as time
 * units.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * Declaration order fixes values() and each ordinal, and both are unrelated to code. Inserting a
 * constant in the middle shifts the ordinal of every constant after it, so anything stored by
 * ordinal rather than by name or code would point at a different constant.
 */
public enum ResultStatusEnums {
	/**
	 * Code 10 sits below both the 1000-based parameter range and the HTTP-style codes, so numeric
	 * order and declaration order already differ from the first constant.
	 */
	NOT_AUTHORIZED(10, "not_authorized"),

//异常开始    
    NOT_USED(11, "not_used"),   
	/**
	 * The HTTP_STATUS constants carry the matching HTTP number as code; for example
	 * HTTP_STATUS_404 has code 404 and msg http_status_404. They are separate from SUCCESS (0) and
	 * FAIL (1) at the end, so code 200 here is a different constant from SUCCESS.
	 */
	HTTP_STATUS_200(200, "http_status_200"),
	HTTP_STATUS_400(400, "http_status_400"),
	HTTP_STATUS_403(403, "http_status_403"),
	HTTP_STATUS_404(404, "http_status_404"),
	HTTP_STATUS_500(500, "http_status_500"),
// 公共参数异常-1000开始  
	NULL_PARAM(1000, "null_param"), //参数不能为空
	/**
	 * The 1000 run gives one code per constant, in declaration order, until the EXT_VAR pair
	 * further down.
	 */
	INVALID_PARAM(1001, "invalid_param"), //参数无效
	/**
	 * msg is null_page although the constant is INVALID_PAGE, so the key cannot be rebuilt by
	 * lowercasing the constant name.
	 */
	INVALID_PAGE(1002,"null_page"), //页码有误
	INVALID_TENANT_NO(1003,"invalid_tenant_no"), //租户号不存在
	/**
	 * msg here is a Chinese sentence rather than a key, so getCodeMsg returns display text
	 * directly for this constant, unlike its neighbours.
	 */
	INVALID_DATE_FORMART(1004,"时间格式不合法"), //时间格式不合法
	FILE_NOT_FOUND(1005,"file_not_found"),
	OBJECT_NOT_FOUND(1006,"object_not_found"),
	INVALID_ECARD(1007, "invalid_ecard"), //兑换码无效
	NOUSED_ECARD(1008,"ecard_already_used_or_Obsolete"), //兑换码已使用或作废
	ECARD_NOT_MACTH(1009,"ecard_not_match"), //两个兑换码不匹配
	ECARD_EXPIRED(1010,"ecard_expired"), //兑换码已过期
	INCONSISTENT_REDEMPTION_PRODUCTS(1011,"Inconsistent_redemption_products"), //兑换码兑换品类不一致
	EXT_INVALID_ACTION(1012,"ext_invalid_action"),
	EXT_INVALID_ROBOT_NO(1013,"ext_invalid_robot_no"),
	EXT_ROBOT_NOT_FIND(1014,"ext_robot_not_find"),
	EXT_PROCESS_NOT_FIND(1015,"ext_process_not_find"),
	EXT_VAR_NAME_NULL(1016,"ext_var_name_null"),
	/**
	 * Shares code 1016 with EXT_VAR_NAME_NULL just above. getCode returns 1016 for both, so only
	 * the constant itself or its msg tells them apart. Numbering resumes at 1017 on the next line.
	 */
	EXT_VAR_NAME_ID_NULL(1016,"ext_var_name_id_null"),
	EXT_VAR_TYPE_NULL(1017,"ext_var_type_null"),
	EXT_VAR_TYPE_INVALID(1018,"ext_var_type_invalid"),
	EXT_VAR_NOT_FIND(1019,"ext_var_not_find"),
	EXT_LIB_CODE_NULL(1020,"ext_lib_code_null"),
	EXT_LIB_VER_NULL(1021,"ext_lib_ver_null"),
	EXT_LIB_CODE_MAX_SIZE(1022,"ext_lib_code_max_size"),
	EXT_LIB_NAME_MAX_SIZE(1023,"ext_lib_name_max_size"),
	EXT_LIB_VER_MAX_SIZE(1024,"ext_lib_ver_max_size"),
	EXT_LIB_DESC_MAX_SIZE(1025,"ext_lib_desc_max_size"),
	EXT_JOB_NO_NULL(1026,"ext_job_no_null"),
	EXT_PROCESS_FILE_NOT_FIND(1027,"ext_process_file_not_find"),
	PLEASE_ASSIGN_USER(1028, "please_assign_user"),
	EXT_VAR_ID_NOT_NULL(1029,"ext_var_id_not_null"),
	/**
	 * The msg keys from here to 1040 are abbreviated and each is its own literal, not derived from
	 * the name. For example, EXT_SCH_SS_NS_UNKNOW maps to ext_sch_ss_ns_unknow. Changing a
	 * constant name leaves its msg untouched.
	 */
	EXT_DEL_NOT_SUP_UNKNOW(1030,"ext_del_not_sup_unknow"),
	EXT_IPKG_NOT_SUP_NOT_KNOW(1031,"ext_ipkg_not_sup_not_know"),
	EXT_ADD_SCH_NSUP_UNKNOW_PROC(1032,"ext_add_sch_nsup_unknow_proc"),
	EXT_ADD_SCH_NSUP_UNKNOW_AGENT(1033,"ext_add_sch_nsup_unknow_agent"),
	EXT_SCH_SS_NS_UNKNOW(1034,"ext_sch_ss_ns_unknow"),
	EXT_NOT_SUPPORT_ROBOT_EDIT(1035,"ext_not_support_robot_edit"),
	EXT_ASS_NSUP_UNKNOW_ROBOT(1036,"ext_ass_nsup_unknow_robot"),
	EXT_QUEUE_NSUP_UNKNOW_ROBOT(1037,"ext_queue_nsup_unknow_robot"),
	EXT_PROC_VER_NSUP_UNKNOW(1038,"ext_proc_ver_nsup_unknow"),
	EXT_PROC_PARAM_NSUP_UNKNOW(1039,"ext_proc_param_nsup_unknow"),
	EXT_ROBOT_NSUP_UNKNOW_UNBIND(1040,"ext_robot_nsup_unknow_unbind"),
	EXT_ROBOT_PROC_NMATCH(1041,"ext_robot_proc_nmatch"),
	EXT_ROBOT_ID_NULL(1042,"ext_robot_id_null"),
	/**
	 * 1043 closes the 1000 run. The next header starts at 2001, and no constant in this enum uses
	 * 1044 to 2000.
	 */
	EXT_ROBOT_NAME_LONG(1043,"ext_robot_name_long"),
		
	// 角色权限异常2000开始
	ROLE_NOT_EXITS(2001,"role_not_exits"),
	/**
	 * msg role_exist is spelled differently from the constant ROLE_EXITS and from ROLE_NOT_EXITS's
	 * key role_not_exits, so each key has to be copied exactly rather than derived.
	 */
	ROLE_EXITS(2002,"role_exist"),
	ROLE_AUTHORIZE(2003,"role_authorize"),
	ROLE_NAME_NULL(2004,"role_name_null"),
	ROLE_ID_NULL(2005,"role_id_null"),
	ROLE_ID_CHECKED_NULL(2006,"role_id_checked_null"),
	IDEN_MAIN_MENU_ID_OBJ_NULL(2007,"iden_main_menu_id_obj_null"),
	ROLE_BINDED_USER(2008,"role_binded_user"),
	MENU_ID_NULL(2009,"menu_id_null"),
	ROLE_USER_ROBOT_NO_MODIFY(2010,"role_user_robot_no_modify"),
	/**
	 * CREATE through YESTERDAY, 2011 to 2014, carry plain words such as create and today in msg
	 * rather than failure keys. getCodeMsg on them yields a label, although they sit in the
	 * role-error range.
	 */
	CREATE(2011,"create"),
	CREATE_TIME(2012,"create_time"),
	TODAY(2013,"today"),
	YESTERDAY(2014,"yesterday"),

	// 资产异常3000开始
	ASSET_NAME_NULL(3001,"asset_name_null"),
	ASSET_NAME_EXIST(3002,"asset_name_exist"),
	ASSET_VALUE_NULL(3003,"asset_value_null"),
	ORG_CODE_NOT_EXIST(3004,"org_code_not_exist"),
	ROBOTNO_IS_NULL(3005,"robotno_is_null"),
	ADD_ASSETS_ERROR(3006,"add_assets_error"),
	UPDATE_ASSETS_ERROR(3007,"update_assets_error"),
	DELETE_ASSETS_ERROR(3008,"delete_assets_error"),
	ASSET_NOT_EXIST(3009,"asset_not_exist"),
	/**
	 * Shares code 3009 with ASSET_NOT_EXIST above; numbering continues at 3010 after this pair.
	 */
	ASSET_NO_PERMISSION(3009,"asset_no_permission"),
	ASSET_NOT_ALLOWED_UPDATE(3010,"asset_not_allowed_update"),
	ASSET_DESC_PLEASE(3011,"asset_desc_please"),
	ASSET_NAME_LENGTH(3012,"asset_name_length"),
	ASSET_AGENT_NOT_EXITS(3013,"asset_agent_not_exits"),
	
	//AccessToken异常4000开始
	TOKEN_IS_EMPTY(4001, "token_is_empty"),
	ACCESSTOKEN_EMPTY(4002, "accesstoken_empty"),
	ACCESSTOKEN_INVALID(4003, "accesstoken_invalid"), //AccessToken无效
	UNAUTHORIZED(4005, "unauthorized"),
	/**
	 * Code 4006 is used here and again by TOKEN_VALID on the next line, so getCode alone cannot
	 * separate these two token cases.
	 */
	ACCESSTOKEN_INVALID_LOGIN(4006, "accesstoken_invalid_login"),
	TOKEN_VALID(4006, "token_valid"),//token错误
	TOKEN_INVALID(4007, "token_invalid"),//未获取到RefreshToken
	TOKEN_NOT_EXITS(4008, "token_not_exits"),//数据库已不存在RefreshToken
	TOKEN_EXPIRED(4009, "token_expired"),//userToken已过使用有效期
	/**
	 * Declared after 4009 but numbered 4004, which fills the gap between ACCESSTOKEN_INVALID at
	 * 4003 and UNAUTHORIZED at 4005. Numeric order in this group is therefore not declaration
	 * order.
	 */
	COMMTOKEN_EFFECT(4004, "commtoken_effect"), //CommToken异常
	/**
	 * msg is a Chinese sentence, unlike the key commtoken_effect on the constant above.
	 */
	COMMTOKEN_INVALID(4010, "CommToken无效"),
	
	//验证码异常
	CAPTCHA_CODE_ERROR(4012,"captcha_code_error"),
	
	/**
	 * The AuthorizedCode constants take 4013 to 4017, directly after the captcha code 4012, and
	 * the secretKey, signature and timestamp constants continue the run up to 4025.
	 */
	CODE_NOT_EXITS(4013, "code_not_exits"),//未获取AuthorizedCode
	EXPIRED_CODE(4014, "expired_code"),//AuthorizedCode已过使用有效期
	CODE_USED(4015, "code_used"),//AuthorizedCode已被使用
	CODE_INVALID(4016, "code_invalid"),//非法请求AuthorizedCode
	GRANT_TYPE_INVALID(4017, "grant_type_invalid"), //非法grantType
	
	//secretKey异常
	SECRET_KEY_VALID(4018, "secret_key_valid"),//secretKey错误
	SECRET_KEY_INVALID(4019, "secret_key_invalid"),//非法secretKey
	SECRET_KEY_NOT_EXITS(4020, "secret_key_not_exits"),//数据库不存在secretKey
	SECRET_KEY_EXPIRED(4021, "secret_key_expired"),//secretKey已过使用有效期
	
	SIGNATURE_VALID(4022, "signature_valid"),//signature错误
	SIGNATURE_INVALID(4023, "signature_invalid"),//非法signature
	SIGNATURE_NOT_EXITS(4024, "signature_not_exits"),//数据库不存在signature
	
	TIMESTAMP_INVALID(4025, "timestamp_invalid"), //非法timestamp
	
	ROBOT_EXPIRED(4026, "robot_expired"), //机器人已过期
	
	INVALID_AUTHORIZED_CODE(4027, "invalid_authorized_code"),
	
	AUTHORIZED_ERROR(4028, "authorized_error"),
	
	CLIENT_NOT_EXITS(4029, "client_not_exits"),
	
	CLIENT_SECRET_INVALID(4030, "client_secret_invalid"),
	
	REDIRECT_MISMATCH(4031, "redirect_mismatch"),
	
	/**
	 * LOGIN_CAPTCHA_CODE_ERROR is 4033 and USER_NOPERMISSION below it is 4032, so these two are
	 * declared out of numeric order. Each number is still used once.
	 */
	LOGIN_CAPTCHA_CODE_ERROR(4033,"login_captcha_code_error"),
	
	USER_NOPERMISSION(4032,"user_nopermission"),
	
	ADMIN_BAN_LOGIN(4034,"admin_ban_login"),
	
	//系统配置异常
	CONF_VAL_ERROR(5001,"conf_val_error"),
	
	CONF_NOT_EXITS(5002,"conf_not_exits"),
	
	CONF_UPDATE_EXC(5003,"conf_update_exc"),
	
	CALENDAR_IS_USED(5004,"calendar_is_used"),
	CONF_CONNECT_FAILED(5005,"conf_connect_failed"),
	
	/**
	 * 5030 and the AD run 5051 to 5066 leave gaps after 5005; codes within a group need not be
	 * contiguous.
	 */
	MAILSERVICE_SEND_FAIL(5030, "mailservice_send_fail"),
	
	AD_ADADDRESS_ISNULL(5051,"ad_adaddress_isnull"),
	AD_PORT_ISNULL(5052,"ad_port_isnull"),
	AD_MANAGEACCOUNT_ISNULL(5053,"ad_manageaccount_isnull"),
	AD_MANAGEPASSWORD_ISNULL(5054,"ad_managepassword_isnull"),
	AD_BASEDN_ISNULL(5055,"ad_basedn_isnull"),
	AD_ACCOUNT_YU(5056,"ad_account_yu"),
	AD_CONNECT_ISNULL(5057,"ad_connect_isnull"),
	AD_ERR_LOGIN(5058,"ad_err_login"),
	AD_ERR_CONNECT(5059,"ad_err_connect"),
	/**
	 * AD_SYNC_SUCC, AD_DETEC_SUCCESS and AD_CONNECT_SUCCESS carry outcome keys within this range.
	 * A code between 5001 and 5066 therefore does not by itself mean failure, and a range test
	 * cannot decide success.
	 */
	AD_SYNC_SUCC(5060,"ad_sync_succ"),
	AD_REPEAT_REQUEST(5061,"ad_repeat_request"),
	AD_DETEC_SUCCESS(5062,"ad_detec_success"),
	AD_CONNECT_SUCCESS(5063,"ad_connect_success"),
	AD_DOMAIN_ERROR(5064,"ad_domain_error"),
	AD_LIC_ERROR(5065,"ad_lic_error"),
	AD_DOMAIN_NOT_OPEN(5066,"ad_domain_not_open"),
	
	//系统配置异常
	CALENDAR_NAME_EXIST(6001,"calendar_name_exist"),
	CALENDAR_NOT_EXIST(6002,"calendar_not_exist"),
	USER_PASSWORD_INVALID(6003,"user_password_invalid"),
	APP_ACCESS_INVALID(6006,"app_access_invalid"),
	REFRESH_TOKEN_INVALID(6007,"refresh_token_invalid"),
	/**
	 * USER_LOCKED takes 6004 and CALENDAR_ISNOT 6005 after 6006 and 6007 were declared. In
	 * declaration order the run reads 6001, 6002, 6003, 6006, 6007, 6004, 6005, 6008, 6009.
	 */
	USER_LOCKED(6004,"user_locked"),
	CALENDAR_ISNOT(6005,"calendar_isnot"),
	/**
	 * msg is must_manager, which is shorter than the constant name MUST_MANAGER_LOGIN.
	 */
	MUST_MANAGER_LOGIN(6008,"must_manager"),
	
	CALENDAR_ID_EXIST(6009,"calendar_id_exist"),
	
	//用户异常
	USER_EXITS(7001,"user_exits"),
	/**
	 * msg user_not_exits has an s that the constant USER_NOT_EXIT lacks.
	 */
	USER_NOT_EXIT(7002,"user_not_exits"),
	OLDPASSWORD_NO_MATCHING(7003,"oldpassword_no_matching"),
	NEWPASSWORD_NO_MATCHING(7004,"newpassword_no_matching"),
	/**
	 * The user group switches here to six-digit codes, 700015 to 700026, while four-digit codes
	 * 7005 to 7013 continue after them. Both widths coexist under one header; for example,
	 * PASSWORD_NO_MATCHING is 700015, not 7015.
	 */
	PASSWORD_NO_MATCHING(700015,"password_no_matching"),
	PASSWORD_lt_EIGHT(700016,"password_lt_eight"),
	PASSWORD_IS_LOW(700017,"password_is_low"),
	PASSWORD_IS_MEDIUM(700018,"password_is_medium"),
	PASSWORD_IS_HIGH(700019,"password_is_high"),
	USER_NO_APPLY_STUDIO(700020,"user_no_apply_studio"),
	/**
	 * Shares 700020 with USER_NO_APPLY_STUDIO above.
	 */
	USER_EXIST_TWO_STUDIO(700020,"user_exist_two_studio"),
	USER_NO_APPLY_ASSISTANT(700021,"user_no_apply_assistant"),
	USER_NO_MANAGER_ROBOT(700022,"user_no_manager_robot"),
	/**
	 * HOUR, MINUTE and SECOND use 700023 to 700025 and carry time-unit words in msg, even though
	 * they sit among the user errors.
	 */
	HOUR(700023,"hour"),
	MINUTE(700024,"minute"),
	SECOND(700025,"second"),
	IDENTITY_MENU_ADMIN(700026,"identity_menu_admin"),
	USER_ROLE_NOT_EXITS(7005,"user_role_not_exits"),
	USER_NAME_ERROR(7010,"user_name_error"),
	UO_AUTHREF_OUTMAXNUM(7006,"user_org_max_num_out"),
	THIRD_PARTY_HAS_NO_ACCESS(7007,"third_party_has_no_access"),
	USER_AUTHORITY_INSUFFICIENT(7008,"user_authority_insufficient"),
	USER_ID_NOT_NULL(7009, "user_id_not_null"),
	/**
	 * The five-digit codes 70010, 70013 and 70014 are interleaved with the four-digit codes 7011
	 * to 7013. USER_IS_NOT_A_THIRD (70010) is therefore not numerically next to USER_NAME_ERROR
	 * (7010).
	 */
	USER_IS_NOT_A_THIRD(70010,"user_is_not_a_third"),
	USER_IS_NOT_A_THIRD_DE(7011,"user_is_not_a_third_de"),
	USER_PASSWORD_IS_NOT(7012,"user_password_is_not"),
	NEW_PASSWORD_NO_IS(70013,"newpassword_no_is"),
	USER_ALIAS_LEN_ERROR(70014,"user_alias_len_error"),
	USER_NAME_IS_EXIST(7013,"user_name_is_exist"),
	
	//组织异常
	ORG_NOT_EXITS(8001,"org_not_exits"),
	
	//流程异常
	EXT_LIB_VER_EXIST(8002,"ext_lib_ver_exist"),
	/**
	 * 8007 and 8008 are declared before 8003 to 8006, so the process group reads out of numeric
	 * order.
	 */
	EXT_PROC_NAME_EXIST(8007,"ext_proc_name_exist"),
	EXT_PROC_VER_EXIST(8008,"ext_proc_ver_exist"),
	
	/**
	 * File_NOT_EXIST and File_TYPE_IS_IPKG use mixed case in the constant name, so a lookup by
	 * name through valueOf must match that case exactly. File_NOT_EXIST is also a different
	 * constant from FILE_NOT_EXIST at 1800003, even though both use the msg file_not_exist.
	 */
	File_NOT_EXIST(8003,"file_not_exist"),//文件不存在
	FILE_VER_EXIST(8006,"file_ver_exist"),//文件版本已存在
	File_TYPE_IS_IPKG(8004,"file_type_is_ipkg"),//不支持的文件类型
	/**
	 * msg authrity_not_full has one letter fewer than the constant AUTHORITY_NOT_FULL.
	 */
	AUTHORITY_NOT_FULL(8005,"authrity_not_full"),//当前身份非认证完成
	
	
	//组织异常-9
	ORG_SUPER_ADMIN_ADD(9001,"org_super_admin_add"),
	ORG_CURCODE_ISNOT_NULL(9002,"org_curcode_isnot_null"),
	ORG_TEST_CODE(9003,"org_test_code"),
	ORG_CURNAME_ISNOT_NULL(9004,"org_curname_isnot_null"),
	ORG_PARENTORGID_ISNOT_NULL(9005,"org_parentorgid_isnot_null"),
	ORG_DEPARTMENT_NUMBER_ALREADY_EXISTS(9006,"org_department_number_already_exists"),
	ORG_SUPERIOR_DEPARTMENT_ID_DOES_NOT_EXIST(9007,"org_superior_department_id_does_not_exist"),
	ORG_SAVE_ERR(9008,"org_save_err"),
	ORG_ID_NOT_EXIST(9009,"org_id_not_exist"),
	ORG_EDIT_ERR(9010,"org_edit_err"),
	ORG_USER_NO_DEL(9011,"org_user_no_del"),
	ORG_PLEASE_FILE(9012,"org_please_file"),
	ORG_IMPOTEXCEL_ERR(9013,"org_impotexcel_err"),
	ORG_NAME_DUPLICATE(9014,"org_name_duplicate"),
	/**
	 * ORG_CODE_ISNOT_NULL at 9015 is a different constant from ORG_CURCODE_ISNOT_NULL at 9002; the
	 * names and keys differ only by CUR.
	 */
	ORG_CODE_ISNOT_NULL(9015,"org_code_isnot_null"),
	
	/**
	 * Three validation constants share 10001. A caller that receives 10001 must read msg to tell
	 * an illegal type, a parameter that is not required and a failed validation apart.
	 */
	VALIDATION_PARAMETER_TYPE_ILLEGAL(10001,"validation_parameter_type_illegal"),
	PARAMETER_NOT_REQUIRED(10001,"parameter_not_required"),
	VALIDATION_FAIL(10001,"validation_fail"),
	FORM_REP_REPEATED_SUBMIT(10002,"form_rep_repeated_submit"),//重复提交
	KICK_OUT_TIPS(10003,"kick_out_tips"),
	KICK_OUT_ASK(10004,"kick_out_ask"),
	
	RPA_STATUS_NULL(12201,"rpa_status_null"),//批处理状态为空	
	RPA_STATUS_ERROR(12202,"rpa_status_error"),//无效的批处理状态
	
	RPA_DEVELOPERS_LOGIN(12203,"rpa_developers_login"),
	RPA_AGENT_ROBOT_TYPE(12204,"rpa_agent_robot_type"),//机器人身份有误
	/**
	 * Shares 12204 with RPA_AGENT_ROBOT_TYPE above.
	 */
	RPA_SWITCH_AGENT_ROBOT_TYPE(12204,"rpa_switch_agent_robot_type"),//机器人有任务在执行切换失败
	ROBOT_AGENT_MANAGER(12205,"robot_agent_manager"),
	ROBOT_AGENT_IDENTITY_NOT(12206,"robot_agent_identity_not"),
	STUDIO_WEB_VERSION_NOT_MISMATCHING(12207,"studio_web_version_not_mismatching"),
	NO_DESIGNER_ACCESS_TO_CURRENT_USER(12208,"no_designer_access_to_current_user"),
	NO_ROBOT_NOT_UNBIND(12209,"no_robot_not_unbind"),
	RPA_AGENT_ALIAS(12210,"rpa_agent_alias"),
	RPA_ASSISTANT_FACTORY(12211,"rpa_assistant_factory"),
	RPA_ASSISTANT_COMM_TOKEN_ROBOT(12212,"rpa_assistant_comm_token_robot"),
	
	NO_ASSISTANT_ACCESS_TO_CURRENT_USER(12213,"no_assistant_access_to_current_user"), 
	
	// 12.session编码
	SESSION_NUM_NOT(12501, "session_num_not"),//机器人数量不足
	SESSION_IN_NOT_EXIST(12502, "session_in_not_exist"),//设备不存在
	SESSION_FILE_NOT_EXIST(12503, "session_file_not_exist"),//文件不存在
	SESSION_FILE_SIZE_NOT_EXIST(12504, "session_file_size_not_exist"),//文件大小不存在
	SESSION_FILE_SIZE_NOT(12505, "session_file_size_not"),//设备,或角色无权限
	SESSION_PATH_NOT_NULL(12506, "session_path_not_null"),//文件名,或文件路径不能为空
	MB_FILE_UPLOAD_SIZE(12507, "mb_file_upload_size"),//超出最大文件上传大小
	
	/**
	 * From 13000 onward the constants carry camelCase words such as hostIp and cpuName in msg
	 * instead of snake_case keys, so no single rule normalises msg. LICENSE_MANAGEMENT_LIST, for
	 * example, maps to licenseManagementLst.
	 */
	LICENSE_MANAGEMENT_LIST(13000, "licenseManagementLst"),
	NAME(13001,"name"),//名称
	NUMBERING(13002,"numbering"),//编号
	HOST_IP(13003,"hostIp"),
	CPU_NAME(13004,"cpuName"),
	USER_NAME(13005,"userName"),//用户名称
	AGENT_TYPE(13006,"agentType"),//代理类型
	BINDING_METHOD(13007,"bindingMethod"),//绑定方式
	DEPARTMENT(13008,"department"),//所属部门
	OPERATING_STATUS(13009,"operatingStatus"),//运行状态
	LICENSE_STATUS(13010,"licenseStatus"),//许可证状态
	
	ROBOT(13011, "robot"),
	STUDIO(13012, "studio"),
	MANAGER_BINDING(13013, "managerBinding"),//管理方绑定
	USER_BINDING(13014, "userBinding"),//用户绑定
	EFFECTIVE(13015, "effective"),//有效
	INVALID(13016, "invalid"),//无效
	MACHINE_CODE_ERROR(13017, "machineCodeError"),//机器码错误
	EXPIRED(13018, "expired"),//已过期
	
	/**
	 * PROCESS_MANAGEMENT_LIST and PROCESS on the next line both use 13019, and STATUS continues at
	 * 13020.
	 */
	PROCESS_MANAGEMENT_LIST(13019, "process_management_list"),//流程
	PROCESS(13019, "process"),
	STATUS(13020, "status"),
	CREATION_TIME(13021, "creationTime"),
	LATEST_VERSION(13022, "latestVersion"),
	VERSIONS(13023, "versions"),
	DEVELOPER(13024, "developer"),//开发者
	OWNER(13025, "owner"),//所有者
	BELONGING_DEPARTMENT(13026, "belongingDepartment"),//所属部门
	DISPATCHES(13027, "dispatches"),
	RUNS(13028, "runs"),
	EXCEPTIONS(13029, "exceptions"),
	RUN_LOG(13030, "runLog"),
	
	SCHEDULE_LIST(13031, "scheduleList"),//调度列表
	SCHEDULE_NAME(13032, "scheduleName"),
	VER(13033, "ver"),
	SCHEDULING_INFORMATION(13034, "schedulingInformation"),//调度信息
	PRIORITY(13035, "priority"),
	/**
	 * NEXT_EXECUTION_TIME uses the snake_case key next_execution_time, while its neighbours in the
	 * 13031 to 13041 run use camelCase or single words.
	 */
	NEXT_EXECUTION_TIME(13036, "next_execution_time"),
	URGENT(13037, "urgent"),//紧急
	ORDINARY(13038, "ordinary"),//普通
	LOW_LEVEL(13039, "low_level"),//低级
	ENABLE(13040, "enable"), //启用
	DEACTIVATE(13041, "deactivate"),//禁用
	
	PROCESS_ASSISTANT(13042, "processAssistant"), //流程助手
	RELEASE_TIME(13043, "releaseTime"),
	DESCRIPTION(13044, "description"),
	LAST_RUN(13045, "lastRun"),
	VERSION_MANAGEMENT(13046, "verManagement"),//版本管理
	VER_CREATION_TIME(13047, "verCreationTime"),
	
	EXPORT_TASK_LIST(13048, "taskList"),//任务列表导出
	EXPORT_RUNNING_RECORD(13049, "runningRecord"),//运行记录导出
	EXPORT_EXCEPTION_RECORD(13050, "exceptionRecord"),//异常记录导出
	EXPORT_SHARING_MANAGEMENT(13051, "sharingManagement"),//共享管理导出
	EXPORT_PROCESS_NAME(13052, "exportProcName"),//流程名称
	EXPORT_PROCESS_VER(13053, "exportProcessVer"),//流程版本
	EXPORT_OPERATOR(13054, "operator"),//操作人
	EXPORT_SCHEDULE_NAME(13055, "exportScheduleName"),//调度名称
	EXPORT_PRODUCTION_METHODS(13056, "productionMethods"),//生产方式
	EXPORT_PLAN_TIME(13057, "planTime"),
	EXPORT_START_TIME(13058, "exportStartTime"),
	EXPORT_RUNNING_TIME(13059, "runningTime"),
	EXPORT_NUMBER_LOGS(13060, "numberLogs"),
	EXPORT_PROCESS_DESCRIPTION(13061, "processDescription"),
	/**
	 * EXPORT_OWNER's msg is owners, a different key from OWNER's owner at 13025, so the two differ
	 * in both code and msg.
	 */
	EXPORT_OWNER(13062, "owners"),//所有者
	EXPORT_WAITING_TIME(13063, "waitingTime"),//待定时间
	EXPORT_EXCEPTION_NAME(13064, "exceptionName"),//异常名称
	EXPORT_EXECUTION_ROBOT(13065, "executionRobot"),//执行机器人
	EXPORT_TASK_START_TIME(13066, "taskStartTime"),//任务开始时间
	EXPORT_TASK_END_TIME(13067, "taskEndTime"),//任务结束时间
	EXPORT_SHARER(13068, "sharer"),//共享者
	EXPORT_SHARE_TIME(13069, "shareTime"),//共享时间
	EXPORT_ABNORMAL_CONTENT(13070, "exceptionContent"),//异常内容
	
	MANAGER(13071, "manager"),
	LIBRARY_LIST(13072, "libraryList"),//库列表
	ENGINEERING_VERSION(13073, "engineeringVersion"),//引擎版本
	PROJECT_NAME(13074, "projectName"),//项目名称
	UPDATE_TIME(13075, "updateTime"),
	FOUNDER(13076, "founder"),
	
	EXPORT_DESC(13077, "exportDesc"),//描述
	
	/**
	 * All six EXPORT_FILE constants share 13078. getCode returns 13078 for each of them, and the
	 * next distinct code, 13079, follows.
	 */
	EXPORT_FILE_LIST(13078, "exportFileList"),//文件列表
	EXPORT_FILE_NAME(13078, "exportFileName"),//文件名称
	EXPORT_FILE_PLATFORM(13078, "exportFilePlatform"),//文件平台
	EXPORT_FILE_OPERATION(13078, "exportFileOperation"),//文件操作
	EXPORT_FILE_SIZE(13078, "exportFileSize"),//文件大小
	EXPORT_FILE_CREATION_TIME(13078, "fileCreationTime"),//文件创建时间
	
	EXPORT_LAST_OPERATING_TIME(13079, "lastOperatingTime"),//最后操作时间
	/**
	 * ROLE_RESET_PASSWORD's msg is userResetPassword, so the key does not carry the ROLE prefix of
	 * the name.
	 */
	ROLE_RESET_PASSWORD(13080, "userResetPassword"),//用户重置密码
	ROLE_BIND_USER(13081, "roleBindUser"),
	ROLE_ROOT_DELETE(13082, "roleRootDelete"),
	
	OGF_INDIVIDUAL_USER(13083, "ogfIndividualUser"),
	OGF_INDIVIDUAL_PROC(13084, "ogfIndividualProc"),
	OGF_INDIVIDUAL_ROBOT(13085, "ogfIndividualRobot"),
	OGF_INDIVIDUAL_STUDIO(13086, "ogfIndividualStudio"),
	OGF_INDIVIDUAL_APP(13087, "ogfIndividualApp"),
	OGF_INDIVIDUAL_ASSET(13088, "ogfIndividualAsset"),
	OGF_INDIVIDUAL_QUEUE(13089, "ogfIndividualQueue"),
	OGF_INDIVIDUAL_HAVE(13090, "ogfIndividualHave"),
	OGF_INDIVIDUAL_DELETE(13091, "ogfIndividualDelete"),
	
	/**
	 * The EXPORT_OGF constants, 13092 to 13102, return snake_case keys, while the OGF_INDIVIDUAL
	 * constants just above return camelCase words.
	 */
	EXPORT_OGF_NAME(13092, "export_ogf_name"),
	EXPORT_OGF_CODE(13093, "export_ogf_code"),
	EXPORT_OGF_SCODE(13094, "export_ogf_scode"),
	EXPORT_OGF_SORT(13095, "export_ogf_sort"),
	EXPORT_OGF_SOURCE(13096, "export_ogf_source"),
	EXPORT_OGF_DESC(13097, "export_ogf_desc"),
	EXPORT_OGF_MANAGEMENT(13098, "export_ogf_management"),
	EXPORT_OGF_CONTENT(13099, "export_ogf_content"),
	EXPORT_OGF_DATA(13100, "export_ogf_data"),
	EXPORT_OGF_FIRST(13101, "export_ogf_first"),
	EXPORT_OGF_IMPORT(13102, "export_ogf_import"),
	
	EXPORT_OWNER_PROC_LIST(13103, "ownerProcessList"),
	EXPORT_OWNER_PROC_MANAG(13104, "ownerProcessManag"),
	EXPORT_PROCESS_CREATION_TIME(13105, "processCreationTime"),
	EXPORT_USER_OBJECT(13106, "userObject"),
	REASON_DESCRIPTION_EMPT(13107, "reason_description_empt"),//原因描述为空
	EXPORT_SCHEDULE_LIST(13108, "exportScheduleList"),
	EXPORT_SCHEDULE_MANAGEMENT(13109, "exportScheduleManagement"),
	EXPORT_VER_MANAGEMENT(13110, "exportVerManagement"),
	EXPORT_OPEN(13111, "exportOpen"),
	EXPORT_CLOSE(13112, "exportClose"),
	LIB_NOT_EXIST(13113, "libNotExist"),
	LIB_FILE_NOT_EXIST(13114, "libFileNotExist"),
	LIB_PASSWORD_INCORRECT(13115, "libPasswordIncorrect"),
	
	PERSONAL_FILE(13116, "personalFile"),
	FILE_PROCESS_FILE(13117, "processFile"),
	
	/**
	 * The operation-log run starts with the camelCase operationLogList at 13118 and switches to
	 * snake_case keys from 13119 to 13126.
	 */
	OPERATION_LOG_LIST(13118, "operationLogList"),//操作日志列表
	OPERATION_CREATE_TIME(13119, "operation_create_time"),
	OPERATION_NAME(13120, "operation_name"),//操作名称
	OPERATION_MODULE(13121, "operation_module"),//操作模块
	OPERATION_ACTION(13122, "operation_action"),//操作动作
	OPERATION_STATUS(13123, "operation_status"),//操作状态
	OPERATION_STATUS_DESC(13124, "operation_status_desc"),//操作状态描述
	OPERATION_IP(13125, "operation_ip"),//操作IP
	OPERATION_IDENTITY(13126, "operation_identity"),//操作身份
	
	//调用接口返回的字段
	NOTICE_LICENSE(13127, "notice_license"),//许可证
	NOTICE_ABNORMAL_STATE(13128, "notice_abnormal_state"),//异常状态
	NOTICE_INVALID_LICENSE(13129, "notice_invalid_license"),//许可证无效
	NOTICE_MACHINE_CODE_ERROR(13130, "notice_machine_code_error"),//机器码错误
	NOTICE_EXPIRED(13131, "notice_expired"),//已过期
	NOTICE_AFFECTED_ROBOTS(13132, "notice_affected_robots"),//受影响的机器人
	NOTICE_A(13133, "notice_a"),
	NOTICE_AFFECTED_DESIGNERS(13134, "notice_affected_designers"),//受影响的设计师
	NOTICE_MANAGER(13135, "notice_manager"),//管理员
	NOTICE_COMING_SOON(13136, "notice_coming_soon"),//即将到期
	NOTICE_EXPIRES_IN_DAYS(13137, "notice_expires_in_days"),//天过期
	
	RECENT_RUN_STATUS(13138, "recent_run_status"),//最近运行状态
	RECENT_RUN_TIME(13139, "recent_run_time"),//最近运行时间
	
	MENU_FIRST_LEVEL_LOG(13140, "menu_first_level_log"),//流程日志-一级
	MENU_BUSINESS_PARAMETER_SETTINGS(13141, "menu_business_parameter_settings"),//流程业务参数设置-一级
	MENU_PROCESS_LOG_FIELD(13142, "menu_process_log_field"),//流程日志-字段
	MENU_BUSINESS_PARAMETER_FIELD(13143, "menu_business_parameter_field"),//业务参数设置-字段
	
	/**
	 * PROCCESS_DEV_VERSION and its key both keep the double C. AGENT_VERSION at 13145 is the last
	 * code of the 13000 run.
	 */
	PROCCESS_DEV_VERSION(13144, "proccess_dev_version"),//开发环境版本
	AGENT_VERSION(13145, "agent_version"),//本地代理版本 
	
	//状态
	STATUS_SUCCESS(15000, "statusSuccess"),
	/**
	 * STATUS_SUCCESS and STATUS_FAILURE (15000 and 15001) are separate from SUCCESS (0) and FAIL
	 * (1) declared at the end. A caller that checks success by code must decide which pair it
	 * compares against.
	 */
	STATUS_FAILURE(15001, "statusFailure"),
	
	ROBOTS_FACTORY_RUN(19001, "robots_factory_run"),//机器人当前为工厂模式，不能执行手动运行
	NO_ROBOTS_FACTORY_RUN(19002, "no_robots_factory_run"),//机器人为固定模式，只能执行工厂运行
	
	//定时任务 异常
	QATZ_JOB_EXIST(20001,"job_exist"),
	/**
	 * The QATZ constants run from 20001 to 20013, and their msg keys start with job_ rather than
	 * qatz_. Two PARAM_ checks follow at 20014 and 20015.
	 */
	QATZ_JOB_KEY_EXC(20002,"job_jobkey_exc"),
	QATZ_TRIGGER_KEY_EXC(20003,"job_triggerkey_exc"),
	QATZ_EXPRE_ERR(20004,"job_expre_err"),
	QATZ_PAUSE_EXC(20005,"job_pause_exc"),
	QATZ_ADDJOB_EXC(20006,"job_addjob_exc"),
	QATZ_RESUME_EXC(20007,"job_resume_exc"),
	QATZ_DELETE_EXC(20008,"job_delete_exc"),
	QATZ_SCHEDULE_NULL(20009,"job_schedule_null"), 
	QATZ_SCHEDULE_ID_NULL(20010,"job_sch_id_null"), 
	QATZ_SCHEDULE_PROC_ID_NULL(20011,"job_sch_proc_id_null"), 
	QATZ_CLASS_NULL(20012,"job_class_null"), 
	QATZ_CLASS_TYPE_ERROR(20013,"job_class_type_err"),
	PARAM_PRIORITY_ERROR(20014,"param_priority_error"),
	PARAM_STATUS_ERROR(20015,"param_status_error"),
	
	QUEUE_NOT_EXITS(30001,"queue_not_exits"),
	QUEUE_NAME_EXITS(30002,"queue_name_exits"), 
	QUEUE_AGENT_NOT_EXITS(30003,"queue_agent_not_exits"), 
	QUEUE_DATA_ERR(30004,"queue_data_error"), 
	REDIS_POP_TIMEOUT(30005,"redis_pop_timeout"), 
	
	LIC_FILE_READ_EXC(40001,"lic_read_exc"), 
	LIC_FILE_PARSE_EXC(40002,"lic_parse_exc"), 
	LIC_STATUS_INVALID(40003,"lic_status_invalid"),
	/**
	 * msg lic_status_dcoed_err is spelled differently from DCODE in the constant name.
	 */
	LIC_STATUS_DCODE_ERR(40004,"lic_status_dcoed_err"),
	LIC_STATUS_TRIAL_ERR(40005,"lic_status_trial_err"),
	LIC_EXP_DATE_ERR(40006,"lic_exp_date_err"),
	LIC_ROBOT_NUM_ERR(40007,"lic_robot_num_err"),
	LIC_DATE_START_ERR(40008,"lic_date_start_err"),
	LIC_STUDIO_NUM_ERR(40009,"lic_studio_num_err"),
	RPA_STU_CUSTNO_LICNULL(40010,"rpa_stu_custno_licnull"),
	RPA_STU_CUSTNO_LIC(40011,"rpa_stu_custno_lic"),
	LIC_HAS_EXIST(40012,"lic_has_exist"),
	LIC_NOT_EXIST(40013,"lic_not_exist"),
	LIC_STATUS_ERROR(40014,"lic_status_error"),
	LIC_CLUSTER_ERROR(40015,"lic_cluster_error"),
	LIC_IMPORT_ROBOT_OR_STUDIO(40016,"lic_import_robot_or_studio"),
	LIC_IMPORT_ROBOT(40017,"lic_import_robot"),
	/**
	 * LIC_IMPORT_ASSIST takes 40021 between 40017 and 40018, and LIC_PLATFORM_BE_EXPIRED below
	 * reuses the same number.
	 */
	LIC_IMPORT_ASSIST(40021,"lic_import_assist"),
	LIC_IMPORT_STUDIO(40018,"lic_import_studio"),
	
	LIC_FILE_NULL(40019,"lic_file_null"),
	LIC_ASSISTS_NUM_ERR(40020,"lic_assists_num_err"),
	
	/**
	 * Shares 40021 with LIC_IMPORT_ASSIST above.
	 */
	LIC_PLATFORM_BE_EXPIRED(40021,"lic_platform_be_expired"),
	/**
	 * LIC_PLATFORM_NO_LICENSE takes 40024 ahead of 40022 and 40023, and LIC_VALID_EXIST_NOT_IMPORT
	 * below reuses 40024.
	 */
	LIC_PLATFORM_NO_LICENSE(40024,"lic_platform_no_license"),
	LIC_NOT_FACTORY(40022,"lic_not_factory"),
	LIC_CLUSTER_COMMON_ERROR(40023,"lic_cluster_common_error"),
	
	/**
	 * Shares 40024 with LIC_PLATFORM_NO_LICENSE above.
	 */
	LIC_VALID_EXIST_NOT_IMPORT(40024,"lic_valid_exist_not_import"),
	LIC_IMPORT_WEB_ROBOT_OR_STUDIO(40025, "lic_import_web_robot_or_studio"),
	LIC_STATUS_NOT_EFFECTIVE(40026,"lic_status_not_effective"),
	LIC_CUST_NAME_NOT_NULL(40027,"lic_cust_name_not_null"),
	
	PROC_FILE_NOTNULL(50001,"proc_file_notnull"),
	PROC_FILE_IPKG(50002,"proc_file_ipkg"),
	PROC_FILE_IPKG_VERS(50003,"proc_file_ipkg_vers"),
	PROC_FILE_ORG(50004,"proc_file_org"),
	PROC_IN_VERS(50005,"proc_in_vers"),
	PROC_ISNULL_VERS(50006,"proc_isnull_vers"),
	PROC_IPKG_UPTYPE_ISNULL(50007,"proc_ipkg_uptype_isnull"),
	PROC_IPKG_UPTYPE_DEVADD_OR_DEVNEWVER(50008,"proc_ipkg_uptype_devadd_or_devnewver"),
	PROC_IPKG_SAVETYPE(50009,"proc_ipkg_savetype"),
	PROC_IPKG_SAVETYPE_ISNULL(50010,"proc_ipkg_savetype_isnull"),
	PROC_ISEXIST_PENDDING_RUNNING(50011,"proc_isexist_pendding_running"),
	PROC_CODE_NOT_AGREEMENT(50012,"proc_code_not_agreement"),
	/**
	 * The process group switches here from five digits to six. PROC_USER_NOTEXIST is 500013 rather
	 * than 50013, and 50013 itself is used later by PROCVERS_VERS_NULL.
	 */
	PROC_USER_NOTEXIST(500013,"proc_user_notexist"),
 	
	PROC_MODERATED(500014,"moderated"),//已审核
	PROC_EXAMINATION_PASSED(500015,"examinationPassed"), //提交待审核
	PROC_PROCESS(500016,"proc_process"),
	PROC_VERSION(500017,"proc_version"),
	/**
	 * msg here is a bare digit rather than a word key, unlike every other PROC_ constant in this
	 * run.
	 */
	PROC_STATUS_UPDATE_NOTIFICATION(500018,"9"), //流程版本状态更新通知
	PROC_OWNER(500019,"proc_owner"),//所有者
	PROC_VERSION_STATUS_UPDATE(500020,"versionStatusUpdate"), //版本状态更新
	PROC_AUDIT_FAILED(500021,"auditFailed"),//审核失败 
	PROC_DEVELOPER(500022,"proc_developer"),//开发者
	PROC_NOT_SATISFIED_RELEASE(500023, "not_satisfied_release"), //流程只能在预发布状态下才能被发布
	/**
	 * 500024 is not used; PROC_RETURNED takes 500025 directly after 500023.
	 */
	PROC_RETURNED(500025,"returned"), //已退回
	PROC_APPLY(500026,"procApply"), //申请
	PROC_PROCESS_EMPTY(500027, "processIsEmpty"),
	PROC_PROCESS_VERSION_EMPTY(500028, "processVersionEmpty"),

	SCHEDULING_ALLOCATION(500029,"schedulingAllocation"), //调度分配
	CANCEL_SCHEDULING_ALLOCATION(500030,"cancelSchedulingAllocation"), //调度取消分配
	LICENSE_EXCEPTION_NOTIFICATION(500031, "licenseExceptionNotification"), //许可证异常通知
	UNUSED_ASSIGNMENT(500032, "unusedAssignment"),
	USE_ALLOCATION(500033, "useAllocation"),

	NOTICE_RUNS_MISSION_SUCCESS(500034,"notice_runs_mission_success"), //运行任务 成功
	NOTICE_MANUAL_RUN_SUCCESS(500035,"notice_manual_run_success"), //手动运行
	NOTICE_OPERATION_USER(500036,"notice_operation_user"), //操作用户
	NOTICE_SUCCESS_OPERATION_NOTIFICATION(500037,"notice_success_operation_notification"), //任务运行成功通知
	
	NOTICE_ABNORMAL_TASK_FAILED(500038,"notice_abnormal_Task_failed"), //运行任务 失败
	NOTICE_ABNORMAL_TASK_STOPPED(500039,"notice_abnormal_task_stopped"), //停止运行 
	NOTICE_ABNORMAL_TASK_TIME_OUT(500040,"notice_abnormal_task_time_out"), //运行超时
	NOTICE_EXCEPTION_NAME(500041,"notice_exception_name"), //异常名称
	
	NOTICE_MANUAL_OPERATION_FAIL(500042,"notice_manual_operation_fail"), //手动操作
	NOTICE_OPERATION_FAIL_NOTIFICATION(500043,"notice_operation_fail_notification"), //"任务运行失败通知" 
	
	NOTICE_ROBOT_SCHEDULING_FAILED(500044,"notice_robot_scheduling_failed"), //机器人调度失败
	NOTICE_SCHEDULE_FAILURE_NOTIFICATION(500045,"notice_schedule_failure_notification"), //调度失败通知  
	NOTICE_VERSION(500046,"notice_version"), //版本
	NOTICE_PROCESS(500047,"notice_process"), //流程
	
	/**
	 * STATUS_EDIT to STATUS_RUN_OUT_TIME (500048 to 500060) hold status words in msg. A code in
	 * this run is a status label, not necessarily a failure.
	 */
	STATUS_EDIT(500048,"status_edit"), //编辑
	STATUS_PRE_RELEASE(500049,"status_pre_release"), //预发布
	STATUS_RELEASE(500050,"status_release"), //发布
	STATUS_DELETED(500051,"status_deleted"), //已删除
	
	STATUS_PENDING(500052,"status_pending"), //待运行
	STATUS_RUNNING(500053,"status_running"), //运行中
	STATUS_STOPPING(500054,"status_stopping"), //停止中
	STATUS_SUCCEED(500055,"status_succeed"), //成功
	
	STATUS_FAILED(500056,"status_failed"), //失败
	STATUS_STOPPED(500057,"status_stopped"), //已停止
	STATUS_CANCELLED(500058,"status_cancelled"), //已取消
	/**
	 * msg status_pend_out is shorter than the constant STATUS_PEND_OUT_TIME, and
	 * STATUS_RUN_OUT_TIME on the next line maps to status_run_out in the same way.
	 */
	STATUS_PEND_OUT_TIME(500059,"status_pend_out"), //待运行中超时
	STATUS_RUN_OUT_TIME(500060,"status_run_out"), //运行中超时
	
	PROC_STUDIO_VER_ERR(500061,"proc_studio_ver_err"),//studio版本不相符
	PROC_SERIES_SUPPORT_ERR(500062,"proc_series_support_err"),//当前系列专业版不支持
	PROC_SERIES_MYROBOT_ERR(500063,"proc_series_myrobot_err"),//当前系列工业版未绑定此机器人
	PROC_CODE_NULL_ENTER(500064,"proc_code_null_enter"),//流程编号为空或回车
	PROC_STUDIO_VER_ERR_SE(500065,"proc_studio_ver_err_se"),//studio的序列号导入任务的数量不到
	/**
	 * Shares 500065 with PROC_STUDIO_VER_ERR_SE above.
	 */
	PROC_STUDIO_SE_NOT_SUP(500065,"proc_studio_se_not_sup"),//当前许可证系列不支持数字签名
	
	/**
	 * Numbering falls back to five digits here. Each code from 50006 to 50012 in this block and
	 * the PROCVERS block below repeats one from the earlier PROC_ run; for example, PROC_IPKG_NULL
	 * and PROC_ISNULL_VERS both have 50006, and PROCVERS_IS_EXSIT and PROC_CODE_NOT_AGREEMENT both
	 * have 50012.
	 */
	PROC_IPKG_NULL(50006,"proc_ipkg_null"),
	PROC_IS_DEL_NO(50007,"proc_is_del_no"),//是否删除
	PROC_IS_NULL(50008,"proc_is_null"),
	
	/**
	 * msg is a Chinese sentence rather than a key.
	 */
	PROCVERS_PROCCODE_NULL(50009, "流程编号为空"),
	PROCVERS_ISACTIVITY_NULL(50010, "procvers_isactivity_null"),
	PROCVERS_PUBLISHTIME_NULL(50011, "procvers_publishtime_null"),
	PROCVERS_IS_EXSIT(50012, "procvers_is_exsit"),
	PROCVERS_VERS_NULL(50013, "procvers_vers_null"),
	PROCVERS_VERS_ID_NULL(50014, "procvers_vers_id_null"),
	PROCVERS_FILE_TYPE_NULL(50015, "procvers_file_type_null"),
	PROCVERS_FILE_PATH_NULL(50016, "procvers_file_path_null"),
	PROCVERS_FILE_NAME_NULL(50017, "procvers_file_name_null"),
	
	PROC_ALREADY_DELETED(50018, "proc_already_deleted"),//已删除
	PROC_ALREADY_RELEASE(50019, "proc_already_release"),//已发布,不能编辑
	PROCVERS_FILE_DECOMPRESSION_FAILED(50020, "procvers_file_decompression_failed"),//文件解压失败
	PROCVERS_STATUS_NULL(50021, "procvers_status_null"),//状态为空
	STATUS_NOT_IN_PRERELEAS(50022, "status_not_in_prerelease"), //流程版本状态不是预发布
	PROC_RETURN_RELEASE(50023, "proc_return_release"), //流程退回编辑
	VER_RETURN_RELEASE(50024, "ver_return_release"), //版本退回编辑
	IPKG_UNZIP_ERROR(50025, "ipkg_unzip_error"), //Ipkg解压异常，请检查是否包含ipkg.prop
	IPKG_CODE_IN(50026, "ipkg_code_in"), //该流程不允许上传其它流程
	VER_EDTI_NOT(50027, "ver_edit_not"), //只有编辑状态下的版本状态才能编辑
	PROCVERS_IN(50028, "procvers_in"), //版本文件名已存在
	OWNER_NOT_EXIST(50029, "owner_not_exist"),//所有者不存在
	OWNER_NOT_EXIST_PRE_RELEASE(50030, "owner_not_exist_pre_release"),//流程版本状态不是预发布
	OWNER_ISNOT_EXIST(50031, "owner_isnot_exist"),//所有者不存在
	PROCVERS_ID_NULL(50032, "procvers_id_null"), //流程版本id为空
	PROC_NOT_RELEASE(50033, "proc_not_release"), //流程未发布,不能执行手动运行
	PROCVER_NOT_RELEASE(50034, "procver_not_release"), //流程版本未发布,不能执行手动运行
	
	PROCESS_ID_NOT_EMPTY(50035, "process_id_not_empty"), //流程id不能为空
	PROCESS_NAME_NOT_EMPTY(50036, "process_name_not_empty"), //流程名称不能为空
	DEVELOPER_NOT_EMPTY(50037, "developer_not_empty"), //开发者不能为空
	PROCESS_NAME_ALREADY_EXISTS(50038, "process_name_already_exists"), //流程名称已存在
	INCORRECT_PROCESS_ID_OR_PROCESS_NUMBER(50039, "incorrect_process_id_or_process_number"), //流程id或流程编号错误
	/**
	 * MANUAL_RUN to DYNAMIC_ALLOCATION (50040 to 50044) carry mode words rather than error keys.
	 */
	MANUAL_RUN(50040, "manual_run"), 
	TASK_SCHEDULING(50041, "task_scheduling"), 
	PLAN(50042, "plan"), 
	DEP_ROBOT(50043, "dep_robot"), 
	DYNAMIC_ALLOCATION(50044, "dynamic_allocation"), 
	
	PROCVERS_OWNER_USER_IS_NULL(50045, "procvers_owner_user_is_null"), //流程所属机器人/用户或执行机器人/用户不能为空
	/**
	 * The schedule group starts at 60001 and runs to 60035, with each number used once.
	 */
	PRECESSES_CRONEXPR_ERROR(60001, "expression_error"),//调度表达式有误
	PROCSCH_NAME_ALREADY_EXISTS(60002, "procsch_name_already_exists"),//名称已存在
	PROCSCH_ENDTIME_DATE(60003, "procsch_endtime_date"),//结束日期有误
	PROCSCH_DSTIME_DATE(60004, "procsch_dstime_date"),//起始日期有误
	
	PROCSCH_ENDTIME_DSTIME(60005, "procsch_endtime_dstime"),//起始日期 必须小于或等于结束日期
	PROCSCH_INFO_ALREADY_EXISTS(60006, "procsch_info_already_exists"),//调度信息不能为空
	PROCSCH_OEG_OR_USER(60007, "procsch_oeg_or_user"),//OEG成员或机器人二选一为空或同时为空
	PROCSCH_JOBNUMS_ISNULL(60008, "procsch_jobnums_isnull"),//并行数量为空
	PROCSCH_JOBNUMS(60009, "procsch_jobnums"),//并行数量有误
	
	PROCSCH_JOBNUMS_ZERO(60010, "procsch_jobnums_zero"),//并行数量不能小于1
	PROCSCH_NAME_LENGTH(60011, "procsch_name_length"),//调度名称太长
	PROCSCH_NULL_NOT(60012, "procsch_null_not"),//请求参数不能为空
	/**
	 * The constant name ends in NLL, while msg is procsch_name_null.
	 */
	PROCSCH_NAME_NLL(60013, "procsch_name_null"),//调度名称不能为空
	PROCSCH_NAME_PATTERN(60014, "procsch_name_pattern"),//名称含有非法字符
	PRECESSES_CRONEXPR_ERROR_NULL(60015, "precesses_cronexpr_error_null"),//调度表达式不能为空
	PROCSCH_STATUS_NULL_NOT(60016, "procsch_status_null_not"),//操作状态(status)不能为空
	PROCSCH_STATUS_ERROR_NOT(60017, "procsch_status_error_not"),//操作状态(status)有误
	PROCSCH_PRIORITY_EXCEPTION(60018, "procsch_priority_exception"),//优先级参数异常
	PROCSCH_PENDINGTIMEOUT_EXCEPTION(60019, "procsch_pendingtimeout_exception"),//等待超时时间参数异常
	PROCSCH_RUNNINGTIMEOUT_EXCEPTION(60020, "procsch_runningtimeout_exception"),//运行超时时间参数异常
	PROCSCH_HANDDOMIN_EXCEPTION(60021, "procsch_handdomin_exception"),//是否占用人工坐席参数异常
	PROCSCH_AUTOSTOPTIME_EXCEPTION(60022, "procsch_autostoptime_exception"),//自动销毁等待时间参数异常
	
	PROCSCH_FAILTRYTIMES_EXCEPTION(60023, "procsch_failtrytimes_exception"),//调度次数异常
	PROCSCH_DATEAFTER_TIME(60024, "procsch_dateafter_time"), //结束时间必须大于当前时间
	PROCSCH_SCHPARAM_NOT_JSONARRAY(60025, "procsch_schparam_not_jsonarray"),//流程参数有误，JSONArray类型
	PROCSCH_ROBOT_IS_ERROR(60026, "procsch_robot_is_error"),//当前调度行数与所选机器人不匹配 
	
	FAILED_TO_GENERATE_TASK_AND_INVALID_LICENSE(60027, "failed_to_generate_task_and_invalid_license"), //Failed to generate task and invalid license 
	CALENDAR_ID_CANNOT_BE_EMPTY(60028,"calendar_id_cannot_be_empty"),	//calendarId cannot be empty
	STATUS_AND_CANNOT_BE_STOPPED_OR_CANCELLED(60029,"status_and_cannot_be_stopped_or_cancelled"),	//状态为等待和运行时,才能停止或取消
	CANNOT_EXECUTE_STATUS(60030,"cannot_execute_status"),	//运行状态下不能执行该操作
	TASK_ALREAY_ADD_QUEUE(60031,"task_alreay_add_queue"),	//任务已依赖队列中数据
	
	PROCSCH_NOT_SUPPORT_DELETE(60032,"procsch_not_support_delete"),	//当前调度不支持删除！
	PROCSCH_RUN_MODE_NOT_SUPPORT_COEXIST(60033,"procsch_run_mode_not_support_coexist"),	//运行模式选择调度不支持同时包含9不调度工具
	PROCSCH_RUN_MODE_NOT_SUPPORT_REPEAT(60034,"procsch_run_mode_not_support_repeat"),	//运行模式选择调度不支持重复
	PROCSCH_ROBOT_NOT_VERSION(60035,"procsch_robot_not_version"),	//机器人版本不满足
	
	/**
	 * The share-file group mixes key-style msg values with Chinese sentences. For example, 70001
	 * returns Chinese text while 70002 returns rpa_share_file_parentid_null, so anything that
	 * reads msg receives both forms.
	 */
	RPA_SHARE_FILE_FILENAME_NULL(70001, "文件名为空"),
	RPA_SHARE_FILE_PARENTID_NULL(70002, "rpa_share_file_parentid_null"),
	RPA_SHARE_FILE_EXIST(70003, "rpa_share_file_exist"),
	RPA_SHARE_FILE_NOEXIST(70004, "文件不存在"), //文件不存在
	//当前选中的不是文件夹，无法选择创建文件夹
	RPA_SHARE_FILE_DIRORNOT_NULL(70005, "rpa_share_file_dirornot_null"),
	RPA_SHARE_FILE_UPLOADFILE_NULL(70006, "上传文件为空"), // 文件为空
	RPA_SHARE_FILE_PARENTALLDIR_NULL(70007, "rpa_share_file_parentalldir_null"),
	RPA_SHARE_FILE_ID_NULL(70008, "rpa_share_file_id_null"),
	RPA_SHARE_FILE_NAME_REPEAT(70009, "rpa_share_file_name_repeat"),
	
	RPA_SHARE_FILE_NO_PERMISSION(70010, "文件没权限"),  // 没权限操作文件
	/**
	 * Shares 70009 with RPA_SHARE_FILE_NAME_REPEAT. The next line reuses 70010 from
	 * RPA_SHARE_FILE_NO_PERMISSION.
	 */
	RPA_SHARE_FILE_NAME_REPEATS(70009, "rpa_share_file_name_repeats"),
	/**
	 * msg is a sentence that states a size limit. The enum stores only that text and enforces no
	 * limit itself.
	 */
	MAX_FILE_UPLOAD_SIZE_EXCEEDED(70010, "超出最大文件上传大小,最大为200M"),
	FILE_TYPE_ERROR(70011,"文件类型错误"),
	RPA_SHARE_FILE_UPTYPE_NOT(70012, "rpa_share_file_uptype_not"),
	RPA_SHARE_FILE_NAME_LONG(70013, "rpa_share_file_name_long"), //文件名称过长
	SHARE_FILE_UPTYPE_ERROR(70014, "文件上传方式错误"), 
	SHARE_FILE_CREATE_USER_ERROR(70015, "share_file_create_user_error"),
	SHARE_FILE_TAG_LEN(70016, "文件标签长度过长"), 
	SHARE_FILE_TAG_NUM(70017, "文件标签数量过多"), 
	SHARE_FILE_DESC_LEN(70018, "share_file_desc_len"), 
	SHARE_FILE_OWN_USER_PROC_ERROR(70019, "文件创建人或流程信息未获取到"),
	SHARE_FILE_DEL_ERROR(70020, "share_file_del_error"),
	SHARE_FILE_ZIP_ERROR(70021, "share_file_zip_error"),
	SHARE_FILE_PROC_OWNER_NULL(70022, "share_file_proc_owner_null"),
	SHARE_FILE_JOB_USER_NULL(70023,"share_file_job_user_null"),
	FILE_TYPE_EDITED(70024, "file_type_edited"),//原类型不可编辑
	FILE_NAME_ILLEGAL(70025, "file_name_illegal"),  //文件名称非法
	/**
	 * 700026 here is the same number as IDENTITY_MENU_ADMIN in the user group, so the two
	 * constants share a code although they are declared far apart.
	 */
	SHARE_FILE_PARAMS_NULL(700026, "用户信息或流程信息为空"), 
	MAX_FILE_SIZE_EXCEEDED(700027,"超出最大文件上传总容量"), //超出最大文件上传总容量
	
	// 库异常8000开始
	RPA_LIBRARY_NAME_NULL(80001, "rpa_library_name_null"),// 库名称为空

	RPA_LIBRARY_CODE_NULL(80002, "rpa_library_code_null"),
	RPA_LIBRARY_EXIST(80003, "rpa_library_exist"), // 库已存在

	// 许可证异常11000开始
	RPA_STU_CUSTNO_ISNULL(11001, "rpa_stu_custno_isnull"), 
	/**
	 * The library block under the 11000 header starts at 11102, directly after
	 * RPA_STU_CUSTNO_ISNULL at 11001; no constant uses 11002 to 11101.
	 */
	RPA_LIBRARY_FILE_ISNULL(11102, "rpa_library_file_isnull"), 
	RPA_LIBRARY_FILEMAX(11103, "rpa_library_filemax"), // 文件超过限制大小 
	RPA_LIBRARY_FILEERR(11104, "rpa_library_fileerr"), // 文件有误
	RPA_LIBRARY_SIZEERR(11105, "rpa_library_sizeerr"), // 文件大小有误
	RPA_LIBRARY_VERSIN(11106, "rpa_library_versin"), // 版本号有误  
	RPA_LIBRARY_VERISNULL(11107, "rpa_library_verisnull"), // 版本号不能为空

	RPA_LIBRARY_ISCOVERSNULL(11108, "rpa_library_iscoversnull"),
	RPA_LIBRARY_ISCOVERS_YESNO(11109, "rpa_library_iscovers_yesno"),
	
	RPA_LIBRARY_ISNULL(11110, "rpa_library_isnull"),//上传文件不能空
	RPA_STU_CUSTNO_ACCESSTOKEN_NO(11111, "rpa_stu_custno_accesstoken_no"),//记号存取不对
	LICENSE_INVALID_CURRENT(11112, "license_invalid_current"),//许可证在当前环境下无效
	LICENSE_MACHINE_CODE_ERROR(11113, "license_machine_code_error"),			
	LICENSE_HAS_EXPIRED(11114, "license_has_expired"),
	LICENSE_ASSIST_NULL(11115, "license_assist_null"),
	LICENSE_STUDIO_NULL(11116, "license_studio_null"),
	/**
	 * LICENSE_ROBOT_NULL takes 11118 before LICENSE_NULL takes 11117, and RPA_LIBRARY_VERSDIFF
	 * below reuses 11118.
	 */
	LICENSE_ROBOT_NULL(11118, "license_robot_null"),
	LICENSE_NULL(11117, "license_null"),
	
	/**
	 * Shares 11118 with LICENSE_ROBOT_NULL above.
	 */
	RPA_LIBRARY_VERSDIFF(11118, "rpa_library_versdiff"),//库文件与所选库版本不符
	
	IPKG_FILE_ISNULL(11301, "ipkg_file_isnull"),//文件为空
	IPKG_FILE_SIZE_BIG(11302, "ipkg_file_size_big"),//文件太大
	IPKG_FILE_ERROR(11303, "ipkg_file_error"),//文件格式有误
	RPOC_NAME_ISNULL(11304, "rpoc_name_isnull"),
	RPOC_NAME_ISLONG(11305, "rpoc_name_islong"),
	
	/**
	 * RPOC_DESC_ISLONG at 11307 is declared before IPKG_FILE_SIZE_ERROR at 11306.
	 */
	RPOC_DESC_ISLONG(11307,"rpoc_desc_islong"),
	IPKG_FILE_SIZE_ERROR(11306, "ipkg_file_size_error"),//文件大小超出限制
	
	
	//数据队列--90
	QUEUE_PARAMETER_NOT_JSON(90001, "queue_param_not_json"),
	QUEUE_NAME_IS_NULL(90002, "queue_name_is_null"),
	/**
	 * msg switches to Chinese text here. From 90003 to 90020, key-style and sentence msg values
	 * alternate; for example, 90006 and 90007 return sentences while 90009 returns
	 * queue_deadline_is_null.
	 */
	QUEUE_NAME_NOT_EXIST(90003, "队列名称不能为空"),
	QUEUE_ROBOT_IS_ERROR(90004, "queue_robot_is_error"),
	QUEUE_ROBOT_NULL(90005, "queue_robot_null"),
	QUEUE_NO_PERMISSION(90006, "没有权限访问"),
	QUEUE_ITEMS_IS_NULL(90007, "items参数为空"),
	QUEUE_ITEMS_ERROR(90008, "items参数错误"),
	QUEUE_DEADLINE_IS_NULL(90009, "queue_deadline_is_null"),
	QUEUE_ITEM_NO_IS_NULL(90010, "item_no为空"),
	
	QUEUE_PROC_CODE_IS_NULL(90011, "queue_proc_code_is_null"),
	QUEUE_JOB_NO_IS_NULL(90012, "queue_job_no_is_null"),
	QUEUE_DEADLINE_FORMAT_IS_ERROR(90013, "queue_deadline_format_is_error"),
	QUEUE_DATA_NOT_EXIST(90014, "queue_data_not_exist"),
	QUEUE_MAX_ITEMS(90015, "queue_max_items"),
	QUEUE_STATUS_NOLL(90016, "status参数为空"),
	QUEUE_RESULT_NOLL(90017, "result参数为空"),
	EXECUTION_TERMINAL_CANNOT_BE_EMPTY(90018, "execution_terminal_cannot_be_empty"),
	PROCESS_PARAMETERS_NOT_JSON_FORMAT(90019, "process_parameters_not_json_format"),
	QUEUE_ITEM_NOTMATCH(90020, "数据名称与数据项不匹配"),
	//数据队列-----90结束
	
	//1000001-安全加密（密钥）
	NO_KEY(1000001, "no_key"),
	/**
	 * The codes 1000001 to 1000005 use seven digits, and the header number matches the first of
	 * them.
	 */
	DECRYPTION_FAILURE(1000002, "decryption_failure"),
	NO_PERMISSION(1000003, "no_permission"),
	NO_LICENSE(1000004, "no_license"),
	MORE_LICENSE(1000005, "more_license"),

	//任务异常11000开始
	STATUS_NO_RUNNING_OR_PENDING(1100001, "status_no_running_or_pending"),// 当前状态不是（运行中）或（等待运行）状态
	/**
	 * The task codes 1100001 to 1100032 are each used once. The first code is 1100001, not the
	 * 11000 that the header names.
	 */
	STATUS_NO_FAILEND_OR_SUCCESS(1100002, "status_no_failend_or_success"),// 当前状态无法重启，只有（失败）和（成功）状态的任务才可以重启
	JOB_NOT_EXITS(1100003,"job_not_exits"),
	ROBOT_UPLOAD_OPENED(1100004,"robot_upload_opened"),//robot 绑定端口服务未开启
	ROBOT_UPLOAD_ALLOWED(1100005,"robot_upload_allowed"),//不允许机器人上传本地 
	JOB_ID_NOT_NULL(1100006, "job_id_not_null"),
	EXCEEDS_FAILTRYTIMES(1100007, "exceeds_FailTryTimes"),//已超过相对应流程设定的最大次数
	CANNOT_BE_REEXECUTED(1100008, "cannot_be_reexecuted"),//该流程任务不能再重新执行
	CANNOT_BE_DELETED(1100009, "cannot_be_deleted"),//该流程任务不能删除
	CANNOT_BE_STOPED(1100010, "cannot_be_stoped"),//该流程任务不能停止
	SFTP_UPLOAD_OPENED(1100011,"sftp_upload_opened"),//sftp_upload 端口服务未开启
	JOB_LESS_NOW(1100012, "job_less_now"),//任务通知开始不能小于当前时间
	JOB_SHARE_PASSWOLD(1100013, "job_share_passwold"),//任务密码错误失败
	JOB_SHARE_TOKEN_NOT_EXIST(1100014, "job_share_token_not_exist"),//共享token不存在
	JOB_SHARE_TOKEN_EXPIRED(1100015, "job_share_token_expired"),//共享token不存在或已过期
	/**
	 * msg job_share_token_cloesd is spelled differently from CLOSED in the constant name.
	 */
	JOB_SHARE_TOKEN_CLOSED(1100016, "job_share_token_cloesd"),//共享关闭请重新生成
	JOB_SHARE_PASSWD_ERROR(1100017, "job_share_passwd_error"),//共享密码错误
	JOB_STOP_ID_NOT(1100018, "job_stop_id_not"),//停止任务jobId不能为空
	STATUS_NO_RUNNING(1100019, "status_no_running"),//执行停止,当前状态不是(运行中)无法停止
	JOB_REVER_ID_NOT(1100020,"job_rever_id_not"),//重启任务jobId不能为空为空
	STATUS_ERROR(1100021,"status_error"),//只有出错才能下载日志
	PASSWORD_FORMAT_IS_WRONG(1100022,"passwordFormatIsWrong"),//密码格式错误
	STATUS_CHANGE(1100023, "statusChange"),//状态已变不能实时修改
	JOB_CHANGE_DELAY(1100024, "job_change_delay"),//当前参数已经实时修改后续会继续执行
	JOB_CHANGEING_DELAY(1100025, "job_changeing_delay"),//当前状态已经为实时修改状态调连接服务分发任务开启待运行状态
	ROBOT_PROGRESS_DELETE(1100026, "robot_progress_delete"),//机器人用户与流程关联不能删除
	JOB_CANCEL_FAILED(1100027, "job_cancel_failed"),//该任务已被占锁无法取消
	JOB_DELETE_NOT_SUPPORT(1100028, "job_delete_not_support"),//当前任务不支持删除
	JOB_RETRY_NOT_SUPPORT(1100029, "job_retry_not_support"),//当前任务不支持重试
	JOB_STOP_NOT_SUPPORT(1100030, "job_stop_not_support"),//当前任务不支持停止
	JOB_ADD_NOT_SUPPORT(1100031, "job_add_not_support"),//当前启停进程不支持添加任务
	JOB_ADD_NOT_SUPPORT_ROBOT(1100032, "job_add_not_support_robot"), //当前机器人进程处于执行状态,不能添加任务 
	
	USERID_ORGCODE_IS_NULL(1200001, "userId_orgCode_is_null"),//请求 userId 或 orgCode有误
	PROCCODE_IS_NULL(1200002, "procCode_is_null"), 
	LOCAL_AGENT_NULL(1200003, "local_agent_null"), 
	/**
	 * LOCAL_AGENT_UNBAND to LOCAL_AGENT_RUN use six digits (120004 to 120006), while
	 * LOCAL_AGENT_NULL above has seven (1200003). The missing zero puts them numerically below the
	 * 1200001 run.
	 */
	LOCAL_AGENT_UNBAND(120004, "local_agent_unband"), 
	LOCAL_AGENT_OFFLINE(120005, "local_agent_offline"), 
	LOCAL_AGENT_RUN(120006, "local_agent_run"), 
	MACHINE_CODE_NOT_EMPTY(1300000, "machine_code_not_empty"), 
	HOUSEKEEPER_NOT_EXIST(1300001, "housekeeper_not_exist"), 
	HOUSEKEEPER_INSUFFICIENT_AUTHORITY(1300002, "housekeeper_insufficient_authority"), 
	
	//----------------------维护端-----------------------------
	PRE_RELEASE_TO_EDIT(1400001, "pre_release_to_edit"),//无法将状态从【预发布】更改为【编辑】
	IS_RELEASE(1400002, "is_release"),//无法将状态从【发布】更改为【编辑】
	EDIT_TO_DELETE(1400003, "edit_to_delete"),//无法将状态从【编辑】更改为【删除】
	EDIT_TO_PRE_RELEASE(1400004, "edit_to_pre_release"),//无法将状态从【编辑】更改为【预发布】
	STATUS_IS_INVALID(1400005, "status_is_invalid"),//claim_status参数无效
	
	//1500001机器人异常开始
	ROBOTALIAS_ORGCODE_IS_NULL(1500001, "robotalias_orgcode_is_null"),
	ORG_NULL_OR_NOT_PARENT(1500002, "org_null_or_not_parent"),
	ROBOT_IS_UNBUNDLING(1500003, "robot_is_unbundling"),//解绑时机器人已被管理方
	ROBOT_EXECROBOTSNO_NULL(1500004, "robot_execrobotsno_null"),
	ROBOT_IDENTITY_NOT(1500005, "robot_identity_not"),
	ROBOT_ALIAS_ERROR(1500006, "robot_alias_error"),//解绑时前缀不正确
	THE_ROBOT_UNBIND_SUCCESSFULLY(1500007, "the_robot_unbind_successfully"),
	STUDIO_NOT_EXIST(1500008, "studio_not_exist"), 
	/**
	 * STUDIO_ID_IS_NULL takes 1500010 before STUDIO_IS_UNBUNDLING takes 1500009.
	 */
	STUDIO_ID_IS_NULL(1500010, "studio_id_is_null"), 
	STUDIO_IS_UNBUNDLING(1500009, "studio_is_unbundling"), //管理方解绑studio时,studio已被占用
	ASSISTANT_ID_IS_NULL(1500011, "assistant_id_is_null"),
	ASSISTANT_NOT_EXIST(1500012, "assistant_not_exist"),
	ASSISTANT_VERSION_IS_NULL(1500013, "assistant_version_is_null"),
	
	PARAMETERS_NOT_ONLY_LEGALLY(1600001, "parameters_not_only_legally"),//参数不唯一
	ROBOT_NOT_OWNNER(1600002, "robot_not_ownner"),//机器人名称不正确。
	/**
	 * IS_EDIT_ERROR at 1600003 and the two PARAMETERS_ASSET constants at 1600004 and 1600005 share
	 * their codes with QUEUE_NOT_EXIST, QUEUE_IS_LONG and QUEUE_TIMES_MORE below.
	 */
	IS_EDIT_ERROR(1600003, "is_edit_error"),
	PARAMETERS_ASSET_TEXT_LIMIT(1600004, "parameters_asset_text_limit"),//参数的枚举在限制长度内
	PARAMETERS_ASSET_PWD_LIMIT(1600005, "parameters_asset_pwd_limit"),//密码已经在限制长度内
	
	/**
	 * 1600009 and 1600010 are declared before the queue block's 1600003 to 1600008, and both carry
	 * Chinese sentences as msg.
	 */
	QUEUES_NOT_EXIST(1600009, "任务数据队列不存在"),//任务数据队列不存在
	QUEUES_EXCEED_MAX_ITEMS(1600010, "超过该数据项最大数"),//超过该数据项最大数
	
	QUEUE_NOT_EXIST(1600003, "queue_not_exist"),
	QUEUE_IS_LONG(1600004, "queue_is_long"),
	QUEUE_TIMES_MORE(1600005, "queue_times_more"),
	DEADLINE_LESS_NOW(1600006, "deadline_less_now"),
	KEYS_IS_NOT_CORRECT_FORMAT(1600007, "keys_is_not_correct_format"),
	QUEUE_NAME_NOT_NULL(1600008, "queue_name_not_null"),
	
	/**
	 * The RPA_JOB codes 12301 to 12306 are declared here, although numerically they sit just after
	 * the 12213 agent run.
	 */
	RPA_JOB_CODE_ISNULL(12301,"rpa_job_code_isnull"),
	RPA_JOB_RUN_ISNULL(12302,"rpa_job_run_isnull"),
	RPA_JOB_RUN_NO(12303,"rpa_job_run_no"),
	RPA_JOB_RUN_DESC_LONG(12304,"rpa_job_run_desc_long"),
	RPA_JOB_RUN_ENDTIME_ERR(12305,"rpa_job_run_endtime_err"),
	RPA_SESSION_FILE_NO(12306,"rpa_session_file_no"),
	
	/**
	 * DASH_BOARD_DATE uses the seven-digit 1700001, while the app constants after it use six
	 * digits (170002 to 170006). ORG_IS_EXIT below takes the seven-digit 1700002, a different
	 * number from APPNAME_IS_EMPTY's 170002.
	 */
	DASH_BOARD_DATE(1700001, "dash_board_date"),
	APPNAME_IS_EMPTY(170002,"appname_is_empty"),
	APPNAME_IS_EXIST(170003,"appname_is_exist"),
	/**
	 * msg is id_not_exist, while the constant is spelled ID_NOT_EXITS.
	 */
	ID_NOT_EXITS(170004,"id_not_exist"),
	APP_NOT_EXIST(170005,"app_not_exist"),
	KEY_NOT_MODIFY(170006,"key_not_modify"),
	
	ORG_IS_EXIT(1700002,"org_is_exit"),
	ORG_DESC_LENGTH(1700003, "org_desc_length"),
	ORG_NAME_LENGTH(1700004, "org_name_length"),
	ORG_CURNAME_EXISTS(1700005, "org_curname_exists"),
	ORG_PARCODE_EXISTS(1700006, "org_parcode_exists"),
	ORG_ONE_EXISTS(1700007, "org_one_exists"),
	ORG_NAME_IS_EXISTS(1700008, "org_name_is_exists"),
	
	EXPORT_DATA_NULL(1800001, "export_data_null"),
	EXPORT_ERROR(1800002, "export_error"),
	FILE_NOT_EXIST(1800003, "file_not_exist"),
	FILE_NO_AUTH(1800004, "file_no_auth"),
	/**
	 * FILE_NO_EXPORTTYPE and WEB on the next line both carry 1800005.
	 */
	FILE_NO_EXPORTTYPE(1800005, "file_no_exporttype"),
	/**
	 * WEB, ROB and THIRD, together with the WEB-, ROB- and THIRD-prefixed constants below, hold
	 * short words in msg rather than failure keys.
	 */
	WEB(1800005,"web"),
	ROB(1800006,"rob"),
	THIRD(1800007,"third"),
	
	WEBFORWARD(1800008,"webForward"),
	FORWARD(1800009,"forward"),
	/**
	 * WEBUSER's code has eight digits, 18000010 rather than 1800010, so it is numerically far
	 * above its neighbours 1800009 and 1800011.
	 */
	WEBUSER(18000010,"webUser"),
	WEBCREATE(1800011,"webCreate"),
	WEBCOVER(1800012,"webCover"),
	WEBMODDESC(1800013,"webModDesc"),
	WEBDEL(1800014,"webDel"),
	
	/**
	 * web_forward is lowercase in the constant name, unlike WEBFORWARD above. The two are separate
	 * constants, with codes 1800008 and 1800015 and msg web_forward and webForward, and valueOf
	 * tells them apart by exact case.
	 */
	web_forward(1800015,"web_forward"),
	WEBCOPY(1800016,"webCopy"),
	ROBCREATE(1800017,"robCreate"),
	ROBCOVER(1800018,"robCover"),
	ROBMODDESC(1800019,"robModDesc"),
	ROBDEL(1800020,"robDel"),
	
	
	THIRDCREATE(1800021,"thirdCreate"),
	THIRDCOVER(1800022,"thirdCover"),
	THIRDMODDESC(1800023,"thirdModDesc"),
	/**
	 * THIRD_PARTY_DELETION does not follow the THIRD-prefix naming of its neighbours, but its msg
	 * thirdDel matches theirs.
	 */
	THIRD_PARTY_DELETION(1800024,"thirdDel"),
	MODEL_INFO_EXPORT_NULL(1800025, "model_info_export_null"),
	
	HAS_COLLECTION(1900001,"has_collection"), // 已收藏
	STATUS_IS_UPDATE(1900002,"status_is_update"), // 状态已被修改
	
	//升包  19100开始
	UPPKG_FILE_TYPE(1910001, "uppkg_file_type"), 
	/**
	 * The upgrade-package codes 1910001 to 1910014 are each used once, in declaration order.
	 */
	UPPKG_NAME_ERROR(1910002, "uppkg_name_error"), 	
	UPPKG_DEL_FILE_ERROR(1910003, "uppkg_del_file_error"), //删除文件失败
	UPPKG_DEL_USE_ERROR(1910004, "uppkg_del_use_error"),
	UPPKG_JOB_NAME_ERROR(1910005, "uppkg_job_name_error"),
	UPPKG_JOB_NAME_LEN_ERROR(1910006, "uppkg_job_name_len_error"),
	UPPKG_PARSE_FAIL(1910007, "uppkg_parse_fail"), //流程升包解析失败
	UPPKG_VERSION_EXITS(1910008, "uppkg_version_exits"), //升级版本已存在
	UPPKG_JOB_RELATION_FAIL(1910009, "uppkg_job_relation_fail"), //升级失败待运行存在
	UPPKG_JOB_NOT_EXIST_FAIL(1910010, "uppkg_job_not_exist_fail"),
	UPPKG_NOT_EXIST_FAIL(1910011, "uppkg_not_exist_fail"), //文件不存在
	ROBOT_BEING_UPGRADED(1910012, "robot_being_upgraded"), //机器人在被升级
	UPPKG_ROBOTS_UPGRADING_DEL_FAIL(1910013, "uppkg_robots_upgrading_del_fail"), //机器人在被升级通讯中
	UPPKG_VERSION_ERROR(1910014, "uppkg_version_error"),
	
	NINE_UPGRADE_FILE_NOT_EXISTS(1920001, "nine_upgrade_file_not_exists"),
	NINE_UPGRADE_FILE_REPETITION(1920002, "nine_upgrade_file_repetition"),
	//数据同步异常
	SYNC_DATA_BUTTON_OFF(1930001,"this_function_is_turned_off"),
	/**
	 * The sync constants hold keys beginning this_function_is_ instead of names derived from
	 * SYNC_DATA. SERIES_ENTERPRISE_FLG follows at 1930005 in the same run.
	 */
	SYNC_DATA_RUNNING(1930002,"this_function_is_running"),
	SYNC_DATA_START(1930003,"this_function_is_start"),
	SYNC_DATA_FINISHED(1930004,"this_function_is_finished"),
	SERIES_ENTERPRISE_FLG(1930005,"series_enterprise_flg"),
	
	
	
	//异常
	RULE_ISEXIT(2000001,"rule_is_exit"),
	PROC_NOT_EXIT(2000002,"proc_not_exit"),
	STATUS_NOT_TRUE(2000003,"status_not_true"),
	RULE_ISNNOT_EXIT(2000004,"rule_isnot_exit"),
	RULE_NAME_NOT_TRUE(2000005,"rule_name_not_true"),
	RULE_USERS_ISEMPTY(2000006,"rule_users_isempty"),
	RECEIVE_STATUS_NOT_TRUE(2000007,"receive_status_not_true"),
	BEG_MORE_END(2000008,"beg_more_end"),
	/**
	 * TIME_WORKING_DAY, TIME_NON_WORKING_DAYS and TIME_NON_SELECTED_IN_EXCEPTIONAL carry camelCase
	 * day words, while the rest of the 2000001 to 2000015 run carries snake_case keys.
	 */
	TIME_WORKING_DAY(2000009,"workingDay"),
	TIME_NON_WORKING_DAYS(2000010,"nonWorkingDays"),
	TIME_NON_SELECTED_IN_EXCEPTIONAL(2000011,"nonSelectedInExceptional"),
	NINE_PROCESSES_NAME_NOT_EXISTED(2000012,"nine_processes_name_not_existed"),
	NINE_FIELD_NAME_IS_NULL(2000013,"nine_field_name_is_null"),
	NINE_FIELD_NAME_EXISTED(2000014,"nine_field_name_existed"),
	NINE_USER_ALIAS_EXISTED(2000015,"nine_user_alias_existed"),
	
	/**
	 * SYSTEM_ERR is the only constant with a negative code, -1, and SUCCESS on the next line is
	 * the only one with 0.
	 */
	SYSTEM_ERR(-1, "system_err"), // 系统异常
	/**
	 * Position in the list has no effect on getCode, but declaring SUCCESS and FAIL this late
	 * gives them higher ordinals than nearly every other constant.
	 */
	SUCCESS(0, "success"), // 操作成功
	FAIL(1, "fail"), 
	/**
	 * APP_UNBIND is the last constant, and its semicolon separates the constant list from the
	 * fields and constructor. A constant added after it must take over that semicolon. Its msg is
	 * a Chinese sentence.
	 */
	APP_UNBIND(21001, "您的许可已被占用，请重新绑定。");

	/**
	 * Set once by the constructor and never reassigned. Several constants share the same value, so
	 * code is not a unique key for this enum.
	 */
	private final int code;
	/**
	 * Also fixed at construction. Its form varies by constant (snake_case key, camelCase word or
	 * Chinese sentence), and nothing here checks it.
	 */
	private final String msg;

	/**
	 * Enum constructors are implicitly private, so only the constant list creates instances. Both
	 * arguments are stored without checks, so a negative code or any string is accepted.
	 */
	ResultStatusEnums(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	/**
	 * Returns the number written in the constant's declaration; for example, INVALID_PARAM returns
	 * 1001. Several constants return the same number, for instance each EXPORT_FILE constant
	 * returns 13078.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns msg; for example, ROLE_EXITS returns role_exist, and APP_UNBIND returns its Chinese
	 * sentence. There is no setter, so the value stays fixed per constant for the life of the
	 * program.
	 */
	public String getCodeMsg() {
		return msg;
	}
}
