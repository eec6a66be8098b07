/*
 * Appends timestamped log lines to a file or to any Writer, flushing after each line. log fills
 * numbered placeholders and passes the result to write, which adds the date and level prefix.
 */
package net.albenor.firewall;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public class LogWriter implements Closeable
{
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yy-MM-dd HH:mm:ss/");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private Writer writer;

    public LogWriter(Writer writer) {
        this.writer = writer;
    }

    public LogWriter(File file) throws FileNotFoundException {
        // Opens the file in append mode as UTF-8, so earlier entries survive a restart.
        this(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), Charset.forName("UTF-8"))));
    }

    /**
     * Builds a line of the form [date time/LEVEL]: message. An IOException is rethrown unchecked,
     * so callers of log see a RuntimeException.
     */
    public void write(Level level, String msg) {
        String str = '[' + DATE_FORMAT.format(new Date()) + level.getName() + "]: " + msg + LINE_SEPARATOR;
        try {
            writer.write(str, 0, str.length());
            // Flushing after every line pushes it past the buffer at once, so entries are not lost
            // if the writer is never closed.
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void log(Level level, String msg, String... args) {
        String str = msg;
        for(int i=0; i<args.length; i++) {
            str = str.replace("{"+i+"}", args[i]);
        }
        write(level, str);
    }

    @Override
    public void close() throws IOException {
        if(writer != null) {
            writer.close();
        }
    }
}
