/*
 * push rejects any format but csv, maps the schema to an ordered list of stream columns, gathers
 * the files with listFiles, and reads each one through open and a CSVRecordReader. Each record
 * becomes one StreamRow, emitted to out as soon as it is read, so rows arrive in file order and
 * then line order. Calling lastRowEmitted is left to the caller; authCtx and selection are not
 * read.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads all the records of a dataset, in one thread, into an output. Reads "Filesystem" datasets
 * in the "csv" format: every file under the folder (hidden ones excepted), in path order, gzipped
 * if its name ends in ".gz"; the values of a record go to the schema columns in order, a first
 * line holding the schema's column names is skipped; empty values are read as null.
 */
public class UniversalSingleThreadPusher {

    public static void push(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, ProcessorOutput out,
            StreamColumnFactory scf, StreamRowFactory srf) throws Exception {
        // The format is checked before any file is touched, so another format fails without
        // reading anything.
        if (!"csv".equals(dataset.getFormatType())) {
            throw ErrorContext.iaef("Cannot read files of format %s", dataset.getFormatType());
        }
        CSVFormatConfig format = (CSVFormatConfig) dataset.getFormatParams();
        List<String> schemaNames = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        // Schema order fixes the column of each record position; schemaNames lets a header line be
        // recognised.
        for (SchemaColumn sc : dataset.getSchema().getColumns()) {
            schemaNames.add(sc.getName());
            columns.add(scf.column(sc.getName()));
        }

        File root = new File(dataset.getParamsAs(FilesystemDatasetConfig.class).path);
        if (!root.isDirectory()) {
            throw ErrorContext.iaef("Folder of dataset %s does not exist: %s", dataset.getFullName(), root);
        }
        List<File> files = new ArrayList<>();
        listFiles(root, files);

        long emitted = 0;
        for (File file : files) {
            logger.info("Reading " + file);
            // Each file is closed even when a read or emitRow throws, which ends the push.
            try (Reader reader = open(file, Charset.forName(format.charset))) {
                CSVRecordReader records = new CSVRecordReader(reader, format);
                List<String> record = records.next();
                // The first record is dropped only if it equals the schema names in order and
                // count: with schema a, b, a first line of a and b is skipped, but a line of a, b,
                // c or of b, a is emitted.
                if (record != null && record.equals(schemaNames)) {
                    record = records.next();
                }
                for (; record != null; record = records.next()) {
                    // A blank line reads as one empty value and is skipped, not emitted as an
                    // all-null row.
                    if (record.size() == 1 && record.get(0).isEmpty()) {
                        continue;
                    }
                    StreamRowFactory.StreamRow row = srf.newRow();
                    // Values past the last schema column are dropped; a short record leaves the
                    // remaining columns unset, which a StreamRow reads as null, just as it reads
                    // empty values.
                    for (int i = 0; i < columns.size() && i < record.size(); i++) {
                        String value = record.get(i);
                        row.put(columns.get(i), value.isEmpty() ? null : value);
                    }
                    out.emitRow(row);
                    emitted++;
                }
            }
        }
        logger.info("Read " + emitted + " records from " + files.size() + " files");
    }

    private static void listFiles(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Sorting each level by path and recursing in place gives a depth-first order: a/b/x comes
        // before a/c.
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                listFiles(child, into);
            } else {
                into.add(child);
            }
        }
    }

    private static Reader open(File file, Charset charset) throws IOException {
        InputStream is = new FileInputStream(file);
        // If the gzip header cannot be read, the file stream is closed here, since no caller ever
        // receives it.
        try {
            if (file.getName().endsWith(".gz")) {
                is = new GZIPInputStream(is);
            }
        } catch (IOException e) {
            is.close();
            throw e;
        }
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /** Splits CSV text into records; quoted values may hold separators, doubled quotes and line breaks. */
    private static class CSVRecordReader {
        private final PushbackReader reader;
        private final int separator;
        private final int quote;

        CSVRecordReader(Reader reader, CSVFormatConfig format) {
            this.reader = new PushbackReader(reader, 1);
            // Only the first character of separator and of quoteChar is used.
            this.separator = format.separator.charAt(0);
            this.quote = format.quoteChar.charAt(0);
        }

        /** The next record, or null at the end of the text. */
        List<String> next() throws IOException {
            int c = reader.read();
            // End of text before any character means no record, so a final line break adds no
            // empty record: x followed by a newline gives [x], then null.
            if (c == -1) {
                return null;
            }
            List<String> fields = new ArrayList<>();
            StringBuilder value = new StringBuilder();
            boolean inQuotes = false;
            for (;; c = reader.read()) {
                // End of text inside a record, even inside quotes, ends the record with the value
                // read so far.
                if (c == -1) {
                    fields.add(value.toString());
                    return fields;
                }
                if (inQuotes) {
                    if (c == quote) {
                        // A doubled quote is one literal quote, so "a""b" reads as a"b; any other
                        // character ends the quoting and is pushed back to be read as unquoted
                        // text.
                        int after = reader.read();
                        if (after == quote) {
                            value.append((char) quote);
                        } else {
                            inQuotes = false;
                            if (after != -1) {
                                reader.unread(after);
                            }
                        }
                    } else {
                        value.append((char) c);
                    }
                } else if (c == separator) {
                    fields.add(value.toString());
                    value.setLength(0);
                } else if (c == '\n' || c == '\r') {
                    // \r, \n and \r\n each end a record; the \n of a \r\n pair is consumed so that
                    // it adds no empty record.
                    if (c == '\r') {
                        int after = reader.read();
                        if (after != '\n' && after != -1) {
                            reader.unread(after);
                        }
                    }
                    fields.add(value.toString());
                    return fields;
                } else if (c == quote && value.length() == 0) {
                    inQuotes = true;
                } else {
                    value.append((char) c);
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.push");
}
