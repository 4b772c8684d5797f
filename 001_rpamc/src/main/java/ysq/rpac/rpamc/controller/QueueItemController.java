/*
 * Serves open-API endpoints under /queue/item that list, add, pop, delete and update queue items.
 * Each endpoint first resolves the caller as a CdaAgentVO. With a commtoken header,
 * checkCommonToken must map the token to an agent. Without one, a studio agent scoped to the
 * current request's organization is built. The agent and the request data then go to the matching
 * QueueItemServiceHelper method. A KDException becomes a failure payload carrying the error's code
 * and message, but the outer result is still returned normally.
 */
package ysq.rpac.rpamc.controller;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.springframework.web.bind.annotation.RequestParam;

import ysq.rpac.rpamc.common.enums.ItemQueueStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.queueItems.AddQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.DeleteQueueItemVO;
import ysq.rpac.rpamc.common.model.queueItems.QueueItemQueryVO;
import ysq.rpac.rpamc.common.model.queueItems.UpdateQueueItemVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.QueueItemServiceHelper;

@ApiController(value = "/queue/item", desc = "数据项")
public class QueueItemController {

    private static Log log = LogFactory.getLog(QueueItemController.class);
    /**
     * Lists items matching the query for the resolved agent. This is the only endpoint that
     * rewrites its input before delegating.
     */
    @ApiPostMapping("/listQueueItem")
    public CustomApiResult<ISearchApiResultVO> listQueueItem(@ApiParam("数据项") QueueItemQueryVO query) {
    	
		// A commtoken header identifies a robot caller; its absence means a studio user calling
		// within a logged-in request context.
		String commtoken = (String) ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");// 请求头
		CdaAgentVO agent =new CdaAgentVO();
		// isNotEmpty treats both null and "" as absent, so an empty header falls through to the
		// studio branch.
		if(ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			// An unrecognised token is reported as a successful call carrying a failure payload
			// (ROBOTNONE, code 1), so clients must check the payload code rather than the call
			// status.
			if(null==agent) {
				return CustomApiResult.success(ISearchApiResultVO.fail(BaseVO.ROBOTNONE,1));
			}
		}else {
			// Without a token the agent carries only the current organization and the "studio"
			// type, so the helper scopes the query by organization.
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
        
        // The client value "succ" is replaced with the SUCC enum's stored code; every other status
        // is passed through unchanged. For example, status "succ" becomes
        // ItemQueueStatusEnums.SUCC.getCode(), while status "fail" stays "fail".
        if (StringUtils.isNotBlank(query.getStatus()) && "succ".equals(query.getStatus())) {
        	query.setStatus(ItemQueueStatusEnums.SUCC.getCode());
        }
        
        CustomApiResult CustomApiResult = new CustomApiResult();
        try {
            CustomApiResult.setData(QueueItemServiceHelper.listQueueItem(query,agent));
        }catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            // Integer.parseInt requires the error code to be numeric. A non-numeric code throws
            // NumberFormatException from inside this catch block.
            CustomApiResult.setData(ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
            log.error(errorCode.getMessage());
        }
        return CustomApiResult;
    }
    
    /**
     * Adds one queue item for the resolved agent. Caller resolution and error mapping follow the
     * same steps as listQueueItem.
     */
    @ApiPostMapping("/addQueueItem")
    public CustomApiResult<ISearchCustomApiResultVO> addQueueItem(@ApiParam("数据项") AddQueueItemVO queueItem) {
		String commtoken = (String) ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");// 请求头
		CdaAgentVO agent =new CdaAgentVO();
		if(ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if(null==agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE,1));
			}
		}else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
        CustomApiResult CustomApiResult = new CustomApiResult();
        try {
            CustomApiResult.setData(QueueItemServiceHelper.addQueueItem(queueItem,agent));
        }catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            CustomApiResult.setData(ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
            log.error(errorCode.getMessage());
        }
        return CustomApiResult;
    }
    
    /**
     * Pops an item from the named queue. queueName is required and validated as non-blank and 2 to
     * 64 characters long. jobNo and procCode are passed through unchecked, in the order queueName,
     * agent, jobNo, procCode.
     */
    @ApiGetMapping("/popQueueItem")
    public CustomApiResult<ISearchCustomApiResultVO> popQueueItem(@ApiParam(value = "队列名", required = true) @Valid @NotBlank @Length(min = 2, max = 64) @RequestParam String queueName,
    		@ApiParam("jobNo") @RequestParam String jobNo,
    		@ApiParam("procCode") @RequestParam String procCode) {
		String commtoken = (String) ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");// 请求头
		CdaAgentVO agent =new CdaAgentVO();
		if(ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if(null==agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE,1));
			}
		}else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
        CustomApiResult CustomApiResult = new CustomApiResult();
        try {
            CustomApiResult.setData(QueueItemServiceHelper.popQueueItem(queueName,agent,jobNo,procCode));
        }catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            CustomApiResult.setData(ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
            log.error(errorCode.getMessage());
        }
        return CustomApiResult;
    }
    
    /**
     * Deletes the items described by the request body for the resolved agent. Failures are mapped
     * as in the other endpoints.
     */
    @ApiPostMapping("/deleteQueueItem")
    public CustomApiResult<ISearchCustomApiResultVO> deleteQueueItem(@ApiParam("数据项") DeleteQueueItemVO deleteQueueItemVo) {
		String commtoken = (String) ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");// 请求头
		CdaAgentVO agent =new CdaAgentVO();
		if(ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if(null==agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE,1));
			}
		}else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
        CustomApiResult CustomApiResult = new CustomApiResult();
        try {
            CustomApiResult.setData(QueueItemServiceHelper.deleteQueueItem(deleteQueueItemVo,agent));
        }catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            CustomApiResult.setData(ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
            log.error(errorCode.getMessage());
        }
        return CustomApiResult;
    }
    
    /**
     * Updates a queue item for the resolved agent. The token check, studio fallback and
     * KDException mapping match the other four endpoints.
     */
    @ApiPostMapping("/updateQueueItem")
    public CustomApiResult<ISearchCustomApiResultVO> updateQueueItem(@ApiParam("数据项") UpdateQueueItemVO updateQueueItemVo) {
		String commtoken = (String) ServiceApiContext.getRequest().getRequestHeaders().get("commtoken");// 请求头
		CdaAgentVO agent =new CdaAgentVO();
		if(ObjectUtils.isNotEmpty(commtoken)) {
			agent = AgentServiceHelper.checkCommonToken(commtoken);
			if(null==agent) {
				return CustomApiResult.success(ISearchCustomApiResultVO.fail(BaseVO.ROBOTNONE,1));
			}
		}else {
			agent.setOrgFid(RequestContext.get().getOrgId());
			agent.setAgentType("studio");
		}
		
        CustomApiResult CustomApiResult = new CustomApiResult();
        try {
            CustomApiResult.setData(QueueItemServiceHelper.updateQueueItem(updateQueueItemVo,agent));
        }catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            CustomApiResult.setData(ISearchCustomApiResultVO.fail(errorCode.getMessage(), Integer.parseInt(errorCode.getCode())));
            log.error(errorCode.getMessage());
        }
        return CustomApiResult;
    }
}
