package com.vm.zebravpn.core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Test-only shadow of VpnService.Builder, a stand-in for the TUN: establish()
 * hands the service the read end of ParcelFileDescriptor.createPipe(); what a
 * test writes to {@link #tun} is what the service reads as packets from the
 * phone. The service's own writes to this fd fail and are dropped.
 * Use: @Config(shadows = ShadowVpnBuilder.class).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder
{
    public static OutputStream tun;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException
    {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        tun = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
        return pipe[0];
    }
}
