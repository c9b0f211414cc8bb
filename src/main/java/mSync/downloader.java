/*
 * Thread subclass whose public fields hold download details; the constructor stores neither
 * argument.
 */
package mSync;

public class downloader extends Thread{

public String File_URL;
public String bucket;
public String filepath;
public String filename;
public String username;
public String token;
public String filesize;

downloader(String URL,String HOST){
}

}
