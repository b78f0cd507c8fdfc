/*
 * start and stop may be called repeatedly. stop interrupts the thread and forgets it, and the
 * thread checks isCurrent around each probe, so a stopped test goes quiet even if the interrupt
 * lands during a blocking HTTP call. Any response code counts as success; only an exception counts
 * as failure.
 */
package com.vm.zebravpn.core;

import com.vm.zebravpn.ui.Contents;

import java.net.HttpURLConnection;
import java.net.URL;

/** While started, fetches Contents.TEST_URL every 30 s (first after 5 s) and reports the result to the VPN's listeners. */
public class TunnelSelfTest implements Runnable
{
    /**
     * Guarded by this object's lock. It is null while stopped.
     */
    private Thread m_Thread;

    public synchronized void start()
    {
        // A second start while one is running is ignored.
        if (m_Thread != null)
            return;
        m_Thread = new Thread(this, "TunnelSelfTest");
        // A daemon thread does not keep the process alive on its own.
        m_Thread.setDaemon(true);
        m_Thread.start();
    }

    public synchronized void stop()
    {
        if (m_Thread != null) {
            m_Thread.interrupt();
            m_Thread = null;
        }
    }

    private synchronized boolean isCurrent()
    {
        // Returns false to a thread that has been stopped, or replaced by a later start.
        return m_Thread == Thread.currentThread();
    }

    public void run()
    {
        long wait = 5000; // the first check once the fresh tunnel has settled
        while (isCurrent()) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
            wait = 30000;
            boolean ok;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(Contents.TEST_URL).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.getResponseCode();
                conn.disconnect();
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            // A probe that finishes after stop is dropped, so a stopped test reports nothing more.
            if (!isCurrent())
                return;
            LocalVpnService.post(2, ok ? Contents.VPN_STATUSSUCCESS : Contents.VPN_STATUSFAILURE, false);
        }
    }
}
