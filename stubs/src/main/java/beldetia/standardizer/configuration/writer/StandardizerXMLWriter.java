/*
 * Stand-in for the chemistry toolkit's standardizer configuration XML writer (not available here):
 * writes the actions as <StandardizerConfiguration><Actions><Action ID="..."/>... in UTF-8.
 */
package beldetia.standardizer.configuration.writer;

import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.io.OutputStreamWriter;

public class StandardizerXMLWriter {

    public void writeConfiguration(StandardizerConfiguration configuration, OutputStream out) {
        PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        w.print("<StandardizerConfiguration><Actions>");
        for (String action : configuration.getActions()) {
            w.print("<Action ID=\"" + action.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>");
        }
        w.print("</Actions></StandardizerConfiguration>");
        w.flush();
    }
}
