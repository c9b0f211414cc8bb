/*
 * Holds upload details in public fields; the constructor keeps the URL and host, and callers set
 * the rest.
 */
package mSync;

public class uploader{
public String RESPONSE;
public String filepath;
public String bucket;
public String filename;
public String username;
public String token;
public String _URL;
public String _HOST;
public String parameters;

uploader(String URL,String HOST){
_URL = URL;
_HOST = HOST;
}
}
