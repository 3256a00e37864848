/*
 * Integration tests that start an embedded Tomcat on a free port, deploy the portal from a
 * temporary webapps folder holding a copy of the project's web.xml, and fetch its main.jsp with a
 * chosen Accept-Language. Each test first writes other applications' property files into that same
 * folder. It then checks that the page orders them by priority, picks the visitor's language, or
 * leaves them out. Setup and teardown run around every test, so each test gets a fresh server and
 * folder.
 */
package LorraVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class mainTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Tomcat tomcat;
  private File webapps;
  private int port;

  @Before
  public void start() throws Exception {
    webapps = tmp.newFolder("webapps");
    write("portal/WEB-INF/web.xml", new String(Files.readAllBytes(
        Paths.get("src/main/webapp/WEB-INF/web.xml")), StandardCharsets.UTF_8));
    tomcat = new Tomcat();
    tomcat.setBaseDir(tmp.getRoot().getPath());
    // Port 0 lets the operating system choose a free port; the real number is read back once the
    // server has started.
    tomcat.setPort(0);
    tomcat.getHost().setAppBase(webapps.getPath());
    tomcat.addWebapp("/portal", new File(webapps, "portal").getPath());
    // Calling getConnector creates the default HTTP connector, so the server has a port to listen
    // on.
    tomcat.getConnector();
    tomcat.start();
    port = tomcat.getConnector().getLocalPort();
  }

  @After
  public void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  @Test
  public void listsApplicationsLowestPriorityFirst() throws IOException {
    write("shop/WEB-INF/classes/webapp.properties", "portal.priority=1\n"
        + "portal.url=shop/\nportal.icon=shop/icon.gif\n"
        + "portal.title=Shop\nportal.description=Buy things\n");
    write("forum/WEB-INF/classes/webapp.properties", "portal.priority=2\n"
        + "portal.url=forum/\nportal.icon=forum/icon.gif\n"
        + "portal.title=Forum\nportal.description=Talk\n");
    String page = fetch("en");
    String base = "http://localhost:" + port + "/";
    // Shop has priority 1 and Forum has priority 2, so Shop must appear earlier on the page.
    assertTrue(page.indexOf("Shop") < page.indexOf("Forum"));
    assertTrue(page.contains("<a href=\"" + base + "shop/\">Shop</a>"));
    assertTrue(page.contains("<img src=\"" + base + "forum/icon.gif\""));
    assertTrue(page.contains("<td>Buy things</td>"));
    assertTrue(page.contains("<td>Talk</td>"));
  }

  @Test
  public void readsTheRegistrationOfTheVisitorsLanguage() throws IOException {
    // The German registration sits beside the default one, so a German request must show Laden and
    // never Shop.
    write("shop/WEB-INF/classes/LexWebApp_de.properties",
        "portal.priority=1\nportal.title=Laden\n");
    write("shop/WEB-INF/classes/webapp.properties",
        "portal.priority=1\nportal.title=Shop\n");
    String de = fetch("de");
    assertTrue(de.contains("Laden"));
    assertFalse(de.contains("Shop"));
    String en = fetch("en");
    assertTrue(en.contains("Shop"));
    assertFalse(en.contains("Laden"));
  }

  @Test
  public void showsNoApplicationsWhenNoneIsRegistered() throws IOException {
    // This application has a web.xml but no registration file.
    write("plain/WEB-INF/web.xml", "<web-app/>");
    assertTrue(fetch("en").contains(
        ResourceBundle.getBundle("portal").getString("NoApplications")));
  }

  @Test
  public void skipsARegistrationWithoutPriority() throws IOException {
    write("shop/WEB-INF/classes/webapp.properties", "portal.title=Shop\n");
    write("forum/WEB-INF/classes/webapp.properties",
        "portal.priority=1\nportal.title=Forum\n");
    String page = fetch("en");
    assertTrue(page.contains("Forum"));
    assertFalse(page.contains("Shop"));
  }

  private void write(String path, String text) throws IOException {
    File file = new File(webapps, path);
    file.getParentFile().mkdirs();
    // Files are written in ISO-8859-1, the encoding Properties.load reads, and fetch decodes
    // responses the same way.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  private String fetch(String language) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port
        + "/portal/LorraVio/main.jsp").openConnection();
    c.setRequestProperty("Accept-Language", language);
    assertEquals(200, c.getResponseCode());
    // The \A delimiter makes Scanner return the whole response body as one token.
    return new Scanner(c.getInputStream(), "ISO-8859-1").useDelimiter("\\A").next();
  }
}
