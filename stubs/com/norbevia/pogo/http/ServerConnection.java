// Stand-in for the maker's ServerConnection (not available): one POST exchange with a bus server, either with an
// in-process Endpoint (see DispatcherConnectionManager) or over HTTP (java.net) against a base URL.
package com.norbevia.pogo.http;

import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerConnection
{
    /** A server reached in-process: reads the request from the connection and answers with setResponse. */
    public interface Endpoint
    {
        void serve(String pathAndQuery, ServerConnection connection) throws IOException;
    }

    private final Endpoint endpoint;
    private final URL base;
    private final Map<String, List<String>> requestHeaders = new LinkedHashMap<String, List<String>>();
    private MsgBodyGenerator body;
    private int status;
    private String statusText;
    private String contentType;
    private InputStream response;

    /** Exactly one of endpoint and base is given. */
    public ServerConnection(Endpoint endpoint, URL base)
    {
        this.endpoint = endpoint;
        this.base = base;
    }

    public void setRequestHeader(String name, String value)
    {
        requestHeaders.remove(name);
        addRequestHeader(name, value);
    }

    public void addRequestHeader(String name, String value)
    {
        List<String> values = requestHeaders.get(name);
        if (values == null)
            requestHeaders.put(name, values = new ArrayList<String>());
        values.add(value);
    }

    public void setRequestBodySource(MsgBodyGenerator body)
    {
        this.body = body;
    }

    /** Sends the request to the path (and query) and returns the response status. */
    public int sendRequest(String pathAndQuery) throws IOException
    {
        if (endpoint != null)
        {
            endpoint.serve(pathAndQuery, this);
            return status;
        }
        HttpURLConnection http = (HttpURLConnection)new URL(base, pathAndQuery).openConnection();
        http.setRequestMethod("POST");
        for (Map.Entry<String, List<String>> header : requestHeaders.entrySet())
            for (String value : header.getValue())
                http.addRequestProperty(header.getKey(), value);
        if (body != null)
        {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream())
            {
                body.writeBody(out);
            }
        }
        InputStream in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
        setResponse(http.getResponseCode(), http.getResponseMessage(), http.getContentType(), in);
        return status;
    }

    /** The first value of a request header (name case-insensitive), or null; for an Endpoint. */
    public String getRequestHeader(String name)
    {
        for (Map.Entry<String, List<String>> header : requestHeaders.entrySet())
            if (header.getKey().equalsIgnoreCase(name))
                return header.getValue().get(0);
        return null;
    }

    /** Writes the request body; for an Endpoint. */
    public void writeRequestBody(OutputStream out) throws IOException
    {
        if (body != null)
            body.writeBody(out);
    }

    /** Sets the answer; called by an Endpoint (and for HTTP). */
    public void setResponse(int status, String statusText, String contentType, InputStream body)
    {
        this.status = status;
        this.statusText = statusText;
        this.contentType = contentType;
        this.response = body != null ? body : new ByteArrayInputStream(new byte[0]);
    }

    public InputStream getInputStream() throws IOException
    {
        if (response == null)
            throw new IOException("no request has been sent");
        return response;
    }

    public String getStatusText()
    {
        return statusText;
    }

    public String getResponseContentType()
    {
        return contentType;
    }

    /** Closes the response (an HTTP connection then goes back to the keep-alive pool). */
    public void release()
    {
        try
        {
            if (response != null)
                response.close();
        }
        catch (IOException e)
        {
            // nothing left to release
        }
    }
}
