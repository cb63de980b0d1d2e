/*
 * Binds the C library "c" through JNA once, in a static initializer, and exposes open, ioctl,
 * read, write, close, perror and errno as instance methods. If loading fails, the error is printed
 * and cLib stays null. isValid() then returns false, and every wrapper dereferences cLib, so
 * callers depend on isValid() first.
 */
package com.lorvidex.vcom.i2c;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.nio.ByteBuffer;

public class LinuxCLib {

    private static ILinuxCLib cLib = null;
    static {
        try {
            cLib = Native.loadLibrary("c", ILinuxCLib.class);
        }
        catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public interface ILinuxCLib extends Library {

        int ioctl(int filedes, int request, int arg);
        int open(String pathname, int flags);
        int close(int filedes);
        NativeLong write(int fd, ByteBuffer buf, NativeLong count);
        NativeLong read(int fd, ByteBuffer buf, NativeLong count);
        void perror(String s);

    }

    public int open(String pathname, int flags) {
        return cLib.open(pathname, flags);
    }

    public int ioctl(int _fd, int request, int arg) {
        return cLib.ioctl(_fd, request, arg);
    }

    public int read(int _fd, byte[] data, int len) {
        // The caller's array is wrapped rather than copied, so the native read fills data
        // directly; the result is the native byte count, or negative on failure.
        return cLib.read(_fd, ByteBuffer.wrap(data), new NativeLong(len)).intValue();
    }

    public int write(int _fd, byte[] data, int len) {
        return cLib.write(_fd, ByteBuffer.wrap(data), new NativeLong(len)).intValue();
    }

    public int close(int filedes) {
        return cLib.close(filedes);
    }

    public int errno() {
        // Returns the errno that JNA saved after the last native call on this thread.
        return Native.getLastError();
    }

    public void perror(String s) {
        cLib.perror(s);
    }

    public boolean isValid() {
        return (cLib != null) ? true : false;
    }

}
