/*
 * Checks the outer frame of a vCard held as a list of lines, then unfolds its body into one entry
 * per property. lineName holds each property name, and lineText holds, at the same index, the full
 * unfolded line including that name.
 */
package com.norvivel.android.mdm.safeclient.base.tools;

import java.util.ArrayList;

public class VCardLineParser {
    public final ArrayList<String> lineName = new ArrayList<>(5);
    public final ArrayList<String> lineText = new ArrayList<>(5);

    public VCardLineParser(ArrayList<String> lines) throws Exception {
        int i = 0;

        // The card needs at least four lines: BEGIN:VCARD first, a VERSION: line second and
        // END:VCARD last. Otherwise an Exception is thrown.
        if (lines.size()<=3) {
            throw new Exception("Invalid vcard, no card data is specified!");
        }

        if (!lines.get(i).equals("BEGIN:VCARD")) {
            throw new Exception("No BEGIN:VCARD was found!");
        }

        if (!lines.get(lines.size() - 1).equals("END:VCARD")) {
            throw new Exception("No END:VCARD was found!");
        }

        if (!lines.get(1).startsWith("VERSION:")) {
            throw new Exception("Version not found!");
        }

        i = 2;
        String old = null;
        StringBuilder newLine = new StringBuilder();
        String newText = null;
        String otherString = null;
        // Example: after the header, the lines "FN:Ann" and " Lee" give lineName [FN] and lineText
        // [FN:AnnLee].
        while (i < lines.size() - 1) {

                if (newText != null) {
                    String line = lines.get(i);
                    boolean appendLine = true;
                    // A leading space marks a folded continuation line. Its first character is
                    // dropped, except for PHOTO, where the whole line is trimmed.
                    if (line.startsWith(" ")) {


                        if (newText.equals("PHOTO")) {

                            newLine.append(line.trim());

                        } else {
                            newLine.append(line.substring(1));
                        }
                    } else {
                        // This is a quoted-printable soft break: the previous line ends with '='
                        // on a property declaring ENCODING=QUOTED-PRINTABLE. The next line is
                        // joined with CRLF instead of starting a new property.
                        if (old.endsWith("=") && otherString.contains("ENCODING=QUOTED-PRINTABLE")) {
                            // allow continuation Quoted Printable
                            appendLine = true;

                            newLine.append("\r\n").append(line);
                        } else {
                            // With appendLine false, the same line falls through and is parsed as
                            // a new property.
                            this.lineText.add(newLine.toString()); // store previous!

                            newLine.setLength(0);
                            appendLine = false;
                            newText = null;
                        }
                    }

                    if (appendLine) {
                        old = line;
                        i++;
                        continue;
                    }
                }

                String line = lines.get(i);
                int det = line.indexOf(':');

                int det2 = line.indexOf(';');

                // The name ends at the first ':' or at an earlier ';'. A non-empty line whose
                // first ':' is missing or at position 0 throws, and empty lines are skipped.
                if (det > 0) {
                    if (det2 > 0) {
                        det = Math.min(det, det2);
                    }

                    newText = line.substring(0, det);
                    this.lineName.add( newText);
                    newLine.append(line);
                    otherString = line;
                }
                else {
                    if (line.length()!=0) {
                        throw new Exception("Invalid vCard line = "+line);
                    }
                }

            i++;
            old = line;
        }

        // Stores the last property, since no following line closed it.
        if (newLine.length() > 0) {
            this.lineText.add(newLine.toString());
        }
   }
}
