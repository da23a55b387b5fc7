/*
 * Serves as the plugin entry point. onPluginLoaded records the context, router and plugin info,
 * fills a fresh class-to-object map through AVMPMethodRegistrar, and then loads the named native
 * library. getInterface reads that map afterwards, so it must not be called with a non-null class
 * before loading.
 */
package com.alibaba.wireless.security.avmpplugin;

import android.content.Context;

import com.alibaba.wireless.security.framework.IRouterComponent;
import com.alibaba.wireless.security.framework.ISGPluginInfo;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.initialize.ISecurityGuardPlugin;

import java.util.HashMap;

public class SecurityGuardAVMPPlugin implements ISecurityGuardPlugin {

    private HashMap interfaceMap = null;
    private Context context = null;
    private ISGPluginInfo pluginInfo = null;
    private IRouterComponent router = null;

    @Override
    public Context getContext() {
        return context;
    }

    public Object getInterface(Class clazz) {
        if (clazz == null) {
            return null;
        } else {
            // interfaceMap is null until onPluginLoaded runs, so a non-null lookup before then throws
            // NullPointerException.
            Object result = interfaceMap.get(clazz);
            if (result != null) {
                // An entry that is not an instance of the requested class gives null instead, so
                // callers can cast the result without a ClassCastException.
                if (clazz.isAssignableFrom(result.getClass())) {
                    return result;
                }
            }
            return null;
        }
    }

    @Override
    public IRouterComponent getRouter() {
        return this.router;
    }

    public ISGPluginInfo getSGPluginInfo() {
        return this.pluginInfo;
    }

    public IRouterComponent onPluginLoaded(Context context, IRouterComponent router, ISGPluginInfo pluginInfo, String libraryName, Object... args) {
        this.router = router;
        this.context = context;
        this.pluginInfo = pluginInfo;
        // A new map on each call drops any entries registered by an earlier load.
        this.interfaceMap = new HashMap();
        (new AVMPMethodRegistrar()).register(this.interfaceMap, this);

        try {
            System.loadLibrary(libraryName);
        } catch (Throwable e) {
            AVMPLog.logError(e.toString());
            throw new SecException(103);
        }

        AVMPLog.logInfo("Inside SecurityGuardAVMPPlugin.initialize");
        return router;
    }
}
