/*
 * Not a stand-in but the guard beside them: the test JVM's security manager (surefire's argLine,
 * -Djava.security.manager), which refuses any connection or datagram to 203.0.113.10, the address
 * the code names as its default server. The launcher falls back to that server whenever the
 * catalogue cannot be had (a test without the HTTPS stand-in), and then queries its status; here
 * the query ends in a SecurityException, which SampServerQuery reports as offline. Everything
 * else is allowed.
 */
package com.norrevik.mobile.stubs;

import java.net.SocketPermission;
import java.security.Permission;

public final class DefaultServerGuard extends SecurityManager {
    private static final String DEFAULT_SERVER = "203.0.113.10";

    @Override
    public void checkPermission(Permission permission) {
        String name = permission.getName();
        if (permission instanceof SocketPermission
                && (name.equals(DEFAULT_SERVER) || name.startsWith(DEFAULT_SERVER + ":"))) {
            throw new SecurityException("Nothing is sent to " + DEFAULT_SERVER + " from here");
        }
    }

    @Override
    public void checkPermission(Permission permission, Object context) {
        checkPermission(permission);
    }
}
