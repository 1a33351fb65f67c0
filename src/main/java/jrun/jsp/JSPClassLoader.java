package jrun.jsp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;

import jrun.jsp.compiler.LineNumberMappingTable;

import solberel.util.JRunURLClassLoader;

/**
 * Class loader that loads the compiled ahead-of-time(AOT) JSP servlet
 * and the precompiled JST classes.
 */
public class JSPClassLoader extends SecureClassLoader {

    /**
     * Holds only the one page class; its inner classes are matched by the "$" prefix in findClass.
     */
    private String[] classNames;
    private JSPEngine jspEngine;
    private ClassLoader urlcl;
    private CodeSource codeSource;
    // JRun-specific code to support debugging of JSP files
    private LineNumberMappingTable lnt;
    
    // Constants from the Java class specification
    static final int CONSTANT_Class = 7;
    static final int CONSTANT_Fieldref = 9;
    static final int CONSTANT_Methodref = 10;
    static final int CONSTANT_InterfaceMethodref = 11;
    static final int CONSTANT_String =8;
    static final int CONSTANT_Integer =3;
    static final int CONSTANT_Float =4;
    static final int CONSTANT_Long =5;
    static final int CONSTANT_Double =6;
    static final int CONSTANT_NameAndType =12;
    static final int CONSTANT_Utf8 =1;

    JSPClassLoader(String pageClass, JSPEngine jspEngine, CodeSource codeSource)
    {
        // The parent is the thread's context loader, so page classes can see the web application's
        // classes.
        super(Thread.currentThread().getContextClassLoader());
        this.jspEngine = jspEngine;
        this.codeSource = codeSource;
        classNames = new String[1];
        classNames[0] = pageClass;
        try {
            // The null parent limits resource lookups to the output directory alone.
            urlcl = new JRunURLClassLoader(
                new URL[]{new File(jspEngine.getOutputDir()).toURL()}, null);
        }
        catch (MalformedURLException mue){}
    }

    /**
     * Returns the line number mapping table for the servlet
     * associated with this loader.
     */
    public LineNumberMappingTable getLineNumberMappingTable() {
        return lnt;
    }

    protected URL findResource(String resource) {
        // If the URL construction failed, urlcl is null and this call throws NullPointerException.
        return urlcl.getResource(resource);
    }

    /**
     * Finds the servlet class.  It Also load the precompiled JST classes.
     * Which are imported as a tag library.
     *
     * See java.lang.ClassLoader.findClass().
     */
    protected synchronized Class findClass(String name)
        throws ClassNotFoundException
    {
        Class cls;
        String className;
        String innerClassName;

        for(int i = 0;i < classNames.length;i++) {
            className = classNames[i];
            // Inner classes, e.g. "Page$1", share the page class's file-naming scheme and are
            // loaded by this loader.
            innerClassName = classNames[i].concat("$");

        // load the servlet class and its inner classes
            if (name.equals(className) || name.startsWith(innerClassName)) {
                try {
                    byte[] classBytes = getClassBytes(name);
                    if (classBytes == null) {
                        // A missing class file means the page is not compiled; the search moves on
                        // to JST classes.
                        break;
                    }
                    cls = defineClass(name, classBytes, 0, classBytes.length,
                                      codeSource);
                    // JRun-specific code to support debugging of JSP files
                    byte[] smap = getClassFileAttribute(classBytes,
                                                        "SourceDebugExtension");
                    // The line table is replaced each time a class with a SourceDebugExtension is
                    // defined, so the last such class wins.
                    if (smap != null)
                        lnt = LineNumberMappingTable.createFromSMAP(new String (smap));
                    return cls;
                }
                catch (java.io.IOException ioe) { }
            }
        }

        // and any precompiled jst classes
            cls = jspEngine.getLoadedJSTClass(name);
            if (cls != null) {
                return cls;
            }

        throw new ClassNotFoundException(name);
    }

    /**
     * Gets a class' byte code.
     */
    private byte[] getClassBytes(String className) throws IOException
    {
        File cls;
        FileInputStream fin = null;
        byte[] buf = null;
        try {
            cls = new File(
            new StringBuffer().append(jspEngine.getOutputDir()).append(File.separatorChar).
            append(className).append(".class").toString());
            fin = new FileInputStream(cls);
            // Reads the whole file in one call; a short read is treated as an error rather than
            // retried.
            int length = (int)cls.length();
            buf = new byte[length];
            int read = fin.read(buf);
            if (read != length) {
                throw new IOException();
            }
        }
        catch (FileNotFoundException fnfe) {
        }
        finally {
            if (fin != null) {
                fin.close();
            }
        }
        return buf;
    }

// JRun-specific code to support debugging of JSP files

    /**
     * Gets the contents of a particular attribute from the class file.
     * This method of retrieving the JSP SMAP info does not require the
     * classes to be loaded.
     */
    private static byte[] getClassFileAttribute(byte[] classBytes,
                                               String attributeName)
    {
        try {
            DataInputStream in = new DataInputStream(
                                        new ByteArrayInputStream(classBytes));
            byte[] attrBytes = null;
            int index = -1;
            // Skips the 4-byte magic number and the two 2-byte version fields.
            in.skip(8);  // skip magic & minor/major
            // read until we hit the constant pool
            int count = in.readShort();
            // Constant-pool indices start at 1, and count is one more than the number of entries.
            for (int i = 1; i < count; i++) {
                int tag = in.readByte();  // get type from first byte
                switch (tag)  {  // skip following fields
                    case CONSTANT_Fieldref:
                    case CONSTANT_Methodref:
                    case CONSTANT_InterfaceMethodref:
                    case CONSTANT_NameAndType:
                        // Falls through on purpose: these entries hold two 2-byte fields, Class
                        // and String hold one.
                        in.readShort();
                    case CONSTANT_Class:
                    case CONSTANT_String:
                        in.readShort();
                        break;
                    case CONSTANT_Integer:
                    case CONSTANT_Float:
                        in.readInt();
                        break;
                    case CONSTANT_Long:
                    case CONSTANT_Double:
                        in.readInt();
                        // Long and Double entries take two pool slots, so the index advances
                        // twice.
                        i++;
                        in.readInt();
                        break;
                    case CONSTANT_Utf8:
                        String str = in.readUTF();
                        if (str.equals(attributeName)) {
                            index = i;
                        }
                        break;
                }
            }
            // With no constant naming the attribute, the class cannot contain it, so the rest of
            // the file is not parsed.
            if (index == -1) {
	        return null;
            }
            in.skip(6); // skip flags,this_class,super_class
            // skip interfaces
            for (int i = in.readShort(); i > 0; i--) {
                in.readShort();
            }
            // skip fields and methods
            for (int a = 0; a < 2; a++) {
                for (int i = in.readShort(); i > 0; i--) {
                    // Skips access flags, name index and descriptor index, 2 bytes each, before
                    // the member's attributes.
                    in.skip(6);
                    readAttributes(in);
                }
            }
            // read class attributes
            for (int i = in.readShort(); i > 0; i--) {
                int attrIndex = in.readShort();
                int len = in.readInt();
                // Attributes are matched by their name's constant-pool index rather than by
                // comparing strings.
                if (attrIndex == index) {
                    attrBytes = new byte[len];
                    in.readFully(attrBytes);
                } else {
                    in.skip(len);
                }
            }
            return attrBytes;
        } catch (IOException ioe) {
            // Malformed class bytes surface as an unchecked exception from findClass.
            throw new RuntimeException(ioe.getMessage());
        }
    }

    private static void readAttributes(DataInputStream in) throws IOException {
        short count = in.readShort();  // # of attributes
        for (int i = 0; i < count; i++) {
            in.readShort();  // index
            int len = in.readInt();
            in.skipBytes(len);
        }
    }

}
