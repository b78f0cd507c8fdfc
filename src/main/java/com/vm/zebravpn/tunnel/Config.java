/*
 * Abstract base for tunnel settings; it holds only the public server socket address.
 */
package com.vm.zebravpn.tunnel;

import java.net.InetSocketAddress;

public abstract class Config
{
    public InetSocketAddress ServerAddress;
}
