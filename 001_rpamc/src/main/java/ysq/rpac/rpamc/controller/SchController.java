/*
 * Returns the URL of a file attached to a job's run parameter. The job is loaded by id. If it
 * references a schedule, the schedule's attachment named paramName takes priority. Otherwise, or
 * if the schedule has no such file, the job's own attachment with that name is used. An empty
 * string is returned when neither exists.
 */
package ysq.rpac.rpamc.controller;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.springframework.web.bind.annotation.RequestParam;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;

@ApiController(value = "/sch", desc = "调度")
public class SchController {
	private static Log log = LogFactory.getLog(SchController.class);
	@ApiGetMapping(value = "/getSchFile", desc = "获取调度的运行参数的文件")
	public CustomApiResult<ISearchCustomApiResultVO> getSchFile(@ApiParam("jobId") @RequestParam Long jobId,
			@ApiParam("paramName") @RequestParam String paramName) {
		CustomApiResult customApiResult = new CustomApiResult();
		QFilter[] procVerfilterArr = new QFilter[] { new QFilter("id", "=", jobId) };
		// jobId must name an existing job, because the result is read on the next line without a
		// null check.
		DynamicObject job = QueryServiceHelper.queryOne("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), procVerfilterArr);
		Long schId=job.getLong("ysq_sch_fid");
		// Both a null and a zero schedule id count as "no schedule". For example, ysq_sch_fid 0
		// goes straight to the job-only lookup.
		if(null!=schId&&0!=schId) {
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule", schId, paramName);
			if (attachments.size() > 0) {
				// When several attachments share paramName, only the first one's url is returned.
				customApiResult.setData(attachments.get(0).get("url").toString());
			}else {
				// The schedule has no file for this parameter, so the job's own attachment is the
				// fallback.
				List<Map<String, Object>> jobAttachments = AttachmentServiceHelper.getAttachments("ysq_rpa_job", jobId, paramName);
				if (jobAttachments.size() > 0) {
					customApiResult.setData(jobAttachments.get(0).get("url").toString());
				}else {
					customApiResult.setData("");
				}
			}
		}else {
			List<Map<String, Object>> jobAttachments = AttachmentServiceHelper.getAttachments("ysq_rpa_job", jobId, paramName);
			if (jobAttachments.size() > 0) {
				customApiResult.setData(jobAttachments.get(0).get("url").toString());
			}else {
				// An empty string, rather than null, signals to the client that no file was found.
				customApiResult.setData("");
			}
		}
		
		return customApiResult;
	}
}
