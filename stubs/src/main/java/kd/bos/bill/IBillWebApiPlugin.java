// Stand-in for the host platform: web API plug-in of a bill (kd.bos.bill); the host calls doCustomService for its routes.
package kd.bos.bill;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {

    String getVersion();

    ApiResult doCustomService(WebApiContext ctx);
}
