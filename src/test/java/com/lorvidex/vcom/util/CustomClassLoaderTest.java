/*
 * Checks that CustomClassLoader defines its own copy of a class: that copy belongs to the loader
 * and differs from the application's CRC16. An unknown name throws ClassNotFoundException.
 */
package com.lorvidex.vcom.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.library.common.CRC16;

import org.junit.jupiter.api.Test;

class CustomClassLoaderTest {

    @Test
    void definesItsOwnCopySoItCanBeUnloaded() throws Exception {
        CustomClassLoader loader = new CustomClassLoader();
        Class<?> own = loader.findClass(CRC16.class.getName());

        assertSame(loader, own.getClassLoader());
        assertNotSame(CRC16.class, own);
        assertThrows(ClassNotFoundException.class, () -> loader.findClass("com.lorvidex.vcom.NoSuchClass"));
    }
}
