/*
 * Shared string keys for reading ipkg project packages: file names inside the package, keys of the
 * Project.pro info block, and two spellings of the signing fields. SING_FIELD_ constants use
 * capitalized names while SING_ANALY_ constants use lower-camel names for the same concepts, so a
 * caller must pick the set that matches the source it reads.
 */
package ysq.rpac.rpamc.common.constant;

public class IpkgConstant {

	/**
	 * The private constructor keeps the class a holder of constants only; it is never
	 * instantiated.
	 */
	private IpkgConstant() {}

 	public static final String PROJECT_JSON = "Project.json";
 	public static final String PROJECT_PRO = "Project.pro";
 	public static final String PROJECT_PRO_PROINFO = "ProInfo";
 	public static final String PROJECT_PRO_PRONAME = "ProName";
 	public static final String PROJECT_PRO_PROVERSION = "ProVersion";
 	public static final String PROJECT_PRO_PROCHANGE = "ProChange";
 	public static final String PROJECT_PRO_PROSTUDIO = "ProStudio";
 	/**
 	 * Same text as SING_FIELD_FILESIZE, so either constant yields the same key.
 	 */
 	public static final String PROJECT_PRO_FILESIZE = "FileSize";
 	public static final String PROJECT_FILE_TYPE = "ProFileType";
 	public static final String PROJECT_FILE_CONTENT = "ProFileContent";
 	/**
 	 * Holds the same string as SING_FIELD_PROAPPINFOS.
 	 */
 	public static final String PROJECT_PRO_APP_INFOS = "ProAppInfos";
 	
 	public static final String MAIN_PY_NAME = "Main.py";
 	
 	//表单字段
 	public static final String SING_FIELD_PROAPPINFOS = "ProAppInfos";
 	/**
 	 * Capitalized field names; each has a lower-camel twin further down, e.g. AppType here and
 	 * appType in SING_ANALY_APPTYPE.
 	 */
 	public static final String SING_FIELD_APPTYPE = "AppType";
 	public static final String SING_FIELD_DEVCOMCODE = "DevComCode";
 	public static final String SING_FIELD_APPSN = "AppSn";
 	public static final String SING_FIELD_ISOPENSOURCE = "IsOpenSource";
 	public static final String SING_FIELD_FILESIZE = "FileSize";
 	public static final String SING_FIELD_PROCHANGE = "ProChange";
 	public static final String SING_FIELD_PROVERSION = "ProVersion";
 	public static final String SING_FIELD_SIGNCODE = "SignCode";
 	public static final String SING_FIELD_APPNAME = "AppName";
 	public static final String SING_FIELD_DEVCOMNAME = "DevComName";
 	public static final String SING_FIELD_PRODUCTTYPE = "ProductType";
 	public static final String SING_FIELD_PERMITCODE = "PermitCode";
 	public static final String SING_FIELD_PERMITGROUPNUMBER = "PermitGroupNumber";
 	public static final String SING_FIELD_APPDESC = "AppDesc";
 	
 	//签名验证字段 
 	public static final String SING_ANALY_PROAPPINFOS = "proAppInfos";
 	public static final String SING_ANALY_APPTYPE = "appType";
 	public static final String SING_ANALY_DEVCOMCODE = "devComCode";
 	public static final String SING_ANALY_APPSN = "appSn";
 	public static final String SING_ANALY_ISOPENSOURCE = "isOpenSource";
 	public static final String SING_ANALY_FILESIZE = "fileSize";
 	public static final String SING_ANALY_PROCHANGE = "proChange";
 	public static final String SING_ANALY_PROVERSION = "proVersion";
 	public static final String SING_ANALY_SIGNCODE = "signCode";
 	/**
 	 * Only the lower-camel set has this extension-info key; there is no SING_FIELD_ counterpart in
 	 * this class.
 	 */
 	public static final String SING_ANALY_PROAPPEXTEINFOS = "proAppExteInfos";
 	
 	//签名获取字段
 	public static final String SING_ANALY_APPNAME = "appName";
 	public static final String SING_ANALY_DEVCOMNAME = "devComName";
 	public static final String SING_ANALY_PRODUCTTYPE = "productType";
 	public static final String SING_ANALY_PERMITCODE = "permitCode";
 	public static final String SING_ANALY_PERMITGROUPNUMBER = "permitGroupNumber";
 	public static final String SING_ANALY_APPDESC = "appDesc";
 	
 	//流程文件 mainPy验证内容
 	public static final String MAIN_PY_MD5 = "mainPyMd5";
 	/**
 	 * Keys named for a checksum and a size of the MAIN_PY_NAME file.
 	 */
 	public static final String MAIN_PY_SIZE = "mainPySize";
 	
 	/**
 	 * Underscore separator named after the AppSn field.
 	 */
 	public static final String SING_FIELD_APPSN_SPLIT = "_";
 	
 	//是否开源选项
 	public static final String IS_OPEN_YES = "yes";
 	/**
 	 * Lowercase option values, identical to the open-source yes/no strings in
 	 * YsqAppCenterConstant.
 	 */
 	public static final String IS_OPEN_NO = "no";


}
