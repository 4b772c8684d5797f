// Stand-in for the host platform: registered services ("service.<interface>" in the metadata).
package kd.bos.service;

import host.Metadata;
import host.Plugins;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        String impl = Metadata.get("service." + type.getName());
        return type.cast(Plugins.create(impl == null ? type.getName() : impl));
    }
}
