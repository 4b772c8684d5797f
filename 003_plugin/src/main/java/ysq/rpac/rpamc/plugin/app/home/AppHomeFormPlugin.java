/*
 * Starts the schedule through Source2AppServiceHelper each time the home form is about to bind its
 * data; the plugin keeps no state of its own.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.common.servicehelper.Source2AppServiceHelper;

/**
 *  首页插件
 */
public class AppHomeFormPlugin extends AbstractFormPlugin {

  private static Log log = LogFactory.getLog(AppHomeFormPlugin.class);

  @Override
  public void beforeBindData(EventObject e) {
    // The base binding runs first, then the schedule is started.
    super.beforeBindData(e);
    // 首页加载时启动定时器
    Source2AppServiceHelper.startSchedule();
  }
}
