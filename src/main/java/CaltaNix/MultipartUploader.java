package CaltaNix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MultipartUploader {

    private byte[] data = null;
    private String url = null;

    public MultipartUploader(String url,
            Hashtable parameterList,//Post parameters and respective values
            String dataPartName,//Form field name of the file part
            String fileName,//Actual file name
            String dataType,
            byte[] fileData) throws IOException {
        //Assign the url
        this.url = url;

        String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";//Boundary to use for parts
        String dataPart = buildPartHeader(boundary, parameterList, dataPartName, fileName, dataType);
        String endPart = "\r\n--" + boundary + "--\r\n";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(dataPart.getBytes());
        os.write(fileData);
        os.write(endPart.getBytes());
        data = os.toByteArray();
        os.close();
    }

    private static String buildPartHeader(String boundary,
            Hashtable parameterList,
            String dataPartName,
            String fileName,
            String dataType) {
        //Contruct the form data
        StringBuffer result = new StringBuffer();

        //Construct standand part
        result.append("--").append(boundary).append("\r\n");

        //Construct parameter list
        Enumeration enumKeys = parameterList.keys();

        while (enumKeys.hasMoreElements()) {
            //Get the key and name of the parameter
            String key = (String) enumKeys.nextElement();
            String value = (String) parameterList.get(key);

            //Append to part
            result.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n").append("\r\n").append(value).append("\r\n").append("--").append(boundary).append("\r\n");
        }

        //Construct actual file part
        result.append("Content-Disposition: form-data; name=\"").append(dataPartName).append("\"; filename=\"").append(fileName).append("\"").append("\r\n").append("Content-Type: ").append(dataType).append("\r\n\r\n");

        return result.toString();
    }

    public final byte[] send() {
        HttpConnection httpConn = null;
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] res = null;
        final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
        try {
            httpConn = (HttpConnection) Connector.open(url);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            //Issue request as a post
            httpConn.setRequestMethod(HttpConnection.POST);

            //Send the request
            os = httpConn.openOutputStream();
            os.write(data);
            os.close();
            int nextByte;
            is = httpConn.openInputStream();
            while ((nextByte = is.read()) != -1) {
                bos.write(nextByte);
            }

            res = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (httpConn != null) {
                    httpConn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
