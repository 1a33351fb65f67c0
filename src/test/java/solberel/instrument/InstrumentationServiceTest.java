package solberel.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import solberel.kernel.ServiceAdapter;
import solberel.logger.Logger;

class InstrumentationServiceTest {

  @Test
  void chainsInstrumentorChildrenAndWarnsOfOthers() throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    final Logger logger = new Logger(Logger.INFO, new PrintStream(log, true));
    InstrumentationService is = new InstrumentationService() { public Logger getLogger() { return logger; } };
    is.setName("InstrumentationService");
    String[] names = {"first", "other", "second"};
    for (int i = 0; i < names.length; i++) {
      ServiceAdapter child = i == 1 ? new ServiceAdapter()
          : new CustomInstrumentor() { public Logger getLogger() { return logger; } };
      child.setName(names[i]);
      is.addService(child);
    }
    is.init();
    is.start();
    byte[] bytes = {1, 2, 3};
    assertSame(bytes, InstrumentationService.getInstrumentationService().instrument("x.Y", bytes, null));
    String out = log.toString();
    assertEquals(2, out.split("info instrument x.Y").length - 1, out);
    assertTrue(out.contains("warning") && out.contains(ServiceAdapter.class.getName()), out);
    is.stop();
    assertNull(InstrumentationService.getInstrumentationService());
  }
}
