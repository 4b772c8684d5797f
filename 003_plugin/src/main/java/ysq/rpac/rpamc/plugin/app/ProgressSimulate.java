/*
 * Simulates progress in the background: under the given request context it adds 1 every 800 ms and
 * writes the value into the page cache of the given page id. It stops at 100, or sooner when the
 * run flag reads "false". Its keys equal AppSchOnePopPlugin's cache keys by string value, so both
 * share entries.
 */
package ysq.rpac.rpamc.plugin.app;

import kd.bos.context.RequestContext;
import kd.bos.mvc.cache.PageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 模拟进度条推进的后台任务
 */
class ProgressSimulate implements Runnable {

    private static String PROGRESS = "cache_progress_value";
    /**
     * 缓存key名称
     */
    private static final String CACHE_PROGRESS_IS_RUN = "cache_progress_is_run";
    /**
     * 传递过来的上下文
     */
    private RequestContext rc;

    String pageId;

    /**
     * run installs rc on the worker thread before any page-cache access.
     */
    public ProgressSimulate(RequestContext rc, String pageId) {
        this.rc = rc;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        //设置上下文
        RequestContext.set(rc);
        //执行任务
        doTask();
    }

    /**
     * 执行任务
     */
    private void doTask() {
        int progress = 0;
        while (progress < 100) {
            try {
                // 模拟耗时
                Thread.sleep(800);
            } catch (InterruptedException e) {
                // With the interrupt flag restored, each later sleep throws at once, so the loop
                // counts quickly to 100 instead of ending.
                e.printStackTrace();
                // 重置中断状态
                Thread.currentThread().interrupt();
            }
            progress += 1;
            // 请注意这里，使用pageId作为key
            PageCache pageCache = new PageCache(pageId);
            pageCache.put(PROGRESS, String.valueOf(progress));
            // 判断是否停止进度条
            if (isStop(pageCache)) {
                // 进度条初始化为0
                pageCache.put(PROGRESS, "0");
                break;
            }
        }
    }

    /**
     * 是否停止进度条
     *
     * @param pageCache
     */
    private boolean isStop(PageCache pageCache) {
        String startProgress = pageCache.get(CACHE_PROGRESS_IS_RUN);
        // Only the exact text "false" stops the loop; a missing or "true" flag keeps it running.
        return StringUtils.isNotBlank(startProgress) && startProgress.equals("false");
    }

}
