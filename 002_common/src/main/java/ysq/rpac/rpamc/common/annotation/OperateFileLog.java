/*
 * Runtime-retained marker for classes and methods that records a file operation: a required Type
 * naming the action on agent, studio or page files, and an optional Desc that defaults to UNKNOWN.
 * Each enum constant stores a Chinese label fixed at construction and returned by its getter, so
 * code reading the annotation by reflection gets both the constant and its text.
 */
package ysq.rpac.rpamc.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OperateFileLog {

	Type type();

	public enum Type{
		AGENT_DOWNLOUD("机器人下载"),
		STUDIO_DOWNLOUD("设计器下载"),
		PAGE_DOWNLOUD("页面下载"),

		AGENT_DELETE("机器人删除"),
		STUDIO_DELETE("设计器删除"),
		PAGE_DELETE("页面删除"),


		AGENT_RECOVER("机器人覆盖"),
		STUDIO_RECOVER("设计器覆盖"),

		PAGE_UPLOAD("页面上传"),
		AGENT_UPLOAD("机器人上传"),
		STUDIO_UPLOAD("设计器上传"),

		CLEAN("清理");
		String type;
		Type(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	Desc desc() default Desc.UNKNOWN;

	public enum Desc{
		USER("用户"),STUDIO("使用设计器"),AGENT("使用机器人运行流程"),
		HAND_MOVEMENT("手动"),
		UPLOAD("上传"),
		DOWNLOAD("下载"),
		RECOVER("覆盖"),
		DELETE("删除文件"),
		CLEAN("清理文件"),

		UNKNOWN("unknown");

		String desc;
		Desc(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}



}
