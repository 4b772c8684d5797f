/*
 * Declares RPA operations: listing processes, robots and parameters, adding tasks and schedules,
 * querying task status, and reading and checking ipkg packages, all using untyped maps for input
 * and output.
 */
package ysq.rpac.rpamc.api.oapi;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public interface RpaService {
	public List<Map<String,Object>> getProcessList(Map<String, Object> info);
	public String addTask(Map<String, Object> info);
	/**
	 * Only this method declares reflection exceptions, so its callers must handle
	 * InvocationTargetException and IllegalAccessException.
	 */
	public List<Map<String,Object>> getRobotList(Map<String, Object> info)throws InvocationTargetException, IllegalAccessException ;
	public List<Map<String,Object>> getParams(Map<String, Object> info);
	public Map<String,Object> getTaskStatus(Map<String, Object> info);
	public Map<String,Object> readIpkgFile(InputStream fileInputStream);
	public Map<String,Object> checkIpkgIntact(Map<String, Object> project);
	public Map<String,Object> checkStandIpkg(Map<String, Object> project);
	public Map<String,Object> addSch(Map<String, Object> params);
}
