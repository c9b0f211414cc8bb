/*
 * Turns the device's contacts into a compact "n(field,value)" text for upload, rebuilds contacts
 * from that same text when it is downloaded, lists every file under each file-system root, and
 * reads the server's file-list reply. The username and token, set through the constructor or the
 * setters, go into all three GENERATE_XML methods. Those methods build Atom-namespaced request
 * bodies. GET_CONTACTS and PARSE_MERGE_CONTACTS each open and close their own contact list on the
 * PIM passed in. COMPILE_SYNC_FILE_LIST drives getDirList, merge2Darray and expand2Darray, which
 * all keep one empty trailing row that is removed only at the end. The static is*Supported methods
 * test device capabilities by trying the access itself.
 */
package mSync;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.ToDoList;

public class Sync{  
    /**
     * Credentials written into every request body; with the no-argument constructor both stay null
     * until the setters are called.
     */
    protected String username;
	protected String token;
	public Sync(){}
	public Sync(String _username, String _token) {
		token = _token;
        username = _username;
    }
	public void setToken(String _token){token = _token;}
	public void setUsername(String _username){username = _username;}
	
	/**
	 * The contacts text, normally the output of GET_CONTACTS, and the username pass through
	 * Comm.escapeXML; the token is appended as given.
	 */
	public String GENERATE_XML_SYNCUP_CONTACTS(String contacts){
		String XML_CONTENT = new StringBuffer().append("<?xml version=\"1.0\"?>")
							  .append("<entry xmlns=\"http://www.w3.org/2005/Atom\">")
					          .append("<method>sync_contacts</method>")
							  .append("<username>").append(Comm.escapeXML(username)).append("</username>")
							  .append("<token>").append(token).append("</token>")
							  .append("<platform>JME</platform>")
							  .append("<contacts>").append(Comm.escapeXML(contacts)).append("</contacts>")  
							  .append("</entry>").toString();	    
			return XML_CONTENT ;
		}
	/**
	 * Same envelope as the sync request but with no payload, asking the server for the stored
	 * contacts.
	 */
	public String GENERATE_XML_DOWNLOAD_CONTACTS(){
		String XML_CONTENT = new StringBuffer().append("<?xml version=\"1.0\"?>")
							  .append("<entry xmlns=\"http://www.w3.org/2005/Atom\">")
					          .append("<method>get_sync_contacts</method>")
							  .append("<username>").append(Comm.escapeXML(username)).append("</username>")
							  .append("<token>").append(token).append("</token>")
							  .append("</entry>").toString();	    
			return XML_CONTENT ;
	}
	/**
	 * Builds one string from every contact: each contact starts with its 1-based number, followed
	 * by a "(fieldCode,value)" group for each supported field that holds a value, and contacts are
	 * separated by ';', e.g. "1(f1,v),(f2,w);2(f3,a,b)". Only the first value of each field is
	 * read.
	 */
	public String GET_CONTACTS(PIM pimmy) throws Exception{
		ContactList clist = null;	
	    String CONTACTS = new String();
	    try{
		//Get the contact list.
		clist = (ContactList)pimmy.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Enumeration contacts = clist.items(); //Get contacts from list  
      	Contact c = null;
      	
 		// The field codes come from the list itself, so the output covers whatever fields this
 		// device supports, in this array's order.
 		int[] spFields = clist.getSupportedFields(); //Get set of supported fields for the contact list
     	int numContacts = 0;
     	int dType = -1; //FIELD DATA TYPE
     	String[] SA = null; //STRING ARRAY FOR ADDRESS [],NAME.[] etc
     	int numVals = 0; //THE NUMBER OF VALUES PER FIELD
     	
 		while (contacts.hasMoreElements()){
            //---------------------------------------------------------------
            //Get the contact record from the list.
            //---------------------------------------------------------------
            c = (Contact) contacts.nextElement();
            c.countValues(Contact.TEL);
            
            //---------------------------------------------------------------
            //Append the contact's fields to the output string.
            //---------------------------------------------------------------
            if(++numContacts>1){CONTACTS += ";";}//Seperates the contacts
            // The pre-increment makes the first contact number 1 and puts ';' only between
            // contacts, never before the first.
            CONTACTS += numContacts; //Starts off with the numeric refernce for a contact
            
            dType = -1;
            for(int j = 0;j<spFields.length;j++){
		    dType = clist.getFieldDataType(spFields[j]);
		      //CHECK THE FIELD HAS A VALUE
		      numVals = c.countValues(spFields[j]);
		      // A field with no value produces nothing, not even an empty group.
		      if(numVals>0){
		      CONTACTS+= "(" + Integer.toString(spFields[j]) + ","; /* Add FIELD code to string
								 seperate field reference with the field
								 observe comma at end of code
		      					         */
		      switch(dType){
			// Array elements are joined with commas; a null element becomes the text "null"
			// through string concatenation, which PARSE_MERGE_CONTACTS turns back into an empty
			// string.
			case Contact.STRING_ARRAY:
				SA = c.getStringArray(spFields[j],0);//Assume no more than 1 STRING_ARRAY per field
				for(int x = 0;x<SA.length;x++){
				CONTACTS+= SA[x];	
				if(x<SA.length-1){CONTACTS+= ",";}
				}
				CONTACTS += ")";
			break;
			case Contact.BINARY:
				// Binary values are Base64 encoded; PARSE_MERGE_CONTACTS decodes them with the
				// matching Base64 method.
				CONTACTS +=Base64.base64Encode(c.getBinary(spFields[j],0)) + ")";
			break;
			case Contact.BOOLEAN:
				CONTACTS +=c.getBoolean(spFields[j],0) + ")";
			break;
			case Contact.DATE:
				// getDate returns a long, so dates travel as milliseconds, the form
				// PARSE_MERGE_CONTACTS reads with Long.parseLong.
				CONTACTS +=c.getDate(spFields[j],0) + ")";
			break;
			case Contact.INT:
				CONTACTS +=c.getInt(spFields[j],0) + ")";
			break;
			case Contact.STRING:
				CONTACTS +=c.getString(spFields[j],0) + ")";
			break;
      	    				} //SWITCH 
		      dType = -1;
		      // Whether a comma follows depends on the field's position in the supported list, not
		      // on whether a later field has a value, so a contact's text may end with a comma;
		      // the parser only reads '(' to ')' groups and passes over it.
		      if (j<spFields.length-1){CONTACTS += ",";}
		      }
            } //FOR SUPPORTED FIELDS
        } //WHILE LEs
            clist.close();
 		}catch (Exception e) {
                // On any failure the partial text is discarded, the list is closed, and the same
                // exception reaches the caller.
                CONTACTS = null;
			 e.printStackTrace();
			if(clist != null){ clist.close(); }
			throw e;
 		}
 		
 	return CONTACTS;
 	}
 	
 	/**
 	 * Creates a new contact for every entry in the received text, which holds GET_CONTACTS output
 	 * after the first `":"` and ends with `"}`; entries are added as new contacts, not matched
 	 * against existing ones.
 	 */
 	public void PARSE_MERGE_CONTACTS(PIM pimmy, String RECEIVED) throws Exception{
		ContactList clist = null;
 		try{
 			clist = (ContactList)pimmy.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
			}catch(Exception e){}
 		// The entry count is one more than the number of ';' after the first `":"`; for
 		// `{"c":"1(..);2(..)"}` there is one ';', so two contacts.
 		String tempy = RECEIVED.substring(RECEIVED.indexOf("\":\"")+3);//STARTS WITH 1(...)2(..)
 		int numContacts = 1;
 		while(tempy.indexOf(";")>-1){
			numContacts +=1;
			tempy = tempy.substring(tempy.indexOf(";")+1);
		}
		tempy = null; 
		String tempz = null;

	    String RC_CHOP = RECEIVED;
	    String[] SAR = null;
		int SAC = 0;
		String SAD = null;

 		try{
 		Contact c = null;
 		// Entry n runs from "n(" to just before "n+1(", which drops the ';', and RC_CHOP is then
 		// cut to start at "n+1("; the last entry instead ends at `"}`.
 		for(int i=0;i<numContacts;i++){
			c = clist.createContact(); //CREATE CONTACT
			//GET THE ENTRY
			if((i+1)==numContacts){
				tempy = RC_CHOP.substring(0,RC_CHOP.indexOf("\"}"));
			}else{
				tempy = RC_CHOP.substring(RC_CHOP.indexOf(Integer.toString(i+1) + "("),(RC_CHOP.indexOf(Integer.toString(i+2) + "("))-1);
				RC_CHOP = RC_CHOP.substring(RC_CHOP.indexOf(Integer.toString(i+2) + "("));
			}
			 
			// Each pass takes the text from one '(' up to the next ')', splits it at its first
			// comma into field code and value, and removes it from tempy, so a value ends at its
			// first ')'.
			while(tempy.indexOf("(")>-1){
				tempz = tempy.substring(tempy.indexOf("("),tempy.indexOf(")"));
			 tempy = tempy.substring(tempy.indexOf(")")+1); //Remove processed item
			 String FIELD = tempz.substring(1,tempz.indexOf(","));
			 String DATA = tempz.substring(tempz.indexOf(",")+1);
			 // Turns JSON-escaped "\/" back into "/".
			 DATA = trimSlash(DATA);
			 // Fields this device does not support are skipped without error.
			 if(clist.isSupportedField(Integer.parseInt(FIELD))){
				// Telephone numbers are added with the fixed attribute 8 instead of 0; every other
				// field goes through the data-type switch.
				if(Integer.parseInt(FIELD)==Contact.TEL){
 					c.addString(Integer.parseInt(FIELD),8,DATA);//ADD THE FIELD WITH ATTRIBUTE 8 AND VALUE
				}else{
				switch(Integer.parseInt(FIELD)){
				default:
					switch(clist.getFieldDataType(Integer.parseInt(FIELD))){
					//------------------------------------------------------------------
					// Stores as a Boolean value.
					case PIMItem.BOOLEAN:
					// Any text other than exactly "true" or "false" leaves the field unset.
					if(DATA.equals("true"))
						c.addBoolean(Integer.parseInt(FIELD),0,true);
					if(DATA.equals("false"))
						c.addBoolean(Integer.parseInt(FIELD),0,false);
					break;
					//------------------------------------------------------------------
					// Stores as an integer value.
					case PIMItem.INT:
					// Integer and date values must be plain decimal text, or parseInt/parseLong
					// throws and the catch below ends the whole merge.
					c.addInt(Integer.parseInt(FIELD),0,Integer.parseInt(DATA));
					break;
					//------------------------------------------------------------------
					// Dates are stored as milliseconds, binary data arrives Base64 encoded.
					case PIMItem.DATE:
					c.addDate(Integer.parseInt(FIELD),0,Long.parseLong(DATA));
					break;
					case PIMItem.BINARY:
					byte[] BIN = Base64.base64DecodeToBytes(DATA);
					c.addBinary(Integer.parseInt(FIELD),0,BIN,0,BIN.length);
					break;
					//------------------------------------------------------------------
					// String values are stored as a string.
					
					case PIMItem.STRING:
					c.addString(Integer.parseInt(FIELD),0,DATA);
					break;
					//------------------------------------------------------------------
					// Comma separated values are stored as a string array.
					case PIMItem.STRING_ARRAY:
					// The element count is the comma count plus one; for "Doe,John,null,null,null"
					// SAC becomes 4, SAR gets 5 slots and is filled as "Doe", "John", "", "", "".
					for(int y=0;y<DATA.length();y++){
						if(DATA.charAt(y)==','){SAC++;}
					}
					SAR = new String[SAC+1]; //Assign the correct size to the array
					//READ IN THE ARRAY
					for(int y=0;y<SAR.length;y++){
					if(y<SAR.length-1){ 
					SAD = DATA.substring(0,DATA.indexOf(","));
					DATA = DATA.substring(DATA.indexOf(",")+1);//chop off the bit we just assigned
					if(SAD.equals("null")){ SAR[y] = "";}else{ SAR[y] = SAD;}
					}else{
					SAD = DATA;//REACHED THE LAST ITEM, DATA SHOULD STILL CONTAIN THE FINAL VALUE
					if(SAD.equals("null")){ SAR[y] = "";}else{ SAR[y] = SAD;}
					}				
					}
 				c.addStringArray(Integer.parseInt(FIELD),0,SAR);	
				// SAC is declared outside the loops, so it must be reset before the next array is
				// counted.
				SAC = 0; //RESET COUNTER
					break;
				
				//------------------------------------------------------------------
					}
				}
				}//switch through contact type
		 }//Supported Field
		 }
		 
		// Each contact is committed once all its fields are added, so a failure in a later entry
		// leaves earlier contacts stored.
		c.commit();
		}
		clist.close();
		clist = null;
 		}catch (Exception e) {
			if(clist != null){ clist.close(); }
			throw e;
		}
		}
		
/**
 * Collects the roots, lists each one recursively through getDirList and merges the results; the
 * single empty starting row matches the empty trailing row that every merge produces.
 */
public String[][] COMPILE_SYNC_FILE_LIST() throws Exception {
    String[][] RETURNED = new String[1][2]; //filename[][0], filepath[][1]
    Enumeration ROOTLIST = FileSystemRegistry.listRoots();
	String[] roots = new String[1];	
	int i=0;
	String[] temp = null;
	// The roots array grows by one slot per root after the first, copying earlier entries, because
	// the enumeration gives no count in advance.
	while(ROOTLIST.hasMoreElements()) {
		if(i>0){
		temp = roots;
		roots = new String[i+1];
		for(int j=0;j<i;j++){roots[j]=temp[j];}//MAINTAIN DATA
		}
      roots[i] = (String) ROOTLIST.nextElement(); 
      i++;	
     	}
     String[][] tempx = null;
     for(int j=0; j<roots.length; j++) {
	 tempx = getDirList(roots[j]);
	 RETURNED = merge2Darray(RETURNED,tempx);
       }
	 
	//Drop the trailing empty row
	tempx = new String[RETURNED.length-1][2];
	// With three files RETURNED has four rows here, and rows 0 to 2 are kept; with no files the
	// result has length 0.
	for(int t=0; t<RETURNED.length-1; t++) {tempx[t] = RETURNED[t];}
	RETURNED = tempx;
    return RETURNED;
  }
private String[][] getDirList(String directory) throws Exception {
    String[][] RETURNED = new String[1][2];
	int INDEX = 0;
	Enumeration e = null;
	FileConnection currDir = null;
    try {
      currDir = (FileConnection)Connector.open("file:///" + directory);
      e = currDir.list();
	String fileName = null;
      while(e.hasMoreElements()) {
        fileName = (String)e.nextElement();
        // Names ending in '/' are subdirectories; their rows are merged in, and INDEX moves to the
        // new empty trailing row that merge2Darray leaves.
        if(fileName.charAt(fileName.length()-1) == '/') {
          RETURNED = merge2Darray(RETURNED,getDirList(directory +fileName));
		  INDEX = RETURNED.length-1;
        } else {
          RETURNED[INDEX][0] = fileName;
		  RETURNED[INDEX][1] = directory + RETURNED[INDEX][0];
		  RETURNED = expand2Darray(RETURNED);
		  INDEX++;
        }
      }
    }finally {
      // The connection is closed whether or not listing fails, and any exception still reaches the
      // caller.
      if(currDir != null) {
        currDir.close();
		currDir = null;
      }
    }
 
    return RETURNED;
  }
  
/**
 * Concatenates the rows of both arrays whose name is not null, in order, then rebuilds them one
 * row at a time, so the result always holds the kept rows plus one empty row: merging [a, empty]
 * with [b, c, empty] gives [a, b, c, empty].
 */
private String[][] merge2Darray(String[][] ARRAY1,String[][] ARRAY2){
String[][] RETURNED = new String[ARRAY1.length+ARRAY2.length][2]; 
int index = 0;	
	for(int i=0;i<ARRAY1.length;i++){
	if(ARRAY1[i][0]!=null){
	RETURNED[index][0] = ARRAY1[i][0];
	RETURNED[index][1] = ARRAY1[i][1];
	index++;
	}	
	}
	for(int i=0;i<ARRAY2.length;i++){
	if(ARRAY2[i][0]!=null){
	RETURNED[index][0] = ARRAY2[i][0];
	RETURNED[index][1] = ARRAY2[i][1];
	index++;
	}	
	}
	
	String[][] temp = new String[1][2];
	index = 0;
	// temp[index] takes the row object itself; expand2Darray then copies its two values into a
	// fresh row.
	for(int i=0;i<RETURNED.length;i++){
	if(RETURNED[i][0]!=null){
	temp[index] = RETURNED[i];
	temp = expand2Darray(temp);
	index=temp.length-1;
	}
	}
	
	
	RETURNED = temp;
return RETURNED;	
}
/**
 * Returns a copy one row longer, with both cells of the last row null.
 */
private String[][] expand2Darray(String[][] INPUT){
     String[][] RETURNED = new String[INPUT.length+1][2];
     for(int k=0; k<INPUT.length; k++) {
	 RETURNED[k][0] = INPUT[k][0];
	 RETURNED[k][1] = INPUT[k][1];
	}
return RETURNED;	
}
	
/**
 * Asks for the file list from offset 0 with a limit of 999 entries in one request.
 */
public String GENERATE_XML_DOWNLOAD_SYNC_FILES(){
    String RETURNED = new StringBuffer().append("<?xml version=\"1.0\"?>")
							  .append("<entry xmlns=\"http://www.w3.org/2005/Atom\">")
					          .append("<method>get_sync_files</method>")
							  .append("<username>").append(Comm.escapeXML(username)).append("</username>")
							  .append("<token>").append(token).append("</token>")
							  .append("<offset>0</offset>")
							  .append("<limit>999</limit>")
							  .append("</entry>").toString();	
 return RETURNED;
	}
	/**
	 * Returns one row per file, with the download URL in column 0 and the decoded path in column
	 * 1; a total of 0 gives an empty array.
	 */
	public String[][] PARSE_SYNCDOWN_FILES(String INPUT){
		//Expected format: {"total":N, "list":[{"filename":"<base64 path>-<name>","url":"<escaped url>"},...]}
	
String[][] RETURNED = new String[0][2];
	String temp = INPUT;
	String remaining = INPUT;
	int numFiles = 0;
	// The count is read after `"total":` (eight characters), cut at the first '}' and then at the
	// first ','; for `{"total":2, "list":[...` that leaves "2".
	temp = temp.substring(temp.indexOf("\"total\":"));
	temp = temp.substring(8); //Start of numeric values
	if(temp.indexOf("}")>-1){
	temp = temp.substring(0,temp.indexOf("}")); //End of numeric values
	}
	if(temp.indexOf(",")>-1){
	temp = temp.substring(0,temp.indexOf(",")); //Or the list follows the total
	}
	numFiles = Integer.parseInt(temp);//FILES FOUND
	if(numFiles>0){
	RETURNED = new String[numFiles][2];
	//Now pass through the files
	for(int i=0;i<numFiles;i++){
// Each file's name part runs from `filename":"` to `url":`, and remaining is moved past it so the
// next search finds the following entry.
temp = remaining.substring(remaining.indexOf("filename\":\""),remaining.indexOf("url\":"));
remaining = remaining.substring(remaining.indexOf(temp)+temp.length());
temp = temp.substring(temp.indexOf("\":\"")+3,temp.indexOf("-"));//KEEPS THE ENCODED PATH BEFORE THE '-'
	//Padding characters may arrive as '_'
temp = temp.replace('_','=');
// A length not divisible by 4 gets one '=' appended; a 7-character value becomes 8 characters.
if((temp.length()%4)!=0){
temp = temp + "=";
}
RETURNED[i][1] = Base64.base64Decode(temp); //DECODE TOO STING

// The value starts six characters after the start of `url":"`, at its opening quote's end; the
// text is then cut to begin at "http" and unescaped.
temp = remaining.substring(remaining.indexOf("url\":"),remaining.indexOf('"',remaining.indexOf("url\":\"")+6));//UP TO THE URL'S CLOSING QUOTE
remaining = remaining.substring(remaining.indexOf(temp)+temp.length());
temp = temp.substring(temp.indexOf("http"));//FIND START OF URL
	//Strict Parsing based off an educated guess of the format {"filename":"*.ext","url":
temp = trimSlash(temp);
RETURNED[i][0] = temp;
	}	
}
return RETURNED;
}
/**
 * True when the system property naming the PIM API version exists, whatever its value.
 */
public static boolean isPimApiSupported(){
   boolean isSupported = true;
   //If this property does not exist, or is null, there is no support
   String pimApiVersion = System.getProperty("microedition.pim.version");
   if (pimApiVersion == null) {
       isSupported = false;
   }
  return isSupported;
}
/**
 * Tests support by opening the event list read-write: success gives true, any exception gives
 * false, and an opened list is closed with close errors ignored.
 */
public static boolean isEventListSupported(){
    boolean retVal;
    PIM pim = PIM.getInstance();
    EventList el = null;
    try{
        el = (EventList)pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        retVal = true;
    }catch( SecurityException se ){
       retVal = false;
    }catch( PIMException e ){
       retVal = false;
    }catch(Exception e){
       retVal = false;
    }finally{
          if( el != null){
               try{
                  el.close();
               }catch(PIMException pe){}
          }
    }
    return retVal;
}
/**
 * Same test for the contact list; unexpected exceptions are also printed.
 */
public static boolean isContactListSupported(){
    boolean retVal;
    PIM pim = PIM.getInstance();
    ContactList el = null;
    try{
        el = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        retVal = true;
    }catch( SecurityException se ){
       retVal = false;
    }catch( PIMException e ){
       retVal = false;
    }catch(Exception e){
       retVal = false;
       e.printStackTrace();
    }finally{
          if( el != null){
               try{
                  el.close();
               }catch(PIMException pe){}
          }
    }
    return retVal;
}
/**
 * Same test for the to-do list.
 */
public static boolean isToDoListSupported(){
    boolean retVal;
    PIM pim = PIM.getInstance();
    ToDoList el = null;
    try{
        el = (ToDoList)pim.openPIMList(PIM.TODO_LIST, PIM.READ_WRITE);
        retVal = true;
    }catch( SecurityException se ){
       retVal = false;
    }catch( PIMException e ){
       retVal = false;
    }catch(Exception e){
       retVal = false;
    }finally{
          if( el != null){
               try{
                  el.close();
               }catch(PIMException pe){}
          }
    }
    return retVal;
}
public String trimSlash(String INPUT){
	int after = 0;
	String RETURN = INPUT;
	while(after != -1){
	//REPLACE ESCAPED SLASHES
	after = RETURN.indexOf("\\/");
	if(after != -1){
	RETURN = RETURN.substring(0,RETURN.indexOf("\\/")) + "/" + RETURN.substring(after + 2,RETURN.length());
	}
	}
return RETURN;
}
/**
 * True when listing the file-system roots throws nothing; the roots themselves are not examined.
 */
public static boolean isFileConnectionSupported(){
    Enumeration ROOTLIST = null;
    boolean retVal;
  try{
    ROOTLIST = FileSystemRegistry.listRoots();
    retVal = true;
  }catch(SecurityException e){
  retVal = false;
  }catch(Exception e){
  retVal = false;
  }finally{
  ROOTLIST = null;
  }
return retVal;
}

}
