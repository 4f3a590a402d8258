package com.pririvia.io.network.light.request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import com.pririvia.app.AppController;

/**
 * Custom multipart/form-data http form poster
 */
public class MultipartFormWriter {
    /**
     * The boundary must never occur inside any part, or the server will split the body in the
     * wrong place.
     */
    private final String boundary;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;

    // custom content range
    public MultipartFormWriter(String url, String charset, String boundary, String contentRange,
                               int timeout, int readTimeout)
            throws IOException {
        this.charset = charset;
        this.boundary = boundary;

        URL u = new URL(url);
        connection = (HttpURLConnection) u.openConnection();
        connection.setRequestProperty(HttpUtils.APP_TYPE_HEADER, String
                .valueOf(AppController.getInstance().getStore()
                        .getNotifier().getStatus()));
        // With output enabled, HttpURLConnection sends the request as a POST.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(readTimeout);
        // Content-Range is sent only when it is given. The five-argument constructor passes null.
        if (contentRange != null) {
            connection.setRequestProperty("Content-Range", contentRange);
        }

        // set multipart with boundary.
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        // manual start posting.
        this.outputStream = connection.getOutputStream();
        // getOutputStream above has already connected, so no header can be set after this point.
        // Autoflush acts only on println, which is why every append below is followed by a manual
        // flush.
        this.writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public MultipartFormWriter(String url, String charset, String boundary, int timeout, int readTimeout)
            throws IOException {
        this(url, charset, boundary, null, timeout, readTimeout);
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addField(String name, String value) {
        // Each part is a boundary line, its headers, a blank line, then the value. Every line ends
        // in CRLF, as multipart requires.
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                "\r\n");
        writer.append("\r\n");
        // A null value is written as the text "null" by Writer.append.
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds an upload file section to the request
     *
     * @param fieldName  form field name
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFile(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        // addStream closes this stream once it has copied it.
        InputStream inputStream = new FileInputStream(uploadFile);

        addStream(fieldName, inputStream, fileName);
    }

    /**
     * Adds an upload stream section to the request; the part is named after streamName
     *
     * @param fieldName   form field name
     * @param inputStream a input stream to be read
     * @param streamName  filename to describe
     * @throws IOException
     */
    public void addStream(String fieldName, InputStream inputStream, String streamName)
            throws IOException {
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + streamName
                        + "\"; filename=\"" + streamName + "\"").append("\r\n");
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(streamName)).append(
                "\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Headers are flushed before the raw bytes go straight to outputStream, so they come first
        // on the wire.
        writer.flush();

        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // This CRLF ends the part data before the next boundary.
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Adds the raw body as a file section named "stub"
     *
     * @param content raw post body text
     * @throws IOException
     */
    public void addContent(String content) throws IOException {
        String name = "stub";
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: multipart").append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();

        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        // The content is always encoded as UTF-8, whatever charset the writer was given.
        InputStream inputStream = new ByteArrayInputStream(
                content.getBytes("UTF-8"));
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Writes the closing boundary and returns the connection.
     *
     * @return a HttpURLConnection
     */
    public HttpURLConnection finish() {
        // The closing boundary ends in "--". Closing the writer also closes the connection's
        // output stream, so no part can be added after finish.
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();
        return connection;
    }
}
