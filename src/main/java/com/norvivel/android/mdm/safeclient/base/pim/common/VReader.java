package com.norvivel.android.mdm.safeclient.base.pim.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a vCalendar/vCard stream property by property: "NAME;ATTR;ATTR:VALUE;VALUE".
 * Each parsePropertyName() starts a new logical line, so whatever part of the previous property
 * was not read is passed over. A line break followed by a space or tab continues the line (the
 * break and that one blank are dropped); under QUOTED-PRINTABLE a line ending in '=' continues
 * on the next line (soft line break).
 */
public class VReader {

    private final byte[] data;
    private int pos = 0;

    /** The current logical (unfolded) line and the read position in it. */
    private byte[] line = new byte[0];
    private int lpos = 0;
    /** True while the name/attribute part of the line is being read. */
    private boolean inHeader = false;

    public VReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        data = out.toByteArray();
    }

    private static boolean isBreak(int c) {
        return c == '\r' || c == '\n';
    }

    private static boolean isBlank(int c) {
        return c == ' ' || c == '\t';
    }

    /** Skips empty lines; true when nothing but line breaks is left. */
    public boolean isEnded() {
        while (pos < data.length && isBreak(data[pos])) {
            pos++;
        }
        return pos >= data.length;
    }

    /**
     * Reads the next logical line, unfolding continuations.
     */
    private void readLine() {
        isEnded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean quotedPrintable = false;
        boolean header = true;
        while (pos < data.length) {
            byte c = data[pos];
            if (isBreak(c)) {
                int next = pos + 1;
                if (c == '\r' && next < data.length && data[next] == '\n') {
                    next++;
                }
                if (next < data.length && isBlank(data[next])) {
                    // folded line: drop the break and one blank
                    pos = next + 1;
                    continue;
                }
                byte[] sofar = out.toByteArray();
                if (quotedPrintable && sofar.length > 0 && sofar[sofar.length - 1] == '=') {
                    // quoted-printable soft line break
                    out.reset();
                    out.write(sofar, 0, sofar.length - 1);
                    pos = next;
                    continue;
                }
                pos = next;
                break;
            }
            if (header && c == ':') {
                header = false;
                quotedPrintable = new String(out.toByteArray()).toUpperCase().contains("QUOTED-PRINTABLE");
            }
            out.write(c);
            pos++;
        }
        line = out.toByteArray();
        lpos = 0;
        inHeader = true;
    }

    /**
     * Starts the next property and returns its name (up to the first ';' or ':').
     */
    public String parsePropertyName() {
        readLine();
        StringBuilder name = new StringBuilder();
        while (lpos < line.length && line[lpos] != ';' && line[lpos] != ':') {
            name.append((char) (line[lpos] & 0xff));
            lpos++;
        }
        return name.toString().trim();
    }

    public boolean hasPropertyAttributes() {
        return inHeader && lpos < line.length && line[lpos] == ';';
    }

    /**
     * Reads one attribute such as "ENCODING=QUOTED-PRINTABLE" (text within double quotes may
     * hold ';' and ':').
     */
    public String parsePropertyAttribute() {
        if (hasPropertyAttributes()) {
            lpos++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean quoted = false;
        while (lpos < line.length) {
            byte c = line[lpos];
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ';' || c == ':')) {
                break;
            }
            out.write(c);
            lpos++;
        }
        return out.toString().trim();
    }

    /** Passes over the attributes nobody read, up to the ':' that starts the values. */
    private void skipAttributes() {
        while (hasPropertyAttributes()) {
            parsePropertyAttribute();
        }
    }

    /**
     * True when a value follows: the ':' after the name/attributes, or a ';' after a value.
     */
    public boolean hasPropertyValues() {
        if (inHeader) {
            skipAttributes();
            return lpos < line.length && line[lpos] == ':';
        }
        return lpos < line.length && line[lpos] == ';';
    }

    public ByteArrayOutputStream parsePropertyValue() {
        return parsePropertyValue("NONE");
    }

    /**
     * Reads one value up to the next unescaped ';' or the end of the line. "\;" "\," "\\" give
     * the character itself, "\n" or "\N" a line break; the value is then decoded as the ENCODING
     * says (QUOTED-PRINTABLE, BASE64/B, else kept as is).
     */
    public ByteArrayOutputStream parsePropertyValue(String encoding) {
        if (inHeader) {
            skipAttributes();
            inHeader = false;
        }
        if (lpos < line.length && (line[lpos] == ':' || line[lpos] == ';')) {
            lpos++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (lpos < line.length) {
            byte c = line[lpos];
            if (c == '\\' && lpos + 1 < line.length) {
                byte next = line[lpos + 1];
                if (next == ';' || next == ',' || next == '\\') {
                    out.write(next);
                    lpos += 2;
                    continue;
                }
                if (next == 'n' || next == 'N') {
                    out.write('\n');
                    lpos += 2;
                    continue;
                }
            }
            if (c == ';') {
                break;
            }
            out.write(c);
            lpos++;
        }
        if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding)) {
            return decodeQuotedPrintable(out.toByteArray());
        }
        if ("BASE64".equalsIgnoreCase(encoding) || "B".equalsIgnoreCase(encoding)) {
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(out.toByteArray());
            decoded.write(bytes, 0, bytes.length);
            return decoded;
        }
        return out;
    }

    /** Decodes "=XX" escapes and drops soft line breaks ("=" at a line's end). */
    public static ByteArrayOutputStream decodeQuotedPrintable(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '=' && i + 1 < in.length && (in[i + 1] == '\r' || in[i + 1] == '\n')) {
                i++;
                if (in[i] == '\r' && i + 1 < in.length && in[i + 1] == '\n') {
                    i++;
                }
                continue;
            }
            if (in[i] == '=' && i + 2 < in.length) {
                int hi = Character.digit(in[i + 1], 16);
                int lo = Character.digit(in[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    out.write((hi << 4) | lo);
                    i += 2;
                    continue;
                }
            }
            out.write(in[i]);
        }
        return out;
    }

    /** Passes over the rest of the current property. */
    public void skipProperty() {
        lpos = line.length;
        inHeader = false;
    }
}
