/*
 * Runs the EJB 2.0 validator over the metadata test's descriptor with one class name swapped out.
 * A correct jar must give no errors, and each faulty bean or home must give exactly one expected
 * message. errors copies the descriptor into a temporary directory with the replacement made, then
 * reads and initializes the model. It then validates and collects the validator's errors into a
 * list.
 */
package jrun.ejb.validation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jrun.ejb.metadata.EJBJarMetaData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solberel.util.RB;

class EJB20ValidatorTest {

  static final String LINE_BEAN = "jrun.ejb.validation.Beans$LineBean";

  /** The errors for the test ejb-jar.xml, its Line entity's bean class replaced by another. */
  static List errors(File dir, String lineBean) throws Exception {
    // Passing LINE_BEAN as the replacement leaves the descriptor unchanged.
    return errors(dir, LINE_BEAN, lineBean);
  }

  /** The errors for the test ejb-jar.xml, a class name in it replaced by another. */
  static List errors(File dir, String from, String to) throws Exception {
    File descriptor = new File(dir, "ejb-jar.xml");
    String xml = new String(Files.readAllBytes(new File(EJB20ValidatorTest.class.getResource("/jrun/ejb/metadata/ejb-jar.xml").toURI()).toPath()), "UTF-8");
    // A name is replaced only when '<' follows it directly, that is, at the end of an element's
    // text, so Beans$Line would not match inside Beans$LineBean.
    Files.write(descriptor.toPath(), xml.replace(from + "<", to + "<").getBytes("UTF-8"));
    EJBJarMetaData jar = new EJBJarMetaData(dir);
    jar.importXML(descriptor.toURI().toURL());
    jar.init();
    // The validator is new for each call, so errors from earlier runs are not carried over.
    EJBValidator validator = new EJB20Validator();
    validator.validate(jar);
    List errors = new ArrayList();
    for (Iterator i = validator.getErrors(); i.hasNext();)
      errors.add(i.next());
    return errors;
  }

  @Test
  void aCorrectJarHasNoErrors(@TempDir File dir) throws Exception {
    // The error list must be empty, compared as an equal list.
    assertEquals(new ArrayList(), errors(dir, LINE_BEAN));
  }

  @Test
  void aConcreteCMP20BeanAndAMissingEjbPostCreateAreReported(@TempDir File dir) throws Exception {
    String concrete = "jrun.ejb.validation.Beans$ConcreteLineBean";
    // The expected text is built from the resource key and arguments, so the message wording is
    // not repeated here; the last argument is a section number.
    assertEquals(Arrays.asList(RB.getString(new EJB20Validator(), "EJB20Validator.EntityNotAbstract", concrete, "10.6.2")),
        errors(dir, concrete));

    String noPostCreate = "jrun.ejb.validation.Beans$NoPostCreateLineBean";
    // Method.toString gives the full signature of ejbCreate, which the message includes.
    String ejbCreate = Beans.NoPostCreateLineBean.class.getMethod("ejbCreate", String.class).toString();
    assertEquals(Arrays.asList(RB.getString(new EJB20Validator(), "EJB20Validator.MissingPostCreate", ejbCreate,
        "jrun.ejb.validation.Beans$LineHome", "10.6.5/12.2.4")), errors(dir, noPostCreate));
  }

  @Test
  void aRemoteTypeIsValidOnlyWhenItsMethodsThrowRemoteException(@TempDir File dir) throws Exception {
    // The greeter's home becomes CallbackGreeterHome; register(Listener) passes because
    // Listener.call declares RemoteException, so only the register(Callback) error is expected.
    assertEquals(Arrays.asList(RB.getString(new EJB20Validator(), "EJB20Validator.InvalidParameterType", Callback.class.getName(),
        "register", Beans.CallbackGreeterHome.class, "7.10.6")), errors(dir, Beans.GreeterHome.class.getName(), Beans.CallbackGreeterHome.class.getName()));
  }
}
