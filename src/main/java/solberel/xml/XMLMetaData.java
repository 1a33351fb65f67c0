package solberel.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import solberel.util.RB;
import solberel.util.XMLReader;

/**
 * Base of the descriptor classes: binds an XML element to the fields of a subclass by convention,
 * both ways.
 *
 * <p>An element name becomes a Java name by capitalising its hyphen-separated parts ("alt-dd" is
 * "AltDd"); a part equal to a registered acronym takes its spelling ("AltDD"). The acronyms of the
 * object and of its parents apply, and "JRun" always. On import each child element goes, names
 * compared without case, to the first of: a setter <code>set&lt;Name&gt;</code>; a field
 * <code>&lt;name&gt;</code>, <code>&lt;name&gt;MetaData</code> or <code>&lt;name&gt;s</code> (a List
 * is created if null and appended to); an adder <code>add&lt;Name&gt;</code>. Text is converted to
 * String, primitives or their wrappers; an XMLMetaData type is created and bound in turn. Child
 * classes are looked up as <code>&lt;Name&gt;MetaData</code> in the packages of the object's class
 * and superclasses and in the registered prefixes. Transient fields are skipped, unknown elements
 * ignored.
 *
 * <p>The parsed document is kept; sync() writes the fields back into it, so elements no field holds
 * survive an export. An object never imported gets its element when attached (setParent) or
 * exported, named after its class without "MetaData" ("jrun-web-app").
 */
public class XMLMetaData
{
  /**
   * Matches a run of capitals and digits not followed by a lowercase letter, or one optional
   * capital followed by lowercase letters and digits. "EJBRefName" splits into "EJB", "Ref",
   * "Name".
   */
  private static final Pattern WORD = Pattern.compile("[A-Z0-9]+(?![a-z])|[A-Z]?[a-z0-9]*");

  private List acronyms = new ArrayList();
  private List packagePrefixes = new ArrayList();
  private XMLMetaData parent;
  private Element element;
  /**
   * True while bind runs. sync on this object or any object below it then does nothing, so setters
   * called during import do not write into the document being read.
   */
  private boolean importing;
  private URL source;
  private String publicID;
  private String systemID;
  private PersistenceContext persistenceContext;

  public XMLMetaData()
  {
    acronyms.add("JRun");
  }

  protected void addAcronym(String acronym)
  {
    acronyms.add(acronym);
  }

  protected void addPackagePrefix(String prefix)
  {
    packagePrefixes.add(prefix);
  }

  public void setPublicID(String publicID)
  {
    this.publicID = publicID;
  }

  public void setSystemID(String systemID)
  {
    this.systemID = systemID;
  }

  public PersistenceContext getPersistenceContext()
  {
    return persistenceContext;
  }

  public void setPersistenceContext(PersistenceContext context)
  {
    persistenceContext = context;
    context.setMetaData(this);
  }

  public void setMetaDataSource(URL url)
  {
    source = url;
  }

  public void setMetaDataSource(File file)
  {
    try
    {
      // toURI escapes characters such as spaces, which a file URL must not hold raw.
      source = file.toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public void importXML(File file) throws MetaDataException
  {
    setMetaDataSource(file);
    importXML(source);
  }

  /**
   * Parses the document and binds its root element to this object; the URL becomes the source
   * that exportDocument writes to.
   */
  public void importXML(URL url) throws MetaDataException
  {
    // Set before parsing, so the source stays even when the import fails.
    source = url;
    try
    {
      bind(new XMLReader().parse(url).getDocumentElement());
    }
    catch (Exception e)
    {
      // Setters and adders are invoked reflectively, which wraps their exceptions; the underlying
      // one is reported instead.
      Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
      throw new MetaDataException(RB.getString(this, "XMLMetaData.ImportFailed", url, t), t);
    }
  }

  /** Syncs this object and everything under it and writes the document to the source. */
  public void exportDocument() throws IOException, MetaDataException
  {
    // Only a file source can be written back; a source inside an archive or on http is refused.
    if (source == null || !"file".equals(source.getProtocol()))
      throw new MetaDataException(RB.getString(this, "XMLMetaData.NoWritableSource", getClass().getName(), source));
    write(file(source));
  }

  static File file(URL url)
  {
    try
    {
      // toURI decodes escapes such as %20. A URL that is not a valid URI, for example one with raw
      // spaces, falls back to its undecoded path.
      return new File(url.toURI());
    }
    catch (Exception e)
    {
      return new File(url.getFile());
    }
  }

  /**
   * Attaches this object's element under the parent's and links this object into the parent's
   * field for its class (a List is appended to, another field assigned).
   */
  public void setParent(XMLMetaData parent)
  {
    this.parent = parent;
    Element pe = parent.element();
    // A node cannot be appended across documents, so an element from another document is replaced
    // by a new, empty one. Otherwise the existing element moves under the parent with its content.
    if (element == null || element.getOwnerDocument() != pe.getOwnerDocument())
      element = append(pe, xmlName(className()));
    else if (element.getParentNode() != pe)
      pe.appendChild(element);
    // link first tries the field named after this object's class, then the first field whose type
    // accepts it.
    parent.link(this, true);
  }

  /** Detaches this object's element and unlinks it from its parent's field. */
  public void remove()
  {
    if (element != null && element.getParentNode() != null)
    {
      // The whitespace text before the element is its indentation from append; it is removed
      // together with the element.
      Node before = element.getPreviousSibling();
      if (before instanceof Text && before.getNodeValue().trim().length() == 0)
        before.getParentNode().removeChild(before);
      element.getParentNode().removeChild(element);
    }
    if (parent != null)
      parent.link(this, false);
    parent = null;
  }

  /**
   * Writes the non-transient simple fields (and lists of simple values) of this object into its
   * element. Does nothing before the object has an element or while its tree is being imported.
   * An absent element is created only for a value other than null, false or 0.
   */
  public void sync()
  {
    // Child objects are built and bound while their parent is still importing, so an importing
    // ancestor blocks the sync as well.
    for (XMLMetaData x = this; x != null; x = x.parent)
      if (x.importing)
        return;
    if (element == null)
      return;
    for (Iterator i = fields().iterator(); i.hasNext();)
    {
      Field f = (Field) i.next();
      Object value = get(f);
      String name = f.getName();
      List old;
      if (value instanceof List)
      {
        List list = (List) value;
        // Lists of child objects are left to syncAll. An empty list counts as simple, so its old
        // elements are cleared.
        if (!list.isEmpty() && !isSimple(list.get(0).getClass()))
          continue;
        // The plural "s" is dropped: field "roles" syncs the "role" elements.
        old = children(name = name.endsWith("s") ? name.substring(0, name.length() - 1) : name);
        // Elements pair with values by position. Surplus elements are removed unless they hold
        // child elements, and missing ones are appended.
        for (int j = 0; j < Math.max(list.size(), old.size()); j++)
        {
          Element e = j < old.size() ? (Element) old.get(j) : null;
          if (e != null && j >= list.size() && !hasElements(e))
            element.removeChild(e);
          else if (j < list.size())
            setText(e != null ? e : append(element, xmlName(name)), list.get(j));
        }
      }
      else if (isSimple(f.getType()))
      {
        // Only the first element of that name is updated; a null value leaves an existing element
        // untouched.
        old = children(name);
        // A default value (null, false or any zero) creates no element, but it does overwrite an
        // element that already exists.
        if (!old.isEmpty() && value != null)
          setText((Element) old.get(0), value);
        else if (old.isEmpty() && value != null && !value.equals(Boolean.FALSE) && !(value instanceof Number && ((Number) value).doubleValue() == 0))
          setText(append(element, xmlName(name)), value);
      }
    }
  }

  void write(File file) throws IOException, MetaDataException
  {
    // Syncs the whole tree, creating the root element and document if nothing was imported.
    syncAll();
    Document document = element.getOwnerDocument();
    DocumentType type = document.getDoctype();
    // Each id comes from its setter when set, otherwise from the parsed DOCTYPE.
    write(document, file, publicID != null || type == null ? publicID : type.getPublicId(),
        systemID != null || type == null ? systemID : type.getSystemId());
  }

  /** Writes a document, with a DOCTYPE when a system id is given. */
  static void write(Document document, File file, String publicID, String systemID) throws IOException, MetaDataException
  {
    // A bare file name has no parent and is written in the working directory.
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (systemID != null)
        t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemID);
      if (systemID != null && publicID != null)
        t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicID);
      // The declaration is written by hand ahead of the transformer's output. The transformer
      // writes UTF-8 by default, which matches the declared encoding.
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
      t.transform(new DOMSource(document), new StreamResult(out));
    }
    catch (javax.xml.transform.TransformerException e)
    {
      throw new MetaDataException(RB.getString(XMLMetaData.class, "XMLMetaData.ExportFailed", file, e), e);
    }
    finally
    {
      out.close();
    }
  }

  /** Syncs this object, then every child object held in its fields; orphans are attached first. */
  private void syncAll()
  {
    // sync does nothing without an element, so one is ensured first; on a first export this
    // creates the document.
    element();
    sync();
    for (Iterator i = fields().iterator(); i.hasNext();)
    {
      Object value = get((Field) i.next());
      // Iterates over a copy of the list. A single value, null included, is treated as a
      // one-element list.
      List values = value instanceof List ? new ArrayList((List) value) : Collections.singletonList(value);
      for (Iterator j = values.iterator(); j.hasNext();)
      {
        Object o = j.next();
        if (!(o instanceof XMLMetaData))
          continue;
        XMLMetaData child = (XMLMetaData) o;
        // A child stored directly in a field, with no parent and no element, is adopted here, so
        // its own syncAll creates its element under this one. A child that has another parent is
        // synced only under that parent.
        if (child.parent == null && child.element == null)
          child.parent = this;
        if (child.parent == this)
          child.syncAll();
      }
    }
  }

  /** This object's element, created (with a new document for a root) when missing. */
  private Element element()
  {
    // The parent's element is created first if needed, so a whole chain of new objects gets nested
    // elements.
    if (element == null && parent != null)
      element = append(parent.element(), xmlName(className()));
    else if (element == null)
    {
      try
      {
        Document document = new XMLReader().createBuilder().newDocument();
        // A new root gets a new document with no DOCTYPE; write adds one from the ids.
        document.appendChild(element = document.createElement(xmlName(className())));
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e.toString());
      }
    }
    return element;
  }

  private void bind(Element e) throws Exception
  {
    element = e;
    importing = true;
    try
    {
      // Children bind in document order, so repeated elements are appended to lists in that order.
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element)
          bindChild((Element) n);
      // After binding, null List fields that can hold an ArrayList get an empty one, so absent
      // repeated elements read as empty rather than null.
      for (Iterator i = fields().iterator(); i.hasNext();)
      {
        Field f = (Field) i.next();
        if (List.class.isAssignableFrom(f.getType()) && f.getType().isAssignableFrom(ArrayList.class) && f.get(this) == null)
          f.set(this, new ArrayList());
      }
    }
    finally
    {
      importing = false;
    }
  }

  private void bindChild(Element e) throws Exception
  {
    // "ejb-ref-name" gives "EjbRefName", or "EJBRefName" when "EJB" is a registered acronym.
    String name = javaName(e.getTagName());
    // A setter wins over a field, and a field over an adder; the field is looked up only when no
    // setter matches.
    Method m = method("set", name);
    Field f = m == null ? field(name) : null;
    if (m != null)
      m.invoke(this, new Object[] {value(m.getParameterTypes()[0], e)});
    else if (f != null && List.class.isAssignableFrom(f.getType()))
    {
      List list = (List) f.get(this);
      if (list == null)
        f.set(this, list = new ArrayList());
      // A list item becomes a child object when a <Name>MetaData class is found, and trimmed text
      // otherwise.
      Class c = childClass(name);
      list.add(c != null ? value(c, e) : e.getTextContent().trim());
    }
    else if (f != null)
      f.set(this, value(f.getType(), e));
    else if ((m = method("add", name)) != null)
      m.invoke(this, new Object[] {value(m.getParameterTypes()[0], e)});
  }

  private Object value(Class type, Element e) throws Exception
  {
    if (!XMLMetaData.class.isAssignableFrom(type))
    {
      // Text of all descendants, trimmed, is converted with the wrapper's valueOf(String). For
      // boolean, anything other than "true" in any case gives false, and a malformed number
      // throws.
      String text = e.getTextContent().trim();
      if (type == String.class)
        return text;
      // The wrapper class of a primitive is read from a one-element array's default value, so int
      // gives Integer.
      Class wrapper = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
      return wrapper.getMethod("valueOf", new Class[] {String.class}).invoke(null, new Object[] {text});
    }
    // A child class needs an accessible no-argument constructor.
    XMLMetaData child = (XMLMetaData) type.newInstance();
    // The parent is set before binding, so the child sees the parent's acronyms and package
    // prefixes and its importing flag.
    child.parent = this;
    child.bind(e);
    return child;
  }

  /** Links (or unlinks) a child into the field that holds objects of its class. */
  private void link(XMLMetaData child, boolean add)
  {
    // The field named after the child's class is kept if it is a List or can hold the child;
    // otherwise the first field whose type accepts the child is used.
    Field f = field(child.className());
    if (f != null && !List.class.isAssignableFrom(f.getType()) && !f.getType().isInstance(child))
      f = null;
    for (Iterator i = fields().iterator(); i.hasNext() && f == null;)
      if (!(f = (Field) i.next()).getType().isInstance(child))
        f = null;
    try
    {
      // Adding twice keeps one list entry, and unlinking removes by equals. A single field is
      // cleared only while it still holds this child.
      if (f != null && List.class.isAssignableFrom(f.getType()))
      {
        List list = (List) f.get(this);
        if (list == null)
          f.set(this, list = new ArrayList());
        if (add && !list.contains(child))
          list.add(child);
        else if (!add)
          list.remove(child);
      }
      else if (f != null && f.getType().isInstance(child) && (add || f.get(this) == child))
        f.set(this, add ? child : null);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  /** A public one-argument method of a subclass named prefix + name, taking a bindable type. */
  private Method method(String prefix, String name)
  {
    // getMethods includes inherited public methods. Those declared by XMLMetaData itself are
    // excluded, so an element named "parent" cannot reach setParent. Names are compared without
    // case.
    Method[] methods = getClass().getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Class[] types = methods[i].getParameterTypes();
      if (types.length == 1 && methods[i].getName().equalsIgnoreCase(prefix + name)
          && XMLMetaData.class.isAssignableFrom(methods[i].getDeclaringClass()) && methods[i].getDeclaringClass() != XMLMetaData.class
          && (isSimple(types[0]) || XMLMetaData.class.isAssignableFrom(types[0])))
        return methods[i];
    }
    return null;
  }

  private Field field(String name)
  {
    for (Iterator i = fields().iterator(); i.hasNext();)
    {
      Field f = (Field) i.next();
      String n = f.getName();
      // Each field is tested against the exact name, "<name>MetaData" and "<name>s"; the first
      // field in fields() order that matches any of them wins.
      if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(name + "MetaData") || n.equalsIgnoreCase(name + "s"))
        return f;
    }
    return null;
  }

  /** The non-static, non-transient fields of the subclasses, outermost superclass first. */
  private List fields()
  {
    List fields = new ArrayList();
    // Walks from the runtime class up to, but not including, XMLMetaData, inserting at the front.
    // Superclass fields therefore come first, and each class keeps the order of getDeclaredFields.
    for (Class c = getClass(); c != XMLMetaData.class; c = c.getSuperclass())
    {
      Field[] declared = c.getDeclaredFields();
      for (int i = declared.length - 1; i >= 0; i--)
        if ((declared[i].getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
        {
          // Lets private fields of subclasses be read and written.
          declared[i].setAccessible(true);
          fields.add(0, declared[i]);
        }
    }
    return fields;
  }

  private Object get(Field f)
  {
    try
    {
      return f.get(this);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  private Class childClass(String name)
  {
    List packages = new ArrayList();
    // Search order: the packages of this class and its superclasses, then the prefixes of this
    // object and of each parent in turn.
    for (Class c = getClass(); c != XMLMetaData.class; c = c.getSuperclass())
      packages.add(c.getName().substring(0, c.getName().lastIndexOf('.')));
    for (XMLMetaData x = this; x != null; x = x.parent)
      packages.addAll(x.packagePrefixes);
    for (Iterator i = packages.iterator(); i.hasNext();)
    {
      try
      {
        // The class is loaded with this class's loader and initialised; a class found that is not
        // an XMLMetaData is skipped and the search goes on.
        Class c = Class.forName(i.next() + "." + name + "MetaData", true, getClass().getClassLoader());
        if (XMLMetaData.class.isAssignableFrom(c))
          return c;
      }
      catch (ClassNotFoundException e)
      {
      }
    }
    return null;
  }

  /** The acronym (of this object or a parent) spelt like the word without case, or null. */
  private String acronym(String word, boolean ignoreCase)
  {
    String found = null;
    for (XMLMetaData x = this; x != null; x = x.parent)
      for (Iterator i = x.acronyms.iterator(); i.hasNext();)
      {
        String a = (String) i.next();
        // With ignoreCase, the whole word must equal an acronym, and a later match overrides an
        // earlier one. Otherwise the longest acronym that starts the word and ends at the end of
        // the word or before a character that is not lowercase is chosen: "JRunConfig" takes
        // "JRun", but "JRunner" does not.
        if (ignoreCase ? a.equalsIgnoreCase(word) : word.startsWith(a) && (found == null || a.length() > found.length())
            && (a.length() == word.length() || !Character.isLowerCase(word.charAt(a.length()))))
          found = a;
      }
    return found;
  }

  private String javaName(String tag)
  {
    StringBuffer sb = new StringBuffer();
    // Empty parts from doubled or leading hyphens add nothing to the name.
    String[] parts = tag.split("-");
    for (int i = 0; i < parts.length; i++)
    {
      String a = acronym(parts[i], true);
      if (a != null)
        sb.append(a);
      else if (parts[i].length() > 0)
        sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
    }
    return sb.toString();
  }

  /** "EJBRefName" or "ejbRefName" to "ejb-ref-name", registered acronyms kept whole. */
  private String xmlName(String name)
  {
    StringBuffer sb = new StringBuffer();
    Matcher m = WORD.matcher(name);
    for (int i = 0; i < name.length();)
    {
      // A registered acronym at this position is taken whole. "JRunWebApp" gives "jrun-web-app";
      // through WORD alone it would give "j-run-web-app".
      String word = acronym(name.substring(i), false);
      if (word == null)
      {
        m.region(i, name.length()).lookingAt();
        // An empty match, at a character outside the pattern such as '_', still advances one
        // character, so the loop ends.
        word = m.group().length() > 0 ? m.group() : name.substring(i, i + 1);
      }
      sb.append(sb.length() == 0 ? "" : "-").append(word.toLowerCase());
      i += word.length();
    }
    return sb.toString();
  }

  private String className()
  {
    String name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
    // "JRunWebAppMetaData" gives "JRunWebApp"; a class named just "MetaData" keeps its name.
    return name.endsWith("MetaData") && name.length() > 8 ? name.substring(0, name.length() - 8) : name;
  }

  /** Child elements whose name without hyphens equals the given name, case ignored. */
  private List children(String name)
  {
    // Tag names are compared with their hyphens removed, so field "ejbRefName" finds
    // <ejb-ref-name>.
    List list = new ArrayList();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && ((Element) n).getTagName().replaceAll("-", "").equalsIgnoreCase(name))
        list.add(n);
    return list;
  }

  private static boolean hasElements(Element e)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        return true;
    return false;
  }

  private static void setText(Element e, Object value)
  {
    // Text that already matches after trimming is left alone, keeping its original whitespace.
    // setTextContent replaces any child elements.
    if (!String.valueOf(value).equals(e.getTextContent().trim()))
      e.setTextContent(String.valueOf(value));
  }

  private static boolean isSimple(Class type)
  {
    // Primitives other than char, String, Boolean and the java.lang Number classes count as
    // simple; a char or BigDecimal field is never synced.
    return type == String.class || type == Boolean.class || type.isPrimitive() && type != char.class && type != void.class
        || Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang.");
  }

  /** Appends a new element, indented one step deeper than its parent. */
  private static Element append(Element parent, String tag)
  {
    Document document = parent.getOwnerDocument();
    Element e = document.createElement(tag);
    String indent = "\n";
    // Adds one step of two spaces for each element from the parent upward, so a child of the root
    // is indented by two spaces.
    for (Node n = parent; n instanceof Element; n = n.getParentNode())
      indent += "  ";
    Node last = parent.getLastChild();
    // If the parent ends in whitespace (the indent before its closing tag), the element goes
    // before it. Otherwise a closing indent one step shallower is added after it.
    if (last instanceof Text && last.getNodeValue().trim().length() == 0)
    {
      parent.insertBefore(document.createTextNode(indent), last);
      parent.insertBefore(e, last);
    }
    else
    {
      parent.appendChild(document.createTextNode(indent));
      parent.appendChild(e);
      parent.appendChild(document.createTextNode(indent.substring(0, indent.length() - 2)));
    }
    return e;
  }
}
