/*
 * Background task started by AppSchOnePopPlugin.onProgress. Under the given request context it
 * sleeps 5 s, adds 5 and writes the value into the page cache of the given page id. Starting at
 * 10, it writes 15, 20, ... and reaches 100 after 18 steps, about 90 s. It stops early and writes
 * "0" when the shared run flag is "false".
 */
package ysq.rpac.rpamc.plugin.app;

import kd.bos.context.RequestContext;
import kd.bos.mvc.cache.PageCache;

import org.apache.commons.lang3.StringUtils;

class SchOnePop implements Runnable {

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
     * The form thread's context and page id are captured here because run executes on a new
     * thread.
     */
    public SchOnePop(RequestContext rc, String pageId) {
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
        int progress = 10;
        while (progress < 100) {
            try {
                // 模拟耗时
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // With the interrupt flag set again, every later sleep throws at once, so the
                // remaining steps run without delay.
                e.printStackTrace();
                // 重置中断状态
                Thread.currentThread().interrupt();
            }
            progress += 5;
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
        // A blank flag counts as running; only "false" ends the loop.
        return StringUtils.isNotBlank(startProgress) && startProgress.equals("false");
    }
}
