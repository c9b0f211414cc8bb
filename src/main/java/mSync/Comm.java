/*
 * Client side of a mobile file sync service. It builds XML request bodies, posts them over HTTP,
 * and pulls fields out of the JSON-style replies by fixed string offsets rather than with a
 * parser. Short requests go through POST_HTTP_Connection, which turns every failure into a
 * returned string, so getBuckets, getShareFiles, GET_TOKEN and the PARSE_ methods see error text
 * instead of exceptions. Large uploads work in one of two ways: GENERATE_XML_BASE64_FILE encodes
 * the file into the temp file named by setTemp and SEND_FILE then posts it, or SEND_FILE_EX and
 * SEND_SYNC_FILE encode while streaming, with Content-Length computed up front from the Base64
 * length formula. Every transfer method reports progress through the shared PBar gauge and
 * PBarStat text, and the downloads copy an HTTP body into a local file in reads of up to 16 KB.
 */
package mSync;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Holds endpoint settings, the temp file location and the progress widgets as public mutable state
 * used by all methods, with no synchronization, so concurrent transfers on one instance would
 * write over each other's gauge and status text.
 */
public class Comm {
    /**
     * Default endpoint for POST_HTTP_Connection, POST_HTTP_Connection_2, SEND_FILE_EX and
     * SEND_SYNC_FILE; SEND_FILE ignores it and takes its URL as an argument.
     */
    public String url = "http://mftp.example/mobile.php";
    /**
     * Sent as the Host header by the same methods that use url.
     */
    public String host = "mftp.example";
    /**
     * Only GENERATE_XML_BASE64_FILE calls through this instance; the streaming uploads call
     * Base64.base64Encode statically, and the no-argument constructor leaves this field null.
     */
    public Base64 B64encoder;
    /**
     * Progress gauge supplied by the caller; the transfer methods set its label, maximum and value
     * and dereference it without a null check, so it must be assigned before any of them run.
     */
    public Gauge PBar;
    /**
     * Status text shown with the gauge, carrying byte counts and rates; like PBar it must be
     * assigned before a transfer starts.
     */
    public StringItem PBarStat;
    /**
     * Full file URL of the temp request body built by setTemp: GENERATE_XML_BASE64_FILE writes it,
     * SEND_FILE reads it and DeleteTemp removes it, so setTemp has to run before any of them.
     */
    public String tempPath;
    
    /**
     * Keeps the default url and host and leaves B64encoder null, so GENERATE_XML_BASE64_FILE fails
     * with a NullPointerException on an instance built this way.
     */
    public Comm(){}
    /**
     * Replaces both endpoint defaults and creates the encoder used by GENERATE_XML_BASE64_FILE.
     */
    public Comm(String in_url,String in_host){
        this.url=in_url;
        this.host=in_host;
        B64encoder = new Base64();
    }
    
    /**
     * Removes the temp request file if it exists; failures are printed and swallowed, so a caller
     * gets no signal that the file survived.
     */
    public void DeleteTemp(){
       FileConnection TEMPFILE = null;
        try {
            TEMPFILE = (FileConnection)Connector.open(this.tempPath);   
            // After delete the connection is closed and nulled so the finally block skips it; when
            // the file does not exist, or when open or delete throws, the finally block does the
            // closing instead.
            if(TEMPFILE.exists()){ TEMPFILE.delete();
                                   TEMPFILE.close();
                                   TEMPFILE = null; }
        } catch (Exception e) { e.printStackTrace(); }
        finally{
             if(TEMPFILE != null){ try{
                     TEMPFILE.close();
                    TEMPFILE = null;
                 }
            catch(Exception e){e.printStackTrace();} }
        }
        
    }
    public void setTemp(String path){ this.tempPath = "file:///" + path + "/temp.xml"; }
    
    /*HIGH-LEVEL------------------------------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * RETRIEVES ARRAY OF BUCKET KEYWORDS and IDs
     * @return Strings of bucket keyword and id (0 index is keyword)
     */
    
    public String[][] getBuckets(String userName,String token){
        String response = new String();
        try{response = POST_HTTP_Connection(GENERATE_XML_Get_All_Buckets(userName,token,"0","1000").getBytes());
            }catch (Exception e){}
        return PARSE_GET_ALL_BUCKETS(response);
    }
    
    /**
     * RECIEVES SERVER RESPONSE AND RETURNS LISTING OF BUCKET KEYWORDS AND IDs
     * @param RESPONSE Server response 
     * @return String[][] first value is bucket keyword, second is bucket id
     */
    
    public String[][] PARSE_GET_ALL_BUCKETS(String RESPONSE){
        // Works in two passes: it first counts the entries, then walks a shrinking copy of the
        // response once per entry.
        String remaining = RESPONSE;
        int num_buckets = 0;
        String TEMP = RESPONSE;
        int search = 0;
        // Each match of bucket": moves TEMP 8 characters past it, so the loop ends with
        // num_buckets equal to the number of occurrences, e.g. 2 for two bucket entries.
        while(search != -1){
            search = TEMP.indexOf("bucket\":");
            if(search != -1){ TEMP = TEMP.substring(TEMP.indexOf("bucket\":") + 8,TEMP.length());
                             num_buckets++; }
        }
        String SharedListing[][] = new String[num_buckets][2];
        for(int i=0;i<num_buckets;i++){
            // Offset 10 skips keyword":" so the value starts at the next character and runs to the
            // following "," separator; {"keyword":"Photos","bucket":"42","n":"1"} gives Photos.
            remaining = remaining.substring(remaining.indexOf("keyword") + 10,remaining.length());
            SharedListing[i][0] = remaining.substring(0,remaining.indexOf("\",\""));
            // Jumps to the bucket key after the keyword, then offset 9 skips bucket":" and the id
            // runs to the next ","; the example above gives 42, which needs another quoted field
            // after the id.
            remaining = remaining.substring(remaining.indexOf("bucket\""),remaining.length());
            SharedListing[i][1] = remaining.substring(remaining.indexOf("bucket\"") + 9,remaining.indexOf("\",\""));
        }
        return SharedListing;
    }
    
    /**
     * Retrieves listing of SHARED FILES
     * @return url (0) | keyword (1) | file name (2) | size (3)
     */
    
    public String[][] getShareFiles(String username, String token){
        // Requests up to 1000 shared files from offset 0; an empty string or error text has no
        // "total": key, so the parser returns an empty listing.
        String response = "";
        try{response = POST_HTTP_Connection(GENERATE_XML_Get_Share_Files(username, token, "0", "1000").getBytes());}
        catch(Exception e){/*DO NOTHING*/}
        return (PARSE_GET_SHARED_FILES(response,1000));
    }
    
    /**
     * Parses the Server response for shared files return listing in String[][] form
     * @param RESPONSE Server response 
     * @return url (0) | keyword (1) | file name (2) | size (3)
     */
    
    public String[][] PARSE_GET_SHARED_FILES(String RESPONSE,int limit){
        // An empty string and the failure strings of POST_HTTP_Connection both lack this key, so
        // they give zero rows instead of a parse exception.
        if (RESPONSE.indexOf("\"total\":") == -1) { return new String[0][4]; } //no listing, e.g. an HTTP or connection error
        // Takes everything between "total": and the last character, so the reply must end with the
        // number followed by one closing character: ..."total":3} yields "3", and any other tail
        // makes parseInt throw NumberFormatException to the caller.
        String total = RESPONSE.substring(RESPONSE.indexOf("\"total\":") + 8,RESPONSE.length() - 1);
        int num_files = Integer.parseInt(total);
        String remaining = RESPONSE;
        String[][] SharedListing = new String[num_files][4];
        int after = 0;
        String URL_TEMP = new String();
        for(int i=0;i<num_files;i++){
            // Offset 7 skips "url":" so the url runs to the next "," separator.
            remaining = remaining.substring(remaining.indexOf("\"url\":") + 7,remaining.length());
            SharedListing[i][0] = remaining.substring(0,remaining.indexOf("\",\""));
            URL_TEMP = SharedListing[i][0];
            // unescape "\/" sequences in the url
            while(after != -1){
                after = URL_TEMP.indexOf("\\/");
                if ( after!= -1) { URL_TEMP = URL_TEMP.substring(0,URL_TEMP.indexOf("\\/")) + "/" + URL_TEMP.substring(after+2,URL_TEMP.length()); }
            }
            after = 0;
            SharedListing[i][0] = URL_TEMP;
            remaining = remaining.substring(remaining.indexOf("keyword") + 10,remaining.length());
            // Keyword and name take everything up to the next comma minus one character, which
            // drops the closing quote, so a comma inside either value ends it early.
            SharedListing[i][1] = remaining.substring(0,remaining.indexOf(",")-1);
            // Offset 7 skips name":" so the name starts at its first character.
            remaining = remaining.substring(remaining.indexOf("name") + 7,remaining.length());
            SharedListing[i][2] = remaining.substring(0,remaining.indexOf(",")-1);
            // Moves to the size key, then offset 7 skips size":" and the value runs to the next
            // comma minus its closing quote, so size must arrive quoted.
            remaining = remaining.substring(remaining.indexOf("size"),remaining.length());
            SharedListing[i][3] = remaining.substring(remaining.indexOf("size") + 7,remaining.indexOf(",")-1);
        }
        return SharedListing;
    }
    
    /**
     * Downloads the file at File_URL and writes it to a local file
     * @param File_URL Full URL of file to be downloaded
     * @param filesize expected size of the file in bytes
     * @param filepath File path of local file
     * @throws Exception 
     */
    public void DOWNLOAD_FILE_EXB(String username, String token, String bucket, String filename, String File_URL, String filesize, String filepath) throws Exception{
        HttpConnection s = null;
        OutputStream op = null;
        InputStream input = null;
        FileConnection myFile = null;
        try{
            // The URL is fetched with a plain request carrying only the Connection: close header.
            s = (HttpConnection)Connector.open(File_URL);
            s.setRequestProperty("Connection","close");
            input = s.openInputStream();
            int rc = s.getResponseCode();
            // Any status other than 200 becomes an IOException, handled by the catch below, before
            // the local file is opened.
            if (rc != HttpConnection.HTTP_OK) { throw new IOException("HTTP response code: " + rc + "\n" + s.getResponseMessage() + "\n" + File_URL); }
            int PROG = 0;      
            myFile = (FileConnection) Connector.open("file:///" + filepath);
            if(!myFile.exists()){ myFile.create(); }
            int BUFFER_SIZE = 16;
            op = myFile.openOutputStream();
            // filesize is parsed only as a check: a non-numeric value throws NumberFormatException
            // here, after the local file was created, and that catch deletes it. The gauge maximum
            // is never set in this method, so the caller must set it to the expected size.
            Integer.valueOf(filesize);
            long START_TIME = System.currentTimeMillis();
            int READBUFFERSIZE = 1024;
            // 16 * 1024 = 16384-byte buffer; a read may return fewer bytes, and only the TEMPREAD
            // bytes actually read are written.
            byte [] READBUFFER = new byte [BUFFER_SIZE * READBUFFERSIZE];
            int TEMPREAD = 0;
            while((TEMPREAD = input.read(READBUFFER)) > -1){
                op.write(READBUFFER,0,TEMPREAD);
                PROG += TEMPREAD;
                long NOW = System.currentTimeMillis();
                // Rate in thousands of bytes per second: 50000 bytes after 2000 ms gives 50000 / 2
                // / 1000 = 25.0. If no millisecond has passed yet the divisor is zero and the
                // result is Infinity, or NaN at 0 bytes, which the formatting passes through
                // unchanged.
                double KBPS = PROG/(((double)(NOW-START_TIME)) / 1000) / 1000;
                String KBPS_D = Double.toString(KBPS);
                // Double.toString uses scientific notation for very small and very large values,
                // and those are shown as 0.00.
                if(KBPS_D.indexOf("E") != -1) { KBPS_D = "0.00"; }
                // Pads or trims to two decimals: "25.0" has its dot at index 2 and length 4, so
                // the second test (3 < 4) appends one 0 to give "25.00", while "12.3456" is cut to
                // "12.34".
                if(KBPS_D.indexOf(".") != -1){ if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 1)){ KBPS_D = KBPS_D + "00"; } 
                                                else if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 2)){ KBPS_D = KBPS_D + "0"; }
                                                else { KBPS_D = KBPS_D.substring(0,KBPS_D.indexOf(".")+3); } }
                PBarStat.setText("Downloading...\n(" + PROG + " bytes/" + filesize + " bytes) @ " + KBPS_D + "KB/s");
                // The gauge value is the running byte count, so the bar is only meaningful if the
                // caller set the maximum to the file size.
                PBar.setValue(PROG);
            }
            // On success the output file, the file connection, the input and the HTTP connection
            // are closed and nulled in that order, so the finally block finds nothing left to
            // close.
            op.flush();
            op.close();
            op = null;
            myFile.close();
            myFile = null;
            input.close();
            input = null;
            s.close();
            s = null;
            PBar.setLabel("Download Finished.");
        } catch (IOException e) { 
            System.err.println(e.toString());
            e.printStackTrace();
            PBar.setLabel("Download Error");
            PBarStat.setText(e.getMessage());

            // The partial file is removed only while its connection is still open, meaning the
            // failure came before the success path closed it.
            if(myFile != null) { myFile.delete(); }
        } catch (NumberFormatException e){
            System.err.println(e.toString());
            e.printStackTrace();
            PBar.setLabel("Download Error");
            PBarStat.setText(e.getMessage());
            // The only parse in this try is the filesize check, which runs after myFile is opened,
            // so the file connection exists when this delete runs.
            myFile.delete();
        } finally{ if(op != null) {op.close();
                            op = null;}
                        if(myFile != null) {myFile.close();
                            myFile = null;}
                        if(input != null) {input.close();
                            input = null;}
                        if(s != null) {s.close();
                            s = null;} }
     }

    /**
     * Takes filepath of local file to be uploaded and bucket ID and writes XML file to temp file
     * @param local_filepath File path of local file
     * @param bucket ID of Bucket to which file will be uploaded
     * @param filename Name of file to be uploaded
     * @param username Cloud Username
     * @param token Authentication token required to access Cloud Servers.
     */
    public void GENERATE_XML_BASE64_FILE(String username, String token ,String local_filepath, String bucket, String filename, String parameters)throws Exception{
        // DEBUG counts the setup steps completed, and the error message shows it so a failure can
        // be placed.
        int DEBUG = 0;   
        int BUFFER_SIZE = 3;
        int B_MULTIPLIER = 10000;
        
        // 3 * 10000 = 30000 bytes per chunk, a multiple of three, so under standard Base64 each
        // full chunk becomes 40000 characters with no padding and the chunk outputs join into one
        // encoding of the whole file.
        BUFFER_SIZE *= B_MULTIPLIER;
        // Resets the gauge and status text before encoding starts.
        this.PBar.setLabel("Encoding File...");
        PBar.setValue(0);
        PBarStat.setLabel("");
        PBarStat.setText("");
        
        int PROG = 0;
        
        OutputStream os = null;
        DataInputStream st = null;  
        PrintStream ps = null;
        FileConnection     myFile = null;
        FileConnection     tempFile = null;
        
        try {
                myFile = (FileConnection) Connector.open(local_filepath, Connector.READ);
                tempFile = (FileConnection) Connector.open(this.tempPath, Connector.READ_WRITE);
                // Any earlier temp file is deleted and recreated so the request body starts empty.
                if(tempFile.exists()){ tempFile.delete(); }
                tempFile.create();
                // The file size is turned into an int through a string, so a size above
                // Integer.MAX_VALUE throws NumberFormatException, which the catch below handles.
                PBar.setMaxValue(Integer.parseInt(String.valueOf(myFile.fileSize())));
                DEBUG++;
                byte[] myBytes = new byte[BUFFER_SIZE];
                DEBUG++;
                st = myFile.openDataInputStream();
                DEBUG++;
                os = tempFile.openOutputStream();
                DEBUG++;
                ps = new PrintStream(os);
                DEBUG++;
                        // Writes the put_file envelope: username and filename go through
                        // escapeXML, while token, bucket and parameters are written as given and
                        // must already be valid XML text.
                        ps.print("<?xml version=\"1.0\"?>");
                        ps.print("<entry xmlns=\"http://www.w3.org/2005/Atom\">");
                        ps.print("<method>put_file</method>");
                        ps.print("<username>" + escapeXML(username) + "</username>");
                        ps.print("<token>" + token + "</token>");
                        ps.print("<bucket>" + bucket + "</bucket>");
                        ps.print("<filename>" + escapeXML(filename) + "</filename>");
                        ps.print("<contents>");
                DEBUG++;
                        // Example: a 65000-byte file gives numBuffers 2 and mod 5000, so the loop
                        // runs three times, two full 30000-byte chunks and then a 5000-byte tail;
                        // when the size is an exact multiple, the last pass encodes an empty
                        // array.
                        int numBuffers = (int)myFile.fileSize()/BUFFER_SIZE;
                        int mod = (int)myFile.fileSize()%BUFFER_SIZE; 
                for (int i = 0; i < numBuffers + 1; i++){
                    if(i == numBuffers){
                                myBytes = new byte[mod];
                                // readFully waits for exactly mod bytes and throws EOFException if
                                // the file is shorter than its reported size.
                                st.readFully(myBytes,0,mod);
                                ps.print(B64encoder.base64Encode(myBytes));
                              PROG += mod;
                              PBarStat.setText("Encoding...\n(" + PROG + "bytes/"+myFile.fileSize()+"bytes)");
                    } else {
                                st.readFully(myBytes);
                                ps.print(B64encoder.base64Encode(myBytes));
                                // Progress appears only in the status text; the gauge stays at the
                                // 0 set above during encoding.
                                PROG += BUFFER_SIZE;
                                PBarStat.setText("Encoding...\n(" + PROG + "bytes/"+myFile.fileSize()+"bytes)");
                    }
                    // Pushes each encoded chunk into the temp file's stream before the next chunk
                    // is read.
                    ps.flush();
                }
                        // Closes the envelope, which completes a put_file request that SEND_FILE
                        // posts as it is.
                        ps.print("</contents>");
                        ps.print("<parameters>" + parameters + "</parameters>");
                        ps.print("</entry>");
                        // On any exception before this point the catch shows the message with the
                        // DEBUG step count and returns normally, so the return alone does not tell
                        // the caller that the temp file is incomplete.
                        ps.flush();
            }  
            catch (Exception e) { e.printStackTrace(); PBarStat.setText(e.getMessage() + "\nComm.java @ " + DEBUG); return; }
            finally {
                    //BEGIN CLEANING
                    if (myFile != null) { myFile.close();
                                          myFile = null; }
                    // A close that throws in this block skips the closes after it and propagates
                    // to the caller.
                    if (tempFile != null) { tempFile.close();
                                           tempFile = null; }
                    if (os != null) { os.close();
                                      os = null; }
                    if (st != null) { st.close();
                                      st = null; }
                    if (ps != null) { ps.close();
                                      ps = null; }
            }
    } 
    
    /**
     * Returns the token from a login reply, or the literal "failed" when the reply lacks
     * success":true, which includes every HTTP or connection failure reported as text.
     */
    public String GET_TOKEN(String username, String password){
        String token = new String();
        String RESPONSE = new String();
        try{ RESPONSE = POST_HTTP_Connection(GENERATE_XML_Authenticate_User(username,password).getBytes()); }
        catch (Exception e){/*DO NOTHING*/ }
        
        if(RESPONSE.indexOf("success\":true") > -1){
            // Offset 8 skips token":" and the token ends at the first "} in the whole reply, so
            // the token must be the last field: {"success":true,"token":"abc123"} gives abc123.
            int tokenIndex = RESPONSE.indexOf("token");
            int endIndex = RESPONSE.indexOf("\"}");
            token = RESPONSE.substring(tokenIndex+8,endIndex);
        } else { token = "failed"; }
        
        return token;
    }
    
    /**
     * Escapes the characters that XML text cannot hold as they are
     * @param INPUT value to be placed between XML tags
     * @return the value with &, < and > written as entities
     */
    
    public static String escapeXML(String INPUT){
        // Example: "a<b&c" becomes "a&lt;b&amp;c"; quotes stay as they are, which element text
        // allows, and a null input throws NullPointerException at INPUT.length().
        StringBuffer RETURN = new StringBuffer();
        for(int i = 0; i < INPUT.length(); i++){
            char ch = INPUT.charAt(i);
            if(ch == '&'){ RETURN.append("&amp;"); }
            else if(ch == '<'){ RETURN.append("&lt;"); }
            else if(ch == '>'){ RETURN.append("&gt;"); }
            else { RETURN.append(ch); }
        }
        return RETURN.toString();
    }
    
    /*LOW-LEVEL-------------------------------------------------------------------------------------------------------------------------------------------------------------*/
    /**
     * GENERATES XML REQUEST for a list of carriers for SMS confirmation
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Get_Carriers(){
        // Fixed request with no parameters; PARSE_GET_CARRIERS reads id and name pairs from the
        // reply.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>get_carriers</method>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to register a username
     * @param username new username
     * @param password new password
     * @param email valid email address
     * @param mobile valid mobile number
     * @param carrier id from previous responses from GENERATE_XML_Get_Carriers call
     * @param firstname real first name
     * @param lastname real last name
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Register_User(String username, String password ,String email, String mobile, String carrier, String firstname, String lastname){
        // The free-text fields are escaped, while carrier goes in unchanged as an id from column 0
        // of PARSE_GET_CARRIERS.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>register</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<password>" + escapeXML(password) + "</password>"
                + "<email>" + escapeXML(email) + "</email>"
                + "<mobile>" + escapeXML(mobile) + "</mobile>"
                + "<carrier>" + carrier + "</carrier>"
                + "<firstname>" + escapeXML(firstname) + "</firstname>"
                + "<lastname>" + escapeXML(lastname) + "</lastname>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to authenticate a username according to the password
     * @param username Cloud username
     * @param password Cloud password
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Authenticate_User(String username, String password) throws Exception{
        // Nothing in the body throws a checked exception; the throws clause only makes callers
        // such as GET_TOKEN call it inside a try.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>login</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<password>" + escapeXML(password) + "</password>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to delete a bucket according to the bucket_id
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers.
     * @param bucket id of bucket to be deleted
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Delete_Bucket(String username, String token, String bucket){
        // Only the username is escaped; token and bucket id are inserted unchanged.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>delete_bucket</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<bucket>" + bucket + "</bucket>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to upload a file
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers.
     * @param bucket id of bucket to upload to
     * @param filename file name to be stored as
     * @param contents BASE64 encoded contents of file
     * @param parameters file parameters
     * @return XML Request for server
     */
    
    public String GENERATE_XML_UPLOAD(String username, String token, String bucket, String filename, String contents, String parameters){
        // Builds the whole upload as one string, so the Base64 contents must fit in memory along
        // with the envelope; SEND_FILE_EX writes the same envelope but streams the contents.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>put_file</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token +"</token>"
                + "<bucket>" + bucket + "</bucket>"
                + "<filename>" + escapeXML(filename) + "</filename>"
                + "<contents>" + contents + "</contents>"
                + "<parameters>" + parameters + "</parameters>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to view contents of a bucket
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers
     * @param bucket bucket id
     * @param offset offset of request (how many to skip)
     * @param limit limit of request (how many to show)
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Get_Bucket(String username, String token, String bucket, String offset, String limit){
        // offset and limit are inserted as strings and not checked for being numbers.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>get_bucket</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<bucket>" + bucket + "</bucket>"
                + "<offset>" + offset + "</offset>"
                + "<limit>" + limit + "</limit>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to share a file with a friend
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers
     * @param bucket bucket id to share from
     * @param filename file name to be shared
     * @param friend user to share the file with
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Share_File(String username, String token, String bucket, String filename, String friend){
        // Username and filename are escaped; friend is inserted unchanged.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>share_file</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<bucket>" + bucket + "</bucket>"
                + "<filename>" + escapeXML(filename) + "</filename>"
                + "<friend>" + friend + "</friend>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to download a file
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers
     * @param bucket bucket id to download from
     * @param filename file name to be downloaded
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Download_File(String username, String token, String bucket, String filename){
        // get_file request for one file in a bucket; DOWNLOAD_FILE_EXB fetches a file URL directly
        // and does not post this request.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>get_file</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<bucket>" + bucket +"</bucket>"
                + "<filename>" + escapeXML(filename) + "</filename>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to delete a file
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers
     * @param bucket bucket id of file to be deleted
     * @param filename name of file to be deleted
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Delete_File(String username, String token, String bucket, String filename){
        // Same fields as GENERATE_XML_Download_File under the delete_file method name.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>delete_file</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<bucket>" + bucket + "</bucket>"
                + "<filename>" + escapeXML(filename) + "</filename>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to get a listing of files that have been shared with you
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers
     * @param offset offset of request (how many to skip)
     * @param limit limit of request (how many to show)
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Get_Share_Files(String username, String token, String offset, String limit){
        // Sent by getShareFiles and CHECK_FILE_AVAILABILITY; PARSE_GET_SHARED_FILES reads its
        // reply.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>get_share_files_beta</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<offset>" + offset + "</offset>"
                + "<limit>" + limit + "</limit>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * GENERATES a valid XML REQUEST to send a "mail me my passkey" email 
     * @param email a registered email address
     * @return XML Request for server
     */
    
    public String GENERATE_XML_Mail_Passkey_Client(String email){
        // Needs only the email address, so it can be sent before any token exists.
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>mailpasskey</method>"
                + "<email>" + escapeXML(email) + "</email>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * TAKES XML REQUEST and POSTS it to the server, then returns the response in String format
     * @param xml_data Valid XML request
     * @return Server response, or a description of the HTTP status or exception on failure
     */
    
    public String POST_HTTP_Connection(byte xml_data[]) throws IOException {
            // Never returns null: success gives the body, a non-200 status gives "HTTP response
            // code: <code>" plus the message, and any exception gives its toString, so callers
            // find failures by searching the text.
            HttpConnection c = null;
            InputStream is = null;
            OutputStream os = null;
            ByteArrayOutputStream BOS = null;
            try {
                    c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                    c.setRequestMethod(HttpConnection.POST);
                    // HTTP Headers
                    c.setRequestProperty("Content-Type","application/atom+xml; charset=UTF-8");
                    c.setRequestProperty("Host", host);
                    // Content-Length is the array length, which matches the body because the whole
                    // array is written in one call below.
                    c.setRequestProperty("Content-Length",Integer.toString(xml_data.length));
                    c.setRequestProperty("Connection", "close");               
                    os = c.openOutputStream();
                    // REQUEST
                    os.write(xml_data);
                    // getResponseCode sends the request and waits for the status, so every header
                    // must be set before this point.
                    int rc = c.getResponseCode();
                    if (rc != HttpConnection.HTTP_OK) { String s = c.getResponseMessage();
                                                        return "HTTP response code: " + rc + "\n" + s; }
                    is = c.openInputStream();
                    int bytesread = 0;        
                    BOS = new ByteArrayOutputStream();
                    byte data[] = new byte[32];
                    // Appends 32-byte reads until end of stream; the test is > 0, so the loop also
                    // stops on a zero-length read.
                    while((bytesread = is.read(data,0,32)) > 0){ BOS.write(data,0,bytesread); }
                    // Decodes with the platform default encoding, the same one used by the
                    // getBytes calls that build the requests.
                    return BOS.toString();
            } catch (Exception e) {
                return e.toString();
            } finally {
                    // This block runs even after the returns above; if a close throws, that
                    // IOException replaces the returned string, and the throws clause covers it.
                    if (is != null){ is.close();
                                    is = null; }
                    if (c != null) { c.close();
                                    c = null; }
                    if (os != null) { os.close();
                                    os = null; }
                    if (BOS != null){ BOS.close();
                                    BOS = null; }
            }
        }
    
    /**
     * TAKES XML REQUEST and POSTS it to the server, then returns the response in String format
     * @param xml_data Valid XML request
     * @return Server response, or a description of the HTTP status or exception on failure
     */
    
    public String POST_HTTP_Connection_2(byte xml_data[]) throws IOException {
            // Same request, headers, response handling and failure strings as
            // POST_HTTP_Connection, against the same url and host fields.
            HttpConnection c = null;
            InputStream is = null;
            OutputStream os = null;
            ByteArrayOutputStream BOS = null;
            try {
                    c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                    c.setRequestMethod(HttpConnection.POST);
                    // HTTP Headers
                    c.setRequestProperty("Content-Type","application/atom+xml; charset=UTF-8");
                    c.setRequestProperty("Host", host);
                    c.setRequestProperty("Content-Length",Integer.toString(xml_data.length));
                    c.setRequestProperty("Connection", "close");               
                    os = c.openOutputStream();
                    // REQUEST
                    os.write(xml_data);
                    int rc = c.getResponseCode();
                    if (rc != HttpConnection.HTTP_OK) { String s = c.getResponseMessage();
                                                        return "HTTP response code: " + rc + "\n" + s; }
                    is = c.openInputStream();
                    int bytesread = 0;        
                    BOS = new ByteArrayOutputStream();
                    byte data[] = new byte[32];
                    while((bytesread = is.read(data,0,32)) > 0){ BOS.write(data,0,bytesread); }
                    return BOS.toString();
            } catch (Exception e) {
                return e.toString();
            } finally {
                    if (is != null){ is.close();
                                    is = null; }
                    if (c != null) { c.close();
                                    c = null; }
                    if (os != null) { os.close();
                                    os = null; }
                    if (BOS != null){ BOS.close();
                                    BOS = null; }
            }
    }
    
    /**
     * SENDS the prepared temp XML file to the server.
     * @param url server URL to post to
     * @param host value of the Host header
     * @return Server response, or an error description
     * @throws Exception 
     */
    
    public String SEND_FILE(String url, String host) throws Exception {
            // Posts the temp file written by GENERATE_XML_BASE64_FILE as the whole request body,
            // using the url and host passed in instead of the fields, and returns the reply or
            // "\tError:" text on any failure.
            HttpConnection c = null;
            InputStream is = null;
            DataOutputStream os = null;
            FileConnection     myFile = null;
            DataInputStream st = null;           
            int PROG = 0;
            int debug_count = 0;    
            int BM = 128;
            // 1024 * 128 = 131072-byte chunks; the file is already Base64 text, so the chunk size
            // needs no alignment here.
            int BUFFER_SIZE = 1024 * BM;
            String dataLength = null;
            try {
                        myFile = (FileConnection) Connector.open(this.tempPath);
                        debug_count++;
                        byte[] myBytes = new byte[BUFFER_SIZE];
                        debug_count++;
                        st = myFile.openDataInputStream();
                        debug_count++;
                        // Content-Length and the gauge maximum both come from the temp file size,
                        // so the file must not change between encoding and upload.
                        dataLength = Long.toString(myFile.fileSize());
                        debug_count++;
                        PBar.setMaxValue(Integer.parseInt(dataLength));
                        PBar.setLabel("Uploading...");
                        PBar.setValue(0);
                        c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                        debug_count++;
                        c.setRequestMethod(HttpConnection.POST);
                        debug_count++;
                        c.setRequestProperty("Content-Type","application/atom+xml; charset=UTF-8");
                        debug_count++;
                        c.setRequestProperty("Host", host);
                        debug_count++;
                        c.setRequestProperty("Content-Length",dataLength);
                        debug_count++;
                        c.setRequestProperty("Connection", "close");
                        debug_count++;
                        os = c.openDataOutputStream();
                        debug_count++;
                        // REQUEST
                        debug_count++;
                        // Example: a 300000-byte temp file gives numBuffers 2 and mod 37856, so
                        // two full 131072-byte chunks are sent and then a 37856-byte tail.
                        int numBuffers = (int)myFile.fileSize()/BUFFER_SIZE;
                        debug_count++;
                        int mod = (int)myFile.fileSize()%BUFFER_SIZE; 
                        debug_count++;
                        long START_TIME = System.currentTimeMillis();
                        debug_count++;
                for (int i = 0; i < numBuffers + 1; i++){
                                        if(i == numBuffers){
                                                // Reads and writes only mod bytes on the last pass,
                                                // so the body length matches the declared
                                                // Content-Length exactly.
                                                st.readFully(myBytes,0,mod);
                                                os.write(myBytes,0,mod);
                                                        os.flush();
                                                        myBytes = new byte[BUFFER_SIZE];
                                                        PROG += mod;
                                        } else {
                                                st.readFully(myBytes,0,BUFFER_SIZE);
                                                os.write(myBytes);
                                                        os.flush();
                                                        myBytes = new byte[BUFFER_SIZE];
                                                        PROG += BUFFER_SIZE;
                                        }
                                        this.PBar.setValue(PROG);
                                        long NOW = System.currentTimeMillis();
                                        double KBPS = PROG/(((double)(NOW-START_TIME)) / 1000) / 1000;
                                        String KBPS_D = Double.toString(KBPS);
                                        if(KBPS_D.indexOf("E") != -1) { KBPS_D = "0.00"; }
                                        if(KBPS_D.indexOf(".") != -1){ if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 1)){ KBPS_D = KBPS_D + "00"; } 
                                                                        else if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 2)){ KBPS_D = KBPS_D + "0"; }
                                                                        else { KBPS_D = KBPS_D.substring(0,KBPS_D.indexOf(".")+3); } }
                                        this.PBar.setValue(PROG);
                }
                // Closing the output stream ends the body before the status is requested.
                os.close();
                os = null;
                this.PBar.setLabel("Awaiting Response...");
                int rc = c.getResponseCode();
                        if (rc != HttpConnection.HTTP_OK) { String s = c.getResponseMessage();
                                                                                                throw new IOException("HTTP response code: " + rc + "\n" + s); }
                // After the body is sent, the gauge is switched to indefinite mode while the
                // reply, of unknown length, is read.
                this.PBar.setMaxValue(Gauge.INDEFINITE);this.PBar.setValue(2);        
                is = c.openInputStream();
                String message = new String();
                        int ch;
                // Builds the reply one byte at a time with each byte becoming one char, so
                // multi-byte UTF-8 characters arrive as separate chars.
                while ((ch = is.read()) != -1) {
                        message = message + (char)ch;
                }
                        this.PBar.setLabel("Upload Finished.");
                        this.PBar.setMaxValue(100);
                        this.PBar.setValue(100);
                return message;
            } catch (Exception e) { e.printStackTrace(); 
            this.PBar.setLabel("Upload Error");
            // debug_count is the number of setup steps passed: a failure while opening the HTTP
            // connection, for example, reports 4.
            return "\tError:\n" + e.toString() + "\n" + "Wrote bytes: " + debug_count + " times"; }
            finally {
                    if (is != null){ is.close();
                                    is = null; }
                    if(os != null){ os.close();
                                    os = null; }
                    if (c != null) { c.close();
                                    c = null; }
                    if(st != null) { st.close();
                                    st = null; }
                    if(myFile != null) { myFile.close();
                                        myFile = null; }
            }
    }
    
    /**
     * SENDS FILE Base64-encoded inside a put_file XML request, encoding while uploading
     * @return Server response, or an error description
     * @throws Exception 
     */
    
    public String SEND_FILE_EX(String username, String token, String bucket, String filename, String filepath, String parameters) throws Exception {
        // The envelope is split around the contents so the Base64 text can be streamed between
        // POST_BEGIN and POST_END without holding it all in memory.
        String POST_BEGIN = "<?xml version=\"1.0\"?>" 
                            + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                            + "<method>put_file</method>"
                            + "<username>" + escapeXML(username) + "</username>"
                            + "<token>" + token +"</token>"
                            + "<bucket>" + bucket + "</bucket>"
                            + "<filename>" + escapeXML(filename) + "</filename>"
                            + "<contents>";
        String POST_END = "</contents>"
                            + "<parameters>" + parameters + "</parameters>"
                            + "</entry>";        
        // Content-Length is the byte length of both envelope parts plus the Base64 length of the
        // file, all computed before any data is sent.
        int DATALENGTH = POST_BEGIN.getBytes().length;
        DATALENGTH += POST_END.getBytes().length;
        HttpConnection c = null;
        InputStream is = null;
        DataOutputStream os = null;
        FileConnection     myFile = null;
        DataInputStream st = null;           
        int PROG = 0;
        String dataLength = null;
        int BM = 30;
        // 30 * 1024 = 30720 bytes per chunk, a multiple of three, so under standard Base64 each
        // full chunk becomes 40960 characters with no padding, and the streamed total matches the
        // length computed below.
        int BUFFER_SIZE = BM * 1024;
        int iLen = 0;
        try {
                myFile = (FileConnection) Connector.open(filepath);
                iLen = (int)myFile.fileSize();
                // Four characters per started group of three bytes: a 10-byte file gives ((10 + 2)
                // / 3) * 4 = 16.
                DATALENGTH += ((iLen + 2 ) / 3) * 4;
                st = myFile.openDataInputStream();
                dataLength = String.valueOf(DATALENGTH);
                byte[] myBytes = new byte[BUFFER_SIZE];
                // The gauge counts source bytes read, not bytes sent, so its maximum is the raw
                // file size.
                PBar.setMaxValue(iLen);
                PBar.setLabel("Uploading & Encoding...");
                PBar.setValue(0);
                c = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE);
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type","application/atom+xml; charset=UTF-8");
                c.setRequestProperty("Host", this.host);
                c.setRequestProperty("Content-Length",dataLength);
                c.setRequestProperty("Connection", "close");
                os = c.openDataOutputStream();
                int numBuffers = (int)myFile.fileSize()/BUFFER_SIZE;
                int mod = (int)myFile.fileSize()%BUFFER_SIZE; 
                long START_TIME = System.currentTimeMillis();
                // Written after the headers and before the first chunk; the bytes that follow must
                // add up to exactly DATALENGTH or the server sees a short or long body.
                os.write(POST_BEGIN.getBytes());
                for (int i = 0; i < numBuffers + 1; i++){
                    // Example: a 70000-byte file gives numBuffers 2 and mod 8560, that is two
                    // chunks of 40960 characters and an 8560-byte tail of 11416 characters, 93336
                    // in all, which equals ((70000 + 2) / 3) * 4.
                    if(i == numBuffers){
                                myBytes = new byte[mod];
                                st.readFully(myBytes,0,mod);
                                // Encodes through the static Base64 method, so this path does not
                                // need B64encoder.
                                os.write(Base64.base64Encode(myBytes).getBytes());
                                PROG += mod;
                                PBarStat.setText("Encoding & Uploading\n(" + PROG + "bytes/" + iLen + "bytes)");
                    } else {
                                st.readFully(myBytes,0,BUFFER_SIZE);
                                os.write(Base64.base64Encode(myBytes).getBytes());
                                os.flush();
                                myBytes = new byte[BUFFER_SIZE];
                                PROG += BUFFER_SIZE;
                                PBarStat.setText("Encoding & Uploading\n(" + PROG + "bytes/" + iLen + "bytes)");
                    }
                    this.PBar.setValue(PROG);
                    long NOW = System.currentTimeMillis();
                    double KBPS = PROG/(((double)(NOW-START_TIME)) / 1000) / 1000;
                    String KBPS_D = Double.toString(KBPS);
                    if(KBPS_D.indexOf("E") != -1) { KBPS_D = "0.00"; }
                    if(KBPS_D.indexOf(".") != -1){ if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 1)){ KBPS_D = KBPS_D + "00"; } 
                                                    else if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 2)){ KBPS_D = KBPS_D + "0"; }
                                                    else { KBPS_D = KBPS_D.substring(0,KBPS_D.indexOf(".")+3); } }
                    // Replaces the text set a moment earlier with the same counts plus the rate.
                    this.PBarStat.setText("Encoding & Uploading\n(" + PROG + " bytes/" + iLen + " bytes) @ " + KBPS_D + "KB/s");
                    this.PBar.setValue(PROG);
                }
                // Ends the body; the output stream stays open for getResponseCode and is closed in
                // the finally block.
                os.write(POST_END.getBytes());
                this.PBar.setLabel("Awaiting Response...");
                // Non-200 statuses become an IOException so they take the same error path as
                // transfer failures.
                int rc = c.getResponseCode();
                        if (rc != HttpConnection.HTTP_OK) { String s = c.getResponseMessage();
                                                                                                throw new IOException("HTTP response code: " + rc + "\n" + s); }
                this.PBar.setMaxValue(Gauge.INDEFINITE);this.PBar.setValue(2);        
                is = c.openInputStream();
                String message = new String();
                        int ch;
                while ((ch = is.read()) != -1) {
                        message = message + (char)ch;
                }
                        this.PBar.setLabel("Upload Finished.");
                        this.PBar.setMaxValue(100);
                        this.PBar.setValue(100);
                return message;
            } catch (Exception e) { e.printStackTrace(); 
            this.PBar.setLabel("Upload Error");
            this.PBarStat.setText(e.toString() + "\n" + e.getMessage() +"\n(" + PROG + " bytes/" + dataLength + " bytes)");
            // On failure the status text shows progress against the computed body length, and the
            // returned string starts with a tab and "Error:".
            return "\tError:\n" + e.toString() + "\n" + "Wrote bytes: " + " times"; }
            finally {
                    if (is != null){ is.close();
                                    is = null; }
                    if(os != null){ os.close();
                                    os = null; }
                    if (c != null) { c.close();
                                    c = null; }
                    if(st != null) { st.close();
                                    st = null; }
                    if(myFile != null) { myFile.close();
                                        myFile = null; }
            }
    }
    
    /**
     * Uploads a local file in a sync_file request, encoding while streaming as SEND_FILE_EX does;
     * the server-side name is the Base64 of the local path, a dash and the file name, and the
     * escaped path is sent as the parameters.
     */
    public String SEND_SYNC_FILE(String username, String token, String filename, String filepath, String parameters) throws Exception {
        String POST_BEGIN = "<?xml version=\"1.0\"?>" 
                            + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                            + "<method>sync_file</method>"
                            + "<username>" + escapeXML(username) + "</username>"
                            + "<token>" + token +"</token>"
                            + "<filename>" + Base64.base64Encode(filepath.getBytes()) + "-" + escapeXML(filename) + "</filename>"
                            + "<contents>";
        String POST_END = "</contents>"
                            + "<parameters>" + escapeXML(filepath) + "</parameters>"
                            + "</entry>";        
        int DATALENGTH = POST_BEGIN.getBytes().length;
        DATALENGTH += POST_END.getBytes().length;
        HttpConnection c = null;
        InputStream is = null;
        DataOutputStream os = null;
        FileConnection     myFile = null;
        DataInputStream st = null;           
        int PROG = 0;
        String dataLength = null;
        int BM = 30;
        int BUFFER_SIZE = BM * 1024;
        int iLen = 0;
        // filepath is relative to the file root here, unlike SEND_FILE_EX which takes a full URL.
        String localFilePath = "file:///" + filepath;
        try {
                myFile = (FileConnection) Connector.open(localFilePath);
                iLen = (int)myFile.fileSize();
                // Same Base64 length formula as SEND_FILE_EX, so a 10-byte file adds 16
                // characters.
                DATALENGTH += ((iLen + 2 ) / 3) * 4;
                st = myFile.openDataInputStream();
                dataLength = String.valueOf(DATALENGTH);
                byte[] myBytes = new byte[BUFFER_SIZE];
                PBar.setMaxValue(iLen);
                PBar.setLabel("Uploading & Encoding...");
                PBar.setValue(0);
                c = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE);
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type","application/atom+xml; charset=UTF-8");
                c.setRequestProperty("Host", this.host);
                c.setRequestProperty("Content-Length",dataLength);
                c.setRequestProperty("Connection", "close");
                os = c.openDataOutputStream();
                int numBuffers = (int)myFile.fileSize()/BUFFER_SIZE;
                int mod = (int)myFile.fileSize()%BUFFER_SIZE; 
                long START_TIME = System.currentTimeMillis();
                os.write(POST_BEGIN.getBytes());
                for (int i = 0; i < numBuffers + 1; i++){
                    if(i == numBuffers){
                                myBytes = new byte[mod];
                                st.readFully(myBytes,0,mod);
                                os.write(Base64.base64Encode(myBytes).getBytes());
                                PROG += mod;
                    } else {
                                st.readFully(myBytes,0,BUFFER_SIZE);
                                os.write(Base64.base64Encode(myBytes).getBytes());
                                os.flush();
                                myBytes = new byte[BUFFER_SIZE];
                                PROG += BUFFER_SIZE;
                    }
                    this.PBar.setValue(PROG);
                    long NOW = System.currentTimeMillis();
                    double KBPS = PROG/(((double)(NOW-START_TIME)) / 1000) / 1000;
                    String KBPS_D = Double.toString(KBPS);
                    if(KBPS_D.indexOf("E") != -1) { KBPS_D = "0.00"; }
                    if(KBPS_D.indexOf(".") != -1){ if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 1)){ KBPS_D = KBPS_D + "00"; } 
                                                    else if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 2)){ KBPS_D = KBPS_D + "0"; }
                                                    else { KBPS_D = KBPS_D.substring(0,KBPS_D.indexOf(".")+3); } }
                    // Unlike SEND_FILE_EX, the status text also names the file path being
                    // uploaded.
                    this.PBarStat.setText("Encoding & Uploading:\n" + filepath + "\n(" + PROG + "bytes/" + iLen + "bytes) @ " + KBPS_D + "KB/s");
                    this.PBar.setValue(PROG);
                }
                os.write(POST_END.getBytes());
                this.PBar.setLabel("Awaiting Response...");
                int rc = c.getResponseCode();
                        if (rc != HttpConnection.HTTP_OK) { String s = c.getResponseMessage();
                                                                                                throw new IOException("HTTP response code: " + rc + "\n" + s); }
                this.PBar.setMaxValue(Gauge.INDEFINITE);this.PBar.setValue(2);        
                is = c.openInputStream();
                String message = new String();
                        int ch;
                while ((ch = is.read()) != -1) {
                        message = message + (char)ch;
                }
                        this.PBar.setLabel("Upload Finished.");
                        this.PBar.setMaxValue(100);
                        this.PBar.setValue(100);
                return message;
            } catch (Exception e) { e.printStackTrace(); 
            this.PBar.setLabel("Upload Error");
            this.PBarStat.setText(e.toString() + "\n" + e.getMessage() +"\n(" + PROG + " bytes/" + dataLength + " bytes)");
            return "\tError:\n" + e.toString() + "\n" + "Wrote bytes: " + " times"; }
            finally {
                    if (is != null){ is.close();
                                    is = null; }
                    if(os != null){ os.close();
                                    os = null; }
                    if (c != null) { c.close();
                                    c = null; }
                    if(st != null) { st.close();
                                    st = null; }
                    if(myFile != null) { myFile.close();
                                        myFile = null; }
            }
    }
    
/*PARSING FUNCTIONS-------------------------------------------------------------------------------------------------------------------------------------------------------*/
    
    /**
     * Checks for a file on the server by requesting the shared files listing and searching the response for it
     * @param username Cloud username
     * @param token Authentication token required to access Cloud Servers
     * @param offset offset of request (how many to skip)
     * @param limit limit of request (how many to show)
     * @param filename file name to check for
     * @return true if it exists, false if not
     */
    
    public boolean CHECK_FILE_AVAILABILITY(String username, String token, String offset, String limit, String filename){
        // Searches the raw reply for the name, so it returns true whenever filename appears
        // anywhere in it, including inside another name or field, and also for error text that
        // happens to contain it.
        try{
            String XML_SEND = GENERATE_XML_Get_Share_Files(username,token,offset,limit);
            String RESPONSE = POST_HTTP_Connection(XML_SEND.getBytes());
            if (RESPONSE.indexOf(filename) >= 0 ) { return true; }
            else return false;
        }
        catch(Exception e) { return false; }
    }
    
    /**
     * STRIPS extraneous data and returns carrier information
     * @param RESPONSE server response
     * @return id (0) | carrier (1)
     */
    
    public String[][] PARSE_GET_CARRIERS(String RESPONSE){
        // Same two-pass scheme as PARSE_GET_ALL_BUCKETS: count the occurrences of id":, then walk
        // a shrinking copy once per carrier.
        String remaining = RESPONSE;
        int num_carriers = 0;
        String TEMP = RESPONSE;
        int search = 0;
        while(search != -1){
            search = TEMP.indexOf("id\":");
            if (search != -1) { TEMP = TEMP.substring(TEMP.indexOf("id\":") + 4,TEMP.length());
                                num_carriers++; }
        }
        String[][] carrier_list = new String[num_carriers][2];
        for(int i=0;i<num_carriers;i++){
            // Offset 5 skips id":" and offset 7 below skips name":" ; {"id":"7","name":"Carrier
            // A","x":"y"} gives 7 and Carrier A, which needs another quoted field after the name.
            remaining = remaining.substring(remaining.indexOf("id") + 5,remaining.length());
            carrier_list[i][0] = remaining.substring(0,remaining.indexOf("\",\""));
            remaining = remaining.substring(remaining.indexOf("name\"") + 7,remaining.length());
            carrier_list[i][1] = remaining.substring(0,remaining.indexOf("\",\""));
        }
        
        return carrier_list;
    }
    
    /**
     * CHECK_RESPONSE_FOR_ERROR checks the typical web service for an error message and returns the valid state as a boolean variable
     * @param RESPONSE response in string form to parse
     * @return state if response had an error (error = true, no error = false)
     */
    
    public boolean CHECK_RESPONSE_FOR_ERROR(String RESPONSE){
        // True whenever the key "error": is present, whatever its value.
        if ( RESPONSE.indexOf("\"error\":") > -1 ){ return true; }
        else return false;
    }
    
    /**
     * PARSE_ERROR_MESSAGE intakes the response and returns the error message specified therein in String format
     * @param RESPONSE response in string form to parse
     * @return String error message
     */
    
    public String PARSE_ERROR_MESSAGE(String RESPONSE){
        // Offset 9 skips "error":" so the text starts at the message and ends just before
        // "success"; the error key must come before success in the reply, or substring throws.
        return RESPONSE.substring(RESPONSE.indexOf("\"error\":") + 9,RESPONSE.indexOf("\"success\""));
    }
    
    /**
     * PARSE_REGISTRATION_ERROR intakes RESPONSE from a registration request
     * @param RESPONSE response in string form to parse
     * @return single-element message array
     */
    
    public String[] PARSE_REGISTRATION_ERROR(String RESPONSE){
        String[] message = new String[1];
        // Ends at the first "," anywhere in the reply, so error must be the first field:
        // {"error":"Username taken","success":false} gives Username taken.
        message[0] = RESPONSE.substring(RESPONSE.indexOf("\"error\":") + 9, RESPONSE.indexOf("\",\""));
        return message;
    }
    
    /**
     * Returns bucket contents parsed in the form of a string array  
     * @param response The full "slash-ized" json formatted response from the server
     * @return url (0) | keyword (1) | file name (2) | size (3) | bucket id (4)
     */
    
    public String[][] parseBucketContents(String response){
        // Bucket entries fill columns 1 and 4 and file entries fill columns 0 to 3; the columns an
        // entry does not use stay null.
        String remaining = response;
        //GET TOTAL
        String temp = remaining.substring(remaining.indexOf("\"total\":") + 8, remaining.lastIndexOf('}'));
        int numfiles = Integer.parseInt(temp);
        String[][] sharedListing = new String[numfiles][5];
        //TO GET INTO THE FILES TABLE
        remaining = remaining.substring(remaining.indexOf("\"files\":[") , remaining.length());
        String URL_TEMP = new String();
        int after = 0;
        //GETS EACH FILE AND BUCKET INFORMATION
        for (int i = 0; i < numfiles; i++){
            // Reads obj_type only inside the current entry, bounded by its first }; offset 12
            // skips "obj_type":" .
            temp = remaining.substring(0,remaining.indexOf('}'));
            temp = temp.substring(temp.indexOf("\"obj_type\":\"") + 12, temp.length());
            temp = temp.substring(0,temp.indexOf("\""));
            if (temp.equals("bucket")){
                remaining = remaining.substring(remaining.indexOf("keyword") + 10, remaining.length());
                sharedListing[i][1] = remaining.substring(0, remaining.indexOf("\",\""));
                // Offset 9 skips bucket":" so the id runs to the next "," separator.
                remaining = remaining.substring(remaining.indexOf("bucket") + 9, remaining.length());
                sharedListing[i][4] = remaining.substring(0, remaining.indexOf("\",\""));
                remaining = remaining.substring(remaining.indexOf("}") + 1, remaining.length());
            }
            else{
                //TAKEN FROM PARSE SHARED FILES
                remaining = remaining.substring(remaining.indexOf("\"url\":") + 7,remaining.length());
                sharedListing[i][0] = remaining.substring(0,remaining.indexOf("\",\""));
                URL_TEMP = sharedListing[i][0];
                // Same \/ to / unescaping as PARSE_GET_SHARED_FILES, with after reset to 0
                // afterwards for the next file entry.
                while(after != -1){
                    after = URL_TEMP.indexOf("\\/");
                    if ( after!= -1) { URL_TEMP = URL_TEMP.substring(0,URL_TEMP.indexOf("\\/")) + "/" + URL_TEMP.substring(after+2,URL_TEMP.length()); }
                }
                after = 0;
                sharedListing[i][0] = URL_TEMP;
                remaining = remaining.substring(remaining.indexOf("keyword") + 10,remaining.length());
                sharedListing[i][1] = remaining.substring(0,remaining.indexOf("\",\""));
                remaining = remaining.substring(remaining.indexOf("name") + 7,remaining.length());
                sharedListing[i][2] = remaining.substring(0,remaining.indexOf("\",\""));
                remaining = remaining.substring(remaining.indexOf("size"),remaining.length());
                // The size ends at ","type, so it must be quoted and followed directly by the type
                // field.
                sharedListing[i][3] = remaining.substring(remaining.indexOf("size") + 7,remaining.indexOf("\",\"type"));
                // Drops the rest of the entry so the next pass starts at the following one.
                remaining = remaining.substring(remaining.indexOf("}") + 1, remaining.length());            
            }
        }

        
        return sharedListing;
    }
    
    /**
     * get_buckets request paged by offset and limit; getBuckets sends it with 0 and 1000 and reads
     * the reply with PARSE_GET_ALL_BUCKETS.
     */
    public String GENERATE_XML_Get_All_Buckets(String username, String token, String offset, String limit){
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>get_buckets</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<offset>" + offset + "</offset>"
                + "<limit>" + limit + "</limit>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * The new bucket name is escaped; parent is inserted unchanged as an id.
     */
    public String GENERATE_XML_Create_New_Bucket(String username, String token, String parent, String bucket){
        String XML_CONTENT = "<?xml version=\"1.0\"?>" 
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<method>put_bucket</method>"
                + "<username>" + escapeXML(username) + "</username>"
                + "<token>" + token + "</token>"
                + "<parent>" + parent + "</parent>"
                + "<bucket>" + escapeXML(bucket) + "</bucket>"
                + "</entry>";
        return XML_CONTENT;
    }
    
    /**
     * Downloads FILEURL into a new local file at filepath, creating the folders along the path
     * first; it refuses to write over an existing file and measures progress against
     * Content-Length when the server sends one.
     */
    public void DOWNLOAD_SYNC_FILE(String username, String token, String filepath, String FILEURL) throws Exception{
        int filesize = 0;
        HttpConnection s = null;
        OutputStream op = null;
        InputStream input = null;
        FileConnection myFile = null;
        PBar.setLabel("Downloading...");
        try{
            s = (HttpConnection)Connector.open(FILEURL);
            s.setRequestProperty("Connection","close");
            input = s.openInputStream();
            int rc = s.getResponseCode();
            // A non-200 status throws IOException, which this method does not catch, so it reaches
            // the caller after the finally block closes the connection.
            if (rc != HttpConnection.HTTP_OK) { throw new IOException("HTTP response code: " + rc + "\n" + s.getResponseMessage() + "\n" + FILEURL); }
            // A missing header makes parseInt fail on null, and a non-numeric value fails too;
            // both set filesize to -1, which switches the display below to rate only.
            try{ filesize = Integer.parseInt(s.getHeaderField("Content-Length"));}
                catch (Exception e){ filesize = -1; }
            int PROG = 0;     
            //CREATES PARENT DIRECTORIES OF THE FILE IF THEY DO NOT EXIST
            //SEARCH FILEPATH FOR STRINGS "/"
            int numSlash = 0;
            for (int i = 0; i < filepath.length(); i++){
                if(filepath.charAt(i) == '/')
                    numSlash++;
            }
            if (numSlash > 1){
                String DIR = "";
                //HELLO WORLD/yepo => HELLO WORLD
                String DIR2 = filepath;
                DIR = DIR + DIR2.substring(0, DIR2.indexOf('/') + 1);
                //yepo
                DIR2 = DIR2.substring(DIR2.indexOf('/') + 1);
                for (int p = 1; p < numSlash; p++){
                    //MAKES TO DIR TO CREATE
                    DIR = DIR + DIR2.substring(0, DIR2.indexOf('/') + 1);
                    DIR2 = DIR2.substring(DIR2.indexOf('/') + 1);
                    //CREATES DIR
                    myFile = (FileConnection) Connector.open("file:///" + DIR);
                    if(!myFile.exists()){ myFile.mkdir(); }
                    myFile.close();
                    myFile = null;
                }
            }
            //CREATES FILE
            myFile = (FileConnection)Connector.open("file:///" + filepath);
            // An existing file raises IOException, which is not caught here, so it reaches the
            // caller after cleanup and the existing file is left as it was.
            if(!myFile.exists()){ myFile.create(); }
            else throw new IOException("Cannot SYNC, file already exists");
            //END CREATION OF DIR
            int BUFFER_SIZE = 16;
            op = myFile.openOutputStream();
            long START_TIME = System.currentTimeMillis();
            int READBUFFERSIZE = 1024;
            byte [] READBUFFER = new byte [BUFFER_SIZE * READBUFFERSIZE];
            int TEMPREAD = 0;
            // With an unknown size the gauge maximum stays whatever the caller set.
            if (filesize > 0) { PBar.setMaxValue(filesize);PBar.setValue(0); }
            while((TEMPREAD = input.read(READBUFFER)) > -1){
                op.write(READBUFFER,0,TEMPREAD);
                PROG += TEMPREAD;
                long NOW = System.currentTimeMillis();
                double KBPS = PROG/(((double)(NOW-START_TIME)) / 1000) / 1000;
                String KBPS_D = Double.toString(KBPS);
                if(KBPS_D.indexOf("E") != -1) { KBPS_D = "0.00"; }
                if(KBPS_D.indexOf(".") != -1){ if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 1)){ KBPS_D = KBPS_D + "00"; } 
                                                else if((KBPS_D.length()-1)<(KBPS_D.indexOf(".") + 2)){ KBPS_D = KBPS_D + "0"; }
                                                else { KBPS_D = KBPS_D.substring(0,KBPS_D.indexOf(".")+3); } }
                // With a known size the text shows counts and rate and the gauge follows the byte
                // count; with an unknown size only the rate is shown and the gauge is held at a
                // fixed value.
                if(filesize > 0) { PBarStat.setText("Downloading...\n" + filepath + "\n(" + PROG + " bytes/"+ filesize + " bytes) @ " + KBPS_D + "KB/s)");
                                    PBar.setValue(PROG); }
                else{ PBarStat.setText("Downloading...\n" + filepath + "\n(" + KBPS_D + "KB/s)"); PBar.setValue(2); }
            }
            op.flush();
            op.close();
            op = null;
            myFile.close();
            myFile = null;
            input.close();
            input = null;
            s.close();
            s = null;
            PBar.setLabel("Download Finished.");
        } catch (NumberFormatException e){
            System.err.println(e.toString());
            e.printStackTrace();
            PBar.setLabel("Download Error");
            PBarStat.setText(e.getMessage());
            myFile.delete();
        } finally{ 
                        // Closes whatever the try left open; a close that throws skips the closes
                        // after it and propagates.
                        if(op != null) {op.close();
                            op = null;}
                        if(myFile != null) {myFile.close();
                            myFile = null;}
                        if(input != null) {input.close();
                            input = null;}
                        if(s != null) {s.close();
                            s = null;} }
    }
    
    private void makeDirStruct(String DIR) {}
    
}
