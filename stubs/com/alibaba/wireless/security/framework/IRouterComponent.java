// Stand-in for the host framework's router, which the plug-in only keeps and hands back.
package com.alibaba.wireless.security.framework;

public interface IRouterComponent {
}
