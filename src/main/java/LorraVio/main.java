/*
 * Renders an HTML portal page that lists the web applications sitting beside this one in the
 * server's deployment directory. Each sibling directory is probed for a locale-specific properties
 * file, and the first file found is loaded. If that file has a numeric portal.priority, it is
 * inserted into a list kept in ascending priority order. The page then writes a link, icon and
 * description for each listed application, or a localized "no applications" message, taking its
 * labels and charset from the "portal" resource bundle for the request locale.
 */
package LorraVio;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.Constants;
import org.apache.jasper.JasperException;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.tomcat.util.security.Escape;

public class main extends HttpJspBase {

  public main() {
  }

  private boolean _jspx_inited = false;

  /**
   * Synchronized so that concurrent first requests set the flag only once; it sets no other state.
   */
  public final synchronized void _jspx_init() throws JasperException {
    if (!_jspx_inited) {
      _jspx_inited = true;
    }
  }


  public void _jspService(HttpServletRequest request,
              HttpServletResponse response)
          throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    ServletContext application = null;
    JspWriter out = null;


    try {
      _jspx_init();
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=ISO-8859-1");
      // The session is enabled, the buffer uses the default size and auto-flush is on. The page
      // context supplies the writer and servlet context used below, and the finally block must
      // release it.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			"", true, Constants.DEFAULT_BUFFER_SIZE, true);
      application = pageContext.getServletContext();
      out = pageContext.getOut();

      out.write("\n");
      out.write("\n\n\n");

    // The bundle lookup follows the request locale; a missing "portal" bundle or key throws and is
    // handled by the Exception handler.
    ResourceBundle res = ResourceBundle.getBundle("portal",
                               request.getLocale());

      out.write("\n\n");

    // Replaces the ISO-8859-1 type set above with the bundle's charset, so the header and the META
    // tag name the same charset.
    response.setContentType("text/html; charset=" + res.getString("charset"));

      out.write("\n\n<html>\n<head>\n<META content=\"text/html; charset=");
      out.print( res.getString("charset") );
      out.write("\">\n<TITLE>");
      out.print( res.getString("title") );
      out.write("</TITLE>\n</head>\n\n<body bgcolor=\"#ffffff\">\n  <table width=\"90%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >\n    <tr>\n      <td width=\"1%\" valign=\"bottom\" rowspan=\"2\" ><img src=\"../images/logo.gif\" ></td>\n      <td width=\"99%\" valign=\"top\" colspan=\"3\"><img src=\"../images/top.gif\" ></td>\n    </tr>\n    <tr>\n      <td>\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >\n          <tr>\n            <td width=\"1%\" ><img src=\"../images/menubegin.gif\" ></td>\n            <td width=\"98%\" background=\"../images/menubody.gif\" >&nbsp</td>\n            <td width=\"1%\" ><img src=\"../images/menufade.gif\" ></td>\n          </tr>\n        </table>\n      </td>\n    </tr>\n  </table>\n  \n  <table width=\"90%\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n    <tr height=20></tr>\n");


    // The parent of this application's root, which is the directory holding all deployed contexts.
    File contextsFile = new File(application.getRealPath("/") + "/..");

    // Only directories count as candidate applications, so plain files such as archives are
    // skipped.
    File contexts[] = contextsFile.listFiles(new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    });

    String language = request.getLocale().getLanguage();
    String country = request.getLocale().getCountry();

    Properties app;
    LinkedList apps = new LinkedList();


    String proposals[];
    for (int i = 0; i < contexts.length; i++) {

        // Candidates run from most to least specific: for a request locale of de_AT the order is
        // LexWebApp_de_AT, LexWebApp_de, LexWebApp, then the same three with the webapp prefix.
        proposals = new String[] {
                        contexts[i].getPath() + "/WEB-INF/classes/LexWebApp_" +
                            language + "_" + country + ".properties",

                        contexts[i].getPath() + "/WEB-INF/classes/LexWebApp_" +
                            language + ".properties",

                        contexts[i].getPath() + "/WEB-INF/classes" +
                        "/LexWebApp.properties",


                        contexts[i].getPath() + "/WEB-INF/classes" +
                            "/webapp_" + language + "_" + country +
                            ".properties",

                        contexts[i].getPath() + "/WEB-INF/classes" +
                            "/webapp_" + language + ".properties",

                        contexts[i].getPath() + "/WEB-INF/classes" +
                        "/webapp.properties"
                         };


        // Only the first existing candidate is used, because every path through the found branch
        // ends in break.
        for (int j = 0; j < proposals.length; j++) {
            File tmp = new File(proposals[j]);
            if (tmp.exists()) {
                app = new Properties();
                FileInputStream in = new FileInputStream(tmp);
                try {
                    app.load(in);
                } finally {
                    in.close();
                }
                // Sort applications by priority.
                int priority;
                // A missing or non-numeric portal.priority makes parseInt throw, so this
                // application is left out and its remaining candidates are not tried.
                try {
                    priority = Integer.parseInt(
                          app.getProperty("portal.priority") );
                } catch (NumberFormatException e) {
                    break;
                }
                // A linear search for the first entry whose priority is greater than the new one.
                // Ties advance, so equal priorities keep discovery order: with stored priorities 1
                // and 5, a new 5 lands at index 2 and a new 3 at index 1. Stored entries were all
                // parsed successfully before insertion, so parsing them again here cannot fail.
                int apps_i = 0;
                Iterator apps_iterator = apps.iterator();
                while (apps_iterator.hasNext() &&
                         priority >= Integer.parseInt(((Properties)
                           apps_iterator.next()).getProperty("portal.priority")))
                    apps_i++;
                apps.add(apps_i, app);
                break;
            }
        }
    }

    if (apps.size() > 0) {
        String url;
        String icon;
        String title;
        String description;

        // The Host header is escaped for XML before it goes into href and src attributes; the
        // links are absolute http URLs built from the host plus the configured path.
        String host = Escape.xml(request.getHeader("Host"));

        Iterator it = apps.iterator();
        while (it.hasNext()) {

            app = (Properties) it.next();

            url = app.getProperty("portal.url");
            icon = app.getProperty("portal.icon");
            title = app.getProperty("portal.title");
            description = app.getProperty("portal.description");

 
      out.write("\n        <tr height=20></tr>\n        <tr>\n          <td rowspan=2 valign=\"top\"><a href=\"http://");
      out.print( host );
      out.write("/");
      out.print( url );
      out.write("\"><img src=\"http://");
      out.print( host );
      out.write("/");
      out.print( icon );
      out.write("\" border=\"0\"></a></td>\n          <td><nobr><a href=\"http://");
      out.print( host );
      out.write("/");
      out.print( url );
      out.write("\">");
      out.print( title );
      out.write("</a></nobr></td>\n        </tr>\n        <tr>\n          <td>");
      out.print( description );
      out.write("</td>\n        </tr>\n");

        }
    } else {

      out.write("\n      <tr height=20></tr>\n      <tr>\n        <td>");
      out.print( res.getString("NoApplications") );
      out.write("</td>\n      </tr>\n");

    }

      out.write("\n  </table>\n</body>\n</html>\n");
    } catch (Exception ex) {
      // Discards any buffered partial page before the error handler writes its response.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(ex);
    } catch (Error error) {
      // Errors pass through unchanged, while other throwables that are not Exceptions are wrapped
      // in a ServletException.
      throw error;
    } catch (Throwable throwable) {
      throw new ServletException(throwable);
    } finally {
      // Runs on every exit path, so the page context is always returned to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
