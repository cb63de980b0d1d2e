package com.lorvidex.vcom.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines a class itself from the bytes the application loader finds, so the class, and the
 * native library it loads, can be unloaded together with this loader. The class's own
 * references still resolve through the parent (the application loader).
 */
public class CustomClassLoader extends ClassLoader
{
    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException
    {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes = in.readAllBytes();
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
