// Stand-in for the host framework's plug-in info, which the plug-in only keeps and hands back.
package com.alibaba.wireless.security.framework;

public interface ISGPluginInfo {
}
