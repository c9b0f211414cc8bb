/*
 * Runs a MIDP client that logs in to a sync server, browses and edits folders and files, shares
 * files by phone number, and syncs contacts and files up or down. commandAction runs on the UI
 * thread and prepares state: it fills XMLDATA and sets RUNTYPE, which picks the transfer and
 * gauge. It also sets currentcommand, which picks the next screen, and then m_request. The worker
 * thread polls that flag, does the work through comm, DL, UL and SYNC, stores the reply in
 * RESPONSE and calls switchDisplay, which parses RESPONSE and builds screens with the buildGUI_
 * methods. Folder, file and sync requests need a prior login, which sets token, SYNC and pimmy.
 */
package mSync;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;

import org.netbeans.microedition.lcdui.SplashScreen;

/**
 * The MIDlet is its own CommandListener for every screen and its own Runnable for the single
 * worker thread. All screens, commands and request state live in fields that both threads read and
 * write.
 */
public class mSync_GUI extends MIDlet implements CommandListener, Runnable {

    RecordStore PREFS = null;
    boolean TEMPSET;
    Form m_urlForm; // login form
    Form m_pageForm;  // result form
    /**
     * Shown in the login form title and in the About text.
     */
    String version = "v1.01.2";

    TextField m_user;
    TextField m_pass;

    Command m_sendRequestCommand;
    Command m_backCommand;
    Command m_exitCommand;
    Command m_commandLogin;
    /**
     * Used for every screen change, from both the UI thread and the worker thread.
     */
    Display m_display;
    /**
     * The single worker that executes run(). It is started once in startApp, and logout interrupts
     * it, which only wakes its sleep.
     */
    Thread m_netThread;
    /**
     * Hand-off flag. commandAction sets it true after preparing XMLDATA, RUNTYPE and
     * currentcommand, and the worker clears it when the request finishes or fails.
     */
    boolean m_request;
    String URL = "http://mftp.example/mobile.php";
    String HOST = "mftp.example";
    /**
     * Shared by every COMM request and most transfers. run points its PBarStat at each request's
     * status item, and its PBar at the gauge for transfers and syncs.
     */
    Comm comm = new Comm(URL, HOST);

    Command cmdReloadBucketBrowser;
    /**
     * Session token cut out of the login or registration reply in switchDisplay. It is sent with
     * every later folder, file and sync request.
     */
    String token;
    /**
     * Text of the last server reply. The worker empties it before each request; the buildGUI_
     * parsers and switchDisplay read it afterwards. File syncs replace it with a per-file summary.
     */
    String RESPONSE;
    /**
     * Request body posted by COMM requests, so commandAction must set it before setting m_request.
     */
    String XMLDATA;
    /**
     * Cleared when the worker starts a request and set when the request ends.
     */
    boolean done;
    /**
     * Key that switchDisplay matches to choose the screen shown after a request ends.
     */
    String currentcommand;
    String username;
    String password;


    //MainMenu

    List list_Homepage_MainMenu;
    List list_SYNCUP_Menu;
    List list_SYNCDOWN_Menu;
    //Accept Files(List of shared files)
    Form AcceptFiles_ChooseFile;
    Command cmdBackToMainMenu;
    /**
     * Rows parsed from the shared-files reply. Column 0 goes to DL.File_URL and column 1 to
     * DL.bucket; column 2 is the file name shown and column 3 the size string.
     */
    String[][] sharedFileListing;
    ChoiceGroup choiceGroup_getShareFiles;
    Command cmdDownloadSharedFile;
    Command cmdUploadStart;

    //Actual download
    Command cmdDownloadSharedFile_1;
    Command cmdDownloadSharedFile_Start;
    Form confirmation;
    StringItem conf_FileName;
    StringItem conf_Dir;

    String savepath;
    String originpath;
    /**
     * Holds the parameters of the pending shared-file download. The Download command fills it and
     * the DOWNLOADFILE branch of run reads it.
     */
    downloader DL;
    /**
     * Row of sharedFileListing picked in the shared-files list.
     */
    int sharedindex;

    uploader UL;

    //My Files
    Command cmdBucketFileBrowser; //contains a list
    Form MyFiles_BucketBrowser; //page that contains buckets and corresponding command
    ChoiceGroup choiceGroup_BucketListing; //list of buckets
    /**
     * Column 0 is the folder ID sent to the server; column 1 is the name shown in the lists.
     */
    String[][] BucketList; //list of buckets elements
    /**
     * Row of BucketList picked last. Delete, reload and send-file steps reuse it after the folder
     * browser has been replaced.
     */
    int bucketindex;
    Command cmdMyFiles_Upload_ASK;

    Form MyFiles_BucketFileBrowser; //page that contains contents of selected bucket, and corresponding commands
    ChoiceGroup choiceGroup_BucketFileList; //list of contents of selected bucket
    /**
     * Column 2 is the file name that is shown and sent with delete requests; column 1 is passed to
     * the share request.
     */
    String[][] BucketFileList; //list of bucket elements
    /**
     * Row of BucketFileList picked for delete or share.
     */
    int bucketfileindex;

    Form CreateDeleteBucket; //page for creating or deleting a bucket
    StringItem CDB_Input; //for create bucket where name will be input,for delete bucket name to be confirmed
    Command cmdCreateBucket_GO;
    Command cmdCreateBucket_INPUT;
    Command cmdDeleteBucket_Confirm;
    Command cmdDeleteBucket_GO;
    StringItem STATEMENT; //for confirmation messages, e.g. fail or success

    Form MyFiles_ConfirmDeleteFile;
    Command cmdDeleteFile_ASK;
    Command cmdDeleteFile_GO;
    Command cmdReloadBucket;

    Form MyFiles_ShareFile_INPUT;

    Command cmdShareFile_ASK;
    Command cmdShareFile_GO;

    Command cmdDownloadFromFolder_ASK;
    Command cmdDownloadMyFiles_Start;

    Form MyFiles_ShareFile;
    TextField TextField_MyFiles_Share;

    Form confirmStatement;
    StringItem confirmStatement_StringItem;
    /**
     * Ten-digit number the file was shared with, shown in the success message.
     */
    String friend;

    Form ProgressBarScreen;
    Gauge ProgressBar;
    StringItem ProgressBarStatus;
    /**
     * Selects both the gauge that run builds and the transfer branch it runs. COMM means a plain
     * post of XMLDATA.
     */
    String RUNTYPE;

    //Registration Form
    Command cmdRegistration_ASK;
    Command cmdRegistration_GO;
    Command cmdBackToLogin;
    Form RegistrationForm;
    TextField REG_firstName;
    TextField REG_lastName;
    TextField REG_email;
    TextField REG_username;
    TextField REG_password1;
    TextField REG_password2;
    TextField REG_mobile;
    ChoiceGroup REG_carrier;
    /**
     * Carrier rows parsed from the GETCARRIERS reply. Column 1 is shown to the user and column 0
     * is sent with the registration.
     */
    String[][] CarrierList;
    //end of regform

    //Send File
    Form SendFile_InputNumber;
    TextField SendFile_TO;
    Command cmdSendEnterNumber;
    Command cmdSendChooseDest;
    Command cmdSendChooseTarget;
    Command cmdSendCONFIRM;
    /**
     * Validated recipient number, folder name and file name shown on the send confirmation form.
     */
    String SF_TO;
    String SF_BUCKET;
    String SF_FILE;
    Form SendFile_ChooseDest;
    ChoiceGroup SF_BucketList;
    Form SendFile_CONFIRM;
    StringItem SF_Conf_FILE;
    StringItem SF_Conf_TARGET;
    StringItem SF_Conf_STORE;

    /**
     * Images are loaded once in startApp. The ImageItem fields are recreated whenever a form needs
     * a logo, since an Item can sit in only one form at a time.
     */
    Image MSYNClogo;
    Image MSYNClogo_small;
    Image MSYNClogo_big;
    ImageItem MSYNCLOGO;
    ImageItem MSYNCLOGO_SMALL;
    ImageItem MSYNCLOGO_BIG;

    SplashScreen splashy;

    TextField CDB_IN;

    Alert ROOTERR;
    Command cmdROOTERR_BACK_GETSHARE;
    Command cmdROOTERR_BACK_DOWNLOAD;
    Command cmdROOTERR_BACK_SHARE;
    Command cmdROOTERR_BACK_UPLOAD;

    Alert INVALIDNUM; //for sending
    Command cmdINVERR_BACK_SHARE; //back button for send file, target error
    Command cmdINVERR_BACK_SENT; //back button for send file, target error
    Command cmdRegOK; //back button after registration
    Alert PREFCONFIG;
    Command cmdChangeTEMP;
    Alert FIRSTCONFIG;
    Command cmdToConfig;
    Form PreferencesScreen;
    StringItem PrefShowTEMP;
    String TEMPDIR;
    Command cmdHelp;
    
    /***** About and Help screens *****/
    Form ABOUTSCREEN;
    Command cmdAbout;
    Alert HELP;

    /*** FOR SYNC SERVICES *****/
    Alert JSR75FAIL = null;//store error here
    /**
     * Created only after login, from username and token. Every sync branch of run uses it.
     */
    private Sync SYNC;
    /**
     * PIM instance taken at login and passed to the contact read and merge calls.
     */
    PIM pimmy;
    /**
     * Check and X icons for the per-file result list and error alerts. They stay null if loading
     * fails in startApp.
     */
    Image RX = null;
    Image GC = null;
    /**
     * Per-file results, each marked with a check or X icon, appended under the gauge during file
     * syncs.
     */
    ChoiceGroup RESULTLIST = null;
    Command cmdCancelThread = null;
    Command cmdCancelToLogin = null;
    Command cmdJSRFAIL1 = null;
    Command cmdJSRFAIL2 = null;

    /**
     * Overall file-sync gauge on a 0 to 10000 scale, created fresh in each file-sync branch.
     */
    Gauge overallPBar = null;
    
    //set after login; startApp then only restores the progress screen
    boolean LOGGEDIN = false;
    
    String SAVEDUSERNAME = null;
    String SAVEDTOKEN = null;
    String SAVEDRUNTYPE = null;

    /**
     * On first start, builds the shared commands and screens, creates and starts the worker thread
     * and shows the splash screen. MIDP calls startApp again on resume. When LOGGEDIN is set, such
     * a call only repopulates the result form with the current progress items, instead of redoing
     * the setup and starting a second worker.
     */
    public void startApp() {
        if (LOGGEDIN) { //if alrady logged in
            // Emptying the form first matters because an Item can belong to only one container.
            // Re-appending items that are still attached would throw IllegalStateException.
            m_pageForm.deleteAll(); //clear page
            // File syncs have an overall gauge and a status line besides the per-file gauge, so
            // those two are restored first, above it.
            if (RUNTYPE.equals("SYNCUP_FILES") || RUNTYPE.equals("SYNCDOWN_FILES")) {
                //if only running a file transfer
                m_pageForm.append(overallPBar);
                m_pageForm.append(ProgressBarStatus);
            }
            m_pageForm.append(ProgressBar);//add progress bar which was just created. Just simply displaying it.
        } else { //login screen


        // Images must load before the buildGUI_ calls below, which wrap them in ImageItems. A
        // failed load is only printed, leaving the image fields null.
        try {
            MSYNClogo = Image.createImage("/mSync/msync_big.png");
            MSYNCLOGO = new ImageItem("", MSYNClogo, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
            MSYNClogo_small = Image.createImage("/mSync/msync_icon.png");
            MSYNCLOGO_SMALL = new ImageItem("", MSYNClogo_small, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
            MSYNClogo_big = Image.createImage("/mSync/msync_big.png");
            MSYNCLOGO_BIG = new ImageItem("", MSYNClogo_big, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
            RX = Image.createImage("/mSync/red_X.png");
            GC = Image.createImage("/mSync/green_check.png");

        } catch (Exception e) {
            e.printStackTrace();
        }

        cmdCancelThread = new Command("Cancel", Command.OK, 0);
        cmdCancelToLogin = new Command("Cancel", Command.OK, 0);
        cmdJSRFAIL1 = new Command("OK", Command.OK, 0);
        cmdJSRFAIL2 = new Command("OK", Command.OK, 0);
        // Default run type: a plain post of XMLDATA with an indefinite gauge.
        RUNTYPE = "COMM"; //default html communication


        // Created once here and emptied by buildGUI_MyFiles_Share before each share.
        TextField_MyFiles_Share = new TextField("Enter Number to share with: ", null, 32, TextField.ANY);

        // Commands shared across many screens are created here, before the builders that add them.
        // Displayable.addCommand throws NullPointerException on null, so building the screens
        // first would fail.
        cmdBackToMainMenu = new Command("Home", Command.BACK, 0);
        cmdDownloadSharedFile_1 = new Command("Set This Directory", Command.OK, 1);
        cmdDownloadSharedFile_Start = new Command("Download", Command.OK, 1);
        cmdReloadBucketBrowser = new Command("Back", Command.BACK, 1);
        cmdReloadBucket = new Command("Cancel", Command.BACK, 2);
        cmdDownloadMyFiles_Start = new Command("Save Here", Command.OK, 1);
        cmdAbout = new Command("About", Command.OK, 5);
        m_backCommand = new Command("Logout", Command.BACK, 1);
        cmdHelp = new Command("Help", Command.OK, 5);
        cmdBackToLogin = new Command("Back", Command.BACK, 2);


        m_exitCommand = new Command("Exit", Command.EXIT, 2);

        // The login and main menu builders add cmdAbout, cmdHelp and m_exitCommand, so they must
        // follow the command creation above.
        buildGUI_Login();

        buildGUI_MainMenu();

        buildGUI_confirmStatement_StringItem();

        // The confirmation form is built once; buildGUI_confirmation_DL refills it for each
        // shared-file download.
        confirmation = new Form("Confirm");
        conf_FileName = new StringItem("", null);
        conf_FileName.setText(null);
        confirmation.append(conf_FileName);
        conf_Dir = new StringItem("", null);
        conf_Dir.setText("");
        confirmation.append(conf_Dir);
        confirmation.addCommand(cmdBackToMainMenu);

        // Result form reused for every request. run replaces its contents with a status line and a
        // gauge, and switchDisplay adds the commands that leave it.
        m_pageForm = new Form("Result");

        // Indefinite gauge so the result form shows activity before run replaces it.
        ProgressBar = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        m_pageForm.append(ProgressBar);

        m_pageForm.addCommand(m_backCommand);
        // The thread is created here and started after the splash is shown. Until commandAction
        // sets m_request it only sleeps between polls.
        m_netThread = new Thread(this);

        // Downloader and uploader use the same URL and host as comm; their remaining fields are
        // filled per transfer.
        DL = new downloader(URL, HOST);
        UL = new uploader(URL, HOST);
        m_display = Display.getDisplay(this);

        // m_display must already be set, because the splash screen is constructed from it.
        buildGUI_SPLASH();
        // When its timeout ends, the splash sends SplashScreen.DISMISS_COMMAND to commandAction,
        // which opens the login form.
        m_display.setCurrent(splashy);

        splashy.setCommandListener(this);
        m_netThread.start();

        // Request state starts empty, and m_request false keeps the worker polling.
        m_request = false;
        RESPONSE = new String();
        XMLDATA = new String();
        done = false;

        username = new String();
        password = new String();
        }
    }

    /**
     * Builds the upload menu from the phone's optional-API support: a logo row at index 0,
     * Contacts and Files only when their support checks pass, then Back. numCmds counts the rows
     * so the selection array matches the list size. If PIM is supported but neither Contacts nor
     * Files was added, JSR75FAIL becomes an error alert listing what was denied, and the caller
     * shows it instead of the menu. Example: contacts supported and files not gives logo,
     * Contacts, Back, numCmds 3, and no alert.
     */
    public void buildGUI_SYNCUP_MENU() {

        list_SYNCUP_Menu = new List("mSync UP", Choice.IMPLICIT);
        list_SYNCUP_Menu.setFitPolicy(Choice.TEXT_WRAP_ON);
        int numCmds = 0;
        list_SYNCUP_Menu.deleteAll();
        list_SYNCUP_Menu.append("", this.MSYNClogo_small);
        numCmds++;
        
        String ALERTMSG = "";
        // Reset so that a failure from an earlier build does not block a menu that now has
        // entries.
        JSR75FAIL = null;
        if (Sync.isPimApiSupported()) {
            if (Sync.isContactListSupported()) {
                list_SYNCUP_Menu.append("Contacts", null);
                numCmds++;
            } else {//do not add list item if subfucntion of PIM is not supported
                ALERTMSG += "Access denied to Contacts List.\n";
            }

            if (Sync.isFileConnectionSupported()) {
                list_SYNCUP_Menu.append("Files", null);
                numCmds++;
            } else {
                ALERTMSG += "Access denied to File System.\n";
            }
            // Checked before Back is appended, so a count of 1 means only the logo is present.
            if (numCmds == 1) {//if nothing added besides the logo
                JSR75FAIL = new Alert("Error", ALERTMSG, this.RX, AlertType.ERROR);
            }
        }
        list_SYNCUP_Menu.append("Back", null);
        numCmds++;
        list_SYNCUP_Menu.addCommand(cmdAbout);
        list_SYNCUP_Menu.addCommand(cmdHelp);
        // Marks index 1, the first row after the logo, so the cursor does not start on the image
        // row. setSelectedFlags needs an array no shorter than the list, which is why numCmds
        // sizes it.
        boolean[] SELECTED = new boolean[numCmds];
        for (int i = 0; i < SELECTED.length; i++) {
            if (i == 1) {
                SELECTED[i] = true;
            } else {
                SELECTED[i] = false;
            }
        }
        list_SYNCUP_Menu.setSelectedFlags(SELECTED);
    }

    /**
     * Download-menu counterpart of buildGUI_SYNCUP_MENU, with the same row order, support checks,
     * alert rule and preselection of index 1. The list_SYNCDOWN_Menu branch of commandAction
     * matches its rows by their text.
     */
    public void buildGUI_SYNCDOWN_MENU() {
        list_SYNCDOWN_Menu = new List("mSync DOWN", Choice.IMPLICIT);
        list_SYNCDOWN_Menu.setFitPolicy(Choice.TEXT_WRAP_ON);
        int numCmds = 0;
        boolean[] SELECTED = null;
        list_SYNCDOWN_Menu.deleteAll();
        list_SYNCDOWN_Menu.append("", this.MSYNClogo_small);
        numCmds++;
        
        String ALERTMSG = "";
        JSR75FAIL = null;
        if (Sync.isPimApiSupported()) {
            if (Sync.isContactListSupported()) {
                list_SYNCDOWN_Menu.append("Contacts", null);
                numCmds++;
            } else {//do not add list item if subfucntion of PIM is not supported
                ALERTMSG += "Access denied to Contacts List.\n";
            }

            if (Sync.isFileConnectionSupported()) {
                list_SYNCDOWN_Menu.append("Files", null);
                numCmds++;
            } else {
                ALERTMSG += "Access denied to File System.\n";
            }
            if (numCmds == 1) {//if nothing added besides the logo
                JSR75FAIL = new Alert("Error", ALERTMSG, this.RX, AlertType.ERROR);
            }
        }
        list_SYNCDOWN_Menu.append("Back", null);
        numCmds++;
        list_SYNCDOWN_Menu.addCommand(cmdAbout);
        list_SYNCDOWN_Menu.addCommand(cmdHelp);

        SELECTED = new boolean[numCmds];
        for (int i = 0; i < SELECTED.length; i++) {
            if (i == 1) {
                SELECTED[i] = true;
            } else {
                SELECTED[i] = false;
            }
        }
        list_SYNCDOWN_Menu.setSelectedFlags(SELECTED);

    }

    /**
     * About screen reached from the login form; its back command returns to login.
     */
    public void buildGUI_ABOUT_PRE() {
        ABOUTSCREEN = new Form("About mFTP");
        String ABOUTTEXT = "mSync " + version + "\n\nmSync syncronizes and backs up the files and contacts on your phone";

        ABOUTSCREEN.append(ABOUTTEXT);
        ABOUTSCREEN.removeCommand(cmdBackToMainMenu);
        ABOUTSCREEN.addCommand(cmdBackToLogin);
    }

    /**
     * About screen reached from the menus after login; its back command returns to the main menu.
     */
    public void buildGUI_ABOUT_POST() {
        ABOUTSCREEN = new Form("About mFTP");
        String ABOUTTEXT = "mSync " + version + "\n\nmSync syncronizes and backs up the files and contacts on your phone";
        ABOUTSCREEN.append(ABOUTTEXT);
        ABOUTSCREEN.removeCommand(cmdBackToLogin);
        ABOUTSCREEN.addCommand(cmdBackToMainMenu);
    }

    /**
     * Shows TEMPDIR and a Change command. A new logo ImageItem is created because the one on the
     * login form cannot join a second form.
     */
    public void buildGUI_PREFS() {
        PreferencesScreen = new Form("mFTP Preferences");
        MSYNCLOGO = new ImageItem("", MSYNClogo, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
        PreferencesScreen.append(MSYNCLOGO);
        PrefShowTEMP = new StringItem("Current Temp Directory:", null);
        PrefShowTEMP.setText(this.TEMPDIR);
        PreferencesScreen.append(PrefShowTEMP);
        PreferencesScreen.append("Press Change to change tempy directory.");

        //command

        cmdChangeTEMP = new Command("Change", Command.OK, 1);

        PreferencesScreen.addCommand(cmdChangeTEMP);
        PreferencesScreen.addCommand(cmdBackToMainMenu);

    }

    /**
     * Full-screen splash showing the large logo. The timeout is in milliseconds, so the splash
     * dismisses itself after one second.
     */
    public void buildGUI_SPLASH() {
        splashy = new SplashScreen(m_display);
        splashy.setTitle("mShare");
        splashy.setCommandListener(this);
        splashy.setFullScreenMode(true);
        splashy.setImage(MSYNClogo_big);
        splashy.setTimeout(1000);
    }

    /**
     * Confirmation screen for sending a file, filled from SF_FILE, SF_TO and SF_BUCKET, which must
     * be set before it is built. Its OK command starts the SHARESEND_STEP1 run type.
     */
    public void buildGUI_SendFile_CONFIRM() {
        SendFile_CONFIRM = new Form("Confirm Send/Share");
        SF_Conf_FILE = new StringItem("Share ", null);
        SF_Conf_FILE.setText(SF_FILE);
        SF_Conf_TARGET = new StringItem("with ", null);
        SF_Conf_TARGET.setText(SF_TO);
        SF_Conf_STORE = new StringItem("and store in ", null);
        SF_Conf_STORE.setText(SF_BUCKET);
        SendFile_CONFIRM.append(SF_Conf_FILE);
        SendFile_CONFIRM.append(SF_Conf_TARGET);
        SendFile_CONFIRM.append(SF_Conf_STORE);

        cmdSendCONFIRM = new Command("OK", Command.OK, 1);
        SendFile_CONFIRM.addCommand(cmdSendCONFIRM);
        SendFile_CONFIRM.addCommand(cmdBackToMainMenu);
    }

    /**
     * Parses the folder list out of RESPONSE into BucketList, so it must run right after a
     * folder-list reply. The ChoiceGroup rows follow BucketList order, so the selected index maps
     * back to a row.
     */
    public void buildGUI_SendFile_ChooseDest() {
        BucketList = comm.PARSE_GET_ALL_BUCKETS(RESPONSE);

        SendFile_ChooseDest = new Form("Send FIle");
        SF_BucketList = new ChoiceGroup("Choose Storage Place:", Choice.EXCLUSIVE);
        for (int i = 0; i < BucketList.length; i++) {
            SF_BucketList.append(BucketList[i][1], null);
        }
        SendFile_ChooseDest.append(SF_BucketList);

        cmdSendChooseDest = new Command("Store Here", Command.OK, 1);
        SendFile_ChooseDest.addCommand(cmdSendChooseDest);
        SendFile_ChooseDest.addCommand(cmdBackToMainMenu);
    }

    /**
     * Phone number entry for sending. NUMERIC restricts input to digits, and commandAction still
     * checks for exactly ten.
     */
    public void buildGUI_SendFile_InputNumber() {
        SendFile_InputNumber = new Form("Send File");
        MSYNCLOGO_SMALL = new ImageItem("", MSYNClogo_small, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
        SendFile_InputNumber.append(MSYNCLOGO_SMALL);
        SendFile_TO = new TextField("Enter number to share file with:\n", null, 64, TextField.NUMERIC);
        SendFile_InputNumber.append(SendFile_TO);
        cmdSendEnterNumber = new Command("OK", Command.OK, 1);
        SendFile_InputNumber.addCommand(cmdSendEnterNumber);

        SendFile_InputNumber.addCommand(cmdBackToMainMenu);
    }

    /**
     * Share form for one file. Share sends the number, and Cancel (cmdReloadBucket) refetches the
     * current folder's contents.
     */
    public void buildGUI_MyFiles_Share() {
        MyFiles_ShareFile = new Form("Share File");
        TextField_MyFiles_Share.setLabel("Enter Number to Share with: ");
        TextField_MyFiles_Share.setString("");
        MyFiles_ShareFile.append(TextField_MyFiles_Share);
        cmdShareFile_GO = new Command("Share", Command.OK, 2);
        MyFiles_ShareFile.addCommand(cmdShareFile_GO);
        MyFiles_ShareFile.addCommand(cmdReloadBucket);

    }

    /**
     * Needs CarrierList parsed first. The carrier ChoiceGroup is filled from it in the same order,
     * so its selected index indexes CarrierList in the submit handler. Only the append order below
     * decides the field layout, not the order of creation.
     */
    public void buildGUI_Registration() {
        REG_carrier = new ChoiceGroup("Choose your carrier:", Choice.EXCLUSIVE); //create choice group
        for (int i = 0; i < CarrierList.length; i++) {//generate ChoiceGroup based on parsed choice group
            REG_carrier.append(CarrierList[i][1], null);
        }

        cmdRegistration_GO = new Command("Submit", Command.OK, 1);
        RegistrationForm = new Form("mFTP Registration");

        REG_firstName = new TextField("First Name", "", 64, TextField.ANY);
        REG_lastName = new TextField("Last Name", "", 64, TextField.ANY);
        REG_email = new TextField("E-mail", "", 64, TextField.ANY);
        REG_username = new TextField("Username", "", 64, TextField.ANY);
        REG_password1 = new TextField("Password", "", 64, TextField.PASSWORD);
        REG_password2 = new TextField("Re-type Password", "", 64, TextField.PASSWORD);
        REG_mobile = new TextField("Mobile Number", "", 64, TextField.ANY);

        RegistrationForm.addCommand(cmdRegistration_GO);
        RegistrationForm.addCommand(cmdBackToLogin);
        RegistrationForm.append(REG_firstName);
        RegistrationForm.append(REG_lastName);
        RegistrationForm.append(REG_username);
        RegistrationForm.append(REG_password1);
        RegistrationForm.append(REG_password2);
        RegistrationForm.append(REG_email);
        RegistrationForm.append(REG_mobile);
        RegistrationForm.append(REG_carrier);



    }

    /**
     * Shared "Done" screen; switchDisplay sets its label and text, for example after a share.
     */
    public void buildGUI_confirmStatement_StringItem() {
        confirmStatement = new Form("Done");
        confirmStatement_StringItem = new StringItem("", null);
        confirmStatement_StringItem.setLabel("");
        confirmStatement_StringItem.setText("");
        confirmStatement.append(confirmStatement_StringItem);
        confirmStatement.addCommand(cmdBackToMainMenu);
    }

    /**
     * Builds the folder browser from the folder-list reply in RESPONSE. With no folders it shows a
     * placeholder row and adds only Home and Create Folder, so the handlers that index BucketList
     * by the selected row are reachable only when it has entries. Commands are recreated on each
     * call. commandAction compares by reference, and the fields are reassigned together with the
     * new form, so the matches still hold.
     */
    public void buildGUI_MyFiles_BucketBrowser() {
        MyFiles_BucketBrowser = new Form("My Files");
        choiceGroup_BucketListing = new ChoiceGroup("My Folders", Choice.EXCLUSIVE);


        MyFiles_BucketBrowser.deleteAll();

        MSYNCLOGO_SMALL = new ImageItem("", MSYNClogo_small, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
        MyFiles_BucketBrowser.append(MSYNCLOGO_SMALL);

        BucketList = comm.PARSE_GET_ALL_BUCKETS(RESPONSE);

        for (int i = 0; i < BucketList.length; i++) {
            choiceGroup_BucketListing.append(BucketList[i][1], null);

        }
        // The placeholder keeps the group non-empty; it is not a BucketList row.
        if (BucketList.length == 0) {
            choiceGroup_BucketListing.append("**NO FOLDERS**", null);

        }
        MyFiles_BucketBrowser.append(choiceGroup_BucketListing);

        //command
        cmdCreateBucket_INPUT = new Command("Create Folder", Command.OK, 3);
        MyFiles_BucketBrowser.addCommand(cmdBackToMainMenu);
        MyFiles_BucketBrowser.addCommand(cmdCreateBucket_INPUT);

        if (BucketList.length > 0) {
            cmdDeleteBucket_Confirm = new Command("Delete Folder", Command.OK, 4);
            MyFiles_BucketBrowser.addCommand(cmdDeleteBucket_Confirm);

            cmdBucketFileBrowser = new Command("View Folder", Command.OK, 4);
            MyFiles_BucketBrowser.addCommand(cmdBucketFileBrowser);

            cmdMyFiles_Upload_ASK = new Command("Upload to Selected", Command.OK, 1);
            MyFiles_BucketBrowser.addCommand(cmdMyFiles_Upload_ASK);
        }
    }

    /**
     * Builds the file list of one folder from RESPONSE. An empty folder shows a placeholder and
     * gets only the Back command, so the delete, share and download handlers never index an empty
     * BucketFileList.
     */
    public void buildGUI_MyFiles_BucketFileBrowser() {
        MyFiles_BucketFileBrowser = new Form("My Files");
        choiceGroup_BucketFileList = new ChoiceGroup("Files:", Choice.EXCLUSIVE);

        BucketFileList = comm.parseBucketContents(RESPONSE);
        for (int i = 0; i < BucketFileList.length; i++) {
            choiceGroup_BucketFileList.append(BucketFileList[i][2], null);

        }

        if (BucketFileList.length == 0) {
            choiceGroup_BucketFileList.append("**FOLDER EMPTY**", null);
        }

        MyFiles_BucketFileBrowser.append(choiceGroup_BucketFileList);

        cmdDeleteFile_ASK = new Command("Delete", Command.OK, 1);

        cmdShareFile_ASK = new Command("Share", Command.OK, 1);
        cmdDownloadFromFolder_ASK = new Command("Download", Command.OK, 1);


        if (BucketFileList.length > 0) {

            MyFiles_BucketFileBrowser.addCommand(cmdDownloadFromFolder_ASK);
            MyFiles_BucketFileBrowser.addCommand(cmdDeleteFile_ASK);
            MyFiles_BucketFileBrowser.addCommand(cmdShareFile_ASK);
        }

        MyFiles_BucketFileBrowser.addCommand(cmdReloadBucketBrowser);
    }

    /**
     * Fills the shared confirmation form for the file at sharedindex and the directory in
     * savepath, and adds the Download command.
     */
    public void buildGUI_confirmation_DL() {
        confirmation.removeCommand(cmdUploadStart);
        conf_FileName.setLabel("Download file:\n");
        conf_FileName.setText(sharedFileListing[sharedindex][2]);
        conf_Dir.setLabel("to directory:\n");
        conf_Dir.setText(savepath);
        confirmation.addCommand(cmdDownloadSharedFile_Start);
    }

    public void buildGUI_confirmationUL() {
    }

    /**
     * Create-folder input; cmdCreateBucket_GO trims the CDB_IN text and sends it.
     */
    public void buildGUI_CreateBucket() {
        CreateDeleteBucket = new Form("Create Folder");

        cmdCreateBucket_GO = new Command("OK", Command.OK, 1);
        CDB_IN = new TextField("Folder Name: ", null, 32, TextField.ANY);
        CDB_IN.setString("");
        CreateDeleteBucket.deleteAll();
        CreateDeleteBucket.append(CDB_IN);

        CreateDeleteBucket.addCommand(cmdReloadBucketBrowser);
        CreateDeleteBucket.addCommand(cmdCreateBucket_GO);
    }

    /**
     * Delete confirmation for the folder at bucketindex, which the caller must first set from the
     * browser selection.
     */
    public void buildGUI_DeleteBucket() {
        CreateDeleteBucket = new Form("Delete Folder");

        cmdDeleteBucket_GO = new Command("OK", Command.OK, 1);
        CDB_Input = new StringItem("Delete the following folder: ", null);
        CDB_Input.setText(BucketList[bucketindex][1]);

        CreateDeleteBucket.append(CDB_Input);

        CreateDeleteBucket.addCommand(cmdReloadBucketBrowser);
        CreateDeleteBucket.addCommand(cmdDeleteBucket_GO);

    }

    /**
     * Recreates the login form with empty fields, which is how logout and log off clear typed
     * credentials. The Login and Register commands are new objects each time, and commandAction
     * matches them through these reassigned fields.
     */
    public void buildGUI_Login() {

        m_urlForm = new Form("Login" + version);
        m_urlForm.deleteAll();
        m_commandLogin = new Command("Login", Command.OK, 1);
        cmdRegistration_ASK = new Command("Register", Command.OK, 3);


        m_user = new TextField("Username", "", 64, TextField.ANY);
        m_pass = new TextField("Password", "", 64, TextField.PASSWORD);
        m_urlForm.addCommand(m_commandLogin);
        m_urlForm.addCommand(m_exitCommand);
        m_urlForm.addCommand(cmdRegistration_ASK);
        MSYNCLOGO = new ImageItem("", MSYNClogo, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
        m_urlForm.append(MSYNCLOGO);
        m_urlForm.append(m_user);
        m_urlForm.append(m_pass);
        //about and help commands
        m_urlForm.addCommand(this.cmdAbout);
        m_urlForm.addCommand(this.cmdHelp);

    }

    /**
     * Main menu rows are the logo at index 0, then Sync Up, Sync Down and Log Off. commandAction
     * matches the selected row by its text and ignores the empty logo text. Index 1 is
     * preselected, as in the sync menus.
     */
    public void buildGUI_MainMenu() {
        //this is not a form but a list
        list_Homepage_MainMenu = new List("mSync", Choice.IMPLICIT);
        list_Homepage_MainMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
        list_Homepage_MainMenu.deleteAll();
        list_Homepage_MainMenu.append("", this.MSYNClogo_small);
        list_Homepage_MainMenu.append("Sync Up", null);
        list_Homepage_MainMenu.append("Sync Down", null);
        list_Homepage_MainMenu.append("Log Off", null);
        list_Homepage_MainMenu.addCommand(this.m_exitCommand);
        list_Homepage_MainMenu.addCommand(this.cmdAbout);

        list_Homepage_MainMenu.addCommand(this.cmdHelp);

        boolean[] SELECTED = new boolean[4];
        for (int i = 0; i < SELECTED.length; i++) {
            if (i == 1) {
                SELECTED[i] = true;
            } else {
                SELECTED[i] = false;
            }
        }
        list_Homepage_MainMenu.setSelectedFlags(SELECTED);

    }

    /**
     * Builds the shared-files list from RESPONSE. Rows follow sharedFileListing order, so the
     * selected index becomes sharedindex.
     */
    public void buildGUI_AcceptFiles_ChooseFile() {
        AcceptFiles_ChooseFile = new Form("Accept Files");
        AcceptFiles_ChooseFile.deleteAll();
        MSYNCLOGO_SMALL = new ImageItem("", MSYNClogo_small, ImageItem.LAYOUT_CENTER, "mFTP", ImageItem.PLAIN);
        AcceptFiles_ChooseFile.append(MSYNCLOGO_SMALL);

        //get shared file list
        sharedFileListing = comm.PARSE_GET_SHARED_FILES(RESPONSE, 999);

        choiceGroup_getShareFiles = new ChoiceGroup("Shared Files", Choice.EXCLUSIVE);
        choiceGroup_getShareFiles.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i = 0; i < sharedFileListing.length; i++) {
            choiceGroup_getShareFiles.append(sharedFileListing[i][2], null);
        }

        //commands
        AcceptFiles_ChooseFile.addCommand(cmdBackToMainMenu);
        cmdDownloadSharedFile = new Command("Download", Command.OK, 1);
        AcceptFiles_ChooseFile.addCommand(cmdDownloadSharedFile);


        AcceptFiles_ChooseFile.append(choiceGroup_getShareFiles);
    }

    public void pauseApp() {//do not do any code here
    }

    /**
     * Rebuilds the result form with one gauge chosen by RUNTYPE, the same way run does at the
     * start of each request. It then shows the form and points comm.PBar at the new gauge.
     * DOWNLOADFILE uses the file size as the gauge maximum, so DL.filesize must hold an integer
     * string. Uploads use a 0 to 100 scale, the other types an indefinite spinner, and an
     * unmatched RUNTYPE keeps the previous gauge.
     */
    private void rebuildStatus() {
        m_pageForm.deleteAll();

        if (RUNTYPE.equals("DOWNLOADFILE")) {
            ProgressBar = new Gauge("Downloading...", false, Integer.parseInt(DL.filesize), 0);
            ProgressBar.setValue(0);
        } else if (RUNTYPE.equals("COMM")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("UPLOADFILE")) {
            ProgressBar = new Gauge("Uploading...", false, 100, 0);
            ProgressBar.setValue(0);

        } else if (RUNTYPE.equals("SHARESEND_STEP1")) {
            ProgressBar = new Gauge("Uploading...", false, 100, 0);
            ProgressBar.setValue(0);
        } else if (RUNTYPE.equals("SYNCUP_CONTACTS")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Gathering Contacts...");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCUP_TODO")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Gathering ToDo List");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCUP_CALENDAR")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Gathering Calendar");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCUP_FILES")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Looking for Files");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCUP_ALL")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCDOWN_CONTACTS")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Downloading Contacts...");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCDOWN_TODO")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Downloading ToDo List...");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCDOWN_CALENDAR")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Downloading Calendar...");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCDOWN_FILES")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Downloading Files...");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        } else if (RUNTYPE.equals("SYNCDOWN_ALL")) {
            ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
            ProgressBar.setLabel("Downloading Everything...");
            ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
        }
        // LAYOUT_EXPAND stretches the gauge across the screen width.
        ProgressBar.setLayout(Item.LAYOUT_EXPAND);
        m_pageForm.append(ProgressBar);
        m_display.setCurrent(m_pageForm);
        m_pageForm.setCommandListener(this);
        comm.PBar = ProgressBar;

    }

    public void destroyApp(boolean unconditional) { //do not do any code hr
    }

    public void buildGUI_ProgressBar(String TYPE) {
        if (TYPE.equals("UPLOAD") || TYPE.equals("DOWNLOAD")) {
        }
    }

    /**
     * Worker loop that polls m_request every 600 ms. When the flag is set, it rebuilds the result
     * form and runs the work RUNTYPE selects. It then either shows a server error or calls
     * switchDisplay with currentcommand. The inner loop never ends normally. An interrupt during
     * the sleep, sent by logout, drops any pending request, and the outer loop resumes polling, so
     * one thread serves the whole session.
     */
    public void run() {
        while (true) {
        try {
            while (true) {
                if (m_request) {
                    done = false;
                    RESPONSE = "";
                    // Each request starts from an empty result form with a fresh status line that
                    // comm can write to through PBarStat.
                    m_pageForm.deleteAll();
                    ProgressBarStatus = new StringItem("", null);
                    comm.PBarStat = ProgressBarStatus;
                    m_pageForm.append(ProgressBarStatus);

                    // Home is removed while work runs. The switchDisplay branches for result-page
                    // outcomes add it back once the request has been handled.
                    m_pageForm.removeCommand(cmdBackToMainMenu);

                    // Gauge choice mirrors rebuildStatus: a determinate bar sized by the file for
                    // downloads, 0 to 100 for uploads and SHARESEND_STEP1, and an indefinite
                    // spinner for the rest.
                    if (RUNTYPE.equals("DOWNLOADFILE")) {
                        ProgressBar = new Gauge("Downloading...", false, Integer.parseInt(DL.filesize), 0);
                        ProgressBar.setValue(0);
                    } else if (RUNTYPE.equals("COMM")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("UPLOADFILE")) {
                        ProgressBar = new Gauge("Uploading...", false, 100, 0);
                        ProgressBar.setValue(0);

                    } else if (RUNTYPE.equals("SHARESEND_STEP1")) {
                        ProgressBar = new Gauge("Uploading...", false, 100, 0);
                        ProgressBar.setValue(0);

                    } else if (RUNTYPE.equals("SYNCUP_CONTACTS")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Gathering Contacts...");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCUP_TODO")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Gathering ToDo List");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCUP_CALENDAR")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Gathering Calendar");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCUP_FILES")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Looking for Files");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCUP_ALL")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCDOWN_CONTACTS")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Downloading Contacts...");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCDOWN_TODO")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Downloading ToDo List...");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCDOWN_CALENDAR")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Downloading Calendar...");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCDOWN_FILES")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Downloading Files...");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    } else if (RUNTYPE.equals("SYNCDOWN_ALL")) {
                        ProgressBar = new Gauge("Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
                        ProgressBar.setLabel("Downloading Everything...");
                        ProgressBar.setValue(Gauge.CONTINUOUS_RUNNING);
                    }
                    ProgressBar.setLayout(Item.LAYOUT_EXPAND);
                    m_pageForm.append(ProgressBar);
                    m_display.setCurrent(m_pageForm);
                    m_pageForm.setCommandListener(this);

                    // Any exception during the work lands in the catch below. It shows the error
                    // together with whatever RESPONSE holds, so the form still gets a listener and
                    // the flag is cleared.
                    try {
                        if (RUNTYPE.equals("DOWNLOADFILE")) {
                            comm.PBar = ProgressBar;
                            // The destination path is DL.filepath and DL.filename joined with no
                            // separator added between them.
                            comm.DOWNLOAD_FILE_EXB(DL.username, DL.token, DL.bucket, DL.filename, DL.File_URL, DL.filesize, DL.filepath + DL.filename);
                        } else if (RUNTYPE.equals("COMM")) {
                            RESPONSE = comm.POST_HTTP_Connection(XMLDATA.getBytes());
                        } else if (RUNTYPE.equals("UPLOADFILE")) {
                            comm.PBar = ProgressBar;
                            // The first call is made with UL's fields and its result is not kept.
                            // SEND_FILE then posts to UL's URL and host, and its reply becomes
                            // RESPONSE.
                            comm.GENERATE_XML_BASE64_FILE(UL.username, UL.token, UL.filepath, UL.bucket, UL.filename, UL.parameters);
                            RESPONSE = comm.SEND_FILE(UL._URL, UL._HOST);
                        } else if (RUNTYPE.equals("SYNCUP_CONTACTS")) {
                            comm.PBar = ProgressBar;
                            // Contacts are read from the PIM, turned into a request body and
                            // posted. The gauge label changes between steps so the user can see
                            // which stage is running.
                            String contactsXML = SYNC.GENERATE_XML_SYNCUP_CONTACTS(SYNC.GET_CONTACTS(pimmy));

                            comm.PBar.setLabel("Uploading Contacts");


                            RESPONSE = comm.POST_HTTP_Connection_2(contactsXML.getBytes());
                            comm.PBar.setLabel("Finished Uploading Contacts");
                            // Setting a value above the new maximum clamps it to 1000, so the bar
                            // shows full.
                            comm.PBar.setMaxValue(1000);
                            comm.PBar.setValue(10000);
                            // Drops the reference to the possibly large request string once it has
                            // been sent.
                            contactsXML = null;

                            // Resets the listener so that commands on whatever screen is current
                            // still reach commandAction.
                            m_display.getCurrent().setCommandListener(this);
                        } else if (RUNTYPE.equals("SYNCUP_TODO") || RUNTYPE.equals("SYNCUP_CALENDAR")) {
                        } else if (RUNTYPE.equals("SYNCUP_FILES")) {
                            //upload on-cell files
                            String[][] FILELIST = SYNC.COMPILE_SYNC_FILE_LIST();
                            // RESPONSE becomes a summary built as one "name:reply" line per file.
                            RESPONSE = "";
                            comm.PBar = ProgressBar;
                            // A new result list for each run. It and the overall gauge are added
                            // below the per-file gauge.
                            RESULTLIST = new ChoiceGroup(null, Choice.EXCLUSIVE);

                            overallPBar = new Gauge("Overall progress", false, 10000, 0);
                            overallPBar.setLayout(Item.LAYOUT_EXPAND);
                            m_pageForm.append(overallPBar);
                            m_pageForm.append(RESULTLIST);
                            int PROG = 0;
                            // Each file advances the overall gauge by an equal share of 10000. For
                            // example, 3 files give 3333 each and reach 9999, and the bar is
                            // forced to its maximum after the loop. An empty list gives 0 and
                            // skips the loop.
                            int INC = FILELIST.length == 0 ? 0 : 10000 / FILELIST.length;
                            for (int i = 0; i < FILELIST.length; i++) {

                                // Failures are caught per file, so a bad file is marked with the X
                                // and the loop moves on to the next one.
                                try {
                                    String SENT = comm.SEND_SYNC_FILE(username, token, FILELIST[i][0], FILELIST[i][1], FILELIST[i][1]);
                                    RESPONSE = RESPONSE + FILELIST[i][1] + ":" + SENT + "\n";
                                    // A file counts as sent only when the reply contains
                                    // success":true; any other reply gets the X.
                                    RESULTLIST.append(FILELIST[i][1], SENT.indexOf("success\":true") > -1 ? GC : RX);
                                } catch (Exception e) {
                                    RESPONSE = RESPONSE + FILELIST[i][1] + ":" + e.getMessage() + " " + e.toString() + "\n";
                                    RESULTLIST.append(FILELIST[i][1], RX);
                                }
                                PROG += INC;
                                overallPBar.setValue(PROG);
                                m_display.setCurrentItem(ProgressBar);
                                m_display.getCurrent().setCommandListener(this);
                            }
                            // Finishing forces both gauges full, whatever the per-file share added
                            // up to.
                            ProgressBarStatus.setText("All Uploads Finished.");
                            ProgressBar.setLabel("All Uploads Finished.");
                            overallPBar.setValue(overallPBar.getMaxValue());
                            ProgressBar.setMaxValue(1000);
                            ProgressBar.setValue(ProgressBar.getMaxValue());

                        } else if (RUNTYPE.equals("SYNCUP_ALL")) {
                        } else if (RUNTYPE.equals("SYNCDOWN_CONTACTS")) {
                            comm.PBar = ProgressBar;
                            // The reply to the download request is merged into the phone's
                            // contacts, after the label switches to the merging stage.
                            RESPONSE = comm.POST_HTTP_Connection_2(SYNC.GENERATE_XML_DOWNLOAD_CONTACTS().getBytes());
                            ProgressBar.setLabel("Adding Contacts");
                            SYNC.PARSE_MERGE_CONTACTS(pimmy, RESPONSE);

                            comm.PBar.setLabel("Finished Downloading and Adding Contacts");
                            comm.PBar.setMaxValue(1000);
                            comm.PBar.setValue(10000);

                            m_display.getCurrent().setCommandListener(this);
                        } else if (RUNTYPE.equals("SYNCDOWN_TODO") || RUNTYPE.equals("SYNCDOWN_CALENDAR")) {
                        } else if (RUNTYPE.equals("SYNCDOWN_FILES")) {
                            comm.PBar = ProgressBar;
                            RESULTLIST = new ChoiceGroup(null, Choice.EXCLUSIVE);
                            // First posts a request for the list of files to sync down and parses
                            // it into FILELIST. Each row is then downloaded on its own, with
                            // column 1 used as the label.
                            RESPONSE = comm.POST_HTTP_Connection(SYNC.GENERATE_XML_DOWNLOAD_SYNC_FILES().getBytes());
                            String[][] FILELIST = SYNC.PARSE_SYNCDOWN_FILES(RESPONSE);
                            RESPONSE = "";

                            //get overall progress bar
                            overallPBar = new Gauge("Overall progress", false, 10000, 0);
                            overallPBar.setLayout(Item.LAYOUT_EXPAND);
                            m_pageForm.append(overallPBar);
                            m_pageForm.append(RESULTLIST);

                            int PROG = 0;
                            // Same equal-share progress as the upload branch; for example, 4 files
                            // give 2500 each.
                            int INC = FILELIST.length == 0 ? 0 : 10000 / FILELIST.length;
                            for (int i = 0; i < FILELIST.length; i++) {

                                try {
                                    comm.DOWNLOAD_SYNC_FILE(username, token, FILELIST[i][1], FILELIST[i][0]);
                                    RESPONSE = RESPONSE + FILELIST[i][1] + ": Downloaded\n";
                                    RESULTLIST.append(FILELIST[i][1], GC);
                                } catch (Exception e) {
                                    RESPONSE = RESPONSE + FILELIST[i][1] + ": " + e.getMessage() + "\n";
                                    RESULTLIST.append(FILELIST[i][1], RX);
                                    e.printStackTrace();
                                }
                                PROG += INC;

                                overallPBar.setValue(PROG);
                                m_display.setCurrentItem(ProgressBar);
                                m_display.getCurrent().setCommandListener(this);
                            }
                            //displayFinish
                            ProgressBar.setLabel("All Downloads Finished");
                            ProgressBarStatus.setText("All Downloads Finished");

                            //force overall progress bar to max
                            overallPBar.setValue(overallPBar.getMaxValue());
                            ProgressBar.setMaxValue(1000);
                            ProgressBar.setValue(ProgressBar.getMaxValue());
                        } else if (RUNTYPE.equals("SYNCDOWN_ALL")) {
                        }


                        // A reply that opens with the error object is shown raw on the result
                        // form. Any other reply moves on to the screen keyed by currentcommand.
                        if (RESPONSE.startsWith("{\"error\":")) {
                            m_pageForm.deleteAll();
                            m_pageForm.append("Error occured:\n" + RESPONSE);
                            m_display.setCurrent(m_pageForm);
                            m_pageForm.setCommandListener(this);
                        } else {
                            switchDisplay(currentcommand);
                        }
                    } catch (Exception e) {
                        // Shows the exception and the partial reply. The request flag is cleared
                        // here and again after the try.
                        m_pageForm.deleteAll();
                        e.printStackTrace();
                        m_pageForm.append("Error occured: " + e.toString() + "\n Failed to POST to server.\n" + RESPONSE);
                        m_display.setCurrent(m_pageForm);
                        m_pageForm.setCommandListener(this);
                        m_request = false;
                    }

                    m_request = false;
                    done = true;

                } else {
                    // Idle wait between polls. Logout's interrupt ends it with
                    // InterruptedException.
                    Thread.sleep(600L);
                }
            }
        } catch (InterruptedException ie) {
            // Drops the interrupted request; the outer loop then returns to polling.
            RESPONSE = "";
            m_request = false;
        }
        }
    }

    /**
     * Shows the screen that follows a request, chosen by the key currentcommand held when the
     * request was made, and for most keys parses RESPONSE first. It runs on the worker thread
     * after a request. commandAction also calls it directly for steps that need no request, such
     * as SF_CONFIRM. Keys not listed fall through to the last branch, which leaves the result form
     * showing with a Home command.
     */
    public void switchDisplay(String LASTCOMMAND) {
        if (LASTCOMMAND.equals("LOGIN")) {
            // The token is cut from just past the key to the closing quote-brace. Example: in
            // {"token":"abc"} the key is at 2, so the start is 10. The closing quote-brace is at
            // 13, and substring(10, 13) gives abc.
            int tokenIndex = RESPONSE.indexOf("token");
            int endIndex = RESPONSE.indexOf("\"}");

            try {
                token = RESPONSE.substring(tokenIndex + 8, endIndex); //the remaining 8 characters refer to the length of "token\":\""
            } catch (Exception e) {
                // If the indices do not fit, the raw reply is shown and login stops here, with
                // LOGGEDIN still false.
                m_pageForm.append(RESPONSE);
                m_display.setCurrent(m_pageForm);
                m_pageForm.setCommandListener(this);
                return;
            }
            
            /***** FOR SYNC SERVICE INITIALIZATIONS **************/
            SYNC = new Sync(this.username, this.token);
          
            // The PIM instance is kept for the contact branches of run.
            pimmy = PIM.getInstance();
            
            // The main menu appears only after SYNC and pimmy exist, so sync requests started from
            // it find both set. LOGGEDIN then switches startApp to its resume path.
            m_display.setCurrent(list_Homepage_MainMenu);
            list_Homepage_MainMenu.setCommandListener(this);
            LOGGEDIN = true;
        } else if (LASTCOMMAND.equals("GET_SHARED_LIST")) {
            buildGUI_AcceptFiles_ChooseFile();
            m_display.setCurrent(AcceptFiles_ChooseFile);
            AcceptFiles_ChooseFile.setCommandListener(this);
            // Moves focus to the list so the first selection is ready to confirm.
            m_display.setCurrentItem(choiceGroup_getShareFiles);
        } else if (LASTCOMMAND.equals("DownShared_ChoosePath")) {
        } else if (LASTCOMMAND.equals("DownShared_PathSet")) {
            buildGUI_confirmation_DL();
            m_display.setCurrent(confirmation);
            confirmation.setCommandListener(this);
        } else if (LASTCOMMAND.equals("DOWNLOADING")) {
            // Transfer outcomes stay on the result form with its progress items; adding Home is
            // the only change.
            m_pageForm.addCommand(cmdBackToMainMenu);
            m_pageForm.setCommandListener(this);
        } else if (LASTCOMMAND.equals("MYFILES_BUCKETLIST")) {
            buildGUI_MyFiles_BucketBrowser();


            m_display.setCurrent(MyFiles_BucketBrowser);
            MyFiles_BucketBrowser.setCommandListener(this);
            m_display.setCurrentItem(choiceGroup_BucketListing);

        } else if (LASTCOMMAND.equals("DELETEBUCKET")) {
            // Turns the form into a success page in place. The OK command is removed, the item is
            // relabelled, and Back returns to a refreshed folder list.
            CreateDeleteBucket.removeCommand(cmdDeleteBucket_Confirm);
            CreateDeleteBucket.removeCommand(cmdDeleteBucket_GO);
            CreateDeleteBucket.removeCommand(cmdBackToMainMenu);
            CreateDeleteBucket.setTitle("Delete Successful");
            CDB_Input.setLabel("Folder has been deleted.");
            CDB_Input.setText("");

            CreateDeleteBucket.addCommand(cmdReloadBucketBrowser);
            m_display.setCurrent(CreateDeleteBucket);
            CreateDeleteBucket.setCommandListener(this);
        } else if (LASTCOMMAND.equals("CREATEBUCKET")) {
            // On create success, the input field is swapped for a message item, and only Back
            // remains; Back reloads the folder list.
            CreateDeleteBucket.deleteAll();
            CreateDeleteBucket.removeCommand(cmdCreateBucket_INPUT);
            CreateDeleteBucket.removeCommand(cmdCreateBucket_GO);
            CreateDeleteBucket.removeCommand(cmdBackToMainMenu);
            CreateDeleteBucket.setTitle("Create Successful");
            CDB_Input = new StringItem("SUCCESS", null);
            CDB_Input.setLabel("Folder has been created.");
            CDB_Input.setText("");
            CreateDeleteBucket.append(CDB_Input);
            CreateDeleteBucket.addCommand(cmdReloadBucketBrowser);
            m_display.setCurrent(CreateDeleteBucket);
            CreateDeleteBucket.setCommandListener(this);

        } else if (LASTCOMMAND.equals("REMOTEFILEBROWSER")) {
            buildGUI_MyFiles_BucketFileBrowser();


            m_display.setCurrent(MyFiles_BucketFileBrowser);
            MyFiles_BucketFileBrowser.setCommandListener(this);
        } else if (LASTCOMMAND.equals("DELETING")) {
            // Reuses the confirm form for the result. OK is removed so the delete cannot be sent
            // twice, and the label shows either FAIL with the raw reply or Success.
            MyFiles_ConfirmDeleteFile.removeCommand(cmdDeleteFile_GO);
            if (RESPONSE.startsWith("{\"error")) {
                STATEMENT.setLabel("FAIL!");
                STATEMENT.setText("\n" + RESPONSE);
            } else {
                STATEMENT.setLabel("Success!");
                STATEMENT.setText("\nFile Deleted.");
            }
            m_display.setCurrent(MyFiles_ConfirmDeleteFile);
            MyFiles_ConfirmDeleteFile.setCommandListener(this);
        } else if (LASTCOMMAND.equals("UPLOADING")) {
            m_pageForm.addCommand(cmdBackToMainMenu);
            m_pageForm.setCommandListener(this);
        } else if (LASTCOMMAND.equals("SHARING")) {

            // Uses the bucketfileindex set when Share was chosen, so the name matches the file
            // that was sent.
            confirmStatement_StringItem.setLabel("Successfully shared " + BucketFileList[bucketfileindex][2]);
            confirmStatement_StringItem.setText(" with " + friend);

            m_display.setCurrent(confirmStatement);
            confirmStatement.setCommandListener(this);
        } else if (LASTCOMMAND.equals("GETCARRIERS")) {
            // CarrierList is replaced on each visit, so the selected index at submit time maps to
            // this reply's rows.
            CarrierList = comm.PARSE_GET_CARRIERS(RESPONSE);
            buildGUI_Registration(); //built here because the carrier list must be parsed first
            m_display.setCurrent(RegistrationForm);
            RegistrationForm.setCommandListener(this);
        } else if (LASTCOMMAND.equals("REGISTER")) {
            // Same token cut as the LOGIN branch, applied to the registration reply.
            int tokenIndex = RESPONSE.indexOf("token");
            int endIndex = RESPONSE.indexOf("\"}");

            try {
                token = RESPONSE.substring(tokenIndex + 8, endIndex);
            } catch (Exception e) {
                m_pageForm.append(RESPONSE + "\n" + e.toString());
                m_display.setCurrent(m_pageForm);
                m_pageForm.setCommandListener(this);

            }
            // The result form becomes a registration notice whose Back (cmdRegOK) replaces Logout;
            // commandAction restores Logout when Back is pressed.
            m_pageForm.deleteAll();
            cmdRegOK = new Command("Back", Command.BACK, 1);
            m_pageForm.addCommand(cmdRegOK);
            m_pageForm.removeCommand(m_backCommand);
            m_pageForm.append("Registration Successful.\nPress Back and proceed to login.");

        } else if (LASTCOMMAND.equals("SF_BUCKET")) {

            // Needs RESPONSE to hold a folder-list reply, because the builder parses folders from
            // it.
            buildGUI_SendFile_ChooseDest();
            m_display.setCurrent(SendFile_ChooseDest);
            SendFile_ChooseDest.setCommandListener(this);
        } else if (LASTCOMMAND.equals("SF_CHOOSEFILE")) {
        } else if (LASTCOMMAND.equals("SF_CONFIRM")) {
            // Built from SF_TO, SF_FILE and SF_BUCKET, which the caller sets just before this
            // call.
            buildGUI_SendFile_CONFIRM();
            m_display.setCurrent(SendFile_CONFIRM);
            SendFile_CONFIRM.setCommandListener(this);
        } else if (LASTCOMMAND.equals("SHARESEND_STEP1")) {
            // Upload-style and sync outcomes keep the gauge page and only gain Home.
            m_pageForm.addCommand(cmdBackToMainMenu);
            m_pageForm.setCommandListener(this);
        } else if (LASTCOMMAND.equals("SYNCUP_CONTACTS")) {
            m_pageForm.addCommand(cmdBackToMainMenu);
            m_pageForm.setCommandListener(this);
        } else if (LASTCOMMAND.equals("SYNCDOWN_CONTACTS")) {
            m_pageForm.addCommand(cmdBackToMainMenu);
            m_pageForm.setCommandListener(this);
        } else if (LASTCOMMAND.equals("SYNCUP_FILES")) {
            m_pageForm.addCommand(cmdBackToMainMenu);
            m_pageForm.setCommandListener(this);
        }else {
            /*** PAGE THAT WOULD DISPLAY SERVER RESPONSE ***/
               m_pageForm.addCommand(cmdBackToMainMenu);
            m_pageForm.setCommandListener(this);
        }

    }

    /**
     * Dispatches each command from every screen by comparing it by reference with the command
     * fields, and handles list selections by their source screen. Handlers that need the network
     * fill XMLDATA, currentcommand and RUNTYPE and set m_request for the worker; the others switch
     * screens at once. The checks are independent ifs rather than one chain, so every matching
     * branch runs for a single event.
     */
    public void commandAction(Command c, Displayable s) {
        // Help from the login form returns to login, and from the menus it returns to the main
        // menu. With a FOREVER timeout the alert waits for its command.
        if(c==cmdHelp && s==m_urlForm){
          HELP = new Alert("Help", "Go to http://mftp.example/index.php?help for help", this.MSYNClogo, AlertType.INFO);
          HELP.addCommand(this.cmdBackToLogin);
          HELP.setTimeout(Alert.FOREVER);
          m_display.setCurrent(HELP);
          HELP.setCommandListener(this);
        }
        if(c==cmdHelp && (s==list_Homepage_MainMenu || s==list_SYNCUP_Menu || s==list_SYNCDOWN_Menu)){
          HELP = new Alert("Help", "Go to http://mftp.example/index.php?help for help", this.MSYNClogo, AlertType.INFO);
          HELP.addCommand(this.cmdBackToMainMenu);
          HELP.setTimeout(Alert.FOREVER);
          m_display.setCurrent(HELP);
          HELP.setCommandListener(this);
        }
        // The About screen is rebuilt each time, with a back command matching where the user came
        // from.
        if (c == this.cmdAbout && s == m_urlForm) {
            buildGUI_ABOUT_PRE();
            ABOUTSCREEN.setCommandListener(this);
            m_display.setCurrent(ABOUTSCREEN);
        }
        if (c == this.cmdAbout && (s == list_Homepage_MainMenu || s == list_SYNCUP_Menu || s == list_SYNCDOWN_Menu)) {
            buildGUI_ABOUT_POST();
            ABOUTSCREEN.setCommandListener(this);
            m_display.setCurrent(ABOUTSCREEN);

        }
        // Restores the result form for the next login: Logout goes back on, the registration Back
        // is removed and the contents are cleared.
        if (c == this.cmdRegOK) {
            m_display.setCurrent(m_urlForm);
            m_urlForm.setCommandListener(this);
            m_display.setCurrentItem(m_user);
            m_pageForm.addCommand(m_backCommand);
            m_pageForm.removeCommand(cmdRegOK);
            m_pageForm.deleteAll();
        }
        
        // Reruns the LOGIN outcome, which re-reads the token from the current RESPONSE and reopens
        // the main menu.
        if (c == cmdROOTERR_BACK_SHARE) {
            switchDisplay("LOGIN");
        }
        // Fired by the splash timeout or a key press. Opens login with focus on the username.
        if (c == SplashScreen.DISMISS_COMMAND) {
            m_urlForm.setCommandListener(this);
            m_display.setCurrent(m_urlForm);
            m_display.setCurrentItem(m_user);

        }
        // SHARESEND_STEP1 makes run draw a 0 to 100 gauge. The same string is the switchDisplay
        // key, which adds Home when the work is done.
        if (c == cmdSendCONFIRM) {
            RUNTYPE = "SHARESEND_STEP1";
            currentcommand = RUNTYPE;
            m_request = true; //true so it will be run in thread
        }
        if (c == cmdSendChooseDest) {
            // bucketindex must already point at the chosen folder. UL gets its ID, and SF_BUCKET
            // gets the name shown in the confirmation.
            UL.bucket = BucketList[bucketindex][0]; //get ID of selected bucket
            SF_BUCKET = BucketList[bucketindex][1];
            switchDisplay("SF_CONFIRM"); //PROCEED TO SF_CONFIRM
        }
        if (c == cmdSendEnterNumber) {

            // The number must be exactly ten characters after trimming, all of them digits. For
            // example, 5551234567 passes, 555-123-4567 fails the length check, and 555123456a
            // fails the digit check.
            if (SendFile_TO.getString().trim().length() != 10) {
                INVALIDNUM = new Alert("ERROR!",
                        "Invalid phone number. Please input in numbers only, 10-digit format",
                        null, AlertType.ERROR);
                INVALIDNUM.setTimeout(Alert.FOREVER);
                cmdINVERR_BACK_SENT = new Command("Back", Command.BACK, 3);
                INVALIDNUM.addCommand(cmdINVERR_BACK_SENT);
                m_display.setCurrent(INVALIDNUM);
                INVALIDNUM.setCommandListener(this);
            } else {
                boolean FAIL = false;
                // The length is already 10 here, so indexing 0 to 9 stays inside the array.
                char[] NUM = SendFile_TO.getString().trim().toCharArray();
                for (int i = 0; i < 10; i++) {
                    if (!Character.isDigit(NUM[i])) {//if NUM[i] is not a digit, FAIL!
                        FAIL = true;
                    }
                }
                if (FAIL) {
                    INVALIDNUM = new Alert("ERROR!",
                            "Invalid phone number. Please input in numbers only, 10-digit format",
                            null, AlertType.ERROR);
                    INVALIDNUM.setTimeout(Alert.FOREVER);
                    cmdINVERR_BACK_SENT = new Command("Back", Command.BACK, 3);
                    INVALIDNUM.addCommand(cmdINVERR_BACK_SENT);
                    m_display.setCurrent(INVALIDNUM);
                    INVALIDNUM.setCommandListener(this);
                } else {
                    SF_TO = SendFile_TO.getString();
                    RUNTYPE = "COMM";
                    currentcommand = "SF_CHOOSEFILE";
                    switchDisplay(currentcommand);
                }


            }

        }
        // Rebuilds the number form with an empty field after the error alert.
        if (c == cmdINVERR_BACK_SENT) {
            buildGUI_SendFile_InputNumber();
            m_display.setCurrent(SendFile_InputNumber);
            SendFile_InputNumber.setCommandListener(this);
        }
        // Passwords are compared after trimming. A mismatch shows an alert that returns to the
        // registration form, and the else keeps the submit branch from running.
        if (c == this.cmdRegistration_GO && !REG_password1.getString().trim().equals(REG_password2.getString().trim())) {
            m_display.setCurrent(new Alert("ERROR!", "The passwords do not match", null, AlertType.ERROR), RegistrationForm);
        } else if (c == this.cmdRegistration_GO) {

            RUNTYPE = "COMM";
            currentcommand = "REGISTER";
            // The carrier ID comes from column 0 of the CarrierList row that matches the selected
            // choice.
            XMLDATA = comm.GENERATE_XML_Register_User(REG_username.getString().trim(),
                    REG_password1.getString().trim(), REG_email.getString().trim(),
                    REG_mobile.getString().trim(), CarrierList[REG_carrier.getSelectedIndex()][0],
                    REG_firstName.getString().trim(), REG_lastName.getString()).trim();
            username = REG_username.getString().trim();
            m_request = true; //true so it will be run in thread



        }
        // Registration first fetches the carrier list; the GETCARRIERS key then builds and shows
        // the form.
        if (c == cmdRegistration_ASK) {
            RUNTYPE = "COMM";
            currentcommand = "GETCARRIERS";
            XMLDATA = comm.GENERATE_XML_Get_Carriers(); //create XMLFILE


            m_request = true; //true so it will be run in thread
        }

        // The index is read before the share form replaces the browser on screen.
        if (c == cmdShareFile_ASK) {

            bucketfileindex = choiceGroup_BucketFileList.getSelectedIndex(); //get index of target file

            buildGUI_MyFiles_Share(); //make new input form


            m_display.setCurrent(MyFiles_ShareFile);

            MyFiles_ShareFile.setCommandListener(this);
            RUNTYPE = "COMM";

        }
        // Share is sent only for a trimmed, ten-character, all-digit number. Any other input
        // leaves the form as it is, with no message.
        if (c == this.cmdShareFile_GO && TextField_MyFiles_Share.getString().trim().length() == 10) {//number must be 10 digits

            boolean FAIL = false;
            char[] NUM = TextField_MyFiles_Share.getString().trim().toCharArray();
            for (int i = 0; i < 10; i++) {
                if (!Character.isDigit(NUM[i])) {//if NUM[i] is not a digit, FAIL!
                    FAIL = true;
                }
            }

            if (!FAIL) {

                friend = TextField_MyFiles_Share.getString().trim();

                // The request uses column 1 and the file name from column 2 of the chosen row,
                // plus the number.
                XMLDATA = comm.GENERATE_XML_Share_File(username, token,
                        BucketFileList[bucketfileindex][1],
                        BucketFileList[bucketfileindex][2], friend);

                currentcommand = "SHARING";


                m_pageForm.setCommandListener(this);
                m_display.setCurrent(m_pageForm);


                m_request = true;
                RUNTYPE = "COMM";

            }
        }

        if (c == this.cmdDeleteFile_ASK) {

            bucketfileindex = choiceGroup_BucketFileList.getSelectedIndex(); //get index of target file
            // The confirmation form and its OK command are rebuilt for each delete. The DELETING
            // outcome reuses the same form to show the result.
            MyFiles_ConfirmDeleteFile = new Form("Confirm delete");
            MyFiles_ConfirmDeleteFile.deleteAll();
            STATEMENT = new StringItem("Are you sure you want to delete ", null);
            STATEMENT.setText(BucketFileList[bucketfileindex][2] + " from folder " + BucketList[bucketindex][1] + "?");
            MyFiles_ConfirmDeleteFile.append(STATEMENT);

            cmdDeleteFile_GO = new Command("OK", Command.OK, 1);
            MyFiles_ConfirmDeleteFile.addCommand(cmdDeleteFile_GO);

            MyFiles_ConfirmDeleteFile.addCommand(cmdReloadBucket);

            m_display.setCurrent(MyFiles_ConfirmDeleteFile);
            MyFiles_ConfirmDeleteFile.setCommandListener(this);

            RUNTYPE = "COMM";

        }
        // Cancel on share or delete. Refetches the current folder's contents with the same request
        // as View Folder.
        if (c == cmdReloadBucket) {
            XMLDATA = comm.GENERATE_XML_Get_Bucket(username, token, BucketList[bucketindex][0], "0", "99");
            currentcommand = "REMOTEFILEBROWSER";

            m_pageForm.setCommandListener(this);
            m_display.setCurrent(m_pageForm);

            m_request = true;
            RUNTYPE = "COMM";
        }



        if (c == cmdBucketFileBrowser) {
            // bucketindex is stored here and reused by the later delete, share and reload steps in
            // this folder.
            bucketindex = choiceGroup_BucketListing.getSelectedIndex();

            XMLDATA = comm.GENERATE_XML_Get_Bucket(username, token, BucketList[bucketindex][0], "0", "99");
            currentcommand = "REMOTEFILEBROWSER";

            m_pageForm.setCommandListener(this);
            m_display.setCurrent(m_pageForm);

            m_request = true;
            RUNTYPE = "COMM";

        }

        // Opens the create form without a request. RUNTYPE is reset so the next submit is a plain
        // post.
        if (c == cmdCreateBucket_INPUT) {

            buildGUI_CreateBucket();
            m_display.setCurrent(CreateDeleteBucket);
            CreateDeleteBucket.setCommandListener(this);
            RUNTYPE = "COMM";
        }

        // The file is identified by the folder ID and the file name from column 2.
        if (c == cmdDeleteFile_GO) {
            //Generate XML for deletion of file
            XMLDATA = comm.GENERATE_XML_Delete_File(username, token, BucketList[bucketindex][0], BucketFileList[bucketfileindex][2]);
            currentcommand = "DELETING";

            m_pageForm.deleteAll();
            m_pageForm.setCommandListener(this);
            m_display.setCurrent(m_pageForm);

            m_request = true;
            RUNTYPE = "COMM";

        }

        // The folder name is trimmed before it is sent, and the CREATEBUCKET key shows the success
        // page.
        if (c == cmdCreateBucket_GO) {
            //Generate XML for Creation of Folder

            XMLDATA = comm.GENERATE_XML_Create_New_Bucket(username, token, "", CDB_IN.getString().trim());
            currentcommand = "CREATEBUCKET";


            m_pageForm.setCommandListener(this);
            m_display.setCurrent(m_pageForm);

            m_request = true;
            RUNTYPE = "COMM";

        }

        if (c == cmdDeleteBucket_Confirm) {

            // The selection is stored before building the confirmation, which reads BucketList at
            // bucketindex.
            bucketindex = choiceGroup_BucketListing.getSelectedIndex();

            buildGUI_DeleteBucket();
            m_display.setCurrent(CreateDeleteBucket);
            CreateDeleteBucket.setCommandListener(this);

            RUNTYPE = "COMM";
        }

        // Sends the delete for the folder whose ID is in BucketList at bucketindex. The
        // DELETEBUCKET key then turns the confirm form into a success page.
        if (c == cmdDeleteBucket_GO) {

            //GENERATE XML
            XMLDATA = comm.GENERATE_XML_Delete_Bucket(username, token, BucketList[bucketindex][0]);
            currentcommand = "DELETEBUCKET";

            m_pageForm.setCommandListener(this);
            m_display.setCurrent(m_pageForm);
            
            m_request = true;
            RUNTYPE = "COMM";

        }




        if (c == m_sendRequestCommand) {
            m_pageForm.setCommandListener(this);
            m_display.setCurrent(m_pageForm);

            m_request = true;
            RUNTYPE = "COMM"; /// THIS IS UNUSED NOW

        }

        // Back from the folder views. Refetches the folder list, and the MYFILES_BUCKETLIST key
        // rebuilds the browser from it.
        if (c == cmdReloadBucketBrowser) {
            currentcommand = "MYFILES_BUCKETLIST";
            XMLDATA = comm.GENERATE_XML_Get_All_Buckets(username, token, "0", "99");
            m_request = true;
            RUNTYPE = "COMM";
        }

        // Logout rebuilds login with empty fields, clears the request flag and interrupts the
        // worker's sleep. Clearing the flag only affects a request the worker has not yet started.
        if (c == m_backCommand) {

            buildGUI_Login();            
            m_request = false;
            m_netThread.interrupt();
            m_urlForm.setCommandListener(this);
            m_display.setCurrent(m_urlForm);
            m_display.setCurrentItem(m_user);
            RUNTYPE = "COMM";
            LOGGEDIN = false;
        }

        if (c == cmdBackToLogin) {//back to the login form
            buildGUI_Login();
            m_display.setCurrent(m_urlForm);
            m_urlForm.setCommandListener(this);
            m_display.setCurrentItem(m_user);
            RUNTYPE = "COMM";
        }

        // destroyApp does nothing here; notifyDestroyed ends the MIDlet.
        if (c == m_exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }

        // sharedindex selects the row that the Download command later copies into DL.
        if (c == this.cmdDownloadSharedFile) {

            sharedindex = choiceGroup_getShareFiles.getSelectedIndex();

            currentcommand = "DownShared_ChoosePath";
            switchDisplay(currentcommand);

            RUNTYPE = "COMM";
        }

        // Copies the chosen row and savepath into DL. The DOWNLOADFILE run type then sizes the
        // gauge from DL.filesize and saves into savepath under the file name.
        if (c == cmdDownloadSharedFile_Start) {

            //make parameters
            DL.username = username;
            DL.token = token;
            DL.File_URL = sharedFileListing[sharedindex][0];
            DL.bucket = sharedFileListing[sharedindex][1];
            DL.filename = sharedFileListing[sharedindex][2];
            DL.filesize = sharedFileListing[sharedindex][3];
            DL.filepath = savepath;

            currentcommand = "DOWNLOADING";



            RUNTYPE = "DOWNLOADFILE";   //CODE FOR DOWNLOAD DIFFERENT THAN COMM

            m_request = true;


        }

        if (c == this.cmdROOTERR_BACK_GETSHARE) {
            switchDisplay("DownShared_ChoosePath");
        }
       
        // Credentials are taken as typed, without trimming, and kept in username and password for
        // the session.
        if (c == m_commandLogin) { //from the login form
            username = this.m_user.getString();
            password = this.m_pass.getString();
            currentcommand = "LOGIN";
            try {
                XMLDATA = comm.GENERATE_XML_Authenticate_User(this.username, this.password);
            } catch (Exception ex) {
            }

            m_pageForm.setCommandListener(this);
            m_display.setCurrent(m_pageForm);

            m_request = true;
            RUNTYPE = "COMM";
        }

        // Home from any screen. Resets RUNTYPE so the next request defaults to COMM.
        if (c == cmdBackToMainMenu) {
            m_display.setCurrent(list_Homepage_MainMenu);
            list_Homepage_MainMenu.setCommandListener(this);
            RUNTYPE = "COMM";
        }
        if (c == cmdChangeTEMP) {
            currentcommand = "CHANGETEMP";
            switchDisplay(currentcommand);
        }
        // Menu rows are matched by their text, so renaming a row in a builder also requires
        // changing the matching string here.
        if (s == list_SYNCUP_Menu) {
            String MenuSelection = list_SYNCUP_Menu.getString(list_SYNCUP_Menu.getSelectedIndex());
            if (c == List.SELECT_COMMAND) {
                if (MenuSelection.equals("Contacts")) {
                    currentcommand = "SYNCUP_CONTACTS";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCUP_CONTACTS";
                    m_request = true;
                } else if (MenuSelection.equals("Files")) {
                    currentcommand = "SYNCUP_FILES";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCUP_FILES";
                    m_request = true;
                } else if (MenuSelection.equals("ToDo List")) {
                    currentcommand = "SYNCUP_TODO";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCUP_TODO";
                    m_request = true;
                } else if (MenuSelection.equals("Calendar")) {
                    currentcommand = "SYNCUP_Calendar";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCUP_Calendar";
                    m_request = true;
                } else if (MenuSelection.equals("Settings")) {
                } else if (MenuSelection.equals("Bookmarks")) {
                } else if (MenuSelection.equals("All")) {
                } else if (MenuSelection.equals("Back")) {
                    m_display.setCurrent(list_Homepage_MainMenu);
                    list_Homepage_MainMenu.setCommandListener(this);
                }
            }
        } else if (s == list_SYNCDOWN_Menu) {
            String MenuSelection = list_SYNCDOWN_Menu.getString(list_SYNCDOWN_Menu.getSelectedIndex());
            if (c == List.SELECT_COMMAND) {
                if (MenuSelection.equals("Contacts")) {
                    currentcommand = "SYNCDOWN_CONTACTS";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCDOWN_CONTACTS";
                    m_request = true;
                } else if (MenuSelection.equals("Files")) {
                    currentcommand = "SYNCDOWN_FILES";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCDOWN_FILES";
                    m_request = true;
                } else if (MenuSelection.equals("ToDo List")) {
                    currentcommand = "SYNCDOWN_TODO";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCDOWN_TODO";
                    m_request = true;
                } else if (MenuSelection.equals("Calendar")) {
                    currentcommand = "SYNCDOWN_Calendar";
                    m_pageForm.setCommandListener(this);
                    m_display.setCurrent(m_pageForm);
                    RUNTYPE = "SYNCDOWN_Calendar";
                    m_request = true;
                } else if (MenuSelection.equals("Settings")) {
                } else if (MenuSelection.equals("Bookmarks")) {
                } else if (MenuSelection.equals("All")) {
                } else if (MenuSelection.equals("Back")) {
                    m_display.setCurrent(list_Homepage_MainMenu);
                    list_Homepage_MainMenu.setCommandListener(this);
                }
            }
        }  else if (s == list_Homepage_MainMenu && c == List.SELECT_COMMAND) {

            String MenuSelection = list_Homepage_MainMenu.getString(list_Homepage_MainMenu.getSelectedIndex());
            
            // Selecting the logo row yields an empty string and does nothing.
            if ( MenuSelection != null&& !MenuSelection.equals("") ) {
                if (MenuSelection.equals("Settings")) {
                    buildGUI_PREFS();
                    PreferencesScreen.setCommandListener(this);
                    m_display.setCurrent(PreferencesScreen);
                } else if (MenuSelection.equals("Sync Up")) {
                    // The menu is rebuilt on each visit, which reruns the API checks. If they set
                    // JSR75FAIL, the alert is shown with an OK command that still leads to the
                    // menu.
                    buildGUI_SYNCUP_MENU();
                    if (JSR75FAIL == null) {
                    list_SYNCUP_Menu.setCommandListener(this);
                    m_display.setCurrent(list_SYNCUP_Menu);
                    } else {
                        JSR75FAIL.setTimeout(Alert.FOREVER);
                        JSR75FAIL.addCommand(cmdJSRFAIL2);
                        m_display.setCurrent(JSR75FAIL);
                        JSR75FAIL.setCommandListener(this);
                    }
                } else if (MenuSelection.equals("Sync Down")) {
                    buildGUI_SYNCDOWN_MENU();
                    if(JSR75FAIL ==null){
                    list_SYNCDOWN_Menu.setCommandListener(this);
                    m_display.setCurrent(list_SYNCDOWN_Menu);}
                    else{
                      JSR75FAIL.setTimeout(Alert.FOREVER);
                        JSR75FAIL.addCommand(cmdJSRFAIL1);
                        m_display.setCurrent(JSR75FAIL);
                        JSR75FAIL.setCommandListener(this);
                    }

                } else if (MenuSelection.equals("Log Off")) {
                    // Log Off rebuilds the login form, but unlike Logout it does not interrupt the
                    // worker.
                    buildGUI_Login();
                    m_display.setCurrent(m_urlForm);
                    m_urlForm.setCommandListener(this);
                    m_display.setCurrentItem(m_user);
                    RUNTYPE = "COMM";
                    LOGGEDIN = false;
                } 
            }
        }
        // OK on the failure alert. cmdJSRFAIL1 was added from Sync Down and cmdJSRFAIL2 from Sync
        // Up, so each opens its own menu.
        if(c==this.cmdJSRFAIL1){
           list_SYNCDOWN_Menu.setCommandListener(this);
            m_display.setCurrent(list_SYNCDOWN_Menu);
        }
         if(c==this.cmdJSRFAIL2){
           list_SYNCUP_Menu.setCommandListener(this);
            m_display.setCurrent(list_SYNCUP_Menu);
        }
    }
}
