// Stand-in for the maker's ParanoidClassLoader (not available): a child-first URLClassLoader; classes are looked
// up in its URLs before the parent (the JDK's own classes always come from the parent).
package com.norbevia.pogo.isolation;

import java.net.URL;
import java.net.URLClassLoader;

public class ParanoidClassLoader extends URLClassLoader
{
    public ParanoidClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        synchronized (getClassLoadingLock(name))
        {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith("java.") && !name.startsWith("javax."))
            {
                try
                {
                    c = findClass(name);
                }
                catch (ClassNotFoundException e)
                {
                    // not in our URLs: ask the parent
                }
            }
            if (c == null)
                return super.loadClass(name, resolve);
            if (resolve)
                resolveClass(c);
            return c;
        }
    }
}
