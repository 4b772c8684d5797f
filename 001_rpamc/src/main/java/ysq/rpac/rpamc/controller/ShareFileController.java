/*
 * Serves the shared-file REST endpoints: upload, paged listing, delete, single download and batch
 * download. Each endpoint hands its work to ShareFileServiceHelper and wraps the outcome in a
 * CustomApiResult whose data is an ISearchCustomApiResultVO. Caught exceptions become a fail VO
 * carrying either the KDException error code or -1. The two download endpoints turn stored records
 * into attachment URLs through IsearchFileUtils, then write a download record through EsUtils.
 * That record is typed as a studio or an agent download depending on whether the "commtoken"
 * request header is present. The only shared state is the static logger.
 */
package ysq.rpac.rpamc.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiHeaders;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.annotation.OperateFileLog;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.FileQueryVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.ShareFileBatchDownModel;
import ysq.rpac.rpamc.common.model.ShareFileDelModel;
import ysq.rpac.rpamc.common.model.ShareFileModel;
import ysq.rpac.rpamc.common.model.ShareFileSimpleDownModel;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * Registered at the API root; every handler below declares its full "/share/file/..." path.
 */
@ApiController(value = "/", desc = "文件夹")
public class ShareFileController {
	private static final Log log = LogFactory.getLog(ShareFileController.class);

	/**
	 * 上传文件
	 */
	@ApiHeaders({ @ApiHeader(name = "procCode", desc = "procCode", example = "procCode") })
	@ApiPostMapping(value = "/share/file/uploadFile", desc = "上传文件")
	public CustomApiResult<ISearchCustomApiResultVO> uploadFile(@ApiRequestBody ShareFileModel shareFile) {
		// Both validations run before the upload, so an exception from either one skips
		// pyUploadFile and goes straight to the catch blocks.
		try {
			// 参数校验
			ShareFileServiceHelper.validateUploadVO(shareFile);
			ShareFileServiceHelper.validateTags(shareFile);

			// 调用相关接口上传文件
			return ShareFileServiceHelper.pyUploadFile(shareFile);
		} catch (KDException e) {
			CustomApiResult<ISearchCustomApiResultVO> customApiResult = new CustomApiResult<>();
			// The error code travels as a string and must be numeric, because Integer.parseInt
			// turns it into the status code placed in the fail VO.
			ErrorCode errorCode = e.getErrorCode();
			ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(errorCode.getMessage(),
					Integer.parseInt(errorCode.getCode()));
			customApiResult.setData(fileResultVO);
			log.error(errorCode.getMessage());
			return customApiResult;
		} catch (Exception e) {
			CustomApiResult<ISearchCustomApiResultVO> customApiResult = new CustomApiResult<>();
			// Exceptions other than KDException carry no error code, so they are reported with the
			// fixed code -1 and the exception message.
			ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(e.getMessage(), -1);
			customApiResult.setData(fileResultVO);
			log.error(e.getMessage());
			return customApiResult;
		}
	}

	/**
	 * 根据文件名，查询文件列表
	 * 
	 * @param fileName
	 *            文件名
	 * @param upType
	 *            上传方式，user个人/proc流程
	 * @param page
	 *            页码
	 * @param size
	 *            大小
	 */
	@ApiGetMapping("/share/file/fileList")
	public CustomApiResult<ISearchCustomApiResultVO> loadShareFile(@ApiParam("文件名") String fileName,
			@ApiParam("上传方式， user个人/proc流程") String upType, @ApiParam("任务编号") String jobNo,
			@ApiParam("页码") Integer page, @ApiParam("大小") Integer size, @ApiParam("标签") String fileTag) {
		// Callers send a 1-based page, which is shifted to 0-based for the query. For example,
		// page 3 becomes 2 and page 1 becomes 0.
		if (page != null) {
			page = page - 1;
		}
		// Null, zero and negative pages all clamp to 0 after the shift. For example, page 0
		// becomes -1 and is then reset to 0.
		if (page == null || page <= 0) {
			page = 0;
		}
		// A missing or non-positive size falls back to 15, and anything above 100 is capped. For
		// example, size 250 yields 100 and size -5 yields 15.
		if (size == null || size <= 0) {
			size = 15;
		}
		if(size > 100) {
			size = 100;
		}
		try {
			// The normalized page and size travel with the raw filters, and pyLoadFile's result is
			// returned unchanged.
			FileQueryVO queryVO = new FileQueryVO(fileName, upType, jobNo, page, size, fileTag);
			return ShareFileServiceHelper.pyLoadFile(queryVO);
		} catch (Exception e) {
			CustomApiResult<ISearchCustomApiResultVO> customApiResult = new CustomApiResult<>();
			ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(e.getMessage(), -1);
			customApiResult.setData(fileResultVO);
			log.error(e.getMessage());
			return customApiResult;
		}
	}

	@ApiPostMapping(value = "/share/file/deleteFile", desc = "删除文件")
	public CustomApiResult<ISearchCustomApiResultVO> deleteShareFile(@ApiRequestBody ShareFileDelModel fileDel) {
		// Only KDException is caught here, so other exceptions leave the method. Success is built
		// with CustomApiResult.success, while failure returns a plain result that holds only the
		// fail VO.
		CustomApiResult<ISearchCustomApiResultVO> customApiResult = new CustomApiResult<>();
		try {
			ShareFileServiceHelper.shareFileDelete(fileDel);
		} catch (KDException e) {
			ErrorCode errorCode = e.getErrorCode();
			ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(errorCode.getMessage(),
					Integer.parseInt(errorCode.getCode()));
			customApiResult.setData(fileResultVO);
			log.error(errorCode.getMessage());
			return customApiResult;
		}
		return CustomApiResult.success(ISearchCustomApiResultVO.ok());
	}

	/**
	 * 下载文件
	 */
	@ApiGetMapping(value = "/share/file/download", desc = "下载文件")
	public CustomApiResult<ISearchCustomApiResultVO> downloadShareFile(
			@ApiParam("上传方式， user个人/proc流程") String upType,
			@ApiParam(value = "文件名,待后缀名会区分后缀搜索", required = true) String fileName,
			@ApiParam("任务编号") String jobNo,
			@ApiParam(value = "是否最新版本, 默认true", required = true) String isLaster) {
		// The query parameters are copied into the single-download model; isLaster is passed on as
		// the raw string.
		ShareFileSimpleDownModel simpleDown = new ShareFileSimpleDownModel();
		simpleDown.setFileName(fileName);
		simpleDown.setUpType(upType);
		simpleDown.setJobNo(jobNo);
		simpleDown.setIsLaster(isLaster);
		CustomApiResult<ISearchCustomApiResultVO> customApiResult = new CustomApiResult<>();
		try {
			// When no record matches, the request fails as "file not exist" and no download record
			// is written.
			DynamicObject shareFile = ShareFileServiceHelper.queryOneFile(simpleDown);
			if (null == shareFile) {
				ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode());
				customApiResult.setData(fileResultVO);
				return customApiResult;
			}

			Map<String, String> file = new HashMap<>(); // 文件
			// The URL is resolved from the "ysq_rpa_sfile" attachment of the record id. The map is
			// filled before the URL is checked, but it is only returned when the URL is non-empty.
			String oneAttachments = IsearchFileUtils.getOneAttachments("ysq_rpa_sfile", shareFile.getLong("id")); // url地址
			file.put("fileName", shareFile.getString("ysq_file_name"));
			file.put("url", oneAttachments);

			// A missing URL yields a "file not exist" failure, yet execution still falls through
			// to write the download record below.
			if (StringUtils.isNotEmpty(oneAttachments)) {
				customApiResult.setData(ISearchCustomApiResultVO.success(file));
			} else {
				ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode());
				customApiResult.setData(fileResultVO);
			}

			// 记录es
			String commToken = (String) ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
			// With no commtoken header, the call counts as a studio download: no process is
			// attached, and the file's own agent alias is used.
			if (StringUtils.isEmpty(commToken)) { // 工作室中调用软件工作室访问的
				EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"),
						OperateFileLog.Type.STUDIO_DOWNLOUD.getType(), null, UserUtils.getCurrUserId(),
						shareFile.getLong("ysq_org_id"), shareFile.getString("ysq_agent_alias"));
			} else { // 智能体中访问的
				// When the token resolves to no agent, a placeholder agent carrying the file's
				// stored alias keeps the record's alias filled.
				CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commToken);
				if (null == agent) {
					agent = new CdaAgentVO();
					agent.setAgentAlias(shareFile.getString("ysq_agent_alias"));
				}

				// The job is looked up by the jobNo query parameter. When none matches, the new
				// process object goes to EsUtils with its name and code left unset.
				QFilter jobNoFilter = new QFilter("ysq_job_no", "=", jobNo);
				DynamicObject job = BusinessDataServiceHelper.loadSingle("ysq_rpa_job",
						YsqRpaJobConstant.selAllFileds(), new QFilter[] { jobNoFilter });

				DynamicObject process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
				if (job != null) {
					process.set("ysq_proc_name", job.get("ysq_proc_name"));
					process.set("ysq_proc_code", job.get("ysq_proc_code"));
				}
				EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"),
						OperateFileLog.Type.AGENT_DOWNLOUD.getType(), process, UserUtils.getCurrUserId(),
						shareFile.getLong("ysq_org_id"), agent.getAgentAlias());
			}
		} catch (KDException e) {
			// The client receives the KDException message along with its numeric code. Other
			// exception types leave the method uncaught.
			customApiResult.setData(
					ISearchCustomApiResultVO.fail(e.getMessage(), Integer.parseInt(e.getErrorCode().getCode())));
		}
		return customApiResult;
	}

	/**
	 * 批量下载文件
	 */
	@ApiGetMapping(value = "/share/file/batchDownload", desc = "批量下载文件")
	public CustomApiResult<ISearchCustomApiResultVO> batchDownloadShareFile(
			@ApiParam("上传方式， user个人/proc流程") String upType,
			@ApiParam(value = "文件名,待后缀名会区分后缀搜索", required = true) String fileName,
			@ApiParam("任务编号") String jobNo, @ApiParam("文件标签，逗号分隔，最多5个") String fileTag) {
		ShareFileBatchDownModel batchDown = new ShareFileBatchDownModel();
		// Lower-casing happens before the try block, so fileName must be non-null here.
		batchDown.setFileName(fileName.toLowerCase());
		batchDown.setUpType(upType);
		batchDown.setJobNo(jobNo);
		batchDown.setFileTag(fileTag);
		CustomApiResult<ISearchCustomApiResultVO> customApiResult = new CustomApiResult<>();
		try {
			// Only an empty array short-circuits to "file not exist", and in that case no download
			// record is written.
			DynamicObject[] shareFileList = ShareFileServiceHelper.queryFileList(batchDown);
			if (shareFileList.length == 0) {
				ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode());
				customApiResult.setData(fileResultVO);
				return customApiResult;
			}

			// The header and the job lookup are read once and shared by every file in the loop.
			// The token check, by contrast, repeats for each file.
			String commToken = (String) ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");
			List<Map<String, String>> urls = new ArrayList<>();

			QFilter jobNoFilter = new QFilter("ysq_job_no", "=", jobNo);
			DynamicObject job = BusinessDataServiceHelper.loadSingle("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(),
					new QFilter[] { jobNoFilter });
			// Files without a URL are left out of the response but are still recorded. For
			// example, three matches with one missing attachment return two URLs and write three
			// records.
			for (DynamicObject shareFile : shareFileList) {
				Map<String, String> file = new HashMap<>(); // 文件
				String oneAttachments = IsearchFileUtils.getOneAttachments("ysq_rpa_sfile", shareFile.getLong("id")); // url地址
				if (StringUtils.isNotEmpty(oneAttachments)) {
					file.put("fileName", shareFile.getString("ysq_file_name"));
					file.put("url", oneAttachments);
					urls.add(file);
				}
				// 记录es
				if (StringUtils.isEmpty(commToken)) { // 工作室中调用软件工作室访问的
					EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"),
							OperateFileLog.Type.STUDIO_DOWNLOUD.getType(), null, UserUtils.getCurrUserId(),
							shareFile.getLong("ysq_org_id"), shareFile.getString("ysq_agent_alias"));
				} else { // 智能体中访问的
					CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commToken);
					if (null == agent) {
						agent = new CdaAgentVO();
						agent.setAgentAlias(shareFile.getString("ysq_agent_alias"));
					}

					DynamicObject process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
					if (job != null) {
						process.set("ysq_proc_name", job.get("ysq_proc_name"));
						process.set("ysq_proc_code", job.get("ysq_proc_code"));
					}
					EsUtils.addFileEsIndex(shareFile.getLong("id"), shareFile.getString("ysq_file_name"),
							OperateFileLog.Type.AGENT_DOWNLOUD.getType(), process, UserUtils.getCurrUserId(),
							shareFile.getLong("ysq_org_id"), agent.getAgentAlias());
				}
			}
			// The batch succeeds when at least one URL was resolved, and fails as "file not exist"
			// when none were.
			if (urls.size() > 0) {
				customApiResult.setData(ISearchCustomApiResultVO.success(urls));
			} else {
				ISearchCustomApiResultVO fileResultVO = ISearchCustomApiResultVO.fail(
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCodeMsg(),
						ResultStatusEnums.RPA_SHARE_FILE_NOEXIST.getCode());
				customApiResult.setData(fileResultVO);
			}
		} catch (KDException e) {
			customApiResult.setData(
					ISearchCustomApiResultVO.fail(e.getMessage(), Integer.parseInt(e.getErrorCode().getCode())));
		}
		return customApiResult;
	}

}
