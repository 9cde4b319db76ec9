/*
 * Extracts a standardizer configuration as XML text from the lines of a definition. A line can
 * hold either an inline action, which is parsed and serialized as XML, or a file name, whose
 * contents are returned unchanged. The result is null when no line qualifies or reading fails.
 */
package com.beldetia.ijc.db.sgc.dif;

import beldetia.standardizer.StandardizerUtil;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;
import beldetia.standardizer.configuration.writer.StandardizerXMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Standardizer configuration utilities.
 */
public final class SGCUtils {

    private static final String STD_ACTION_KEY = "standardizerAction";

    private static final String STD_FILE_KEY = "standardizerFile";

    private SGCUtils() {
    }

    /**
     * Lines are scanned in order, and the first line that starts with either key decides the
     * result. Later lines are ignored.
     */
    public static String readStandardizer(List<String> definition) {
        if (definition == null || definition.isEmpty()) {
            return null;
        }
        for (String line : definition) {
            String trimmedLine = line.trim();
            if (trimmedLine.startsWith(STD_ACTION_KEY)) {
                // The key is cut off, then the value is trimmed, its first character removed and
                // trimmed again. For example, "standardizerAction = aromatize" becomes "=
                // aromatize" and then "aromatize".
                String action = trimmedLine.substring(STD_ACTION_KEY.length()).trim().substring(1).trim();
                return convertStandardizerActionToXML(action);
            } else if (trimmedLine.startsWith(STD_FILE_KEY)) {
                String fileName = trimmedLine.substring(STD_FILE_KEY.length()).trim().substring(1).trim();
                // A file name that does not exist yields null rather than an exception.
                if (new File(fileName).exists()) {
                    Path path = Paths.get(fileName);
                    try (Stream<String> lines = Files.lines(path)) {
                        // Lines are rejoined with "\n", so line endings become uniform and there
                        // is no trailing newline.
                        return lines.collect(Collectors.joining("\n"));
                    } catch (IOException ex) {
                        return null;
                    }
                }
                return null;
            }
        }
        return null;
    }
    
    public static String convertStandardizerActionToXML(String action) {
        // The action text is parsed into a configuration object, which is then written as XML into
        // an in-memory buffer.
        StandardizerConfigurationReader reader = StandardizerUtil.initializeReader(action);
        StandardizerConfiguration configuration = reader.getConfiguration();
        StandardizerXMLWriter writer = new StandardizerXMLWriter();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writer.writeConfiguration(configuration, output);
        try {
            output.flush();
        } catch (IOException ex) {
            return null;
        }
        // Decodes the buffered bytes with the platform default charset.
        return output.toString();
    }

}
