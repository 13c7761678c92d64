/*
 * Builds a multipart/form-data request body from text and binary parts and streams it into an
 * HttpURLConnection. addParameter and addDataParameter each store one finished part, made of its
 * headers, a blank line and the value, as bytes. writeToStream is called before connect. It picks
 * a random boundary, sets the Content-Type header and writes every stored part between boundary
 * lines, returning the number of bytes written.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.tools.Algorithms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;
import java.util.Vector;

public class HTTPMultiFormDataParameter extends HTTPParameterBase {

    private static final String TAG = Constants.TAG_PREFFIX + "MFDP";
    /**
     * Parts are kept and written in insertion order; they hold no boundary and no surrounding line
     * breaks.
     */
    private final Vector<byte[]> _parameters = new Vector<>();
    private static final String NEW_LINE = "\r\n";
    /*
     * The body is written as:
     * --<BOUNDARY>
     * for each parameter: <new line> <parameter headers and value> <new line> --<BOUNDARY>
     * --
     */


    public HTTPMultiFormDataParameter(String serverURL) {
        super(serverURL);
    }

    /**
     * The name is placed between quotes as given, with no escaping; the value is encoded as UTF-8
     * together with its headers.
     */
    public void addParameter(String parameterName, String value) throws Exception {
        String PARAMETER_NEWLINE_PART = "Content-Disposition: form-data; name=\"" + parameterName + "\"" + NEW_LINE +
                "Content-Type: text/plain; charset=utf-8" + NEW_LINE + NEW_LINE;
        String strParameter = PARAMETER_NEWLINE_PART + value;
        byte[] baData = Algorithms.ConvertToUTF8(strParameter);
        _parameters.addElement(baData);
    }

    /**
     * Only the first length bytes of baData are copied, so length must not exceed baData.length,
     * or arraycopy throws IndexOutOfBoundsException.
     */
    public void addDataParameter(String parameterName, String tag, byte[] baData, int length) throws IOException {
        final String PARAMETER_NEWLINE_PART =
                "Content-Disposition: form-data; name=\"" + parameterName + "\"; filename=\"" + tag + "\"" +
                        NEW_LINE + "Content-Type: application/octet-stream; charset=iso-8859-1" +
                        NEW_LINE + "Content-Transfer-Encoding: binary" + NEW_LINE + NEW_LINE;
        byte[] newLineBytes = Algorithms.ConvertToUTF8(PARAMETER_NEWLINE_PART);

        byte[] fullData = new byte[newLineBytes.length + length];
        System.arraycopy(newLineBytes, 0, fullData, 0, newLineBytes.length);
        System.arraycopy(baData, 0, fullData, newLineBytes.length, length);
        _parameters.addElement(fullData);

    }

    private byte[] getParameterValue(int iRowNo) {
        return _parameters.elementAt(iRowNo);
    }

    @Override
    public long writeToStream(HttpURLConnection connection) throws IOException, InterruptedException {
        DataOutputStream request = null;

        try {
            Random r = new Random(); // long is 64 bits
            long l = r.nextLong();
            // Truncate to the 32 low bits
            long l32 = (l << 32) >> 32;
            // Truncate to the 32 high bits
            long h32 = l >> 32;
            // Example: l = 0x123456789ABCDEF0 gives a low half of 9abcdef0 and a high half of
            // 12345678, so after upper-casing the boundary is MDM9ABCDEF012345678. toHexString
            // drops leading zeros, so the boundary length varies.
            final String BOUNDARY = "mdm" + Integer.toHexString((int) l32) + Integer.toHexString((int) h32);
            final String BOUNDARY_UPPERCASE = BOUNDARY.toUpperCase();
            byte[] baBoundary = Algorithms.ConvertToUTF8("--" + BOUNDARY_UPPERCASE);
            byte[] newLineBytes = Algorithms.ConvertToUTF8(NEW_LINE);
            long lLength = 0;
            // The header must be set before getOutputStream, because request properties can no
            // longer change after that call.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY_UPPERCASE);
            request = new DataOutputStream(connection.getOutputStream());
            request.write(baBoundary);
            if (baBoundary != null) {
                lLength = lLength + baBoundary.length;
            }

            for (int iRowNo = 0; iRowNo < _parameters.size(); iRowNo++) {
                byte[] rowBytes = getParameterValue(iRowNo);
                int iParameterValueLength = rowBytes.length;
                // Each part adds CRLF, its bytes, CRLF and the boundary line. With a 21-byte line
                // such as --MDM9ABCDEF012345678 and one 100-byte part, the total is 21 + (2 + 100
                // + 2 + 21) + 2 = 148.
                lLength = lLength + newLineBytes.length + iParameterValueLength + newLineBytes.length + baBoundary.length;
                request.write(newLineBytes);
                request.write(rowBytes);
                request.write(newLineBytes);
                request.write(baBoundary);
                Thread.yield();
            }

            byte[] hyphens = Algorithms.ConvertToUTF8("--");
            // Two hyphens after the last boundary close the multipart body.
            request.write(hyphens);

            lLength = lLength + hyphens.length;
            Thread.sleep(10);

            request.flush();
            request.close();
            // Set to null so the finally block does not close the stream a second time.
            request = null;
            return lLength;
        } finally {
            if (request != null) {
                request.close();
            }
        }
    }

    /**
     * Does nothing, so verbose POST tracing prints nothing for multipart requests.
     */
    @Override
    public void writeToConsole() {
    }


}
