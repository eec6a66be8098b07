/*
 * Writes timestamped, level-tagged lines to a text file and flushes after each write. The
 * file-based constructor opens the file for appending; the varargs log fills numbered placeholders
 * and passes the result to the plain log, and close releases the writer.
 */
package net.albenor.firewall;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public class FileLogger implements Closeable {

    private OutputStreamWriter writer;

    public FileLogger(OutputStreamWriter writer) {
        this.writer = writer;
    }

    /**
     * Opens the file in append mode, so earlier entries are kept across restarts. If the file
     * cannot be opened, writer stays null, which log() and close() allow for.
     */
    public FileLogger(File file) {
        try {
            this.writer = new OutputStreamWriter(new FileOutputStream(file, true), Charset.availableCharsets().get("UTF-8"));
        } catch (FileNotFoundException ex) {
        }
    }

    public void log(Level level, String msg) {
        // Each entry looks like [date time LEVEL]: message, with a two-digit year, and ends in
        // CRLF.
        String str = "[" + new SimpleDateFormat("yy-MM-dd HH:mm:ss ").format(new Date()) + level.getName() + "]: " + msg + "\r\n";
        if (writer == null) {
            return;
        }
        try {
            writer.write(str, 0, str.length());
            // Flushing after every entry puts lines on disk even if close is never reached; a
            // write failure is rethrown as an unchecked exception.
            writer.flush();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void log(Level level, String msg, String... args) {
        String str = msg;
        for (int i = 0; i < args.length; i++) {
            str = str.replace("{" + i + "}", args[i]);
        }
        log(level, str);
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            writer.close();
        }
    }
}
