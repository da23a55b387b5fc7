// Stand-in for the host framework's plug-in type.
package com.alibaba.wireless.security.open.initialize;

import android.content.Context;

import com.alibaba.wireless.security.framework.IRouterComponent;

public interface ISecurityGuardPlugin {

    Context getContext();

    IRouterComponent getRouter();
}
