/*
 * Constants for processing ipkg packages: operation flags, working folder names, the file suffix,
 * and key names read from Project.json, Project.pro and Project.int. Several Project.pro keys come
 * in a capitalized form and a lower-camel _NEXT form, e.g. ProVersion and proVersion, and a few
 * values repeat strings already held in IpkgConstant.
 */
package ysq.rpac.rpamc.common.constant;

public class ProcessIpkgConstant {
	
	/**
	 * The private constructor means only the static fields are used.
	 */
	private ProcessIpkgConstant() {}
	
	//接口操作标识
	public static final String OPT_DEV_ADD = "devAdd";
	/**
	 * Operation identifier strings: two base operations, their _REL variants, and a one-click
	 * publishing flag.
	 */
	public static final String OPT_DEV_NEW_VER = "devNewVer";
	public static final String OPT_DEV_ADD_REL = "devAddRel";
	public static final String OPT_DEV_NEW_VER_REL = "devNewVerRel";
	public static final String OPT_ONE_CLICK_PUBLISHING = "oneClickPublishing";
	
	//文件夹
	public static final String DIR_IPKG_DELETE = "delete";
	/**
	 * Folder names for deleted, temporary and directory content.
	 */
	public static final String DIR_IPKG_TEMP = "temp";
	public static final String DIR_IPKG_DIRS = "dirs";
	//文件格式
	public static final String IPKG_FILE_SUFFIX = ".ipkg";
	
	//解析文件
	public static final String PROJECT_JSON = "Project.json";
	/**
	 * Named RPO but holds the same Project.pro name as IpkgConstant.PROJECT_PRO.
	 */
	public static final String PROJECT_RPO = "Project.pro";
	public static final String PROJECT_INT = "Project.int";
	//解析字段
	public static final String PROJECT_JSON_PROVERSION = "version";
	public static final String PROJECT_JSON_PRODESC = "proDesc";
	public static final String PROJECT_JSON_DESC = "description";
	public static final String PROJECT_JSON_PRONAME = "ProName";
	public static final String PROJECT_JSON_USERNAME = "ProUserName";
	//解析字段
	public static final String PROJECT_RPO_GLOBALVAR = "GlobalVar";
	public static final String PROJECT_RPO_PROINFO = "ProInfo";
	public static final String PROJECT_RPO_PROVERSION = "ProVersion";
	/**
	 * Lower-camel counterpart of PROJECT_RPO_PROVERSION; PROJECT_PROC_VER holds the same string.
	 */
	public static final String PROJECT_RPO_PROVERSION_NEXT = "proVersion";
	public static final String PROJECT_RPO_PRODESC = "ProDesc";
	public static final String PROJECT_RPO_PRONAME = "ProName";
	public static final String PROJECT_RPO_USERNAME = "ProUserName";
	public static final String PROJECT_RPO_PROCHANGE = "ProChange";
	public static final String PROJECT_RPO_PROSTUDIO = "ProStudio";
	public static final String PROJECT_RPO_PROAPPINFOS = "ProAppInfos";
	public static final String PROJECT_RPO_PROAPPEXTEINFOS = "ProAppExteInfos";
	public static final String PROJECT_RPO_VARNAME = "varname";
	public static final String PROJECT_RPO_VARDEF = "vardef";
	public static final String PROJECT_JSON_NAME = "name";
	
	public static final String PROJECT_PROC_CODE = "proCode";
	public static final String PROJECT_PROC_DESC = "proDesc";
	public static final String PROJECT_PROC_NAME = "proName";
	public static final String PROJECT_PROC_FILE = "proc_file";
	public static final String PROJECT_PROC_VER = "proVersion";
	public static final String IPKG_P = "P";

	/**
	 * More lower-camel counterparts, for ProChange and ProStudio.
	 */
	public static final String PROJECT_RPO_PROCHANGE_NEXT = "proChange";
	public static final String PROJECT_RPO_PROSTUDIO_NEXT = "proStudio";
	
	//ipkg解析输入参数
	public static final String PROJECT_RPO_INPUTS = "Inputs";
	


	

}
