/*
 * Sends one request body over HTTP(S) and returns the whole reply, either as raw bytes or as text.
 * Each call opens its own connection, sets the Content-Type header, writes the body, then reads
 * the response to its end, and no state is kept between calls. The two-argument form supplies the
 * CMP content type and the default method, then delegates to the byte overload. Any failure is
 * printed and turned into an unchecked RuntimeException with a fixed message.
 */
package kz.prilano.core.network;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestSender {
    public static byte[] sendRequest(String serviceURL, byte[] request){
        // A null method keeps the connection's default; because output is enabled, the JDK's
        // HttpURLConnection then sends the body as a POST.
        return sendRequest(serviceURL, request, "application/pkixcmp",null);
    }
    
    public static byte[] sendRequest(String serviceURL, byte[] request, String contentType, String requestMethod) {
        HttpURLConnection conn;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            URL url = new URL(serviceURL);
            conn = (HttpURLConnection) url.openConnection();
            if (requestMethod != null) {
                conn.setRequestMethod(requestMethod);
            }
            conn.setRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);

            // Requesting the output stream connects, so the Content-Type header, the method and
            // doOutput must all be set before this point.
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(request);
            dos.flush();

            // Read after the body is written. Without a Content-Length (-1) the reply is read to its end.
            int responseSize = conn.getContentLength();
            dis = new DataInputStream(conn.getInputStream());
            if (responseSize < 0) {
                return dis.readAllBytes();
            }

            byte[] response = new byte[responseSize];
            int totalRead = 0;
            int bytesRead;
            // read may return fewer bytes than asked, so the loop keeps filling from totalRead;
            // for a Content-Length of 1000 it might read 600 and then the remaining 400.
            while (totalRead < responseSize) {
                bytesRead = dis.read(response, totalRead, responseSize - totalRead);
                if (bytesRead < 0) {
                    break;
                }
                totalRead += bytesRead;

            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot send request");
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String sendRequest(String serviceURL, String request, String contentType, String requestMethod) {
        HttpURLConnection conn;
        OutputStreamWriter writer = null;
        boolean writerIsClosed = false;
        BufferedReader rd = null;
        boolean rdIsClosed = false;
        try {
            URL url = new URL(serviceURL);
            conn = (HttpURLConnection) url.openConnection();
            if (requestMethod != null) {
                conn.setRequestMethod(requestMethod);
            }
            conn.setRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);
            // With no charset given, OutputStreamWriter encodes with the platform default. Closing
            // it at once flushes the body before the reply is read, and the flags stop the finally
            // block from closing it a second time.
            writer = new OutputStreamWriter(conn.getOutputStream()); 
            writer.write(request); 
            writer.close();
            writerIsClosed = true;

            StringBuilder builder = new StringBuilder();
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            
            String decodedString;
            // readLine drops line terminators, so a two-line reply "a" and "b" comes back as "ab".
            while ((decodedString = rd.readLine()) != null) {
                builder.append(decodedString);
            }
            rd.close();
            rdIsClosed = true;
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot send request");
        } finally {
            if (writer != null && !writerIsClosed) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (rd != null && !rdIsClosed) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
